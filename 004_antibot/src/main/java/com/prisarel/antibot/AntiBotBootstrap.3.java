package com.prisarel.antibot;
import com.prisarel.antibot.loader.MemClassLoader;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

public class AntiBotBootstrap {

    // Index and key values passed to the encrypted string lookups.
    private static int entry0Index;
    private static long entry0Key;
    private static long entry0KeyMask;
    private static int entry1Index;
    private static long entry1Key;
    private static long entry1KeyMask;
    private static int entry2Index;
    private static long entry2Key;
    private static long entry2KeyMask;
    private static int entry3Index;
    private static long entry3Key;
    private static long entry3KeyMask;
    private static int entry4Index;
    private static long entry4Key;
    private static long entry4KeyMask;
    private static int entry5Index;
    private static long entry5Key;
    private static long entry5KeyMask;
    private static int entry6Index;
    private static long entry6Key;
    private static int entry7Index;
    private static long entry7Key;
    private static long entry7KeyMask;
    private static int entry8Index;
    private static long entry8Key;
    private static int entry9Index;
    private static int entry9IndexMask;
    private static long entry9Key;
    private static int entry10Index;
    private static long entry10Key;
    private static long entry10KeyMask;
    private static int entry11Index;
    private static int entry11IndexMask;
    private static long entry11Key;
    private static int entry12Index;
    private static long entry12Key;
    private static int entry13Index;
    private static long entry13Key;
    private static long entry13KeyMask;
    private static int entry14Index;
    private static int entry14IndexMask;
    private static long entry14Key;
    private static int entry15Index;
    private static int entry15IndexMask;
    private static long entry15Key;
    private static int entry16Index;
    private static long entry16Key;
    private static int entry17Index;
    private static long entry17Key;
    private static int entry18Index;
    private static long entry18Key;
    private static int entry19Index;
    private static long entry19Key;
    private static long entry19KeyMask;
    private static int entry20Index;
    private static long entry20Key;
    private static long entry20KeyMask;
    private static int entry21Index;
    private static int entry21IndexMask;
    private static long entry21Key;
    private static int entry22Index;
    private static long entry22Key;
    private static long entry22KeyMask;
    private static int entry23Index;
    private static int entry23IndexMask;
    private static long entry23Key;
    private static int entry24Index;
    private static int entry24IndexMask;
    private static long entry24Key;
    private static int entry25Index;
    private static long entry25Key;
    private static int entry26Index;
    private static long entry26Key;
    private static long entry26KeyMask;
    private static int entry27Index;
    private static long entry27Key;
    private static long entry27KeyMask;
    private static int entry28Index;
    private static int entry28IndexMask;
    private static long entry28Key;
    private static int entry29Index;
    private static long entry29Key;
    private static long entry29KeyMask;
    private static int entry30Index;
    private static int entry30IndexMask;
    private static long entry30Key;
    private static int entry31Index;
    private static long entry31Key;
    private static long entry31KeyMask;
    private static int entry32Index;
    private static long entry32Key;
    private static long entry32KeyMask;
    private static int entry33Index;
    private static long entry33Key;
    private static long entry33KeyMask;
    private static int entry34Index;
    private static long entry34Key;
    private static int entry35Index;
    private static long entry35Key;
    private static long entry35KeyMask;
    private static int entry36Index;
    private static long entry36Key;
    private static int entry37Index;
    private static long entry37Key;
    private static int entry38Index;
    private static long entry38Key;
    private static long entry38KeyMask;
    private static int entry39Index;
    private static int entry39IndexMask;
    private static long entry39Key;
    private static int entry40Index;
    private static long entry40Key;
    private static int entry41Index;
    private static long entry41Key;
    private static long entry41KeyMask;
    private static int entry42Index;
    private static long entry42Key;
    private static long entry42KeyMask;
    private static int entry43Index;
    private static int entry43IndexMask;
    private static long entry43Key;
    private static int entry44Index;
    private static long entry44Key;
    private static long entry44KeyMask;

    /**
     * Boolean settings are kept as ints and read as "non-zero means true"; the module bit sets are
     * read by their lowest bit only.
     */
    private static int enabledFlagValue;
    private static int enabledOnLoadValue;
    private static int closedOnLoadFailureValue;
    private static int enabledOnLoadFailureValue;
    private static int closedOnShutdownFailureValue;
    private static int moduleSetBits;
    private static int moduleUnsetBits;
    private static long loadTimeoutSeconds;
    private static long loadFailureSleepMillis;
    private static long shutdownFailureSleepMillis;
    private static int checkArrayLength;
    private static int pendingPayloadArrayLength;
    private static int queuedPayloadArrayLength;

    private static int reservedIntKey;
    private static int reservedIntSalt;
    private static int reservedIntSeed;
    private static long reservedLongKey;
    private static long reservedLongSalt;
    private static long reservedLongSeed;
    private static long reservedLongMask;

    public final String name;

    public final String version;

    @Getter
    private final ResourceLoader descriptor;

    private final BotPlugin<?> session;

    final MemClassLoader classLoader;

    @Getter
    private AntiBotStrings session2;

    @Getter
    private FileDataStore dataDirectory;

    @Getter
    private int bootState = taskRunner;

    private File dataFile;

    @Getter
    private TaskScheduler2 executor;

    private PlayerLookup catalog;

    /**
     * load() blocks on this latch until it is counted down to zero.
     */
    private final CountDownLatch loadLatch = new CountDownLatch(bootCount);

    private volatile boolean nullPointerSeen;

    private MessageHandler context;

    private DelegatingHandle alternateSession;

    @Getter
    private ClassLoaderFactory loader;

    private CipherStrings scheduler;

    private LibraryLoader config;

    private volatile boolean enabled;

    private boolean enabledFlag;

    private volatile boolean started;

    private volatile boolean closed;

    public AntiBotBootstrap(String name,
            String version,
            ResourceLoader descriptor,
            BotPlugin<?> session) {
        this.name = name;
        this.version = version;
        this.session = session;
        this.descriptor = descriptor;
        // Construction fails unless this class was loaded by a MemClassLoader, so the bootstrap
        // only works when loaded through that loader.
        ClassLoader classLoader = getClass().getClassLoader();
        if (!(classLoader instanceof MemClassLoader)) {
            throw new UnsupportedOperationException(decryptEntry0(entry0Index, entry0Key ^ entry0KeyMask));
        }
        this.classLoader = (MemClassLoader) classLoader;
        enabledFlag = enabledFlagValue != 0;
        // Registration happens only after the class loader check passes, so a rejected instance is
        // never registered.
        SessionHolder.register(name, version);
    }

    /**
     * The cast is unchecked, so a T that differs from the type given to setModule fails with
     * ClassCastException at the caller.
     */
    public <T extends DelegatingHandle> T getModule() {
        if (!hasModule()) {
            throw new IllegalStateException(decryptEntry1(entry1Index, entry1Key ^ entry1KeyMask));
        }
        return (T) alternateSession;
    }

    @Override
    public String toString() {
        return name
                + decryptEntry2(
                entry2Index,
                entry2Key ^ entry2KeyMask)
                + session.getName2()
                + (session2 == null ? decryptEntry3(entry3Index, entry3Key ^ entry3KeyMask)
                : decryptEntry4(entry4Index, entry4Key ^ entry4KeyMask)
                + session2.readSlice()
                + decryptEntry5(entry5Index, entry5Key ^ entry5KeyMask));
    }

    public void setModule(DelegatingHandle alternateSession) {
        if (hasModule()) {
            throw new IllegalStateException(decryptEntry6(entry6Index, entry6Key));
        }
        // The module is stored before the delegate is set, so a null argument is stored and then
        // fails with NullPointerException.
        this.alternateSession = alternateSession;
        alternateSession.setDelegate(session);
    }

    public void load() {
        if (closed) {
            return;
        }
        if (enabled) {
            throw new IllegalStateException(decryptEntry7(entry7Index, entry7Key ^ entry7KeyMask));
        }
        // The enabled state is set before the blocked check, so a blocked load still counts as
        // having run and a second call throws.
        enabled = enabledOnLoadValue != 0;
        ServerBridge bridge = session.getBridge();
        // A blocked name ends loading early; only the PRIMARY side reloads the session.
        if (bridge.isBlocked(name)) {
            if (scheduler.getMode() == SideType.PRIMARY) {
                session.reload();
            }
            return;
        }
        try {
            ElapsedTimer timer = new ElapsedTimer();
            if (!started) {
                start2();
            }
            // After loadTimeoutSeconds a warning is logged and the wait continues with no limit,
            // so loading never goes past this point before the latch reaches zero.
            if (loadLatch.getCount() != 0L && !loadLatch.await(loadTimeoutSeconds, TimeUnit.SECONDS)) {
                Logger2.warn(decryptEntry8(entry8Index, entry8Key));
                loadLatch.await();
            }
            // This flag is read only after the latch opens, so it reflects whatever the boot work
            // recorded before counting down.
            if (nullPointerSeen) {
                Logger2.warn(decryptEntry9(entry9Index & entry9IndexMask, entry9Key));
                session2.generateChallenge();
            }
            session2.bindExecutor(executor);
            bridge.reset();
            // Loading stops only when both the session info is missing and the scheduler is
            // closed; either one alone is allowed.
            if (session2.getSessionInfo() == null && session2.getScheduler().isClosed()) {
                throw new IllegalStateException(decryptEntry10(entry10Index, entry10Key ^ entry10KeyMask));
            }
            SharedServiceHolder.setInstance(catalog);
            BotFileCleaner.cleanOwnedJars(session, session.getFile().getParentFile());
            applyTo(new AntiBotCommand3(session), new AbstractAntiBotCheck[checkArrayLength]);
            dispatchToAll(bridge.getPendingQueue(), new ChannelPayload[pendingPayloadArrayLength]);
            dispatchToAll(bridge.getQueue(), new ChannelPayload[queuedPayloadArrayLength]);
            Logger2.info(
                    decryptEntry11(entry11Index & entry11IndexMask, entry11Key)
                            + timer.formatSeconds()
                            + decryptEntry12(entry12Index, entry12Key));
            awaitRemoteConfig();
            // A failure to start the bridge is logged but does not stop loading, so the class
            // loader hook below still gets initialized.
            try {
                bridge.start();
            } catch (Throwable e) {
                e.printStackTrace();
                Logger2.error(decryptEntry13(entry13Index, entry13Key ^ entry13KeyMask));
                Logger2.error(decryptEntry14(entry14Index & entry14IndexMask, entry14Key));
                Logger2.error(decryptEntry15(entry15Index & entry15IndexMask, entry15Key));
                Logger2.error(decryptEntry16(entry16Index, entry16Key));
                Logger2.error(decryptEntry17(entry17Index, entry17Key));
                Logger2.error(decryptEntry18(entry18Index, entry18Key));
            }
            session2.getClassLoaderHook().initialize();
        } catch (Exception e) {
            // Both flags are reset before the sleep, so a second load called during the pause sees
            // the new state.
            closed = closedOnLoadFailureValue != 0;
            enabled = enabledOnLoadFailureValue != 0;
            e.printStackTrace();
            Logger2.error(decryptEntry19(entry19Index, entry19Key ^ entry19KeyMask));
            Logger2.error(decryptEntry20(entry20Index, entry20Key ^ entry20KeyMask));
            Logger2.error(decryptEntry21(entry21Index & entry21IndexMask, entry21Key));
            Logger2.error(decryptEntry22(entry22Index, entry22Key ^ entry22KeyMask));
            Logger2.error(decryptEntry23(entry23Index & entry23IndexMask, entry23Key));
            Logger2.error(decryptEntry24(entry24Index & entry24IndexMask, entry24Key));
            try {
                // The pause comes before the PRIMARY reload, so the error lines are logged first.
                Thread.sleep(loadFailureSleepMillis);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (scheduler.getMode() == SideType.PRIMARY) {
                session.reload();
            }
        }
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public AntiBotBootstrap setBootState(int bootState) {
        this.bootState = bootState;
        return this;
    }

    /**
     * dataFile should already be set by createDirectories; with a null parent the marker file is
     * resolved against the working directory.
     */
    private void initDataStore(ServerBridge bridge) {
        FileDataStore.get4(bridge.getSessions());
        try {
            // A failure here is only printed, so dataDirectory keeps its earlier value for the
            // lookup below.
            dataDirectory = new FileDataStore(
                    decryptEntry25(entry25Index, entry25Key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsCache.setState(
                dataDirectory.getStringList(decryptEntry26(entry26Index, entry26Key ^ entry26KeyMask)),
                new File(this.dataFile, decryptEntry27(entry27Index, entry27Key ^ entry27KeyMask))
                        .exists());
    }

    /**
     * A flush failure is logged and followed by a pause, but is never rethrown, so shutdown always
     * returns normally.
     */
    public void shutdown() {
        try {
            session.getBridge().flush();
        } catch (Exception e) {
            closed = closedOnShutdownFailureValue != 0;
            e.printStackTrace();
            Logger2.error(
                    decryptEntry28(entry28Index & entry28IndexMask, entry28Key));
            Logger2.error(decryptEntry29(entry29Index, entry29Key ^ entry29KeyMask));
            Logger2.error(decryptEntry30(entry30Index & entry30IndexMask, entry30Key));
            Logger2.error(decryptEntry31(entry31Index, entry31Key ^ entry31KeyMask));
            Logger2.error(decryptEntry32(entry32Index, entry32Key ^ entry32KeyMask));
            Logger2.error(decryptEntry33(entry33Index, entry33Key ^ entry33KeyMask));
            try {
                Thread.sleep(shutdownFailureSleepMillis);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The answer comes from the low bit of moduleSetBits or moduleUnsetBits, chosen by whether a
     * module is stored, so a stored module does not by itself make this true.
     */
    public boolean hasModule() {
        return alternateSession != null
                ? (moduleSetBits & 1) != 0
                : (moduleUnsetBits & 1) != 0;
    }

    /**
     * The folder name depends on the scheduler side and is created next to the plugin file.
     */
    private void createDirectories() {
        String s = scheduler.getMode() == SideType.SECONDARY
                ? decryptEntry34(entry34Index, entry34Key)
                : decryptEntry35(entry35Index, entry35Key ^ entry35KeyMask);
        dataFile = new File(session.getFile().getParentFile(), s);
        // An existing folder is accepted as is; mkdirs runs only when it is missing, and a false
        // result throws.
        if (!dataFile.exists() && !dataFile.mkdirs()) {
            throw new RuntimeException(
                    decryptEntry36(entry36Index, entry36Key) + dataFile + decryptEntry37(entry37Index, entry37Key));
        }
        // The sub-folders are made after dataFile, because they are resolved inside it.
        File file = new File(dataFile, decryptEntry38(entry38Index, entry38Key ^ entry38KeyMask));
        if (!file.exists() && !file.mkdirs()) {
            throw new RuntimeException(
                    decryptEntry39(entry39Index & entry39IndexMask, entry39Key)
                            + file
                            + decryptEntry40(entry40Index, entry40Key));
        }
        File file1 = new File(dataFile, decryptEntry41(entry41Index, entry41Key ^ entry41KeyMask));
        if (!file1.exists() && !file1.mkdirs()) {
            throw new RuntimeException(
                    decryptEntry42(entry42Index, entry42Key ^ entry42KeyMask)
                            + file1
                            + decryptEntry43(
                            entry43Index & entry43IndexMask, entry43Key));
        }
    }

    /**
     * The context is handed out only while isActive() is true; otherwise this throws instead of
     * returning null.
     */
    public MessageHandler getContext() {
        if (!isActive()) {
            throw new IllegalStateException(decryptEntry44(entry44Index, entry44Key ^ entry44KeyMask));
        }
        return context;
    }

}

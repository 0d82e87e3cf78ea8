/*
 * Connection filter that drives an anti-bot check through a player's join, chat, kick and quit
 * events. Each connection gets a handle from the captcha config when it joins. Later callbacks
 * look that handle up, and onQuit removes it, so events that arrive after a quit find nothing.
 * Text for a permission name, a fallback command and hint lines is fetched through lazily linked
 * call sites that decrypt Base64 entries from a static 23-slot table and cache each result. The
 * static initializer must fill that table before any of those call sites is used. The table and
 * the 24-cell linkage array are shared by every instance.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor that takes only context, because it is the only non-static field.
 * The many static fields below are filled by the static initializer, not by the constructor. The
 * handler keeps no per-player state of its own; all of that lives in objects reached through
 * context.
 */
@AllArgsConstructor
public class BotCheckHandler implements ConnectionFilter {

    /**
     * Source of every collaborator used by the callbacks: update checker, captcha config,
     * connection monitor, loader, injector, services, scheduler and settings. It is set once at
     * construction and read on each event.
     */
    private final AntiBotContext context;

    /**
     * Runs the disconnect clean-up and, when possible, reports the finished check as an
     * EntryListPacket. Nothing is sent when the connection has no handle, no reply code or no
     * dispatcher.
     */
    @Override
    public void onQuit(PlayerConnection playerConnection) {
        // Runs before any early return, so the connection is untracked even when no report
        // follows. Tracking itself only starts in onJoin when getVersion2 is true.
        context.getUpdateChecker().untrack(playerConnection);

        // Uses remove rather than get, so the handle is dropped even when the method returns early
        // below. After this, onKick and onChat for the same connection see null and do nothing.
        ConnectionHandle connectionHandle = context.getCaptchaConfig()
                .remove(playerConnection);

        if (connectionHandle != null) {
            Integer n = connectionHandle.getReplyCode();
            // A null reply code ends the method with no report. The handle has already been
            // removed from the config by this point.
            if (n == null) {
                return;
            }

            MessageDispatcher messageDispatcher = context.getConnectionMonitor()
                    .getDispatcher();
            // The monitor may have no dispatcher. In that case the finished check is silently not
            // reported.
            if (messageDispatcher != null) {
                // serverInfoFlag is 1, so the boolean argument is true. Each of the four
                // attempt-length fields is 0, so all four arrays are empty. The passed and failed
                // counts are read with get() at this moment, giving a snapshot of the two
                // counters.
                ServerInfo2 serverInfo = new ServerInfo2(
                        n,
                        connectionHandle.getUsername(),
                        connectionHandle.getAddress(),
                        serverInfoFlag != 0,
                        connectionHandle.getJoinTime(),
                        connectionHandle.getCheckTime(),
                        new ConnectionAttempt[firstAttemptsLength],
                        new ConnectionAttempt[secondAttemptsLength],
                        new ConnectionAttempt[thirdAttemptsLength],
                        new ConnectionAttempt[fourthAttemptsLength],
                        connectionHandle.getPassedChecks().get(),
                        connectionHandle.getFailedChecks().get()
                );
                // The packet is handed to the dispatcher's context to send. Its outcome is not
                // awaited here, and this callback keeps no reference to the removed handle.
                messageDispatcher.getContext().send(new EntryListPacket(serverInfo));
            }
        }
    }

    /**
     * Looks the handle up without removing it, so onQuit can still find it and report it later.
     */
    @Override
    public void onKick(PlayerConnection playerConnection, String reason, int code) {
        ConnectionHandle connectionHandle = context.getCaptchaConfig()
                .get(playerConnection);

        // A completed handle is left untouched. Only an unfinished check is invalidated, so it is
        // not left pending after the kick. A connection with no handle is ignored.
        if (connectionHandle != null && !connectionHandle.isCompleted()) {
            connectionHandle.invalidate();
        }
    }

    /**
     * Sets up a new connection in this order: optional tracking, tracker and handle creation, the
     * verification branch, join recording, then delayed informational messages for players holding
     * a permission. Unverified channels and failed injections return early and skip everything
     * after their branch.
     */
    @Override
    public void onJoin(PlayerConnection playerConnection) {
        // Only when getVersion2 is true is the connection handed to the update checker. onQuit
        // untracks unconditionally.
        if (context.getVersion2()) {
            context.getUpdateChecker().track(playerConnection);
        }

        String host = playerConnection.getHostAddress2();

        // The tracker is obtained by the host string from getHostAddress2. It is only updated
        // further down, on the paths that get past the verification branch.
        JoinTracker joinTracker = context.getCaptchaConfig().getTracker(host);

        // The handle is created before the verified check, so even a connection that ends in
        // skip() owns a handle that onKick and onQuit can find.
        ConnectionHandle connectionHandle = context.getCaptchaConfig().create(playerConnection, joinTracker);

        Channel channel = context.getLoader().getChannel(playerConnection);
        // Any non-null value in the channel's VERIFIED_KEY attribute counts as verified. When the
        // attribute is absent, the else branch skips the check and returns at once.
        if (channel.attr(DecoderConfig.VERIFIED_KEY).get() != null) {
            int i = GuardThresholds.VERIFY_MODE.asInt();
            // Only verify-mode values equal to firstGuardMode or secondGuardMode (1 or 2) send a
            // request. Any other mode, or a missing dispatcher, falls through to the tracker
            // update with no request sent.
            if (i == firstGuardMode || i == secondGuardMode) {
                MessageDispatcher messageDispatcher = context.getConnectionMonitor()
                        .getDispatcher();
                if (messageDispatcher != null) {
                    // The id is drawn from RandomUtil with packetIdBound (16777215) as its bound.
                    // It is stored on the handle only after the request reports success, and it is
                    // not stored before.
                    int packetId = RandomUtil.nextInt(packetIdBound);
                    PacketWithStrings packet = new PacketWithStrings(
                            packetId,
                            connectionHandle.getUsername(),
                            connectionHandle.getAddress()
                    );
                    // Injection must happen before the request is sent. If it throws
                    // NoSuchElementException, the player receives a command built from table entry
                    // site0Index & -1, which is site0Index itself, that is 0. The method then
                    // returns, so neither the request nor recordJoin nor the permission messages
                    // run for this join.
                    try {
                        context.getInjector().inject(channel, connectionHandle);
                    } catch (NoSuchElementException e) {
                        playerConnection.sendCommand(linkSite0(site0Index & site0IndexMask, site0Key));
                        return;
                    }
                    // The callback sets the pending id only when success is true. On failure the
                    // handle keeps whatever pending id it already had.
                    messageDispatcher.getContext().request(packet, success -> {
                        if (success) {
                            connectionHandle.setPendingId(packetId);
                        }
                    });
                }
            }
        } else {
            // An unverified channel marks its handle skipped and stops here. The tracker records
            // no join and no informational messages are scheduled.
            connectionHandle.skip();
            return;
        }

        // Reached by verified joins whose mode was not 1 or 2, whose dispatcher was null, or whose
        // request went out. trackerFlag is 1, so setActive receives true.
        joinTracker.recordJoin();
        joinTracker.setActive(trackerFlag != 0);

        // The same services object is fetched again with context.getServices() in the else branch
        // further down, so both reads reach the same provider.
        JoinGuard joinGuard = context.getServices();

        // The permission name is table entry 1, decrypted with site1Key ^ site1KeyMask as the key.
        // Players without the permission get neither the speed report nor the details report.
        if (playerConnection.hasPermission(linkSite1(site1Index, site1Key ^ site1KeyMask))) {
            // The two reports exclude each other. An active connection mode schedules the speed
            // report. Otherwise the cached hardware details report is considered instead.
            if (joinGuard.getConnectionMode().isActive()) {
                // speedTaskFlag is 1, so getScheduler receives true. The task runs speedTaskDelay
                // seconds later, which is 5 seconds.
                context.getScheduler(speedTaskFlag != 0).schedule(() -> {
                    // Up to five seconds have passed by now, so the task checks again that the
                    // player is online. It also reads the connection mode afresh instead of
                    // reusing the one seen when scheduling.
                    if (playerConnection.isOnline()) {
                        ConnectionMode connectionMode = joinGuard.getConnectionMode();
                        if (connectionMode.isActive()) {
                            String serviceName = connectionMode.getServiceName();
                            String downloadSpeed = SizeFormatter.format(joinGuard.getDownloadSpeed(), Messages.getLocale());
                            Messages speedInfo = Messages.SPEED_INFO;
                            // The array has speedArgCount slots (2): the service name goes to slot
                            // serviceArgIndex (0) and the formatted speed to slot speedArgIndex
                            // (1). Every line that SPEED_INFO builds from these arguments is
                            // logged to the player, in order.
                            Object[] args = new Object[speedArgCount];
                            args[serviceArgIndex] = serviceName;
                            args[speedArgIndex] = downloadSpeed;
                            speedInfo.lines(args)
                                    .forEach(playerConnection::log);
                        }
                    }
                }, speedTaskDelay, TimeUnit.SECONDS);
            } else {
                // The cache may be null or expired, and then nothing is scheduled. Its previous
                // entry is also checked for expiry. Both checks happen only at scheduling time;
                // the task itself re-checks only that the player is online.
                DesStringCache desStringCache = context.getServices().getCache();

                if (desStringCache != null && !desStringCache.isExpired()) {
                    DesStringCache desStringCache1 = desStringCache.getPrevious();

                    if (!desStringCache1.isExpired()) {
                        // detailsTaskFlag is 1, so getScheduler receives true. The delay is
                        // detailsTaskDelay seconds, which is 5.
                        context.getScheduler(detailsTaskFlag != 0).schedule(() -> {
                            if (playerConnection.isOnline()) {
                                // markFlag is 1, so the newer cache is marked shown. The five
                                // values printed below are all read from its previous entry, not
                                // from the cache that was just marked.
                                desStringCache.setShown(markFlag != 0);
                                String host1 = desStringCache1.getSource().getServiceName();
                                String processorName = SizeFormatter.format(desStringCache1.getProcessor(), Messages.getLocale());
                                String gpuName = SizeFormatter.format(desStringCache1.getGpu(), Messages.getLocale());
                                String ram = TextFormatter2.formatSize(desStringCache1.getRam());
                                String freeDisk = ValueFormatter.format(desStringCache1.getFreeDisk());
                                Messages detailsInfo = Messages.DETAILS_INFO;
                                // Five slots, numbered 0 to 4 by the index fields: host,
                                // processor, GPU, RAM and free disk. DETAILS_INFO expands them
                                // into lines that are each logged to the player.
                                Object[] args = new Object[detailArgCount];
                                args[hostArgIndex] = host1;
                                args[processorArgIndex] = processorName;
                                args[gpuArgIndex] = gpuName;
                                args[ramArgIndex] = ram;
                                args[freeDiskArgIndex] = freeDisk;
                                detailsInfo.lines(args)
                                        .forEach(playerConnection::log);

                                // The hint lines are skipped only when the settings level equals
                                // skipHintsLevel (9). Every other level prints them.
                                if (context.getSettings().getLevel() != skipHintsLevel) {
                                    // Each locale type prints five table entries. PRIMARY uses
                                    // entries 2 to 6, SECONDARY 7 to 11, TERTIARY 12 to 16, and
                                    // any other type falls to the default, which uses 17 to 21.
                                    // Some sites pass an index ANDed with -1, which leaves the
                                    // index unchanged. Others pass the key XORed with its matching
                                    // mask.
                                    switch (Messages.getLocaleType()) {
                                        case PRIMARY:
                                            playerConnection.log(linkSite2(site2Index, site2Key ^ site2KeyMask));
                                            playerConnection.log(linkSite3(site3Index & site3IndexMask, site3Key));
                                            playerConnection.log(linkSite4(site4Index, site4Key ^ site4KeyMask));
                                            playerConnection.log(linkSite5(site5Index, site5Key));
                                            playerConnection.log(linkSite6(site6Index, site6Key ^ site6KeyMask));
                                            break;
                                        case SECONDARY:
                                            playerConnection.log(linkSite7(site7Index & site7IndexMask, site7Key));
                                            playerConnection.log(linkSite8(site8Index, site8Key ^ site8KeyMask));
                                            playerConnection.log(linkSite9(site9Index & site9IndexMask, site9Key));
                                            playerConnection.log(linkSite10(site10Index, site10Key ^ site10KeyMask));
                                            playerConnection.log(linkSite11(site11Index, site11Key));
                                            break;
                                        case TERTIARY:
                                            playerConnection.log(linkSite12(site12Index, site12Key ^ site12KeyMask));
                                            playerConnection.log(linkSite13(site13Index, site13Key));
                                            playerConnection.log(linkSite14(site14Index, site14Key ^ site14KeyMask));
                                            playerConnection.log(linkSite15(site15Index, site15Key ^ site15KeyMask));
                                            playerConnection.log(linkSite16(site16Index, site16Key ^ site16KeyMask));
                                            break;
                                        default:
                                            playerConnection.log(linkSite17(site17Index, site17Key ^ site17KeyMask));
                                            playerConnection.log(linkSite18(site18Index, site18Key ^ site18KeyMask));
                                            playerConnection.log(linkSite19(site19Index, site19Key));
                                            playerConnection.log(linkSite20(site20Index, site20Key ^ site20KeyMask));
                                            playerConnection.log(linkSite21(site21Index & site21IndexMask, site21Key));
                                            break;
                                    }
                                    // Printed after the switch whatever the locale type, so every
                                    // player who reaches the hints gets exactly six hint lines:
                                    // five locale-specific ones and entry 22.
                                    playerConnection.log(linkSite22(site22Index & site22IndexMask, site22Key));
                                }
                            }
                        }, detailsTaskDelay, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * Forwards chat text to an unfinished check. Every path returns null, whether the text was
     * forwarded or ignored.
     */
    @Nullable
    @Override
    public NullableText onChat(PlayerConnection playerConnection, String s, boolean open) {
        ConnectionHandle connectionHandle = context.getCaptchaConfig()
                .get(playerConnection);

        // A connection without a handle, or with a completed check, has its chat ignored here.
        if (connectionHandle == null || connectionHandle.isCompleted()) {
            return null;
        }

        // Null or empty text is dropped before the length check, so handleInput never sees an
        // empty string.
        if (s == null || s.isEmpty()) {
            return null;
        }

        // The limit is maxInputLength (256) UTF-16 chars. For example, text of 256 chars is
        // forwarded, while text of 257 chars is dropped without notice.
        if (s.length() > maxInputLength) {
            return null;
        }

        // The open flag is passed through unchanged. Whatever handleInput does with the text, this
        // method still returns null.
        connectionHandle.handleInput(s, open);
        return null;
    }

    /**
     * Verify-mode values (1 and 2) that lead onJoin to inject and send a request.
     */
    private static int firstGuardMode;
    private static int secondGuardMode;
    /**
     * Bound handed to RandomUtil when drawing packet ids, set to 16777215.
     */
    private static int packetIdBound;
    /**
     * Each siteNIndex picks a slot in the 23-entry string table, and the values run 0 to 22 in
     * step with N. Each IndexMask field is -1, and x & -1 equals x, so a masked index equals the
     * plain one.
     */
    private static int site0Index;
    private static int site0IndexMask;
    /**
     * Each siteNKey is the key argument passed to linkSiteN. Where a KeyMask field exists, the
     * caller passes the key XORed with that mask instead of the bare key.
     */
    private static long site0Key;
    /**
     * Int flags that are turned into booleans with != 0. All of them are set to 1, so each of
     * those booleans is true.
     */
    private static int trackerFlag;
    private static int site1Index;
    private static long site1Key;
    private static long site1KeyMask;
    private static int speedTaskFlag;
    /**
     * Delays in seconds for the two informational tasks that onJoin schedules, both 5.
     */
    private static long speedTaskDelay;
    private static int detailsTaskFlag;
    private static long detailsTaskDelay;
    private static int serverInfoFlag;
    /**
     * Lengths of the four ConnectionAttempt arrays in the quit report. All four are 0, so the
     * arrays are empty.
     */
    private static int firstAttemptsLength;
    private static int secondAttemptsLength;
    private static int thirdAttemptsLength;
    private static int fourthAttemptsLength;
    /**
     * The longest chat text, in chars, that onChat forwards to handleInput.
     */
    private static int maxInputLength;
    private static int markFlag;
    /**
     * Size of the details argument array, plus the slot for each of its five values.
     */
    private static int detailArgCount;
    private static int hostArgIndex;
    private static int processorArgIndex;
    private static int gpuArgIndex;
    private static int ramArgIndex;
    private static int freeDiskArgIndex;
    /**
     * Settings level at which onJoin leaves out the six hint lines.
     */
    private static int skipHintsLevel;
    private static int site2Index;
    private static long site2Key;
    private static long site2KeyMask;
    private static int site3Index;
    private static int site3IndexMask;
    private static long site3Key;
    private static int site4Index;
    private static long site4Key;
    private static long site4KeyMask;
    private static int site5Index;
    private static long site5Key;
    private static int site6Index;
    private static long site6Key;
    private static long site6KeyMask;
    private static int site7Index;
    private static int site7IndexMask;
    private static long site7Key;
    private static int site8Index;
    private static long site8Key;
    private static long site8KeyMask;
    private static int site9Index;
    private static int site9IndexMask;
    private static long site9Key;
    private static int site10Index;
    private static long site10Key;
    private static long site10KeyMask;
    private static int site11Index;
    private static long site11Key;
    private static int site12Index;
    private static long site12Key;
    private static long site12KeyMask;
    private static int site13Index;
    private static long site13Key;
    private static int site14Index;
    private static long site14Key;
    private static long site14KeyMask;
    private static int site15Index;
    private static long site15Key;
    private static long site15KeyMask;
    private static int site16Index;
    private static long site16Key;
    private static long site16KeyMask;
    private static int site17Index;
    private static long site17Key;
    private static long site17KeyMask;
    private static int site18Index;
    private static long site18Key;
    private static long site18KeyMask;
    private static int site19Index;
    private static long site19Key;
    private static int site20Index;
    private static long site20Key;
    private static long site20KeyMask;
    private static int site21Index;
    private static int site21IndexMask;
    private static long site21Key;
    private static int site22Index;
    private static int site22IndexMask;
    private static long site22Key;
    /**
     * Size of the speed argument array and the slots that hold the service name and the formatted
     * speed.
     */
    private static int speedArgCount;
    private static int serviceArgIndex;
    private static int speedArgIndex;
    /**
     * Sizes of the lazy result cache and of the Base64 table. Both are 23, matching table indices
     * 0 to 22.
     */
    private static int stringCacheSize;
    private static int stringTableSize;
    /**
     * Base64 text filled by initStrings and read by method a, slot by slot.
     */
    private static String[] encryptedStrings;
    /**
     * Per-index cache of decrypted text. A null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Value initStrings sets before deriving the key bytes for its cipher.
     */
    private static long encryptionKey;

    static {
        // Assignments run in source order, and initStrings comes last. Both arrays therefore exist
        // before initStrings writes into encryptedStrings, and every site field is set before any
        // instance method can call a linkSite method.
        firstGuardMode = 1;
        secondGuardMode = 2;
        packetIdBound = 16777215;
        site0Index = 0;
        site0IndexMask = -1;
        // Each key is Long.reverse of a literal, which reverses the order of the 64 bits. The same
        // few literal pairs repeat across the sites.
        site0Key = Long.reverse(7101587111184922376L);
        trackerFlag = 1;
        site1Index = 1;
        site1Key = Long.reverse(4939859290047084296L);
        site1KeyMask = Long.reverse(2738188573441261568L);
        speedTaskFlag = 1;
        speedTaskDelay = 5L;
        detailsTaskFlag = 1;
        detailsTaskDelay = 5L;
        serverInfoFlag = 1;
        firstAttemptsLength = 0;
        secondAttemptsLength = 0;
        thirdAttemptsLength = 0;
        fourthAttemptsLength = 0;
        maxInputLength = 256;
        markFlag = 1;
        detailArgCount = 5;
        hostArgIndex = 0;
        processorArgIndex = 1;
        gpuArgIndex = 2;
        ramArgIndex = 3;
        freeDiskArgIndex = 4;
        skipHintsLevel = 9;
        site2Index = 2;
        site2Key = Long.reverse(4939859290047084296L);
        site2KeyMask = Long.reverse(2738188573441261568L);
        site3Index = 3;
        site3IndexMask = -1;
        site3Key = Long.reverse(7101587111184922376L);
        site4Index = 4;
        site4Key = Long.reverse(4939859290047084296L);
        site4KeyMask = Long.reverse(2738188573441261568L);
        site5Index = 5;
        site5Key = Long.reverse(7101587111184922376L);
        site6Index = 6;
        site6Key = Long.reverse(4939859290047084296L);
        site6KeyMask = Long.reverse(2738188573441261568L);
        site7Index = 7;
        site7IndexMask = -1;
        site7Key = Long.reverse(7101587111184922376L);
        site8Index = 8;
        site8Key = Long.reverse(4939859290047084296L);
        site8KeyMask = Long.reverse(2738188573441261568L);
        site9Index = 9;
        site9IndexMask = -1;
        site9Key = Long.reverse(7101587111184922376L);
        site10Index = 10;
        site10Key = Long.reverse(4939859290047084296L);
        site10KeyMask = Long.reverse(2738188573441261568L);
        site11Index = 11;
        site11Key = Long.reverse(7101587111184922376L);
        site12Index = 12;
        site12Key = Long.reverse(4939859290047084296L);
        site12KeyMask = Long.reverse(2738188573441261568L);
        site13Index = 13;
        site13Key = Long.reverse(7101587111184922376L);
        site14Index = 14;
        site14Key = Long.reverse(4939859290047084296L);
        site14KeyMask = Long.reverse(2738188573441261568L);
        site15Index = 15;
        site15Key = Long.reverse(4939859290047084296L);
        site15KeyMask = Long.reverse(2738188573441261568L);
        site16Index = 16;
        site16Key = Long.reverse(4939859290047084296L);
        site16KeyMask = Long.reverse(2738188573441261568L);
        site17Index = 17;
        site17Key = Long.reverse(4939859290047084296L);
        site17KeyMask = Long.reverse(2738188573441261568L);
        site18Index = 18;
        site18Key = Long.reverse(4939859290047084296L);
        site18KeyMask = Long.reverse(2738188573441261568L);
        site19Index = 19;
        site19Key = Long.reverse(7101587111184922376L);
        site20Index = 20;
        site20Key = Long.reverse(4939859290047084296L);
        site20KeyMask = Long.reverse(2738188573441261568L);
        site21Index = 21;
        site21IndexMask = -1;
        site21Key = Long.reverse(7101587111184922376L);
        site22Index = 22;
        site22IndexMask = -1;
        site22Key = Long.reverse(7101587111184922376L);
        speedArgCount = 2;
        serviceArgIndex = 0;
        speedArgIndex = 1;
        // The arrays must be allocated here, before initStrings. Writing into a still-null array
        // would throw, and that would fail the class initialization.
        stringCacheSize = 23;
        stringTableSize = 23;
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    /**
     * Prepares a cipher with key bytes derived from encryptionKey, then fills the Base64 table
     * through a stepped switch. Any throwable is rethrown unchanged.
     */
    private static void initStrings() {
        try {
            encryptionKey = 1220147777374761250L;
            // The 64-bit seed for the key bytes is encryptionKey XORed with a fixed constant.
            // Method a mixes its own key argument with the same constant.
            long l = encryptionKey ^ 0x48e91e4bd5963d33L;
            // The cipher transformation and the key algorithm are named by UTF-8 byte arrays. An
            // unknown name throws, and the outer catch passes that on.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are the seed in big-endian order. Byte i is taken as (l << 8i) >>> 56,
            // so a seed of 0x0102030405060708 gives the bytes 1 through 8.
            keyBytes[0] = (byte)(int)(l >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(l << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE in javax.crypto. The IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop runs for step 0 only.
            int count = 1;

            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Case 0 writes each of the 23 slots, 0 through 22. Each value comes from
                        // a helper decoder that receives an escaped literal, the byte 74 and a
                        // small int. Method a later expects every slot to hold Base64 text.
                        encryptedStrings[0] = StringTableG.decodeText("\u0177\u017b\u0178\u0161\u0185\u0149\u0151\u017b\u015e\u016f\u0154\u016b\u0198\u0177\u0188\u0167\u0177\u019e\u019e\u0179\u0189\u0157\u0175\u016b\u0182\u0191\u0172\u017b\u01a6\u017f\u017e\u0177\u0167\u0183\u018b\u019e\u01a5\u01aa\u0184\u019c\u018b\u0183\u0196\u01b5\u0185\u018b\u0192\u0190\u0177\u01b9\u0195\u01c0\u0179\u018f\u018c\u01b6\u01c3\u01b4\u017d\u01a3\u0187\u01b2\u019a\u01bb\u0184\u01bd\u01a0\u0198\u01a1\u01bd\u01a0\u01b1\u01c1\u018b\u01cf\u01c6\u01d3\u01a6\u01d3\u01ae\u01b2\u01da\u0198\u01bb\u01ae\u01df\u01a6\u01a7", (byte) 74, 65);
                        encryptedStrings[1] = StringDecoder2.decodeEntry("\u0551\u055f\u053c\u0581\u0540\u0581\u0554\u0578\u0547\u0586\u0572\u0586\u0541\u0544\u054b\u0579\u058e\u0569\u057e\u0566\u058c\u055c\u0559\u055a", (byte) 74, 69);
                        encryptedStrings[2] = StringDecryptorB.decodeChars("\u0161\u0157\u0179\u017a\u015a\u0188\u018e\u017c\u0182\u014e\u018f\u0170\u0189\u0172\u018e\u0154\u017d\u018a\u0199\u0191\u0174\u0153\u017b\u0199\u017f\u01a5\u0172\u0199\u0174\u01a9\u01a4\u0166\u016a\u0181\u017f\u01a8\u01ab\u018f\u018e\u018d\u01a0\u018f\u01a9\u01b1\u0193\u0187\u0196\u01a5\u01ba\u0194\u0175\u01a8\u01c1\u01ab\u01c2\u01b0\u01bc\u01be\u017e\u019d\u01a0\u0196\u0197\u01b6", (byte) 74, 66);
                        encryptedStrings[3] = StringDecoder1.decodeB("\u0163\u0163\u015a\u0146\u0148\u014a\u017e\u0173\u0181\u0162\u016c\u0169\u0171\u0186\u0156\u0154\u015c\u016c\u0156\u018d\u0168\u0170\u0172\u0180\u0190\u0196\u019a\u0193\u0190\u0195\u0197\u0179\u01a1\u018c\u017d\u01a5\u019b\u01a6\u019c\u01ae\u0180\u018b\u01a0\u016d\u0177\u01ac\u0171\u017b\u01b1\u01ae\u01b2\u018c\u0172\u01bd\u01b7\u01ae\u01c1\u01a4\u0192\u017f\u017f\u01c0\u01a7\u01a6", (byte) 74, 66);
                        encryptedStrings[4] = StringCrypt.decodeString("\u04e9\u04df\u04ff\u04c5\u04d8\u04c7\u0508\u04dd\u04e1\u0510\u04f2\u04db", (byte) 74, 67);
                        encryptedStrings[5] = KeyStrings.decodeText("\u017e\u0184\u0181\u015f\u014b\u0167\u015f\u0160\u018b\u014b\u0177\u0162\u0164\u0190\u016a\u019b\u0155\u0158\u019c\u015c\u015d\u0169\u0196\u01a0\u0197\u017c\u0181\u0186\u01a5\u0169\u0182\u0180", (byte) 74, 65);
                        encryptedStrings[6] = StringDecoderD.decodeA("\u050d\u04d6\u04de\u04ea\u0501\u04c7\u050f\u0511\u0507\u04f0\u050e\u04f5\u04d6\u0501\u04d9\u0516\u04f9\u0512\u04e9\u0519\u04e9\u0514\u051f\u0521\u04f9\u0502\u04dc\u0512\u04f6\u0519\u052a\u0517\u0525\u0515\u04e8\u0501\u04e6\u04e9\u0522\u0501\u052c\u04f1\u0510\u050e\u0525\u0537\u0528\u04f5\u04fc\u04ef\u04fe\u052a\u052c\u0531\u0500\u04fa\u052e\u0539\u051c\u0520\u0522\u051e\u054a\u0508", (byte) 74, 68);
                        encryptedStrings[7] = StringDecoderD.decodeLine("\u057b\u056c\u0571\u057f\u053d\u056d\u0556\u0542\u0551\u0576\u0575\u0541\u0547\u053e\u056a\u058e\u0561\u0569\u058d\u0568\u0568\u058e\u056b\u056d\u0557\u0593\u0596\u0567\u0585\u058e\u0557\u0596\u0568\u057b\u0573\u055e\u057b\u0571\u0581\u0573\u05a8\u0580\u058a\u057a\u0581\u059d\u0575\u0586\u0589\u056f\u057d\u0572\u05a9\u0582\u0582\u058d\u0575\u0591\u05a4\u05a6\u0592\u0578\u0598\u0579\u05ac\u05bf\u05c1\u05b3\u057b\u05b0\u057d\u05b9\u05c6\u05bf\u05bb\u05b7\u05c7\u05c6\u05a9\u05cc\u0599\u059e\u05d2\u05ac\u0593\u05ac\u05c3\u05cc\u05c6\u05c0\u05b1\u05c3\u05bb\u0592\u05a7\u05ce\u05d6\u05d9\u059b\u05cd\u059c\u05da\u05cd\u05b0\u05b1\u05a0\u05e7\u05c7\u05a7\u05aa\u05ee\u05bb\u05ce\u05b8\u05e4\u05cb\u05e2\u05f0\u05d2\u05d4\u05ae\u05f9\u05c3\u05e9\u05f0\u05ed\u05f4\u05cd", (byte) 74, 70);
                        encryptedStrings[8] = StringDecryptor3.decodeLine("\u0575\u056e\u0559\u053e\u0571\u0577\u053f\u0540\u0542\u057e\u0556\u0568\u0587\u0543\u0586\u0578\u058d\u0542\u0550\u057f\u056b\u0571\u0571\u0592\u0563\u054e\u054b\u0556\u0575\u055b\u0565\u0557\u0570\u059c\u059d\u055e\u0575\u0599\u0571\u0574\u059a\u059c\u05a8\u0574\u0568\u058d\u056b\u057c\u059d\u0582\u0584\u0587\u0570\u05ad\u0574\u0589\u056d\u05ae\u05ad\u0577\u05ba\u05ac\u057c\u05bb\u05ac\u05b4\u0581\u0592\u05b8\u05c0\u0590\u0598\u05b5\u05a9\u059b\u059c\u05ab\u059f\u05bb\u05a6\u05cb\u059b\u05ba\u05c4\u0593\u05be\u059d\u0588\u0597\u05d1\u0593\u0595\u05d5\u05b9\u05b6\u05d1", (byte) 74, 70);
                        encryptedStrings[9] = StringDecoder3.decodeText("\u0169\u015f\u017f\u0145\u0158\u0147\u0188\u015d\u0161\u0190\u0172\u015b", (byte) 74, 65);
                        encryptedStrings[10] = ChunkStringHelper.decodeText("\u017e\u015b\u017b\u015e\u0146\u0168\u0193\u017e\u016a\u016c\u014c\u0154\u0161\u0154\u0194\u0151\u0169\u0159\u0190\u0173\u018d\u01a2\u018b\u018c\u016f\u0182\u01a2\u0173\u0189\u015b\u018b\u0161", (byte) 74, 65);
                        encryptedStrings[11] = DescriptorDecoder.decodeChars("\u018d\u0156\u015e\u016a\u0181\u0147\u018f\u0191\u0187\u0170\u018e\u0175\u0156\u0181\u0159\u0196\u0179\u0192\u0169\u0199\u0169\u0194\u019f\u01a1\u0179\u0182\u015c\u0192\u0176\u0199\u01aa\u0197\u01a5\u0195\u0168\u0181\u0166\u0169\u01a2\u0181\u01ac\u0171\u0190\u018e\u01a5\u01b7\u01a8\u0175\u017c\u016f\u017e\u01aa\u01ac\u01b1\u0180\u017a\u01ae\u01b9\u019c\u01a0\u01a2\u019e\u01ca\u0188", (byte) 74, 66);
                        encryptedStrings[12] = TextUnscrambler.decodeLine("\u0555\u0557\u054a\u0580\u054c\u0563\u054f\u055d\u0563\u0580\u0548\u057b\u0581\u0555\u0561\u054d\u0580\u0559\u054f\u0563\u0585\u0574\u0547\u0590\u058b\u0562\u0578\u059b\u0572\u056f\u0565\u0558\u0591\u056d\u0574\u0572\u0560\u058c\u056d\u0562\u059a\u055a\u0567\u0599\u059d\u057f\u05a8\u0597\u059c\u0582\u0592\u059a\u058a\u0584\u059e\u056e\u0593\u0572\u0572\u05b2\u05ae\u05b3\u056f\u057e\u0578\u0579\u05b0\u057e\u05ac\u05a1\u059d\u05a5\u05a8\u0582\u05c7\u058e", (byte) 74, 70);
                        encryptedStrings[13] = StringTableG.decodeLine("\u057c\u0557\u054b\u0583\u0571\u057d\u0540\u0558\u055a\u0542\u0579\u0583\u055f\u0587\u0567\u0565\u0560\u058a\u055c\u0570\u057b\u0561\u0588\u0572\u054d\u056e\u0592\u0594\u0563\u0576\u056b\u059a\u0558\u056b\u0592\u058a\u0576\u05a4\u0575\u0596\u059c\u0592\u05a4\u0581\u0599\u0578\u059d\u059d\u0582\u0584\u0585\u0564\u059d\u0573\u0570\u05b2\u0574\u05b1\u0577\u05aa\u0588\u0578\u0575\u0594", (byte) 74, 70);
                        encryptedStrings[14] = ByteStringHelper.decodeChars("\u0169\u015f\u017f\u0145\u0158\u0147\u0188\u015d\u0161\u0190\u0172\u015b", (byte) 74, 66);
                        encryptedStrings[15] = DescriptorDecoder.decodeLine("\u054e\u0552\u054d\u054f\u0557\u0561\u0554\u053f\u0578\u055c\u0576\u0577\u057e\u0578\u0565\u054d\u057d\u054f\u058a\u058e\u0589\u056c\u0593\u058d\u0553\u056a\u0596\u059b\u0579\u0573\u056b\u058b", (byte) 74, 70);
                        encryptedStrings[16] = ByteStringHelper.decodeEntry("\u0580\u0549\u0551\u055d\u0574\u053a\u0582\u0584\u057a\u0563\u0581\u0568\u0549\u0574\u054c\u0589\u056c\u0585\u055c\u058c\u055c\u0587\u0592\u0594\u056c\u0575\u054f\u0585\u0569\u058c\u059d\u058a\u0598\u0588\u055b\u0574\u0559\u055c\u0595\u0574\u059f\u0564\u0583\u0581\u0598\u05aa\u059b\u0568\u056f\u0562\u0571\u059d\u059f\u05a4\u0573\u056d\u05a1\u05ac\u058f\u0593\u0595\u0591\u05bd\u057b", (byte) 74, 69);
                        encryptedStrings[17] = CharShiftDecoder.decodeValue("\u04c3\u04c4\u04ee\u04dd\u04e6\u04c7\u04ff\u050d\u04e7\u0511\u04f4\u0518\u04e2\u050a\u0507\u04ef\u0509\u0506\u050e\u04da\u04f8\u04f1\u0521\u0516\u04e1\u04f8\u051a\u0519\u04f3\u0527\u0521\u04e9\u04e5\u052e\u0528\u04e8\u04ff\u052c\u050a\u0532\u052f\u0510\u050f\u0504\u0508\u04f1\u0519\u053b\u0528\u0514\u04f5\u051e\u0530\u051c\u0531\u0522\u0533\u04fb\u053a\u0515\u0516\u0533\u0539\u0524", (byte) 74, 68);
                        encryptedStrings[18] = StringDecoderG.decodeChars("\u015d\u017b\u018f\u018f\u0150\u0190\u0162\u018d\u0150\u0170\u016d\u0181\u0169\u0150\u017b\u0157\u0198\u0154\u017f\u0194\u0193\u0160\u017b\u019d\u015d\u0181\u019b\u0187\u01a4\u019d\u0164\u01a0\u01a3\u0178\u019e\u01a7\u0187\u0183\u0180\u01a5\u016f\u0185\u0190\u01a1\u01a1\u01a6\u01b1\u01b9\u01b5\u01b4\u01b9\u017e\u01b7\u01af\u0186\u0187", (byte) 74, 66);
                        encryptedStrings[19] = StringDecoderD.decodeText("\u0169\u015f\u017f\u0145\u0158\u0147\u0188\u015d\u0161\u0190\u0172\u015b", (byte) 74, 65);
                        encryptedStrings[20] = StringDecoder3.decodeLine("\u053d\u0557\u053e\u0574\u0563\u0572\u0566\u056e\u055d\u0573\u0562\u058a\u0567\u0557\u056c\u0556\u0582\u054d\u0572\u058b\u0545\u0590\u0568\u0568\u0580\u056d\u0554\u0564\u0559\u0576\u0587\u0550", (byte) 74, 70);
                        encryptedStrings[21] = StringDecoder22.decodeChars("\u018d\u0156\u015e\u016a\u0181\u0147\u018f\u0191\u0187\u0170\u018e\u0175\u0156\u0181\u0159\u0196\u0179\u0192\u0169\u0199\u0169\u0194\u019f\u01a1\u0179\u0182\u015c\u0192\u0176\u0199\u01aa\u0197\u01a5\u0195\u0168\u0181\u0166\u0169\u01a2\u0181\u01ac\u0171\u0190\u018e\u01a5\u01b7\u01a8\u0175\u017c\u016f\u017e\u01aa\u01ac\u01b1\u0180\u017a\u01ae\u01b9\u019c\u01a0\u01a2\u019e\u01ca\u0188", (byte) 74, 66);
                        encryptedStrings[22] = ShortStringDecoder.decodeEntry("\u055c\u0552\u0572\u0538\u054b\u053a\u057b\u0550\u0554\u0583\u0565\u054e", (byte) 74, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CharShiftDecoder.decodeText("\u0177\u017b\u0178\u0161\u0185\u0149\u0151\u017b\u015e\u016f\u0154\u016b\u0198\u0177\u0188\u0167\u0177\u019e\u019e\u0179\u0189\u0157\u0175\u016b\u0182\u0191\u0172\u017b\u01a6\u017f\u017e\u0177\u0167\u0183\u018b\u019e\u01a5\u01aa\u0184\u019c\u018b\u0183\u0196\u01b5\u0185\u018b\u0192\u0190\u0177\u01b9\u0195\u01c0\u0179\u018f\u018c\u01b6\u01c3\u01b4\u017d\u01a3\u0187\u01b2\u019a\u01bb\u0184\u01bd\u01a0\u0198\u01a1\u01bd\u01a0\u01b1\u01c1\u018b\u01cc\u0194\u01d6\u01b9\u01d2\u01d6\u01d2\u01cc\u01bb\u01d8\u01bf\u01a9\u01a6\u01a7", (byte) 74, 65);
                        encryptedStrings[1] = StringDecoder3.decodeValue("\u04de\u04ec\u04c9\u050e\u04cd\u050e\u04e1\u0505\u04d4\u0513\u04f6\u04ec\u0519\u0519\u04d6\u050c\u04f8\u04f3\u051a\u0519\u04f0\u04d9\u04fc\u0516\u04e4\u051f\u051b\u04e5\u04e6\u052a\u0507\u0519", (byte) 74, 68);
                        encryptedStrings[2] = KeyStrings.decodeValue("\u04e1\u04d7\u04f9\u04fa\u04da\u0508\u050e\u04fc\u0502\u04ce\u050f\u04f0\u0509\u04f2\u050e\u04d4\u04fd\u050a\u0519\u0511\u04f4\u04d3\u04fb\u0519\u04ff\u0525\u04f2\u0519\u04f4\u0529\u0524\u04e6\u04ea\u0501\u04ff\u0528\u052b\u050f\u050e\u050d\u0520\u050f\u0529\u0531\u0513\u0507\u0516\u0525\u053a\u0514\u04f5\u0528\u0541\u0520\u051e\u0523\u050f\u051a\u0526\u0524\u0547\u0521\u0513\u051b", (byte) 74, 68);
                        encryptedStrings[3] = StringCrypt.decodeLine("\u0556\u0556\u054d\u0539\u053b\u053d\u0571\u0566\u0574\u0555\u055f\u055c\u0564\u0579\u0549\u0547\u054f\u055f\u0549\u0580\u055b\u0563\u0565\u0573\u0583\u0589\u058d\u0586\u0583\u0588\u058a\u056c\u0594\u057f\u0570\u0598\u058e\u0599\u058f\u05a1\u0573\u057e\u0593\u0560\u056a\u059f\u0564\u056e\u05a4\u05a1\u05a5\u057f\u0565\u05a5\u057e\u0583\u05b3\u056f\u05a2\u05af\u058a\u05ae\u0595\u05bc", (byte) 74, 70);
                        encryptedStrings[4] = StringDecoderD.decodeChars("\u0154\u0185\u016d\u017f\u018a\u0161\u0192\u018e\u015e\u016a\u016e\u015b", (byte) 74, 66);
                        encryptedStrings[5] = StringDecoder1.decodeEntry("\u0571\u0577\u0574\u0552\u053e\u055a\u0552\u0553\u057e\u053e\u056a\u0555\u0557\u0583\u055d\u058e\u0548\u054b\u058f\u054f\u0550\u0568\u055d\u0590\u058c\u0552\u0574\u0574\u0594\u058b\u0598\u0554", (byte) 74, 69);
                        encryptedStrings[6] = LineDecoder.decodeChars("\u018d\u0156\u015e\u016a\u0181\u0147\u018f\u0191\u0187\u0170\u018e\u0175\u0156\u0181\u0159\u0196\u0179\u0192\u0169\u0199\u0169\u0194\u019f\u01a1\u0179\u0182\u015c\u0192\u0176\u0199\u01aa\u0197\u01a5\u0195\u0168\u0181\u0166\u0169\u01a2\u0181\u01ac\u0171\u0190\u018e\u01a5\u01b7\u01a8\u0175\u017c\u016f\u017e\u01aa\u01ac\u01ba\u0178\u0194\u01b9\u019d\u01b5\u0199\u01a5\u019b\u0193\u01a8", (byte) 74, 66);
                        encryptedStrings[7] = ChunkStringHelper.decodeEntry("\u057b\u056c\u0571\u057f\u053d\u056d\u0556\u0542\u0551\u0576\u0575\u0541\u0547\u053e\u056a\u058e\u0561\u0569\u058d\u0568\u0568\u058e\u056b\u056d\u0557\u0593\u0596\u0567\u0585\u058e\u0557\u0596\u0568\u057b\u0573\u055e\u057b\u0571\u0581\u0573\u05a8\u0580\u058a\u057a\u0581\u059d\u0575\u0586\u0589\u056f\u057d\u0572\u05a9\u0582\u0582\u058d\u0575\u0591\u05a4\u05a6\u0592\u0578\u0598\u0579\u05ac\u05bf\u05c1\u05b3\u057b\u05b0\u057d\u05b9\u05c6\u05bf\u05bb\u05b7\u05c7\u05c6\u05a9\u05cc\u0599\u059e\u05d2\u05ac\u0593\u05ac\u05c3\u05cc\u05c6\u05c0\u05b1\u05c3\u05bb\u0592\u05a7\u05ce\u05d6\u05d9\u059b\u05cd\u059c\u05da\u05cd\u05b0\u05b1\u05a0\u05e7\u05c7\u05a7\u05aa\u05ee\u05bb\u05ce\u05b8\u05e4\u05cb\u05e2\u05e5\u05af\u05f0\u05f0\u05f0\u05ed\u05c6\u05db\u05ae\u05f5\u05e8", (byte) 74, 69);
                        encryptedStrings[8] = StringTableG.decodeEntry("\u0575\u056e\u0559\u053e\u0571\u0577\u053f\u0540\u0542\u057e\u0556\u0568\u0587\u0543\u0586\u0578\u058d\u0542\u0550\u057f\u056b\u0571\u0571\u0592\u0563\u054e\u054b\u0556\u0575\u055b\u0565\u0557\u0570\u059c\u059d\u055e\u0575\u0599\u0571\u0574\u059a\u059c\u05a8\u0574\u0568\u058d\u056b\u057c\u059d\u0582\u0584\u0587\u0570\u05ad\u0574\u0589\u056d\u05ae\u05ad\u0577\u05ba\u05ac\u057c\u05bb\u05ac\u05b4\u0581\u0592\u05b8\u05c0\u0590\u0598\u05b5\u05a9\u059b\u059c\u05ab\u059f\u05bb\u05a6\u05cb\u059b\u05ba\u05c4\u0593\u05af\u05b2\u05b7\u05a7\u058e\u05cb\u05c7\u05b3\u05a4\u05b8\u05d3\u0598\u05c8\u05e0\u05ae\u05ab\u059e\u05af\u05d4\u05b6\u05b2\u05b1\u05ae", (byte) 74, 69);
                        encryptedStrings[9] = StringDecoderG.decodeEntry("\u054e\u053c\u054c\u056c\u054e\u055c\u053c\u0585\u0579\u057b\u0583\u054e", (byte) 74, 69);
                        encryptedStrings[10] = EntryDecoder.decodeString("\u04fe\u04db\u04fb\u04de\u04c6\u04e8\u0513\u04fe\u04ea\u04ec\u04cc\u04d4\u04e1\u04d4\u0514\u04d1\u04e9\u04d9\u0510\u04f3\u050d\u04df\u04e1\u04ec\u0525\u051a\u04f3\u051b\u04e5\u04db\u050a\u04e1\u0522\u04e3\u04f6\u04e9\u050f\u051d\u0502\u052e\u04eb\u04f5\u0512\u04fb", (byte) 74, 67);
                        encryptedStrings[11] = StringDecoder2.decodeValue("\u050d\u04d6\u04de\u04ea\u0501\u04c7\u050f\u0511\u0507\u04f0\u050e\u04f5\u04d6\u0501\u04d9\u0516\u04f9\u0512\u04e9\u0519\u04e9\u0514\u051f\u0521\u04f9\u0502\u04dc\u0512\u04f6\u0519\u052a\u0517\u0525\u0515\u04e8\u0501\u04e6\u04e9\u0522\u0501\u052c\u04f1\u0510\u050e\u0525\u0537\u0528\u04f5\u04fc\u04ef\u04fe\u052a\u052c\u0539\u04fa\u0521\u052f\u051e\u051e\u051e\u0513\u0523\u0543\u0544\u0503\u052e\u0539\u051c\u053f\u0541\u0510\u0547\u054b\u0512\u0554\u051b", (byte) 74, 68);
                        encryptedStrings[12] = StringDecryptorB.decodeLine("\u0555\u0557\u054a\u0580\u054c\u0563\u054f\u055d\u0563\u0580\u0548\u057b\u0581\u0555\u0561\u054d\u0580\u0559\u054f\u0563\u0585\u0574\u0547\u0590\u058b\u0562\u0578\u059b\u0572\u056f\u0565\u0558\u0591\u056d\u0574\u0572\u0560\u058c\u056d\u0562\u059a\u055a\u0567\u0599\u059d\u057f\u05a8\u0597\u059c\u0582\u0592\u059a\u058a\u0584\u059e\u056e\u0593\u0572\u0572\u05b2\u05ae\u05b3\u056f\u057e\u0598\u0588\u05ac\u0580\u057d\u05ac\u059c\u05b8\u05b8\u057f\u05c3\u058e", (byte) 74, 70);
                        encryptedStrings[13] = StringDecoderE.decodeValue("\u0509\u04e4\u04d8\u0510\u04fe\u050a\u04cd\u04e5\u04e7\u04cf\u0506\u0510\u04ec\u0514\u04f4\u04f2\u04ed\u0517\u04e9\u04fd\u0508\u04ee\u0515\u04ff\u04da\u04fb\u051f\u0521\u04f0\u0503\u04f8\u0527\u04e5\u04f8\u051f\u0517\u0503\u0531\u0502\u0523\u0529\u051f\u0531\u050e\u0526\u0505\u052a\u052a\u050f\u0511\u0512\u04f1\u052a\u0501\u051a\u053e\u0502\u053c\u053a\u0547\u0511\u053d\u0537\u051b", (byte) 74, 68);
                        encryptedStrings[14] = MethodDescriptorParser.decodeLine("\u055b\u056e\u0549\u0583\u0539\u054d\u053f\u0584\u0557\u0575\u0561\u054e", (byte) 74, 70);
                        encryptedStrings[15] = StringDecoderE.decodeLine("\u054e\u0552\u054d\u054f\u0557\u0561\u0554\u053f\u0578\u055c\u0576\u0577\u057e\u0578\u0565\u054d\u057d\u054f\u058a\u058e\u0589\u056f\u0576\u058d\u0549\u058e\u056d\u0578\u0566\u059d\u0576\u0594", (byte) 74, 70);
                        encryptedStrings[16] = KeyStrings.decodeLine("\u0580\u0549\u0551\u055d\u0574\u053a\u0582\u0584\u057a\u0563\u0581\u0568\u0549\u0574\u054c\u0589\u056c\u0585\u055c\u058c\u055c\u0587\u0592\u0594\u056c\u0575\u054f\u0585\u0569\u058c\u059d\u058a\u0598\u0588\u055b\u0574\u0559\u055c\u0595\u0574\u059f\u0564\u0583\u0581\u0598\u05aa\u059b\u0568\u056f\u0562\u0571\u059d\u059f\u05ae\u0587\u0586\u058c\u0574\u0579\u0582\u0589\u0587\u0585\u058e\u05b5\u057a\u05bd\u05a1\u05ba\u0576\u0582\u0595\u05c5\u0594\u0588\u058e", (byte) 74, 70);
                        encryptedStrings[17] = MethodDescriptorParser.decodeEntry("\u0536\u0537\u0561\u0550\u0559\u053a\u0572\u0580\u055a\u0584\u0567\u058b\u0555\u057d\u057a\u0562\u057c\u0579\u0581\u054d\u056b\u0564\u0594\u0589\u0554\u056b\u058d\u058c\u0566\u059a\u0594\u055c\u0558\u05a1\u059b\u055b\u0572\u059f\u057d\u05a5\u05a2\u0583\u0582\u0577\u057b\u0564\u058c\u05ae\u059b\u0587\u0568\u0591\u05a3\u059f\u058e\u05a3\u0574\u0581\u0590\u05ac\u05b1\u0573\u05af\u0570", (byte) 74, 69);
                        encryptedStrings[18] = StringDecoder1.decodeString("\u04dd\u04fb\u050f\u050f\u04d0\u0510\u04e2\u050d\u04d0\u04f0\u04ed\u0501\u04e9\u04d0\u04fb\u04d7\u0518\u04d4\u04ff\u0514\u0513\u04e0\u04fb\u051d\u04dd\u0501\u051b\u0507\u0524\u051d\u04e4\u0520\u0523\u04f8\u051e\u0527\u0507\u0503\u0500\u0525\u04ef\u0505\u050e\u050f\u0523\u0503\u0526\u04f2\u0518\u04ef\u0508\u04f9\u052d\u0519\u0506\u0507", (byte) 74, 67);
                        encryptedStrings[19] = StringDecryptorB.decodeText("\u0165\u0147\u0160\u017e\u017f\u017f\u015a\u0172\u0164\u0150\u015e\u015b", (byte) 74, 65);
                        encryptedStrings[20] = StringDecoderE.decodeText("\u014a\u0164\u014b\u0181\u0170\u017f\u0173\u017b\u016a\u0180\u016f\u0197\u0174\u0164\u0179\u0163\u018f\u015a\u017f\u0198\u0152\u0198\u017f\u0161\u018c\u019a\u01a0\u0174\u015f\u0166\u019f\u0186", (byte) 74, 65);
                        encryptedStrings[21] = StringDecoderE.decodeChars("\u018d\u0156\u015e\u016a\u0181\u0147\u018f\u0191\u0187\u0170\u018e\u0175\u0156\u0181\u0159\u0196\u0179\u0192\u0169\u0199\u0169\u0194\u019f\u01a1\u0179\u0182\u015c\u0192\u0176\u0199\u01aa\u0197\u01a5\u0195\u0168\u0181\u0166\u0169\u01a2\u0181\u01ac\u0171\u0190\u018e\u01a5\u01b7\u01a8\u0175\u017c\u016f\u017e\u01aa\u01ac\u01bb\u01ab\u0183\u01c4\u0183\u017e\u0186\u0191\u0191\u01b4\u019b\u0196\u01c9\u01aa\u01c3\u0182\u01c8\u019e\u01c1\u01bf\u0194\u01ae\u019b", (byte) 74, 66);
                        encryptedStrings[22] = StringDecoder22.decodeChars("\u0143\u0167\u0159\u017c\u0181\u018c\u0185\u014d\u0189\u0166\u018c\u015b", (byte) 74, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorB.decodeChars("\u0182\u015b\u0167\u014a\u0166\u0147\u016a\u0180\u0167\u017e\u015f\u0197\u0183\u0158\u017a\u018a\u0170\u0179\u0194\u018b\u017a\u0169\u0166\u0167", (byte) 74, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MethodDescriptorParser.decodeChars("\u016b\u0162\u016d\u0145\u016d\u0164\u018c\u017d\u0175\u0169\u0160\u0177\u0172\u0173\u0197\u018a\u0174\u0190\u016e\u0172\u0181\u0157\u0199\u0194\u016e\u019c\u0193\u01a8\u0197\u0176\u01ab\u0186", (byte) 74, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // rethrow passes on checked and unchecked throwables without wrapping them. Because
            // initStrings runs from the static initializer, a failure here makes class
            // initialization fail.
            throw rethrow(thrown);
        }
    }

    // Bootstrap method; bootstrapHandle looks it up by the name "c".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds one MutableCallSite for a link request. It finds a static method of this class
        // whose name and descriptor are decoded here. asType then adapts that handle to the
        // requested type, which is (int, long) to String for every site in this class.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherH.decodeText("\u011b\u013d\u013f\u011f\u0143\u0162\u015a\u0170\u015c\u012b\u0169\u015f\u016d\u0167\u0130\u0155\u0177\u0176\u016e\u0174\u016e\u0143", (byte) 58, 65), BotCheckHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The name argument is used only in this error message. The lookup above ignores it,
            // so every site is bound to the same target, and the index and key passed at call time
            // select the text.
            throw new RuntimeException(MethodDescriptorParser.decodeString("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u081f\u082b\u081e\u083c\u0843\u083b\u0833\u083c\u0833\u0841\u0832\u0840\u0848\u081e\u0848\u04bf", (byte) 58, 67) + name + DescriptorDecoder.decodeText("\u012d", (byte) 58, 65) + type.toString(), e);
        }
    }

    /**
     * Throws its argument as the unchecked generic type T, so checked exceptions escape without
     * being declared or wrapped. Its RuntimeException return type lets a caller write throw
     * rethrow(t) and keep the compiler's flow analysis satisfied.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts a cached string; the bootstrap method c looks it up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed is the caller's key XORed with 0x64 and with the same constant initStrings
        // uses. The key only matters on the first call for an index, because later calls return
        // the cached text and ignore it.
        long l = key ^ 0x64L ^ 0x48e91e4bd5963d33L;
        // Only an empty slot is decrypted. Once a slot is filled, the text is returned with no
        // cipher work.
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory secretKeyFactory;
            try {
                // A fresh cipher and key factory are made for each index decrypted for the first
                // time. A failure to obtain them is wrapped in a RuntimeException with a decoded
                // message.
                c = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(FailureTextDecoder.decodeChars("\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u0493\u049f\u0492\u04b0\u04b7\u04af\u04a7\u04b0\u04a7\u04b5\u04a6\u04b4\u04bc\u0492\u04bc", (byte) 44, 66));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian layout as in initStrings: byte j is bits 63-8j down to 56-8j of the
            // seed.
            keyBytes[0] = (byte) (int) (l >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (int) (l << j * 8 >>> 56);
            }
            c.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, then decrypted, and the bytes are read as UTF-8.
            // Bad Base64 text throws IllegalArgumentException. A wrong key or bad padding throws
            // the checked crypto exceptions that the method declares.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // An index outside 0 to 22 fails with ArrayIndexOutOfBoundsException at the first array
        // access above, before any crypto work is done.
        return decryptedStrings[index];
    }

    /**
     * Returns table text through the call site kept in cell 0, linking it on first use. onJoin
     * uses it only for the command sent after a failed injection.
     */
    private static String linkSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built from the shared bootstrap handle, this class's lookup, a name
                // argument and siteType. site() checks that the bootstrap returned a CallSite
                // whose target type equals siteType.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in the cell, so every later call rethrows that same
                // error from get() instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) to String. The
            // int and long arguments and the String cast give it that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including checked crypto exceptions from
            // decryption, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and keeps it in cell 1, where all 23 sites share it. A
     * failed lookup is also kept, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks the bootstrap up by the literal name "c" with bootstrapType. A different
                // name or signature would make every site fail to link.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotCheckHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is not a LinkageError, so failure() converts it
                // into the matching linkage error type before it is stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() throws the stored error when the lookup failed. Otherwise it returns the handle
        // that was found.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, which matches the parameters of c. site() depends on
     * that layout, since it reads args[2] as the requested type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every site asks for and site() checks against: an int index and a long key that return
     * a String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Fetches the permission name checked in onJoin, using cell 2. From here on, linkSiteN keeps
     * its site in cell N+1, because cell 1 holds the bootstrap handle.
     */
    private static String linkSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3. Gives the first PRIMARY hint line.
     */
    private static String linkSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. Gives the second PRIMARY hint line; its index is ANDed with -1 by the caller.
     */
    private static String linkSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5. Gives the third PRIMARY hint line.
     */
    private static String linkSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Gives the fourth PRIMARY hint line, taking the bare key with no mask.
     */
    private static String linkSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Gives the last PRIMARY hint line.
     */
    private static String linkSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8. Gives the first SECONDARY hint line.
     */
    private static String linkSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9. Gives the second SECONDARY hint line.
     */
    private static String linkSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10. Gives the third SECONDARY hint line.
     */
    private static String linkSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11. Gives the fourth SECONDARY hint line.
     */
    private static String linkSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12. Gives the last SECONDARY hint line.
     */
    private static String linkSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13. Gives the first TERTIARY hint line.
     */
    private static String linkSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14. Gives the second TERTIARY hint line.
     */
    private static String linkSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15. Gives the third TERTIARY hint line.
     */
    private static String linkSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16. Gives the fourth TERTIARY hint line.
     */
    private static String linkSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17. Gives the last TERTIARY hint line.
     */
    private static String linkSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18. Gives the first hint line for any other locale type.
     */
    private static String linkSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19. Gives the second default hint line.
     */
    private static String linkSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20. Gives the third default hint line.
     */
    private static String linkSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21. Gives the fourth default hint line.
     */
    private static String linkSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22. Gives the last default hint line.
     */
    private static String linkSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23, the last of the 24 cells. Gives the hint line printed after the switch for every
     * locale type.
     */
    private static String linkSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds the result of one link attempt, either a linked object or the LinkageError it
     * produced. The first result stored for a cell is kept for the life of the class.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds linkSite0's site, cell 1 the bootstrap handle, and cells 2 to 23 the sites
         * of linkSite1 to linkSite22.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);

        /**
         * Exactly one of these is meaningful: keep is called either with a value and a null error,
         * or with a null value and an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only if the cell is still empty. When threads race,
         * the first writer wins, and every caller gets back whatever the cell then holds, so they
         * all use one site or one error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error object on each call, so a link failure repeats at every
         * use and is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and insists on a CallSite whose target
         * type equals args[2]. Errors, including BootstrapMethodError, pass through as they are.
         * Any other throwable, such as the ClassCastException or WrongMethodTypeException thrown
         * here, is wrapped in BootstrapMethodError, which is a LinkageError and therefore gets
         * cached by the callers.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters and that the first is a Lookup.
         * It then invokes the bootstrap and passes the result through identity of class args[2],
         * which converts the result to that class or fails. Non-Error throwables are wrapped in
         * BootstrapMethodError, as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The original
         * message is kept.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, and otherwise
            // the exception itself, so the reflective detail stays in the stack trace.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. The linkSite methods use it to pass on
         * anything the target throws, with the original type intact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Serves as the Velocity-side plugin object: it wraps a VelocityLoader, builds the
 * AntiBotBootstrap core, and exposes the proxy, logger, data folder, scheduler and plugin info
 * through the LoaderBootstrap, PluginAccess and PacketWriter interfaces. The lifecycle calls load,
 * enable and disable pass through to the bootstrap and also toggle an enabled flag. Some text is
 * kept Base64-encoded and DES-encrypted in a static table, decrypted on first use by index and
 * cached. getOption builds its address report from pieces returned by lazily linked method-handle
 * call sites. Those call sites and their linking errors are cached per slot in the shared
 * NightCaller array.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

/**
 * Most accessors delegate to the loader or the bootstrap, and the protected maintenance methods do
 * nothing unless the bootstrap reports itself active.
 */
public class AbstractAntibotBootstrap implements LoaderBootstrap, PluginAccess, PacketWriter {

    /**
     * These static ints and longs are assigned once in the static initializer; the instance code
     * only tests some of them against zero or passes them as index and key arguments to the
     * linkSite methods.
     */
    private static int listSizeHint;

    private static int defaultThreshold;

    /**
     * Set by load, disable and reload by testing a static field against zero; isEnabled just
     * reports it.
     */
    private boolean enabled;

    private static long zeroFlag;

    private static long maskAll;

    private static long limitTable;

    private static int zeroOffset;

    private static int seedD;

    private static int seedG;

    private static long cipherKeySeed;

    private static int intSeedN;

    private static int intSeedI;

    private static int intSeedF;

    private static long timeSeedB;

    private static long seedO;

    private static int seedJ;

    private static int seedH;

    private static int profileCount;

    private static int seedS;

    private static int keyByteT;

    private static int emptyArrayLength;

    private static int seedP;

    /**
     * Source of the proxy server, version, logger and data directory; the constructor needs it to
     * be non-null.
     */
    private final VelocityLoader loader;

    /**
     * Base64 ciphertexts indexed by the same numbers that are passed to a; an entry must be filled
     * before a decrypts that index.
     */
    private static String[] stringTable;

    /**
     * Package-private so that code in the same package can reach the core; getPrefix reads its
     * name field directly.
     */
    final AntiBotBootstrap bootstrap;

    private final PluginLogger pluginLogger;

    private final VelocityPluginBridge pluginBridge;

    /**
     * Lazily filled cache of plaintexts, one slot per stringTable index; null means not yet
     * decrypted.
     */
    private static String[] decryptedStrings;

    static {
        defaultThreshold = Integer.reverse(Integer.MIN_VALUE);
        zeroOffset = (0 >>> 340>>>23 | 0 << ~340+1>>>23) & ~0;
        profileCount = (0 >>> 204>>>22 | 0 << ~204+1>>>22) & ~0;
        seedD = (0 >>> 110>>>27 | 0 << ~110+1>>>27) & ~0;
        emptyArrayLength = (65536 >>> 240 | 65536 << -240) & ~0;
        intSeedF = (0 >>> 38>>>23 | 0 << ~38+1>>>23) & ~0;
        seedG = Integer.reverse(0);
        seedH = (64 >>> 166 | 64 << ~166 + 1) & ~0;
        intSeedI = Integer.reverse(-2147483648);
        seedJ = (0 >>> 243>>>30 | 0 << ~243+1>>>30) & ~0;
        timeSeedB = Long.reverse(-6826359600269747849L);
        zeroFlag = Long.reverse(8214565720323784703L + 1L);
        listSizeHint = (131072 >>> 177 | 131072 << ~177 + 1) & ~0;
        intSeedN = Integer.reverse(-1);
        seedO = Long.reverse(-3223479898373351049L);
        seedP = Integer.reverse(1073741824);
        limitTable = Long.reverse(-6826359600269747849L);
        maskAll = Long.reverse(8214565720323784703L + 1L);
        seedS = Integer.reverse(-1073741824);
        keyByteT = -2147483647 >>> 63 | -2147483647 << ~63 + 1;
        // Both arrays must exist before initStringTable runs, because it writes indices 0 to 2 of
        // stringTable; calling it first would fail on a null array.
        decryptedStrings = new String[seedS];
        stringTable = new String[keyByteT];
        initStringTable();
    }

    /**
     * SneakyThrows lets the checked exceptions from the cipher and key factory escape the static
     * initializer without being declared.
     */
    @SneakyThrows
    private static void initStringTable() {
        cipherKeySeed = -1254222610893913467l + 0L;
        long key = cipherKeySeed ^ 0xcc4bbee900cc5e78L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        // Builds the key big-endian, one byte per step; for example key 0x0102030405060708 gives
        // the bytes 01, 02, 03 up to 08.
        for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i*8 >>> 56);
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        for (int i1 = 0; i1 < count; i1++) switch (i1) {
            case 0:
                stringTable[0] = PrimaryEntryCodec.reveal("", (byte) 103, 69);
                stringTable[1] = SecondaryEntryCodec.decode("", (byte) 103, 65);
                stringTable[2] = SecondaryEntryCodec.reveal("", (byte) 103, 69);
                break;
            case 1:
                stringTable[0] = AlternateEntryCodec.restore("", (byte) 103, 70);
                stringTable[1] = FallbackEntryCodec.decode("", (byte) 103, 65);
                stringTable[2] = SpareEntryCodec.decode("", (byte) 103, 65);
                break;
            case 2:
                stringTable[0] = DescriptorCodec.reveal("", (byte) 103, 69);
                break;
            case 4:
                stringTable[0] = ReserveEntryCodec.unmask("", (byte) 103, 68);
                break;
            default:
                break;
        }
    }

    /**
     * Linking method for a call site: it looks up a static method of this class, adapts it to the
     * requested type, and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes
     * a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractAntibotBootstrap.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorCodec.decrypt("", (byte) 19, 66), AbstractAntibotBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixCodec.unscramble("", (byte) 19, 67) + name
                    + ErrorSuffixCodec.decode("", (byte) 19, 65) + type.toString(), e);
        }
    }

    public AbstractAntibotBootstrap(VelocityLoader loader, String prefix, ResourceVerifier verifier) {
        this.loader = loader;
        // The bridge and the bootstrap both receive this object while it is still under
        // construction, so their constructors should not call back into getters that need
        // pluginLogger, which is assigned last.
        this.pluginBridge = new VelocityPluginBridge(this);
        this.bootstrap = new AntiBotBootstrap(prefix, loader.getVersion(), verifier, this);
        this.pluginLogger = new LoggerAdapter(loader.getLogger());
    }

    public ProxyServer getProxyServer() {
        return this.loader.getServer();
    }

    @Override
    public void enable() {
        this.bootstrap.initialize();
    }

    /**
     * Sets the enabled flag before starting the bootstrap, so code that runs during start2 already
     * sees the new value.
     */
    @Override
    public void load() {
        this.enabled = defaultThreshold != 0;
        this.bootstrap.start2();
    }

    /**
     * Throws ClassCastException if the bootstrap's result is not a PluginInfoAdapter.
     */
    public PluginInfoAdapter getPluginInfo() {
        return (PluginInfoAdapter) this.bootstrap.requireResult();
    }

    /**
     * Disposes of the bootstrap first and only then resets the flag.
     */
    @Override
    public void disable() {
        this.bootstrap.dispose();
        this.enabled = zeroOffset != 0;
    }

    @Override
    public String getVersion() {
        return this.loader.getVersion();
    }

    /**
     * Index 0 returns a text list of every registered backend server with its port, or null if
     * there are none. Index 1 returns the proxy's bound port, and any other index returns null.
     */
    @Override
    public Object getOption(int index) {
        switch (index) {
            case 0: {
                Collection<RegisteredServer> servers = this.getProxyServer().getAllServers();
                if (servers == null || servers.isEmpty()) {
                    return null;
                }

                StringBuilder builder = new StringBuilder();
                for (RegisteredServer server : servers) {
                    InetSocketAddress address = server.getServerInfo().getAddress();
                    // non-zero mode hides the host in the output
                    int mode;
                    String ip;
                    // A resolved address is tested for loopback, any-local and the three matcher
                    // ranges; such local addresses take a different mode value from all other
                    // addresses.
                    if (!address.isUnresolved()) {
                        InetAddress inetAddress = address.getAddress();
                        mode = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()
                                && !IpAddressMatcher.LOCAL_MATCHER_A.matches(inetAddress)
                                && !IpAddressMatcher.LOCAL_MATCHER_B.matches(inetAddress)
                                && !IpAddressMatcher.LOCAL_MATCHER_C.matches(inetAddress) ? intSeedF
                                : emptyArrayLength;
                        ip = inetAddress.getHostAddress();
                    } else {
                        mode = seedG;
                        ip = address.getHostName();
                        if (ip == null) {
                            mode = seedH;
                        } else {
                            try {
                                ip = InetAddress.getByName(ip).getHostAddress();
                            } catch (UnknownHostException e) {
                                mode = intSeedI;
                            }
                        }
                    }

                    // The separator from linkSite0 goes only between entries, never before the
                    // first one.
                    if (builder.length() > 0) {
                        builder.append(linkSite0(seedJ, timeSeedB ^ zeroFlag));
                    }
                    // A non-zero mode writes the linkSite1 text instead of the address, so the
                    // real host is left out of the result.
                    if (mode != 0) builder.append(linkSite1(listSizeHint & intSeedN, seedO));
                    else builder.append(ip);

                    // For example, two servers at address X port 25565 and address Y port 25566,
                    // both in mode zero, give X, the linkSite2 text, 25565, the linkSite0 text, Y,
                    // the linkSite2 text and 25566.
                    builder.append(linkSite2(seedP, limitTable ^ maskAll));
                    builder.append(address.getPort());
                }
                return builder.toString();
            }

            case 1: {
                return getProxyServer().getBoundAddress().getPort();
            }

            default:
                return null;
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String getPrefix() {
        return this.bootstrap.name;
    }

    @Override
    public MessageHandler getProtocol() {
        return this.getPluginInfo();
    }

    public VelocityTaskScheduler getTaskScheduler() {
        return (VelocityTaskScheduler) this.bootstrap.getExecutor();
    }

    @Override
    public TaskScheduler getSettings() {
        return this.getTaskScheduler();
    }

    @Override
    public Object getPlugin() {
        return this.getLoader();
    }

    @Override
    public File getDataFolder() {
        return this.loader.getDataDirectory();
    }

    @Override
    public PluginLogger getEventBus() {
        return this.pluginLogger;
    }

    @Override
    public PluginBridge getStorage() {
        return this.pluginBridge;
    }

    @Override
    public AntiBotBootstrap getBridge() {
        return this.bootstrap;
    }

    public VelocityLoader getLoader() {
        return this.loader;
    }

    @Override
    public String toString() {
        return this.bootstrap.toString();
    }

    /**
     * flush, stop, refresh and printStatus all check isActive first, so they are no-ops before
     * start or after dispose.
     */
    protected void flush() {
        if (this.bootstrap.isActive()) {
            this.bootstrap.getComponent().flush();
        }
    }

    protected void stop() {
        if (this.bootstrap.isActive()) {
            this.bootstrap.getComponent().stop();
        }
    }

    /**
     * Reload only recomputes the flag and does not restart or dispose of the bootstrap.
     */
    @Override
    public void reload() {
        this.enabled = seedD != 0;
    }

    protected void refresh() {
        if (this.bootstrap.isActive()) {
            this.bootstrap.getComponent().refresh();
        }
    }

    protected void printStatus() {
        if (this.bootstrap.isActive()) {
            this.bootstrap.getComponent().getStatus();
        }
    }

    /**
     * The runtime array type is PlayerProfile2, so storing any other kind of PlayerProfile in it
     * throws ArrayStoreException.
     */
    protected PlayerProfile[] getProfiles() {
        return new PlayerProfile2[profileCount];
    }

    // Resolved by name ("a") from the call-site bootstrap method.
    private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two fixed constants, so a different keyLong for
        // the same index gives a different DES key.
        long key = keyLong ^ 78l ^ 0xcc4bbee900cc5e78L;
        // Only the first request for an index decrypts; later calls return the cached string. Two
        // threads that race here each decrypt the same input, and the later write wins.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LiteralDecoderFive.reveal("", (byte) 123, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (key << i1*8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded to ciphertext, decrypted in one doFinal call and
            // read as UTF-8; bad padding or a wrong key shows up as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Lazily linked call-site state, shared by the linkSite methods.
    private static final class NightCaller {

        /**
         * Slots 0, 2 and 3 hold the call sites used by linkSite0, linkSite1 and linkSite2, and
         * slot 1 holds the linking method handle.
         */
        static final AtomicReferenceArray<NightCaller> cache = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        NightCaller(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet keeps only the first holder stored in a slot, and the re-read returns that
         * holder, so threads that link at the same time all use one result.
         */
        static NightCaller keep(int slot, Object v, LinkageError e) {
            cache.compareAndSet(slot, null, new NightCaller(v, e));
            return cache.get(slot);
        }

        /**
         * A stored linking error is thrown again on every use, so a failed link fails the same way
         * each time instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the linking handle and accepts only a CallSite whose target type equals args[2],
         * the requested MethodType. Any non-Error failure is wrapped in a BootstrapMethodError.
         */
        static Object cs(MethodHandle mh, Object... args) {
            try {
                Object obj = mh.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a handle that takes a Lookup first and has at least two parameters. The
         * identity handle for the class in args[2] checks that the result is of that class.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError for any other case.
         * A cause that is already a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Rethrows any Throwable without a checked declaration. The RuntimeException return type
         * lets callers write throw pass(t) so the compiler sees the method end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static String linkSite0(int p0, long p1) {
        NightCaller caller = NightCaller.cache.get(0);
        if (caller == null) {
            try {
                caller = NightCaller.keep(0, NightCaller.cs(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                caller = NightCaller.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which cs already
            // checked against stringSiteType.
            return ((String) ((CallSite) caller.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable t) {
            throw NightCaller.pass(t);
        }
    }

    private static String linkSite1(int p0, long p1) {
        NightCaller caller = NightCaller.cache.get(2);
        if (caller == null) {
            try {
                caller = NightCaller.keep(2, NightCaller.cs(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                caller = NightCaller.keep(2, null, e);
            }
        }
        try {
            return ((String) ((CallSite) caller.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable t) {
            throw NightCaller.pass(t);
        }
    }

    private static String linkSite2(int p0, long p1) {
        NightCaller caller = NightCaller.cache.get(3);
        if (caller == null) {
            try {
                caller = NightCaller.keep(3, NightCaller.cs(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                caller = NightCaller.keep(3, null, e);
            }
        }
        try {
            return ((String) ((CallSite) caller.get()).getTarget().invokeExact(p0, p1));
        } catch (Throwable t) {
            throw NightCaller.pass(t);
        }
    }

    /**
     * The bootstrap handle is looked up once and cached in slot 1. A ReflectiveOperationException
     * is turned into a LinkageError by failure and cached like any other linking error.
     */
    private static MethodHandle linkHandle() {
        NightCaller caller = NightCaller.cache.get(1);
        if (caller == null) {
            try {
                caller = NightCaller.keep(1, MethodHandles.lookup().findStatic(AbstractAntibotBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                caller = NightCaller.keep(1, null, NightCaller.failure(e));
            } catch (LinkageError e) {
                caller = NightCaller.keep(1, null, e);
            }
        }
        return ((MethodHandle) caller.get());
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every linkSite call site must have this exact type, because cs compares the call site's
     * target type against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }
}

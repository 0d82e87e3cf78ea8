/*
 * Adapts a Velocity proxy loader to the plugin's core: the constructor builds an AntiBotBootstrap
 * around this object, and load, enable and disable forward to it, while the onLoad/onStart family
 * forwards to the core's module instance. resolve answers proxy questions by integer key, such as
 * the list of backend server addresses with their ports. The separators and placeholders for that
 * list come from three decoding sites. Each site is linked lazily through a shared four-slot
 * cache, and its target is the static method a, which decrypts one Base64 entry per index and
 * caches the plaintext. The static initializer fills the encrypted table, so it must run before
 * any site is used.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotPlugin2 implements LoaderBootstrap, BootstrapHost, AntiBotPlatform {

    /**
     * These int and long statics are computed by bit operations once, at class initialisation.
     * They feed the active flag, the two table sizes, the markers in resolve, and the key and salt
     * arguments of the decoding sites.
     */
    private static int entryCount = Integer.reverse(0);
    private static int keyBaseA = Integer.reverse(0);
    private static int refresh = Integer.reverse(0x80000000);
    private static int markerSeedA = Integer.reverse(0);
    private static int unresolvedMarker = Integer.reverse(0);
    private static int missingHostMarker = (1 >>> 224 | 1 << ~224 + 1) & ~0;
    private static int failureMarker = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
    private static int keyBaseC = Integer.reverse(0);
    private static int loadFlag = (256 >>> 40 | 256 << ~40 + 1) & ~0;
    private static int disableFlag = 0 >>> 30 | 0 << 30;

    private static long keyBaseD = Long.reverse(236544448485034635L);
    private static long limitL = Long.reverse(3314649325744685056L);
    private static long errorSaltA = Long.reverse(3262963398078007947L);
    private static long errorCodeB = Long.reverse(3262963398078007947L);
    /**
     * Assigned inside initEncryptedStrings just before the first cipher key is derived from it.
     */
    private static long cipherKeySeed;

    private static int markerB = Integer.reverse(0x80000000);
    private static int sizeH = -1 >>> 30 | -1 << 30;
    private static int errorMaskA = Integer.reverse(0x40000000);
    private static int markerSeedC = -1 >>> 12 | -1 << 12;
    private static int sizeS = 12582912 >>> 22 | 12582912 << -22;
    private static int sizeT = 12582912 >>> 22 | 12582912 << ~22 + 1;
    /**
     * Plaintext cache indexed by the same key passed to a. A slot stays null until its first
     * decryption, and any key at or beyond the length throws ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptedStrings = new String[sizeS];
    /**
     * Base64 ciphertexts written by the static initializer. a decrypts the entry at the index it
     * is asked for.
     */
    private static String[] encryptedStrings = new String[sizeT];

    static {
        // Runs at class load, before any decodeSite call can reach a, which reads
        // encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Source of the proxy server, logger, version string and data directory used by the getters
     * below.
     */
    private final VelocityLoader context;
    private final LoaderContextHolder loaderContextHolder;
    private final BotLogger botLogger;
    final AntiBotBootstrap core;

    /**
     * Written by load, disable and reload from the flag fields; read only through isActive.
     */
    private boolean active;

    public AntiBotPlugin2(VelocityLoader context, String version, PlatformSettings settings) {
        this.context = context;
        // Receives this before core and botLogger are assigned, so anything the holder reads from
        // this during its own construction sees those fields still null.
        loaderContextHolder = new LoaderContextHolder(this);
        // The core gets both the caller's version and the loader's version, plus the settings and
        // this object as its host.
        core = new AntiBotBootstrap(
            version,
            context.getVersion(),
            settings,
            this
        );
        botLogger = new Slf4jLoggerAdapter(context.getLogger());
    }

    @Override
    public AntiBotBootstrap getTarget2() {
        return core;
    }

    @Override
    public Object resolve(int key) {
        // Key 0 describes all backend servers, or returns null when there are none. Key 1 returns
        // the proxy's bound port boxed as an Integer. Any other key returns null.
        switch (key) {
            case 0: {
                Collection<RegisteredServer> registeredServers = getProxy().getAllServers();
                // A null and an empty collection are treated alike, so callers get null rather
                // than an empty string.
                if (registeredServers == null || registeredServers.isEmpty()) {
                    return null;
                }

                StringBuilder stringBuilder = new StringBuilder();
                for (RegisteredServer registeredServer : registeredServers) {
                    InetSocketAddress socket = registeredServer.getServerInfo().getAddress();
                    // Non-zero hides the address in the output.
                    int invalidAddress;
                    String address;
                    // For a resolved socket, the ternary chooses markerSeedA only when the address
                    // is not loopback, not the wildcard, and matched by none of the three sample
                    // matchers; otherwise it chooses refresh.
                    if (!socket.isUnresolved()) {
                        InetAddress inetAddress = socket.getAddress();
                        invalidAddress = !inetAddress.isLoopbackAddress()
                            && !inetAddress.isAnyLocalAddress()
                            && !IpAddressMatcher.sampleMatcherA.matches(inetAddress)
                            && !IpAddressMatcher.sampleMatcherB.matches(inetAddress)
                            && !IpAddressMatcher.sampleMatcherC.matches(inetAddress) ? markerSeedA : refresh;
                        address = inetAddress.getHostAddress();
                    } else {
                        // For an unresolved socket, the marker starts at unresolvedMarker and the
                        // raw host name stands as the address until a lookup replaces it.
                        invalidAddress = unresolvedMarker;
                        String hostName = socket.getHostName();
                        address = hostName;
                        if (hostName == null) {
                            // With no host name, address stays null, so it would print as the text
                            // null if this marker were zero.
                            invalidAddress = missingHostMarker;
                        } else {
                            try {
                                // A blocking DNS lookup, so each unresolved entry can slow resolve
                                // down. On success the marker is left at unresolvedMarker.
                                address = InetAddress.getByName(hostName).getHostAddress();
                            } catch (UnknownHostException e) {
                                // On lookup failure, address keeps the unresolved host name.
                                invalidAddress = failureMarker;
                            }
                        }
                    }

                    // The separator is added only before the second and later entries, so with two
                    // servers the result reads entry, separator, entry with nothing leading or
                    // trailing.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(decodeSite0(keyBaseC, keyBaseD ^ limitL));
                    }

                    // Each entry is either the address or a placeholder, then a second decoded
                    // piece, then the port; for example an address followed by that piece and then
                    // the port number.
                    if (invalidAddress != 0) {
                        stringBuilder.append(decodeSite1(markerB & sizeH, errorSaltA));
                    } else {
                        stringBuilder.append(address);
                    }
                    stringBuilder.append(decodeSite2(errorMaskA & markerSeedC, errorCodeB));
                    stringBuilder.append(socket.getPort());
                }
                return stringBuilder.toString();
            }

            case 1:
                // Autoboxed to Integer to fit the Object return type.
                return getProxy().getBoundAddress().getPort();
            default:
                return null;
        }
    }

    @Override
    public String getPrefix() {
        return core.moduleName;
    }

    protected void onLoad() {
        // All four lifecycle hooks act only while the core reports isRestartPending; otherwise
        // they do nothing.
        if (core.isRestartPending()) {
            core.getModuleInstance().onLoad();
        }
    }

    protected void onUnload() {
        if (core.isRestartPending()) {
            core.getModuleInstance().onUnload();
        }
    }

    protected void onStart() {
        if (core.isRestartPending()) {
            core.getModuleInstance().onStart();
        }
    }

    protected void onStop() {
        if (core.isRestartPending()) {
            core.getModuleInstance().onStop();
        }
    }

    protected ProtectedEntry[] createEntries() {
        // The array has entryCount slots, all null until a caller fills them.
        return new VelocityProtectedEntry[entryCount];
    }

    public void load() {
        // active is set before runProtectedStartup, so code run during startup already sees the
        // new value through isActive.
        active = loadFlag != 0;
        core.runProtectedStartup();
    }

    public void enable() {
        core.start2();
    }

    public void disable() {
        // The order is the reverse of load: the core shuts down before active changes.
        core.shutdown();
        active = disableFlag != 0;
    }

    @Override
    public void reload() {
        // Changes only the active flag and leaves the core untouched.
        active = keyBaseA != 0;
    }

    public ProxyServer getProxy() {
        return context.getServer();
    }

    public ChannelRegistryHandler getChannelRegistry() {
        // The result of ensureReady is cast, so a different return type surfaces here as
        // ClassCastException.
        return (ChannelRegistryHandler) core.ensureReady();
    }

    @Override
    public CacheHandle getCacheHandle() {
        // Returns the same object as getChannelRegistry, viewed as a CacheHandle.
        return getChannelRegistry();
    }

    @Override
    public TaskScheduler setDebug(boolean enabled) {
        // The flag is not stored; it only selects which pool the core hands back through
        // getBoundHandler.
        return getBoundHandler(enabled);
    }

    @Override
    public BotLogger getScheduler() {
        // Returns the SLF4J adapter built in the constructor.
        return botLogger;
    }

    public VelocityTaskScheduler getBoundHandler(boolean debug) {
        // Casts whatever selectPool returns for the given flag.
        return (VelocityTaskScheduler) core.selectPool(debug);
    }

    @Override
    public Object getPlugin() {
        return getContext();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getPluginName() {
        return context.getVersion();
    }

    @Override
    public BotGuard getRegistry() {
        return loaderContextHolder;
    }

    @Override
    public File getConfigFile() {
        return context.getDataDirectory();
    }

    public VelocityLoader getContext() {
        return context;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    /**
     * Derives an 8-byte DES key from a seed, initialises a cipher in decrypt mode with an all-zero
     * IV, then fills the ciphertext table.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = -3363817783992642880L;
            long seed = cipherKeySeed ^ 0xff81106ce3f51161L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] seedBytes = new byte[8];
            // Byte i holds bits 63-8i down to 56-8i of the long, so the key is the long in
            // big-endian order. For i = 1, seed << 8 >>> 56 yields the second-highest byte.
            seedBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                seedBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(seedBytes)),
                    new IvParameterSpec(new byte[8]));
            // Because passes is 1, the loop runs once and takes case 0, which fills slots 0 to 2.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextUnmasker.decode("", (byte) 73, 69);
                        encryptedStrings[1] = TextUnmasker.decode("", (byte) 73, 69);
                        encryptedStrings[2] = XorStringDecoder.decode("", (byte) 73, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MaskedTextDecoder.decode("", (byte) 73, 65);
                        encryptedStrings[1] = CharMaskDecoder.decode("", (byte) 73, 68);
                        encryptedStrings[2] = EncodedTextReader.decode("", (byte) 73, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = MaskedTextDecoder.decode("", (byte) 73, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ObfuscatedTextDecoder.decode("", (byte) 73, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unchanged, even a checked one. The JVM then
            // wraps any non-Error in ExceptionInInitializerError, and the class cannot be used
            // afterwards.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from the call-site bootstrap, so the name stays "a".
    private static String a(int key, long salt)
        throws InvalidAlgorithmParameterException,
        InvalidKeyException,
        InvalidKeySpecException,
        BadPaddingException,
        IllegalBlockSizeException {
        // The salt is mixed with the same constant used for the initializer's seed; the key bytes
        // are then derived in the same big-endian way as there.
        long salt2 = salt ^ 116L ^ 0xff81106ce3f51161L;
        // Decryption happens at most once per index in single-threaded use. Racing threads may
        // both decrypt, but they write the same string.
        if (decryptedStrings[key] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception whose
                // message is itself decoded.
                throw new RuntimeException(DecryptErrorHelper.decode("", (byte) 23, 70));
            }
            byte[] saltBytes = new byte[8];
            saltBytes[0] = (byte) (salt2 >>> 56);
            for (int i = 1; i < 8; i++) {
                saltBytes[i] = (byte) (salt2 << (i * 8) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(saltBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // The entry is Base64-decoded, decrypted, then read as UTF-8; a null ciphertext entry
            // would fail in the Base64 decoder.
            decryptedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[key];
    }

    /**
     * Looks up the static method whose name is in the byte array, with a descriptor decoded from a
     * string, and adapts it to the requested type inside a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String slot, MethodType type) {
        try {
            MethodHandle delegate = lookup.findStatic(
                    AntiBotPlugin2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 114, 69), AntiBotPlugin2.class.getClassLoader())
            );
            // asType must produce exactly decodeType, because CallSiteLinkage.site rejects any
            // other target type.
            return new MutableCallSite(delegate.asType(type));
        } catch (Exception e) {
            // The error message carries the slot name and the requested type, and the lookup
            // failure is kept as the cause.
            throw new RuntimeException(DescriptorDecoder2.decode("", (byte) 114, 67) + slot + StringDecoder11.decode("", (byte) 114, 67) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without being declared; the return
     * type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site on first use, then invokes its target.
    private static String decodeSite0(int key, long salt) {
        // Cell 0 belongs to this site, cell 1 to the bootstrap handle, and cells 2 and 3 to
        // decodeSite1 and decodeSite2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only into an empty cell, so racing first calls settle on one result.
                // A LinkageError is cached too, so later calls rethrow it instead of retrying the
                // link.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) returning String, which site
            // has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
        } catch (Throwable thrown) {
            // Whatever the target throws, including the checked exceptions of a, is rethrown
            // unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite1(int key, long salt) {
        // Same linking steps as decodeSite0, using cell 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite2(int key, long salt) {
        // Same linking steps as decodeSite0, using cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and shared by all three sites through cell 1.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotPlugin2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError, so it can
                // be cached and rethrown like any link failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from the attempt to produce it, one per cell
     * of the shared four-slot array.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The compare-and-set only fills an empty cell, and the read-back returns whichever
            // result won, even when this thread lost the race.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, in that order. It insists on a CallSite
         * whose target type equals args[2], the requested type. Errors pass through as they are,
         * and any other throwable is wrapped in BootstrapMethodError.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; the bootstrap's
         * result is passed through an identity handle of the class in args[2], which checks its
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // The default is IncompatibleClassChangeError. The later checks replace it for illegal
            // access, a missing method or a missing field.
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
            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same trick as rethrow: a checked throwable leaves unchanged while the return type lets
         * call sites write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

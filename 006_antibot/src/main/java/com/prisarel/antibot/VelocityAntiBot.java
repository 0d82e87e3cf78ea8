/*
 * Connects the anti-bot core to a Velocity proxy. The constructor builds the launcher, the plugin
 * main object and a logger adapter from the loader, and the lifecycle methods load, enable, reload
 * and disable forward to the launcher while setting an enabled flag from static fields. The
 * interface getters return the loader, the launcher, or objects the launcher holds, cast to their
 * Velocity types. getVar reports either the proxy's bound port or a delimited list of backend
 * addresses, with loopback, any-local and CIDR-matched ones masked. Separator and placeholder text
 * comes from call sites that are linked once through a reflective bootstrap and cached per slot,
 * and a static cache decrypts stored Base64 strings on demand; both rely on the static initializer
 * having filled the flag and string tables.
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

/**
 * The unchecked suppression covers the generic casts in rethrow and CallSiteCell.pass, which let
 * checked throwables escape without being declared.
 */
@SuppressWarnings("unchecked")
public class VelocityAntiBot implements LoaderBootstrap, PluginAccess, PacketForwarder {

    /**
     * Evaluates to 3 in the static block and sizes encodedStrings, so only indices 0 to 2 are
     * valid.
     */
    private static int encodedCount;
    private static String[] decodedCache;
    /**
     * Also evaluates to 3; each decodedCache slot stays null until a() fills it for the matching
     * encodedStrings index.
     */
    private static int decodedCacheSize;
    private static long portSeed;
    private static int portMask;
    private static int portBase;
    private static long unresolvedSeed;
    private static int unresolvedKey;
    private static long delimiterSeedB;
    private static long delimiterSeedA;
    private static int delimiterKey;
    private static int badHostCode;
    private static int nullHostCode;
    private static int unresolvedCode;
    private static int localCode;
    private static int remoteCode;
    private static String[] encodedStrings;
    private static int arraySize;
    /**
     * reloadFlag, disableFlag and startFlag become the enabled flag by comparison with zero in
     * reload, disable and load.
     */
    private static int reloadFlag;
    private static long stepSize;
    private static int disableFlag;
    private static int startFlag;
    static {
        // Java uses only the low five bits of an int shift distance, so large or negative
        // distances wrap: in remoteCode, 16777216 >>> 24 gives 1 while << -24 acts as << 8 and
        // overflows to 0, giving 1. By the same rule startFlag, nullHostCode, badHostCode and
        // unresolvedKey come out as 1, and arraySize, reloadFlag, disableFlag, localCode,
        // unresolvedCode and delimiterKey as 0.
        startFlag = Integer.reverse(Integer.MIN_VALUE);
        disableFlag = 0 >>> 204 | 0 << ~204 + 1;
        arraySize = Integer.reverse(0);
        reloadFlag = Integer.reverse(0);
        remoteCode = 16777216 >>> 24 | 16777216 << -24;
        localCode = (0 >>> 242 | 0 << ~242 + 1) & ~0;
        unresolvedCode = Integer.reverse(0);
        nullHostCode = Integer.reverse(Integer.MIN_VALUE);
        badHostCode = 1 >>> 32 | 1 << ~32 + 1;
        delimiterKey = Integer.reverse(0);
        delimiterSeedA = Long.reverse(-1172521627988516755L);
        delimiterSeedB = Long.reverse(7926335344172072960L);
        unresolvedKey = 33554432 >>> 249 | 33554432 << ~249 + 1;
        unresolvedSeed = Long.reverse(-9098856972160589715L);
        // Distance 167 masks to 7, so 256 >>> 7 is 2 and the left shift overflows to 0; portMask
        // comes out as all ones, so portSeparator receives key 2.
        portBase = 256 >>> 167 | 256 << ~167 + 1;
        portMask = (-1 >>> 198 | -1 << -198) & ~0;
        portSeed = Long.reverse(-9098856972160589715L);
        // 0x80000001 >>> 31 is 1, and << 1 drops the sign bit to give 2, so the OR gives 3 cache
        // slots.
        decodedCacheSize = -2147483647 >>> 63 | -2147483647 << -63;
        // Reversing 0xC0000000 moves its two top bits to the bottom, giving 3.
        encodedCount = Integer.reverse(-1073741824);
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because initStrings writes into
        // encodedStrings.
        initStrings();
    }
    private static void initStrings() {
        try {
            stepSize = -5331116176091488777L;
            long k = stepSize ^ 0xb0f68e008cad909L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            // Bytes are taken most significant first: for k = 0x0102030405060708 the loop fills kb
            // with 1, 2, ..., 8, since shifting left by 8*i and then right by 56 isolates the i-th
            // byte from the top.
            kb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (k << i*8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // cnt is 1, so the loop runs only case 0, which fills all three encodedStrings slots;
            // the other cases are never reached.
            int cnt = 0x1;
            for (int j = 0; j < cnt; j++) {
                switch (j) {
                    case 0:
                        encodedStrings[0] = XorStringDecoder.decode("", (byte) 11, 68);
                        encodedStrings[0x1] = StringDecoderN.decode("", (byte) 11, 70);
                        encodedStrings[0x2] = StringDecoder2.decode("", (byte) 11, 67);
                        break;
                    case 0x1:
                        encodedStrings[0] = ErrorMessages3.decode("", (byte) 11, 66);
                        encodedStrings[0x1] = StringDecryptorH.decode("", (byte) 11, 70);
                        encodedStrings[0x2] = StringCipherM.decode("", (byte) 11, 66);
                        break;
                    case 0x2:
                        encodedStrings[0] = StringCipherM.decode("", (byte) 11, 66);
                        break;
                    case 0x4:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 11, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the static initializer unchanged through
            // rethrow, so class initialization fails and the JVM wraps a non-Error cause in
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Lifecycle calls, getName2, getDelegate, toString and the refresh wrappers all go through
     * this launcher.
     */
    final AntiBotLauncher launcher;

    private final ProxyPluginMain proxyMain;
    private final VelocityLoader loader;
    private final AntiBotLogger logger;

    /**
     * Set only by load, reload and disable from the flag fields; enable does not touch it.
     */
    private boolean enabled;

    // looked up by name through the bootstrap method
    private static String a(int index, long keyShift)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The key word mixes the caller's keyShift with 118 and the constant initStrings uses, so
        // each keyShift gives a different key; its bytes are then extracted most significant
        // first, as in initStrings.
        long k = keyShift ^ 118 ^ 0xb0f68e008cad909L;
        // Each index is decrypted only while its slot is null; after that the cached string is
        // returned directly.
        if (decodedCache[index] == null) {
            Cipher c = null;
            SecretKeyFactory f = null;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, while key and decryption failures propagate as the declared
                // checked exceptions.
                throw new RuntimeException(StringDecoderC.decode("", (byte) 105, 70));
            }
            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (k << i*8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, then decrypted, then read as UTF-8; index must be
            // below 3 for both arrays.
            decodedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public VelocityAntiBot(VelocityLoader loader, String releaseData, ResourceVerifier verifier) {
        this.loader = loader;
        // proxyMain and launcher both receive this before logger is assigned, so getPermissions
        // returns null until the constructor has finished.
        this.proxyMain = new ProxyPluginMain(this);
        this.launcher = new AntiBotLauncher(releaseData, loader.getVersion(), verifier, this);
        this.logger = new Slf4jLoggerAdapter(loader.getLogger());
    }

    public void load() {
        // startFlag is 1, so load marks the plugin enabled before the launcher is started.
        this.enabled = (startFlag != 0);
        this.launcher.start2();
    }

    public void enable() {
        // enable only connects the launcher; the enabled flag keeps the value load gave it.
        this.launcher.connect();
    }

    @Override
    public void reload() {
        // reloadFlag is 0, so reload makes isEnabled report false without calling the launcher.
        this.enabled = (reloadFlag != 0);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName2() {
        return this.launcher.label;
    }

    @Override
    public String getVersion() {
        return this.loader.getVersion();
    }

    @Override
    public File getConfigFile() {
        // Returns the loader's data directory itself rather than a file inside it.
        return this.loader.getDataDirectory();
    }

    @Override
    public Object getPlugin() {
        return this.getLoader();
    }

    @Override
    public AntiBotLauncher getDelegate() {
        return this.launcher;
    }

    @Override
    public AntiBotPlugin getLanguage() {
        return this.proxyMain;
    }

    @Override
    public TaskScheduler getScheduler() {
        return this.getVelocityScheduler();
    }

    @Override
    public PacketChannel getManager() {
        return this.getChannelBridge();
    }

    @Override
    public AntiBotLogger getPermissions() {
        return this.logger;
    }

    /**
     * Get the Velocity proxy server.
     *
     * @return the proxy server provided by the loader
     */
    public ProxyServer getServer() {
        return this.loader.getServer();
    }

    /**
     * Get the channel bridge from the launcher's registry.
     *
     * @return The channel bridge.
     */
    public ChannelBridge getChannelBridge() {
        // The registry and, below, the handler are cast to Velocity types, so a launcher holding
        // another implementation causes a ClassCastException here.
        return (ChannelBridge) this.launcher.getRegistry();
    }

    /**
     * Get this VelocityPlugin's schedule provider.
     *
     * @return The scheduler provider.
     */
    public VelocityScheduler getVelocityScheduler() {
        return (VelocityScheduler) this.launcher.getHandler();
    }

    /**
     * Get the VelocityLoader.
     *
     * @return The VelocityLoader
     */
    public VelocityLoader getLoader() {
        return this.loader;
    }

    protected ProfileSource[] createSources() {
        // arraySize is 0, so this returns an empty array typed as ServerEntry2.
        return new ServerEntry2[arraySize];
    }
    @Override
    public Object getVar(int id) {
        // id 0 yields the backend address list as a String, id 1 the proxy's bound port as a boxed
        // Integer, and any other id null.
        switch (id) {
            case 0x0:
                Collection<RegisteredServer> servers = this.getServer().getAllServers();
                // With no registered servers, control breaks out and the method returns null
                // rather than an empty string.
                if (servers != null && !servers.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (RegisteredServer s : servers) {
                        InetSocketAddress address = s.getServerInfo().getAddress();
                        String ip;
                        int ipCode;
                        // a non-zero code replaces the address with a placeholder
                        if (!address.isUnresolved()) {
                            InetAddress ia = address.getAddress();
                            // Loopback, any-local and CIDR-matched addresses keep remoteCode (1)
                            // and are masked; any other resolved address gets localCode (0) and is
                            // written out as its host address.
                            int ipCode1 = remoteCode;
                            if (!ia.isLoopbackAddress() && !ia.isAnyLocalAddress() && !CidrMatcher.DEFAULT_ADDRESS.matches(ia) && !CidrMatcher.DEFAULT_IPV4.matches(ia) && !CidrMatcher.DEFAULT_IPV6.matches(ia)) {
                                ipCode1 = localCode;
                            }
                            ipCode = ipCode1;
                            ip = ia.getHostAddress();
                        } else {
                            // An unresolved address starts at code 0 and is resolved here by a
                            // blocking DNS lookup; a null host name or an UnknownHostException
                            // sets code 1, so the placeholder is written instead.
                            ipCode = unresolvedCode;
                            ip = address.getHostName();
                            if (ip == null) {
                                ipCode = nullHostCode;
                            } else {
                                try {
                                    ip = InetAddress.getByName(ip).getHostAddress();
                                } catch (UnknownHostException e) {
                                    ipCode = badHostCode;
                                }
                            }
                        }
                        // The delimiter goes before every entry but the first, so two servers give
                        // first address, separator, port, delimiter, second address, separator,
                        // port.
                        if (sb.length() > 0) {
                            sb.append(delimiterText(delimiterKey, delimiterSeedA ^ delimiterSeedB));
                        }
                        if (ipCode != 0) {
                            sb.append(unresolvedText(unresolvedKey, unresolvedSeed));
                        } else {
                            sb.append(ip);
                        }
                        // Every entry ends with separator and port, masked ones included.
                        sb.append(portSeparator(portBase & portMask, portSeed));
                        sb.append(address.getPort());
                    }
                    return sb.toString();
                }
                break;
            case 0x1:
                return this.getServer().getBoundAddress().getPort();
            default:
                break;
        }
        return null;
    }
    public void disable() {
        this.launcher.shutdown();
        // disableFlag is 0, so the plugin reports disabled once the launcher has shut down.
        this.enabled = disableFlag != 0;
    }
    /**
     * Resolves a static method of this class by a name held in a byte array and a descriptor from
     * MessageStrings, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite; any lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityAntiBot.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageStrings.decode("", (byte) 57, 68), VelocityAntiBot.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CaptchaStringDecoder.decode("", (byte) 57, 69) + name + StringDecoderJ.decode("", (byte) 57, 65) + type.toString(), e);
        }
    }

    protected void refresh() {
        // Each of these four wrappers acts only while the launcher is enabled and does nothing
        // otherwise; refreshStats discards the returned stats.
        if (launcher.isEnabled()) {
            launcher.getProxy().refresh();
        }
    }

    protected void refreshStats() {
        if (launcher.isEnabled()) {
            launcher.getProxy().getServerStats();
        }
    }

    protected void shutdown() {
        if (launcher.isEnabled()) {
            launcher.getProxy().shutdown();
        }
    }

    protected void reloadProxy() {
        if (launcher.isEnabled()) {
            launcher.getProxy().reload();
        }
    }

    @Override
    public String toString() {
        return launcher.toString();
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, is thrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 of CallSiteCell.cells holds the linked site. The first call links it through
     * bootstrapHandle with siteType, and a LinkageError is cached in the slot instead, so every
     * later call rethrows that same error.
     */
    private static String delimiterText(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which CallSiteCell.site has
            // already checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by the three text call sites; reflective
        // failures are turned into the matching LinkageError before being cached.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(VelocityAntiBot.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap shape of lookup, name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking and error caching as delimiterText, stored in slot 2.
     */
    private static String unresolvedText(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same lazy linking and error caching, stored in slot 3.
     */
    private static String portSeparator(int key, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {
        /**
         * Four slots: 0, 2 and 3 hold the text call sites and 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
        /**
         * A cell carries either a value or an error; get throws the error when one is present.
         */
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first cell stored at an index win; a caller that lost
            // the race returns the cell already there, so every thread sees one shared result.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return (CallSiteCell) cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap receives lookup, name and type in that order, so args[2] is the
                // requested MethodType.
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // A CallSite whose target type differs raises WrongMethodTypeException, and a
                    // non-CallSite result raises ClassCastException; both are wrapped as
                    // BootstrapMethodError below, while Errors pass through unchanged.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly; otherwise the reflective exception maps
            // to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when it has one, else the original
            // exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }
        /**
         * Same unchecked-cast rethrow as the outer rethrow, so callers can write throw
         * CallSiteCell.pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

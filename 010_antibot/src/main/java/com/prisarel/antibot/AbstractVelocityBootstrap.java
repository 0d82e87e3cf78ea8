/*
 * Abstract base for a Velocity proxy plugin. The constructor wires the VelocityLoader to a
 * BootstrapHelper, a PluginCore and a logger adapter, and the lifecycle methods forward to
 * PluginCore while tracking an enabled flag. lookup reports either the backend server list as one
 * line of text, with local or unresolvable hosts hidden, or the proxy's bound port. The text
 * pieces it inserts come from a static table of Base64 ciphertexts that a(int, long) decrypts on
 * first use and caches. site0, site1 and site2 reach a(int, long) through lazily linked
 * MutableCallSites, and the Linkage cells hold each link's result or error.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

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

public abstract class AbstractVelocityBootstrap implements LoaderBootstrap, PacketSink, Platform {
    /**
     * Base64 ciphertexts filled by close(); an index here matches the same index in
     * decryptedCache.
     */
    private static String[] encryptedStrings;
    /**
     * Handed out by getChannelHandler; it receives this instance before core is built.
     */
    private final BootstrapHelper helper;
    private static int localAddressFlag;
    private static int decryptedCacheSize;
    private static int enabledOnDisable;
    private static long separatorKey;
    private static int separatorIndex;
    private static int unresolvedFlag;
    private static int enabledOnReload;
    /**
     * Plaintext per index; an entry stays null until a(int, long) first decrypts it, and is reused
     * after that.
     */
    private static String[] decryptedCache;
    private static int missingHostFlag;
    /**
     * Set only from the enabledOn* constants by load, reload and disable, each compared against
     * zero.
     */
    private boolean enabled;
    private static int unknownHostFlag;
    /**
     * XORed with separatorKey at call time to form the key argument that site0 passes to a(int,
     * long).
     */
    private static long separatorKeyMask;
    /**
     * XORed with portSeparatorKey at call time to form the key argument for site2.
     */
    private static long portSeparatorKeyMask;
    private static long keySeed;
    final PluginCore core;
    private static int encryptedStringsSize;
    private static int portSeparatorIndex;
    /**
     * Compared against zero in load() to set enabled.
     */
    private static int enabledOnLoad = 2097152 >>> 181 | 2097152 << ~181 + 1;
    private final MessageLogger logger;
    private static long hiddenHostKey;
    private static int publicAddressFlag;
    private final VelocityLoader loader;
    private static long portSeparatorKey;
    private static int hiddenHostIndex;

    static {
        // The flags are fixed once here; both arrays are sized before close() runs, because
        // close() writes into encryptedStrings.
        enabledOnDisable = 0 >>> 65 | 0 << -65;
        enabledOnReload = Integer.reverse(0);
        localAddressFlag = (524288 >>> 243 | 524288 << -243) & ~0;
        publicAddressFlag = Integer.reverse(0);
        unresolvedFlag = 0 >>> 105 | 0 << -105;
        missingHostFlag = Integer.reverse(Integer.MIN_VALUE);
        unknownHostFlag = (65536 >>> 48 | 65536 << -48) & ~0;
        separatorIndex = (0 >>> 225 | 0 << -225) & ~0;
        separatorKey = Long.reverse(461537277753920787L);
        separatorKeyMask = Long.reverse(-576460752303423488L);
        hiddenHostIndex = Integer.reverse(Integer.MIN_VALUE);
        hiddenHostKey = Long.reverse(-114923474549502701L);
        portSeparatorIndex = Integer.reverse(1073741824);
        portSeparatorKey = Long.reverse(461537277753920787L);
        portSeparatorKeyMask = Long.reverse(-576460752303423488L);
        decryptedCacheSize = (24 >>> 227 | 24 << ~227 + 1) & ~0;
        encryptedStringsSize = Integer.reverse(-1073741824);
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        close();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void close() {
        // Splits the derived long into an 8-byte DESKeySpec key, most significant byte first: for
        // 0x0102030405060708 the key is {1,2,3,4,5,6,7,8}.
        try {
            keySeed = -3985130628685371808L;
            long keyHigh2 = keySeed ^ 0x9c0a7606cf82927dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(keyHigh2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keyHigh2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int length = 1;
            for (int index = 0; index < length; ++index) {
                switch (index) {
                    case 0: {
                        AbstractVelocityBootstrap.encryptedStrings[0] = StringDecoder11.A("", (byte)25, 65);
                        AbstractVelocityBootstrap.encryptedStrings[1] = StringDecoder07.B("", (byte)25, 66);
                        AbstractVelocityBootstrap.encryptedStrings[2] = StringDecoder06.C("", (byte)25, 67);
                        break;
                    }
                    case 1: {
                        AbstractVelocityBootstrap.encryptedStrings[0] = StringDecoder08.E("", (byte)25, 69);
                        AbstractVelocityBootstrap.encryptedStrings[1] = StringDecoder15.A("", (byte)25, 65);
                        AbstractVelocityBootstrap.encryptedStrings[2] = StringDecoderA2.D("", (byte)25, 68);
                        break;
                    }
                    case 2: {
                        AbstractVelocityBootstrap.encryptedStrings[0] = MessageStrings.C("", (byte)25, 67);
                        break;
                    }
                    case 4: {
                        AbstractVelocityBootstrap.encryptedStrings[0] = StringDecoder01.C("", (byte)25, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            // rethrow lets checked throwables escape without being declared; because close() runs
            // from the static initializer, any failure here aborts class initialization.
            throw rethrow(undeclared);
        }
    }

    /**
     * helper and core both receive this while it is still being constructed, so they must not rely
     * on logger, which is assigned last.
     */
    public AbstractVelocityBootstrap(VelocityLoader loader, String relocatePackage, ResourceIntegrityChecker integrityChecker) {
        this.loader = loader;
        helper = new BootstrapHelper(this);
        core = new PluginCore(relocatePackage, loader.getVersion(), integrityChecker, this);
        logger = new Slf4jLogAdapter(loader.getLogger());
    }

    protected abstract ProfileSettings[] getModules();

    /**
     * Throws ClassCastException if core's config is not a ChannelRegistrationHandler.
     */
    public ChannelRegistrationHandler getConfig() {
        return (ChannelRegistrationHandler) core.getConfig();
    }

    public VelocityLoader getCore() {
        return loader;
    }

    public ProxyServer getServer() {
        return loader.getServer();
    }

    @Override
    public PacketHandler getChannelHandler() {
        return helper;
    }

    @Override
    public String getVersion() {
        return core.version;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    // 0: the backend server addresses with local or unresolvable hosts hidden; 1: the bound port.
    @Override
    public Object lookup(int flags) {
        switch (flags) {
            case 0: {
                Collection<RegisteredServer> servers = getServer().getAllServers();
                if (servers != null && !servers.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (RegisteredServer registeredServer : servers) {
                        String address;
                        int hideFlag;
                        ServerInfo serverInfo = registeredServer.getServerInfo();
                        InetSocketAddress socketAddress = serverInfo.getAddress();
                        // A resolved address starts as public and is marked local if it is
                        // loopback, a wildcard address, or inside any of the three IpSubnetMatcher
                        // ranges.
                        if (!socketAddress.isUnresolved()) {
                            InetAddress inetAddress = socketAddress.getAddress();
                            hideFlag = publicAddressFlag;
                            if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || IpSubnetMatcher.LOCAL_RANGE.matches(inetAddress) || IpSubnetMatcher.ANY_ADDRESS.matches(inetAddress) || IpSubnetMatcher.PRIVATE_RANGE.matches(inetAddress)) {
                                hideFlag = localAddressFlag;
                            }
                            address = inetAddress.getHostAddress();
                        } else {
                            // For an unresolved address a DNS lookup is tried: on success the
                            // numeric address is used but the flag stays unresolvedFlag; on
                            // failure the host name is kept with unknownHostFlag; a null name
                            // gives missingHostFlag.
                            hideFlag = unresolvedFlag;
                            address = socketAddress.getHostName();
                            if (address != null) {
                                try {
                                    InetAddress inetAddress = InetAddress.getByName(address);
                                    address = inetAddress.getHostAddress();
                                }
                                catch (UnknownHostException unknownHostException) {
                                    hideFlag = unknownHostFlag;
                                }
                            } else {
                                hideFlag = missingHostFlag;
                            }
                        }
                        // The separator goes only before the second and later entries, so two
                        // servers give entry1, separator, entry2, with nothing leading or
                        // trailing.
                        if (builder.length() > 0) {
                            builder.append(site0(separatorIndex, separatorKey ^ separatorKeyMask));
                        }
                        // Any nonzero flag replaces the host with the site1 text; the port
                        // separator and the port are appended in every case.
                        if (hideFlag != 0) {
                            builder.append(site1(hiddenHostIndex, hiddenHostKey));
                        } else {
                            builder.append(address);
                        }
                        builder.append(site2(portSeparatorIndex, portSeparatorKey ^ portSeparatorKeyMask));
                        builder.append(socketAddress.getPort());
                    }
                    return builder.toString();
                }
                return null;
            }
            case 1: {
                InetSocketAddress socketAddress = getServer().getBoundAddress();
                // Boxed to Integer, since lookup returns Object.
                return socketAddress.getPort();
            }
        }
        return null;
    }

    @Override
    public MessageLogger getDataStore() {
        return logger;
    }

    @Override
    public PacketFramer getFramer() {
        return getConfig();
    }

    @Override
    public File getJarFile() {
        // Returns the loader's data directory as this platform's file.
        return loader.getDataDirectory();
    }

    public void load() {
        // enabled is set before core.onLoad runs, so core code already sees the new value.
        enabled = enabledOnLoad != 0;
        core.onLoad();
    }

    public void enable() {
        core.onEnable();
    }

    @Override
    public void reload() {
        // Only changes the flag; core and modules are left as they are.
        enabled = enabledOnReload != 0;
    }

    public void disable() {
        // core.onDisable runs while enabled still holds its earlier value.
        core.onDisable();
        enabled = enabledOnDisable != 0;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Object getPlugin() {
        return getCore();
    }

    @Override
    public PluginCore getDelegate() {
        return core;
    }

    public VelocityTaskScheduler getSessionState(boolean lock) {
        // The lock argument is passed straight to core; the cast fails if core's scheduler is not
        // a VelocityTaskScheduler.
        return (VelocityTaskScheduler) core.getTaskScheduler(lock);
    }

    @Override
    public TaskScheduler loadConfig(boolean lock) {
        return getSessionState(lock);
    }

    /**
     * Like the three methods below, this does nothing when core has no module manager.
     */
    protected void startModules() {
        if (core.hasModuleManager()) {
            core.getModuleManager().startModules();
        }
    }

    protected void stopModules() {
        if (core.hasModuleManager()) {
            core.getModuleManager().stopModules();
        }
    }

    protected void reloadModules() {
        if (core.hasModuleManager()) {
            core.getModuleManager().reloadModules();
        }
    }

    protected void pauseModules() {
        if (core.hasModuleManager()) {
            core.getModuleManager().pauseModules();
        }
    }

    @Override
    public String getName2() {
        // Same source as the version given to PluginCore in the constructor.
        return loader.getVersion();
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor and adapted with asType to the requested type; a lookup failure becomes a
     * RuntimeException that names the requested method and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractVelocityBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.D("", (byte)98, 68), AbstractVelocityBootstrap.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(MessageDecoder.F("", (byte)98, 70) + name + StringDecoder1.A("", (byte)98, 65) + type.toString(), exception);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrap.
    private static String a(int errorBaseCode, long encryptedStringLongIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the index argument XORed with two constants and split into bytes the same
        // way close() does it. There is no locking, so two first calls on one index may both
        // decrypt; both produce the same string.
        long stringIndexLong = encryptedStringLongIndex;
        long stringIndexLong64 = stringIndexLong ^ 0x1fL ^ 0x9c0a7606cf82927dL;
        if (decryptedCache[errorBaseCode] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception occasioned) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(StringDecoderA.E("", (byte)30, 69));
            }
            byte[] dst = new byte[8];
            dst[0] = (byte)(stringIndexLong64 >>> 56);
            for (int i = 1; i < 8; ++i) {
                dst[i] = (byte)(stringIndexLong64 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(dst)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and keeps the UTF-8 result in
            // decryptedCache.
            byte[] encryptedStringBytes = Base64.getDecoder().decode(encryptedStrings[errorBaseCode]);
            AbstractVelocityBootstrap.decryptedCache[errorBaseCode] = new String(cipher.doFinal(encryptedStringBytes), StandardCharsets.UTF_8);
        }
        return decryptedCache[errorBaseCode];
    }

    /**
     * The unchecked cast to T lets any throwable pass as unchecked; it never returns, and the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable shortString) throws T {
        throw (T) shortString;
    }

    /**
     * Links cell 0 once, through the handle0 bootstrap with type (int, long) String; a link error
     * is stored and rethrown on every later call instead of being retried. invokeExact needs the
     * exact int, long and String types, hence the cast.
     */
    private static String site0(int up, long smallString) {
        Linkage linkage2 = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                linkage2 = Linkage.keep(0, Linkage.site(AbstractVelocityBootstrap.handle0(), MethodHandles.lookup(), "", AbstractVelocityBootstrap.type1()), null);
            }
            catch (LinkageError linkageError) {
                linkage2 = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage2.get()).getTarget().invokeExact(up, smallString);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap(Lookup, String, MethodType); reflective failures are
     * turned into a LinkageError by failure() and cached.
     */
    private static MethodHandle handle0() {
        Linkage linkage3 = Linkage.cells.get(1);
        if (linkage3 == null) {
            try {
                linkage3 = Linkage.keep(1, MethodHandles.lookup().findStatic(AbstractVelocityBootstrap.class, "", AbstractVelocityBootstrap.type0()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage3 = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage3 = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage3.get();
    }

    /**
     * Matches the signature of bootstrap, so the findStatic lookup in handle0 resolves to it.
     */
    private static MethodType type0() {
        Class<?>[] arrclass = new Class<?>[3];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = String.class;
        arrclass[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrclass);
    }

    /**
     * The shared (int, long) String type of site0, site1, site2 and a(int, long).
     */
    private static MethodType type1() {
        Class<?>[] arrclass = new Class<?>[2];
        arrclass[0] = Integer.TYPE;
        arrclass[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same scheme as site0 but uses cell 2, so this call site links and fails on its own.
     */
    private static String site1(int down, long shortString) {
        Linkage linkage4 = Linkage.cells.get(2);
        if (linkage4 == null) {
            try {
                linkage4 = Linkage.keep(2, Linkage.site(AbstractVelocityBootstrap.handle0(), MethodHandles.lookup(), "", AbstractVelocityBootstrap.type1()), null);
            }
            catch (LinkageError linkageError) {
                linkage4 = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage4.get()).getTarget().invokeExact(down, shortString);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same scheme as site0, using cell 3.
     */
    private static String site2(int errorBase, long shortString) {
        Linkage linkage5 = Linkage.cells.get(3);
        if (linkage5 == null) {
            try {
                linkage5 = Linkage.keep(3, Linkage.site(AbstractVelocityBootstrap.handle0(), MethodHandles.lookup(), "", AbstractVelocityBootstrap.type1()), null);
            }
            catch (LinkageError linkageError) {
                linkage5 = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage5.get()).getTarget().invokeExact(errorBase, shortString);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * A cell holds either a linked value or the LinkageError raised while linking. Slots 0, 2 and
     * 3 hold call sites, and slot 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and the slot is read back
         * so every caller gets that same winner, not its own new Linkage.
         */
        static Linkage keep(int index, Object savedValue, LinkageError savedError) {
            Linkage.cells.compareAndSet(index, null, new Linkage(savedValue, savedError));
            return Linkage.cells.get(index);
        }

        /**
         * A cached error is thrown again on each access, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2], the requested MethodType;
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object savedValue = bootstrap.invokeWithArguments(arguments);
                if (savedValue instanceof CallSite) {
                    if (((CallSite)savedValue).getTarget().type().equals(arguments[2])) {
                        return savedValue;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type selects the error:
         * NoSuchMethodException gives NoSuchMethodError with the same message, and any unmatched
         * type gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow(), used by the site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

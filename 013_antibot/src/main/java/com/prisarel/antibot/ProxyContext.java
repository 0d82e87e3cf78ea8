/*
 * Bridges a Velocity proxy plugin loader to an anti-bot core. The constructor wraps the loader and
 * builds a connection listener, the core bootstrap and an SLF4J-backed logger; most getters hand
 * back one of these. The lifecycle calls drive the core and set a shared enabled flag, and the
 * protected hooks forward to the core's delegate only while the core reports itself enabled.
 * getService answers numbered queries: 0 describes the address and port of each registered backend
 * server in one string, and 1 gives the proxy's bound port. The fixed text pieces of that string
 * come from a lazily cached, DES-decrypted string table, reached through method-handle call sites
 * that IndyLinkage links once per slot.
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

public class ProxyContext implements LoaderBootstrap,
        PluginWrapper, DelegatingSink {

    /**
     * Read only by load, which leaves the plugin marked enabled exactly when this is nonzero.
     */
    private static int emptyChain = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Read only by disable: the enabled flag after shutdown is true exactly when this is nonzero.
     */
    private static int disableState = (0 >>> 226 | 0 << ~226 + 1) & ~0;
    private static int moduleCount;
    /**
     * Read only by reload, which copies its nonzero-ness into the enabled flag.
     */
    private static int disableFlagValue;
    /**
     * Codes assigned to each backend address in getService. There only zero versus nonzero
     * matters: a zero code prints the host itself, and any other code prints a fixed label in its
     * place.
     */
    private static int ADDRESS_LOCAL_CODE;
    private static int PUBLIC_ADDRESS_CODE;
    private static int secondFlag;
    private static int NULL_HOST_CODE;
    private static int FALLBACK_ERROR_CODE;
    /**
     * Index and key passed to the string-table lookup for the text placed between two server
     * entries.
     */
    private static int SEPARATOR_INDEX;
    private static long separatorSeed;
    /**
     * The label index and the port-prefix index are each formed by ANDing two of these masks at
     * the call site.
     */
    private static int maskAddr;
    private static int maskLow;
    private static long hostSeed;
    private static int maskHigh;
    private static int maskMid;
    private static long portSeed;
    /**
     * Sizes decryptCache, while encryptedCount sizes encryptedStrings; every index given to a must
     * be below both or it throws ArrayIndexOutOfBoundsException.
     */
    private static int cacheSize;
    private static int encryptedCount;
    private static long desKeySeed;
    /**
     * Slot i holds the plaintext of encryptedStrings[i] once it has been asked for; null means it
     * is not yet decrypted.
     */
    private static String[] decryptCache;
    private static String[] encryptedStrings;

    private final VelocityLoader platformLoader;
    private final ConnectionListener eventHub;
    private final AntiBotLogger logAdapter;
    final AntiBotBootstrap2 core;
    /**
     * Written only by load, disable and reload and read by isEnabled; enable and the core's own
     * state never change it.
     */
    private boolean enabled;

    static {
        moduleCount = Integer.reverse(0);
        disableFlagValue = 0 >>> 137 | 0 << ~137 + 1;
        ADDRESS_LOCAL_CODE = Integer.reverse(Integer.MIN_VALUE);
        PUBLIC_ADDRESS_CODE = Integer.reverse(0);
        secondFlag = Integer.reverse(0);
        NULL_HOST_CODE = 33554432 >>> 185 | 33554432 << ~185 + 1;
        FALLBACK_ERROR_CODE = 2 >>> 1 | 2 << ~1 + 1;
        SEPARATOR_INDEX = 0 >>> 185 | 0 << ~185 + 1;
        separatorSeed = Long.reverse(-10940753073815885L);
        maskAddr = Integer.reverse(Integer.MIN_VALUE);
        maskLow = Integer.reverse(-1);
        hostSeed = Long.reverse(-10940753073815885L);
        maskHigh = (1024 >>> 105 | 1024 << ~105 + 1) & ~0;
        maskMid = (-1 >>> 155 | -1 << ~155 + 1) & ~0;
        portSeed = Long.reverse(-10940753073815885L);
        cacheSize = 24 >>> 227 | 24 << ~227 + 1;
        encryptedCount = (-1073741824 >>> 126 | -1073741824 << ~126 + 1) & ~0;
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, because it stores into encryptedStrings.
        initStrings();
    }

    @Override
    public String getVersion() {
        return this.platformLoader.getVersion();
    }

    /**
     * The cast throws ClassCastException if the core's session is any other type.
     */
    public ChannelHandler2 getSettings() {
        return (ChannelHandler2)core.getSession();
    }

    public VelocityLoader getLoader() {
        return this.platformLoader;
    }

    @Override
    public AntiBotModule getConfig2() {
        return this.eventHub;
    }

    public void load() {
        // The flag is set before the core starts, so isEnabled already reflects it while start2
        // runs.
        this.enabled = ((emptyChain ^ 0x00000000) != 0x00000000);
        this.core.start2();
    }

    /**
     * The runtime type is ConnectionProfile[], so storing any other DataPathProvider into the
     * returned array throws ArrayStoreException.
     */
    protected DataPathProvider[] newModuleArray() {
        return new ConnectionProfile[moduleCount];
    }

    /**
     * Each lifecycle hook forwards only while the core is enabled; otherwise it does nothing.
     */
    protected void onPlatformStart() {
        if (this.core.isEnabled()) {
            this.core.getDelegate().onPlatformStart();
        }
    }

    @Override
    public Object getService(int id) {
        switch (id) {
            case 0: {
                // getAllServers is used as a raw Collection; a null or empty result skips the loop
                // and falls through to return null.
                Collection allServers = this.getProxyServer().getAllServers();
                if (allServers != null && !allServers.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (RegisteredServer server : (Collection<RegisteredServer>)allServers) {
                        InetSocketAddress address = server.getServerInfo().getAddress();
                        int code;
                        String hostAddress;

                        // A resolved address is classed locally: loopback, wildcard, or a match in
                        // any of the three IpRangeMatcher ranges gets ADDRESS_LOCAL_CODE, and
                        // everything else gets PUBLIC_ADDRESS_CODE.
                        if (address.isUnresolved() ^ true) {
                            InetAddress inetAddress = address.getAddress();
                            code = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()
                                    && !IpRangeMatcher.firstRange.matches(inetAddress)
                                    && !IpRangeMatcher.secondRange.matches(inetAddress)
                                    && !IpRangeMatcher.thirdRange.matches(inetAddress) ? PUBLIC_ADDRESS_CODE : ADDRESS_LOCAL_CODE;
                            hostAddress = inetAddress.getHostAddress();
                        } else {
                            // An unresolved address starts with secondFlag and then tries a DNS
                            // lookup, which blocks the calling thread. On UnknownHostException the
                            // host name text is kept and the code becomes FALLBACK_ERROR_CODE; a
                            // null host name skips the lookup and gets NULL_HOST_CODE.
                            code = secondFlag;
                            hostAddress = address.getHostName();
                            if (hostAddress == null) {
                                code = NULL_HOST_CODE;
                            } else {
                                try {
                                    hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                                } catch (UnknownHostException e) {
                                    code = FALLBACK_ERROR_CODE;
                                }
                            }
                        }
                        // The separator goes only between entries. With two servers, the first
                        // entry is written bare and the second is preceded by the separator.
                        if (builder.length() > 0) {
                            builder.append(decryptSeparator(SEPARATOR_INDEX, separatorSeed));
                        }
                        // Each entry is a host (or label), then the port prefix, then the numeric
                        // port.
                        if (code != 0) {
                            builder.append(decryptAddressLabel(maskAddr & maskLow, hostSeed));
                        } else {
                            builder.append(hostAddress);
                        }
                        builder.append(decryptPortPrefix(maskHigh & maskMid, portSeed));
                        builder.append(address.getPort());
                    }
                    return builder.toString();
                }
                // Reached only when there are no servers, so id 0 then yields null, like any
                // unknown id.
                break;
            }
            case 1:
                // The port is returned autoboxed as an Integer.
                return this.getProxyServer().getBoundAddress().getPort();
        }
        return null;
    }

    // looked up by name from bootstrapCallSite
    private static String a(int index, long key) 
            throws InvalidAlgorithmParameterException, InvalidKeyException, 
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with fixed constants before it becomes the DES key, so equal
        // plaintexts need the matching key at each call site.
        long mixedKey = key ^ 0x60L ^ 0xFDE29ED9084C0D40L;
        // There is no locking: two threads may both decrypt the same index, and each stores an
        // equal string.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.decode("", (byte) 105, 65));
            }
            byte[] bs = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first; for example,
            // 0x0102030405060708 gives the bytes 01, 02, …, 08.
            bs[0] = (byte) (mixedKey >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                bs[pos] = (byte) (mixedKey << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // surfaces here as BadPaddingException.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * The core is shut down before the flag changes, so isEnabled still returns the old value
     * while shutdown runs.
     */
    public void disable() {
        this.core.shutdown();
        this.enabled = ((disableState ^ 0x00000000) != 0x00000000);
    }

    private static void initStrings() {
        try {
            desKeySeed = -3639560687308203105L;
            long key = desKeySeed ^ 0xFDE29ED9084C0D40L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                bs[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at one, only case 0 executes, and it fills table slots 0 to 2.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorH.reveal("", (byte) 0x42, 70);
                        encryptedStrings[1] = StringDecoderB2.decrypt("", (byte) 0x42, 66);
                        encryptedStrings[2] = StringDecoderD.restore("", (byte) 0x42, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptorH.decode("", (byte) 0x42, 65);
                        encryptedStrings[1] = StringDecoderD.unscramble("", (byte) 0x42, 68);
                        encryptedStrings[2] = StringDecoderA2.unmask("", (byte) 0x42, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderEpsilon.unscramble("", (byte) 0x42, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.unmask("", (byte) 0x42, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable failure) {
            // Any failure is rethrown unchanged, checked exceptions included; from the static
            // initializer it reaches callers as ExceptionInInitializerError, or as itself if it is
            // an Error.
            throw rethrow(failure);
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    protected void onReload() {
        if (this.core.isEnabled()) {
            this.core.getDelegate().stop();
        }
    }

    protected void onPlatformStop() {
        if (this.core.isEnabled()) {
            this.core.getDelegate().getListener();
        }
    }

    @Override
    public void reload() {
        // Only the flag changes; the core is neither stopped nor restarted here.
        this.enabled = ((disableFlagValue ^ 0x00000000) != 0x00000000);
    }

    @Override
    public Object getPluginInstance() {
        return this.getLoader();
    }

    /**
     * logAdapter is assigned last, so anything the listener or core constructors read through this
     * before then sees a null logger.
     */
    public ProxyContext(VelocityLoader platformLoader, String pluginName) {
        this.platformLoader = platformLoader;
        this.eventHub = new ConnectionListener(this);
        this.core = new AntiBotBootstrap2(pluginName, platformLoader.getVersion(), this);
        this.logAdapter = new Slf4jLogger(platformLoader.getLogger());
    }

    public ProxyServer getProxyServer() {
        return this.platformLoader.getServer();
    }

    @Override
    public AntiBotBootstrap2 getPlatformApi() {
        return this.core;
    }

    /**
     * Links a call site to the static method named a, using a descriptor parsed with this class's
     * loader. asType adapts it to the requested type, and the MutableCallSite lets the target be
     * swapped later.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyContext.class, new String(new byte[] { 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.unmask("", (byte) 54, 67), ProxyContext.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message embeds the requested name and type to identify the failed link.
            throw new RuntimeException(StringDecoderG.decrypt("", (byte) 54, 66) + name + CaseTextDecoderC.restore("", (byte) 54, 69) + type.toString(), e);
        }
    }

    @Override
    public AntiBotLogger getRegistry() {
        return this.logAdapter;
    }

    protected void onStop() {
        if (this.core.isEnabled()) {
            this.core.getDelegate().close();
        }
    }

    @Override
    public String getAuthor() {
        return this.core.pluginName;
    }

    public TaskScheduler getPlatformSettings() {
        return (TaskScheduler)this.core.getScheduler();
    }

    @Override
    public TaskScheduler2 getEventManager() {
        return this.getPlatformSettings();
    }

    @Override
    public File getDataFolder() {
        return this.platformLoader.getDataDirectory();
    }

    public void enable() {
        this.core.enable();
    }

    @Override
    public String toString() {
        return this.core.toString();
    }

    @Override
    public CommandRepository getEventBus() {
        return this.getSettings();
    }

    /**
     * Throws the given throwable without wrapping, checked or not, by way of an unchecked generic
     * cast. The RuntimeException return type only lets callers write throw rethrow(x) as a
     * terminating statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Slot 0 caches the linked call site. The first call links it, and a LinkageError from linking
     * is cached as well, so every later call rethrows that same error instead of retrying.
     */
    private static String decryptSeparator(int index, long key) {
        ProxyContext.IndyLinkage binding = ProxyContext.IndyLinkage.cells.get(0);
        if (binding == null) {
            try {
                binding = ProxyContext.IndyLinkage.keep(0, ProxyContext.IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                binding = ProxyContext.IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; site has already checked the
            // target against callSiteType, so the cast and the call agree.
            return (String)((CallSite)binding.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ProxyContext.IndyLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle of the bootstrap method, shared by the three string helpers; a
     * failed lookup is cached as a LinkageError and thrown by get on every use.
     */
    private static MethodHandle bootstrapHandle() {
        ProxyContext.IndyLinkage binding = ProxyContext.IndyLinkage.cells.get(1);
        if (binding == null) {
            try {
                binding = ProxyContext.IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyContext.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are mapped to the matching LinkageError so that they
                // can be cached like one.
                binding = ProxyContext.IndyLinkage.keep(1, null, ProxyContext.IndyLinkage.failure(error));
            } catch (LinkageError error) {
                binding = ProxyContext.IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)binding.get();
    }

    /**
     * The shape (Lookup, String, MethodType)Object that bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape of each string lookup, also used by site to check the linked
     * target.
     */
    private static MethodType callSiteType() {
        Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSeparator, using slot 2 for the address label.
     */
    private static String decryptAddressLabel(int index, long key) {
        ProxyContext.IndyLinkage binding = ProxyContext.IndyLinkage.cells.get(2);
        if (binding == null) {
            try {
                binding = ProxyContext.IndyLinkage.keep(2, ProxyContext.IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                binding = ProxyContext.IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)binding.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ProxyContext.IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decryptSeparator, using slot 3 for the port prefix.
     */
    private static String decryptPortPrefix(int index, long key) {
        ProxyContext.IndyLinkage binding = ProxyContext.IndyLinkage.cells.get(3);
        if (binding == null) {
            try {
                binding = ProxyContext.IndyLinkage.keep(3, ProxyContext.IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                binding = ProxyContext.IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)binding.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ProxyContext.IndyLinkage.pass(thrown);
        }
    }

    /**
     * A write-once holder for either a linked value or the LinkageError that linking produced.
     */
    private static final class IndyLinkage {
        /**
         * Slot 0 is the separator site, 1 the bootstrap handle, 2 the label site and 3 the
         * port-prefix site.
         */
        static final AtomicReferenceArray<ProxyContext.IndyLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ProxyContext.IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot; a racing thread gets back the
            // stored holder, not its own.
            cells.compareAndSet(cell, null, new ProxyContext.IndyLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each access, so a failed link stays failed for the
         * class's lifetime.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass through as they are, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. Its result is passed through an identity handle of the Class given as
         * arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses the cause if it is already a LinkageError. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default, and the cause is set to the original's
         * cause or to the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Works like rethrow, letting helper callers write throw pass(t) for any throwable from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

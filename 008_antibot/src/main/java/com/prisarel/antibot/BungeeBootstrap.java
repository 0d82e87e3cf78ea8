/*
 * Connects the plugin's platform-neutral core to a BungeeCord proxy. Each lifecycle call (load,
 * enable, disable, refresh, and the start/stop/update/shutdown hooks) is handed to the
 * AntiBotLoader core, and an active flag is updated along the way. The static initializer fills
 * the string tables first and then finds, by reflection, the ProxyServer method that lists backend
 * servers. Text such as method names and separators comes from cached lookups: each lookup links a
 * call site once, keeps it in a shared slot array, and then calls it with an index and a key.
 * query answers two numeric codes with data about the proxy's servers and listeners.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Serves as the loader bootstrap, the result delegate and the plugin handle. AntiBotLoader
 * receives this instance as its platform, and BungeeBotBridge receives it as its owner.
 */
public class BungeeBootstrap implements LoaderBootstrap, ResultDelegate, BotPlugin {
    final BungeeLoader loader;
    /**
     * Set from activeOnCreate and then overwritten by load, refresh and disable. Each of these
     * compares its own static int with zero.
     */
    boolean active = BungeeBootstrap.activeOnCreate != 0;
    final BungeeBotBridge hooks;
    final PluginLogger pluginLogger;
    final AntiBotLoader core;

    /**
     * The int and long statics below are assigned in the static block. The index and key pairs are
     * passed to the string lookups, and the rest become flags, ports, array sizes and reflective
     * argument counts.
     */
    static int listenerArraySize;
    static int noListenersPort;
    static int serversArgCount;
    static int publicAddressFlag;
    static int defaultPort;
    static int activeOnCreate = Integer.reverse(Integer.MIN_VALUE);
    static int altNameIndex;
    static long keyBits;
    static int activeAfterRefresh;
    static long altNameMask;
    static long separatorKey;
    static int hiddenAddressFlag;
    static int serversNameIndex;
    static Method serversMethod;
    static int missingHostFlag;
    static int activeOnLoad = 8388608 >>> 55 | 8388608 << ~55 + 1;
    /**
     * Holds one decoded string per index, filled on first use by the cipher method.
     * encryptedStrings holds the encoded inputs for the same indices.
     */
    static String[] decryptCache;
    static int hiddenHostIndex;
    static int separatorIndex;
    static int portSeparatorIndex;
    static int serversNameMask;
    static int serversParamCount;
    static String[] encryptedStrings;
    static long errorKey;
    static int errorIndex;
    static long errorMask;
    static long altNameKey;
    static int hiddenHostMask;
    static long hiddenHostKey;
    static int activeOnDisable = Integer.reverse(0);
    static int cacheSize;
    static long serversNameKey;
    static long portSeparatorKey;
    static int encryptedCount;
    static int altParamCount;
    static int unresolvedFlag;

    static {
        listenerArraySize = Integer.reverse(0);
        activeAfterRefresh = Integer.reverse(0);
        hiddenAddressFlag = 4096 >>> 44 | 4096 << -44;
        publicAddressFlag = Integer.reverse(0);
        unresolvedFlag = (0 >>> 79 | 0 << -79) & ~0;
        missingHostFlag = Integer.reverse(Integer.MIN_VALUE);
        separatorIndex = (0 >>> 155 | 0 << ~155 + 1) & ~0;
        separatorKey = Long.reverse(59126457296118303L);
        hiddenHostIndex = Integer.reverse(Integer.MIN_VALUE);
        hiddenHostMask = Integer.reverse(-1);
        hiddenHostKey = Long.reverse(59126457296118303L);
        portSeparatorIndex = Integer.reverse(1073741824);
        portSeparatorKey = Long.reverse(59126457296118303L);
        noListenersPort = Integer.reverse(0);
        defaultPort = 0 >>> 164 | 0 << ~164 + 1;
        serversArgCount = (0 >>> 162 | 0 << ~162 + 1) & ~0;
        cacheSize = Integer.reverse(1610612736);
        encryptedCount = 96 >>> 36 | 96 << ~36 + 1;
        serversNameIndex = (24 >>> 131 | 24 << ~131 + 1) & ~0;
        serversNameMask = Integer.reverse(-1);
        serversNameKey = Long.reverse(59126457296118303L);
        serversParamCount = 0 >>> 167 | 0 << ~167 + 1;
        altNameIndex = (16384 >>> 172 | 16384 << ~172 + 1) & ~0;
        altNameKey = Long.reverse(-8299554451103522273L);
        altNameMask = Long.reverse(-8358680908399640576L);
        altParamCount = 0 >>> 122 | 0 << -122;
        errorIndex = (5120 >>> 74 | 5120 << ~74 + 1) & ~0;
        errorKey = Long.reverse(-8299554451103522273L);
        errorMask = Long.reverse(-8358680908399640576L);
        // Both arrays must exist before initEncryptedStrings writes into them. The table also has
        // to be filled before lookupName runs, because each lookup decodes an entry of
        // encryptedStrings.
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // Resolve the ProxyServer method that returns the configured servers, trying a fallback name
        serversMethod = ReflectionHelper.findMethodSafely(ProxyServer.class,
                lookupName(serversNameIndex & serversNameMask, serversNameKey), new Class[serversParamCount]);
        // The first method name was not found on ProxyServer, so a second name from a different
        // index and key pair is tried with its own parameter count.
        if (serversMethod == null) {
            serversMethod = ReflectionHelper.findMethodSafely(ProxyServer.class,
                    altName(altNameIndex, altNameKey ^ altNameMask), new Class[altParamCount]);
        }
        // If neither name resolves, class initialization fails, and every later use of the class
        // fails as well.
        if (serversMethod == null) {
            throw new IllegalArgumentException(errorMessage(errorIndex, errorKey ^ errorMask));
        }
    }

    public ProxyServer getProxy() {
        return loader.getProxy();
    }

    /**
     * Builds a MutableCallSite around a static method of this class with the bootstrap descriptor.
     * asType adapts that handle to the requested type, which the lookups expect to be (int, long)
     * returning String. Any failure is wrapped in a RuntimeException whose message includes the
     * requested name and type.
     */
    static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class<?> builderClass = BungeeBootstrap.class;
            MethodType bootstrapType = MethodType.fromMethodDescriptorString(Decoder6.decode("",
                    (byte) 90, 69), builderClass.getClassLoader());
            MethodHandle handle = caller.findStatic(builderClass, new String(new byte[]{97}, StandardCharsets.UTF_8), bootstrapType);
            MethodHandle finalHandle = handle.asType(type);
            return new MutableCallSite(finalHandle);
        } catch (Exception e) {
            String msg = StringDecoderC.decipher("",
                    (byte) 90, 70) + name + StringCipherF.decipher("", (byte) 90, 70) + type.toString();
            throw new RuntimeException(msg, e);
        }
    }

    @Override
    public void refresh() {
        // Marks the plugin with the activeAfterRefresh state before the loader is unloaded through
        // PluginUnloader2.
        this.active = activeAfterRefresh != 0;
        PluginUnloader2.unloadPlugin(this.loader);
    }

    @Override
    public TaskScheduler5 getSettings() {
        return this.getConfig2();
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * This hook and the other lifecycle hooks do nothing until the core reports it is loaded, so
     * an early call never reaches a missing handler.
     */
    protected void onStart() {
        if (this.core.isLoaded()) {
            this.core.getHandler().onStart();
        }
    }

    /**
     * Sets the flag before calling core.onLoad, so anything that checks isActive during loading
     * already sees the load state.
     */
    public void load() {
        this.active = activeOnLoad != 0;
        this.core.onLoad();
    }

    @Override
    public String getPluginName() {
        return this.core.pluginName;
    }

    protected void onStop() {
        if (this.core.isLoaded()) {
            this.core.getHandler().onStop();
        }
    }

    @Override
    public AntiBotLoader getDelegate() {
        return this.core;
    }

    @Override
    public GuardService getHooks() {
        return this.hooks;
    }

    public ChannelRegistrar2 getBungeeCore() {
        // Cast to ChannelRegistrar2, so a platform core of any other type throws
        // ClassCastException here.
        return (ChannelRegistrar2)this.core.getPlatformCore();
    }

    /**
     * The core is disabled first, then every scheduler task registered under this loader is
     * cancelled, and only then is the flag cleared. This keeps tasks scheduled during onDisable
     * from surviving.
     */
    public void disable() {
        this.core.onDisable();
        this.loader.getProxy().getScheduler().cancel(this.loader);
        this.active = activeOnDisable != 0;
    }

    /**
     * Used only after isInetListener has passed, so the cast to InetSocketAddress cannot fail for
     * the listeners it receives.
     */
    private static Integer getListenerPort(ListenerInfo info) {
        return ((InetSocketAddress) info.getSocketAddress()).getPort();
    }

    static boolean isInetListener(ListenerInfo info) {
        return info.getSocketAddress() instanceof InetSocketAddress;
    }

    /**
     * Stores the loader before building the bridge and the core, because both receive this
     * instance and the core also reads loader.getVersion().
     */
    public BungeeBootstrap(BungeeLoader loader, String pluginVersion) {
        this.loader = loader;
        this.hooks = new BungeeBotBridge(this);
        this.core = new AntiBotLoader(pluginVersion, loader.getVersion(), this);
        this.pluginLogger = new PluginLogger5(loader.getLogger());
    }

    public BungeeLoader getLoader() {
        return this.loader;
    }

    public BungeeSchedulerAdapter getConfig2() {
        // The core's scheduler must be a BungeeSchedulerAdapter, or this cast throws
        // ClassCastException.
        return (BungeeSchedulerAdapter)this.core.getScheduler();
    }

    public void enable() {
        this.core.onEnable();
    }

    // 0: listing of the backend server addresses, 1: port of the first listener bound to an inet address
    @Override
    public Object query(int code) {
        switch (code) {
        case 0: {
            // Reflection is tried first. If it yields null, the configuration adapter is reloaded
            // and its server map is read instead.
            Map<String, ServerInfo> servers = this.getServers();
            if (servers == null) {
                ConfigurationAdapter adapter = this.loader.getProxy().getConfigurationAdapter();
                adapter.load();
                servers = adapter.getServers();
            }
            StringBuilder address = new StringBuilder();
            for (ServerInfo serverInfo : servers.values()) {
                InetSocketAddress inetAddress;
                try {
                    // getAddress may be missing on some proxy builds and throw NoSuchMethodError.
                    // The fallback reads getSocketAddress and skips servers whose address is not
                    // an InetSocketAddress, such as non-IP sockets.
                    inetAddress = serverInfo.getAddress();
                } catch (NoSuchMethodError ignored) {
                    SocketAddress socketAddress = serverInfo.getSocketAddress();
                    if (!(socketAddress instanceof InetSocketAddress)) continue;
                    inetAddress = (InetSocketAddress)socketAddress;
                }
                int type;
                String hostname;
                // For a resolved address, the type is chosen by checking loopback, any-local, and
                // the three CidrRange ranges. A match on any of them gives hiddenAddressFlag, and
                // no match gives publicAddressFlag.
                if (!inetAddress.isUnresolved()) {
                    InetAddress realAddress = inetAddress.getAddress();
                    // local and reserved addresses are masked in the output
                    type = !realAddress.isLoopbackAddress() && !realAddress.isAnyLocalAddress()
                            && !CidrRange.rangeA.matches(realAddress)
                            && !CidrRange.rangeB.matches(realAddress)
                            && !CidrRange.rangeC.matches(realAddress) ? publicAddressFlag : hiddenAddressFlag;
                    hostname = realAddress.getHostAddress();
                } else {
                    // For an unresolved address the hostname is used as given. A null hostname
                    // switches the type to missingHostFlag.
                    type = unresolvedFlag;
                    hostname = inetAddress.getHostName();
                    if (hostname == null) {
                        type = missingHostFlag;
                    }
                }
                // The separator goes before every entry except the first. For two servers A:1 and
                // B:2 with a zero type, the result is A, the port text, 1, the separator, B, the
                // port text, 2.
                if (address.length() > 0) {
                    address.append(separator(separatorIndex, separatorKey));
                }
                // Any nonzero type prints the hostText string in place of the real host. The port
                // is still appended.
                if (type != 0) {
                    address.append(hostText(hiddenHostIndex & hiddenHostMask, hiddenHostKey));
                } else {
                    address.append(hostname);
                }
                address.append(portText(portSeparatorIndex, portSeparatorKey));
                address.append(inetAddress.getPort());
            }
            return address.toString();
        }
        case 1: {
            // A null listener collection returns noListenersPort. Otherwise the first listener
            // bound to an inet address supplies the port, and defaultPort is returned when there
            // is none.
            Collection<ListenerInfo> listeners = this.getProxy().getConfig().getListeners();
            if (listeners == null) return noListenersPort;
            return listeners.stream().filter(BungeeBootstrap::isInetListener).findFirst()
                    .map(BungeeBootstrap::getListenerPort).orElse(defaultPort);
        }
        }
        // Codes other than 0 and 1 return null.
        return null;
    }

    protected void onUpdate() {
        if (this.core.isLoaded()) {
            this.core.getHandler().onUpdate();
        }
    }

    @Override
    public PluginLogger getLogger() {
        return this.pluginLogger;
    }

    @Override
    public File getDataFolder() {
        return this.loader.getDataFolder();
    }

    protected GuardEntry[] createListenerArray() {
        // Returns a new array each call, sized by listenerArraySize.
        return new GuardEntry[listenerArraySize];
    }

    @Override
    public Object getPluginLoader() {
        return this.getLoader();
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        // Invokes the method resolved in the static block on the current proxy, with an argument
        // array of serversArgCount elements. A null result is handled by query's fallback.
        return (Map)ReflectionHelper.invokeMethodSafely(serversMethod, this.getProxy(), new Object[serversArgCount]);
    }

    @Override
    public String toString() {
        return this.core.toString();
    }

    @Override
    public String getVersionName() {
        return this.core.versionName;
    }

    protected void onShutdown() {
        if (this.core.isLoaded()) {
            this.core.getHandler().onShutdown();
        }
    }

    @Override
    public MessageCodec getCoreHandle() {
        return this.getBungeeCore();
    }

    /**
     * Slot 0 of cells caches the call site for this lookup. On first use, the site is built from
     * bootstrapHandle with an (int, long) returning String type. A LinkageError is stored in the
     * slot as well, so every later call rethrows it without linking again.
     */
    private static String lookupName(int serversName, long serversKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact int and long argument types and a cast to String,
            // matching stringSiteType. A Throwable from the target is rethrown unchanged through
            // pass.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(serversName, serversKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The loop runs only while index is below count, which is 1, so only case 0 executes and fills
     * entries 0 through 5 of encryptedStrings.
     */
    private static void initEncryptedStrings() {
        try {
            keyBits = -556634526991758543L;
            long derivedKey = keyBits ^ 0x5253daf9d8d288e6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are laid out big-endian from the long. For example, 0x0102030405060708
            // gives bytes 1 through 8, because each shift left by i*8 followed by an unsigned
            // shift right by 56 isolates byte i.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderTwo.decode("", (byte) 26, 69);
                        encryptedStrings[1] = StringDecoderFive.unpack("", (byte) 26, 68);
                        encryptedStrings[2] = StringDecoderD2.unmask("", (byte) 26, 65);
                        encryptedStrings[3] = StringDecoderB.unscramble("", (byte) 26, 66);
                        encryptedStrings[4] = StringDecoderE2.unmask("", (byte) 26, 65);
                        encryptedStrings[5] = StringDecoderC.decode("", (byte) 26, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH.unpack("", (byte) 26, 68);
                        encryptedStrings[1] = StringDecoderB3.unwrap("", (byte) 26, 67);
                        encryptedStrings[2] = StringDecryptor7.decipher("", (byte) 26, 70);
                        encryptedStrings[3] = StringDecoderJ.unmask("", (byte) 26, 65);
                        encryptedStrings[4] = StringDecoderSix.decode("", (byte) 26, 69);
                        encryptedStrings[5] = DecoderZeta.unwrap("", (byte) 26, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderTwo.decipher("", (byte) 26, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE3.decode("", (byte) 26, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets a checked Throwable escape the static initializer path without being
            // declared or wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Slot 1 caches the handle of the static bootstrap method, found through bootstrapType. A
     * ReflectiveOperationException is converted by failure into the matching LinkageError, which
     * is stored and rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeeBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // This type matches bootstrapCallSite's parameters: Lookup, String and MethodType,
        // returning Object.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int encKey, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with two constants to produce the DES key. The result is
        // cached per encKey, so each index is decrypted at most once after a non-null result is
        // stored.
        long derivedKey = key ^ 0x31L ^ 0x5253daf9d8d288e6L;
        if (decryptCache[encKey] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is reported as a
                // RuntimeException, with its message taken from a decoder call.
                throw new RuntimeException(StringDecoderB3.unwrap("", (byte) 89, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The stored entry is Base64-decoded, decrypted, and
            // read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptCache[encKey] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[encKey])), StandardCharsets.UTF_8);
        }
        return decryptCache[encKey];
    }

    /**
     * The unchecked cast to T erases at runtime, so the original Throwable is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Same pattern as lookupName, but cached in slot 2. It supplies the fallback method name used
     * when the first ProxyServer lookup returns null.
     */
    private static String altName(int serversAlt, long serversKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(serversAlt, serversKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cached in slot 3. It supplies the message of the IllegalArgumentException thrown when no
     * server-listing method is found.
     */
    private static String errorMessage(int errorIndex, long errorKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(errorIndex, errorKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cached in slot 4. It supplies the text query places between server entries.
     */
    private static String separator(int sepIndex, long sepKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(sepIndex, sepKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cached in slot 5. It supplies the text query prints for a server whose address type is
     * nonzero.
     */
    private static String hostText(int hostIndex, long hostKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(hostIndex, hostKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cached in slot 6. It supplies the text query places between a host and its port.
     */
    private static String portText(int portIndex, long portKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(portIndex, portKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds a linked value or the LinkageError raised while linking it, one per slot. Caching the
     * failure means a broken link fails the same way every time instead of retrying.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots: 0 is lookupName, 1 is bootstrapHandle, 2 is altName, 3 is errorMessage, 4
         * is separator, 5 is hostText, 6 is portText.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored in a slot. A thread that loses the race
         * gets the winner's entry back from cells.get, so all callers share one result.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * Throws the stored error when linking failed. Otherwise it returns the value, which
         * callers cast to a CallSite or a MethodHandle.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors propagate unchanged, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without Lookup first. The
         * bootstrap result is then passed through an identity handle of the class in args[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError already present as the cause is returned as is. Otherwise the exception
         * type selects the error: access maps to IllegalAccessError, a missing method to
         * NoSuchMethodError, a missing field to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The original cause is kept when there is one, and otherwise the reflective exception
            // itself becomes the cause, so the stack trace reaches the lookup failure.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Works the same way as the outer rethrow: it throws any Throwable from an invoked target
         * without wrapping it, whether checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Connects a BungeeCord loader to the plugin core. The constructor wires an EventBridge, an
 * AntiBotLauncher and a logger adapter, and load, enable, disable and reload forward to the
 * launcher while keeping an enabled flag. The shutdown, pause, resume and refresh hooks reach the
 * launcher's proxy only while the launcher reports itself enabled. getEntry reads the proxy's
 * configuration files two directories above the data folder and returns either the backend
 * addresses, with non-public hosts masked, or one port number. Paths, separators and messages come
 * from a sixteen-slot table filled once by the static initializer and decrypted on first use
 * through lazily linked call sites.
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
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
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
import net.md_5.bungee.api.config.ServerInfo;

public class AntiBotBungeePlugin implements LoaderBootstrap, PluginAccess, PacketForwarder {

    /**
     * Starts true. enabledDefault is Integer.reverse(Integer.MIN_VALUE), which moves the sign bit
     * to bit 0 and gives 1. The class is fully initialised before any constructor runs.
     */
    private boolean enabled = AntiBotBungeePlugin.enabledDefault != 0;
    private final EventBridge bridge;
    private final BungeeLoader loader;
    /**
     * Package-private, unlike the other fields; getDelegate returns the same instance.
     */
    final AntiBotLauncher core;
    /**
     * Wraps the loader's logger once; getPermissions hands out this same adapter every time.
     */
    private final AntiBotLogger logger;

    /**
     * loader is set first because the launcher's constructor receives plugin.getVersion(). The
     * EventBridge and the launcher both receive this before logger is assigned, so a
     * getPermissions call made during their construction would return null.
     */
    public AntiBotBungeePlugin(BungeeLoader plugin, String requestSite, ResourceVerifier site) {
        loader = plugin;
        bridge = new EventBridge(this);
        core = new AntiBotLauncher(requestSite, plugin.getVersion(), site, this);
        logger = new LoggerAdapter(plugin.getLogger());
    }

    /**
     * handlerCount is Integer.reverse(0), which is 0, so this returns an empty ServerEntry2 array
     * typed as DataFileSource[].
     */
    protected DataFileSource[] createHandlers() {
        return new ServerEntry2[handlerCount];
    }

    @Override
    public AntiBotModule getLanguage() {
        return bridge;
    }

    @Override
    public File getConfigFile() {
        return loader.getDataFolder();
    }

    /**
     * This hook, like pause, resume and refresh, does nothing while the launcher reports itself
     * disabled, so it can be called in any lifecycle state.
     */
    protected void shutdownCore() {
        if (core.isEnabled()) {
            core.getProxy().shutdownCore();
        }
    }

    /**
     * Goes through getConfig3, so a registrar that is not a BungeeConfigRegistrar fails here with
     * ClassCastException.
     */
    @Override
    public ChannelRegistrar2 getManager() {
        return getConfig3();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The cast assumes the launcher's handler is a BungeeTaskScheduler; getScheduler relies on the
     * same cast.
     */
    public BungeeTaskScheduler getBungeeCore() {
        return (BungeeTaskScheduler) core.getHandler();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    /**
     * reloadFlag is Integer.reverse(0), that is 0, so the flag is already false before
     * PluginUnloader starts unloading the loader.
     */
    @Override
    public void reload() {
        enabled = reloadFlag != 0;
        PluginUnloader.unloadPlugin(loader);
    }

    /**
     * Returns the BungeeLoader itself, the same object as getBungeeLoader, typed as Object.
     */
    @Override
    public Object getPlugin() {
        return getBungeeLoader();
    }

    /**
     * Fetched from the loader on each call; getServers uses it as the reflective target.
     */
    public ProxyServer getServer() {
        return loader.getProxy();
    }

    @Override
    public AntiBotLogger getPermissions() {
        return logger;
    }

    protected void pauseCore() {
        if (core.isEnabled()) {
            core.getProxy().pauseCore();
        }
    }

    /**
     * Invokes the ProxyServer method resolved in the static initializer with an empty argument
     * array, since noArgCount is 0. The raw Map cast is unchecked, and the result is annotated as
     * possibly null.
     */
    @Nullable
    public Map<String, ServerInfo> getServers() {
        return (Map) ReflectUtils.invokeOrNull(serversMethod, getServer(), new Object[noArgCount]);
    }

    /**
     * The launcher is shut down before the flag is cleared (disableFlag is 0), so isEnabled still
     * answers true while the shutdown runs.
     */
    public void disable() {
        core.shutdown();
        enabled = disableFlag != 0;
    }

    /**
     * Only connects the launcher; unlike load, disable and reload, it leaves the enabled flag
     * untouched.
     */
    public void enable() {
        core.connect();
    }

    /**
     * loadEnabled rotates 8388608 (bit 23) right by 151 mod 32 = 23 places, giving 1, so the flag
     * is true before core.load() runs.
     */
    public void load() {
        enabled = loadEnabled != 0;
        core.load();
    }

    protected void resumeCore() {
        if (core.isEnabled()) {
            core.getProxy().resumeCore();
        }
    }

    protected void refreshCore() {
        if (core.isEnabled()) {
            core.getProxy().refreshCore();
        }
    }

    /**
     * Same object and the same cast as getBungeeCore.
     */
    @Override
    public TaskScheduler getScheduler() {
        return getBungeeCore();
    }

    public BungeeConfigRegistrar getConfig3() {
        return (BungeeConfigRegistrar) core.getRegistrar();
    }

    @Override
    public AntiBotLauncher getDelegate() {
        return core;
    }

    /**
     * getVersion and getName2 read the launcher's cacheName and label fields rather than asking
     * the loader.
     */
    @Override
    public String getVersion() {
        return core.cacheName;
    }

    @Override
    public String getName2() {
        return core.label;
    }

    /**
     * Index 0 returns backend addresses as text, index 1 returns one port as a boxed Integer, and
     * every other index returns null. Both branches read files in the directory two levels above
     * the data folder and turn failures into fixed results instead of throwing.
     */
    @Override
    public Object getEntry(int index) {
        switch (index) {
            case 0: {
                // Keyed by server name, so a name seen twice keeps its last address, and the
                // output order later follows hash order, not file order.
                Map<String, InetSocketAddress> backends = new HashMap<>();

                try {
                    // Each accessor's first argument is passed to a as the slot index. Here
                    // configFileSeed is Integer.reverse(0), so the file name is slot 0.
                    ConfigReader2 reader = new ConfigReader2(new File(getConfigFile().getParentFile().getParentFile(),
                            configFileName(configFileSeed, configFileKeyHigh ^ configFileKeyLow)));
                    // serverListSeed rotates 2^28 right by 92 mod 32 = 28 places, giving slot 1;
                    // every key listed under that path is treated as a server name.
                    for (String serverName : reader.listKeys(serverListPath(AntiBotBungeePlugin.serverListSeed,
                            serverListKeyHigh ^ serverListKeyLow))) {
                        // The key read is prefix (slot 2) + server name + suffix (slot 3). A null
                        // or empty value skips just that server instead of failing the whole read.
                        String value = reader.readValue(addressPrefix(addressPrefixSeed, addressPrefixKeyHigh ^ addressPrefixKeyLow)
                                + serverName + addressSuffix(AntiBotBungeePlugin.addressSuffixSeed, addressSuffixKey));
                        if (value != null && !value.isEmpty()) {
                            // The separator comes from slot 4, and String.split treats it as a
                            // regular expression.
                            String[] parts = value.split(addressSeparator(addressSplitSeed,
                                    addressSplitKeyHigh ^ AntiBotBungeePlugin.addressSplitKeyLow));
                            // hostIndex is 0, minPartCount and portIndex are 1, and defaultPort
                            // and missingPort are 0. So a value splitting into host and 25566
                            // gives port 25566, while a value with one part gives port 0.
                            String host = parts[hostIndex];
                            int port = parts.length > minPartCount
                                    ? ConstantStore.parseInteger(parts[portIndex], Integer.valueOf(defaultPort)).intValue()
                                    : missingPort;
                            // The InetSocketAddress constructor tries to resolve the host and
                            // throws IllegalArgumentException for a port outside 0 to 65535; the
                            // catch below handles that like any other error.
                            backends.put(serverName, new InetSocketAddress(host, port));
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable during the read discards the addresses collected so far and
                    // returns the slot 5 text. readFailureSeed reverses bits 31 and 29 into bits 0
                    // and 2, which gives 5.
                    return readFailureText(readFailureSeed, readFailureKey);
                }

                StringBuilder sb = new StringBuilder();
                for (InetSocketAddress address : backends.values()) {
                    // kind 0 writes the host as is and any other kind masks it. remoteKind and
                    // unresolvedKind are 0, while localKind, nullHostKind and lookupFailedKind are
                    // 1; for example, localKind rotates 4 right by 34 mod 32 = 2 places.
                    int kind;
                    String hostAddress;
                    if (!address.isUnresolved()) {
                        InetAddress inetAddress = address.getAddress();
                        // A resolved address stays public only if it is not loopback, not the
                        // wildcard address and not matched by any of the three CidrMatcher
                        // defaults; a single match masks it.
                        kind = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()
                                && !CidrMatcher.DEFAULT_ADDRESS.matches(inetAddress)
                                && !CidrMatcher.DEFAULT_IPV4.matches(inetAddress)
                                && !CidrMatcher.DEFAULT_IPV6.matches(inetAddress) ? remoteKind : localKind;
                        hostAddress = inetAddress.getHostAddress();
                    } else {
                        // An unresolved address starts as public and its name is looked up again.
                        // Only a null name or a failed lookup masks it, and a successful lookup
                        // replaces the name with the numeric address.
                        kind = unresolvedKind;
                        hostAddress = address.getHostName();
                        if (hostAddress == null) {
                            kind = nullHostKind;
                        } else {
                            try {
                                hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                            } catch (UnknownHostException e) {
                                kind = lookupFailedKind;
                            }
                        }
                    }

                    // The slot 6 separator goes before every entry except the first, so n entries
                    // get n - 1 separators and an empty map yields an empty string.
                    if (sb.length() > 0) {
                        sb.append(entrySeparator(entrySeparatorSeed, entrySeparatorKey));
                    }

                    // Only public addresses are written out as they are
                    if (kind != 0) {
                        // The slot 7 text replaces a masked host, but the port is still appended
                        // after it.
                        sb.append(hiddenHost(hiddenHostSeed, hiddenHostKey));
                    } else {
                        sb.append(hostAddress);
                    }

                    // Each entry ends with the slot 8 separator and the port, so a backend
                    // configured without a port part is written with port 0.
                    sb.append(portSeparator(portSeparatorSeed, portSeparatorKeyHigh ^ portSeparatorKeyLow));
                    sb.append(address.getPort());
                }

                return sb.toString();
            }

            case 1:
                try {
                    // portFileSeed & portFileMask stays 9, because the mask is
                    // Integer.reverse(-1), which is -1. The list path is slot 10.
                    Collection collection = (Collection) new ConfigReader2(new File(getConfigFile().getParentFile().getParentFile(),
                            portFileName(portFileSeed & portFileMask, portFileKey))).readList(entryListPath(entryListSeed, entryListKey));
                    // emptyListResult, emptyAddressResult, missingPortResult and failureResult are
                    // all 0. A missing list, an empty address, an address without a port part and
                    // any thrown error therefore all look like a configured port of 0.
                    if (collection == null || collection.isEmpty()) {
                        return emptyListResult;
                    }

                    // Only the first list element is used, and it is cast to Map, so a non-map
                    // element throws and ends in the catch. Its address is read under the slot 11
                    // key.
                    String address = (String) ((Map) collection.iterator().next()).get(addressKey(addressKeySeed, addressKeyHigh ^ addressKeyLow));
                    if (address == null || address.isEmpty()) {
                        return emptyAddressResult;
                    }

                    // The separator is slot 12, portPartCount and portPartIndex are 1, and
                    // fallbackPort is 0. So an address splitting into host and 25577 returns
                    // 25577, and the parse receives 0 as its fallback.
                    String[] parts = address.split(portSplitter(portSplitSeed, portSplitKeyHigh ^ portSplitKeyLow));
                    return parts.length > portPartCount
                            ? ConstantStore.parseInteger(parts[portPartIndex], Integer.valueOf(fallbackPort)).intValue()
                            : missingPortResult;
                } catch (Throwable e) {
                    return failureResult;
                }

            // Indices other than 0 and 1, including negative ones, get null.
            default:
                return null;
        }
    }

    public BungeeLoader getBungeeLoader() {
        return loader;
    }

    // Resolved by name from the call-site bootstrap; decrypts string constant i once and caches it
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The eight bytes of the mixed key, most significant first, become the key material. Only
        // the key from the first call for a slot matters, because later calls return the cached
        // string without using their key.
        key = key ^ 115 ^ 0xA089C67ED80D971AL;
        Cipher c;
        if (decryptedCache[i] == null) {
            byte[] pass;
            SecretKeyFactory kf;
            try {
                // If the cipher or key factory cannot be obtained by name, a RuntimeException is
                // thrown, so any accessor that reaches an empty slot fails there.
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageStrings.decode("", (byte) 85, 65));
            }

            // pass[g] shifts the key left by 8 * g bits and keeps the top byte, so pass[0] holds
            // bits 63..56 and pass[7] holds bits 7..0.
            pass = new byte[8];
            pass[0x0] = (byte) (key >>> 0x38);
            int g = 1;
            while (g < 8) {
                pass[g] = (byte) (key << g * (1 << 3) >>> 0x38);
                g++;
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The slot's table entry is Base64-decoded, decrypted
            // and read as UTF-8, then cached for later calls.
            c.init(2, kf.generateSecret(new DESKeySpec(pass)), new IvParameterSpec(new byte[8]));
            decryptedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptedCache[i];
    }

    private static long entryListKey;
    private static long configFileKeyHigh;
    private static int configFileSeed;
    private static long altMethodKeyLow;
    private static int defaultPort;
    private static int readFailureSeed;
    private static int entrySeparatorSeed;
    private static int loadEnabled;
    private static int nullHostKind;
    private static int localKind;
    private static long portSeparatorKeyLow;
    private static int minPartCount;
    /**
     * Set once in the static initializer, trying the slot 13 name and then the slot 14 name; class
     * initialisation succeeds only when this ends up non-null.
     */
    private static Method serversMethod;
    private static long addressKeyLow;
    private static int addressPrefixSeed;
    private static int serversMethodSeed;
    private static int serverListSeed;
    private static int failureResult;
    private static int noArgCount;
    private static int enabledDefault = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Base64 table written by initStrings; encryptedTableSize is Integer.reverse(2^27), which is
     * 16.
     */
    private static String[] encryptedStrings;
    private static int portFileMask;
    private static long portSplitKeyLow;
    private static int hostIndex;
    private static long portFileKey;
    private static long addressPrefixKeyLow;
    private static long argumentErrorKeyLow;
    private static int entryListSeed;
    private static int disableFlag;
    private static int addressKeySeed;
    private static long serverListKeyLow;
    private static long serversMethodKey;
    private static long stringTableKey;
    private static long portSeparatorKeyHigh;
    private static int hiddenHostSeed;
    private static int handlerCount;
    private static int remoteKind;
    private static int unresolvedKind;
    private static int missingPortResult;
    private static int encryptedTableSize;
    private static long serverListKeyHigh;
    private static long addressSuffixKey;
    private static int portSeparatorSeed;
    private static long addressPrefixKeyHigh;
    private static int addressSuffixSeed;
    private static int portIndex;
    private static int argumentErrorSeed;
    private static long portSplitKeyHigh;
    private static long configFileKeyLow;
    private static int portPartCount;
    private static int missingPort;
    /**
     * Decrypted strings by slot, filled lazily by a. decryptCacheSize rotates Integer.MIN_VALUE
     * right by 27 places, giving 16, the same size as the encrypted table.
     */
    private static String[] decryptedCache;
    private static long addressKeyHigh;
    private static long hiddenHostKey;
    private static int emptyListResult;
    private static int portPartIndex;
    private static int portSplitSeed;
    private static int fallbackPort;
    private static int noParamTypesRetry;
    private static long entrySeparatorKey;
    private static int noParamTypes;
    private static int portFileSeed;
    private static int decryptCacheSize;
    private static int lookupFailedKind;
    private static int reloadFlag;
    private static long addressSplitKeyHigh;
    private static long altMethodKeyHigh;
    private static long addressSplitKeyLow;
    private static int emptyAddressResult;
    private static long argumentErrorKeyHigh;
    private static int altMethodSeed;
    private static int addressSplitSeed;
    private static long readFailureKey;

    static {
        // Each seed and count below is a rotation or an Integer.reverse of a constant. An int
        // shift uses only the low five bits of its distance, so 151 acts as 23 and ~151 + 1, which
        // is -151, acts as 9. The slot seeds come out as 0 to 15, one per table entry.
        loadEnabled = 8388608 >>> 151 | 8388608 << ~151 + 1;
        disableFlag = Integer.reverse(0);
        handlerCount = Integer.reverse(0);
        reloadFlag = Integer.reverse(0);
        configFileSeed = Integer.reverse(0);
        configFileKeyHigh = Long.reverse(-8302108067671583909L);
        configFileKeyLow = Long.reverse(-3602879701896396800L);
        serverListSeed = 268435456 >>> 92 | 268435456 << -92;
        serverListKeyHigh = Long.reverse(-8302108067671583909L);
        serverListKeyLow = Long.reverse(-3602879701896396800L);
        addressPrefixSeed = Integer.reverse(1073741824);
        addressPrefixKeyHigh = Long.reverse(-8302108067671583909L);
        addressPrefixKeyLow = Long.reverse(-3602879701896396800L);
        addressSuffixSeed = (12582912 >>> 182 | 12582912 << ~182 + 1) & ~0;
        addressSuffixKey = Long.reverse(4812374047231300443L);
        addressSplitSeed = 1073741824 >>> 220 | 1073741824 << ~220 + 1;
        addressSplitKeyHigh = Long.reverse(-8302108067671583909L);
        addressSplitKeyLow = Long.reverse(-3602879701896396800L);
        hostIndex = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        minPartCount = 8388608 >>> 215 | 8388608 << ~215 + 1;
        portIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPort = 0 >>> 166 | 0 << ~166 + 1;
        missingPort = Integer.reverse(0);
        readFailureSeed = Integer.reverse(-1610612736);
        readFailureKey = Long.reverse(4812374047231300443L);
        localKind = (4 >>> 34 | 4 << -34) & ~0;
        remoteKind = Integer.reverse(0);
        unresolvedKind = (0 >>> 76 | 0 << -76) & ~0;
        nullHostKind = Integer.reverse(Integer.MIN_VALUE);
        lookupFailedKind = 64 >>> 134 | 64 << ~134 + 1;
        entrySeparatorSeed = (100663296 >>> 24 | 100663296 << ~24 + 1) & ~0;
        entrySeparatorKey = Long.reverse(4812374047231300443L);
        hiddenHostSeed = (14680064 >>> 85 | 14680064 << -85) & ~0;
        hiddenHostKey = Long.reverse(4812374047231300443L);
        portSeparatorSeed = (536870912 >>> 186 | 536870912 << -186) & ~0;
        portSeparatorKeyHigh = Long.reverse(-8302108067671583909L);
        portSeparatorKeyLow = Long.reverse(-3602879701896396800L);
        portFileSeed = Integer.reverse(-1879048192);
        portFileMask = Integer.reverse(-1);
        portFileKey = Long.reverse(4812374047231300443L);
        entryListSeed = 327680 >>> 111 | 327680 << -111;
        entryListKey = Long.reverse(4812374047231300443L);
        emptyListResult = Integer.reverse(0);
        addressKeySeed = (704 >>> 230 | 704 << -230) & ~0;
        addressKeyHigh = Long.reverse(-8302108067671583909L);
        addressKeyLow = Long.reverse(-3602879701896396800L);
        emptyAddressResult = (0 >>> 101 | 0 << -101) & ~0;
        portSplitSeed = Integer.reverse(805306368);
        portSplitKeyHigh = Long.reverse(-8302108067671583909L);
        portSplitKeyLow = Long.reverse(-3602879701896396800L);
        portPartCount = (128 >>> 167 | 128 << -167) & ~0;
        portPartIndex = Integer.reverse(Integer.MIN_VALUE);
        fallbackPort = 0 >>> 4 | 0 << -4;
        missingPortResult = 0 >>> 151 | 0 << -151;
        failureResult = 0 >>> 219 | 0 << -219;
        noArgCount = Integer.reverse(0);
        decryptCacheSize = Integer.MIN_VALUE >>> 27 | Integer.MIN_VALUE << ~27 + 1;
        encryptedTableSize = Integer.reverse(134217728);
        serversMethodSeed = (851968 >>> 80 | 851968 << ~80 + 1) & ~0;
        serversMethodKey = Long.reverse(4812374047231300443L);
        noParamTypes = Integer.reverse(0);
        altMethodSeed = Integer.reverse(1879048192);
        altMethodKeyHigh = Long.reverse(-8302108067671583909L);
        altMethodKeyLow = Long.reverse(-3602879701896396800L);
        noParamTypesRetry = 0 >>> 53 | 0 << -53;
        argumentErrorSeed = Integer.reverse(-268435456);
        argumentErrorKeyHigh = Long.reverse(-8302108067671583909L);
        argumentErrorKeyLow = Long.reverse(-3602879701896396800L);
        // Both arrays must exist before initStrings writes the encrypted table, and the table must
        // be filled before the lookups below decrypt slots 13 to 15.
        decryptedCache = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
        // Looks up a no-argument method under the slot 13 name; if that yields null, the slot 14
        // name is tried next.
        serversMethod = ReflectUtils.findMethod(ProxyServer.class, serversMethodName(serversMethodSeed, serversMethodKey),
                new Class[noParamTypes]);
        if (serversMethod == null) {
            serversMethod = ReflectUtils.findMethod(ProxyServer.class, altServersMethodName(altMethodSeed,
                    altMethodKeyHigh ^ altMethodKeyLow), new Class[noParamTypesRetry]);
        }
        // Throwing here aborts class initialisation. The first use of the class then reports
        // ExceptionInInitializerError, and later uses report NoClassDefFoundError.
        if (serversMethod == null) {
            throw new IllegalArgumentException(missingMethodMessage(argumentErrorSeed, argumentErrorKeyHigh ^ argumentErrorKeyLow));
        }
    }

    /**
     * Fills the encrypted table; round 0 writes all sixteen slots. Any failure leaves through
     * rethrow and aborts the static initializer.
     */
    private static void initStrings() {
        try {
            stringTableKey = -2680800838338800847L;
            // Builds eight key bytes with the same most-significant-first layout that a uses.
            long key = stringTableKey ^ 0xa089c67ed80d971aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int round = 0; round < i; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = TextSource.decrypt("", (byte) 57, 66);
                        encryptedStrings[1] = TextStore.unscramble("", (byte) 57, 68);
                        encryptedStrings[2] = TextTable.decrypt("", (byte) 57, 66);
                        encryptedStrings[3] = TextPool.decipher("", (byte) 57, 67);
                        encryptedStrings[4] = TextBank.unmask("", (byte) 57, 69);
                        encryptedStrings[5] = TextVault.decipher("", (byte) 57, 67);
                        encryptedStrings[6] = TextCodec.decrypt("", (byte) 57, 66);
                        encryptedStrings[7] = TextHolder.decrypt("", (byte) 57, 66);
                        encryptedStrings[8] = TextBundle.decrypt("", (byte) 57, 66);
                        encryptedStrings[9] = TextBlock.decipher("", (byte) 57, 67);
                        encryptedStrings[10] = TextBank.unpack("", (byte) 57, 70);
                        encryptedStrings[11] = TextBundle.decipher("", (byte) 57, 67);
                        encryptedStrings[12] = TextCodec.decode("", (byte) 57, 65);
                        encryptedStrings[13] = TextChunk.decipher("", (byte) 57, 67);
                        encryptedStrings[14] = TextPool.decode("", (byte) 57, 65);
                        encryptedStrings[15] = TextSlots.unmask("", (byte) 57, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextVault.unscramble("", (byte) 57, 68);
                        encryptedStrings[1] = TextList.unpack("", (byte) 57, 70);
                        encryptedStrings[2] = TextCodec.decode("", (byte) 57, 65);
                        encryptedStrings[3] = TextBlock.unmask("", (byte) 57, 69);
                        encryptedStrings[4] = TextChunk.unmask("", (byte) 57, 69);
                        encryptedStrings[5] = TextSet.unmask("", (byte) 57, 69);
                        encryptedStrings[6] = TextMap.decrypt("", (byte) 57, 66);
                        encryptedStrings[7] = TextPack.unmask("", (byte) 57, 69);
                        encryptedStrings[8] = TextCache.unscramble("", (byte) 57, 68);
                        encryptedStrings[9] = TextKeys.unmask("", (byte) 57, 69);
                        encryptedStrings[10] = TextIndex.unpack("", (byte) 57, 70);
                        encryptedStrings[11] = TextPool.decode("", (byte) 57, 65);
                        encryptedStrings[12] = TextHolder.unmask("", (byte) 57, 69);
                        encryptedStrings[13] = TextHolder.decode("", (byte) 57, 65);
                        encryptedStrings[14] = TextSlots.unmask("", (byte) 57, 69);
                        encryptedStrings[15] = TextSlots.decrypt("", (byte) 57, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = TextCodec.unpack("", (byte) 57, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TextPack.decrypt("", (byte) 57, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original Throwable on unchanged, whether it is checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Links a MutableCallSite to a static method of this class found through the given lookup and
     * adapted with asType to the requested type. A failed lookup or adaptation becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotBungeePlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.unpack("", (byte) 19, 70),
                            AntiBotBungeePlugin.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextBundle.decode("", (byte) 19, 65) + name + TextHolder.decode("", (byte) 19, 65)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the Throwable propagates unwrapped. The
        // declared RuntimeException return only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String serversMethodName(int seed, long key) {
        // Every accessor uses its own cell. On first use it links through the bootstrap handle
        // with the (int, long) to String type and stores either the call site or the LinkageError,
        // then invokes the site's target with seed and key.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at once, Linkage.keep keeps the first stored cell and both
                // continue with it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The failure is stored, so every later call to this accessor rethrows the same
                // error without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String signature, which is why
            // primitive seed and key are passed and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including the checked exceptions a declares,
            // without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1, which no accessor uses. Linkage.failure converts reflective failures into the
     * matching LinkageError, so they are cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotBungeePlugin.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // Signature of a and of every accessor; Linkage.site checks the linked target against it.
        return MethodType.methodType(String.class, parameters);
    }

    private static String altServersMethodName(int seed, long key) {
        // Cell 2, used for the fallback method name in slot 14.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingMethodMessage(int seed, long key) {
        // Cell 3, used for the exception text in slot 15.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String configFileName(int seed, long key) {
        // Cell 4, used for the backend file name in slot 0.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String serverListPath(int seed, long key) {
        // Cell 5, used for the server list path in slot 1.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String addressPrefix(int seed, long key) {
        // Cell 6, used for the address key prefix in slot 2.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String addressSuffix(int seed, long key) {
        // Cell 7, used for the address key suffix in slot 3.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String addressSeparator(int seed, long key) {
        // Cell 8, used for the host and port split pattern in slot 4.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String readFailureText(int seed, long key) {
        // Cell 9, used for the read failure text in slot 5.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entrySeparator(int seed, long key) {
        // Cell 10, used for the entry separator in slot 6.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hiddenHost(int seed, long key) {
        // Cell 11, used for the masked host text in slot 7.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String portSeparator(int seed, long key) {
        // Cell 12, used for the port separator in slot 8.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entryListPath(int seed, long key) {
        // Cell 13, used for the list path in slot 10.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String portFileName(int seed, long key) {
        // Cell 14, used for the second file name in slot 9.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String addressKey(int seed, long key) {
        // Cell 15, used for the address map key in slot 11.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String portSplitter(int seed, long key) {
        // Cell 16, the last of the seventeen cells, used for the port split pattern in slot 12.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use
    private static final class Linkage {
        /**
         * Seventeen cells: 0 and 2 to 16 hold the accessors' call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so the first result wins and the value
            // read back is returned, not the argument; a losing thread's result is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell holding an error throws it on every read, so a failure lasts as long as the
            // class is loaded.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, so arguments[2] is the requested MethodType. Errors
         * pass through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and Lookup first. Its result
                // then passes through an identity handle for the class in arguments[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. The later type checks override the
            // default IncompatibleClassChangeError, and the attached cause is the original cause,
            // or the exception itself when it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same erased-cast rethrow as the outer rethrow, used by the accessors.
            throw (T) thrown;
        }
    }
}

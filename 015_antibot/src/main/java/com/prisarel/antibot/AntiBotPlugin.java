/*
 * Connects a BungeeCord proxy plugin to an AntiBotLoader. The constructor wires the loader, a
 * listener provider and a logging bridge around the supplied BungeeLoader. The lifecycle methods
 * load, enable, disable and reload forward to that loader while keeping an enabled flag. getOption
 * reads configuration files two directories above the data folder and returns either a joined list
 * of proxy server addresses, with local or unresolvable hosts masked, or a single parsed integer.
 * The strings it needs are Base64 ciphertext in a static table, fetched through per-slot
 * method-handle call sites that feed the caching decryptor a, so the static initializer must
 * finish before any instance is built.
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

/**
 * Left abstract only for getDataFiles. Every interface method is answered by delegating to the
 * loader, the BungeeLoader, or the listener provider built in the constructor.
 */
public abstract class AntiBotPlugin implements LoaderBootstrap, PluginBridge, Forwarder {

    private final BungeeLoader bungeeLoader;
    private final BungeeAntiBotPlugin plugin;
    /**
     * Set once in the static initializer, which tries a primary and then a fallback method name on
     * ProxyServer. Class loading throws if neither is found, so getServers never runs with it
     * null.
     */
    private static Method proxyMethod;

    /**
     * Package-private handle returned by getHandle. getVersion and getName read its fields
     * directly.
     */
    final AntiBotLoader loader;
    private final AntiBotLogger logger;
    /**
     * Starts from the static initialState, which is already assigned because static initialisers
     * run before any instance. Afterwards only load, disable and reload change it, each by
     * comparing a static state value against zero.
     */
    private boolean enabled = initialState != 0;

    public AntiBotPlugin(BungeeLoader bungeeLoader, String name, ClassRegistry registry) {
        // Assigned first because the loader and logger built below read the version and the logger
        // from it.
        this.bungeeLoader = bungeeLoader;
        // The listener provider receives this object before the loader and logger fields are
        // assigned.
        plugin = new BungeeAntiBotPlugin(this);
        this.loader = new AntiBotLoader(name, bungeeLoader.getVersion(), registry, this);
        logger = new JavaLoggerBridge(bungeeLoader.getLogger());
    }

    @Override
    public String getVersion() {
        // Returns the loader's hostName field as the version string, as the code stands.
        return loader.hostName;
    }

    @Override
    public String getName() {
        return loader.moduleName;
    }

    @Override
    public Object getPlugin() {
        // Hands back the BungeeLoader itself, not this wrapper.
        return getBungeeLoader();
    }

    @Override
    public AntiBotLoader getHandle() {
        return loader;
    }

    @Override
    public File getDataFolder() {
        return bungeeLoader.getDataFolder();
    }

    @Override
    public AntiBotLogger getScheduler() {
        // The getScheduler contract is satisfied with the logging bridge built from the
        // BungeeLoader's logger.
        return logger;
    }

    @Override
    public Object getOption(int type) {
        // Type 0 yields a String, type 1 an Integer or one of the int sentinels, and any other
        // type falls through to null at the end.
        switch (type) {
            case 0: {
                Map<String, InetSocketAddress> unresolvedProxies = new HashMap<>();
                try {
                    // Resolved against the directory two levels above this plugin's data folder. A
                    // missing parent there throws NullPointerException, which the catch below
                    // turns into the error string.
                    File cacheDir = new File(getDataFolder().getParentFile().getParentFile(), decryptString0(sourceFileIndex & sourceFileMask, sourceFileKey));
                    FileCache cache = new FileCache(cacheDir);
                    // Each key under the chosen section names one entry. Its address is then
                    // fetched with the key wrapped between a fixed prefix and suffix.
                    Collection<String> children = cache.getKeys(decryptString1(sectionIndex, sectionKey ^ sectionKeyMask));
                    for (String child : children) {
                        String address = cache.getString(decryptString2(entryPrefixIndex, entryPrefixKey) + child + decryptString3(entrySuffixIndex & entrySuffixMask, entrySuffixKey));
                        // Entries without an address are skipped rather than failing the whole
                        // list.
                        if (address == null || address.isEmpty()) {
                            continue;
                        }
                        String[] split = address.split(decryptString4(separatorIndex & separatorMask, separatorKey));
                        String host = split[hostPartIndex];
                        // The port is parsed only when the split produced more than
                        // minPartsForPort pieces; otherwise absentPort is used. fallbackPort is
                        // passed to the parser as its default value.
                        int port = split.length > minPartsForPort ? ObfuscatedStrings.parseInt(split[portPartIndex], Integer.valueOf(fallbackPort)).intValue() : absentPort;
                        // The InetSocketAddress constructor tries to resolve the host immediately.
                        // An unresolvable host still yields an address, marked unresolved and
                        // handled below. A port outside 0 to 65535 throws
                        // IllegalArgumentException, which ends the whole read.
                        unresolvedProxies.put(child, new InetSocketAddress(host, port));
                    }
                } catch (Throwable t) {
                    // Any failure while reading or parsing any entry discards everything collected
                    // so far and returns one fixed error string instead of a partial list.
                    return decryptString5(readErrorIndex, readErrorKey ^ readErrorKeyMask);
                }
                // HashMap iteration order is unspecified, so the joined entries come out in no
                // fixed order. An empty map gives an empty string.
                StringBuilder sb = new StringBuilder();
                for (InetSocketAddress address : unresolvedProxies.values()) {
                    // non-zero when the address is local or could not be resolved and must not be shown
                    int hidden;
                    String hostString;
                    if (!address.isUnresolved()) {
                        InetAddress inetAddress = address.getAddress();
                        // An address is shown only when none of the five checks match: loopback,
                        // wildcard, and the three CIDR ranges. Any single match selects
                        // hiddenFlag.
                        hidden = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() && !CidrAddressMatcher.ANY_ADDRESS.matches(inetAddress) && !CidrAddressMatcher.LOOPBACK_ADDRESS.matches(inetAddress) && !CidrAddressMatcher.LOCAL_ADDRESS.matches(inetAddress) ? shownFlag : hiddenFlag;
                        hostString = inetAddress.getHostAddress();
                    } else {
                        // An unresolved address starts with unresolvedFlag even when the retry
                        // below succeeds. Only a missing host or a failed lookup changes the flag.
                        hidden = unresolvedFlag;
                        hostString = address.getHostName();
                        if (hostString == null) {
                            hidden = missingHostFlag;
                        } else {
                            try {
                                // A successful retry replaces the name with its literal address.
                                // An UnknownHostException keeps the name and switches the flag.
                                hostString = InetAddress.getByName(hostString).getHostAddress();
                            } catch (UnknownHostException ex) {
                                hidden = unknownHostFlag;
                            }
                        }
                    }
                    // The delimiter goes only between entries, so the result has no leading or
                    // trailing delimiter.
                    if (sb.length() > 0) {
                        sb.append(decryptString6(delimiterIndex & delimiterMask, delimiterKey));
                    }
                    if (hidden != 0) {
                        // Masked entries print a placeholder in place of the host, but their port
                        // is still appended below.
                        sb.append(decryptString7(placeholderIndex, placeholderKey ^ placeholderKeyMask));
                    } else {
                        sb.append(hostString);
                    }
                    sb.append(decryptString8(portSeparatorIndex & portSeparatorMask, portSeparatorKey));
                    sb.append(address.getPort());
                }
                return sb.toString();
            }
            case 1: {
                try {
                    // Reads a second file from the same directory two levels above the data
                    // folder. Only the first map of the list under the configured path is used.
                    File cfgFile = new File(getDataFolder().getParentFile().getParentFile(), decryptString10(listFileIndex, listFileKey ^ listFileKeyMask));
                    FileCache cache = new FileCache(cfgFile);
                    Collection<?> proxies = (Collection<?>) cache.getMapList(decryptString9(listPathIndex, listPathKey ^ listPathKeyMask));
                    if (proxies == null || proxies.isEmpty()) {
                        // A missing or empty list returns its own sentinel, so callers can tell it
                        // apart from a read failure.
                        return emptyListResult;
                    }
                    // If the first element is not a Map or the field is not a String, the
                    // ClassCastException is caught below and becomes readFailureResult.
                    String server = (String) ((Map<?, ?>) proxies.iterator().next()).get(decryptString11(entryFieldIndex, entryFieldKey ^ entryFieldKeyMask));
                    if (server == null || server.isEmpty()) {
                        return emptyFieldResult;
                    }
                    String[] split = server.split(decryptString12(valueSeparatorIndex, valueSeparatorKey ^ valueSeparatorKeyMask));
                    // Same rule as the port above: the chosen part is parsed only when the split
                    // has more than minPartsForValue pieces, with fallbackValue passed as the
                    // parser default.
                    return split.length > minPartsForValue ? ObfuscatedStrings.parseInt(split[valuePartIndex], Integer.valueOf(fallbackValue)).intValue() : absentValue;
                } catch (Throwable t) {
                    return readFailureResult;
                }
            }
        }
        return null;
    }

    @Override
    public TaskScheduler setActive(boolean active) {
        // Only picks a scheduler from the loader; the enabled flag is left unchanged.
        return selectScheduler(active);
    }

    @Override
    public JsonPayloadCodec getCommands() {
        return getChannelHandler();
    }

    @Override
    public ListenerProvider getListeners() {
        return plugin;
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        // Invokes the ProxyServer method found at class load on the current proxy, passing an
        // argument array of invokeArgCount null slots. The unchecked cast assumes a map from
        // server name to ServerInfo, and the result may be null as annotated.
        return (Map<String, ServerInfo>) ReflectionUtils.invokeSafely(proxyMethod, getProxy(), new Object[invokeArgCount]);
    }

    public void load() {
        // The flag is set before loader.load runs, so it already reflects loadedState if load
        // throws.
        enabled = loadedState != 0;
        loader.load();
    }

    public void enable() {
        // Runs the loader's check without touching the enabled flag.
        loader.runCheck();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void disable() {
        // Shutdown comes first; if it throws, the flag keeps its previous value.
        loader.shutdown();
        enabled = disabledState != 0;
    }

    @Override
    public void reload() {
        // Sets the flag, then unloads the host plugin through PluginUnloader. Nothing is loaded
        // again here.
        enabled = unloadedState != 0;
        PluginUnloader.unloadPlugin(bungeeLoader);
    }

    /**
     * Like refresh, reset and initChannels below, this forwards to the loaded module only when the
     * loader reports it loaded, and does nothing before load or after an unload.
     */
    protected void flush() {
        if (loader.isLoaded()) {
            loader.getLoadedModule().flush();
        }
    }

    protected void refresh() {
        if (loader.isLoaded()) {
            loader.getLoadedModule().refresh();
        }
    }

    protected void reset() {
        if (loader.isLoaded()) {
            loader.getLoadedModule().reset();
        }
    }

    protected void initChannels() {
        if (loader.isLoaded()) {
            loader.getLoadedModule().initChannels();
        }
    }

    @Override
    public String toString() {
        return loader.toString();
    }

    public BungeeLoader getBungeeLoader() {
        return bungeeLoader;
    }

    public ChannelHandlerHolder getChannelHandler() {
        // Throws ClassCastException if the loader's module info is not a ChannelHandlerHolder.
        return (ChannelHandlerHolder) loader.getModuleInfo();
    }

    public BungeeTaskScheduler selectScheduler(boolean single) {
        // The boolean is passed straight to the loader, and the result is cast to the Bungee
        // scheduler type.
        return (BungeeTaskScheduler) loader.selectHandle(single);
    }

    public ProxyServer getProxy() {
        return bungeeLoader.getProxy();
    }

    protected abstract PluginDataFile[] getDataFiles();

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape that bootstrapMethodType describes. It
     * finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested call-site type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String indyName, MethodType indyType) {
        try {
            MethodHandle lookupStateMethod = lookup.findStatic(AntiBotPlugin.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTableG.reveal("", (byte) 43, 70), AntiBotPlugin.class.getClassLoader()));
            return new MutableCallSite(lookupStateMethod.asType(indyType));
        } catch (Exception e) {
            // Any lookup or adaptation failure, including WrongMethodTypeException from asType, is
            // rethrown with the call-site name and type in the message and the original as cause.
            throw new RuntimeException(StringDecoderF.unmask("", (byte) 43, 69) + indyName + StringDecoderC.decode("", (byte) 43, 65) + indyType.toString(), e);
        }
    }

    /**
     * Fills the encodedStrings table that a decrypts from. The loop makes one pass, taking the
     * stage 0 arm, which writes slots 0 to 15. The array sized by encodedTableSize must therefore
     * hold at least 16 entries, or an ArrayIndexOutOfBoundsException escapes through rethrow and
     * fails class loading.
     */
    private static void initEncodedStrings() {
        try {
            tableSeed = -675239256240991227L;
            long keyLocal = tableSeed ^ 0xaaa6776ea7b990c4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLocal >>> 56);
            // Unpacks the long into eight key bytes, most significant first. For
            // 0x0102030405060708, byte 0 is 0x01 from >>> 56. For j = 1, << 8 gives
            // 0x0203040506070800 and >>> 56 leaves 0x02, and so on up to 0x08.
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (keyLocal << (j * 8) >>> 56);
            }
            // The IV is eight zero bytes, the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int stage = 0; stage < 1; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = ArrayStringHelper.decodeC("", (byte) 68, 67);
                        encodedStrings[1] = StringDecoderC.reveal("", (byte) 68, 70);
                        encodedStrings[2] = ErrorStrings.reveal("", (byte) 68, 70);
                        encodedStrings[3] = StringDecoderE.decode("", (byte) 68, 65);
                        encodedStrings[4] = StringDecoderK.reveal("", (byte) 68, 70);
                        encodedStrings[5] = StringDecoderL.decode("", (byte) 68, 65);
                        encodedStrings[6] = DescriptorStrings.decodeE("", (byte) 68, 69);
                        encodedStrings[7] = StringDecoder4.unscramble("", (byte) 68, 68);
                        encodedStrings[8] = StringDecoderEight.reveal("", (byte) 68, 70);
                        encodedStrings[9] = DescriptorStrings.decode("", (byte) 68, 65);
                        encodedStrings[10] = StringDecoderC2.reveal("", (byte) 68, 70);
                        encodedStrings[11] = StringDecoder16.reveal("", (byte) 68, 70);
                        encodedStrings[12] = StringDecoderK.decode("", (byte) 68, 65);
                        encodedStrings[13] = ArrayStringHelper.reveal("", (byte) 68, 70);
                        encodedStrings[14] = StringDecoderL.decrypt("", (byte) 68, 66);
                        encodedStrings[15] = StringDecoderA2.decode("", (byte) 68, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherF.decode("", (byte) 68, 65);
                        encodedStrings[1] = StringDecoderD.unmask("", (byte) 68, 69);
                        encodedStrings[2] = StringDecoderC.decipher("", (byte) 68, 67);
                        encodedStrings[3] = StringDecoderB3.unmask("", (byte) 68, 69);
                        encodedStrings[4] = StringDecoder4.unmask("", (byte) 68, 69);
                        encodedStrings[5] = StringDecoderB2.unscramble("", (byte) 68, 68);
                        encodedStrings[6] = StringDecoder4.unscramble("", (byte) 68, 68);
                        encodedStrings[7] = StringDecoderB3.unmask("", (byte) 68, 69);
                        encodedStrings[8] = StringCipherH.decrypt("", (byte) 68, 66);
                        encodedStrings[9] = StringDecoderB2.unscramble("", (byte) 68, 68);
                        encodedStrings[10] = StringDecoderG.unscramble("", (byte) 68, 68);
                        encodedStrings[11] = ErrorMessages.decipher("", (byte) 68, 67);
                        encodedStrings[12] = StringCipherH.decipher("", (byte) 68, 67);
                        encodedStrings[13] = StringDecoderC.unmask("", (byte) 68, 69);
                        encodedStrings[14] = ErrorMessages.decipher("", (byte) 68, 67);
                        encodedStrings[15] = StringDecoderB3.unmask("", (byte) 68, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderK.decipher("", (byte) 68, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder16.unmask("", (byte) 68, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Passes the original throwable on unwrapped, whatever its type, so the static
            // initializer fails with the real cause.
            throw rethrow(t);
        }
    }

    // Decrypts and caches a string table entry; the bootstrap looks this method up by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Builds the DES key by XORing the caller's key with a fixed constant mix, using the same
        // byte unpacking as initEncodedStrings. The key only matters on the first call for an
        // index; later calls return the cached plaintext and ignore the key they pass.
        long i = 0xaaa6776ea7b990c4L;
        long k = 0x24L ^ i;
        long keyLocal = key ^ k;
        // Entries are decrypted lazily and only once per index, so decryptedCache must be at least
        // as long as the largest index used.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.reveal("", (byte) 100, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLocal >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (keyLocal << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, then decrypted, then read as UTF-8. A wrong key
            // or corrupt entry surfaces as the declared BadPaddingException or
            // IllegalBlockSizeException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Static field initialisers and the static block run in textual order, so this is assigned
     * before the block below and before any instance reads it.
     */
    private static int initialState = Integer.reverse(Integer.MIN_VALUE);
    private static int loadedState;
    private static int disabledState;
    private static int unloadedState;
    private static long tableSeed;

    // String table indices, masks and key parts for the strings decrypted on demand
    private static int sourceFileIndex, sourceFileMask;
    private static long sourceFileKey;
    private static int sectionIndex;
    private static long sectionKey;
    private static long sectionKeyMask;
    private static int entryPrefixIndex;
    private static long entryPrefixKey;
    private static int entrySuffixIndex, entrySuffixMask;
    private static long entrySuffixKey;
    private static int separatorIndex, separatorMask;
    private static long separatorKey;
    private static int hostPartIndex;
    private static int minPartsForPort;
    private static int portPartIndex;
    private static int fallbackPort;
    private static int absentPort;
    private static int readErrorIndex;
    private static long readErrorKey;
    private static long readErrorKeyMask;
    private static int hiddenFlag;
    private static int shownFlag;
    private static int unresolvedFlag;
    private static int missingHostFlag;
    private static int unknownHostFlag;
    private static int delimiterIndex, delimiterMask;
    private static long delimiterKey;
    private static int placeholderIndex;
    private static long placeholderKey;
    private static long placeholderKeyMask;
    private static int portSeparatorIndex, portSeparatorMask;
    private static long portSeparatorKey;
    private static int listFileIndex;
    private static long listFileKey;
    private static long listFileKeyMask;
    private static int listPathIndex;
    private static long listPathKey;
    private static long listPathKeyMask;
    private static int emptyListResult;
    private static int entryFieldIndex;
    private static long entryFieldKey;
    private static long entryFieldKeyMask;
    private static int emptyFieldResult;
    private static int valueSeparatorIndex;
    private static long valueSeparatorKey;
    private static long valueSeparatorKeyMask;
    private static int minPartsForValue;
    private static int valuePartIndex;
    private static int fallbackValue;
    private static int absentValue;
    private static int readFailureResult;
    /**
     * Length of the null-filled argument array that getServers passes to the reflective call.
     */
    private static int invokeArgCount;
    /**
     * Sizes the decrypted-string cache that a reads and fills by index.
     */
    private static int decryptedCacheSize;
    private static int encodedTableSize;
    /**
     * Name index, key and parameter count for the first ProxyServer method tried in the static
     * initializer. The fallback and missing-method fields below serve the second try and the error
     * message.
     */
    private static int primaryMethodIndex;
    private static long primaryMethodKey;
    private static long primaryMethodKeyMask;
    private static int primaryParamCount;
    private static int fallbackMethodIndex;
    private static long fallbackMethodKey;
    private static int fallbackParamCount;
    private static int missingMethodIndex, missingMethodMask;
    private static long missingMethodKey;
    private static String[] decryptedCache;
    private static String[] encodedStrings;

    static {
        // Every constant here comes from bit reversal or rotation evaluated at class load. Java
        // masks int shift distances to five bits and ~n + 1 equals -n, so x >>> n | x << -n
        // rotates x right by n mod 32. For example, 8 >>> 3 | 8 << -3 gives 1, and & ~0 leaves a
        // value unchanged.
        loadedState = 268435456 >>> 156 | 268435456 << -156;
        disabledState = Integer.reverse(0);
        unloadedState = (0 >>> 115 | 0 << -115) & ~0;
        sourceFileIndex = 0 >>> 195 | 0 << ~195 + 1;
        sourceFileMask = Integer.reverse(-1);
        sourceFileKey = Long.reverse(-8923079354061650577L);
        sectionIndex = 4096 >>> 12 | 4096 << ~12 + 1;
        sectionKey = Long.reverse(-6905466720999668369L);
        sectionKeyMask = Long.reverse(2594073385365405696L);
        entryPrefixIndex = Integer.reverse(1073741824);
        entryPrefixKey = Long.reverse(-8923079354061650577L);
        entrySuffixIndex = 3072 >>> 74 | 3072 << ~74 + 1;
        entrySuffixMask = -1 >>> 159 | -1 << ~159 + 1;
        entrySuffixKey = Long.reverse(-8923079354061650577L);
        separatorIndex = 1024 >>> 168 | 1024 << -168;
        separatorMask = -1 >>> 94 | -1 << ~94 + 1;
        separatorKey = Long.reverse(-8923079354061650577L);
        hostPartIndex = Integer.reverse(0);
        minPartsForPort = (32 >>> 197 | 32 << -197) & ~0;
        portPartIndex = 4194304 >>> 86 | 4194304 << ~86 + 1;
        fallbackPort = 0 >>> 31 | 0 << ~31 + 1;
        absentPort = Integer.reverse(0);
        readErrorIndex = Integer.reverse(-1610612736);
        readErrorKey = Long.reverse(-6905466720999668369L);
        readErrorKeyMask = Long.reverse(2594073385365405696L);
        hiddenFlag = (1 >>> 64 | 1 << ~64 + 1) & ~0;
        shownFlag = Integer.reverse(0);
        unresolvedFlag = 0 >>> 184 | 0 << -184;
        missingHostFlag = Integer.reverse(Integer.MIN_VALUE);
        unknownHostFlag = Integer.reverse(Integer.MIN_VALUE);
        delimiterIndex = Integer.reverse(1610612736);
        delimiterMask = Integer.reverse(-1);
        delimiterKey = Long.reverse(-8923079354061650577L);
        placeholderIndex = (-2147483645 >>> 223 | -2147483645 << ~223 + 1) & ~0;
        placeholderKey = Long.reverse(-6905466720999668369L);
        placeholderKeyMask = Long.reverse(2594073385365405696L);
        portSeparatorIndex = (1 >>> 157 | 1 << ~157 + 1) & ~0;
        portSeparatorMask = (-1 >>> 244 | -1 << -244) & ~0;
        portSeparatorKey = Long.reverse(-8923079354061650577L);
        listFileIndex = 589824 >>> 144 | 589824 << -144;
        listFileKey = Long.reverse(-6905466720999668369L);
        listFileKeyMask = Long.reverse(2594073385365405696L);
        listPathIndex = (81920 >>> 141 | 81920 << -141) & ~0;
        listPathKey = Long.reverse(-6905466720999668369L);
        listPathKeyMask = Long.reverse(2594073385365405696L);
        emptyListResult = 0 >>> 12 | 0 << -12;
        entryFieldIndex = (360448 >>> 47 | 360448 << -47) & ~0;
        entryFieldKey = Long.reverse(-6905466720999668369L);
        entryFieldKeyMask = Long.reverse(2594073385365405696L);
        emptyFieldResult = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        valueSeparatorIndex = Integer.reverse(805306368);
        valueSeparatorKey = Long.reverse(-6905466720999668369L);
        valueSeparatorKeyMask = Long.reverse(2594073385365405696L);
        minPartsForValue = Integer.reverse(Integer.MIN_VALUE);
        valuePartIndex = Integer.reverse(Integer.MIN_VALUE);
        fallbackValue = Integer.reverse(0);
        absentValue = Integer.reverse(0);
        readFailureResult = (0 >>> 163 | 0 << ~163 + 1) & ~0;
        invokeArgCount = Integer.reverse(0);
        decryptedCacheSize = Integer.reverse(134217728);
        encodedTableSize = (1024 >>> 198 | 1024 << -198) & ~0;
        primaryMethodIndex = Integer.reverse(-1342177280);
        primaryMethodKey = Long.reverse(-6905466720999668369L);
        primaryMethodKeyMask = Long.reverse(2594073385365405696L);
        primaryParamCount = Integer.reverse(0);
        fallbackMethodIndex = Integer.reverse(1879048192);
        fallbackMethodKey = Long.reverse(-8923079354061650577L);
        fallbackParamCount = (0 >>> 118 | 0 << -118) & ~0;
        missingMethodIndex = (960 >>> 230 | 960 << -230) & ~0;
        missingMethodMask = Integer.reverse(-1);
        missingMethodKey = Long.reverse(-8923079354061650577L);
        // Both arrays must exist before initEncodedStrings writes into one and the lookups below
        // call a, which reads and fills the other.
        decryptedCache = new String[decryptedCacheSize];
        encodedStrings = new String[encodedTableSize];
        initEncodedStrings();
        // The lookups call decryptString13 and 14 from inside class initialisation, so their call
        // sites are linked here on first use.
        proxyMethod = ReflectionUtils.findMethodOrNull(ProxyServer.class, decryptString13(primaryMethodIndex, primaryMethodKey ^ primaryMethodKeyMask), new Class<?>[primaryParamCount]);
        if (proxyMethod == null) {
            proxyMethod = ReflectionUtils.findMethodOrNull(ProxyServer.class, decryptString14(fallbackMethodIndex, fallbackMethodKey), new Class<?>[fallbackParamCount]);
        }
        if (proxyMethod == null) {
            // An exception here fails class initialisation. The first use reports
            // ExceptionInInitializerError and every later use NoClassDefFoundError.
            throw new IllegalArgumentException(decryptString15(missingMethodIndex & missingMethodMask, missingMethodKey));
        }
    }

    private static String decryptString0(int p0, long p1) {
        // Every decryptStringN follows this pattern with its own slot in Linkage.cells. Slots 4 to
        // 16 serve decryptString0 to 12, slots 0, 2 and 3 serve 13 to 15, and slot 1 holds the
        // bootstrap handle. On first use the call site is built and recorded, or the LinkageError
        // is recorded so every later call rethrows it.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(4, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // The failure is stored rather than retried, so one bad link makes this method
                // throw the same error on every call.
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type. Linkage.site has already
            // checked that the target has the stringSiteType shape.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(t);
        }
    }

    private static String decryptString1(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(5, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString2(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(6, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString3(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(7, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString4(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(8, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString5(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(9, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString6(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(10, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString7(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(11, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString8(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(12, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString9(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(13, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString10(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(14, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString11(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(15, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString12(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(16, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString13(int p0, long p1) {
        // Slot 0 is shared with no other method. The static initializer reaches it through the
        // primary method lookup before any instance exists.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(0, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString14(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(2, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptString15(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = Linkage.keep(3, Linkage.site(bsm, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cached in slot 1 and shared by every decryptStringN, so the bootstrap is looked up once
        // per class load.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown the same way as link errors.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's parameters: the lookup, the call-site name and the call-site type,
        // returning Object.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = {int.class, long.class};
        // The one call-site type used for every string slot: an int index and a long key,
        // returning the String.
        return MethodType.methodType(String.class, types);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is erased at runtime, so the throwable leaves as it is. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) e;
    }

    /**
     * Immutable record of either a linked value or the LinkageError from trying to link it, stored
     * at most once per slot.
     */
    private static final class Linkage {
        /**
         * Seventeen slots: 0 to 16 for the string methods plus slot 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first record stored for a slot. A thread that loses a
            // race gets back the winner's record, so all callers of a slot see the same site or
            // the same error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // The stored error is thrown again on every get, instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first. The
                // result is then passed through an identity handle of the type in args[2], which
                // converts or rejects it.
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

        static LinkageError failure(ReflectiveOperationException e) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError. Anything else stays
            // IncompatibleClassChangeError.
            LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the original trace is kept.
            mapped.initCause(e.getCause() == null ? e : e.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as the outer rethrow, used by the decryptStringN methods.
            throw (T) t;
        }
    }
}

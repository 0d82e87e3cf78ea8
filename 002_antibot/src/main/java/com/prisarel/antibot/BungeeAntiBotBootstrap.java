/*
 * Connects the BungeeCord proxy loader to the anti-bot core and exposes the proxy, its data
 * folder, logger and command registrar through the facade interfaces it implements. The static
 * initializer runs in a set order: it computes its integer and long constants, allocates the two
 * 16-slot string tables, fills the encrypted table through initStrings, and only then resolves the
 * server-map method, because that lookup already needs decrypted names. At runtime every
 * decodeStringN call goes through a lazily linked call site to the caching decryptor a, and lookup
 * uses those strings to read proxy configuration files. The running flag is shared by load,
 * disable and reload, and is reported by isRunning.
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
import java.util.Iterator;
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

public class BungeeAntiBotBootstrap implements LoaderBootstrap,
        PluginFacade,
        EncoderHolder {

    /**
     * Evaluates to 0 in the static block, so disable sets running to flagC != 0, which is false.
     */
    private static int flagC;
    private static int serverInfoArrayLength;
    /**
     * Core object that every lifecycle, scheduler, dispatcher and handler call is forwarded to. It
     * is built in the constructor with this instance as its plugin facade.
     */
    final AntiBotConstants core2;
    private static int disableFlag;
    /**
     * Console facade handed out by getConsole. It is created with this instance before core2 and
     * logSink are assigned.
     */
    private final ProxyBridge bridge;
    private static int site3Index;
    private static long site3KeyA;
    private static long site3KeyB;
    private static int site4Index;
    private static long site4Key;
    private static int site5Index;
    private static long site5KeyB;
    private static long site4KeyB;
    private static int site6Shift;
    private static long site6KeyA;
    private static long site6KeyB;
    private static int site7Index;
    private static long site7KeyA;
    private static long site7KeyB;
    private static int hostIndex;
    /**
     * Set to 1 in the static block, so an entry counts as having a port only when splitting it
     * gives at least two parts.
     */
    private static int portCountThreshold;
    private static int portSplitIndex;
    private static int intValueIndex;
    private static int defaultPort;
    private static int site8Index;
    private static long site8Key;
    private static int seedAa;
    /**
     * The codes from here to unresolvedHostFailCode pick the masking in lookup case 0: 0 keeps the
     * host address and 1 replaces it. localCode and unresolvedAddrCode are 0, while seedAa,
     * nullHostCode and unresolvedHostFailCode are 1.
     */
    private static int localCode;
    private static int unresolvedAddrCode;
    private static int nullHostCode;
    private static int unresolvedHostFailCode;
    private static int separatorOffset;
    private static long site9KeyA;
    private static long site9KeyB;
    private static int site10Mask;
    private static long site10Key;
    private static int site10Index;
    private static long site11Key;
    private static int site13Index;
    private static long site13KeyA;
    private static long site13KeyB;
    private static int site12Offset;
    private static int site12Mask;
    private static long site12Key;
    private static int emptyPortValue;
    private static int site14Mask;
    private static int site14Index;
    private static long site14Key;
    private static int emptyValue;
    private static int site15Index;
    private static long sitePart15Key;
    private static int portListLength;
    private static int portIndex;
    private static int defaultPortAlt;
    private static int resultDefault;
    private static int emptyResult;
    private static int zeroArgCount;
    /**
     * Both table lengths come out as 16, which matches the slots 0 to 15 that initStrings fills
     * and that a indexes.
     */
    private static int stringCacheLength;
    private static int decodeTableLength;
    private static int site8Shift;
    private static long site0KeyA;
    private static long site0KeyB;
    private static int emptyArgCount;
    private static int site1Index;
    private static long site1KeyA;
    private static long site0KeyC;
    private static int emptyArgs;
    private static int site2Index;
    private static long site2Key;
    private static long cipherSeed2;
    /**
     * Holds each string after a decrypts it once. A null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts filled by initStrings. a reads them by the same index it uses for
     * decodedCache.
     */
    private static String[] encodedStrings;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0 and gives 1, so onFlag is nonzero.
     */
    private static int onFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Starts true, because onFlag is 1. Only load, disable and reload change it afterwards.
     */
    private boolean running = onFlag != 0;
    private final AntiBotLogger logSink;
    private final BungeeLoader loader;
    /**
     * Also 1, so load sets running back to true.
     */
    private static int loadFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Accessor on ProxyServer found by name during class initialization. getServers calls it with
     * no arguments.
     */
    private static Method serverMapMethod;

    static {
        // Each x >>> n | x << -n expression rotates x right by n mod 32. The shifted-out bits wrap
        // around, and ~n + 1 is just -n. With x equal to 0, as here, the result stays 0.
        flagC = 0 >>> 25 | 0 << -25;
        serverInfoArrayLength = Integer.reverse(0);
        disableFlag = 0 >>> 100 | 0 << -100;
        site3Index = Integer.reverse(0);
        // The long keys are stored bit-reversed and are passed to the decoders either alone or
        // XORed with a partner key.
        site3KeyA = Long.reverse(-3428476557557938997L);
        site3KeyB = Long.reverse(7638104968020361216L);
        site4Index = 16777216 >>> 120 | 16777216 << -120;
        site4Key = Long.reverse(-5013743626392353589L);
        site5Index = 262144 >>> 209 | 262144 << -209;
        site5KeyB = Long.reverse(-3428476557557938997L);
        site4KeyB = Long.reverse(7638104968020361216L);
        site6Shift = 393216 >>> 81 | 393216 << -81;
        site6KeyA = Long.reverse(-3428476557557938997L);
        site6KeyB = Long.reverse(7638104968020361216L);
        site7Index = Integer.reverse(536870912);
        site7KeyA = Long.reverse(-3428476557557938997L);
        site7KeyB = Long.reverse(7638104968020361216L);
        hostIndex = Integer.reverse(0);
        portCountThreshold = Integer.reverse(-2147483648);
        // 8192 is 2^13. Rotating it right by 13 gives 1, and the left-shifted half overflows to 0,
        // so portSplitIndex is 1 and picks the text after the first separator.
        portSplitIndex = (8192 >>> 13 | 8192 << ~13 + 1) & ~0;
        intValueIndex = (0 >>> 106 | 0 << -106) & ~0;
        defaultPort = (0 >>> 176 | 0 << -176) & ~0;
        site8Index = Integer.reverse(-1610612736);
        site8Key = Long.reverse(-5013743626392353589L);
        // 4096 is 2^12, and the shift distance 44 mod 32 is 12, so seedAa is 1. That is the code
        // lookup uses for local or matched addresses.
        seedAa = 4096 >>> 44 | 4096 << ~44 + 1;
        localCode = (0 >>> 114 | 0 << ~114 + 1) & ~0;
        unresolvedAddrCode = Integer.reverse(0);
        nullHostCode = Integer.reverse(-2147483648);
        unresolvedHostFailCode = Integer.reverse(-2147483648);
        separatorOffset = (1572864 >>> 146 | 1572864 << ~146 + 1) & ~0;
        site9KeyA = Long.reverse(-3428476557557938997L);
        site9KeyB = Long.reverse(7638104968020361216L);
        site10Mask = Integer.reverse(-536870912);
        site10Key = Long.reverse(-5013743626392353589L);
        site10Index = Integer.reverse(268435456);
        site11Key = Long.reverse(-5013743626392353589L);
        site13Index = 576 >>> 38 | 576 << -38;
        site13KeyA = Long.reverse(-3428476557557938997L);
        site13KeyB = Long.reverse(7638104968020361216L);
        // Shift distance 65 mod 32 is 1, so 20 rotates to 10. site12Mask is all ones, so
        // site12Offset & site12Mask in lookup stays 10.
        site12Offset = (20 >>> 65 | 20 << -65) & ~0;
        site12Mask = -1 >>> 248 | -1 << -248;
        site12Key = Long.reverse(-5013743626392353589L);
        emptyPortValue = (0 >>> 220 | 0 << -220) & ~0;
        site14Mask = Integer.reverse(-805306368);
        site14Index = Integer.reverse(-1);
        site14Key = Long.reverse(-5013743626392353589L);
        emptyValue = (0 >>> 51 | 0 << ~51 + 1) & ~0;
        site15Index = (3145728 >>> 242 | 3145728 << ~242 + 1) & ~0;
        sitePart15Key = Long.reverse(-5013743626392353589L);
        portListLength = Integer.reverse(-2147483648);
        portIndex = (536870912 >>> 253 | 536870912 << ~253 + 1) & ~0;
        defaultPortAlt = Integer.reverse(0);
        resultDefault = Integer.reverse(0);
        emptyResult = Integer.reverse(0);
        zeroArgCount = 0 >>> 125 | 0 << ~125 + 1;
        // Integer.reverse moves bit 27 to bit 4, which gives 16 cache slots.
        stringCacheLength = Integer.reverse(134217728);
        decodeTableLength = (Integer.MIN_VALUE >>> 155 | Integer.MIN_VALUE << -155) & ~0;
        site8Shift = 13312 >>> 106 | 13312 << ~106 + 1;
        site0KeyA = Long.reverse(-3428476557557938997L);
        site0KeyB = Long.reverse(7638104968020361216L);
        emptyArgCount = Integer.reverse(0);
        site1Index = Integer.reverse(1879048192);
        site1KeyA = Long.reverse(-3428476557557938997L);
        site0KeyC = Long.reverse(7638104968020361216L);
        emptyArgs = Integer.reverse(0);
        site2Index = 480 >>> 133 | 480 << -133;
        site2Key = Long.reverse(-5013743626392353589L);
        // Both arrays must exist before initStrings writes to them and before any decodeStringN
        // call below reads from them.
        decodedCache = new String[stringCacheLength];
        encodedStrings = new String[decodeTableLength];
        // Must come before the method lookup that follows, since the decodeString calls there
        // decrypt from encodedStrings.
        initStrings();
        // Resolve the accessor for the proxy's server map, trying a second name if the first is missing
        serverMapMethod = ReflectionUtil2.findMethodNamed(ProxyServer.class, decodeString0(site8Shift, site0KeyA ^ site0KeyB), new Class[emptyArgCount]);
        // A zero-length Class array means the lookup is for a method that takes no parameters.
        if (serverMapMethod == null) {
            serverMapMethod = ReflectionUtil2.findMethodNamed(ProxyServer.class, decodeString1(site1Index, site1KeyA ^ site0KeyC), new Class[emptyArgs]);
        }
        if (serverMapMethod == null) {
            // Throwing here fails class initialization, so the class is unusable when neither name
            // resolves.
            throw new IllegalArgumentException(decodeString2(site2Index, site2Key));
        }
    }

    /**
     * Returns the core's plugin version string, despite the method's name.
     */
    @Override
    public String getAuthor() {
        return this.core2.pluginVersion;
    }

    @Override
    public String getName2() {
        return this.core2.name;
    }

    /**
     * Casts whatever the core returns. A core built with a different scheduler type would throw
     * ClassCastException here.
     */
    public BungeeTaskScheduler getCore(boolean debug) {
        return (BungeeTaskScheduler) this.core2.getCore(debug);
    }

    @Override
    public String toString() {
        return this.core2.toString();
    }

    /**
     * Returns the loader's data folder, not a jar. lookup climbs two parents from it to find the
     * proxy's files.
     */
    @Override
    public File getJarFile() {
        return this.loader.getDataFolder();
    }

    public ProxyServer getSettings() {
        return this.loader.getProxy();
    }

    public BungeeLoader getItems() {
        return this.loader;
    }

    /**
     * Shuts the core down first, then clears running, so isRunning stays true while shutdown is in
     * progress.
     */
    public void disable() {
        this.core2.shutdown();
        this.running = flagC != 0;
    }

    /**
     * Id 0 gives a string listing the configured backend addresses, id 1 gives an Integer port,
     * and any other id gives null.
     */
    @Override
    public Object lookup(int id) {
        switch (id) {
            case 0: {
                // Keyed by server name, so each name yields at most one address. HashMap gives no
                // iteration order, so the order of entries in the built string is not stable.
                Map addresses = new HashMap();

                try {
                    // The file sits two directories above the plugin data folder. Its name is
                    // decrypted on first use.
                    FileCacheEntry config = new FileCacheEntry(new File(this.getJarFile().getParentFile().getParentFile(), decodeString3(site3Index, site3KeyA ^ site3KeyB)));
                    Iterator keys = config.getKeySet(decodeString4(site4Index, site4Key)).iterator();

                    while (keys.hasNext()) {
                        String serverName = (String) keys.next();
                        // Builds a key path of the form prefix + serverName + suffix and reads one
                        // string value for that server.
                        String entryValue = config.getObject(decodeString5(site5Index, site5KeyB ^ site4KeyB) + serverName + decodeString6(site6Shift, site6KeyA ^ site6KeyB));
                        if (entryValue != null && !entryValue.isEmpty()) {
                            // A value such as host:25565 splits into two parts. The host is part 0
                            // and the port is parsed from part 1 with 0 as the fallback. A value
                            // with no separator gets port 0.
                            String[] parts = entryValue.split(decodeString7(site7Index, site7KeyA ^ site7KeyB));
                            String host = parts[hostIndex];
                            int port = parts.length > portCountThreshold ? ObfuscatedStrings.parseIntegerOr(parts[portSplitIndex], intValueIndex) : defaultPort;
                            // The InetSocketAddress constructor tries to resolve the host. A port
                            // outside 0 to 65535 throws, and the catch below then turns that into
                            // the fixed error string.
                            addresses.put(serverName, new InetSocketAddress(host, port));
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure while reading or parsing returns a fixed decrypted string
                    // instead of a partial list.
                    return decodeString8(site8Index, site8Key);
                }

                StringBuilder builder = new StringBuilder();

                InetSocketAddress address;
                // The loop's update clause appends the port after each body run, so every entry
                // ends up as host, then a decrypted middle string, then the port.
                for (Iterator<InetSocketAddress> iterator = addresses.values().iterator(); iterator.hasNext(); builder.append(address.getPort())) {
                    address = (InetSocketAddress) iterator.next();
                    int maskCode;
                    String hostAddress;
                    if (!address.isUnresolved()) {
                        InetAddress inetAddress = address.getAddress();
                        // Loopback, wildcard and any address accepted by one of the three
                        // AddressMatcher instances gets code 1 (seedAa) and is masked. Other
                        // addresses get 0 and are shown.
                        maskCode = inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || AddressMatcher.anyMatcher.matches(inetAddress) || AddressMatcher.loopbackMatcher.matches(inetAddress) || AddressMatcher.fallbackMatcher.matches(inetAddress) ? seedAa : localCode;
                        hostAddress = inetAddress.getHostAddress();
                    } else {
                        // For an address that did not resolve, the default is 0. It changes to 1
                        // if the host name is null or if a fresh DNS lookup fails. A name that
                        // resolves now is written as its numeric address.
                        maskCode = unresolvedAddrCode;
                        hostAddress = address.getHostName();
                        if (hostAddress == null) {
                            maskCode = nullHostCode;
                        } else {
                            try {
                                hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                            } catch (UnknownHostException ex) {
                                maskCode = unresolvedHostFailCode;
                            }
                        }
                    }

                    // The separator goes only between entries, so the first entry has no leading
                    // separator.
                    if (builder.length() > 0) {
                        builder.append(decodeString9(separatorOffset, site9KeyA ^ site9KeyB));
                    }

                    // Any nonzero code writes a fixed decrypted placeholder in place of the
                    // address.
                    if (maskCode != 0) {
                        builder.append(decodeString10(site10Mask, site10Key));
                    } else {
                        builder.append(hostAddress);
                    }

                    builder.append(decodeString11(site10Index, site11Key));
                }

                return builder.toString();
            }
            case 1: {
                try {
                    // Reads a second file from the same directory, two levels above the data
                    // folder.
                    FileCacheEntry config = new FileCacheEntry(new File(this.getJarFile().getParentFile().getParentFile(), decodeString13(site13Index, site13KeyA ^ site13KeyB)));
                    // site12Offset & site12Mask evaluates to 10, as worked out in the static
                    // block.
                    Collection entries = (Collection) config.getList(decodeString12(site12Offset & site12Mask, site12Key));
                    if (entries != null && !entries.isEmpty()) {
                        // Only the first list entry is read. Its element must be a Map, or the
                        // cast throws and the catch returns 0.
                        Map firstEntry = (Map) entries.iterator().next();
                        String value = (String) firstEntry.get(decodeString14(site14Mask & site14Index, site14Key));
                        if (value != null && !value.isEmpty()) {
                            String[] parts = value.split(decodeString15(site15Index, sitePart15Key));
                            // portListLength and portIndex are both 1, so a value like host:25577
                            // returns 25577. A value with no separator, or an unparsable port,
                            // returns 0.
                            return parts.length > portListLength ? ObfuscatedStrings.parseIntegerOr(parts[portIndex], defaultPortAlt) : resultDefault;
                        } else {
                            // The empty field, the empty list and any thrown error all return 0. A
                            // caller therefore cannot tell these cases apart from a port of 0.
                            return emptyValue;
                        }
                    } else {
                        return emptyPortValue;
                    }
                } catch (Throwable ex) {
                    return emptyResult;
                }
            }
            default:
                return null;
        }
    }

    /**
     * serverInfoArrayLength is 0, so this always returns an empty array.
     */
    protected LogFileLayout[] close() {
        return new ServerProfile[serverInfoArrayLength];
    }

    /**
     * Only starts the core's guard. It does not touch running.
     */
    public void enable() {
        this.core2.startGuard();
    }

    @Override
    public TaskScheduler2 withDebug(boolean debug) {
        return this.getCore(debug);
    }

    /**
     * this is passed to ProxyBridge and to the core before logSink is set, so getLogSink returns
     * null until the last line has run.
     */
    public BungeeAntiBotBootstrap(BungeeLoader loader, String name, AntiBotLibraryLoader libraryLoader) {
        this.loader = loader;
        this.bridge = new ProxyBridge(this);
        this.core2 = new AntiBotConstants(name, loader.getVersion(), libraryLoader, this);
        this.logSink = new LoggerAdapter(loader.getLogger());
    }

    public BungeeChannelRegistrar getCommandManager2() {
        return (BungeeChannelRegistrar) this.core2.getDispatcher();
    }

    /**
     * This method and flush, reset and stop below forward to the core's handler only when the core
     * reports its cache flag. Otherwise they do nothing.
     */
    protected void reloadIfEnabled() {
        if (this.core2.hasCacheFlag()) {
            this.core2.getHandler().onReload();
        }

    }

    @Override
    public Object getPluginInstance() {
        return this.getItems();
    }

    // Decrypts the string stored at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] keyBytes = new byte[8];
        // The per-call key is mixed with a fixed constant to form the 64-bit seed that becomes the
        // DES key.
        long seed = (0x56L ^ 0x5070c6d4d04b7262L) ^ key;
        // The seed is computed on every call, but cipher work runs only on a cache miss. Later
        // calls return the stored string.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringDecoderE3.reveal("", (byte) 97, 70));
            }

            // Splits the seed into bytes, most significant first. A seed of 0x0102030405060708
            // gives key bytes 01 through 08. Each later byte is found by shifting left 8·i bits
            // and then right 56.
            keyBytes[0] = (byte) (int) (seed >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }

            // Uses an all-zero 8-byte IV, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. A bad key
            // or corrupt data surfaces as BadPaddingException or IllegalBlockSizeException.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    // Bootstrap that binds each call site to the string decryption method
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and type, then uses asType to adapt it
            // to the requested call type. It is wrapped in a MutableCallSite so the decodeStringN
            // stubs can invoke its target.
            return new MutableCallSite(lookup.findStatic(BungeeAntiBotBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.unpack("", (byte) 14, 67), BungeeAntiBotBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message includes the requested name and type, so a failed link can be traced to
            // its call.
            throw new RuntimeException(StringDecoderA.decode("", (byte) 14, 65) + name + StringDecoderE.decrypt("", (byte) 14, 66) + type.toString(), ex);
        }
    }

    /**
     * Sets running back to true before starting the core, so a disable followed by load reports
     * running again.
     */
    public void load() {
        this.running = loadFlag != 0;
        this.core2.start();
    }

    @Override
    public AntiBotLogger getLogSink() {
        return this.logSink;
    }

    @Override
    public AntiBotConstants getServer() {
        return this.core2;
    }

    // Fills the table of encrypted strings
    private static void initStrings() {
        try {
            // The unmixed seed is kept in cipherSeed2. The XOR below produces the value that is
            // split into key bytes.
            long seed = -3232880457433885173L;
            cipherSeed2 = seed;
            seed ^= 0x5070c6d4d04b7262L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop body runs once with step 0 and fills every one of the 16
            // slots.
            int count = 1;
            int step = 0;

            while (step < count) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = StringDecoderB.decrypt("", (byte) 60, 66);
                        encodedStrings[1] = StringDecoder1.unscramble("", (byte) 60, 68);
                        encodedStrings[2] = StringDecoder1.unscramble("", (byte) 60, 68);
                        encodedStrings[3] = AlgorithmStrings.unscramble("", (byte) 60, 68);
                        encodedStrings[4] = ErrorStrings.unscramble("", (byte) 60, 68);
                        encodedStrings[5] = ExceptionMessageDecoder.unpack("", (byte) 60, 67);
                        encodedStrings[6] = StringDecoderD3.unmask("", (byte) 60, 69);
                        encodedStrings[7] = StringDecoder1.decrypt("", (byte) 60, 66);
                        encodedStrings[8] = StringDecoderA.decrypt("", (byte) 60, 66);
                        encodedStrings[9] = CipherStrings.unmask("", (byte) 60, 69);
                        encodedStrings[10] = StringDecoderF.reveal("", (byte) 60, 70);
                        encodedStrings[11] = ConfigStrings.unmask("", (byte) 60, 69);
                        encodedStrings[12] = StringDecoderB.unmask("", (byte) 60, 69);
                        encodedStrings[13] = StringDecoderA.unpack("", (byte) 60, 67);
                        encodedStrings[14] = StringDecoderA2.unpack("", (byte) 60, 67);
                        encodedStrings[15] = StringDecoderK.reveal("", (byte) 60, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DescriptorDecoder.unpack("", (byte) 60, 67);
                        encodedStrings[1] = BaseDecryptorC.unscramble("", (byte) 60, 68);
                        encodedStrings[2] = StringDecoderF2.decode("", (byte) 60, 65);
                        encodedStrings[3] = StringDecoderA.unpack("", (byte) 60, 67);
                        encodedStrings[4] = StringDecoderD3.unscramble("", (byte) 60, 68);
                        encodedStrings[5] = StringDecoderB.unpack("", (byte) 60, 67);
                        encodedStrings[6] = ConfigStrings.unscramble("", (byte) 60, 68);
                        encodedStrings[7] = StringDecoderE3.reveal("", (byte) 60, 70);
                        encodedStrings[8] = StringDecoderE3.decrypt("", (byte) 60, 66);
                        encodedStrings[9] = ExceptionMessageDecoder.unmask("", (byte) 60, 69);
                        encodedStrings[10] = StringDecoderE2.unscramble("", (byte) 60, 68);
                        encodedStrings[11] = BaseDecryptorC.unmask("", (byte) 60, 69);
                        encodedStrings[12] = ConfigStrings.unpack("", (byte) 60, 67);
                        encodedStrings[13] = BlockDecryptor.reveal("", (byte) 60, 70);
                        encodedStrings[14] = StringDecoderC2.decrypt("", (byte) 60, 66);
                        encodedStrings[15] = StringDecoderA.unmask("", (byte) 60, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderC.unmask("", (byte) 60, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStrings.decode("", (byte) 60, 65);
                    }
                }

                ++step;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping it. Thrown from the static
            // initializer, a non-Error becomes ExceptionInInitializerError.
            throw rethrow(thrown);
        }

    }

    @Override
    public void reload() {
        // disableFlag is 0, so running goes false before the loader unloads the plugin.
        this.running = disableFlag != 0;
        PluginUnloader.unloadPlugin(this.loader);
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Returns whatever the reflective accessor returns, cast unchecked to a map of server name to
     * ServerInfo. Null is allowed.
     */
    @Nullable
    public Map<String, ServerInfo> getServers() {
        // zeroArgCount is 0, so the call passes no arguments, which matches the parameterless
        // lookup done at class initialization.
        return (Map) ReflectionUtil2.invokeChecked(serverMapMethod, this.getSettings(), new Object[zeroArgCount]);
    }

    protected void flush() {
        if (this.core2.hasCacheFlag()) {
            this.core2.getHandler().onFlush();
        }

    }

    protected void reset() {
        if (this.core2.hasCacheFlag()) {
            this.core2.getHandler().onReset();
        }

    }

    protected void stop() {
        if (this.core2.hasCacheFlag()) {
            this.core2.getHandler().onStop();
        }

    }

    /**
     * Returns the core's command dispatcher, as a BungeeChannelRegistrar.
     */
    @Override
    public PacketChannel getDescription() {
        return this.getCommandManager2();
    }

    @Override
    public ProxyFacade getConsole() {
        return this.bridge;
    }

    // Throws a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause. The
        // declared return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Each decodeStringN links its own call site once, in its own LinkageCell slot, then calls the
     * site's target with index and key. This one uses slot 0. A linkage error is cached, so every
     * later call rethrows it.
     */
    private static String decodeString0(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(0, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type. site checks this before the cell
            // is stored, and the cast to String here keeps that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that all sixteen decode stubs share. A failed lookup is
     * stored as a LinkageError and rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(1, MethodHandles.lookup().findStatic(BungeeAntiBotBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError before
                // caching, so get() can throw it unchecked.
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(1, null, BungeeAntiBotBootstrap.LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The bootstrap signature takes a Lookup, a name and a MethodType, and returns Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape every decode call site must have: an int index and a long key, returning String.
     */
    private static MethodType decodeType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeString0, using slot 2.
     */
    private static String decodeString1(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(2, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Same pattern, using slot 3. It supplies the message for the exception thrown in the static
     * block.
     */
    private static String decodeString2(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(3, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses slot 4. It supplies the file name for lookup case 0.
     */
    private static String decodeString3(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(4, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Uses slot 5 and gives the section whose keys are the server names.
     */
    private static String decodeString4(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(5, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6 supplies the text that goes before the server name in the key path.
     */
    private static String decodeString5(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(6, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7 supplies the text that follows the server name in the key path.
     */
    private static String decodeString6(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(7, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8 gives the separator used to split a host from its port.
     */
    private static String decodeString7(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(8, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9 gives the string returned when reading the servers fails.
     */
    private static String decodeString8(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(9, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10 gives the separator placed between entries.
     */
    private static String decodeString9(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(10, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 11 gives the placeholder written in place of masked addresses.
     */
    private static String decodeString10(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(11, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 12 gives the text placed between each host and its port.
     */
    private static String decodeString11(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(12, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 13 gives the list key read in lookup case 1.
     */
    private static String decodeString12(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(13, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 14 gives the file name read in lookup case 1.
     */
    private static String decodeString13(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(14, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 15 gives the field read from the first list entry.
     */
    private static String decodeString14(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(15, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 16, the last of the 17 cells, gives the separator for that field.
     */
    private static String decodeString15(int index, long key) {
        LinkageCell cell = BungeeAntiBotBootstrap.LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(16, BungeeAntiBotBootstrap.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BungeeAntiBotBootstrap.LinkageCell.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BungeeAntiBotBootstrap.LinkageCell.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each stored once with its linkage error if any
    private static final class LinkageCell {
        /**
         * 17 slots: slot 0 and slots 2 to 16 belong to decodeString0 to decodeString15, and slot 1
         * holds the shared bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(17);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win. A thread that loses a race gets the winner's
         * cell, so every caller of an index sees the same value or error.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A cell holds either a value or a LinkageError, never both. A cached error is thrown
         * again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested MethodType. The result is accepted only if it is a
         * CallSite whose target has exactly that type. Errors pass through unchanged, and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise the exception type is mapped to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and to
         * IncompatibleClassChangeError for any other type. The original exception, or its cause,
         * is kept as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Uses the same unchecked-cast trick as rethrow, so the decode stubs can throw anything
         * from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

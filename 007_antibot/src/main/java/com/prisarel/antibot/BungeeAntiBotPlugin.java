/*
 * Connects a BungeeCord loader to the plugin core and exposes the pieces that core needs through
 * the LoaderBootstrap, Forwarder and PluginBridge interfaces. The constructor builds an
 * AntiBotConstants core, a BungeeBridge listener holder and a logger adapter. Lifecycle calls
 * (load, enable, disable, init and the pause/resume/start/stop hooks) are forwarded to the core,
 * the four hooks only once core.isReady() is true. fetchValue reads two configuration files two
 * directory levels above the data folder and reduces them to an address list or a single port.
 * Text values come from siteStringN calls that link call sites once, cache them in
 * LinkageSite.cells, and invoke them with an (int, long) pair. The static initializer must set
 * every index, key and size field before initEncryptedStrings and the reflective servers-method
 * lookup run, because both read them.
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

public class BungeeAntiBotPlugin implements LoaderBootstrap,
        Forwarder, PluginBridge {

    /**
     * Package-private delegate that every lifecycle call, revision, author and settings lookup
     * ends at. Getters such as getCoreView and getSettings2 cast what it returns, so a differently
     * typed result fails with ClassCastException at the caller.
     */
    final AntiBotConstants core;
    private final BungeeLoader loader;
    /**
     * Receives this while core is still unassigned, because it is constructed first. The bridge's
     * constructor therefore sees a null core and must not read it.
     */
    private final BungeeBridge listeners;
    /**
     * Holds a JavaLoggerAdapter behind the AddressFilterRegistry type. getLogger returns this one
     * instance.
     */
    private final AddressFilterRegistry logger;

    /**
     * Set once in the static initializer. If no candidate name matches, class initialization
     * throws, so any constructed instance sees a non-null method.
     */
    private static Method proxyGetServersMethod;

    /**
     * The field initializer runs per instance, after the static block has assigned initialFlag.
     * load, onInit and disable later overwrite it from loadFlag, enableFlag and disableFlag, and
     * isEnabled reports whatever was written last.
     */
    private boolean enabledFlag = initialFlag != 0;

    public BungeeAntiBotPlugin(BungeeLoader loader, String revision,
            ModuleVerifier verifier) {
        this.loader = loader;
        this.listeners = new BungeeBridge(this);
        // The core gets the revision, the loader's version, the verifier and this plugin as its
        // bridge back to the proxy.
        this.core = new AntiBotConstants(revision,
                loader.getVersion(), verifier, this);
        // Wraps the loader's java.util.logging logger, so plugin log output goes through the
        // proxy's logger.
        logger = new JavaLoggerAdapter(loader.getLogger());
    }

    /**
     * The isReady guard means a pause that arrives before the core is ready is dropped and not
     * queued. onResume, onStart and onStop follow the same rule.
     */
    protected void onPause() {
        if (core.isReady()) {
            core.target().onPause();
        }
    }

    /**
     * Passes throwE straight to core.pick. The cast assumes pick returns a BotCoreView.
     */
    public BotCoreView getCoreView(boolean throwE) {
        return (BotCoreView) core.pick(throwE);
    }

    @Override
    public String toString() {
        return core.toString();
    }

    protected void onResume() {
        if (core.isReady()) {
            core.target().onResume();
        }
    }

    @Override
    public BotCoreHandle getCoreHandle(boolean throwE) {
        // Delegates to getCoreView, so both accessors return the same object for the same flag.
        return getCoreView(throwE);
    }

    @Override
    public String getRevision() {
        return core.revision;
    }

    @Override
    public String getAuthor() {
        // Returns the core's name field as the author.
        return core.name;
    }

    @Override
    public AntiBotConstants target() {
        return core;
    }

    /**
     * Reads values from the proxy configuration by id: 0 lists the configured server addresses,
     * 1 returns the port of the first entry.
     */
    @Override
    public Object fetchValue(int id) {
        // Any id other than 0 or 1 falls through to return null. Case 0 yields a String and case 1
        // yields a boxed Integer, so callers must cast by id.
        switch (id) {
            case 0: {
                // A HashMap keyed by the section key, so the order of entries in the built string
                // follows hash order, not file order.
                Map<String, InetSocketAddress> addresses = new HashMap<>();
                try {
                    // The file is resolved against the grandparent of the data folder. If either
                    // getParentFile call returns null, the NullPointerException lands in the catch
                    // below.
                    ConfigFile2 fileData2 = new ConfigFile2(
                            new File(getDataFolder().getParentFile().getParentFile(),
                                    siteString3(configFileNameIndex, configFileNameKeyA ^ configFileNameKeyB)));
                    // Each key of the section is looked up as prefix + key + suffix, which forms a
                    // per-entry path into the same file.
                    for (String key : fileData2.getKeys(siteString4(serverSectionIndex, serverSectionKey))) {
                        String res = fileData2.getString(siteString5(addressPrefixIndex & allBitsMaskA, addressPrefixKey) + key
                                + siteString6(addressSuffixIndex, addressSuffixKeyA ^ addressSuffixKeyB));
                        // Null or empty values are skipped, so those keys add nothing to the
                        // output.
                        if (res != null && !res.isEmpty()) {
                            // The value is split on the separator. The host always comes from
                            // parts[hostPartIndex], and a port is parsed only when the split gives
                            // more than portPartMinLength pieces; otherwise missingPortDefault is
                            // used. A non-numeric port falls back to portParseDefault through
                            // UnitFormatter.parseInt.
                            String[] parts = res.split(siteString7(hostPortSeparatorIndex & allBitsMaskB, hostPortSeparatorKey));
                            String host = parts[hostPartIndex];
                            int port = parts.length > portPartMinLength
                                    ? UnitFormatter.parseInt(parts[portPartIndex], Integer.valueOf(portParseDefault)).intValue()
                                    : missingPortDefault;
                            // The InetSocketAddress constructor tries to resolve the host and
                            // rejects ports outside 0 to 65535 with IllegalArgumentException. For
                            // example, a value with port 70000 ends in the catch, and the whole
                            // call returns the read-error string instead of a partial list.
                            addresses.put(key, new InetSocketAddress(host, port));
                        }
                    }
                } catch (Throwable ignore) {
                    return siteString8(readErrorIndex & allBitsMaskC, readErrorKey);
                }
                StringBuilder builder = new StringBuilder();
                for (InetSocketAddress address : addresses.values()) {
                    // non-zero when the address is replaced by a placeholder
                    int masked;
                    String address2;
                    // For a resolved address, the flag is publicAddressFlag only when the address
                    // is not loopback, not any-local, and matches none of the three IpRangeMatcher
                    // ranges; any match selects privateAddressFlag. Whether the address is then
                    // written or replaced depends only on whether the chosen flag is zero.
                    if (!address.isUnresolved()) {
                        InetAddress address1 = address.getAddress();
                        masked = !address1.isLoopbackAddress() && !address1.isAnyLocalAddress()
                                && !IpRangeMatcher.IPV4_RANGE.matches(address1)
                                && !IpRangeMatcher.IPV6_RANGE.matches(address1)
                                && !IpRangeMatcher.LOCAL_RANGE.matches(address1) ? publicAddressFlag : privateAddressFlag;
                        address2 = address1.getHostAddress();
                    } else {
                        masked = unresolvedFlag;
                        address2 = address.getHostName();
                        if (address2 == null) {
                            masked = nullHostValue;
                        } else {
                            try {
                                address2 = InetAddress.getByName(address2).getHostAddress();
                            } catch (UnknownHostException e) {
                                masked = unknownHostFlag;
                            }
                        }
                    }
                    // The separator goes before every entry except the first, so n entries produce
                    // n - 1 separators.
                    if (builder.length() > 0) {
                        builder.append(siteString9(listSeparatorIndex, listSeparatorKey));
                    }
                    // A nonzero flag writes the placeholder string in place of the host text. The
                    // port is appended either way.
                    if (masked != 0) {
                        builder.append(siteString10(maskedAddressIndex, maskedAddressKey));
                    } else {
                        builder.append(address2);
                    }
                    // Each entry ends with the port separator and the numeric port, for example
                    // host, separator, 25565.
                    builder.append(siteString11(portSeparatorIndex, portSeparatorKey));
                    builder.append(address.getPort());
                }
                // When no entry passed the filters, the builder is empty and the empty string is
                // returned, which is distinct from the read-error string.
                return builder.toString();
            }
            case 1:
                try {
                    // Case 1 reads a second file from the same grandparent directory.
                    ConfigFile2 fileData2 = new ConfigFile2(
                            new File(getDataFolder().getParentFile().getParentFile(),
                                    siteString13(portConfigNameIndex, portConfigNameKey)));
                    // The cast to Collection is checked here, but the element type is not checked
                    // until startMap is used; a wrong element type throws there and is caught
                    // below.
                    Collection<Map<String, String>> forced = (Collection<Map<String, String>>)
                            fileData2.getValue(siteString12(entryListIndex, entryListKey));
                    // A missing or empty list returns emptyCollectionValue without reading
                    // further.
                    if (forced == null || forced.isEmpty()) {
                        return emptyCollectionValue;
                    }
                    // Only the first element is used. Which element is first depends on the
                    // collection's iteration order.
                    Map<String, String> startMap = forced.iterator().next();
                    String res = startMap.get(siteString14(entryAddressIndex, entryAddressKeyA ^ entryAddressKeyB));
                    // A missing or empty address in that entry returns nullNameValue.
                    if (res == null || res.isEmpty()) {
                        return nullNameValue;
                    }
                    // Same split rule as case 0: the port comes from parts[portIndex] only when
                    // there are more than portLengthMin parts, with portParseFallback for
                    // unparsable text and missingPortValue when the port part is absent.
                    String[] parts = res.split(siteString15(entryAddressSeparatorIndex, entryAddressSeparatorKey));
                    return parts.length > portLengthMin
                            ? UnitFormatter.parseInt(parts[portIndex], Integer.valueOf(portParseFallback)).intValue()
                            : missingPortValue;
                } catch (Throwable ignore) {
                    // Any failure, such as a missing file or ClassCastException, returns
                    // portFailValue.
                    return portFailValue;
                }
        }
        return null;
    }

    public ProxyServer getProxy() {
        // Delegates to the loader each time. getServers uses this as the receiver of the
        // reflective call.
        return loader.getProxy();
    }

    /**
     * Enabling the plugin
     */
    public void enable() {
        // Delegates to the core without touching enabledFlag.
        core.enable();
    }

    /**
     * Loading the plugin
     */
    public void load() {
        // The flag is written before core.load, so code run during loading already sees the new
        // isEnabled value.
        enabledFlag = (loadFlag != 0);
        core.load();
    }

    @Override
    public File getDataFolder() {
        // fetchValue builds both configuration paths from this folder.
        return loader.getDataFolder();
    }

    @Override
    public Object getLoaderObject() {
        // Returns the same loader as getLoader, typed as Object for the interface.
        return getLoader();
    }

    public BungeeLoader getLoader() {
        return loader;
    }

    public BotSettings getSettings2() {
        // Casts the core's settings object. getStatistics returns this same instance under the
        // MessageCodec type.
        return (BotSettings) core.settings();
    }

    protected void onStart() {
        if (core.isReady()) {
            core.target().onStart();
        }
    }

    @Override
    public void onInit() {
        // The flag is updated before PluginUnloader.unload receives the loader.
        enabledFlag = (enableFlag != 0);
        PluginUnloader.unload(loader);
    }

    @Override
    public PlayerSession2 getListeners2() {
        // Returns the single BungeeBridge built in the constructor.
        return listeners;
    }

    @Override
    public boolean isEnabled() {
        return enabledFlag;
    }

    @Override
    public AddressFilterRegistry getLogger() {
        return logger;
    }

    @Override
    public MessageCodec getStatistics() {
        return getSettings2();
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        // Calls the reflectively found servers method on the current proxy with an empty argument
        // array of length noArgCount. The result is cast unchecked to a map and may be null, as
        // the annotation states.
        return (Map<String, ServerInfo>) ReflectionHelper.invoke(proxyGetServersMethod, getProxy(), new Object[noArgCount]);
    }

    protected ResourceLocation[] createStatisticsArray() {
        // A new array on each call, with all slots null. Its runtime type is AntiBotRule[], so
        // storing a ResourceLocation that is not an AntiBotRule throws ArrayStoreException.
        return new AntiBotRule[statisticsSize];
    }

    protected void onStop() {
        if (core.isReady()) {
            core.target().onStop();
        }
    }

    /**
     * Disabling the plugin
     */
    public void disable() {
        // The core shuts down first and the flag changes afterwards, so during shutdown isEnabled
        // still reports the previous value.
        core.shutdown();
        enabledFlag = (disableFlag != 0);
    }

    /**
     * encryptedStringCount sizes encryptedStrings and decryptCacheSize sizes decryptCache. Any
     * index passed to a must be below both lengths.
     */
    private static int encryptedStringCount;
    private static String[] encryptedStrings;
    private static String[] decryptCache;
    private static int decryptCacheSize;
    private static long desKeyBits;

    /**
     * Set only in the static block. The ...Index and ...Key fields below are consumed in pairs by
     * siteString calls, and fields named KeyA and KeyB are XORed together before the call.
     */
    private static int initialFlag;
    private static int disableFlag;
    private static int enableFlag;
    private static int loadFlag;
    private static int nullNameValue;
    private static int portLengthMin;
    private static int nullHostValue;
    private static int emptyCollectionValue;
    private static int statisticsSize;
    private static int noArgCount;
    private static int noParamCount;
    private static int noParamCountB;
    private static int portFailValue;
    private static int unresolvedFlag;

    private static int configFileNameIndex;
    private static long configFileNameKeyA;
    private static long configFileNameKeyB;
    private static int serverSectionIndex;
    private static long serverSectionKey;
    private static int addressPrefixIndex;
    private static int allBitsMaskA;
    private static long addressPrefixKey;
    private static int addressSuffixIndex;
    private static long addressSuffixKeyA;
    private static long addressSuffixKeyB;
    private static int hostPortSeparatorIndex;
    private static int allBitsMaskB;
    private static long hostPortSeparatorKey;
    private static int hostPartIndex;
    private static int portPartMinLength;
    private static int portPartIndex;
    private static int portParseDefault;
    private static int missingPortDefault;
    private static int readErrorIndex;
    private static int allBitsMaskC;
    private static long readErrorKey;
    private static int privateAddressFlag;
    private static int publicAddressFlag;
    private static int unknownHostFlag;
    private static int listSeparatorIndex;
    private static long listSeparatorKey;
    private static int maskedAddressIndex;
    private static long maskedAddressKey;
    private static int portSeparatorIndex;
    private static long portSeparatorKey;
    private static int portConfigNameIndex;
    private static long portConfigNameKey;
    private static int entryListIndex;
    private static long entryListKey;
    private static int entryAddressIndex;
    private static long entryAddressKeyA;
    private static long entryAddressKeyB;
    private static int entryAddressSeparatorIndex;
    private static long entryAddressSeparatorKey;
    private static int portIndex;
    private static int portParseFallback;
    private static int missingPortValue;
    private static int serversMethodNameIndex;
    private static long serversMethodNameKeyA;
    private static long serversMethodNameKeyB;
    private static int fallbackServersMethodNameIndex;
    private static long fallbackServersMethodNameKey;
    private static int missingMethodMessageIndex;
    private static long missingMethodMessageKeyA;
    private static long missingMethodMessageKeyB;

    /**
     * Builds an 8-byte key from a long in big-endian order and initialises a cipher, then fills
     * encryptedStrings from decoder calls. With tableCount 1, the loop takes the case 0 branch,
     * which writes indices 0 to 15, so encryptedStrings must hold at least 16 slots.
     */
    private static void initEncryptedStrings() {
        try {
            desKeyBits = 249726712441261745L;
            long desKey = desKeyBits ^ 0xFC3D7954460FF1F3L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte['\b'];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                // Byte i is (key << 8i) >>> 56, which isolates the i-th byte from the top. For
                // 0x0102030405060708 this yields 01, 02, and so on through 08.
                keyBytes[i1] = (byte) (int) (desKey << i1 * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte['\b']));
            int tableCount = 1;
            for (int i1 = 0; i1 < tableCount; i1++) {
                switch (i1) {
                    case 0: {
                        encryptedStrings[0] = ChatMessageTable.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[1] = CipherErrors.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[2] = StringCipherB.decodeEpsilon("", (byte) 77, 69);
                        encryptedStrings[3] = EncodedStringsK.decodeBeta("", (byte) 77, 66);
                        encryptedStrings[4] = EncodedStringTable10.decodeDelta("", (byte) 77, 68);
                        encryptedStrings[5] = EncodedStringsD.decodeEpsilon("", (byte) 77, 69);
                        encryptedStrings[6] = ChatMessageTable.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[7] = ChatMessageTable.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[8] = DescriptorDecoder3.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[9] = StringDecoderA.decodeDelta("", (byte) 77, 68);
                        encryptedStrings[10] = DescriptorStrings.decodeBeta("", (byte) 77, 66);
                        encryptedStrings[11] = EncodedStringTable2.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[12] = StringCipherB.decodeZeta("", (byte) 77, 70);
                        encryptedStrings[13] = EncodedStringsA.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[14] = EncodedStringTable13.decodeDelta("", (byte) 77, 68);
                        encryptedStrings[15] = StringCipherB.decodeAlpha("", (byte) 77, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorMessageDecoder.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[1] = DescriptorStrings.decodeEpsilon("", (byte) 77, 69);
                        encryptedStrings[2] = DescriptorDecoder3.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[3] = EncodedStringsF.decodeDelta("", (byte) 77, 68);
                        encryptedStrings[4] = ChatMessageTable.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[5] = DescriptorDecoder2.decodeEpsilon("", (byte) 77, 69);
                        encryptedStrings[6] = EncodedStringsF.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[7] = EncodedStringsA.decodeGamma("", (byte) 77, 67);
                        encryptedStrings[8] = EncodedStringTable4.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[9] = EncodedStringsK.decodeBeta("", (byte) 77, 66);
                        encryptedStrings[10] = EncodedStringTable4.decodeZeta("", (byte) 77, 70);
                        encryptedStrings[11] = ChatMessageTable.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[12] = StringCipherB.decodeAlpha("", (byte) 77, 65);
                        encryptedStrings[13] = DescriptorStrings.decodeEpsilon("", (byte) 77, 69);
                        encryptedStrings[14] = StringCipherI.decodeDelta("", (byte) 77, 68);
                        encryptedStrings[15] = EncodedStringTable13.decodeBeta("", (byte) 77, 66);
                        break;
                    }
                    case 2:
                        encryptedStrings[0] = EncodedStringTable2.decodeAlpha("", (byte) 77, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.decodeZeta("", (byte) 77, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged. Because this runs during class
            // initialization, any non-Error reaches callers wrapped in
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    // Resolved by name from bootstrapCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is seed ^ 0x5B ^ the fixed constant, packed into bytes the same way as in
        // initEncryptedStrings.
        long effectiveSeed = seed ^ 0x5BL;

        long desKey = effectiveSeed ^ 0xFC3D7954460FF1F3L;
        // Only the first call for an index decrypts; later calls return the cached string.
        // Concurrent first calls may both decrypt, and the last write wins.
        if (decryptCache[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures to obtain the cipher or key factory are wrapped here. Key, padding
                // and block-size failures propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoderA.decodeDelta("", (byte) 95, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8.
            decryptCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    static {
        // Int shifts use only the low five bits of the count and long shifts the low six. For
        // example, >>> 189 shifts by 189 & 31 = 29. Also, ~n + 1 equals -n, so << ~140 + 1 is <<
        // -140.
        initialFlag = 536870912 >>> 189 | 536870912 << -189;
        loadFlag = Integer.reverse(Integer.MIN_VALUE);
        disableFlag = Integer.reverse(0);
        statisticsSize = (0 >>> 3 | 0 << -3) & ~0;
        enableFlag = Integer.reverse(0);
        configFileNameIndex = 0 >>> 168 | 0 << -168;
        configFileNameKeyA = Long.reverse(-8254183817339932992L);
        configFileNameKeyB = Long.reverse(-2738188573441261568L);
        serverSectionIndex = (1073741824 >>> 126 | 1073741824 << -126) & ~0;
        serverSectionKey = Long.reverse(6301450178321510080L);
        addressPrefixIndex = (8192 >>> 140 | 8192 << ~140 + 1) & ~0;
        allBitsMaskA = -1 >>> 206 | -1 << -206;
        addressPrefixKey = Long.reverse(6301450178321510080L);
        addressSuffixIndex = (96 >>> 133 | 96 << -133) & ~0;
        addressSuffixKeyA = Long.reverse(-8254183817339932992L);
        addressSuffixKeyB = Long.reverse(-2738188573441261568L);
        hostPortSeparatorIndex = Integer.reverse(536870912);
        allBitsMaskB = (-1 >>> 174 | -1 << -174) & ~0;
        hostPortSeparatorKey = Long.reverse(6301450178321510080L);
        hostPartIndex = Integer.reverse(0);
        portPartMinLength = Integer.reverse(Integer.MIN_VALUE);
        portPartIndex = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1) & ~0;
        portParseDefault = 0 >>> 13 | 0 << ~13 + 1;
        missingPortDefault = Integer.reverse(0);
        readErrorIndex = Integer.reverse(-1610612736);
        allBitsMaskC = Integer.reverse(-1);
        readErrorKey = Long.reverse(6301450178321510080L);
        privateAddressFlag = Integer.reverse(Integer.MIN_VALUE);
        publicAddressFlag = Integer.reverse(0);
        unresolvedFlag = Integer.reverse(0);
        nullHostValue = 16777216 >>> 216 | 16777216 << -216;
        unknownHostFlag = Integer.reverse(Integer.MIN_VALUE);
        listSeparatorIndex = Integer.reverse(1610612736);
        listSeparatorKey = Long.reverse(6301450178321510080L);
        maskedAddressIndex = (224 >>> 69 | 224 << -69) & ~0;
        maskedAddressKey = Long.reverse(6301450178321510080L);
        portSeparatorIndex = Integer.reverse(268435456);
        portSeparatorKey = Long.reverse(6301450178321510080L);
        portConfigNameIndex = Integer.reverse(-1879048192);
        portConfigNameKey = Long.reverse(6301450178321510080L);
        entryListIndex = (163840 >>> 110 | 163840 << -110) & ~0;
        entryListKey = Long.reverse(6301450178321510080L);
        emptyCollectionValue = (0 >>> 61 | 0 << ~61 + 1) & ~0;
        entryAddressIndex = Integer.reverse(-805306368);
        entryAddressKeyA = Long.reverse(-8254183817339932992L);
        entryAddressKeyB = Long.reverse(-2738188573441261568L);
        nullNameValue = Integer.reverse(0);
        entryAddressSeparatorIndex = 3145728 >>> 18 | 3145728 << ~18 + 1;
        entryAddressSeparatorKey = Long.reverse(6301450178321510080L);
        portLengthMin = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
        portIndex = Integer.reverse(Integer.MIN_VALUE);
        portParseFallback = 0 >>> 22 | 0 << ~22 + 1;
        missingPortValue = 0 >>> 14 | 0 << ~14 + 1;
        portFailValue = (0 >>> 69 | 0 << -69) & ~0;
        noArgCount = Integer.reverse(0);
        decryptCacheSize = 8388608 >>> 179 | 8388608 << -179;
        encryptedStringCount = 4 >>> 158 | 4 << -158;
        serversMethodNameIndex = Integer.reverse(-1342177280);
        serversMethodNameKeyA = Long.reverse(-8254183817339932992L);
        serversMethodNameKeyB = Long.reverse(-2738188573441261568L);
        noParamCount = Integer.reverse(0);
        fallbackServersMethodNameIndex = Integer.reverse(1879048192);
        fallbackServersMethodNameKey = Long.reverse(6301450178321510080L);
        noParamCountB = 0 >>> 214 | 0 << ~214 + 1;
        missingMethodMessageIndex = Integer.reverse(-268435456);
        missingMethodMessageKeyA = Long.reverse(-8254183817339932992L);
        missingMethodMessageKeyB = Long.reverse(-2738188573441261568L);
        // Both arrays are created after their sizes are set and before initEncryptedStrings writes
        // into encryptedStrings. Moving these lines below that call would cause a
        // NullPointerException.
        decryptCache = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedStringCount];

        initEncryptedStrings();

        // Tries a first method name and then a fallback, both with no parameters. If neither is
        // found, the IllegalArgumentException fails class initialization, and no instance can be
        // created afterwards.
        proxyGetServersMethod = ReflectionHelper.findMethod(ProxyServer.class, siteString0(serversMethodNameIndex, serversMethodNameKeyA ^ serversMethodNameKeyB), new Class[noParamCount]);
        if (proxyGetServersMethod == null) {
            proxyGetServersMethod = ReflectionHelper.findMethod(ProxyServer.class, siteString1(fallbackServersMethodNameIndex, fallbackServersMethodNameKey), new Class[noParamCountB]);
        }
        if (proxyGetServersMethod == null) {
            throw new IllegalArgumentException(siteString2(missingMethodMessageIndex, missingMethodMessageKeyA ^ missingMethodMessageKeyB));
        }
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions pass without wrapping. The declared
     * return type lets callers write throw rethrow(t), which the compiler accepts as a terminating
     * statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Looks up a static method of this class by a byte-array name and a descriptor decoded at run
     * time, then adapts it with asType to the requested type and wraps it in a MutableCallSite.
     * Failures become a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return (Object)new MutableCallSite(lookup.findStatic(BungeeAntiBotPlugin.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrors.decodeZeta("", (byte)24, 70), (ClassLoader)BungeeAntiBotPlugin.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(StringCipherI.decodeZeta("", (byte)24, 70) + s + LinkMessageDecoder.decodeGamma("", (byte)24, 67) + methodType.toString(), ex);
        }
    }

    private static String siteString0(final int n, final long n2) {
        // Slot 0 of cells. Slots are assigned as siteString0 to 0, lookupHandle to 1, and
        // siteString1 through siteString15 to 2 through 16, which is why cells has 17 entries.
        LinkageSite linkageSite = LinkageSite.cells.get(0);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(0, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // A linkage failure is stored permanently, so every later call rethrows the same
                // error through get() without retrying.
                linkageSite = LinkageSite.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type. Changing the cast or the
            // argument types throws WrongMethodTypeException.
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw, unchanged.
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1. A reflective lookup failure is converted by failure
     * into a LinkageError and stored there.
     */
    private static MethodHandle lookupHandle() {
        LinkageSite linkageSite = LinkageSite.cells.get(1);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(1, (Object)MethodHandles.lookup().findStatic(BungeeAntiBotPlugin.class, "", lookupType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                linkageSite = LinkageSite.keep(1, null, LinkageSite.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageSite.get();
    }

    /**
     * Builds the (Lookup, String, MethodType) to Object shape, which is the same parameter and
     * return shape as bootstrapCallSite.
     */
    private static MethodType lookupType() {
        final Class<?>[] array = (Class<?>[])new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Builds the (int, long) to String shape shared by every siteString method and by a.
     * LinkageSite.site checks the linked target against this type.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] array = (Class<?>[])new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Slot 2. Used in the static block for the fallback servers-method name.
     */
    private static String siteString1(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(2);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(2, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 3. Used for the message thrown when neither servers method is found.
     */
    private static String siteString2(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(3);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(3, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 4. Used for the first configuration file name in fetchValue case 0.
     */
    private static String siteString3(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(4);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(4, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 5. Used for the section whose keys case 0 walks.
     */
    private static String siteString4(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(5);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(5, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 6. Used for the prefix placed before each key.
     */
    private static String siteString5(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(6);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(6, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 7. Used for the suffix placed after each key.
     */
    private static String siteString6(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(7);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(7, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 8. Used for the separator that splits host from port in case 0.
     */
    private static String siteString7(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(8);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(8, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 9. Used for the string case 0 returns when reading fails.
     */
    private static String siteString8(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(9);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(9, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 10. Used for the separator between entries in the result.
     */
    private static String siteString9(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(10);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(10, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 11. Used for the placeholder written when the address flag is nonzero.
     */
    private static String siteString10(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(11);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(11, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 12. Used for the separator written before each port.
     */
    private static String siteString11(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(12);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(12, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 13. Used for the key of the entry list in case 1.
     */
    private static String siteString12(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(13);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(13, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 14. Used for the second configuration file name in case 1.
     */
    private static String siteString13(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(14);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(14, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 15. Used for the map key read from the first entry in case 1.
     */
    private static String siteString14(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(15);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(15, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Slot 16, the last slot. Used for the separator applied to that entry's value.
     */
    private static String siteString15(final int n, final long n2) {
        LinkageSite linkageSite = LinkageSite.cells.get(16);
        if (linkageSite == null) {
            try {
                linkageSite = LinkageSite.keep(16, LinkageSite.site(lookupHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageSite = LinkageSite.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageSite.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageSite.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot of cells.
     */
    private static final class LinkageSite
    {
        static final AtomicReferenceArray<LinkageSite> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<>(17);
        }
        
        LinkageSite(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot, and the method returns whatever
         * the slot holds. Racing threads therefore share one instance, and a later failure never
         * replaces an earlier success.
         */
        static LinkageSite keep(final int n, final Object o, final LinkageError linkageError) {
            LinkageSite.cells.compareAndSet(n, (LinkageSite)null, new LinkageSite(o, linkageError));
            return (LinkageSite)LinkageSite.cells.get(n);
        }

        /**
         * Throws the stored error on every call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle and accepts the result only if it is a CallSite whose
         * target type equals array[2], the requested type. Other results raise ClassCastException
         * or WrongMethodTypeException, which are wrapped in BootstrapMethodError; Errors pass
         * through unwrapped.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle with at least two parameters whose first is Lookup. It invokes the
         * handle and passes the result through MethodHandles.identity for the class in array[2],
         * which checks the result against that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it maps the
         * exception kind: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, anything else to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used by every siteString method.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}

/*
 * Base class that ties a BungeeCord plugin's lifecycle to a CallSiteStrings core and serves proxy
 * data through the PluginFacade and Forwarder interfaces. The constructor builds a ProxyAdapter
 * bridge, the core and a logger wrapper. enable, load, disable and reload hand off to the core or
 * to PluginUnloader and set the enabled flag that isReady reports. getOption reads the proxy's own
 * configuration two directories above the data folder and returns either a summary of backend
 * server addresses or a number taken from the first listener. String constants are kept encrypted
 * in a static table and decrypted with a DES key on first use through lazily linked call sites;
 * the static initializer fills that table, then resolves the ProxyServer method that getServers
 * invokes.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

public abstract class Plugin2 implements LoaderBootstrap, PluginFacade, Forwarder {

    // Obfuscated constants: string table indices, key parts and result values.
    private static int initialState = Integer.reverse(Integer.MIN_VALUE);
    /**
     * loadedState, disabledState and reloadState are each compared with zero to give the value
     * that load, disable and reload store in enabled; the static block assigns all three.
     */
    private static int loadedState;
    private static int disabledState;
    private static int reloadState;
    /**
     * Each *Index field picks a slot in the string tables, and each *Key, XORed with its *Mask
     * where one exists, is the long passed with that index to a linkedString call; the pairs must
     * stay matched to the table slots they select.
     */
    private static int serversFileIndex;
    private static long serversFileKey;
    private static long serversFileMask;
    private static int serversPathIndex;
    private static int serversPathMask;
    private static long serversPathKey;
    private static int serverEntryPrefixIndex;
    private static long serverEntryPrefixKey;
    private static long serverEntryPrefixMask;
    private static int serverEntrySuffixIndex;
    private static long serverEntrySuffixKey;
    private static long serverEntrySuffixMask;
    private static int addressSeparatorIndex;
    private static long addressSeparatorKey;
    /**
     * hostPart and portPart index the pieces of a split server address; a port is read only when
     * the split yields more than minAddressParts pieces, otherwise missingPort is used.
     */
    private static int hostPart;
    private static int minAddressParts;
    private static int portPart;
    private static int defaultPort;
    private static int missingPort;
    private static int serversErrorIndex;
    private static long serversErrorKey;
    private static long serversErrorMask;
    /**
     * Classification codes for getOption key 0: a code of zero keeps the resolved host in the
     * output, and any other code replaces the host with the masked-host string.
     */
    private static int localAddressFlag;
    private static int publicAddressFlag;
    private static int unresolvedFlag;
    private static int missingHostFlag;
    private static int unknownHostFlag;
    private static int entryDelimiterIndex;
    private static long entryDelimiterKey;
    private static long entryDelimiterMask;
    private static int maskedHostIndex;
    private static int maskedHostMask;
    private static long maskedHostKey;
    private static int portSeparatorIndex;
    private static long portSeparatorKey;
    private static long portSeparatorMask;
    private static int listenersFileIndex;
    private static long listenersFileKey;
    private static long listenersFileMask;
    private static int listenersPathIndex;
    private static int listenersPathMask;
    private static long listenersPathKey;
    /**
     * noListenersResult, emptyFieldResult, missingPartResult and listenersErrorResult are the
     * fallback values getOption key 1 returns for each failure path, so a caller can tell the
     * cases apart only if these values differ.
     */
    private static int noListenersResult;
    private static int listenerFieldIndex;
    private static int listenerFieldMask;
    private static long listenerFieldKey;
    private static int emptyFieldResult;
    private static int fieldSeparatorIndex;
    private static long fieldSeparatorKey;
    private static int minFieldParts;
    private static int fieldPart;
    private static int defaultFieldValue;
    private static int missingPartResult;
    private static int listenersErrorResult;
    /**
     * Length of the empty argument array passed when getServers invokes proxyMethod.
     */
    private static int invokeArgCount;
    /**
     * Lengths of decodedCache and encryptedStrings; every index used with a() must be below both
     * lengths or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static int decodedCacheSize;
    private static int encryptedCount;
    /**
     * Name slots and parameter counts for the primary and fallback ProxyServer method lookups,
     * plus the slot of the message thrown when neither lookup resolves.
     */
    private static int methodNameIndex;
    private static long methodNameKey;
    private static int methodParamCount;
    private static int fallbackMethodIndex;
    private static long fallbackMethodKey;
    private static long fallbackMethodMask;
    private static int fallbackParamCount;
    private static int missingMethodIndex;
    private static long missingMethodKey;
    /**
     * Set inside close() and XORed with a fixed constant to form the 64-bit value that becomes the
     * eight DES key bytes.
     */
    private static long keySeed;

    /**
     * Built in the constructor from the plugin version, the loader's version, the config and this
     * instance; getVersion and getName2 read its fields directly.
     */
    final CallSiteStrings core;
    /**
     * Starts from initialState compared with zero; load, disable and reload each overwrite it, and
     * isReady returns it.
     */
    private boolean enabled = initialState != 0;
    private final BungeeLoader loader;
    private final ProxyAdapter bridge;
    private final AntiBotLogger logger;

    /**
     * decodedCache holds plaintext by slot and is filled lazily by a(); encryptedStrings holds the
     * Base64 ciphertext that close() stores before anything reads it.
     */
    private static String[] decodedCache, encryptedStrings;
    /**
     * Resolved once in the static initializer; if neither lookup resolves it, class initialization
     * fails, so a loaded class always has a non-null value here.
     */
    private static Method proxyMethod;

    public Plugin2(BungeeLoader loader, String version, PluginConfig pluginConfig) {
        this.loader = loader;
        // The adapter gets this before core and logger are assigned, so anything it reads from
        // this during its own construction sees those fields as null.
        this.bridge = new ProxyAdapter(this);
        this.core = new CallSiteStrings(
                version,
                loader.getVersion(),
                pluginConfig,
                this
        );
        this.logger = new LoggerAdapter(loader.getLogger());
    }

    public void enable() {
        // Only runs the core's check; the enabled flag is left as it was.
        core.runCheck();
    }

    public void load() {
        // The flag is set before start2 runs, so code started by start2 that calls isReady already
        // sees the new value.
        this.enabled = loadedState != 0;
        core.start2();
    }

    public void disable() {
        // The core is shut down before the flag changes, so isReady still reports the old state
        // while shutdown is running.
        core.shutdown();
        this.enabled = disabledState != 0;
    }

    @Override
    public String toString() {
        return core.toString();
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        Map<String, ServerInfo> servers;
        // Invokes proxyMethod on the current proxy through ReflectionHelper.a; the unchecked cast
        // means a map of another type fails only when its entries are used.
        servers = (Map<String, ServerInfo>) ReflectionHelper.a(proxyMethod, getProxy(), new Object[invokeArgCount]);
        return servers;
    }

    protected void refreshServers() {
        // Only delegates in custom mode, and the returned servers are discarded.
        if (core.isCustomMode()) {
            core.getCore().getServers();
        }
    }

    protected abstract DataFileSource[] getAdapters();

    public BungeeLoader getLoader() {
        return loader;
    }

    protected void onBootstrap() {
        if (core.isCustomMode()) {
            core.getCore().onBootstrap();
        }
    }

    public ProxyServer getProxy() {
        return loader.getProxy();
    }

    @Override
    public CallSiteStrings getCore() {
        return core;
    }

    @Override
    public Object getOption(int key) {
        switch (key) {
            case 0: {
                Map<String, InetSocketAddress> servers = new HashMap<>();
                try {
                    // The file sits two directories above the plugin data folder, and its name
                    // comes from an encrypted slot.
                    ConfigOptions config = new ConfigOptions(new File(getDataFile().getParentFile().getParentFile(),
                            linkedString3(serversFileIndex, serversFileKey ^ serversFileMask)));
                    // Every server name under the configured path becomes a lookup key made of
                    // prefix + name + suffix, which is read back as an address string.
                    for (String server : config.a(linkedString4(serversPathIndex & serversPathMask, serversPathKey))) {
                        String serverString = config.b(linkedString5(serverEntryPrefixIndex, serverEntryPrefixKey ^ serverEntryPrefixMask)
                                + server + linkedString6(serverEntrySuffixIndex, serverEntrySuffixKey ^ serverEntrySuffixMask));
                        // Entries with no address are skipped rather than treated as errors, so
                        // they are simply missing from the summary.
                        if (serverString == null || serverString.isEmpty()) {
                            continue;
                        }
                        // The first piece is the host; with fewer pieces than the threshold the
                        // port falls back to missingPort, and otherwise StringDecryptor.a converts
                        // the port piece, receiving defaultPort as its fallback argument.
                        String[] splitServer = serverString.split(linkedString7(addressSeparatorIndex, addressSeparatorKey));
                        String host = splitServer[hostPart];
                        int port = splitServer.length > minAddressParts
                                ? StringDecryptor.a(splitServer[portPart], Integer.valueOf(defaultPort)).intValue()
                                : missingPort;
                        // Repeated names overwrite the earlier entry. The InetSocketAddress
                        // constructor tries to resolve the host and throws
                        // IllegalArgumentException for a port outside 0 to 65535; the catch below
                        // then discards every entry collected so far.
                        servers.put(server, new InetSocketAddress(host, port));
                    }
                } catch (Throwable ignored) {
                    // Any failure while reading or parsing, including a missing file, returns a
                    // single error string instead of a partial list.
                    return linkedString8(serversErrorIndex, serversErrorKey ^ serversErrorMask);
                }
                // Second pass: each address becomes "host-or-mask, separator, port", and the
                // results are joined with the entry delimiter in HashMap iteration order, which is
                // unspecified.
                StringBuilder servers2 = new StringBuilder();
                for (InetSocketAddress serverAddress : servers.values()) {
                    int serverIp;
                    String host;
                    if (!serverAddress.isUnresolved()) {
                        InetAddress address = serverAddress.getAddress();
                        // A resolved address counts as local when it is loopback, the wildcard
                        // address, or matched by any of the three HostEntry matchers; otherwise it
                        // gets the public code.
                        serverIp = !address.isLoopbackAddress()
                                && !address.isAnyLocalAddress()
                                && !HostEntry.MATCHER_A.matches(address)
                                && !HostEntry.MATCHER_B.matches(address)
                                && !HostEntry.MATCHER_C.matches(address)
                                ? publicAddressFlag : localAddressFlag;
                        host = address.getHostAddress();
                    } else {
                        // Unresolved addresses are looked up again by name. A null name gets
                        // missingHostFlag. A failed lookup gets unknownHostFlag and keeps the raw
                        // name in host, but a nonzero flag hides that name anyway.
                        serverIp = unresolvedFlag;
                        host = serverAddress.getHostName();
                        if (host == null) {
                            serverIp = missingHostFlag;
                        } else {
                            try {
                                host = InetAddress.getByName(host).getHostAddress();
                            } catch (UnknownHostException ex) {
                                serverIp = unknownHostFlag;
                            }
                        }
                    }
                    // The delimiter goes only before entries after the first, so three servers
                    // give "a<d>b<d>c" and an empty map gives an empty string.
                    if (servers2.length() > 0) {
                        servers2.append(linkedString9(entryDelimiterIndex, entryDelimiterKey ^ entryDelimiterMask));
                    }
                    // With a nonzero code the host is replaced by a fixed string, but the port is
                    // still appended.
                    if (serverIp != 0) {
                        servers2.append(linkedString10(maskedHostIndex & maskedHostMask, maskedHostKey));
                    } else {
                        servers2.append(host);
                    }
                    servers2.append(linkedString11(portSeparatorIndex, portSeparatorKey ^ portSeparatorMask));
                    servers2.append(serverAddress.getPort());
                }
                return servers2.toString();
            }
            case 1: {
                try {
                    ConfigOptions module = new ConfigOptions(new File(getDataFile().getParentFile().getParentFile(),
                            linkedString13(listenersFileIndex, listenersFileKey ^ listenersFileMask)));
                    // Reads the listener list as a collection of maps; a value of another shape
                    // fails on the cast or on get and lands in the catch below.
                    Collection<Map<String, Object>> listeners = (Collection) module.d(linkedString12(listenersPathIndex & listenersPathMask, listenersPathKey));
                    if (listeners == null || listeners.isEmpty()) {
                        return noListenersResult;
                    }
                    // Only the first listener in iteration order is inspected; a non-String value
                    // throws ClassCastException, which the catch turns into listenersErrorResult.
                    String supported = (String) listeners.iterator().next().get(linkedString14(listenerFieldIndex & listenerFieldMask, listenerFieldKey));
                    if (supported == null || supported.isEmpty()) {
                        return emptyFieldResult;
                    }
                    // Splits the field and converts the piece at fieldPart only when there are
                    // more pieces than minFieldParts; with fewer, missingPartResult is returned.
                    String[] supportedVersions = supported.split(linkedString15(fieldSeparatorIndex, fieldSeparatorKey));
                    return supportedVersions.length > minFieldParts
                            ? StringDecryptor.a(supportedVersions[fieldPart], Integer.valueOf(defaultFieldValue)).intValue()
                            : missingPartResult;
                } catch (Throwable ignored) {
                    return listenersErrorResult;
                }
            }
            default:
                // Keys other than 0 and 1 return null, so callers must check for null.
                return null;
        }
    }

    @Override
    public TaskScheduler setEnabled(boolean enabled) {
        // The enabled flag is not changed; the argument is passed to the core's task selection and
        // the result is returned cast to BungeeScheduler.
        return resolveSettings(enabled);
    }

    @Override
    public ConnectionController getScheduler() {
        // Returns the ProxyAdapter built in the constructor, so every call gets the same instance.
        return bridge;
    }

    @Override
    public File getDataFile() {
        // The data folder is the anchor for both configuration paths in getOption.
        return loader.getDataFolder();
    }

    @Override
    public JsonFrameCodec getLogger() {
        // Returns the same session object as getBungeeCore, typed through the interface.
        return getBungeeCore();
    }

    @Override
    public String getVersion() {
        return core.version;
    }

    protected void onPluginStop() {
        // Like the other lifecycle hooks, this forwards only in custom mode and does nothing
        // otherwise.
        if (core.isCustomMode()) {
            core.getCore().onPluginStop();
        }
    }

    public ChannelListener getBungeeCore() {
        // The cast throws ClassCastException if the core's session is not a ChannelListener.
        return (ChannelListener) core.getSession();
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public String getName2() {
        return core.name;
    }

    @Override
    public void reload() {
        // The flag changes before the loader is unloaded, so isReady reflects the reload even if
        // unloading throws.
        this.enabled = reloadState != 0;
        PluginUnloader.unload(loader);
    }

    protected void onShutdown() {
        if (core.isCustomMode()) {
            core.getCore().onShutdown();
        }
    }

    @Override
    public Object getPlugin() {
        return getLoader();
    }

    public BungeeScheduler resolveSettings(boolean player) {
        // The boolean is passed straight to selectTasks; a result of another type throws
        // ClassCastException here.
        return (BungeeScheduler) core.selectTasks(player);
    }

    @Override
    public AntiBotLogger getSettings() {
        return logger;
    }

    static {
        // Order matters: constants first, then the two arrays, then close() to fill the ciphertext
        // table, and only then the method lookups, which decrypt their names from that table.
        loadedState = Integer.reverse(Integer.MIN_VALUE);
        disabledState = Integer.reverse(0);
        reloadState = Integer.reverse(0);
        serversFileIndex = (0 >>> 114 | 0 << -114) & ~0;
        serversFileKey = Long.reverse(6659276258544020605L);
        serversFileMask = Long.reverse(6052837899185946624L);
        serversPathIndex = Integer.reverse(Integer.MIN_VALUE);
        serversPathMask = -1 >>> 169 | -1 << -169;
        serversPathKey = Long.reverse(606438359358073981L);
        serverEntryPrefixIndex = 67108864 >>> 121 | 67108864 << -121;
        serverEntryPrefixKey = Long.reverse(6659276258544020605L);
        serverEntryPrefixMask = Long.reverse(6052837899185946624L);
        serverEntrySuffixIndex = (1572864 >>> 211 | 1572864 << ~211 + 1) & ~0;
        serverEntrySuffixKey = Long.reverse(6659276258544020605L);
        serverEntrySuffixMask = Long.reverse(6052837899185946624L);
        addressSeparatorIndex = 16 >>> 98 | 16 << ~98 + 1;
        addressSeparatorKey = Long.reverse(606438359358073981L);
        hostPart = Integer.reverse(0);
        minAddressParts = Integer.reverse(Integer.MIN_VALUE);
        portPart = 2 >>> 225 | 2 << -225;
        defaultPort = 0 >>> 14 | 0 << -14;
        missingPort = Integer.reverse(0);
        serversErrorIndex = 10 >>> 161 | 10 << -161;
        serversErrorKey = Long.reverse(6659276258544020605L);
        serversErrorMask = Long.reverse(6052837899185946624L);
        localAddressFlag = (524288 >>> 19 | 524288 << ~19 + 1) & ~0;
        publicAddressFlag = Integer.reverse(0);
        unresolvedFlag = Integer.reverse(0);
        missingHostFlag = Integer.reverse(Integer.MIN_VALUE);
        unknownHostFlag = Integer.reverse(Integer.MIN_VALUE);
        entryDelimiterIndex = Integer.reverse(1610612736);
        entryDelimiterKey = Long.reverse(6659276258544020605L);
        entryDelimiterMask = Long.reverse(6052837899185946624L);
        maskedHostIndex = Integer.reverse(-536870912);
        maskedHostMask = Integer.reverse(-1);
        maskedHostKey = Long.reverse(606438359358073981L);
        portSeparatorIndex = Integer.reverse(268435456);
        portSeparatorKey = Long.reverse(6659276258544020605L);
        portSeparatorMask = Long.reverse(6052837899185946624L);
        listenersFileIndex = Integer.reverse(-1879048192);
        listenersFileKey = Long.reverse(6659276258544020605L);
        listenersFileMask = Long.reverse(6052837899185946624L);
        listenersPathIndex = (80 >>> 131 | 80 << -131) & ~0;
        listenersPathMask = Integer.reverse(-1);
        listenersPathKey = Long.reverse(606438359358073981L);
        noListenersResult = (0 >>> 0 | 0 << ~0 + 1) & ~0;
        listenerFieldIndex = Integer.reverse(-805306368);
        listenerFieldMask = (-1 >>> 75 | -1 << -75) & ~0;
        listenerFieldKey = Long.reverse(606438359358073981L);
        emptyFieldResult = 0 >>> 197 | 0 << -197;
        fieldSeparatorIndex = 196608 >>> 46 | 196608 << -46;
        fieldSeparatorKey = Long.reverse(606438359358073981L);
        minFieldParts = Integer.reverse(Integer.MIN_VALUE);
        fieldPart = (2097152 >>> 181 | 2097152 << ~181 + 1) & ~0;
        defaultFieldValue = Integer.reverse(0);
        missingPartResult = Integer.reverse(0);
        listenersErrorResult = 0 >>> 92 | 0 << -92;
        invokeArgCount = Integer.reverse(0);
        decodedCacheSize = Integer.reverse(134217728);
        encryptedCount = 536870912 >>> 121 | 536870912 << ~121 + 1;
        methodNameIndex = Integer.reverse(-1342177280);
        methodNameKey = Long.reverse(606438359358073981L);
        methodParamCount = (0 >>> 44 | 0 << ~44 + 1) & ~0;
        fallbackMethodIndex = Integer.reverse(1879048192);
        fallbackMethodKey = Long.reverse(6659276258544020605L);
        fallbackMethodMask = Long.reverse(6052837899185946624L);
        fallbackParamCount = Integer.reverse(0);
        missingMethodIndex = (125829120 >>> 87 | 125829120 << ~87 + 1) & ~0;
        missingMethodKey = Long.reverse(606438359358073981L);
        // Both arrays must exist before close() writes to encryptedStrings and before any a() call
        // reads decodedCache.
        decodedCache = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedCount];
        close();
        // If the primary name does not resolve, a second name is tried, and failure of both throws
        // from the static initializer, so the JVM reports ExceptionInInitializerError and the
        // class cannot be used.
        proxyMethod = ReflectionHelper.a(ProxyServer.class, linkedString0(methodNameIndex, methodNameKey), new Class[methodParamCount]);
        if (proxyMethod == null) {
            proxyMethod = ReflectionHelper.a(ProxyServer.class, linkedString1(fallbackMethodIndex, fallbackMethodKey ^ fallbackMethodMask), new Class[fallbackParamCount]);
        }
        if (proxyMethod == null) {
            throw new IllegalArgumentException(linkedString2(missingMethodIndex, missingMethodKey));
        }
    }

    // Prepares the DES cipher and fills the encrypted string table.
    private static void close() {
        try {
            keySeed = -4740410441950210502L;
            // The key is a 64-bit value split big-endian into eight bytes; for example
            // 0x0102030405060708 gives bytes 01, 02, …, 08, since byte i keeps bits 63-8i down to
            // 56-8i after the left shift.
            long keyValue = keySeed ^ 0xd8b881b2c60e5117L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // The cipher runs in decrypt mode with an all-zero eight-byte IV; the same key
            // derivation and IV are used in a().
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = LiteralDecoder.D("", (byte) 104, 68);
                        encryptedStrings[1] = TextDecoder.D("", (byte) 104, 68);
                        encryptedStrings[2] = StringTable.C("", (byte) 104, 67);
                        encryptedStrings[3] = CharMapper.D("", (byte) 104, 68);
                        encryptedStrings[4] = SymbolDecoder.A("", (byte) 104, 65);
                        encryptedStrings[5] = SymbolDecoder.A("", (byte) 104, 65);
                        encryptedStrings[6] = ByteTextReader.F("", (byte) 104, 70);
                        encryptedStrings[7] = MaskedText.E("", (byte) 104, 69);
                        encryptedStrings[8] = ShiftDecoder.F("", (byte) 104, 70);
                        encryptedStrings[9] = TextDecoder.D("", (byte) 104, 68);
                        encryptedStrings[10] = XorText.A("", (byte) 104, 65);
                        encryptedStrings[11] = StringTable.A("", (byte) 104, 65);
                        encryptedStrings[12] = KeyedText.B("", (byte) 104, 66);
                        encryptedStrings[13] = ScrambledText.A("", (byte) 104, 65);
                        encryptedStrings[14] = ShiftDecoder.A("", (byte) 104, 65);
                        encryptedStrings[15] = EncodedLabels.B("", (byte) 104, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorText.E("", (byte) 104, 69);
                        encryptedStrings[1] = SealedText.D("", (byte) 104, 68);
                        encryptedStrings[2] = PackedText.D("", (byte) 104, 68);
                        encryptedStrings[3] = HiddenText.F("", (byte) 104, 70);
                        encryptedStrings[4] = TextDecoder.A("", (byte) 104, 65);
                        encryptedStrings[5] = CharMapper.D("", (byte) 104, 68);
                        encryptedStrings[6] = DescriptorText.E("", (byte) 104, 69);
                        encryptedStrings[7] = EncodedLabels.A("", (byte) 104, 65);
                        encryptedStrings[8] = CommandStrings.E("", (byte) 104, 69);
                        encryptedStrings[9] = LiteralDecoder.A("", (byte) 104, 65);
                        encryptedStrings[10] = RotatedText.B("", (byte) 104, 66);
                        encryptedStrings[11] = GuardedText.E("", (byte) 104, 69);
                        encryptedStrings[12] = LiteralDecoder.B("", (byte) 104, 66);
                        encryptedStrings[13] = WrappedText.A("", (byte) 104, 65);
                        encryptedStrings[14] = ByteTextReader.F("", (byte) 104, 70);
                        encryptedStrings[15] = MaskedText.C("", (byte) 104, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = RotatedText.E("", (byte) 104, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ObscuredText.D("", (byte) 104, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked crypto exceptions are rethrown without wrapping, so they escape the static
            // initializer unchanged.
            throw rethrowUnchecked(thrown);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants to form the key. The key is computed on every call
        // but used only on a cache miss, and each slot can carry its own seed.
        long key = seed ^ 0x2aL ^ 0xd8b881b2c60e5117L;
        // Cache check: after one successful decryption the slot returns stored text. Concurrent
        // first calls may each decrypt, which is harmless because they store the same value.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception whose message comes from another encrypted source.
                throw new RuntimeException(CommandStrings.B("", (byte) 125, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The slot's Base64 text is decoded, decrypted and read as UTF-8; a null slot makes
            // the Base64 decoder throw NullPointerException before any decryption.
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decodedCache[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Links each string call site to the static decryption method above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class, adapts it to the type requested by the call
            // site with asType, and wraps it in a MutableCallSite whose target can be replaced
            // later.
            return new MutableCallSite(lookup.findStatic(Plugin2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.F("", (byte) 46, 70),
                            Plugin2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is rethrown with the site's name and type in the message and the
            // original exception as cause.
            throw new RuntimeException(ObscuredText.A("", (byte) 46, 65) + name
                    + DescriptorText.F("", (byte) 46, 70) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The unchecked generic cast lets any Throwable, checked or not, leave a method that
        // declares no checked exceptions; callers write "throw rethrowUnchecked(t)" so the
        // compiler treats the branch as ending.
        throw (T) t;
    }

    private static final class CallSiteLinkage {
        /**
         * Seventeen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 16 hold the
         * call sites for linkedString0 to linkedString15.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(17);
        final Object value; final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first stored outcome, so racing threads all end up using
         * the same cell contents. A failure is stored too and is rethrown on every later use
         * instead of being retried.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteLinkage(value, error)); return cells.get(cell); }
        /**
         * Rethrows the stored linkage error if there is one, so a failed link fails the same way
         * every time.
         */
        Object get() { if (error != null) throw error; return value; }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
        static Object site(MethodHandle bootstrap, Object... args) {
            // The bootstrap result must be a CallSite whose target type equals the requested type
            // in args[2]; Errors pass through unchanged and any other Throwable is wrapped in
            // BootstrapMethodError.
            try { Object made = bootstrap.invokeWithArguments(args); if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return made; }
            catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            // Requires a bootstrap whose first parameter is a Lookup and that takes at least two
            // parameters, then passes its result through an identity handle of the class in
            // args[2], which checks the type.
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); }
            catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as it is. Otherwise the reflective exception maps
            // to the matching Error subclass (IllegalAccessError, NoSuchMethodError,
            // NoSuchFieldError), with IncompatibleClassChangeError as the default.
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) result = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) result = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) result = new NoSuchFieldError(failure.getMessage());
            // The cause becomes the wrapped cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }
    }

    private static String linkedString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // Links cell 0 on first use; a LinkageError during linking is stored so later calls
        // rethrow it.
        if (linked == null) { try { linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(0, null, error); } }
        // invokeExact needs the exact (int, long) to String type, which site() has already checked
        // against siteType; any Throwable from the target is rethrown unchecked.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        // Caches the bootstrap method handle in cell 1; a reflective failure is converted to a
        // LinkageError and stored, so every later call fails the same way.
        if (linked == null) { try { linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Plugin2.class, "", bootstrapType()), null); } catch (ReflectiveOperationException failure) { linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure)); } catch (LinkageError error) { linked = CallSiteLinkage.keep(1, null, error); } }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Signature of an invokedynamic-style bootstrap: lookup, name and type in, call site out
        // as Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, parameters); }
    private static MethodType siteType() {
        // Every linked string site takes a table index and a long seed and returns a String.
        Class<?>[] parameters = {int.class, long.class}; return MethodType.methodType(String.class, parameters); }

    /**
     * Same linking pattern as linkedString0, using cell 2.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) { try { linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(2, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Uses cell 3; its only caller builds the message for a failed method lookup, so a linking
     * error here replaces that message.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) { try { linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(3, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 4; getOption key 0 calls it for the servers file name.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) { try { linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(4, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 5; supplies the path whose entries are the server names.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) { try { linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(5, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cells 6 and 7 (this one and the next) supply the prefix and suffix that wrap each server
     * name to form its lookup key.
     */
    private static String linkedString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) { try { linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(6, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    private static String linkedString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) { try { linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(7, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 8; its result is used as a regular expression by String.split, so regex metacharacters
     * in it take effect.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) { try { linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(8, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 9; supplies the text returned when reading the servers fails.
     */
    private static String linkedString8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) { try { linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(9, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 10; supplies the delimiter placed between summary entries.
     */
    private static String linkedString9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) { try { linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(10, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 11; supplies the text that replaces a host with a nonzero classification code.
     */
    private static String linkedString10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) { try { linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(11, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 12; supplies the separator written between host and port.
     */
    private static String linkedString11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) { try { linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(12, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 13; supplies the path to the listener list read for getOption key 1.
     */
    private static String linkedString12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) { try { linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(13, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 14; supplies the file name for the listener lookup.
     */
    private static String linkedString13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) { try { linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(14, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 15; supplies the key read from the first listener map.
     */
    private static String linkedString14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) { try { linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(15, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Cell 16, the last cell; its result is a split regex, like cell 8.
     */
    private static String linkedString15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) { try { linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError error) { linked = CallSiteLinkage.keep(16, null, error); } }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }
}

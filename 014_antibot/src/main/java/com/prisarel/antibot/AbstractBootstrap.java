/*
 * Bootstraps the plugin on a BungeeCord proxy: the constructor wires the loader, an
 * AntiBotConstants core, a guard and a logger, and the lifecycle methods forward to the core while
 * toggling the enabled flag. lookup(int) reads files two directories above the data folder and
 * returns either a text list of addresses with ports, built from every section of one file, or a
 * port parsed from the first list entry of another. Every literal it needs comes from a
 * sixteen-slot table of Base64 ciphertext, which a() decrypts lazily, reached through decodeSite
 * methods that each link and cache a CallSite. The static block computes all indices, fills that
 * table and then resolves serversMethod on ProxyServer.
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

public class AbstractBootstrap implements LoaderBootstrap, PluginDelegate, WriterDelegate {

    /**
     * Resolved once in the static block, trying a second name if the first is absent; getServers
     * invokes it on the proxy instance.
     */
    private static Method serversMethod;

    /**
     * Cache of decrypted literals, indexed like encryptedStrings; a null slot means a() has not
     * yet decrypted that index.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, filled by initStrings; it must be populated before any
     * decodeSite call, because a() decodes these slots.
     */
    private static String[] encryptedStrings;
    /**
     * Set in initStrings and xored with the same constant a() also uses when deriving the eight
     * key bytes.
     */
    private static long desSeed;

    /**
     * Rotation example: 4096 >>> 204 shifts by 204 mod 32 = 12, giving 1, while 4096 << -204
     * shifts by 20, giving 2^32, which overflows to 0. So initialFlag is 1 and a new instance
     * starts with enabled true.
     */
    private static int initialFlag = 4096 >>> 204 | 4096 << ~204 + 1;
    private static int loadedFlag;
    private static int disabledFlag;
    private static int shutdownFlag;
    private static int profileCount;

    /**
     * Index/Key pairs handed to a decodeSite method pick one of the sixteen string slots and the
     * key for it, xored first with the matching Mask where one exists. Other ints here are split
     * positions, parse defaults or result codes for lookup.
     */
    private static int addressFileIndex;
    private static long addressFileKey;
    private static int sectionsPathIndex;
    private static long sectionsPathKey;
    private static int addressPrefixIndex;
    private static long addressPrefixKey;
    private static long addressPrefixMask;
    private static int addressSuffixIndex;
    private static int addressSuffixMask;
    private static long addressSuffixKey;
    private static int hostSplitIndex;
    private static long hostSplitKey;
    private static int hostPartIndex;
    private static int hostOnlyPartCount;
    private static int portPartIndex;
    private static int portParseDefault;
    private static int missingPort;
    private static int readFailureIndex;
    private static long readFailureKey;
    private static long readFailureMask;
    private static int localAddressFlag;
    private static int publicAddressFlag;
    private static int unresolvedAddressFlag;
    private static int missingHostFlag;
    private static int unknownHostFlag;
    private static int listSeparatorIndex;
    private static long listSeparatorKey;
    private static long listSeparatorMask;
    private static int maskedAddressIndex;
    private static long maskedAddressKey;
    private static long maskedAddressMask;
    private static int portSeparatorIndex;
    private static long portSeparatorKey;

    private static int portFileIndex;
    private static long portFileKey;
    private static int listenersPathIndex;
    private static long listenersPathKey;
    private static long listenersPathMask;
    private static int noListenersResult;
    private static int entryHostIndex;
    private static long entryHostKey;
    private static long entryHostMask;
    private static int noHostResult;
    private static int entrySplitIndex;
    private static long entrySplitKey;
    private static long entrySplitMask;
    private static int hostOnlyEntryCount;
    private static int entryPortIndex;
    private static int entryPortDefault;
    private static int noPortResult;
    private static int errorResult;

    private static int noArgCount;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int serversMethodIndex;
    private static int serversMethodMask;
    private static long serversMethodKey;
    private static int lookupParamCount;
    private static int fallbackMethodIndex;
    private static long fallbackMethodKey;
    private static int fallbackParamCount;
    private static int missingMethodIndex;
    private static int missingMethodMask;
    private static long missingMethodKey;

    /**
     * Shared with the rest of the package; most accessors below delegate to it, so it must be
     * built before any of them is called.
     */
    final AntiBotConstants core;
    /**
     * Built from this instance, unlike the constructor parameter of the same name, which is a
     * BootstrapOptions passed on to the core.
     */
    private final BungeeAntiBotGuard fileHelper;
    private final BungeeLoader context;
    private final ConsoleLogger logger;
    /**
     * Initialised from initialFlag, which evaluates to 1, and then set by load, disable and
     * shutdown from their own flags.
     */
    private boolean enabled = AbstractBootstrap.initialFlag != 0;

    /**
     * Order matters: the guard and the core both receive this before logger is assigned, so
     * neither may read getConsoleLogger while it is being constructed.
     */
    public AbstractBootstrap(BungeeLoader context, String directory, BootstrapOptions fileHelper) {
        this.context = context;
        this.fileHelper = new BungeeAntiBotGuard(this);
        this.core = new AntiBotConstants(directory, context.getVersion(), fileHelper, this);
        this.logger = new LoggerAdapter2(context.getLogger());
    }

    @Override
    public PayloadCodec getPayloadCodec() {
        return getRegistrar();
    }

    public ChannelRegistrar2 getRegistrar() {
        // Unchecked downcast: if the core's registrar is not a ChannelRegistrar2, this and
        // getPayloadCodec throw ClassCastException.
        return (ChannelRegistrar2) core.registrar();
    }

    @Override
    public String getIdentifier() {
        return core.identifier;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public BungeeLoader getLoader() {
        return context;
    }

    @Override
    public ChallengeHandler getChallengeHandler() {
        return fileHelper;
    }

    /**
     * The async flag is passed through unchanged as configure's blocking argument.
     */
    @Override
    public TaskScheduler getScheduler(boolean async) {
        return configure(async);
    }

    public AntiBotHandle configure(boolean blocking) {
        // Asks the core for a new handle and casts it; a non-AntiBotHandle result throws
        // ClassCastException.
        return (AntiBotHandle) core.createHandle(blocking);
    }

    @Override
    public AntiBotConstants getCore() {
        return core;
    }

    @Override
    public String getLabel() {
        return core.label;
    }

    /**
     * Id 0 returns a String, and id 1 returns an Integer port that is 0 on any missing data or
     * error. Any other id returns null.
     */
    @Override
    public Object lookup(int id) {
        switch (id) {
            case 0:
                // A HashMap keyed by section name, so later sections with the same key replace
                // earlier ones, and output order follows hash order, not file order.
                Map<String, InetSocketAddress> addresses = new HashMap<>();
                try {

                    // The file name is string slot 0. It is resolved against the data folder's
                    // grandparent, so getDataFolder must have at least two parent levels, or
                    // getParentFile yields null and the catch below handles it.
                    FileBackedStore info = new FileBackedStore(new File(getDataFolder().getParentFile().getParentFile(),
                            decodeSite3(addressFileIndex, addressFileKey)));
                    // Slot 1 names the path whose keys are the sections; each key yields one
                    // address lookup.
                    for (String section : info.getKeys(decodeSite4(sectionsPathIndex, sectionsPathKey))) {

                        // The lookup path is slot 2, then the section name, then slot 3, so each
                        // section reads its own value.
                        String address = info.getString(decodeSite5(addressPrefixIndex,
                                (addressPrefixKey ^ addressPrefixMask)) + section
                                + decodeSite6(addressSuffixIndex & addressSuffixMask, addressSuffixKey));
                        if (address == null || address.isEmpty()) {
                            continue;
                        }
                        // The separator is slot 4. hostPartIndex is 0 and portPartIndex is 1, so
                        // for a value like "host<sep>25577" the host is part 0 and the port text
                        // is part 1.
                        String[] split = address.split(decodeSite7(hostSplitIndex, hostSplitKey));
                        String host = split[hostPartIndex];
                        // With only one part (hostOnlyPartCount is 1), the port is missingPort,
                        // which is 0; otherwise part 1 is parsed with portParseDefault 0 as the
                        // fallback.
                        int port = split.length > hostOnlyPartCount ? ByteSizeUtils.parseInt(split[portPartIndex], Integer.valueOf(portParseDefault)) : missingPort;
                        // The String-host constructor tries to resolve the name now; a port
                        // outside 0 to 65535 throws IllegalArgumentException, which the catch
                        // below turns into the failure text.
                        addresses.put(section, new InetSocketAddress(host, port));
                    }
                } catch (Throwable ignored) {
                    // Any failure while reading, including a null file or bad port, discards the
                    // partial map and returns the text of slot 5, since readFailureIndex reverses
                    // 0xA0000000 to 5.
                    return decodeSite8(readFailureIndex, readFailureKey ^ readFailureMask);
                }
                // Entries are joined with the separator from slot 6; an empty map yields the empty
                // string.
                StringBuilder logBuilder = new StringBuilder();
                for (InetSocketAddress address : addresses.values()) {
                    // Non-zero means the placeholder text is written instead of the host address.
                    int masked;
                    String addressStr;
                    if (!address.isUnresolved()) {
                        InetAddress inetAddr = address.getAddress();
                        // localAddressFlag is 1 and publicAddressFlag is 0, so loopback, wildcard
                        // and LocalNetwork class A, B or C addresses get the placeholder, and all
                        // others are written as their numeric host address.
                        masked = !inetAddr.isLoopbackAddress() && !inetAddr.isAnyLocalAddress()
                                && !LocalNetwork.classA.contains(inetAddr) && !LocalNetwork.classB.contains(inetAddr)
                                && !LocalNetwork.classC.contains(inetAddr) ? publicAddressFlag : localAddressFlag;
                        addressStr =  inetAddr.getHostAddress();
                    } else {
                        // Unresolved addresses start at 0 (printed); missingHostFlag and
                        // unknownHostFlag are both 1, so a null host name or a second failed
                        // resolution switches to the placeholder.
                        masked = unresolvedAddressFlag;
                        addressStr = address.getHostName();
                        if (addressStr == null) {
                            masked = missingHostFlag;
                        } else {
                            try {
                                // Retries resolution at report time; on success the numeric
                                // address replaces the host name in the output.
                                addressStr = InetAddress.getByName(addressStr).getHostAddress();
                            } catch (UnknownHostException ignored) {
                                masked = unknownHostFlag;
                            }
                        }
                    }
                    // The separator goes only before the second and later entries, so the text has
                    // no leading or trailing separator.
                    if (logBuilder.length() > 0) {
                        logBuilder.append(decodeSite9(listSeparatorIndex, (listSeparatorKey ^ listSeparatorMask)));
                    }
                    if (masked != 0) {
                        // The placeholder is slot 7. It replaces only the host, and the port is
                        // still appended after it.
                        logBuilder.append(decodeSite10(maskedAddressIndex, maskedAddressKey ^ maskedAddressMask));
                    } else {
                        logBuilder.append(addressStr);
                    }
                    // Example: a section resolving to loopback with port 25566 contributes the
                    // slot 7 text, then the slot 8 text, then 25566.
                    logBuilder.append(decodeSite11(portSeparatorIndex, portSeparatorKey)).append(address.getPort());
                }
                return logBuilder.toString();
            case 1:
                try {
                    // The file name is slot 9, read from the same grandparent directory as case 0.
                    FileBackedStore file = new FileBackedStore(new File(getDataFolder().getParentFile().getParentFile(), decodeSite13(portFileIndex, portFileKey)));
                    // Unchecked cast to a collection of maps: list elements of another shape raise
                    // ClassCastException at the get below, which the catch turns into errorResult
                    // 0.
                    Collection<Map<String, String>> sections = (Collection<Map<String, String>>) file.getList(decodeSite12(listenersPathIndex, (listenersPathKey ^ listenersPathMask)));
                    if (sections == null || sections.isEmpty()) {
                        // noListenersResult is 0, so an absent or empty list reports port 0.
                        return noListenersResult;
                    }
                    // Only the first element of the list is read; its host value is looked up
                    // under slot 11.
                    String address = sections.iterator().next().get(decodeSite14(entryHostIndex, (entryHostKey ^ entryHostMask)));
                    if (address == null || address.isEmpty()) {
                        return noHostResult;
                    }
                    // Splits on slot 12. A single part returns noPortResult 0; otherwise part 1 is
                    // parsed with default 0.
                    String[] split = address.split(decodeSite15(entrySplitIndex, (entrySplitKey ^ entrySplitMask)));
                    return split.length > hostOnlyEntryCount ? ByteSizeUtils.parseInt(split[entryPortIndex], Integer.valueOf(entryPortDefault)) : noPortResult;
                } catch (Throwable ignored) {
                }
                // Reached only through the catch, since every path in the try returns; errorResult
                // is 0.
                return errorResult;
        }
        // Only ids 0 and 1 are handled; any other id falls through to null.
        return null;
    }

    public void load() {
        // loadedFlag is Integer.reverse(Integer.MIN_VALUE), which moves bit 31 to bit 0 and gives
        // 1, so enabled becomes true before the core's onLoad runs.
        enabled = loadedFlag != 0;
        core.onLoad();
    }

    public void enable() {
        core.onEnable();
    }

    public void disable() {
        core.onDisable();
        // The flag is cleared only after the core's onDisable returns; if onDisable throws,
        // enabled stays true.
        enabled = disabledFlag != 0;
    }

    @Override
    public void shutdown() {
        // shutdownFlag is 0, so enabled is false before the loader is unloaded.
        enabled = shutdownFlag != 0;
        PluginUnloader.unload(context);
    }

    @Override
    public Object getLoaderInstance() {
        return getLoader();
    }

    @Nullable
    public Map<String, ServerInfo> getServers() {
        // Passes a zero-length argument array (noArgCount is 0), which matches the zero-parameter
        // lookup of serversMethod; the unchecked cast assumes the method returns a map of servers.
        return (Map<String, ServerInfo>) ReflectionHelper.invokeStaticSafely(serversMethod, getProxy(), new Object[noArgCount]);
    }

    @Override
    public ConsoleLogger getConsoleLogger() {
        return logger;
    }

    protected void updatePlatform() {
        // Each platform method checks hasPlatform first, so a core without a platform makes these
        // calls no-ops.
        if (core.hasPlatform()) {
            core.getPlatform().update();
        }
    }

    protected void refreshPlatform() {
        if (core.hasPlatform()) {
            core.getPlatform().refresh();
        }
    }

    protected void resetPlatform() {
        if (core.hasPlatform()) {
            core.getPlatform().reset();
        }
    }

    protected void syncPlatform() {
        if (core.hasPlatform()) {
            core.getPlatform().sync();
        }
    }

    protected DataFileNaming[] createProfileEntries() {
        // profileCount reverses 0 to 0, so this returns an empty array typed as ProfileEntry[].
        return new ProfileEntry[profileCount];
    }

    public ProxyServer getProxy() {
        return context.getProxy();
    }

    @Override
    public File getDataFolder() {
        return context.getDataFolder();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    static {
        // The order below is required: every count and index is set before the tables are
        // allocated, the tables before initStrings, and initStrings before the first decodeSite
        // call, because a() reads both arrays.
        loadedFlag = Integer.reverse(Integer.MIN_VALUE);
        disabledFlag = 0 >>> 201 | 0 << ~201 + 1;
        profileCount = Integer.reverse(0);
        shutdownFlag = Integer.reverse(0);
        addressFileIndex = Integer.reverse(0);
        addressFileKey = Long.reverse(6441087729136446506L);
        sectionsPathIndex = Integer.reverse(Integer.MIN_VALUE);
        sectionsPathKey = Long.reverse(6441087729136446506L);
        addressPrefixIndex = Integer.reverse(1073741824);
        addressPrefixKey = Long.reverse(-7249855138069861334L);
        addressPrefixMask = Long.reverse(-4467570830351532032L);
        // Example: 384 >>> 231 shifts by 7, giving 3; 384 << -231 shifts by 25, giving 3 * 2^32,
        // which wraps to 0. & ~0 and the -1 mask keep it at 3.
        addressSuffixIndex = (384 >>> 231 | 384 << ~231 + 1) & ~0;
        addressSuffixMask = Integer.reverse(-1);
        addressSuffixKey = Long.reverse(6441087729136446506L);
        hostSplitIndex = Integer.reverse(536870912);
        hostSplitKey = Long.reverse(6441087729136446506L);
        hostPartIndex = Integer.reverse(0);
        hostOnlyPartCount = Integer.reverse(Integer.MIN_VALUE);
        portPartIndex = Integer.reverse(Integer.MIN_VALUE);
        portParseDefault = (0 >>> 25 | 0 << ~25 + 1) & ~0;
        missingPort = 0 >>> 135 | 0 << ~135 + 1;
        // 0xA0000000 has bits 31 and 29 set, which reverse to bits 0 and 2, giving index 5.
        readFailureIndex = Integer.reverse(-1610612736);
        readFailureKey = Long.reverse(-7249855138069861334L);
        readFailureMask = Long.reverse(-4467570830351532032L);
        localAddressFlag = Integer.reverse(Integer.MIN_VALUE);
        publicAddressFlag = Integer.reverse(0);
        unresolvedAddressFlag = Integer.reverse(0);
        missingHostFlag = Integer.reverse(Integer.MIN_VALUE);
        unknownHostFlag = Integer.reverse(Integer.MIN_VALUE);
        // 393216 is 6 * 2^16; the rotate by 80 mod 32 = 16 gives 6, while the left half wraps to
        // 0.
        listSeparatorIndex = 393216 >>> 80 | 393216 << ~80 + 1;
        listSeparatorKey = Long.reverse(-7249855138069861334L);
        listSeparatorMask = Long.reverse(-4467570830351532032L);
        maskedAddressIndex = Integer.reverse(-536870912);
        maskedAddressKey = Long.reverse(-7249855138069861334L);
        maskedAddressMask = Long.reverse(-4467570830351532032L);
        portSeparatorIndex = Integer.reverse(268435456);
        portSeparatorKey = Long.reverse(6441087729136446506L);
        // 4718592 is 9 * 2^19 and 147 mod 32 is 19, so the right shift gives 9 and the left half
        // wraps to 0.
        portFileIndex = (4718592 >>> 147 | 4718592 << ~147 + 1) & ~0;
        portFileKey = Long.reverse(6441087729136446506L);
        listenersPathIndex = (671088640 >>> 58 | 671088640 << -58) & ~0;
        listenersPathKey = Long.reverse(-7249855138069861334L);
        listenersPathMask = Long.reverse(-4467570830351532032L);
        noListenersResult = Integer.reverse(0);
        entryHostIndex = Integer.reverse(-805306368);
        entryHostKey = Long.reverse(-7249855138069861334L);
        entryHostMask = Long.reverse(-4467570830351532032L);
        noHostResult = Integer.reverse(0);
        // 3 >>> 30 is 0 and 3 << 2 is 12, so entrySplitIndex is 12. Across the block the sixteen
        // string indices come to 0 through 15, each used once.
        entrySplitIndex = 3 >>> 254 | 3 << ~254 + 1;
        entrySplitKey = Long.reverse(-7249855138069861334L);
        entrySplitMask = Long.reverse(-4467570830351532032L);
        hostOnlyEntryCount = Integer.reverse(Integer.MIN_VALUE);
        entryPortIndex = (4096 >>> 172 | 4096 << -172) & ~0;
        entryPortDefault = (0 >>> 242 | 0 << ~242 + 1) & ~0;
        noPortResult = (0 >>> 144 | 0 << -144) & ~0;
        errorResult = Integer.reverse(0);
        noArgCount = (0 >>> 112 | 0 << -112) & ~0;
        decryptedCount = Integer.reverse(134217728);
        encryptedCount = 2048 >>> 103 | 2048 << ~103 + 1;
        serversMethodIndex = Integer.reverse(-1342177280);
        serversMethodMask = (-1 >>> 38 | -1 << -38) & ~0;
        serversMethodKey = Long.reverse(6441087729136446506L);
        lookupParamCount = Integer.reverse(0);
        fallbackMethodIndex = (458752 >>> 111 | 458752 << ~111 + 1) & ~0;
        fallbackMethodKey = Long.reverse(6441087729136446506L);
        fallbackParamCount = Integer.reverse(0);
        missingMethodIndex = 1966080 >>> 113 | 1966080 << -113;
        missingMethodMask = Integer.reverse(-1);
        missingMethodKey = Long.reverse(6441087729136446506L);
        // decryptedCount is reverse(2^27) = 16, and encryptedCount is 2048 >>> 7 = 16, so both
        // tables hold sixteen slots.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Fills encryptedStrings; any error from it is rethrown unchecked and aborts class
        // initialisation.
        initStrings();
        // The first name is slot 13, with zero parameter types since lookupParamCount is 0.
        serversMethod = ReflectionHelper.findMethod(ProxyServer.class, decodeSite0(serversMethodIndex & serversMethodMask, serversMethodKey), new Class[lookupParamCount]);
        if (serversMethod == null) {
            // If the first name is not found, the name in slot 14, also with zero parameters, is
            // tried.
            serversMethod = ReflectionHelper.findMethod(ProxyServer.class, decodeSite1(fallbackMethodIndex, fallbackMethodKey), new Class[fallbackParamCount]);
        }
        if (serversMethod == null) {
            // Thrown from a static initialiser, this surfaces as ExceptionInInitializerError, and
            // the class then cannot be used at all; the message is slot 15.
            throw new IllegalArgumentException(decodeSite2(missingMethodIndex & missingMethodMask, missingMethodKey));
        }
    }

    private static void initStrings() {
        try {
            desSeed = 6067600438720120537L;
            // The same xor constant appears in a(), so desSeed and the keys passed to a() share
            // one derivation.
            final long key = desSeed ^ 0x702b61530c494035L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Big-endian split of the long into eight key bytes: array[0] is the top byte and
            // array[i] is (key << 8i) >>> 56. Example: 0x0102030405060708 gives bytes 1 to 8.
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With passes fixed at 1, only case 0 runs, filling slots 0 to 15 once.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringPool.decrypt("", (byte) 79, 67);
                        encryptedStrings[1] = TextVault.reveal("", (byte) 79, 70);
                        encryptedStrings[2] = ConstantTable.unscramble("", (byte) 79, 68);
                        encryptedStrings[3] = PipelineHelper.decode("", (byte) 79, 66);
                        encryptedStrings[4] = ConstantTable.decode("", (byte) 79, 66);
                        encryptedStrings[5] = LiteralStore.decode("", (byte) 79, 66);
                        encryptedStrings[6] = PackedText.unscramble("", (byte) 79, 68);
                        encryptedStrings[7] = SealedText.decode("", (byte) 79, 66);
                        encryptedStrings[8] = StringDecoder2.unscramble("", (byte) 79, 68);
                        encryptedStrings[9] = EncodedText.decode("", (byte) 79, 66);
                        encryptedStrings[10] = MaskedText.reveal("", (byte) 79, 70);
                        encryptedStrings[11] = KeyedText.decrypt("", (byte) 79, 67);
                        encryptedStrings[12] = PackedText.decrypt("", (byte) 79, 67);
                        encryptedStrings[13] = DescriptorTextDecoder.unmask("", (byte) 79, 65);
                        encryptedStrings[14] = StoredText.decrypt("", (byte) 79, 67);
                        encryptedStrings[15] = TextBank.unscramble("", (byte) 79, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = PackedText.unmask("", (byte) 79, 65);
                        encryptedStrings[1] = MaskedText.reveal("", (byte) 79, 70);
                        encryptedStrings[2] = TextSource.reveal("", (byte) 79, 70);
                        encryptedStrings[3] = KeyedText.restore("", (byte) 79, 69);
                        encryptedStrings[4] = TextBank.unscramble("", (byte) 79, 68);
                        encryptedStrings[5] = KeyedText.decode("", (byte) 79, 66);
                        encryptedStrings[6] = PackedText.unmask("", (byte) 79, 65);
                        encryptedStrings[7] = ValueTable.decrypt("", (byte) 79, 67);
                        encryptedStrings[8] = LiteralTable.restore("", (byte) 79, 69);
                        encryptedStrings[9] = MessageCodec.unmask("", (byte) 79, 65);
                        encryptedStrings[10] = ValueTable.unscramble("", (byte) 79, 68);
                        encryptedStrings[11] = HiddenText.unscramble("", (byte) 79, 68);
                        encryptedStrings[12] = SealedText.unmask("", (byte) 79, 65);
                        encryptedStrings[13] = TextVault.decrypt("", (byte) 79, 67);
                        encryptedStrings[14] = StringPool.restore("", (byte) 79, 69);
                        encryptedStrings[15] = CipherText.unmask("", (byte) 79, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = HiddenText.reveal("", (byte) 79, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ConstantTable.restore("", (byte) 79, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable undeclared$2) {
            // rethrow lets a checked Throwable escape without a throws clause; the throw keyword
            // only satisfies the compiler, because rethrow never returns.
            throw rethrow(undeclared$2);
        }
    }

    // Decrypts and caches a string; found by the name "a" in bootstrapCallSite.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is xored with 0x43 and the shared constant before being split into
        // eight bytes exactly as in initStrings.
        final long desKey = key ^ 0x43L ^ 0x702b61530c494035L;
        // Decrypt on first use only. Later calls with the same index return the cached String and
        // skip cipher setup entirely.
        if (decryptedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (final Exception innerException) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, while key and padding errors propagate as the declared checked
                // exceptions.
                throw new RuntimeException(DescriptorTextDecoder.restore("", (byte)0, 69));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(desKey << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the plaintext as UTF-8; an
            // index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType) shape that bootstrapType describes, and returns a fresh
     * MutableCallSite whose target is adapted with asType to the requested type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // The static target is resolved through this class's own class loader, using a
            // descriptor produced by MessageCodec.
            return new MutableCallSite(lookup.findStatic(AbstractBootstrap.class, new String(new byte[] {97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCodec.reveal("",
                            (byte)5, 70), AbstractBootstrap.class.getClassLoader())).asType(methodType));
        } catch (final Exception innerException) {
            // Wraps any lookup or adaptation failure, putting the requested name and type into the
            // message for diagnosis.
            throw new RuntimeException(PipelineHelper.decrypt("", (byte)5, 67) +
                    s + StringDecoder2.reveal("", (byte)5, 70) + methodType.toString(),
                    innerException);
        }
    }

    /**
     * The unchecked cast to the erased T lets a checked Throwable be thrown from code that
     * declares nothing.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String decodeSite0(int index, long key) {
        // Cell 0 belongs to this site. Cell 1 is the shared bootstrap handle, and decodeSite1 to
        // decodeSite15 use cells 2 to 16, which matches the array length of 17.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // Links once: the bootstrap handle receives this class's lookup, an empty name and
                // the (int, long) -> String type, and site() checks that the result is a CallSite
                // of exactly that type.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                link = CallSiteLinkage.keep(0, null, thrown);
            }
        }
        try {
            // invokeExact needs the static types to match stringSiteType exactly: int and long
            // arguments with a String cast result. Widening either argument or dropping the cast
            // throws WrongMethodTypeException.
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including a()'s checked cipher exceptions,
            // without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all sixteen decode sites, so the bootstrap method is looked up only
        // once.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractBootstrap.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                // Reflective failures are converted to the matching LinkageError and cached, so
                // the decodeSite methods only need to catch LinkageError.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // The three parameter types of a bootstrap method with an Object return, matching
        // bootstrapCallSite's signature.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The call-site type every decodeSite invokes: (int index, long key) returning String,
        // which is also a()'s parameter shape.
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(2, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite2(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(3, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(4, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite4(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(5, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(6, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite6(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(7, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite7(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(8, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(9, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite9(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(10, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite10(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(11, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite11(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(12, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite12(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(13, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite13(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(14, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite14(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(15, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite15(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                link = CallSiteLinkage.keep(16, null, thrown);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * One slot per linked site plus the bootstrap handle. Slots start null and are written at
         * most once by keep.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(17);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first racing thread store its result; losers discard
            // theirs and read back the winner's, so every caller sees one value or error per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle of the Class in arguments[2], which
         * casts it to that class. Non-Error failures are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A stored error takes precedence and is thrown on every call; otherwise the cached value
         * is returned.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            // The cause is the original cause when one exists, or else the reflective exception
            // itself, so the stack trace leads back to the real failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow: the erased T lets any Throwable leave without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        /**
         * arguments must be (Lookup, name, MethodType). The check below compares the new call
         * site's target type with arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error thrown) {
                // Errors pass through unchanged, and any other Throwable becomes a
                // BootstrapMethodError, which is a LinkageError and so gets cached by the callers'
                // catch.
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }
}

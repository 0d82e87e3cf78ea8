/*
 * ProxyAdapter connects AntiBotBungee to the ConnectionController contract. Lifecycle calls
 * forward to the plugin, and the getters wrap the plugin and its ProxyServer in new handler,
 * registry, listener, statistics and scheduler objects. Log text and config keys are not literals
 * here: siteString helpers link a call site of type (int, long) -> String once per slot in
 * CallSiteLinkage.cells and invoke it with an index and a seed. Method a decrypts Base64 entries
 * of encryptedStrings with a DES key derived from a seed and caches them in decryptedCache. The
 * static initializer must finish first, because it sizes and fills the tables these calls read.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Lombok generates the one-argument constructor for the final plugin field, so every instance
 * needs a plugin before any delegating method runs.
 */
@RequiredArgsConstructor
final class ProxyAdapter implements ConnectionController {

    /**
     * Index and mask pair that reset passes to siteString5 for the config key; as with every
     * MaskA/MaskB pair below, the two masks are XORed to form the seed argument.
     */
    private static int serverListKeyIndex;
    private static long serverListKeyMaskA;
    private static long serverListKeyMaskB;
    /**
     * Index and mask pair that reset passes to siteString6 for the text joining the server
     * entries.
     */
    private static int listSeparatorIndex;
    private static long listSeparatorMaskA;
    private static long listSeparatorMaskB;
    /**
     * Starting value of isAllowed's result: Integer.reverse(0) is 0, so when both checks pass, bit
     * 0 stays clear and isAllowed returns false.
     */
    private static int initialResult;
    /**
     * Index and mask pair for siteString0, the text logged before the mismatching plugin name.
     */
    private static int nameMessageIndex;
    private static long nameMessageMaskA;
    private static long nameMessageMaskB;
    /**
     * Index and seed for siteString1, appended after the plugin name. This seed is used directly,
     * with no XOR.
     */
    private static int nameSuffixIndex;
    private static long nameSuffixKey;
    /**
     * Length of the empty argument array handed to Logger2.debug for the name message.
     */
    private static int nameArgCount;
    /**
     * Integer.reverse moves bit 31 of MIN_VALUE to bit 0, so this is 1, which makes isAllowed
     * return true after a name mismatch.
     */
    private static int nameFailResult;
    /**
     * Masked with authorIndexMask to give the siteString2 index: 2 rotated left by one is 4.
     */
    private static int authorIndexBase;
    /**
     * -1 rotated by any distance stays -1, so the mask keeps every bit and the index is
     * authorIndexBase as it is.
     */
    private static int authorIndexMask;
    private static long authorKey;
    private static int authorMessageIndex;
    private static long authorMessageMaskA;
    private static long authorMessageMaskB;
    private static int authorArgCount;
    /**
     * 2048 is bit 11; rotating right by 75 mod 32 = 11 brings it to bit 0, giving 1, the same
     * failing value as nameFailResult.
     */
    private static int authorFailResult;
    /**
     * Index and mask pair for siteString4, the text between a server name and its socket address
     * in reset.
     */
    private static int addressSeparatorIndex;
    private static long addressSeparatorMaskA;
    private static long addressSeparatorMaskB;
    /**
     * Rotating 7168 (7 << 10) right by 234 mod 32 = 10 gives 7. This is the decryptedCache length,
     * and every index passed to a must stay below it.
     */
    private static int cacheSize;
    /**
     * Integer.reverse of the top three bits gives 7, so encryptedStrings holds indices 0 to 6, the
     * same span as decryptedCache.
     */
    private static int encryptedCount;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long cipherSeed;
    /**
     * Rotating zero leaves zero, so getHandler always passes false as its last ProtectionConfig
     * argument.
     */
    private static int pluginInfoFlag = (0 >>> 225 | 0 << -225) & ~0;

    private final AntiBotBungee plugin;

    static {
        // Java masks int shift distances to five bits and long distances to six, so x >>> n | x <<
        // -n rotates x right by n. That rotation and the reverse calls give every value here.
        serverListKeyIndex = Integer.reverse(0);
        serverListKeyMaskA = Long.reverse(7720967142732826512L);
        serverListKeyMaskB = Long.reverse(-2161727821137838080L);
        listSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        listSeparatorMaskA = Long.reverse(7720967142732826512L);
        listSeparatorMaskB = Long.reverse(-2161727821137838080L);
        initialResult = Integer.reverse(0);
        nameMessageIndex = 8388608 >>> 54 | 8388608 << ~54 + 1;
        nameMessageMaskA = Long.reverse(7720967142732826512L);
        nameMessageMaskB = Long.reverse(-2161727821137838080L);
        nameSuffixIndex = Integer.reverse(-1073741824);
        nameSuffixKey = Long.reverse(-8564049109838887024L);
        nameArgCount = Integer.reverse(0);
        nameFailResult = Integer.reverse(Integer.MIN_VALUE);
        authorIndexBase = (2 >>> 31 | 2 << -31) & ~0;
        authorIndexMask = -1 >>> 195 | -1 << -195;
        authorKey = Long.reverse(-8564049109838887024L);
        authorMessageIndex = Integer.reverse(-1610612736);
        authorMessageMaskA = Long.reverse(7720967142732826512L);
        authorMessageMaskB = Long.reverse(-2161727821137838080L);
        authorArgCount = 0 >>> 146 | 0 << -146;
        authorFailResult = 2048 >>> 75 | 2048 << -75;
        addressSeparatorIndex = Integer.reverse(1610612736);
        addressSeparatorMaskA = Long.reverse(7720967142732826512L);
        addressSeparatorMaskB = Long.reverse(-2161727821137838080L);
        cacheSize = (7168 >>> 234 | 7168 << ~234 + 1) & ~0;
        encryptedCount = Integer.reverse(-536870912);
        // Both arrays must exist before initStrings, which writes into encryptedStrings, and
        // before any call to a, which indexes both arrays.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // fills the table of encrypted strings
    private static void initStrings() {
        try {
            // Stored so that a seed equal to cipherSeed ^ 0x47, XORed again in method a, gives the
            // same key as the one built here.
            cipherSeed = 712044411659642070L;
            long key = cipherSeed ^ 0x3d7c108cd85554a3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Unpacks the long big-endian: byte 0 is the top eight bits, and shifting left by 8*i
            // before >>> 56 isolates the i-th byte from the top, e.g. i = 1 takes bits 55..48.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same as in method a.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only step 0, which fills indices 0 through 6 and covers
            // the whole array.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.restore("", (byte) 75, 70);
                        encryptedStrings[1] = StringCodec.reveal("", (byte) 75, 69);
                        encryptedStrings[2] = CharMixer.unmask("", (byte) 75, 67);
                        encryptedStrings[3] = ByteShuffler.decode("", (byte) 75, 65);
                        encryptedStrings[4] = KeyRing.restore("", (byte) 75, 70);
                        encryptedStrings[5] = CipherTable.reveal("", (byte) 75, 69);
                        encryptedStrings[6] = XorMask.restore("", (byte) 75, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SecretText.reveal("", (byte) 75, 69);
                        encryptedStrings[1] = StringTransform.decrypt("", (byte) 75, 66);
                        encryptedStrings[2] = ByteShuffler.decode("", (byte) 75, 65);
                        encryptedStrings[3] = TextUnpacker.reveal("", (byte) 75, 69);
                        encryptedStrings[4] = ScrambledText.reveal("", (byte) 75, 69);
                        encryptedStrings[5] = ShiftCipher.unscramble("", (byte) 75, 68);
                        encryptedStrings[6] = XorMask.unscramble("", (byte) 75, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherTable.unscramble("", (byte) 75, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextUnpacker.decrypt("", (byte) 75, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any checked cipher or key exception leave the initializer unwrapped.
            // Because it escapes a static initializer, the JVM reports it as
            // ExceptionInInitializerError and the class fails to load.
            throw rethrow(throwable);
        }
    }

    // decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORing with 0x47 and the same constant as initStrings makes the key equal to
        // initStrings' key when seed is cipherSeed ^ 0x47, since XOR undoes itself.
        long key = seed ^ 0x47L ^ 0x3d7c108cd85554a3L;
        // Each index is decrypted once; later calls return the cached string without touching the
        // cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, whose message also comes from a decoded string.
                throw new RuntimeException(SecretText.decode("", (byte) 114, 65));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded first, then decrypted, and the plaintext
            // bytes are read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public void shutdown() {
        // shutdown calls onPluginStop, while close calls onShutdown; these are two different
        // plugin hooks.
        plugin.onPluginStop();
    }

    // true when the plugin name or author does not match
    @Override
    public boolean isAllowed(String pluginName) {
        // The result is an int flag rather than a boolean; the method reads only bit 0 at the end.
        int result = initialResult;

        // Both checks use the description from the plugin loader, not the pluginName argument.
        PluginDescription description = plugin.getLoader().getDescription();

        if (!description.getName().equals(pluginName)) {
            Logger2.debug(siteString0(nameMessageIndex, nameMessageMaskA ^ nameMessageMaskB) + description.getName()
                    + siteString1(nameSuffixIndex, nameSuffixKey), new Object[nameArgCount]);
            // This is an assignment, not an OR; a later author mismatch sets the same value 1, so
            // the order of the checks does not change the outcome.
            result = nameFailResult;
        }

        // The expected author is decrypted through siteString2 at index 4 on each call.
        if (!description.getAuthor().equals(siteString2(authorIndexBase & authorIndexMask, authorKey))) {
            Logger2.debug(siteString3(authorMessageIndex, authorMessageMaskA ^ authorMessageMaskB),
                    new Object[authorArgCount]);
            result = authorFailResult;
        }

        // Traced: both checks pass gives 0 & 1 = 0, so false; either mismatch gives 1 & 1 = 1, so
        // true.
        return (result & 1) != 0;
    }

    @Override
    public void open() {
        // open forwards to the plugin's bootstrap hook.
        plugin.onBootstrap();
    }

    @Override
    public void close() {
        plugin.onShutdown();
    }

    @Override
    public ProtectionConfig getHandler() {
        ProxyServer proxy = plugin.getProxy();
        // The proxy version is passed twice, and DefaultStrategy.PROXY is fixed for this adapter.
        return new ProtectionConfig(
                proxy.getName(),
                proxy.getVersion(),
                proxy.getVersion(),
                DefaultStrategy.PROXY,
                pluginInfoFlag != 0
        );
    }

    @Override
    public UserRegistry getProfile() {
        ProxyServer proxy = plugin.getProxy();
        // The console is wrapped with CommandSenderWrapper, so the registry has a sender bound to
        // this proxy.
        return new BungeeProxyAdapter(plugin, proxy, CommandSenderWrapper.of(proxy, proxy.getConsole()));
    }

    @Override
    public DataFileSource[] getListeners() {
        return plugin.getAdapters();
    }

    @Override
    public PlayerHandle getState() {
        // Each call builds a new PlayerListener over the plugin and its proxy.
        return new PlayerListener(plugin, plugin.getProxy());
    }

    @Override
    public PlayerHandle getConfig() {
        // Each call builds a new BotMessageFilter over the plugin.
        return new BotMessageFilter(plugin);
    }

    @Override
    public StatisticsProvider getStatistics() {
        return new JsonFrameCodec(plugin);
    }

    @Override
    public TaskScheduler setVerbose(boolean async) {
        // Builds a new BungeeScheduler from the plugin loader each time it is called.
        return new BungeeScheduler(plugin.getLoader());
    }

    @Override
    public void reset() {
        try {
            Map<String, ServerInfo> servers = plugin.getServers();
            // With a null or empty map nothing is written and the stored value stays as it was.
            if (servers != null && !servers.isEmpty()) {
                // Each entry becomes name + separator + socket address, e.g. two servers give two
                // such strings, in the map's iteration order.
                List<String> list = servers.entrySet().stream()
                        .map(entry -> entry.getKey()
                                + siteString4(addressSeparatorIndex, addressSeparatorMaskA ^ addressSeparatorMaskB)
                                + entry.getValue().getSocketAddress())
                        .collect(Collectors.toList());
                // The joined list is stored under a single key in the values of getConfig3.
                plugin.core.getConfig3().getValues()
                        .set(siteString5(serverListKeyIndex, serverListKeyMaskA ^ serverListKeyMaskB),
                        String.join(siteString6(listSeparatorIndex, listSeparatorMaskA ^ listSeparatorMaskB), list));
            }
        } catch (NoSuchMethodError e) {
            // ignored when a required method is missing at runtime
        }
    }

    @Override
    public void refresh() {
        // refresh only asks the plugin to reload its servers.
        plugin.refreshServers();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps a static method of this class, adapted with asType to the requested call-site
            // type, in a MutableCallSite. The method's descriptor is decoded at run time and
            // resolved with this class's loader.
            return new MutableCallSite(lookup.findStatic(ProxyAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 70, 65),
                    ProxyAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message adds the requested name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException(MessageDecoder.reveal("", (byte) 70, 69) + name
                    + TextUnpacker.reveal("", (byte) 70, 69) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, and the cast is erased, so the original
     * throwable propagates unchanged without a throws clause. The RuntimeException return type
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteString0(int index, long seed) {
        // Cell 0 holds this helper's linkage; the first caller links it, and a LinkageError is
        // cached so that later calls rethrow the same error.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type, so the cast to String and
            // the int and long arguments must stay as they are.
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString1(int index, long seed) {
        // Cell 2 holds this helper's linkage and follows the same lazy-link and cached-failure
        // steps as siteString0.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString2(int index, long seed) {
        // Cell 3 holds this helper's linkage; it supplies the expected author in isAllowed.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString3(int index, long seed) {
        // Cell 4 holds this helper's linkage; it supplies the author-mismatch log text.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString4(int index, long seed) {
        // Cell 5 holds this helper's linkage; it is called once per server entry in reset.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString5(int index, long seed) {
        // Cell 6 holds this helper's linkage; it supplies the config key written by reset.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteString6(int index, long seed) {
        // Cell 7 holds this helper's linkage; it supplies the separator for String.join in reset.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.getVal()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootHandle() {
        // Cell 1 caches the bootstrap handle that is shared by all six siteString helpers.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxyAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOp) {
                // Reflective exceptions cannot be stored as a LinkageError, so failure converts
                // them, keeping each later call's error the same.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOp));
            } catch (LinkageError linkError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkError);
            }
        }
        return (MethodHandle) callSiteLinkage.getVal();
    }

    private static MethodType bootstrapType() {
        Class<?>[] locations = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return type.
        return MethodType.methodType(Object.class, locations);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        // This type must equal the linked target's type, or site throws WrongMethodTypeException.
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {

        /**
         * Eight slots: 0 and 2-7 hold the siteString call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        /**
         * Either the linked value or null when linking failed.
         */
        final Object val;

        /**
         * Non-null only when linking failed.
         */
        final LinkageError error;

        CallSiteLinkage(Object val, LinkageError error) {
            this.val = val;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object val, LinkageError error) {
            // compareAndSet keeps the first stored result under a race, so the returned cell may
            // hold another thread's value rather than this one.
            cells.compareAndSet(cell, null, new CallSiteLinkage(val, error));
            return cells.get(cell);
        }

        Object getVal() {
            // A failed link rethrows the stored error on every use instead of retrying.
            if (this.error != null) {
                throw this.error;
            }
            return this.val;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType, in that order.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected type; a bootstrap returning a site of any other type is
                // rejected.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; every other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters, the first being Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for args[2] with a generic invoke converts the bootstrap result to that
                // class, so a result of the wrong class fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOp) {
            // A LinkageError cause is returned as is; otherwise the reflective type maps to its
            // matching Error, with IncompatibleClassChangeError as the fallback.
            if (reflectiveOp.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOp.getCause();
            }
            LinkageError linkError = new IncompatibleClassChangeError(reflectiveOp.getMessage());
            if (reflectiveOp instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(reflectiveOp.getMessage());
            }
            if (reflectiveOp instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(reflectiveOp.getMessage());
            }
            if (reflectiveOp instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(reflectiveOp.getMessage());
            }
            // The cause becomes the original cause, or the reflective exception itself when it has
            // none.
            linkError.initCause(reflectiveOp.getCause() == null ? reflectiveOp : reflectiveOp.getCause());
            return linkError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as ProxyAdapter.rethrow, used when call-site invocation
            // fails.
            throw (T) thrown;
        }
    }
}

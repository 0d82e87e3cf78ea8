/*
 * Connects the anti-bot core to a BungeeCord proxy by implementing PlayerSession2: lifecycle calls
 * are forwarded to the BotFactory core, and getters wrap the core and proxy in fresh listener,
 * filter, settings and manager objects. Text it needs is held as Base64 ciphertexts in
 * encryptedStrings, which the static initializer fills before any lookup. Each decodeSite method
 * resolves its own MutableCallSite once, through bootstrapHandle() and bootstrap(), and keeps it
 * in one of CallSiteLinker's eight atomic slots. The site's target is a(), which decrypts a string
 * by id and caches it in decryptedStrings.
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
 * Lombok generates a constructor whose only parameter is the final field core; the static fields
 * are not part of it.
 */
@RequiredArgsConstructor
final class BungeeBridge implements PlayerSession2 {

    /**
     * Every instance method reads this reference, and none of them checks it for null.
     */
    final BotFactory core;
    private static int maskInt1 = (0 << -78 | 0 >>> 78); // 0
    private static int maskInt2 = (Integer.reverse(-1)); // -1
    private static int restrictedFlag = Integer.reverse(0); // 0
    private static long keyMaskA = (Long.reverse(360586121320352084L));
    private static long seedLong2 = (Long.reverse(3746994889972252672L));
    private static long seedLong1 = (Long.reverse(3531120258989181268L));
    private static int seedInt1 = (8388608 << -55 | 8388608 >>> 55); // 1
    private static int seedInt5 = (Integer.reverse(-1)); // -1
    private static long seedLong8 = (Long.reverse(3531120258989181268L));
    private static int resultFlags = (Integer.reverse(0)); // 0
    private static int seedInt4 = (Integer.MIN_VALUE << -190 | Integer.MIN_VALUE >>> 190); // 2
    private static long seedLong6 = (Long.reverse(3531120258989181268L));
    private static int seedInt2 = (-1073741824 << -158 | -1073741824 >>> 158); // 3
    private static int emptyArgCount = (0 << -176 | 0 >>> 176) & ~0; // 0
    private static int okFlagBit = (1073741824 << -62 | 1073741824 >>> 62) & ~0; // 1
    private static int seedInt6 = (Integer.reverse(536870912)); // 4
    private static long seedLong4 = (Long.reverse(360586121320352084L));
    private static long seedLong7 = (Long.reverse(3746994889972252672L));
    private static int seedInt7 = (Integer.reverse(-1610612736)); // 5
    private static long seedLong3 = (Long.reverse(360586121320352084L));
    private static long seedLong9 = (Long.reverse(3746994889972252672L));
    private static int baseCount4 = (Integer.reverse(0)); // 0
    private static int failFlagBit = (Integer.reverse(Integer.MIN_VALUE)); // 1
    private static int seedInt3 = (Integer.reverse(1610612736)); // 6
    private static long seedLong5d = (Long.reverse(360586121320352084L));
    private static long seedLong5e = (Long.reverse(3746994889972252672L));
    private static int stringCacheSize = (Integer.reverse(-536870912)); // 7
    private static int encodedCount = (Integer.reverse(-536870912)); // 7
    /**
     * Cache of decrypted text indexed by string id, seven slots. a() fills a slot on first use,
     * and later calls return the stored string.
     */
    private static String[] decryptedStrings = new String[stringCacheSize];
    /**
     * Base64 ciphertexts indexed by the same ids. a() reads them, so they must be filled before
     * any decodeSite call.
     */
    private static String[] encryptedStrings = new String[encodedCount];
    /**
     * Assigned during class initialization, before any decoding runs.
     */
    private static long keySeed;

    static {
        // Runs once, when the class is initialized, so both string tables are sized and filled
        // before any instance method can reach a decode site.
        initEncryptedStrings();
    }

    /**
     * Fills every slot from 0 to 6 of encryptedStrings. Any failure goes through rethrow
     * unchanged; a non-Error thrown here surfaces from class initialization as
     * ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 3067580392869494944L;
            long stringKeyMask = keySeed ^ 0x7a00739faf16085bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (stringKeyMask >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((stringKeyMask << i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int maxIndex = 1;
            for (int i = 0; i < maxIndex; ++i) {
                switch (i) {
                    case 0:
                        // Fills the slots read by the call sites, whose ids run from 0 to 6 and
                        // are derived from the seed fields.
                        encryptedStrings[0] = DescriptorDecoder3.decode(
                                "",
                                (byte) 1,
                                67);
                        encryptedStrings[1] = EncodedStringTable7.decode(
                                "",
                                (byte) 1,
                                69);
                        encryptedStrings[2] = PoolTexts.decode(
                                "",
                                (byte) 1,
                                66);
                        encryptedStrings[3] = EncodedStringTable11.decode(
                                "",
                                (byte) 1,
                                65);
                        encryptedStrings[4] = EncodedStringsC.decode(
                                "",
                                (byte) 1,
                                67);
                        encryptedStrings[5] = EncodedStringTable13.decode(
                                "",
                                (byte) 1,
                                67);
                        encryptedStrings[6] = StringCipherI.decode(
                                "",
                                (byte) 1,
                                67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringsF.decode(
                                "",
                                (byte) 1,
                                66);
                        encryptedStrings[1] = CipherErrors.decode(
                                "",
                                (byte) 1,
                                69);
                        encryptedStrings[2] = EncodedStringTable1.decode(
                                "",
                                (byte) 1,
                                65);
                        encryptedStrings[3] = DescriptorDecoder3.decodeAlternate(
                                "",
                                (byte) 1,
                                65);
                        encryptedStrings[4] = DescriptorDecoder2.decode(
                                "",
                                (byte) 1,
                                70);
                        encryptedStrings[5] = EncodedStringTable5.decode(
                                "",
                                (byte) 1,
                                66);
                        encryptedStrings[6] = EncodedStringsK.decode(
                                "",
                                (byte) 1,
                                68);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringsK.decodeAlternate(
                                "",
                                (byte) 1,
                                65);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringTable11.decodeAlternate(
                                "",
                                (byte) 1,
                                66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception escape a method that declares none. The leading
            // throw tells the compiler the block ends here.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap method in the standard (Lookup, String, MethodType) shape that bootstrapType()
     * describes. It finds the static decrypt method a(), adapts that handle to the requested call
     * type with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType callType) {
        try {
            return new MutableCallSite(caller.findStatic(
                    BungeeBridge.class,
                    new String(new byte[]{
                            97
                    }, (StandardCharsets.UTF_8)),
                    MethodType.fromMethodDescriptorString(
                            EncodedStringsL.decode(
                                    "",
                                    (byte) 64,
                                    68),
                            BungeeBridge.class.getClassLoader()))
                    .asType(callType));
        } catch (Exception e) {
            // Lookup or type-adaptation failures become a RuntimeException whose message adds the
            // requested name and call type to a decoded prefix.
            throw new RuntimeException(
                    EncodedStringsF.decodeAlternate(
                            "",
                            (byte) 64,
                            69)
                            + name
                            + EncodedStringTable13.decodeAlternate(
                            "",
                            (byte) 64,
                            69)
                            + callType.toString(),
                    e);
        }
    }

    @Override
    public void close() {
        // Pure delegation to the core's resume hook.
        this.core.onResume();
    }

    @Override
    public void clearSession() {
        // If a NoSuchMethodError is thrown anywhere in this block, it is caught and the method
        // returns without broadcasting.
        try {
            Map<String, ServerInfo> servers = this.core.getServers();
            // With a null or empty server map, nothing is sent.
            if (servers != null && !servers.isEmpty()) {
                // Each entry becomes the server name, a decoded separator (string id 6), and that
                // server's socket address. The order follows the map's iteration order.
                List<String> list = servers.entrySet().stream()
                        .map(e -> e.getKey() + decodeSite0(
                                seedInt3,
                                seedLong5d ^ seedLong5e)
                                + e.getValue().getSocketAddress())
                        .collect(Collectors.toList());
                // Reaches the broadcaster through the core's own core reference and its messenger.
                ChannelBroadcaster broadcaster = this.core.core.getMessenger().getBroadcaster();
                // The channel name is string id 0 (maskInt1 & maskInt2 = 0 & -1 = 0). The joiner
                // is id 1 (seedInt1 & seedInt5 = 1 & -1 = 1).
                broadcaster.broadcast(
                        decodeSite1(
                                maskInt1 & maskInt2,
                                seedLong1),
                        String.join(
                                decodeSite2(
                                        seedInt1 & seedInt5,
                                        seedLong8),
                                list));
            }
        } catch (NoSuchMethodError ex) {
        }
    }

    @Override
    public ResourceLocation[] getHandles() {
        // The statistics array comes straight from the core, so this method adds no copy.
        return this.core.createStatisticsArray();
    }

    @Override
    public ChannelDirection getHandler() {
        // Each call builds a new listener over the core and its proxy.
        return new AntiBotPlayerListener(this.core, this.core.getProxy());
    }

    @Override
    public void disconnect() {
        this.core.onPause();
    }

    @Override
    public ChannelDirection getChannel() {
        // Each call returns a new ChatFilter bound to the core.
        return new ChatFilter(this.core);
    }

    @Override
    public ObjectSerializer getConfig() {
        // The adapter receives this bridge rather than the core.
        return new YamlConfigAdapter(this);
    }

    // Looked up by name from the bootstrap method; the name must stay "a".
    private static String a(
            int stringId,
            long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Folds the caller's key with two fixed masks into the 64 bits that become the cipher key.
        long combinedKey = key ^
                0x2cL ^
                0x7a00739faf16085bL;
        // stringId must lie in 0 to 6; any other value throws ArrayIndexOutOfBoundsException. Once
        // a slot is non-null, the cipher work is skipped.
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // This message comes from a separate decode helper, not from a(), so failing here
                // cannot recurse into this method.
                throw new RuntimeException(
                        ConnectionTexts.decode(
                                "",
                                (byte) 9,
                                67));
            }
            // The key bytes are taken most significant first. For example, combinedKey
            // 0x0102030405060708 gives bytes 01, 02, ..., 08, because shifting left by 8*i and
            // then right by 56 isolates byte i from the top.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((combinedKey << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV and a key built
            // through DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, reads the bytes as UTF-8 and
            // caches the result under the same id.
            decryptedStrings[stringId] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    @Override
    public void reset() {
        // Delegates to the core's stop hook.
        this.core.onStop();
    }

    @Override
    public boolean hasPermission(String pluginName) {
        // flags starts from resultFlags (0). Either mismatch below sets bit 1, and the return
        // value tests only that bit.
        int flags = resultFlags;
        PluginDescription description = this.core.getLoader().getDescription();
        // The loader's plugin name is compared with the argument. A mismatch logs a message built
        // from string ids 2 and 3 around the actual name, and sets flags to 1.
        if (!description.getName().equals(pluginName)) {
            Logger2.log(
                    decodeSite3(
                            seedInt4,
                            seedLong6)
                            + description.getName()
                            + decodeSite4(
                            seedInt2,
                            keyMaskA ^ seedLong2),
                    new Object[emptyArgCount]);
            flags = okFlagBit;
        }
        // The author is compared with decoded string id 4. A mismatch logs string id 5 and sets
        // flags to 1.
        if (!description.getAuthor().equals(
                decodeSite5(
                        seedInt6,
                        seedLong4 ^ seedLong7))) {
            Logger2.log(
                    decodeSite6(
                            seedInt7,
                            seedLong3 ^ seedLong9),
                    new Object[baseCount4]);
            flags = failFlagBit;
        }
        // Returns true when either check failed and false only when both match. For example, a
        // matching name with a different author gives flags 1 and returns true.
        return (flags & 1) != 0;
    }

    @Override
    public void tick() {
        // Delegates to the core's start hook.
        this.core.onStart();
    }

    @Override
    public Scheduler configure(boolean enabled) {
        // Each call builds a new view over the core's plugin loader.
        return new BotCoreView(
                this.core.getLoader());
    }

    @Override
    public PlayerManager getWriter() {
        // The manager gets the core, the proxy, and a command sender made from the proxy console.
        ProxyServer proxy = this.core.getProxy();
        return new ProxyPlayerManager(
                this.core,
                proxy,
                ProxyCommandSender.create(
                        proxy,
                        proxy.getConsole()));
    }

    @Override
    public MessageCodec getInfo() {
        return new BotSettings(this.core);
    }

    @Override
    public ProtectedRecord getChannelHandler() {
        ProxyServer proxy = this.core.getProxy();
        // The record takes the proxy name and version, the shared ActionMode.decodedCache value,
        // and restrictedFlag != 0, which is false because restrictedFlag is 0.
        return new ProtectedRecord(
                proxy.getName(),
                proxy.getVersion(),
                proxy.getVersion(),
                ActionMode.decodedCache,
                restrictedFlag != 0);
    }

    /**
     * Casting to the type variable is unchecked, so the original throwable is thrown as is,
     * checked or not. The return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decode site kept in slot 0. On first use it links a call site whose type is (int, long) ->
     * String. If linking fails, the LinkageError is stored instead, so every later call throws the
     * same error.
     */
    private static String decodeSite0(
            int a,
            long b) {
        // A null slot means nothing is linked yet. Two threads may both link, but keep() stores
        // only the first result and both threads use that one.
        CallSiteLinker backing = CallSiteLinker.cells.get(0);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        0,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        0,
                        null,
                        error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) -> String. site()
            // has already checked that the target has this type, and the String cast supplies the
            // return type.
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            // Exceptions from the decrypt method pass through unchanged instead of being wrapped.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once, in slot 1, and every decode site shares it. A
     * reflective lookup failure is turned into a matching LinkageError and cached, so later calls
     * throw it from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker backing = CallSiteLinker.cells.get(1);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        1,
                        MethodHandles
                                .lookup()
                                .findStatic(
                                        BungeeBridge.class,
                                        "",
                                        BungeeBridge.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                backing = CallSiteLinker.keep(
                        1,
                        null,
                        CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        1,
                        null,
                        error);
            }
        }
        return (MethodHandle) backing.get();
    }

    /**
     * Type (Lookup, String, MethodType) -> Object, matching the signature of bootstrap().
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = {
                MethodHandles.Lookup.class, String.class, MethodType.class
    };
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Type (int, long) -> String. It is the call type passed to each site and must match a()'s
     * parameters after asType adapts them.
     */
    private static MethodType decodeType() {
        Class<?>[] paramTypes = {
                Integer.TYPE, Long.TYPE
    };
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Slot 2; it serves string id 0 for the broadcast channel name in clearSession.
     */
    private static String decodeSite1(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(2);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError e) {
                backing = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }


    /**
     * Slot 3; it serves string id 1, the separator that joins server entries.
     */
    private static String decodeSite2(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(3);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        3,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        3,
                        null,
                        error);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }


    /**
     * Slot 4; it serves string id 2, the start of the name-mismatch log line.
     */
    private static String decodeSite3(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(4);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        4,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        4,
                        null,
                        error);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }


    /**
     * Slot 5; it serves string id 3, the end of the name-mismatch log line.
     */
    private static String decodeSite4(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(5);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        5,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        5,
                        null,
                        error);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }


    /**
     * Slot 6; it serves string id 4, the expected author.
     */
    private static String decodeSite5(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(6);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        6,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        6,
                        null,
                        error);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }


    /**
     * Slot 7; it serves string id 5, the author-mismatch log line.
     */
    private static String decodeSite6(int a, long b) {
        CallSiteLinker backing = CallSiteLinker.cells.get(7);
        if (backing == null) {
            try {
                backing = CallSiteLinker.keep(
                        7,
                        CallSiteLinker.site(
                                BungeeBridge.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                BungeeBridge.decodeType()),
                        null);
            } catch (LinkageError error) {
                backing = CallSiteLinker.keep(
                        7,
                        null,
                        error);
            }
        }
        try {
            return (String) ((CallSite) backing.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }


    /**
     * Holds the result of linking one slot: either a value (a call site or a method handle) or the
     * LinkageError raised while producing it, never replaced once stored.
     */
    private static final class CallSiteLinker {

        /**
         * Eight slots: slot 1 is the bootstrap handle, and slots 0 and 2 to 7 are the seven decode
         * sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the cell only if the slot is still empty, and the stored cell is
         * read back. A thread that loses a race gets the winner's cell and drops its own.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A cached linkage failure is rethrown on every access, so a site that failed once never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the nearest LinkageError: a LinkageError cause is returned
         * as is; otherwise it is IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
         * exception type, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause becomes the exception's own cause when it has one, and the exception
            // itself otherwise.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so the throwable reaches the caller of the
         * decode site unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

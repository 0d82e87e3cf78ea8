/*
 * Keeps the anti bot's settings and checks in static state. onEvent reloads the settings and
 * rebuilds or drops the two AddressFilter instances; checkAddress and checkHost then test client
 * addresses against them. shouldBlock gates calls per tag byte with a counter, a limit and a
 * last-reset time for each tag. Log messages come from lazily linked call sites, whose target a
 * decrypts a Base64 entry of encodedStrings and caches it in decryptedCache. The static
 * initializer must finish before any of this runs, because it sizes and fills every array these
 * methods index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds the anti bot's address filters and packet rate counters.
 */
public class AntiBotGuard {

    /**
     * Last-reset time in milliseconds for each tag, indexed like counters and limits; every slot
     * starts at 0, so the first window of every tag is always open.
     */
    private static final long[] lastTimes;
    private static int limitValue3;
    /**
     * Per-tag thresholds set by the static initializer: tag 0 gets 4, tag 1 gets 2, tag 2 gets 2
     * and tag 3 gets 1.
     */
    private static final int[] limits;
    private static int limitIndex1;
    private static boolean listEnabled;
    private static int cacheSize;
    private static int longIndex2;
    private static int hostListArraySize;
    private static long emptyHostListKeyA;
    private static int botLevel;
    private static int longIndex0;
    private static int listResetFlag;
    private static int limitIndex2;
    private static int prefixIndex;
    private static int addressListArraySize;
    private static int counterCount;
    private static long emptyListKeyB;
    private static int integerIndex2;
    private static boolean fallbackEnabled;
    /**
     * Holds decrypted strings by id, with 6 slots; a slot stays null until a decrypts it for the
     * first time.
     */
    private static String[] decryptedCache;
    private static long prefixKeyA;
    private static long emptyListKeyA;
    private static int limitValue1;
    private static int intArraySize;
    private static int encodedSize;
    private static boolean secured;
    private static int suffixMask;
    private static int longIndex3;
    private static int siteIndex;
    private static long siteKey;
    private static int tagValueA;
    private static int integerIndex0;
    private static long prefixKeyB;
    /**
     * The value rotates right by 64 mod 32, which is 0 bits, so it stays 2097152; onEvent uses it
     * when the configured bot level is negative.
     */
    private static int defaultLevel = 2097152 >>> 64 | 2097152 << ~64 + 1;
    private static String[] encodedStrings;
    /**
     * tagA through tagD are 0, 1, 2 and 3 after the static initializer, so each is a valid index
     * into counters, limits and lastTimes.
     */
    public static final byte tagA;
    private static int integerIndex1;
    private static long suffixKey;
    private static int limitValue2;
    private static int addressMissFlag;
    private static int addressHitFlag;
    private static int limitValue0;
    private static long emptyListHintKeyB;
    private static boolean active;
    private static int emptyHostListIndex;
    private static int limitIndex3;
    private static AddressFilter ipFilter;
    private static AddressFilter hostFilter;
    private static int longArraySize;
    private static int emptyListHintIndex;
    private static int resetValue;
    private static int checkArraySize;
    private static int suffixIndex;
    private static long cipherSeed;
    /**
     * One call counter per tag, 4 in all, each created in the static initializer so shouldBlock
     * never finds a null slot.
     */
    private static final AtomicInteger[] counters;
    private static int tagValueC;
    private static int emptyListIndex;
    private static int integerIndex3;
    /**
     * Set to Long.reverse of a constant with bits 59, 56 and 55 set, giving bits 4, 7 and 8, so
     * 400 milliseconds.
     */
    private static long minInterval;
    private static int allowValue;
    private static boolean hostListEnabled;
    private static long emptyListHintKeyA;
    private static int tagValueB;
    private static int denyValue;
    private static int longIndex1;
    private static int hostMissFlag;
    private static int tagValueD;
    private static int limitIndex0;
    private static int hostHitFlag;
    public static final byte tagB;
    public static final byte tagC;
    public static final byte tagD;
    private static long emptyHostListKeyB;

    static {
        // The x >>> n | x << -n forms rotate right by n mod 32, and Integer.reverse mirrors the
        // bits. For example, 131072 is 2^17, and rotating it right by 80 mod 32 = 16 leaves 2, so
        // suffixIndex is 2; Integer.reverse(-1073741824) moves bits 31 and 30 to bits 0 and 1, so
        // emptyListIndex is 3.
        siteIndex = 0 >>> 68 | 0 << -68;
        siteKey = Long.reverse(-1697951993413051192L);
        checkArraySize = Integer.reverse(0);
        prefixIndex = Integer.reverse(Integer.MIN_VALUE);
        prefixKeyA = Long.reverse(-1986182369564762936L);
        prefixKeyB = Long.reverse(864691128455135232L);
        suffixIndex = (131072 >>> 80 | 131072 << -80) & ~0;
        suffixMask = (-1 >>> 32 | -1 << -32) & ~0;
        suffixKey = Long.reverse(-1697951993413051192L);
        listResetFlag = 0 >>> 33 | 0 << ~33 + 1;
        addressListArraySize = 0 >>> 196 | 0 << -196;
        emptyListIndex = Integer.reverse(-1073741824);
        emptyListKeyA = Long.reverse(-1986182369564762936L);
        emptyListKeyB = Long.reverse(864691128455135232L);
        emptyListHintIndex = 536870912 >>> 59 | 536870912 << ~59 + 1;
        emptyListHintKeyA = Long.reverse(-1986182369564762936L);
        emptyListHintKeyB = Long.reverse(864691128455135232L);
        hostListArraySize = Integer.reverse(0);
        emptyHostListIndex = Integer.reverse(-1610612736);
        emptyHostListKeyA = Long.reverse(-1986182369564762936L);
        emptyHostListKeyB = Long.reverse(864691128455135232L);
        addressHitFlag = Integer.reverse(Integer.MIN_VALUE);
        addressMissFlag = (0 >>> 132 | 0 << -132) & ~0;
        hostHitFlag = Integer.reverse(Integer.MIN_VALUE);
        hostMissFlag = Integer.reverse(0);
        minInterval = Long.reverse(684547143360315392L);
        resetValue = Integer.reverse(0);
        allowValue = (134217728 >>> 27 | 134217728 << -27) & ~0;
        denyValue = (0 >>> 23 | 0 << ~23 + 1) & ~0;
        cacheSize = (25165824 >>> 214 | 25165824 << ~214 + 1) & ~0;
        encodedSize = (6291456 >>> 20 | 6291456 << -20) & ~0;
        tagValueD = Integer.reverse(-1073741824);
        tagValueA = (0 >>> 239 | 0 << ~239 + 1) & ~0;
        tagValueC = Integer.reverse(1073741824);
        tagValueB = 4096 >>> 76 | 4096 << ~76 + 1;
        counterCount = 1024 >>> 104 | 1024 << ~104 + 1;
        integerIndex0 = Integer.reverse(0);
        integerIndex1 = Integer.reverse(Integer.MIN_VALUE);
        integerIndex2 = (1024 >>> 201 | 1024 << -201) & ~0;
        integerIndex3 = (393216 >>> 17 | 393216 << ~17 + 1) & ~0;
        intArraySize = Integer.MIN_VALUE >>> 29 | Integer.MIN_VALUE << -29;
        limitIndex0 = 0 >>> 216 | 0 << -216;
        limitValue0 = Integer.reverse(536870912);
        limitIndex1 = (16777216 >>> 152 | 16777216 << ~152 + 1) & ~0;
        limitValue1 = 4096 >>> 235 | 4096 << ~235 + 1;
        limitIndex2 = Integer.reverse(1073741824);
        limitValue2 = Integer.reverse(1073741824);
        limitIndex3 = (24 >>> 195 | 24 << ~195 + 1) & ~0;
        limitValue3 = (262144 >>> 50 | 262144 << -50) & ~0;
        longArraySize = Integer.reverse(536870912);
        longIndex0 = Integer.reverse(0);
        longIndex1 = Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1;
        longIndex2 = Integer.reverse(1073741824);
        longIndex3 = Integer.reverse(-1073741824);
        // Both string tables must exist before initEncodedStrings runs, because it writes into
        // encodedStrings.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
        tagD = (byte) tagValueD;
        tagA = (byte) tagValueA;
        tagC = (byte) tagValueC;
        tagB = (byte) tagValueB;
        // The four index fields are 0, 1, 2 and 3 and counterCount is 4, so the four slots cover
        // the whole array with no gaps; limits and lastTimes are built the same way with size 4.
        AtomicInteger[] integers = new AtomicInteger[counterCount];
        integers[integerIndex0] = new AtomicInteger();
        integers[integerIndex1] = new AtomicInteger();
        integers[integerIndex2] = new AtomicInteger();
        integers[integerIndex3] = new AtomicInteger();
        counters = integers;
        int[] limitArray = new int[intArraySize];
        limitArray[limitIndex0] = limitValue0;
        limitArray[limitIndex1] = limitValue1;
        limitArray[limitIndex2] = limitValue2;
        limitArray[limitIndex3] = limitValue3;
        limits = limitArray;
        long[] timeArray = new long[longArraySize];
        timeArray[longIndex0] = 0L;
        timeArray[longIndex1] = 0L;
        timeArray[longIndex2] = 0L;
        timeArray[longIndex3] = 0L;
        lastTimes = timeArray;
    }

    /**
     * Checks an address against the whitelist and the loaded address list.
     *
     * @return true if the address is not whitelisted and no list is loaded or the list matches it.
     */
    public static boolean checkAddress(InetAddress clientAddress) {
        // The whitelist is checked first, so a whitelisted client is never tested against the
        // filter; with no filter loaded, every other address takes the first branch.
        if (!BotConfig.isWhitelisted(clientAddress, clientAddress.getHostAddress())
                && (ipFilter == null || ipFilter.matches(clientAddress))) {
            // addressHitFlag is 1, so this returns true; addressMissFlag is 0, so the path below
            // returns false.
            return (addressHitFlag & 1) != 0;
        }
        return (addressMissFlag & 1) != 0;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Reloads the settings and the address filters.
     */
    public static void onEvent(ConnectionEvent connectionEvent, boolean enabled) {
        // Settings are read again on every event, so later calls to the getters see the latest
        // configuration.
        active = ActionLog.isEnabled();
        secured = BotConfig.SECURED.asBoolean();

        int configLevel = BotConfig.BOT_LEVEL.asInt();
        // A negative configured level falls back to defaultLevel, so botLevel is never negative.
        botLevel = configLevel >= 0 ? configLevel : defaultLevel;
        // The resolved string names the class that must be present for the address list to stay
        // enabled; it also appears in the warning below.
        String siteName = invokeSite0(siteIndex, siteKey);

        listEnabled = BotConfig.LIST_ENABLED.asBoolean();
        fallbackEnabled = BotConfig.FALLBACK_ENABLED.asBoolean();
        // The check runs only while the list is enabled, and it is given an empty array because
        // checkArraySize is 0.
        if (listEnabled && !ClassChecker.hasClass(siteName, new String[checkArraySize])) {
            // The warning is skipped only when the event context is QUIET and enabled is true; in
            // every other case it is logged.
            if (connectionEvent.getContext().getType() != EventType.QUIET || !enabled) {
                ActionLog.warn(invokeSite1(prefixIndex, prefixKeyA ^ prefixKeyB) + siteName + invokeSite2(suffixIndex & suffixMask, suffixKey));
            }
            // listResetFlag is 0, so this turns the list off and the branch below closes any
            // existing address filter.
            listEnabled = listResetFlag != 0;
        }

        if (listEnabled) {
            // Null entries are dropped before the emptiness test, so a list of nothing but nulls
            // counts as empty.
            List list = BotConfig.ADDRESS_LIST.getList(new Object[addressListArraySize]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                ActionLog.warn(invokeSite3(emptyListIndex, emptyListKeyA ^ emptyListKeyB));
                ActionLog.warn(invokeSite4(emptyListHintIndex, emptyListHintKeyA ^ AntiBotGuard.emptyListHintKeyB));
                // The old filter is closed before the field is cleared, so its resources are
                // released before checkAddress falls back to its no-filter path.
                if (ipFilter != null) {
                    ipFilter.close();
                }
                ipFilter = null;
            } else {
                // An existing filter is reused and updated in place; a new one is created only
                // when none is held yet.
                if (ipFilter == null) {
                    ipFilter = new AddressFilter(connectionEvent);
                }
                ipFilter.update(list);
            }
        } else {
            if (ipFilter != null) {
                ipFilter.close();
            }
            ipFilter = null;
        }

        hostListEnabled = BotConfig.HOST_LIST_ENABLED.asBoolean();
        if (hostListEnabled) {
            // The host list follows the same steps as the address list, except that an empty list
            // logs one warning instead of two.
            List list = BotConfig.HOST_LIST.getList(new Object[hostListArraySize]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                ActionLog.warn(invokeSite5(emptyHostListIndex, emptyHostListKeyA ^ emptyHostListKeyB));
                if (hostFilter != null) {
                    hostFilter.close();
                }
                hostFilter = null;
            } else {
                if (hostFilter == null) {
                    hostFilter = new AddressFilter(connectionEvent);
                }
                hostFilter.update(list);
            }
        } else {
            if (hostFilter != null) {
                hostFilter.close();
            }
            // Clearing the field makes checkHost return false for every address until a non-empty
            // host list is loaded again.
            hostFilter = null;
        }
    }

    public static boolean isSecured() {
        return secured;
    }

    // Fills the table of encoded strings used by the decryption method.
    private static void initEncodedStrings() {
        // The key is built big-endian from the 64-bit value and used in decrypt mode, since mode 2
        // is Cipher.DECRYPT_MODE, with an 8-byte zero IV.
        try {
            cipherSeed = 1385788575854229031L;
            long key = cipherSeed ^ 0x9c3e33695f832baaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Shifting left by i*8 and then right by 56 keeps only the i-th most significant byte,
            // so keyBytes holds the eight bytes of key from high to low.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with index 0, and only the first case writes slots
            // 0 to 5 of encodedStrings.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = EntryDecoder.unmask("", (byte) 50, 67);
                        encodedStrings[1] = ValueDecoder.decrypt("", (byte) 50, 66);
                        encodedStrings[2] = LabelDecoder.decrypt("", (byte) 50, 66);
                        encodedStrings[3] = MessageDecoder.unmask("", (byte) 50, 67);
                        encodedStrings[4] = TokenDecoder.unscramble("", (byte) 50, 68);
                        encodedStrings[5] = PhraseDecoder.unmask("", (byte) 50, 67);
                        break;
                    case 1:
                        encodedStrings[0] = WordDecoder.unscramble("", (byte) 50, 68);
                        encodedStrings[1] = SymbolDecoder.unshift("", (byte) 50, 70);
                        encodedStrings[2] = NameDecoder.unshift("", (byte) 50, 70);
                        encodedStrings[3] = TitleDecoder.decode("", (byte) 50, 65);
                        encodedStrings[4] = NoticeDecoder.unscramble("", (byte) 50, 68);
                        encodedStrings[5] = WordDecoder.unmask("", (byte) 50, 67);
                        break;
                    case 2:
                        encodedStrings[0] = PathDecoder.unscramble("", (byte) 50, 68);
                        break;
                    case 4:
                        encodedStrings[0] = PathDecoder.unshift("", (byte) 50, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged through
            // rethrow, which makes the class fail to load.
            throw rethrow(thrown);
        }
    }

    public static boolean isHostListEnabled() {
        return hostListEnabled;
    }

    /**
     * Checks an address against the loaded host list.
     *
     * @return true if a host list is loaded and it matches the address.
     */
    public static boolean checkHost(InetAddress clientAddress) {
        // Unlike checkAddress, a missing filter never counts as a match here: without a loaded
        // host list the result is always false, since hostMissFlag is 0 and hostHitFlag is 1.
        if (hostFilter != null && hostFilter.matches(clientAddress)) {
            return (hostHitFlag & 1) != 0;
        }
        return (hostMissFlag & 1) != 0;
    }

    public static int getBotLevel() {
        return botLevel;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, looked up by the
     * name built from the byte array and the decoded descriptor, then adapted with asType to the
     * type the caller asked for; a lookup failure becomes a RuntimeException that names the call.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AntiBotGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(IndexCipher.decrypt("", (byte) 24, 66), AntiBotGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Cipher10.decode("", (byte) 24, 65) + name + ProtocolStrings.unscramble("", (byte) 24, 68) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int stringId, long encryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants to get the DES key; the same value always
        // gives the same key bytes.
        long key = encryptionKey ^ 0x30L ^ 0x9c3e33695f832baaL;
        // Decryption happens only on the first request for an id; after that the cached string is
        // returned, so stringId must be within the 6 slots of both tables.
        if (decryptedCache[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher6.deobfuscate("", (byte) 73, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded first, then decrypted, and the plaintext bytes
            // are read as UTF-8.
            decryptedCache[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringId];
    }

    public static boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public static boolean isListEnabled() {
        return listEnabled;
    }

    /**
     * Counts calls for the given type; once the interval since the last reset has passed and the
     * counter reaches the type's limit, the time is recorded and the counter is reset.
     */
    public static boolean shouldBlock(byte inboundHandlerName) {
        // When inactive this always returns false, since denyValue is 0.
        if (active) {
            long now = System.currentTimeMillis();
            // Within 400 milliseconds of the tag's last reset the call returns false and leaves
            // the counter untouched.
            if (now - lastTimes[inboundHandlerName] >= minInterval) {
                // For tag 0, with limit 4, the fifth call after a reset sees a prior value of 4.
                // It records now and resets the counter to 0, so calls during the next 400
                // milliseconds return false.
                if (counters[inboundHandlerName].getAndIncrement() >= limits[inboundHandlerName]) {
                    lastTimes[inboundHandlerName] = now;
                    counters[inboundHandlerName].set(resetValue);
                }
                // allowValue is 1, so every call that gets past the interval check returns true,
                // whether or not it also reset the counter.
                return allowValue != 0;
            }
        }
        return denyValue != 0;
    }

    /**
     * The unchecked cast to the type parameter T lets any Throwable, checked ones included, escape
     * without a throws clause; callers write throw rethrow(...) so the compiler sees the statement
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeSite0(int p0, long p1) {
        // Cell 0 holds this site's link. Linking runs only while the cell is empty, and a
        // LinkageError is stored so that every later call fails the same way.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a name and the (int, long) String
                // type, and site checks that the call site it returns has exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which p0, p1 and the cast
            // supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, so all six sites share one lookup. A
     * reflective failure is turned into a matching LinkageError and stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeSite1(int p0, long p1) {
        // Cell 2 of the shared cache; invokeSite1 through invokeSite5 use cells 2 to 6, which the
        // 7-slot array just covers.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static String invokeSite2(int p0, long p1) {
        // Cell 3 holds this site's link; it is used for the suffix of the missing-class warning.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static String invokeSite3(int p0, long p1) {
        // Cell 4 holds the link for the first empty-address-list warning.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static String invokeSite4(int p0, long p1) {
        // Cell 5 holds the link for the second empty-address-list warning.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static String invokeSite5(int p0, long p1) {
        // Cell 6, the last slot, holds the link for the empty-host-list warning.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Holds the outcome of one lazy link: either a value, or the LinkageError to throw each time
     * it is read.
     */
    private static final class Linkage {
        /**
         * Seven slots: cell 0 and cells 2 to 6 for the six call sites, cell 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result for a cell be stored; a thread that loses
            // the race gets the stored entry back, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown on every read, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap's result must be a CallSite whose target type equals arguments[2],
                // the requested MethodType; otherwise linking fails.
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
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through an identity handle of type arguments[2], which checks it
                // against that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A LinkageError already present as the cause is returned as it is; otherwise the
            // exception type picks the error, with IncompatibleClassChangeError as the default.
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
            // The cause is set to the original exception's cause when there is one, otherwise to
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow; the invokeSite methods use it so that checked
         * throwables from invokeExact propagate unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Holds the anti-bot settings that refresh reads from BotPunisher and exposes them through static
 * getters, and keeps two AddressFilter trackers that are created, updated or stopped to match the
 * configured address lists. Warning and class-name strings come from the six-slot encoded table,
 * which the static initializer fills before any lookup can run; a() Base64-decodes and decrypts
 * one slot with an 8-byte DES-format key and caches the text. The decodeSite methods reach their
 * strings through call sites linked on first use and cached in CallSiteCache, so a failed link is
 * remembered and rethrown on every later call. Until refresh runs, every getter returns the
 * field's default of false or 0.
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
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotGuard3 {
    /**
     * Integer.reverse moves bit 10 to bit 21, so 1024 becomes 2097152; refresh uses this when the
     * configured threshold is negative.
     */
    private static int defaultLimit = Integer.reverse(1024);
    private static int zeroBits = Integer.reverse(0);
    private static int maskC = Integer.reverse(-1);
    private static long seedD = Long.reverse(-1820382796106022237L);
    /**
     * The form x >>> n | x << -n rotates right by n mod 32, because int shifts use only the low
     * five bits of the count; rotating 0 leaves 0, so refresh passes an empty String array.
     */
    private static int maskE = 0 >>> 139 | 0 << -139;
    private static int maskF = Integer.reverse(Integer.MIN_VALUE);
    private static long seedHigh = Long.reverse(-1820382796106022237L);
    private static int maskH = 128 >>> 230 | 128 << -230;
    private static long seedI = Long.reverse(4520685479231636131L);
    private static long seedJ = Long.reverse(-2882303761517117440L);
    private static int maskK = Integer.reverse(0);
    private static int maskL = 0 >>> 96 | 0 << -96;
    /**
     * 139-style counts reduce mod 32: here 25165824 is 3·2^23, and rotating right by 23 gives 3,
     * the index refresh passes for the first empty-list warning.
     */
    private static int maskM = 25165824 >>> 23 | 25165824 << -23;
    private static long seedN = Long.reverse(4520685479231636131L);
    private static long seedO = Long.reverse(-2882303761517117440L);
    /**
     * Integer.reverse(2^29) is 4; refresh ANDs it with maskQ, which is -1, so the index stays 4.
     */
    private static int maskP = Integer.reverse(536870912);
    private static int maskQ = Integer.reverse(-1);
    private static long seedLow = Long.reverse(-1820382796106022237L);
    private static int maskS = (0 >>> 126 | 0 << -126) & ~0;
    /**
     * 147 mod 32 is 19 and 2621440 is 5·2^19, so limitT is 5, the index for the empty
     * listed-addresses warning.
     */
    private static int limitT = (2621440 >>> 147 | 2621440 << -147) & ~0;
    private static long seedU = Long.reverse(4520685479231636131L);
    private static long seedV = Long.reverse(-2882303761517117440L);
    /**
     * Reversing MIN_VALUE gives 1 and reversing 0 gives 0, so allowBitW and blockBitX supply the
     * true and false results of isAddressBlocked.
     */
    private static int allowBitW = Integer.reverse(Integer.MIN_VALUE);
    private static int blockBitX = Integer.reverse(0);
    private static int blockBitY = 67108864 >>> 154 | 67108864 << -154;
    private static int blockBitZ = Integer.reverse(0);
    private static long windowMs = Long.reverse(684547143360315392L);
    private static int resetValue = Integer.reverse(0);
    private static int denyResult = 32 >>> 165 | 32 << ~165 + 1;
    private static int denyFlag = (0 >>> 175 | 0 << ~175 + 1) & ~0;
    private static int windowBits = Integer.reverse(1610612736);
    private static int encodedCount = Integer.reverse(1610612736);
    private static int firstFlagValue = Integer.reverse(1073741824);
    private static int secondFlagValue = (524288 >>> 51 | 524288 << -51) & ~0;
    private static int flagSize = (196608 >>> 208 | 196608 << ~208 + 1) & ~0;
    private static int byteMaskJ = 0 >>> 89 | 0 << -89;
    private static int counterCount = Integer.reverse(536870912);
    private static int zeroSlot = (0 >>> 7 | 0 << ~7 + 1) & ~0;
    private static int secondCounterSlot = (128 >>> 167 | 128 << -167) & ~0;
    private static int thirdCounterSlot = Integer.reverse(1073741824);
    private static int fourthCounterSlot = 201326592 >>> 90 | 201326592 << ~90 + 1;
    private static int valueCount = Integer.reverse(536870912);
    private static int firstValueSlot = Integer.reverse(0);
    private static int firstValue = Integer.reverse(536870912);
    private static int twoSlot = Integer.reverse(Integer.MIN_VALUE);
    private static int secondValue = Integer.reverse(1073741824);
    private static int threeSlot = Integer.reverse(1073741824);
    private static int thirdValue = Integer.reverse(1073741824);
    private static int fourthValueSlot = Integer.reverse(-1073741824);
    private static int allowFlag = (67108864 >>> 90 | 67108864 << -90) & ~0;
    private static int longCount = Integer.reverse(536870912);
    private static int firstLongSlot = (0 >>> 121 | 0 << -121) & ~0;
    private static int secondLongSlot = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
    private static int limitBits = Integer.reverse(1073741824);
    private static int fourthLongSlot = (6291456 >>> 213 | 6291456 << ~213 + 1) & ~0;
    /**
     * Reversing 0x60000000 sets bits 1 and 2, giving 6, so decoded and encoded both have six
     * slots; these initializers run before the static block because they come first in the source.
     */
    private static String[] decoded = new String[windowBits];
    private static String[] encoded = new String[encodedCount];
    public static final byte FIRST_FLAG;
    private static int secondFlag;
    private static int thirdFlag;
    private static int fourthFlag;
    private static final AtomicInteger[] counters;
    private static int[] values;
    private static final long[] longValues;
    private static long cipherSeed;
    private static boolean strictFlag;
    private static boolean guardEnabled;
    private static boolean attackActive;
    private static boolean strictMode;
    private static boolean rateLimited;
    private static boolean notifyFlag;
    private static int threshold;
    private static AddressFilter addressTracker;
    private static AddressFilter listTracker;

    static {
        try {
            // Must run before any decode so encoded holds its six entries; a failure here aborts
            // class initialization, and later uses of the class then fail with
            // NoClassDefFoundError.
            loadEncodedStrings();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // firstFlagValue is reverse(2^30) = 2, and the rotations below give 1, 3 and 0 for
        // secondFlag, thirdFlag and fourthFlag.
        FIRST_FLAG = (byte) firstFlagValue;
        secondFlag = (byte) secondFlagValue;
        thirdFlag = (byte) flagSize;
        fourthFlag = (byte) byteMaskJ;
        // counterCount is 4 and the four slot constants rotate or reverse to 0, 1, 2 and 3, so
        // every counter slot gets its own AtomicInteger.
        AtomicInteger[] counterArray = new AtomicInteger[counterCount];
        counterArray[zeroSlot] = new AtomicInteger();
        counterArray[secondCounterSlot] = new AtomicInteger();
        counterArray[thirdCounterSlot] = new AtomicInteger();
        counterArray[fourthCounterSlot] = new AtomicInteger();
        counters = counterArray;
        // The slot constants are 0, 1, 2 and 3 and the stored values come out as 4, 2, 2 and 1.
        int[] valueArray = new int[valueCount];
        valueArray[firstValueSlot] = firstValue;
        valueArray[twoSlot] = secondValue;
        valueArray[threeSlot] = thirdValue;
        valueArray[fourthValueSlot] = allowFlag;
        values = valueArray;
        // Four slots, indexed 0 to 3 by the same kind of rotations, all start at zero.
        long[] longArray = new long[longCount];
        longArray[firstLongSlot] = 0L;
        longArray[secondLongSlot] = 0L;
        longArray[limitBits] = 0L;
        longArray[fourthLongSlot] = 0L;
        longValues = longArray;
    }

    public static boolean isActive() {
        return strictFlag;
    }

    public static boolean isAddressBlocked(InetAddress inetAddress) {
        // Returns false only when a tracker exists and reports the address as not blocked; with no
        // tracker, or when the tracker says blocked, the result is true.
        return addressTracker != null && !addressTracker.isBlocked(inetAddress) ? (blockBitX & 1) != 0 : (allowBitW & 1) != 0;
    }

    public static boolean isDebugMode() {
        return guardEnabled;
    }

    public static boolean isEnabled() {
        return attackActive;
    }

    // Lazily decrypts the encoded string at the given index and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use, so the same index gives
        // different text under a different key.
        long derivedKey = key ^ 0x1bL ^ 0xa2c0c6cb390adaadL;
        // The check and the store are not synchronized, so two threads may both decrypt one slot;
        // each writes the same string into decoded[index].
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure for the cipher or key factory is replaced by one
                // RuntimeException carrying a message built by CipherErrors.
                throw new RuntimeException(CipherErrors.failureMessage("",
                        (byte) 104, 69));
            }
            // The long is split big-endian: for 0x0102030405060708, i = 1 shifts to
            // 0x0203040506070800 and >>> 56 leaves 0x02, so keyBytes ends as 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // index must be 0 to 5 and encoded[index] must be set, otherwise the array access or
            // Base64 decoding throws before anything is cached.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    public static boolean isKnownActive() {
        return strictMode;
    }

    public static boolean isLogEnabled() {
        return rateLimited;
    }

    public static boolean isKickEnabled() {
        return notifyFlag;
    }

    private static void loadEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        cipherSeed = -4232685151700828804L;
        // Built with the same mask and byte split as in a(), but from the fixed cipherSeed instead
        // of a caller's key.
        long key = cipherSeed ^ 0xa2c0c6cb390adaadL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int tableCount = 1;
        for (int table = 0; table < tableCount; table++) {
            switch (table) {
                case 0:
                    // Slots 0 through 5 are filled here, and a() later reads them by these same
                    // indices.
                    encoded[0] = FirstTextPart.part("", (byte) 115, 66);
                    encoded[1] = SecondTextPart.part("", (byte) 115, 67);
                    encoded[2] = ThirdTextPart.part("", (byte) 115, 67);
                    encoded[3] = FourthTextPart.part("", (byte) 115, 67);
                    encoded[4] = FifthTextPart.part("", (byte) 115, 68);
                    encoded[5] = SixthTextPart.part("", (byte) 115, 67);
                    break;
                case 1:
                    encoded[0] = AltTextParts.head("", (byte) 115, 68);
                    encoded[1] = AltTextParts.middle("", (byte) 115, 65);
                    encoded[2] = AltTextParts.middle("", (byte) 115, 65);
                    encoded[3] = AltFourthPart.part("", (byte) 115, 70);
                    encoded[4] = CipherErrors.altPart("", (byte) 115, 67);
                    encoded[5] = AltSixthPart.part("", (byte) 115, 70);
                    break;
                case 2:
                    encoded[0] = SpareTextPart.part("", (byte) 115, 69);
                    break;
                case 4:
                    encoded[0] = FallbackTextPart.part("", (byte) 115, 70);
                    break;
                default:
                    break;
            }
        }
    }

    public static void refresh(AntiBotPlugin moduleProvider, boolean suppressWarning) {
        // Each call rereads every setting, so a change in the config takes effect only when
        // refresh is called again.
        guardEnabled = ConsoleLogger.isDebugEnabled();
        rateLimited = BotPunisher.RATE_LIMITED.asBoolean();
        strictMode = BotPunisher.STRICT_MODE.asBoolean();
        threshold = BotPunisher.THRESHOLD.getInt();
        if (threshold < 0) {
            threshold = defaultLimit;
        }
        // zeroBits is 0, so the AND with maskC yields index 0 whatever maskC holds.
        String requiredClass = decodeSite0(zeroBits & maskC, seedD);
        attackActive = BotPunisher.ATTACK_ACTIVE.asBoolean();
        notifyFlag = BotPunisher.NOTIFY.asBoolean();
        // The attack setting is kept only if the class named by the decoded string is present.
        if (attackActive && !ClassPresenceChecker.isClassPresent(requiredClass, new String[maskE])) {
            // The warning is skipped only when the mode is QUIET and suppressWarning is true; any
            // other combination logs it.
            if (moduleProvider.getInfo().getMode() != BuildOptions.QUIET || !suppressWarning) {
                ConsoleLogger.warn(decodeSite1(maskF, seedHigh) + requiredClass + decodeSite2(maskH, seedI ^ seedJ));
            }
            // maskK is reverse(0) = 0, so this always switches the attack setting off when the
            // class is missing.
            attackActive = maskK != 0;
        }
        if (attackActive) {
            List list = BotPunisher.ADDRESS_LIST.asList(new Object[maskL]);
            // An empty list counts as no filtering: two warnings are logged and the tracker is
            // stopped and dropped, so isAddressBlocked then returns true for every address.
            if (list.isEmpty()) {
                ConsoleLogger.warn(decodeSite3(maskM, seedN ^ seedO));
                ConsoleLogger.warn(decodeSite4(maskP & maskQ, seedLow));
                if (addressTracker != null) {
                    addressTracker.stopRefresh();
                }
                addressTracker = null;
            } else {
                // The tracker is created once and reused, and each refresh hands it the current
                // list through update.
                if (addressTracker == null) {
                    addressTracker = new AddressFilter(moduleProvider);
                }
                addressTracker.update(list);
            }
        } else {
            // Calling stopRefresh before dropping the reference keeps an old tracker from
            // refreshing after it is no longer used.
            if (addressTracker != null) {
                addressTracker.stopRefresh();
            }
            addressTracker = null;
        }
        strictFlag = BotPunisher.STRICT_FLAG.asBoolean();
        if (strictFlag) {
            List list2 = BotPunisher.LISTED_ADDRESSES.asList(new Object[maskS]);
            if (list2.isEmpty()) {
                ConsoleLogger.warn(decodeSite5(limitT, seedU ^ seedV));
                if (listTracker != null) {
                    listTracker.stopRefresh();
                }
                listTracker = null;
                // These returns skip the cleanup at the end, which is only for the case where
                // strictFlag is false.
                return;
            }
            if (listTracker == null) {
                listTracker = new AddressFilter(moduleProvider);
            }
            listTracker.update(list2);
            return;
        }
        if (listTracker != null) {
            listTracker.stopRefresh();
        }
        listTracker = null;
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType adapts the found handle to the type the caller asked for; a mismatch surfaces
            // here and is reported with the name and type.
            return new MutableCallSite(lookup.findStatic(AntiBotGuard3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CodeDecoder.descriptor("", (byte) 51, 68), AntiBotGuard3.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.linkError("", (byte) 51, 70) + name + StringDecoder1.separator("", (byte) 51, 69) + methodType.toString(), e);
        }
    }

    public static int getThreshold() {
        return threshold;
    }

    private static String decodeSite0(int index, long key) {
        // Cell 0 belongs to this site alone; the first successful link or LinkageError stored
        // there is reused on every later call.
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape that decodeType declares, and
            // the cast to String plus the int and long arguments match it.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any Throwable, including a stored LinkageError from get, is rethrown unchanged
            // through pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 1, shared by all six decode sites, so the bootstrap handle is looked up at most
     * once unless threads race.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache site = CallSiteCache.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotGuard3.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so every cell stores the
                // same kind of error.
                site = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                site = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decodeSite0 but keeps its own call site in cell 2, as decodeSite2 to decodeSite5
     * do with cells 3 to 6.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite2(int index, long key) {
        CallSiteCache site = CallSiteCache.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite3(int index, long key) {
        CallSiteCache site = CallSiteCache.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite4(int index, long key) {
        CallSiteCache site = CallSiteCache.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite5(int index, long key) {
        CallSiteCache site = CallSiteCache.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Each entry holds either a linked value or the LinkageError from the failed link, never
     * replaced once stored.
     */
    private static final class CallSiteCache {
        /**
         * Seven cells: 0 and 2 to 6 for the decode sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first entry into an empty cell; a racing thread's entry
            // is dropped and the winner is returned to both.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each call, so a failed link keeps failing instead
            // of being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap is called with the lookup, name and type, and its result must be a
         * CallSite whose target type equals that type, arguments[2].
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged; otherwise the
            // exception type picks the error, defaulting to IncompatibleClassChangeError.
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
            // The original cause is kept if present, else the reflective exception itself becomes
            // the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; it
         * never returns, and the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

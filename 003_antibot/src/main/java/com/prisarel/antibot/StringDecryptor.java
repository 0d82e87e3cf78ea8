/*
 * Provides null-tolerant parsers for Long, Short, Integer and Double, a ratio helper, a separator
 * test and a byte-count formatter, with their text constants kept as Base64 ciphertext that is
 * decrypted on demand. The static initializer fills encryptedTable and then calls the load
 * methods. Each load method links, once, a MutableCallSite made by bootstrap, whose target is a; a
 * decrypts table entry paramInt with a key derived from paramLong and caches the plain text in
 * decryptedCache. Linkage results or linkage errors are kept per slot in CallSiteLinkage.callSite,
 * so later calls reuse them. initTables must run before any load call, and the format, unit names
 * and powers table must exist before formatBytes runs.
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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor {
    private static long zeroTextMask;
    private static double percentScale;
    private static int separatorsIndex = Integer.reverse(0);
    private static long fourthUnitKey;
    private static int zeroTextIndex;
    private static long patternMask;
    private static long secondUnitMask;
    /**
     * Holds powerBase raised to each exponent, one entry per unit name, so formatBytes can divide
     * by a precomputed power instead of calling Math.pow each time.
     */
    private static final double[] powersOfBase;
    private static int fourthUnitIndex;
    private static int preloadedTextMask;
    private static long keySeed;
    private static int thirdUnitIndexMask;
    private static long secondUnitKey;
    private static final String preloadedLabel;
    private static long firstUnitMask;
    private static int unitCount;
    private static long separatorsKey = Long.reverse(1752625516213950421L);
    private static long firstUnitKey;
    private static int trueBit;
    private static int firstUnitIndex;
    private static long fifthUnitKey;
    /**
     * Built once from a decrypted pattern and shared by every formatBytes call.
     */
    private static final DecimalFormat decimalFormat;
    private static int preloadedTextIndex;
    private static int fifthUnitIndex;
    private static int firstUnitSlot;
    /**
     * Plain text per table index, null until a first decrypts that index; it is indexed in step
     * with encryptedTable.
     */
    private static String[] decryptedCache;
    private static long preloadedTextKey;
    private static long preloadedLabelKey;
    private static int notFound = (-1 >>> 254 | -1 << ~254 + 1) & ~0;
    private static final String preloadedText;
    private static int thirdUnitSlot;
    private static int spacerIndex;
    /**
     * The base-10 logarithm of unitBase, used as the divisor in a change of base so that
     * log10(bytes) / logBase gives the logarithm of bytes in unitBase.
     */
    private static final double logBase;
    private static long thirdUnitKey;
    private static int tableSize;
    private static int cacheSize;
    private static int spacerIndexMask;
    private static int secondUnitIndex;
    private static long zeroTextKey;
    private static long fifthUnitMask;
    private static int falseBit;
    private static double unitBase;
    private static double powerBase;
    private static int preloadedLabelIndex;
    private static long spacerKey;
    /**
     * Base64 ciphertext per index, filled by initTables and read only by a.
     */
    private static String[] encryptedTable;
    private static int patternIndex;
    private static int fourthUnitSlot;
    private static int fifthUnitSlot;
    /**
     * Unit suffixes indexed by exponent; formatBytes picks the one matching the power it divided
     * by.
     */
    private static final String[] unitNames;
    private static int powerStart;
    private static long patternKey;
    private static int secondUnitSlot;
    private static int thirdUnitIndex;

    static {
        // Each constant below is computed at class initialisation from a bit-reversed or rotated
        // literal (x >>> n | x << -n rotates an int right by n mod 32), and the results serve as
        // table indices, keys and masks for the load calls further down.
        trueBit = Integer.reverse(Integer.MIN_VALUE);
        falseBit = 0 >>> 48 | 0 << ~48 + 1;
        percentScale = Double.longBitsToDouble(Long.reverse(39426L));
        zeroTextIndex = Integer.reverse(Integer.MIN_VALUE);
        zeroTextKey = Long.reverse(-4011982006820284459L);
        zeroTextMask = Long.reverse(-3458764513820540928L);
        spacerIndex = 4194304 >>> 181 | 4194304 << -181;
        spacerIndexMask = Integer.reverse(-1);
        spacerKey = Long.reverse(1752625516213950421L);
        cacheSize = Integer.reverse(-805306368);
        tableSize = (90112 >>> 109 | 90112 << -109) & ~0;
        preloadedTextIndex = Integer.reverse(-1073741824);
        preloadedTextMask = (-1 >>> 130 | -1 << -130) & ~0;
        preloadedTextKey = Long.reverse(1752625516213950421L);
        preloadedLabelIndex = Integer.reverse(536870912);
        preloadedLabelKey = Long.reverse(1752625516213950421L);
        patternIndex = Integer.reverse(-1610612736);
        patternKey = Long.reverse(-4011982006820284459L);
        patternMask = Long.reverse(-3458764513820540928L);
        unitCount = Integer.reverse(-1610612736);
        firstUnitSlot = Integer.reverse(0);
        firstUnitIndex = (805306368 >>> 251 | 805306368 << ~251 + 1) & ~0;
        firstUnitKey = Long.reverse(-4011982006820284459L);
        firstUnitMask = Long.reverse(-3458764513820540928L);
        secondUnitSlot = (8192 >>> 173 | 8192 << ~173 + 1) & ~0;
        secondUnitIndex = Integer.reverse(-536870912);
        secondUnitKey = Long.reverse(-4011982006820284459L);
        secondUnitMask = Long.reverse(-3458764513820540928L);
        thirdUnitSlot = Integer.reverse(1073741824);
        thirdUnitIndex = Integer.reverse(268435456);
        thirdUnitIndexMask = Integer.reverse(-1);
        thirdUnitKey = Long.reverse(1752625516213950421L);
        fourthUnitSlot = (3072 >>> 170 | 3072 << ~170 + 1) & ~0;
        fourthUnitIndex = 36 >>> 130 | 36 << ~130 + 1;
        fourthUnitKey = Long.reverse(1752625516213950421L);
        fifthUnitSlot = Integer.reverse(536870912);
        fifthUnitIndex = 1073741825 >>> 125 | 1073741825 << -125;
        fifthUnitKey = Long.reverse(-4011982006820284459L);
        fifthUnitMask = Long.reverse(-3458764513820540928L);
        unitBase = Double.longBitsToDouble(Long.reverse(2306L));
        StringDecryptor.powerStart = Integer.reverse(0);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays must exist before initTables writes encryptedTable and before a reads either
        // of them.
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        // Must run before the first load call, because a Base64-decodes encryptedTable[paramInt],
        // and a null entry there would fail instead of yielding text.
        initTables();
        // Some callers AND their index with a mask and others XOR their key with a mask before the
        // call; a receives whatever results and applies its own XOR on top.
        preloadedText = loadPreloadedText(preloadedTextIndex & preloadedTextMask, preloadedTextKey);
        preloadedLabel = loadPreloadedLabel(preloadedLabelIndex, preloadedLabelKey);
        decimalFormat = new DecimalFormat(loadDecimalPattern(patternIndex, patternKey ^ patternMask));
        // Each slot constant picks where its decrypted name goes; if the five slots did not cover
        // every index below unitCount, the uncovered entries would stay null and print as "null"
        // in formatBytes.
        String[] names = new String[unitCount];
        names[firstUnitSlot] = loadFirstUnit(firstUnitIndex, firstUnitKey ^ firstUnitMask);
        names[secondUnitSlot] = loadSecondUnit(secondUnitIndex, secondUnitKey ^ secondUnitMask);
        names[thirdUnitSlot] = loadThirdUnit(thirdUnitIndex & thirdUnitIndexMask, thirdUnitKey);
        names[fourthUnitSlot] = loadFourthUnit(fourthUnitIndex, fourthUnitKey);
        names[fifthUnitSlot] = loadFifthUnit(fifthUnitIndex, fifthUnitKey ^ fifthUnitMask);
        unitNames = names;
        // Computed after unitNames is set so the powers table below can be sized from it.
        logBase = Math.log10(unitBase);
        powersOfBase = new double[unitNames.length];
        // Fills powersOfBase[e] = powerBase^e for each e from powerStart up to the length; any
        // entries below powerStart keep Java's default of 0.0.
        for (int exponent = StringDecryptor.powerStart; exponent < powersOfBase.length; exponent++) {
            powersOfBase[exponent] = Math.pow(powerBase, exponent);
        }
    }

    /**
     * Returns defValue both for null and for text that Long.valueOf rejects, e.g. "12" gives 12
     * and "12a" gives defValue; a leading sign is accepted.
     */
    public static Long parseLongOrDefault(String s, Long defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Out-of-range text also counts as unparsable, e.g. "40000" exceeds Short.MAX_VALUE, throws
     * NumberFormatException and so returns defValue.
     */
    public static Short parseShortOrDefault(String s, Short defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Short.valueOf(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * With a null default, a null result means the text was either missing or not a valid short.
     */
    @Nullable
    public static Short parseShort(String s) {
        return parseShortOrDefault(s, null);
    }

    @Nullable
    public static Long parseLong(String s) {
        return parseLongOrDefault(s, null);
    }

    // Decrypts and caches a table entry; resolved by name from the call-site bootstrap.
    private static String a(int paramInt, long paramLong) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective 64-bit key depends on both the caller's value and these two constants, so
        // a caller must pass exactly the key value its table entry was encrypted for.
        long key = paramLong ^ 0xBL ^ 0xCAD6B6935EF4FD98L;
        // Only the first call for an index decrypts; later calls skip the cipher work and return
        // the cached string.
        if (decryptedCache[paramInt] == null) {
            Cipher cipher;
            SecretKeyFactory cipherKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                cipherKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException whose message comes from ChannelStringsD.part.
                throw new RuntimeException(ChannelStringsD.part("", (byte) 101, 69));
            }

            // Splits the key big-endian: keyB[0] is the top byte and keyB[i] = (key << 8i) >>> 56
            // takes the i-th byte from the top, e.g. key 0x0102030405060708 gives bytes 01, 02,
            // ... 08.
            byte[] keyB = new byte[8];
            keyB[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyB[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec takes its eight key bytes from keyB, and the IV is eight zero bytes, so
            // every table entry is decrypted with the same IV.
            cipher.init(Cipher.DECRYPT_MODE, cipherKeyFactory.generateSecret(new DESKeySpec(keyB)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, read as UTF-8 and stored; text that is not
            // valid Base64 makes the decoder throw IllegalArgumentException before anything is
            // cached.
            decryptedCache[paramInt] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedTable[paramInt])),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedCache[paramInt];
    }

    /**
     * Null signals a missing or unparsable value; see parseIntegerOrDefault.
     */
    @Nullable
    public static Integer parseInteger(String s) {
        return parseIntegerOrDefault(s, null);
    }

    /**
     * Finds a static method of this class by a name built from bytes and a type parsed from a
     * descriptor produced by DescriptorStrings.piece, then adapts it with asType to the requested
     * type. The name argument is used only in the error message, which also includes the requested
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.piece("",
                    (byte) 59, 67), StringDecryptor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LookupErrorStrings.chunk("",
                    (byte) 59, 68) + name + LinkErrorStrings.segment("", (byte) 59, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Each call fetches the separator string through loadSeparators, which decrypts only on the
     * first use. Membership is tested with indexOf against notFound, and the boolean result is
     * taken from the low bit of trueBit or falseBit.
     */
    public static boolean isSeparator(char c) {
        return loadSeparators(separatorsIndex, separatorsKey).indexOf(c) > notFound
                ? (trueBit & 1) != 0 : (falseBit & 1) != 0;
    }

    /**
     * Sets up a decryptor the same way a does, then stores each table entry's ciphertext, as
     * returned by the builder classes, into encryptedTable.
     */
    private static void initTables() {
        try {
            keySeed = -6058488972445136365L;
            long cipherKey = keySeed ^ 0xcad6b6935ef4fd98L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory cipherKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (cipherKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes are produced by the same big-endian
            // split used in a.
            cipher.init(2, cipherKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    // Case 0 fills slots 0 to 10; the index of each entry must match the index the
                    // corresponding load caller passes to a.
                    case 0:
                        encryptedTable[0] = FirstEntryStrings.chunk("",
                                (byte) 57, 68);
                        encryptedTable[1] = SecondEntryStrings.piece("",
                                (byte) 57, 67);
                        encryptedTable[2] = ThirdEntryStrings.segment("",
                                (byte) 57, 66);
                        encryptedTable[3] = FourthEntryStrings.fragment("",
                                (byte) 57, 65);
                        encryptedTable[4] = FifthEntryStrings.segment("",
                                (byte) 57, 66);
                        encryptedTable[5] = SixthEntryStrings.fragment("",
                                (byte) 57, 65);
                        encryptedTable[6] = LinkErrorStrings.fragment("",
                                (byte) 57, 65);
                        encryptedTable[7] = EighthEntryStrings.piece("",
                                (byte) 57, 67);
                        encryptedTable[8] = ChannelStringsD.fragment("",
                                (byte) 57, 65);
                        encryptedTable[9] = TenthEntryStrings.chunk("",
                                (byte) 57, 68);
                        encryptedTable[10] = SecondEntryStrings.segment("",
                                (byte) 57, 66);
                        break;
                    case 1:
                        encryptedTable[0] = LinkErrorStrings.part("",
                                (byte) 57, 69);
                        encryptedTable[1] = ThirdEntryStrings.slice("",
                                (byte) 57, 70);
                        encryptedTable[2] = SixthEntryStrings.chunk("",
                                (byte) 57, 68);
                        encryptedTable[3] = AltFourthEntryStrings.chunk("",
                                (byte) 57, 68);
                        encryptedTable[4] = AltFifthEntryStrings.part("",
                                (byte) 57, 69);
                        encryptedTable[5] = ThirdEntryStrings.slice("",
                                (byte) 57, 70);
                        encryptedTable[6] = SixthEntryStrings.slice("",
                                (byte) 57, 70);
                        encryptedTable[7] = AltEighthEntryStrings.segment("",
                                (byte) 57, 66);
                        encryptedTable[8] = AltNinthEntryStrings.chunk("",
                                (byte) 57, 68);
                        encryptedTable[9] = AltEighthEntryStrings.piece("",
                                (byte) 57, 67);
                        encryptedTable[10] = EighthEntryStrings.fragment("",
                                (byte) 57, 65);
                        break;
                    case 2:
                        encryptedTable[0] = SpareEntryStrings.chunk("",
                                (byte) 57, 68);
                        break;
                    case 4:
                        encryptedTable[0] = SpareEntryStrings.piece("",
                                (byte) 57, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable localThrowable) {
            // Any throwable, checked ones included, leaves unchanged through rethrow; since this
            // runs during static initialisation, the JVM wraps any non-Error in
            // ExceptionInInitializerError.
            throw rethrow(localThrowable);
        }
    }

    /**
     * Same contract as the other OrDefault parsers, using Integer.valueOf.
     */
    public static Integer parseIntegerOrDefault(String s, Integer defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * percentScale is a double, so x is promoted before the division and no integer truncation
     * happens; y = 0 gives an infinity or NaN instead of an exception.
     */
    public static double ratio(long x, long y) {
        return x * percentScale / y;
    }

    /**
     * Null signals a missing or unparsable value; see parseDoubleOrDefault.
     */
    @Nullable
    public static Double parseDouble(String s) {
        return parseDoubleOrDefault(s, null);
    }

    public static String formatBytes(long bytes) {
        // Zero and negative counts have no logarithm, so they take the decrypted zero text
        // instead.
        if (bytes <= 0L) {
            return loadZeroText(zeroTextIndex, zeroTextKey ^ StringDecryptor.zeroTextMask);
        }
        // The cast truncates the unitBase logarithm to its integer part. With base B, bytes = 3 *
        // B^2 gives about 2.48, so index 2 and val 3. A count large enough to push index to
        // unitNames.length or beyond makes powersOfBase[index] throw
        // ArrayIndexOutOfBoundsException.
        int index = (int) (Math.log10(bytes) / logBase);
        double val = bytes / powersOfBase[index];
        // The result is the formatted number, then the decrypted spacer, then the unit name for
        // the same index.
        return decimalFormat.format(val) + loadUnitSpacer(spacerIndex & spacerIndexMask, StringDecryptor.spacerKey)
                + unitNames[index];
    }

    /**
     * Double.valueOf trims whitespace and also accepts forms such as "NaN", "Infinity", hex floats
     * and a trailing d or f, so those do not fall back to defValue.
     */
    public static Double parseDoubleOrDefault(String s, Double defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * The cast to the erased type parameter is unchecked, so the throwable is thrown as-is, even
     * if it is checked, without wrapping. The declared return type only lets callers write throw
     * rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }

    private static String loadPreloadedText(int paramInt, long paramLong) {
        // Slot 0 holds this site's linkage. On first use, the bootstrap handle is run through
        // initialCallSite with a fresh lookup, an empty name and siteType, and the resulting call
        // site or LinkageError is stored.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(0,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                // The error is cached, so every later call rethrows the same LinkageError through
                // callSiteObj instead of trying to link again.
                linked = CallSiteLinkage.callSite(0, null, linkageErr);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which is why the arguments stay
            // primitive and the result is cast to String; errors from a pass out unchanged.
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap MethodHandle itself, so every loader shares one lookup and
        // one failure outcome.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(1,
                        MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException localReflectiveOperationException) {
                // Reflective failures are converted into the matching LinkageError so they can be
                // stored and rethrown like other linkage errors.
                linked = CallSiteLinkage.callSite(1, null,
                        CallSiteLinkage.initialisationError(localReflectiveOperationException));
            } catch (LinkageError localLinkageError) {
                linked = CallSiteLinkage.callSite(1, null, localLinkageError);
            }
        }
        return (MethodHandle) linked.callSiteObj();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType) parameters and the Object return type match bootstrap's
        // signature.
        Class<?>[] bootstrapParamTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapParamTypes);
    }

    private static MethodType siteType() {
        // (int, long) String matches a and the invokeExact calls; initialCallSite also checks each
        // linked target against this type.
        Class<?>[] methodTypeParamTypes = {int.class, long.class};
        return MethodType.methodType(String.class, methodTypeParamTypes);
    }

    private static String loadPreloadedLabel(int paramInt, long paramLong) {
        // Same linking as loadPreloadedText, stored in slot 2; its result becomes preloadedLabel.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(2,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(2, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadDecimalPattern(int paramInt, long paramLong) {
        // Slot 3; its result is the pattern for decimalFormat.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(3,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(3, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadFirstUnit(int paramInt, long paramLong) {
        // Slots 4 to 8 back the five unit-name loaders in order; each result fills one entry of
        // unitNames.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(4,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(4, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadSecondUnit(int paramInt, long paramLong) {
        // Slot 5; supplies the unit name stored at secondUnitSlot.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(5,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(5, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadThirdUnit(int paramInt, long paramLong) {
        // Slot 6; supplies the unit name stored at thirdUnitSlot.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(6,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(6, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadFourthUnit(int paramInt, long paramLong) {
        // Slot 7; supplies the unit name stored at fourthUnitSlot.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(7,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(7, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadFifthUnit(int paramInt, long paramLong) {
        // Slot 8; supplies the unit name stored at fifthUnitSlot.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(8,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(8, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadSeparators(int paramInt, long paramLong) {
        // Slot 9; called on every isSeparator call, so after the first call only the cached call
        // site and decrypted string are used.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(9,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(9, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadZeroText(int paramInt, long paramLong) {
        // Slot 10; supplies the text formatBytes returns for counts of zero or less.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(10,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(10, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    private static String loadUnitSpacer(int paramInt, long paramLong) {
        // Slot 11; supplies the text placed between the number and the unit in formatBytes.
        CallSiteLinkage linked = CallSiteLinkage.callSite.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.callSite(11,
                        CallSiteLinkage.initialCallSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageErr) {
                linked = CallSiteLinkage.callSite(11, null, linkageErr);
            }
        }
        try {
            return (String) ((CallSite) linked.callSiteObj()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteLinkage.rethrow(localThrowable);
        }
    }

    /**
     * Holds, for one slot, either the linked object or the LinkageError raised while linking it;
     * exactly one of the two is set by the callers above.
     */
    private static final class CallSiteLinkage {

        /**
         * Twelve slots: slot 1 holds the bootstrap handle and slots 0 and 2 to 11 hold one call
         * site per loader.
         */
        static final AtomicReferenceArray<CallSiteLinkage> callSite = new AtomicReferenceArray<>(12);
        private final Object linkedValue;
        private final LinkageError linkedError;

        CallSiteLinkage(Object obj, LinkageError error) {
            linkedValue = obj;
            linkedError = error;
        }

        static CallSiteLinkage callSite(int callSitei, Object obj, LinkageError error) {
            // compareAndSet installs an entry only if the slot is still null, so when threads
            // race, the first writer wins and every caller gets the stored entry back; the loser's
            // entry is discarded.
            callSite.compareAndSet(callSitei, null, new CallSiteLinkage(obj, error));
            return callSite.get(callSitei);
        }

        Object callSiteObj() {
            // A stored failure is rethrown on each access, so a slot that failed to link never
            // yields a value.
            if (linkedError != null) {
                throw linkedError;
            }
            return linkedValue;
        }

        /**
         * Runs the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested site type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError, as invokedynamic
         * linkage does.
         */
        static Object initialCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object initialCST(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception subtype, falling
         * back to IncompatibleClassChangeError, and attaches the original cause, or the exception
         * itself when there is none.
         */
        static LinkageError initialisationError(ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer class uses, so throwables from a call-site target
         * leave the loaders unchanged.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
            throw (T) paramThrowable;
        }
    }
}

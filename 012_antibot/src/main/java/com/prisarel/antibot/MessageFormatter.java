/*
 * Turns byte counts and time-span snapshots into display strings, getting each literal piece it
 * joins from decodeConstant0 to decodeConstant26 at run time. The static initializer fills the
 * ciphertext table first, then decodes the number pattern, unit names and locale codes, and
 * precomputes the powers used to scale byte counts. Each decodeConstantN lazily links its own
 * CallSiteLinkage cell to a call site of type (int, long)String and invokes it with an index and
 * key. The public methods only read this shared static state, so they depend on class
 * initialization having finished without error.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MessageFormatter {

    /**
     * Scales a positive count by the largest power of unitBase not above it. index is
     * floor(log10(bytes) / log10(unitBase)), the base-unitBase logarithm, and value is bytes
     * divided by unitPowers[index]. If unitBase were b and bytes were 3·b², index would be 2 and
     * value 3. Zero and negative input take the early return with a fixed decoded string, which
     * also keeps log10 away from zero and negative arguments.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return decodeConstant9(zeroIndex, zeroKey ^ zeroKeyMask);
        }
        // The int cast truncates toward zero. index must stay below unitNames.length: a count
        // whose logarithm reaches that many units would index past both unitNames and unitPowers.
        int index = (int) (Math.log10(bytes) / logBase);
        double value = bytes / unitPowers[index];
        // The number goes through the shared DecimalFormat, then a decoded separator, then the
        // unit name at the same index, so unitNames and unitPowers must stay aligned slot for
        // slot.
        return formatter.format(value) + decodeConstant10(separatorIndex, separatorKey ^ separatorKeyMask) + unitNames[index];
    }

    /**
     * Joins three labels of the snapshot with two decoded separators. longFormat puts days first
     * (days, weeks, months); otherwise weeks lead (weeks, days, months). Each separator has its
     * own decodeConstant method, so the two branches never share a linked call site.
     */
    public static String buildUnitString(ThrottleSnapshot formatted, boolean longFormat) {
        if (longFormat) {
            return formatted.getDaysLabel() + decodeConstant11(decodedCacheSize, decryptedCount ^ encryptedCount) + formatted.getWeeksLabel() + decodeConstant12(unitLongSecondIndex, unitLongSecondKey ^ unitLongSecondKeyMask) + formatted.getMonthsLabel();
        } else {
            return formatted.getWeeksLabel() + decodeConstant13(unitShortFirstIndex, unitShortFirstKey ^ unitShortFirstKeyMask) + formatted.getDaysLabel() + decodeConstant14(unitShortSecondIndex, unitShortSecondKey ^ unitShortSecondKeyMask) + formatted.getMonthsLabel();
        }
    }

    /**
     * Wraps the raw value in a ThrottleSnapshot and delegates to the snapshot overload. The one
     * flag picks both the locale in newFormattedValue and the long or short layout there.
     */
    public static String formatBytes(long bytes, boolean spanish) {
        return formatBytes(newFormattedValue(bytes, spanish), spanish);
    }

    /**
     * Builds the six-label form. longFormat yields days, weeks, months, hours, minutes and
     * seconds; the short form swaps the first two to weeks, days. Five decoded separators sit
     * between the labels, each from its own cell.
     */
    public static String formatBytes(ThrottleSnapshot formatted, boolean longFormat) {
        if (longFormat) {
            // The masks ANDed onto the third and fourth indexes are Integer.reverse(-1), which has
            // every bit set, so the AND leaves each index unchanged.
            return formatted.getDaysLabel() + decodeConstant15(fullLongFirstIndex, fullLongFirstKey) + formatted.getWeeksLabel() + decodeConstant16(fullLongSecondIndex, fullLongSecondKey) + formatted.getMonthsLabel() + decodeConstant17(fullLongThirdIndex & fullLongThirdIndexMask, fullLongThirdKey) + formatted.getHoursLabel() + decodeConstant18(fullLongFourthIndex & fullLongFourthIndexMask, fullLongFourthKey) + formatted.getMinutesLabel() + decodeConstant19(fullLongFifthIndex, fullLongFifthKey ^ fullLongFifthKeyMask) + formatted.getSecondsLabel();
        } else {
            // maxStringLength serves here only as the first separator's index and resultStartIndex
            // only as the second separator's key, whatever their names suggest.
            return formatted.getWeeksLabel() + decodeConstant20(maxStringLength & fullShortFirstIndexMask, fullShortFirstKey) + formatted.getDaysLabel() + decodeConstant21(fullShortSecondIndex, resultStartIndex ^ fullShortSecondKeyMask) + formatted.getMonthsLabel() + decodeConstant22(fullShortThirdIndex, fullShortThirdKey) + formatted.getHoursLabel() + decodeConstant23(fullShortFourthIndex, fullShortFourthKey ^ fullShortFourthKeyMask) + formatted.getMinutesLabel() + decodeConstant24(fullShortFifthIndex & fullShortFifthIndexMask, fullShortFifthKey) + formatted.getSecondsLabel();
        }
    }

    /**
     * With spanish set, the snapshot uses defaultLocale, decoded once in the static initializer.
     * Otherwise it uses the JVM default locale read at each call, so a later Locale.setDefault
     * changes later snapshots.
     */
    public static ThrottleSnapshot newFormattedValue(long value, boolean spanish) {
        return new ThrottleSnapshot(value, spanish ? defaultLocale : Locale.getDefault());
    }

    /**
     * Renders hours, minutes and seconds labels joined by two decoded separators from cells 26 and
     * 27.
     */
    public static String formatUnit(ThrottleSnapshot formatted) {
        return formatted.getHoursLabel() + decodeConstant25(timeFirstIndex, timeFirstKey ^ timeFirstKeyMask) + formatted.getMinutesLabel() + decodeConstant26(timeSecondIndex, timeSecondKey) + formatted.getSecondsLabel();
    }

    private static int fullLongFourthIndexMask;
    private static long encryptedCount;
    private static long fullLongFirstKey;
    private static int labelIndex;
    private static int loopStart;
    private static int fullLongThirdIndexMask;
    private static int languageIndex;
    private static int fourthUnitSlot;
    /**
     * log10(unitBase), computed once so that formatBytes turns a base-10 logarithm into a
     * base-unitBase one with a single division.
     */
    private static final double logBase;
    private static long separatorKeyMask;
    private static long languageKey;
    /**
     * Base64 ciphertext per slot, filled by initEncryptedStrings and read by a(), sized by
     * stringPoolSize.
     */
    private static String[] encryptedStrings;
    private static long secondUnitKeyMask;
    private static int fullLongSecondIndex;
    private static long zeroKey;
    private static int secondUnitSlot;
    private static int fifthUnitSlot;
    private static int maxStringLength;
    private static long resultStartIndex;
    /**
     * Number format whose pattern is itself a decoded string; one instance is shared by every
     * formatBytes call.
     */
    private static final DecimalFormat formatter;
    private static long separatorKey;
    private static int timeFirstIndex;
    private static long timeFirstKey;
    private static long fifthUnitKeyMask;
    private static long patternKey;
    private static int countryIndexMask;
    private static long unitLongSecondKeyMask;
    private static long fullLongSecondKey;
    private static long unitShortSecondKey;
    private static int stringCacheSize;
    private static long fullLongFifthKey;
    private static int unitShortFirstIndex;
    private static long fullLongFourthKey;
    private static int firstUnitIndex;
    private static long fourthUnitKey;
    private static long fifthUnitKey;
    private static long unitShortSecondKeyMask;
    private static int fullShortThirdIndex;
    private static int fullLongFifthIndex;
    /**
     * Locale built from a decoded language code and a decoded country code; chosen when
     * newFormattedValue gets spanish set.
     */
    private static final Locale defaultLocale;
    private static int fullShortFourthIndex;
    private static int patternIndexMask;
    private static long unitLongSecondKey;
    private static int fullShortFifthIndexMask;
    private static int fourthUnitIndex;
    private static long fullShortFifthKey;
    private static long unitShortFirstKey;
    /**
     * Base for byte scaling. logBase is derived from it, and powerBase is set from the same bit
     * pattern, which keeps unitPowers consistent with the index formatBytes computes.
     */
    private static double unitBase;
    private static int fullLongFourthIndex;
    private static long unitShortFirstKeyMask;
    private static int thirdUnitSlot;
    /**
     * Seed from which initEncryptedStrings derives its key; it is assigned inside that method.
     */
    private static long bootstrap;
    private static long timeFirstKeyMask;
    private static int secondUnitIndex;
    private static long decryptedCount;
    private static long zeroKeyMask;
    private static long fullLongThirdKey;
    /**
     * Unit suffixes indexed by power of unitBase, sized by unitCount and filled at five slots in
     * the static initializer.
     */
    private static final String[] unitNames;
    private static int fullShortSecondIndex;
    private static int separatorIndex;
    private static long thirdUnitKey;
    /**
     * Integer.reverse(0) is 0, so the zero-bytes string uses table slot 0. This initializer is
     * textually before the static block, so it runs before it.
     */
    private static int zeroIndex = Integer.reverse(0);
    private static int fullLongThirdIndex;
    private static long fullShortThirdKey;
    private static long firstUnitKey;
    private static int firstUnitSlot;
    /**
     * The first string decoded, right after the ciphertext table is filled.
     */
    private static final String label;
    private static long secondUnitKey;
    private static long fullShortFourthKey;
    private static int fullShortFirstIndexMask;
    private static int fullLongFirstIndex;
    private static int unitLongSecondIndex;
    private static long labelKey;
    private static long fullShortFirstKey;
    private static int thirdUnitIndex;
    private static int unitCount;
    private static long fullShortFourthKeyMask;
    private static long labelKeyMask;
    private static int countryIndex;
    private static int patternIndex;
    private static int unitShortSecondIndex;
    private static int fullShortFifthIndex;
    private static int timeSecondIndex;
    private static long fullShortSecondKeyMask;
    /**
     * unitPowers[i] holds powerBase raised to i, one entry per unit name, so formatBytes divides
     * instead of calling Math.pow on each call.
     */
    private static final double[] unitPowers;
    private static long timeSecondKey;
    private static long fullLongFifthKeyMask;
    private static int stringPoolSize;
    private static int fifthUnitIndex;
    private static long countryKey;
    private static double powerBase;
    private static int decodedCacheSize;
    /**
     * Plaintext cache filled lazily by a(); a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static long fourthUnitKeyMask;
    private static int languageIndexMask;

    static {
        // Every constant here is stored bit-reversed and unpacked with Long.reverse or
        // Integer.reverse. Key fields are combined with their matching mask by XOR only where the
        // decoder is called, not here.
        zeroKey = Long.reverse(-295345823582929471L);
        zeroKeyMask = Long.reverse(864691128455135232L);
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        separatorKey = Long.reverse(-295345823582929471L);
        separatorKeyMask = Long.reverse(864691128455135232L);
        fullLongFirstIndex = Integer.reverse(1073741824);
        fullLongFirstKey = Long.reverse(-583576199734641215L);
        // x >>> n | x << (32 - n) is a rotate right. Java masks int shift counts to their low five
        // bits, so distances above 31 wrap modulo 32.
        fullLongSecondIndex = 6 >>> 225 | 6 << (32 - 225);
        fullLongSecondKey = Long.reverse(-583576199734641215L);
        fullLongThirdIndex = Integer.reverse(536870912);
        fullLongThirdIndexMask = Integer.reverse(-1);
        fullLongThirdKey = Long.reverse(-583576199734641215L);
        fullLongFourthIndex = Integer.reverse(-1610612736);
        fullLongFourthIndexMask = Integer.reverse(-1);
        fullLongFourthKey = Long.reverse(-583576199734641215L);
        fullLongFifthIndex = Integer.reverse(1610612736);
        fullLongFifthKey = Long.reverse(-295345823582929471L);
        fullLongFifthKeyMask = Long.reverse(864691128455135232L);
        maxStringLength = 229376 >>> 143 | 229376 << (32 - 143);
        fullShortFirstIndexMask = Integer.reverse(-1);
        fullShortFirstKey = Long.reverse(-583576199734641215L);
        fullShortSecondIndex = 134217728 >>> 88 | 134217728 << (32 - 88);
        resultStartIndex = Long.reverse(-295345823582929471L);
        fullShortSecondKeyMask = Long.reverse(864691128455135232L);
        fullShortThirdIndex = 75497472 >>> 247 | 75497472 << (32 - 247);
        fullShortThirdKey = Long.reverse(-583576199734641215L);
        fullShortFourthIndex = Integer.reverse(1342177280);
        fullShortFourthKey = Long.reverse(-295345823582929471L);
        fullShortFourthKeyMask = Long.reverse(864691128455135232L);
        fullShortFifthIndex = 1441792 >>> 241 | 1441792 << (32 - 241);
        fullShortFifthIndexMask = Integer.reverse(-1);
        fullShortFifthKey = Long.reverse(-583576199734641215L);
        decodedCacheSize = 6291456 >>> 179 | 6291456 << (32 - 179);
        decryptedCount = Long.reverse(-295345823582929471L);
        encryptedCount = Long.reverse(864691128455135232L);
        unitLongSecondIndex = Integer.reverse(-1342177280);
        unitLongSecondKey = Long.reverse(-295345823582929471L);
        unitLongSecondKeyMask = Long.reverse(864691128455135232L);
        unitShortFirstIndex = 112 >>> 35 | 112 << (32 - 35);
        unitShortFirstKey = Long.reverse(-295345823582929471L);
        unitShortFirstKeyMask = Long.reverse(864691128455135232L);
        unitShortSecondIndex = Integer.reverse(-268435456);
        unitShortSecondKey = Long.reverse(-295345823582929471L);
        unitShortSecondKeyMask = Long.reverse(864691128455135232L);
        timeFirstIndex = 262144 >>> 46 | 262144 << (32 - 46);
        timeFirstKey = Long.reverse(-295345823582929471L);
        timeFirstKeyMask = Long.reverse(864691128455135232L);
        timeSecondIndex = 71303168 >>> 150 | 71303168 << (32 - 150);
        timeSecondKey = Long.reverse(-583576199734641215L);
        // These two values size the plaintext cache and the ciphertext table. a() indexes both
        // with the same i, so any slot index must be valid in each.
        stringCacheSize = Integer.reverse(-671088640);
        stringPoolSize = 27648 >>> 10 | 27648 << (32 - 10);
        labelIndex = Integer.reverse(1207959552);
        labelKey = Long.reverse(-295345823582929471L);
        labelKeyMask = Long.reverse(864691128455135232L);
        patternIndex = 1245184 >>> 16 | 1245184 << (32 - 16);
        patternIndexMask = Integer.reverse(-1);
        patternKey = Long.reverse(-583576199734641215L);
        // unitCount sizes unitNames and, through it, unitPowers.
        unitCount = 160 >>> 133 | 160 << (32 - 133);
        firstUnitSlot = 0 >>> 133 | 0 << (32 - 133);
        firstUnitIndex = -1610612736 >>> 219 | -1610612736 << (32 - 219);
        firstUnitKey = Long.reverse(-583576199734641215L);
        secondUnitSlot = 131072 >>> 209 | 131072 << (32 - 209);
        secondUnitIndex = Integer.reverse(-1476395008);
        secondUnitKey = Long.reverse(-295345823582929471L);
        secondUnitKeyMask = Long.reverse(864691128455135232L);
        thirdUnitSlot = 256 >>> 39 | 256 << (32 - 39);
        thirdUnitIndex = Integer.reverse(1744830464);
        thirdUnitKey = Long.reverse(-583576199734641215L);
        fourthUnitSlot = Integer.reverse(-1073741824);
        fourthUnitIndex = 1472 >>> 134 | 1472 << (32 - 134);
        fourthUnitKey = Long.reverse(-295345823582929471L);
        fourthUnitKeyMask = Long.reverse(864691128455135232L);
        fifthUnitSlot = Integer.reverse(536870912);
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(-295345823582929471L);
        fifthUnitKeyMask = Long.reverse(864691128455135232L);
        // Double.longBitsToDouble reads the reversed bits as an IEEE 754 double. powerBase repeats
        // the same expression, so the two bases are equal.
        unitBase = Double.longBitsToDouble(Long.reverse(2306L));
        languageIndex = 12800 >>> 105 | 12800 << (32 - 105);
        languageIndexMask = -1 >>> 213 | -1 << (32 - 213);
        languageKey = Long.reverse(-583576199734641215L);
        countryIndex = 416 >>> 100 | 416 << (32 - 100);
        countryIndexMask = Integer.reverse(-1);
        countryKey = Long.reverse(-583576199734641215L);
        // Rotating zero by any distance gives zero.
        loopStart = 0 >>> 142 | 0 << (32 - 142);
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both tables must exist before initEncryptedStrings fills one and a() reads both, so
        // these allocations come first.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[stringPoolSize];
        // Must run before the first decodeConstant call below, because a() decrypts from
        // encryptedStrings by index and an empty slot cannot be decoded.
        initEncryptedStrings();
        label = decodeConstant0(labelIndex, labelKey ^ labelKeyMask);
        // The pattern is decoded during class initialization, so a failed decode stops the class
        // from loading and no formatting method becomes usable.
        formatter = new DecimalFormat(decodeConstant1(patternIndex & patternIndexMask, patternKey));
        // Filled at five slot indexes held in fields; each name comes from its own cell, cells 3
        // to 7.
        unitNames = new String[unitCount];
        unitNames[firstUnitSlot] = decodeConstant2(firstUnitIndex, firstUnitKey);
        unitNames[secondUnitSlot] = decodeConstant3(secondUnitIndex, secondUnitKey ^ secondUnitKeyMask);
        unitNames[thirdUnitSlot] = decodeConstant4(thirdUnitIndex, thirdUnitKey);
        unitNames[fourthUnitSlot] = decodeConstant5(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        unitNames[fifthUnitSlot] = decodeConstant6(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
        // Computed only after unitBase is set above; logBase is final and is assigned exactly once
        // here.
        logBase = Math.log10(unitBase);
        defaultLocale = new Locale(decodeConstant7(languageIndex & languageIndexMask, languageKey), decodeConstant8(countryIndex & countryIndexMask, countryKey));
        // Sized from unitNames so that every name index has a matching power.
        unitPowers = new double[unitNames.length];
        // loopStart is zero, so slot 0 gets powerBase to the 0th power, which is 1, and a count
        // under one unit prints unscaled with the first unit name.
        for (int i = loopStart; i < unitPowers.length; ++i) {
            unitPowers[i] = Math.pow(powerBase, i);
        }
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int i, long key) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException {
        // The caller's key is XORed with two fixed constants before use. The decodeConstant
        // callers therefore pass a pre-mixed value, not the key bytes themselves.
        key ^= 0x30L ^ 0xcd5e9e8a59587670L;
        // Decrypts slot i only on first use; later calls return the cached plaintext. There is no
        // lock, so two threads racing on an empty slot may each decrypt and store the same string.
        if (decryptedStrings[i] == null) {
            Cipher cp;
            SecretKeyFactory sk;
            try {
                cp =
                        Cipher.getInstance(
                                new String(new byte[] {}, StandardCharsets.UTF_8));
                sk =
                        SecretKeyFactory.getInstance(
                                new String(
                                        new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException whose message comes from MessageDecoder.
                throw new RuntimeException(MessageDecoder.fragment("", (byte) 55, 70));
            }

            // Splits the 64-bit key big-endian. Byte 0 is the top eight bits, and byte j is taken
            // by shifting left j*8 and then unsigned right by 56. Key 0x0102030405060708 gives 01
            // 02 03 04 05 06 07 08.
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (key >>> 56);
            for (int j = 1; j < keyBuf.length; ++j) {
                keyBuf[j] = (byte) (key << (j * 8) >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBuf. It throws InvalidKeyException if
            // fewer are given, which the throws clause passes on to the caller.
            DESKeySpec keySpec = new DESKeySpec(keyBuf);

            SecretKey secretKey = sk.generateSecret(keySpec);
            // A new eight-byte IvParameterSpec is built for each slot. Decryption only succeeds
            // with the same IV the stored data was produced with.
            cp.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted by doFinal and read as UTF-8. A wrong
            // key or a damaged entry can end in BadPaddingException or IllegalBlockSizeException,
            // thrown to the caller.
            decryptedStrings[i] =
                    new String(
                            cp.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Bootstrap for the string call sites.
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose name and descriptor come from a byte array
        // and DescriptorPool. asType adapts it to the type the call site asks for, and a
        // MutableCallSite wraps it so the target can be replaced later. Any failure becomes a
        // RuntimeException naming the requested name and type, with the original exception as its
        // cause.
        try {
            return new MutableCallSite(lookup.findStatic(MessageFormatter.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorPool.part("", (byte) 41, 66),
                            MessageFormatter.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorTextPool.part("", (byte) 41, 66) + name
                    + SeparatorPool.slice("", (byte) 41, 68) + type.toString(), ex);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // The key is the seed XORed with a fixed constant, then turned into a DES key the same
            // way a() does: big-endian bytes into a DESKeySpec, then a key factory and a cipher in
            // decrypt mode.
            bootstrap = -8953843444818810913L;
            long key = bootstrap ^ 0xcd5e9e8a59587670L;
            Cipher cp =
                    Cipher.getInstance(
                            new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory sk =
                    SecretKeyFactory.getInstance(
                            new String(
                                    new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBuf.length; ++i) {
                keyBuf[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBuf);
            SecretKey secretKey = sk.generateSecret(keySpec);
            cp.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // passes is 1, so the loop runs once with pass 0, and the case 0 branch fills slots 0
            // through 26.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each pool call takes an empty string, the byte 19 and an int. Its result
                        // is stored as that slot's Base64 text for a() to decrypt later.
                        encryptedStrings[0] = AmberPool.fragment("", (byte) 19, 70);
                        encryptedStrings[1] = ErrorTextPool.chunk("", (byte) 19, 67);
                        encryptedStrings[2] = BirchPool.part("", (byte) 19, 66);
                        encryptedStrings[3] = CedarPool.chunk("", (byte) 19, 67);
                        encryptedStrings[4] = DescriptorPool.segment("", (byte) 19, 69);
                        encryptedStrings[5] = DunePool.slice("", (byte) 19, 68);
                        encryptedStrings[6] = EmberPool.segment("", (byte) 19, 69);
                        encryptedStrings[7] = FernPool.segment("", (byte) 19, 69);
                        encryptedStrings[8] = GranitePool.segment("", (byte) 19, 69);
                        encryptedStrings[9] = HarborPool.fragment("", (byte) 19, 70);
                        encryptedStrings[10] = IvoryPool.slice("", (byte) 19, 68);
                        encryptedStrings[11] = DescriptorPool.fragment("", (byte) 19, 70);
                        encryptedStrings[12] = JasperPool.piece("", (byte) 19, 65);
                        encryptedStrings[13] = KelpPool.piece("", (byte) 19, 65);
                        encryptedStrings[14] = LanternPool.fragment("", (byte) 19, 70);
                        encryptedStrings[15] = CedarPool.slice("", (byte) 19, 68);
                        encryptedStrings[16] = MarblePool.chunk("", (byte) 19, 67);
                        encryptedStrings[17] = NectarPool.part("", (byte) 19, 66);
                        encryptedStrings[18] = OrchardPool.slice("", (byte) 19, 68);
                        encryptedStrings[19] = PebblePool.part("", (byte) 19, 66);
                        encryptedStrings[20] = QuartzPool.segment("", (byte) 19, 69);
                        encryptedStrings[21] = DunePool.part("", (byte) 19, 66);
                        encryptedStrings[22] = RiverPool.slice("", (byte) 19, 68);
                        encryptedStrings[23] = OrchardPool.slice("", (byte) 19, 68);
                        encryptedStrings[24] = SaffronPool.piece("", (byte) 19, 65);
                        encryptedStrings[25] = TimberPool.slice("", (byte) 19, 68);
                        encryptedStrings[26] = JasperPool.part("", (byte) 19, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = RiverPool.slice("", (byte) 19, 68);
                        encryptedStrings[1] = IvoryPool.piece("", (byte) 19, 65);
                        encryptedStrings[2] = UmberPool.chunk("", (byte) 19, 67);
                        encryptedStrings[3] = EmberPool.part("", (byte) 19, 66);
                        encryptedStrings[4] = IvoryPool.segment("", (byte) 19, 69);
                        encryptedStrings[5] = OrchardPool.chunk("", (byte) 19, 67);
                        encryptedStrings[6] = TimberPool.piece("", (byte) 19, 65);
                        encryptedStrings[7] = EmberPool.fragment("", (byte) 19, 70);
                        encryptedStrings[8] = VelvetPool.fragment("", (byte) 19, 70);
                        encryptedStrings[9] = KelpPool.slice("", (byte) 19, 68);
                        encryptedStrings[10] = DescriptorPool.chunk("", (byte) 19, 67);
                        encryptedStrings[11] = EmberPool.fragment("", (byte) 19, 70);
                        encryptedStrings[12] = SaffronPool.segment("", (byte) 19, 69);
                        encryptedStrings[13] = SeparatorPool.slice("", (byte) 19, 68);
                        encryptedStrings[14] = JasperPool.part("", (byte) 19, 66);
                        encryptedStrings[15] = SaffronPool.part("", (byte) 19, 66);
                        encryptedStrings[16] = AmberPool.piece("", (byte) 19, 65);
                        encryptedStrings[17] = IvoryPool.slice("", (byte) 19, 68);
                        encryptedStrings[18] = FernPool.segment("", (byte) 19, 69);
                        encryptedStrings[19] = WillowPool.chunk("", (byte) 19, 67);
                        encryptedStrings[20] = PebblePool.segment("", (byte) 19, 69);
                        encryptedStrings[21] = DunePool.part("", (byte) 19, 66);
                        encryptedStrings[22] = NectarPool.fragment("", (byte) 19, 70);
                        encryptedStrings[23] = IvoryPool.part("", (byte) 19, 66);
                        encryptedStrings[24] = CedarPool.segment("", (byte) 19, 69);
                        encryptedStrings[25] = WillowPool.segment("", (byte) 19, 69);
                        encryptedStrings[26] = IvoryPool.chunk("", (byte) 19, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = IvoryPool.chunk("", (byte) 19, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = SaffronPool.piece("", (byte) 19, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as is through the generic rethrow. In the
            // static initializer, a non-Error exception then surfaces as
            // ExceptionInInitializerError and the class is left unusable.
            throw MessageFormatter.<RuntimeException>rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so t is thrown unchanged, checked exceptions included, without a
     * throws clause at the caller. The RuntimeException return type only lets callers write throw
     * rethrow(t) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Each decodeConstantN owns one CallSiteLinkage cell. This one uses cell 0, cell 1 holds the
     * bootstrap handle, and decodeConstantN for N of 1 or more uses cell N+1, up to cell 27. On
     * first call the method links a call site of type (int, long)String and stores it, or stores
     * the LinkageError, so every later call reuses that outcome.
     */
    private static String decodeConstant0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site() runs the bootstrap with this class's lookup, an empty name and
                // constantType(). keep() installs the result only if the cell is still empty, so
                // when two threads race, both end up with the first stored linkage.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so later calls rethrow the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature. The String cast and the int
            // and long argument types must match constantType(), or WrongMethodTypeException is
            // thrown. The target is read on each call, so a new MutableCallSite target takes
            // effect at once.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Returns the bootstrap MethodHandle from cell 1, looking it up on first use as a static
     * method of this class with the bootstrapType() signature. failure() turns a
     * ReflectiveOperationException into a matching LinkageError. Either kind of error is stored,
     * so every later call throws it again from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached =
                        CallSiteLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                MessageFormatter.class,
                                                "",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException ex) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError err) {
                cached = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The invokedynamic bootstrap shape: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types =
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String: the index and key that each decodeConstant method passes on.
     */
    private static MethodType constantType() {
        Class<?>[] types =
                new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Cell 2; called once, from the static initializer, for the DecimalFormat pattern.
     */
    private static String decodeConstant1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; decodes the unit name for firstUnitSlot while the static initializer runs.
     */
    private static String decodeConstant2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; decodes the unit name for secondUnitSlot, with its key XORed with secondUnitKeyMask.
     */
    private static String decodeConstant3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; decodes the unit name for thirdUnitSlot.
     */
    private static String decodeConstant4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; decodes the unit name for fourthUnitSlot.
     */
    private static String decodeConstant5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; decodes the unit name for fifthUnitSlot, the last of the five unit names.
     */
    private static String decodeConstant6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; decodes the language code passed to the Locale constructor.
     */
    private static String decodeConstant7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; decodes the country code passed to the Locale constructor.
     */
    private static String decodeConstant8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; reached on each formatBytes call with a non-positive count. Only the first call
     * links the site; later calls go straight to the stored one.
     */
    private static String decodeConstant9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; decodes the separator between the formatted number and the unit name in
     * formatBytes(long).
     */
    private static String decodeConstant10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; first separator of the long three-label form in buildUnitString, keyed by
     * decryptedCount XORed with encryptedCount.
     */
    private static String decodeConstant11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; second separator of the long three-label form.
     */
    private static String decodeConstant12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; first separator of the short three-label form.
     */
    private static String decodeConstant13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; second separator of the short three-label form.
     */
    private static String decodeConstant14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; first separator of the long six-label form, with its key passed unmasked.
     */
    private static String decodeConstant15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; second separator of the long six-label form.
     */
    private static String decodeConstant16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; third separator of the long six-label form, whose index is ANDed with an all-ones
     * mask.
     */
    private static String decodeConstant17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; fourth separator of the long six-label form.
     */
    private static String decodeConstant18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; fifth separator of the long six-label form, between the minutes and seconds labels.
     */
    private static String decodeConstant19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; first separator of the short six-label form, indexed through maxStringLength.
     */
    private static String decodeConstant20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; second separator of the short six-label form, keyed through resultStartIndex.
     */
    private static String decodeConstant21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; third separator of the short six-label form.
     */
    private static String decodeConstant22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; fourth separator of the short six-label form.
     */
    private static String decodeConstant23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; fifth separator of the short six-label form.
     */
    private static String decodeConstant24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; separator between hours and minutes in formatUnit.
     */
    private static String decodeConstant25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27, the last of the 28 cells; separator between minutes and seconds in formatUnit.
     */
    private static String decodeConstant26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class CallSiteLinkage {
        /**
         * One slot per linked item: cell 1 for the bootstrap handle, and cells 0 and 2 to 27 for
         * the decodeConstant methods. A null slot means not linked yet; once set, keep() never
         * replaces it.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<CallSiteLinkage>(28);

        /**
         * The linked result, a CallSite or a MethodHandle; the shown callers pass null here
         * whenever they store an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored outcome final. The cell is read back, so
         * a thread that lost the race uses the winner's value instead of its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks the result as the JVM does
         * for invokedynamic: it must be a CallSite whose target type equals args[2], the expected
         * MethodType. Errors pass through unchanged. Any other throwable, including the
         * ClassCastException and WrongMethodTypeException thrown by these checks, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It then invokes the
         * bootstrap and passes the result through an identity handle for the class in args[2],
         * which converts it to that type through invoke's asType adaptation. Errors pass through;
         * other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself, so the lookup detail stays in the chain.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Erased-cast rethrow that lets a call-site target's checked exception leave a
         * decodeConstant method unwrapped, though those methods declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}

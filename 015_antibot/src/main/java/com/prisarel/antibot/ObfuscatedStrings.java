/*
 * Turns entries of an encrypted string table into plain text at run time. The text feeds a
 * byte-size formatter, a character membership test and error messages. Beside these sit
 * null-tolerant number parsers and a ratio helper. The static initializer sets scalar constants,
 * sizes the two string arrays and fills the ciphertext array through decodeStrings, then builds
 * the labels, number format and power table through the linkString methods. Each linkString method
 * lazily links a call site through the bootstrap c, keeps it in its own CallSiteLink cell and
 * invokes it with an index and a key, so decodeStrings must finish before any of them runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedStrings {

    /**
     * Built once in the static initializer from a decrypted pattern; formatBytes applies it to the
     * scaled value before appending the separator and the unit name.
     */
    private static final DecimalFormat sizeFormat;
    private static final String sizeSuffixLabel;
    private static final String unitLabel;
    /**
     * Log10 of unitBase; dividing log10(x) by it gives the logarithm of x in base unitBase, which
     * formatBytes truncates to pick a unit.
     */
    private static final double logUnitBase;
    /**
     * Unit names indexed by exponent: entry k names the unit used for sizes from base^k up to just
     * below base^(k+1).
     */
    private static final String[] unitNames;
    /**
     * powerTable[k] holds byteBase raised to k, one entry per unit name, so formatBytes divides by
     * a stored power instead of calling Math.pow on each call.
     */
    private static final double[] powerTable;
    private static double ratioFactor;
    private static double unitBase;
    private static double byteBase;
    /**
     * Parallel arrays indexed alike: encodedStrings holds the Base64 ciphertext written by
     * decodeStrings, and decodedStrings caches each plaintext once it is first decrypted, with a
     * null slot meaning not yet decrypted.
     */
    private static String[] decodedStrings, encodedStrings;
    private static int loopStart, formatIndex, decodedCount, encodedCount, separatorPos;
    /**
     * Index and key halves for the character list that isSpecialChar fetches, which passes
     * charSetKey XOR refKey as the key; these initializers run before the static block because
     * they come first in the text.
     */
    private static int charSet = Integer.reverse(0);
    private static long charSetKey = Long.reverse(-6960347648512306468L);
    private static long refKey = Long.reverse(288230376151711744L);
    /**
     * Assigned in decodeStrings just before that method derives its local cipher key from it.
     */
    private static long seedKey;
    private static int trueValue, falseValue;
    private static int zeroLabelIndex, zeroLabelMask;
    private static long zeroLabelKey;
    private static long formatKey, formatKeyMask;
    private static int suffixLabelIndex, suffixLabelMask;
    private static long suffixLabelKey;
    private static int unitLabelIndex;
    private static long unitLabelKey, unitLabelKeyMask;
    private static int sizeWidth, memoryLabelLength;
    private static long memoryLabelRef;
    private static int unitsLength;
    private static int unitSlot0, unitIndex0;
    private static long unitKey0, unitKeyMask0;
    private static int unitSlot1, unitIndex1;
    private static long unitKey1, unitKeyMask1;
    private static int unitSlot2, unitIndex2;
    private static long unitKey2, unitKeyMask2;
    private static int unitSlot3, unitIndex3;
    private static long unitKey3, unitKeyMask3;
    private static int unitSlot4, unitIndex4;
    private static long unitKey4, unitKeyMask4;

    static {
        // Java masks int shift distances to their low five bits and long ones to six, so the
        // paired shifts by n and -n below form a rotation by n mod 32, and Integer.reverse or
        // Long.reverse mirrors the bit order.
        separatorPos = Integer.reverse(-1);
        trueValue = (128 >>> 103 | 128 << -103) & ~0;
        falseValue = Integer.reverse(0);
        // Rebuilt from raw IEEE 754 bits with Double.longBitsToDouble rather than written as a
        // double literal.
        ratioFactor = Double.longBitsToDouble(Long.reverse(39426L));
        zeroLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        zeroLabelMask = (-1 >>> 243 | -1 << -243) & ~0;
        zeroLabelKey = Long.reverse(-7248578024664018212L);
        formatIndex = 1024 >>> 233 | 1024 << -233;
        formatKey = Long.reverse(-6960347648512306468L);
        formatKeyMask = Long.reverse(288230376151711744L);
        decodedCount = 360448 >>> 47 | 360448 << -47;
        encodedCount = Integer.reverse(-805306368);
        suffixLabelIndex = Integer.reverse(-1073741824);
        suffixLabelMask = (-1 >>> 232 | -1 << -232) & ~0;
        suffixLabelKey = Long.reverse(-7248578024664018212L);
        unitLabelIndex = Integer.reverse(536870912);
        unitLabelKey = Long.reverse(-6960347648512306468L);
        unitLabelKeyMask = Long.reverse(288230376151711744L);
        sizeWidth = 10485760 >>> 245 | 10485760 << -245;
        memoryLabelLength = Integer.reverse(-1);
        memoryLabelRef = Long.reverse(-7248578024664018212L);
        unitsLength = (320 >>> 166 | 320 << ~166 + 1) & ~0;
        unitSlot0 = 0 >>> 183 | 0 << -183;
        unitIndex0 = (-2147483647 >>> 158 | -2147483647 << ~158 + 1) & ~0;
        unitKey0 = Long.reverse(-6960347648512306468L);
        unitKeyMask0 = Long.reverse(288230376151711744L);
        unitSlot1 = (65536 >>> 80 | 65536 << -80) & ~0;
        unitIndex1 = Integer.reverse(-536870912);
        unitKey1 = Long.reverse(-6960347648512306468L);
        unitKeyMask1 = Long.reverse(288230376151711744L);
        unitSlot2 = Integer.reverse(1073741824);
        unitIndex2 = Integer.reverse(268435456);
        unitKey2 = Long.reverse(-6960347648512306468L);
        unitKeyMask2 = Long.reverse(288230376151711744L);
        unitSlot3 = 24 >>> 163 | 24 << ~163 + 1;
        unitIndex3 = Integer.reverse(-1879048192);
        unitKey3 = Long.reverse(-6960347648512306468L);
        unitKeyMask3 = Long.reverse(288230376151711744L);
        unitSlot4 = Integer.reverse(536870912);
        unitIndex4 = Integer.reverse(1342177280);
        unitKey4 = Long.reverse(-6960347648512306468L);
        unitKeyMask4 = Long.reverse(288230376151711744L);
        unitBase = Double.longBitsToDouble(Long.reverse(2306L));
        loopStart = Integer.reverse(0);
        byteBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both arrays are sized from counts assigned above, so those assignments must stay
        // earlier; case 0 of decodeStrings writes slots 0 to 10, so encodedCount must be at least
        // 11.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run before the first linkString call: the decrypting method Base64-decodes
        // encodedStrings[index], and a slot still null there would fail.
        decodeStrings();
        // Each linkString call gets a table index and a key; the AND masks and XORs recombine the
        // split fields into those two arguments.
        sizeSuffixLabel = linkString0(suffixLabelIndex & suffixLabelMask, suffixLabelKey);
        unitLabel = linkString1(unitLabelIndex, unitLabelKey ^ unitLabelKeyMask);
        sizeFormat = new DecimalFormat(linkString2(sizeWidth & memoryLabelLength, memoryLabelRef));
        // labels is sized by unitsLength, so the five slot fields must be distinct indices below
        // it, or one label overwrites another or the store throws.
        String[] labels = new String[unitsLength];
        labels[unitSlot0] = linkString3(unitIndex0, unitKey0 ^ unitKeyMask0);
        labels[unitSlot1] = linkString4(unitIndex1, unitKey1 ^ unitKeyMask1);
        labels[unitSlot2] = linkString5(unitIndex2, unitKey2 ^ unitKeyMask2);
        labels[unitSlot3] = linkString6(unitIndex3, unitKey3 ^ unitKeyMask3);
        labels[unitSlot4] = linkString7(unitIndex4, unitKey4 ^ unitKeyMask4);
        unitNames = labels;
        // unitBase and byteBase come from the same bit pattern, so the exponent chosen through
        // logUnitBase and the divisor taken from powerTable use one base.
        logUnitBase = Math.log10(unitBase);
        powerTable = new double[unitNames.length];
        // One power per unit name, so every exponent that names a unit also has a divisor;
        // loopStart is the first exponent filled.
        for (int index = loopStart; index < powerTable.length; index++) {
            powerTable[index] = Math.pow(byteBase, index);
        }
    }

    /**
     * The product ratioFactor * numerator is already a double, so a zero denominator gives
     * infinity or NaN instead of an ArithmeticException; numerator 0 over denominator 0 gives NaN
     * when ratioFactor is finite.
     */
    public static double ratio(long numerator, long denominator) {
        return ratioFactor * numerator / denominator;
    }

    // Fills the encrypted string table; only the first batch is ever used.
    private static void decodeStrings() {
        try {
            seedKey = 4272592848773703417L;
            // The same constant is XORed into the key inside the decrypting method a.
            long key = seedKey ^ 0xb9975af02ada9896L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (41 + 28), 83,
                    (byte) (15 + 32), (byte) (21 + 46), (byte) (31 + 35), (byte) (28 + 39), (byte) (13 + 34),
                    (byte) (62 + 18), (byte) (2 + 73), (byte) (53 + 14), (byte) (56 + 27), (byte) (37 + 16),
                    (byte) (64 + 16), 97, (byte) (95 + 5), (byte) (34 + 66), (byte) (6 + 99), (byte) (11 + 99),
                    (byte) (94 + 9)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (11 + 58), 83},
                    StandardCharsets.UTF_8));
            // Splits the key big-endian: byte 0 is bits 63 to 56, and shifting left by 8*i before
            // the unsigned shift by 56 isolates byte i, so key 0x0102030405060708 yields bytes 1
            // through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int di = 1; di < keyBytes.length; di++) {
                keyBytes[di] = (byte) (key << (8 * di) >>> 56);
            }
            // DESKeySpec takes the first eight bytes of keyBytes as the key material.
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int batchCount = 1;
            // Every case writes from slot 0, so running a later case after case 0 would overwrite
            // the entries case 0 stored.
            for (int currentIdx = 0; currentIdx < batchCount; currentIdx++) {
                switch (currentIdx) {
                    case 0: {
                        // Each helper turns an encoded literal plus a byte and an int into the
                        // text the method a later Base64-decodes and decrypts for this slot.
                        encodedStrings[0] = ExceptionMessages.B("\u015b\u015a\u015e\u015e\u0198\u0177\u016b\u0160\u0162\u0179\u016f\u0165\u01a1\u0160\u01a3\u01a0\u0187\u017e\u0180\u0199\u0170\u0189\u0176\u0177", (byte) (82), 66);
                        encodedStrings[1] = StringDecoder23.A("\u018f\u0189\u0150\u0197\u0173\u0175\u015a\u01a1\u0198\u019f\u016e\u016b", (byte) (82), 65);
                        encodedStrings[2] = StringDecoder4.B("\u019b\u017a\u0156\u0176\u0198\u0158\u0179\u016f\u01a3\u015c\u017e\u016b", (byte) (82), 66);
                        encodedStrings[3] = StringDecoder2.C("\u0517\u0511\u04d8\u051f\u04fb\u04fd\u04e2\u0529\u0520\u0527\u04f6\u04f3", (byte) (82), 67);
                        encodedStrings[4] = LengthStrings.C("\u04e3\u04e2\u04e6\u04e6\u0520\u04ff\u04f3\u04e8\u04ea\u0501\u04f7\u04ed\u0529\u04e8\u052b\u0528\u050f\u0506\u0508\u0521\u04f8\u0511\u04fe\u04ff", (byte) (82), 67);
                        encodedStrings[5] = ElementStrings.B("\u017a\u019b\u019b\u018d\u0178\u017b\u0199\u0179\u017f\u0177\u017a\u016b", (byte) (82), 66);
                        encodedStrings[6] = StringDecoder4.D("\u04fd\u04f5\u0512\u0510\u0520\u0511\u04fe\u0507\u0516\u04e4\u04e9\u04f3", (byte) (82), 68);
                        encodedStrings[7] = StringDecoder23.F("\u0552\u0558\u0580\u0562\u0575\u0560\u056d\u0557\u0549\u0585\u054c\u0556", (byte) (82), 70);
                        encodedStrings[8] = BooleanDecoder.E("\u0585\u0547\u055f\u0558\u0567\u0546\u0544\u0546\u0545\u0563\u0571\u0556", (byte) (82), 69);
                        encodedStrings[9] = StringDecoder2.F("\u0580\u0572\u0543\u057e\u0542\u0554\u058c\u0562\u0590\u057d\u058f\u0556", (byte) (82), 70);
                        encodedStrings[10] = ParameterStrings.F("\u0560\u0550\u0553\u0543\u0568\u0580\u0576\u0558\u0569\u0568\u0569\u0556", (byte) (82), 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder2.B("\u015b\u015a\u015e\u015e\u0198\u0177\u016b\u0160\u0162\u0179\u0170\u0163\u0177\u0166\u0176\u0198\u0165\u018a\u01ad\u017b\u01a8\u01af\u0176\u0177", (byte) (82), 66);
                        encodedStrings[1] = KeyStrings.C("\u04f5\u04e4\u0518\u0510\u04e0\u051f\u0500\u051a\u0529\u04e5\u0502\u04f3", (byte) (82), 67);
                        encodedStrings[2] = DescriptorStrings.C("\u0519\u0520\u04f1\u0504\u0527\u051f\u04f9\u050a\u0516\u0506\u04fe\u04f3", (byte) (82), 67);
                        encodedStrings[3] = BooleanDecoder.C("\u04fa\u04ef\u04f7\u0512\u0529\u04fc\u04f4\u0520\u04fc\u0502\u04fe\u04f3", (byte) (82), 67);
                        encodedStrings[4] = BooleanDecoder.F("\u0546\u0545\u0549\u0549\u0583\u0562\u0556\u054b\u054d\u0564\u0559\u0580\u0561\u0592\u0575\u0563\u0592\u0560\u056c\u0579\u0551\u0574\u0561\u0562", (byte) (82), 70);
                        encodedStrings[5] = StringDecoder4.C("\u0522\u0513\u0519\u0502\u04e7\u0504\u0515\u0517\u04e6\u04f5\u04eb\u0510\u0522\u04e9\u0512\u050b\u04ed\u04eb\u04ec\u0511\u050f\u0527\u04fe\u04ff", (byte) (82), 67);
                        encodedStrings[6] = ElementStrings.A("\u014e\u0177\u0195\u016b\u0156\u0199\u0160\u0198\u019c\u0194\u01a0\u016b", (byte) (82), 65);
                        encodedStrings[7] = StringDecrypter.D("\u0512\u04dd\u04f2\u04e3\u04f5\u04e4\u0523\u04f8\u0520\u04f5\u04e9\u04f3", (byte) (82), 68);
                        encodedStrings[8] = CipherStrings.F("\u0576\u0574\u0567\u055d\u0542\u054a\u0584\u055f\u0586\u0581\u057b\u0556", (byte) (82), 70);
                        encodedStrings[9] = BooleanDecoder.E("\u0570\u0582\u0554\u0568\u057d\u0561\u0545\u0576\u0589\u056b\u055d\u0556", (byte) (82), 69);
                        encodedStrings[10] = ParameterStrings.D("\u0522\u04dc\u0514\u04fe\u04fd\u0517\u0523\u0516\u0508\u04f6\u04e5\u04f3", (byte) (82), 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder4.F("\u0576\u057f\u0583\u0549\u0553\u0579\u0547\u0567\u0541\u058c\u0583\u0556", (byte) (82), 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecrypter.D("\u0512\u04f6\u04ef\u04e4\u0511\u052a\u0526\u051a\u04f9\u052a\u0525\u0504\u050e\u0502\u0523\u0525\u052f\u0505\u0529\u04f1\u0519\u0517\u0514\u050e\u0529\u053c\u0511\u051a\u0520\u050e\u050b\u0520", (byte) (82), 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked cipher exceptions leave unwrapped; because this runs during
            // class initialization, the JVM then reports any non-Error throwable as an
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * Null and unparsable text both give defaultValue, which may itself be null; Double.valueOf
     * also accepts forms such as "NaN" and "1e3".
     */
    public static Double parseDouble(final String value, final Double defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Double.valueOf(value);
            } catch (final NumberFormatException ignored) {
                return defaultValue;
            }
        }
    }

    public static String formatBytes(final long xa) {
        // Zero and negative sizes return a fixed label before the logarithm, which would be
        // negative infinity for zero and NaN below it.
        if (xa <= 0) {
            return linkString8(zeroLabelIndex & zeroLabelMask, zeroLabelKey);
        }
        // The cast truncates toward zero, which for xa of at least 1 is the floor of log base
        // unitBase; with base b, xa = 3*b*b gives dimensionK 2 and dimensionJ 3.0, and dimensionK
        // indexes both powerTable and unitNames, so it must stay below unitNames.length.
        final int dimensionK = (int) (Math.log10(xa) / logUnitBase);
        final double dimensionJ = xa / powerTable[dimensionK];
        // Joins the formatted mantissa, a separator decrypted through linkString9 and the unit
        // name.
        return sizeFormat.format(dimensionJ) + linkString9(formatIndex, formatKey ^ formatKeyMask) + unitNames[dimensionK];
    }

    /**
     * Passes null as the default, so null and unparsable input both yield null.
     */
    @Nullable
    public static Long parseLong(final String baseString) {
        return parseLong(baseString, null);
    }

    /**
     * Text outside the short range, such as "40000", also fails Short.valueOf and returns
     * defaultValue.
     */
    public static Short parseShort(final String value, final Short defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Short.valueOf(value);
            } catch (final NumberFormatException ignored) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Double parseDoubleOrNull(final String baseString) {
        return parseDouble(baseString, null);
    }

    // Decrypts and caches one table entry; the bootstrap resolves this method by its name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Flips bit 5 of the caller's key and then XORs in the constant that decodeStrings also
        // uses, producing the cipher key.
        key ^= 0b00100000;
        key ^= 0xb9975af02ada9896L;
        // Only a null slot is decrypted; later calls with the same index return the cached string,
        // and key then has no effect.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A fresh Cipher and key factory are built on each cache miss, so no cipher state
                // is shared between entries.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) (11 + 58),
                        (byte) (39 + 44), (byte) (37 + 10), (byte) (32 + 35), (byte) (57 + 9), 67, (byte) (38 + 9), 80,
                        (byte) (9 + 66), (byte) (34 + 33), (byte) (81 + 2), (byte) (16 + 37), (byte) (65 + 15),
                        (byte) (12 + 85), (byte) (69 + 31), (byte) (23 + 77), (byte) (12 + 93), (byte) (71 + 39),
                        (byte) (21 + 82)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (50 + 18), 69, (byte) (32 + 51)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures become an unchecked RuntimeException, while the key and
                // cipher failures below propagate as the checked types the method declares.
                throw new RuntimeException(ExceptionMessageDecoder.A("\u0106\u0113\u0112\u00d5\u0115\u0111\u010c\u0115\u0120\u010f\u00dc\u010f\u011d\u0124\u011a\u0114\u0122\u0128\u00e4\u0468\u0470\u0458\u047a\u0482\u0477\u047c\u0451\u0470\u045f\u0474", (byte) (18), 65));
            }

            // Same big-endian split as in decodeStrings: keyBytes[i] holds bits 63-8i down to
            // 56-8i of key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            SecretKey secretKey;
            try {
                secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            } catch (InvalidKeySpecException | InvalidKeyException e) {
                throw e;
            }
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
                throw e;
            }
            byte[] decodedBytes;
            try {
                // Malformed Base64 raises IllegalArgumentException from the decoder, which the
                // catch below does not cover.
                decodedBytes = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index]));
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                throw e;
            }
            // Decoded as UTF-8 and stored, so this index is never decrypted again.
            decodedStrings[index] = new String(decodedBytes, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Nullable
    public static Short parseShortOrNull(final String value) {
        return parseShort(value, null);
    }

    /**
     * Integer.valueOf rejects surrounding whitespace and out-of-range text such as "3000000000",
     * and both return defaultValue.
     */
    public static Integer parseInt(final String value, final Integer defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(value);
            } catch (final NumberFormatException ignored) {
                return defaultValue;
            }
        }
    }

    public static boolean isSpecialChar(final char c) {
        // Fetches the character list on every call; after the first call the text comes from the
        // decodedStrings cache rather than a new decryption.
        String keys = linkString10(charSet, charSetKey ^ refKey);
        // c counts as a member when its position in the list is greater than separatorPos, and
        // each result is the low bit of trueValue or falseValue.
        return keys.indexOf(c) > separatorPos ? (trueValue & 0b00000001) != 0 : (falseValue & 0b00000001) != 0;
    }

    /**
     * Text past the long range, such as "9223372036854775808", fails Long.valueOf and returns
     * defaultValue.
     */
    public static Long parseLong(final String value, final Long defaultValue) {
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Long.valueOf(value);
            } catch (final NumberFormatException ignored) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Integer parseIntegerOrNull(final String value) {
        return parseInt(value, null);
    }

    /**
     * The cast to T is erased, so t is thrown unchanged even when checked; the RuntimeException
     * return type lets callers write throw rethrow(t), which the compiler treats as ending the
     * path, though the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Reads cell 0 first; on a miss it links a call site through the bootstrap handle and stores
     * it, or stores the LinkageError so later calls rethrow that same error instead of linking
     * again.
     */
    private static String linkString0(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                // The name passed here reaches c only for its error message, so linkString0,
                // linkString8 and linkString10 share a name yet keep separate cells.
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types, (int, long) in and String out through the
            // cast, which site has already checked against decoderType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, including checked cipher exceptions.
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 1 is reserved for the bootstrap handle, which is why the string cells skip that index.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1,
                        MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns reflective exceptions into matching LinkageErrors so they can be
                // cached and rethrown like other link errors.
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of c, with Lookup, name and type in and Object out, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every linked target is adapted to by c and checked against by site: (int, long)
     * returning String.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int index, long key) {
        // Same lazy linking as linkString0, using cell 2; its result is the suffix label.
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString2(int index, long key) {
        // Cell 3; its result becomes the DecimalFormat pattern.
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString3(int index, long key) {
        // Cells 4 to 8 in this and the next four methods produce the five unit labels.
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString4(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString5(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString6(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString7(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString8(int index, long key) {
        // Cell 9; formatBytes uses its result as the label for non-positive sizes.
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString9(int index, long key) {
        // Cell 10; formatBytes places its result between the number and the unit name.
        CallSiteLink linked = CallSiteLink.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String linkString10(int index, long key) {
        // Cell 11; its result is the character list that isSpecialChar searches.
        CallSiteLink linked = CallSiteLink.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(11, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Write-once holder for either a linked value or the LinkageError raised while linking it;
     * slot 1 of cells holds the bootstrap handle, and slots 0 and 2 to 11 serve the eleven
     * linkString methods.
     */
    private static final class CallSiteLink {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int where, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot, so when threads race the first stored
            // result wins and every caller gets that one back, its own discarded.
            cells.compareAndSet(where, null, new CallSiteLink(value, error));
            return cells.get(where);
        }

        Object get() {
            // A cached error is thrown again on every call, so a failed link fails the same way
            // each time.
            if (error != null) throw error;
            return value;
        }

        /**
         * args are the lookup, the name and the expected MethodType; the bootstrap result must be
         * a CallSite whose target type equals args[2].
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object skip = bootstrap.invokeWithArguments(args);
                if (!(skip instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) skip).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return skip;
            } catch (Throwable shape) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError, which the linkString catch blocks then cache as a
                // LinkageError.
                if (shape instanceof Error) throw (Error) shape;
                throw new BootstrapMethodError(shape);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Throwable shape) {
                if (shape instanceof Error) throw (Error) shape;
                throw new BootstrapMethodError(shape);
            }
        }

        static LinkageError failure(ReflectiveOperationException shape) {
            // A LinkageError cause is returned as is; otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError.
            if (shape.getCause() instanceof LinkageError) return (LinkageError) shape.getCause();
            LinkageError deny = new IncompatibleClassChangeError(shape.getMessage());
            if (shape instanceof IllegalAccessException) deny = new IllegalAccessError(shape.getMessage());
            if (shape instanceof NoSuchMethodException) deny = new NoSuchMethodError(shape.getMessage());
            if (shape instanceof NoSuchFieldException) deny = new NoSuchFieldError(shape.getMessage());
            // Attaches the underlying cause when there is one, else the reflective exception
            // itself.
            deny.initCause(shape.getCause() == null ? shape : shape.getCause());
            return deny;
        }

        static <T extends Throwable> RuntimeException pass(Throwable shape) throws T {
            // Same erased-cast rethrow as the outer rethrow method.
            throw (T) shape;
        }
    }

    // Call-site bootstrap, resolved by its name "c".
    private static Object c(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType shape) {
        try {
            // Finds a static method of this class, adapts it with asType to the requested shape
            // and wraps it in a MutableCallSite; the name parameter plays no part in which method
            // is found.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(
                    ObfuscatedStrings.class,
                    new String(new byte[]{(byte) (97)}, StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoder23.D("\u04a6\u04c8\u04ca\u04aa\u04ce\u04ed\u04e5\u04fb\u04e7\u04b6\u04f4\u04ea\u04f8\u04f2\u04bb\u04e0\u0502\u0501\u04f9\u04ff\u04f9\u04ce", (byte) (67), 68), ObfuscatedStrings.class.getClassLoader())
            ).asType(shape));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type; site then wraps it in BootstrapMethodError.
            throw new RuntimeException(StringCrypt.A("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04ca\u04d2\u04ba\u04dc\u04e4\u04d9\u04de\u04b3\u04d2\u04c1\u04d6\u015d", (byte) 67, 65) + name + StringDecoder1.A("\u013f", (byte) 67, 65) + shape.toString(), e);
        }
    }
}

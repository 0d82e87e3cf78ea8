/*
 * Formats numbers, placeholder patterns, hex values, joined strings and text progress bars, and
 * keeps the literal strings those outputs need as Base64 ciphertext that is decrypted on first
 * use. The static initializer fills the ciphertext table first and only then builds the
 * DecimalFormat instances, because their patterns are themselves decrypted from that table. Each
 * literal is fetched by a private decode method that lazily links a MutableCallSite through the
 * bootstrap method c, stores the site or its linkage error in a shared AtomicReferenceArray, and
 * invokes it with an index and a key. The sites are typed (int, long) to String, matching method
 * a, which derives a DES key from the key, decrypts the indexed entry and caches the plaintext.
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
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ValueFormatter {
    /**
     * Plaintext per table index, filled lazily by a; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] cache;
    /**
     * Base64 ciphertext per table index, written by loadEncoded during class initialization and
     * read by a.
     */
    private static String[] encoded;
    private static long keySeed;
    /**
     * Shared by format(double) and format(long); built last in the static block, after the table
     * it decrypts its pattern from exists.
     */
    private static final DecimalFormat defaultFormat;
    /**
     * Prebuilt formats indexed by decimal count, created once by createFormats; format(double,
     * int) falls back to a new instance for counts past the end.
     */
    private static final DecimalFormat[] formats;

    /**
     * Assigned in its declaration, which runs before the static block because it appears earlier
     * in the text, so it is set by the time createFormat runs inside that block.
     */
    private static int patternPrefixIndex = (0 >>> 230 | 0 << ~230 + 1) & ~0;
    /**
     * Assigned in the static block. Each index/key/mask group below feeds one decode call,
     * combined either as index & mask or as key ^ mask at the call site.
     */
    private static long patternPrefixKey;
    private static long patternPrefixMask;
    private static int patternDigitIndex;
    private static int patternDigitMask;
    private static long patternDigitKey;
    private static int formatsStart;
    private static int formatsDigitOffset;
    private static int capitalTargetIndex;
    private static int capitalSourceIndex;
    private static int placeholderStart;
    private static int openBrace;
    private static int placeholderScanOffset;
    private static int closeBrace;
    private static int minPlaceholderSpan;
    private static int placeholderNameOffset;
    private static int errorPrefixIndex;
    private static int errorPrefixMask;
    private static long errorPrefixKey;
    private static int errorSourceIndex;
    private static int errorSourceMask;
    private static long errorSourceKey;
    private static int errorPositionIndex;
    private static int errorPositionMask;
    private static long errorPositionKey;
    private static int hexPrefixIndex;
    private static long hexPrefixKey;
    private static long hexPrefixMask;
    private static int emptyRepeatIndex;
    private static long emptyRepeatKey;
    private static long emptyRepeatMask;
    private static int repeatStart;
    private static int replaceStart;
    private static int notFound;
    private static int joinStart;
    private static int lastElementOffset;
    private static int joinSeparatorIndex;
    private static long joinSeparatorKey;
    private static long joinSeparatorMask;
    private static int formatsIndexOffset;
    private static int defaultBarLength;
    private static int defaultBarSymbolIndex;
    private static long defaultBarSymbolKey;
    private static long defaultBarSymbolMask;
    private static int barPrefixIndex;
    private static long barPrefixKey;
    private static int barSeparatorIndex;
    private static long barSeparatorKey;
    private static long barSeparatorMask;
    private static double percentScale;
    private static int firstThreshold;
    private static int firstColor;
    private static int secondThreshold;
    private static int secondColor;
    private static int thirdThreshold;
    private static int thirdColor;
    private static int fourthThreshold;
    private static int fourthColor;
    private static int lastColor;
    private static int coloredBarPrefixIndex;
    private static long coloredBarPrefixKey;
    private static long coloredBarPrefixMask;
    private static int coloredBarSeparatorIndex;
    private static int coloredBarSeparatorMask;
    private static long coloredBarSeparatorKey;
    private static int cacheSize;
    private static int encodedCount;
    private static int formatCount;
    private static int defaultPatternIndex;
    private static int defaultPatternMask;
    private static long defaultPatternKey;

    static {
        // These assignments must finish before createFormats runs further down, because
        // createFormat reads the pattern index and key fields.
        patternPrefixKey = Long.reverse(-5046431924709804726L);
        patternPrefixMask = Long.reverse(-3458764513820540928L);
        patternDigitIndex = 524288 >>> 243 | 524288 << -243;
        patternDigitMask = (-1 >>> 98 | -1 << -98) & ~0;
        patternDigitKey = Long.reverse(7635704625965512010L);
        formatsStart = Integer.reverse(0);
        formatsDigitOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalTargetIndex = Integer.reverse(0);
        capitalSourceIndex = Integer.reverse(0);
        placeholderStart = Integer.reverse(0);
        openBrace = (257949696 >>> 213 | 257949696 << ~213 + 1) & ~0;
        placeholderScanOffset = 16 >>> 228 | 16 << -228;
        closeBrace = Integer.reverse(-1107296256);
        minPlaceholderSpan = 2097152 >>> 148 | 2097152 << ~148 + 1;
        placeholderNameOffset = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixIndex = 67108864 >>> 121 | 67108864 << -121;
        errorPrefixMask = Integer.reverse(-1);
        errorPrefixKey = Long.reverse(7635704625965512010L);
        errorSourceIndex = 25165824 >>> 151 | 25165824 << ~151 + 1;
        errorSourceMask = Integer.reverse(-1);
        errorSourceKey = Long.reverse(7635704625965512010L);
        errorPositionIndex = Integer.reverse(536870912);
        errorPositionMask = (-1 >>> 19 | -1 << ~19 + 1) & ~0;
        errorPositionKey = Long.reverse(7635704625965512010L);
        hexPrefixIndex = Integer.reverse(-1610612736);
        hexPrefixKey = Long.reverse(-5046431924709804726L);
        hexPrefixMask = Long.reverse(-3458764513820540928L);
        emptyRepeatIndex = Integer.reverse(1610612736);
        emptyRepeatKey = Long.reverse(-5046431924709804726L);
        emptyRepeatMask = Long.reverse(-3458764513820540928L);
        repeatStart = (0 >>> 247 | 0 << -247) & ~0;
        replaceStart = Integer.reverse(0);
        notFound = -1 >>> 72 | -1 << ~72 + 1;
        joinStart = (0 >>> 129 | 0 << ~129 + 1) & ~0;
        lastElementOffset = Integer.reverse(Integer.MIN_VALUE);
        joinSeparatorIndex = Integer.reverse(-536870912);
        joinSeparatorKey = Long.reverse(-5046431924709804726L);
        joinSeparatorMask = Long.reverse(-3458764513820540928L);
        formatsIndexOffset = 2097152 >>> 21 | 2097152 << ~21 + 1;
        defaultBarLength = (640 >>> 5 | 640 << -5) & ~0;
        defaultBarSymbolIndex = Integer.reverse(268435456);
        defaultBarSymbolKey = Long.reverse(-5046431924709804726L);
        defaultBarSymbolMask = Long.reverse(-3458764513820540928L);
        barPrefixIndex = Integer.reverse(-1879048192);
        barPrefixKey = Long.reverse(7635704625965512010L);
        barSeparatorIndex = (5242880 >>> 51 | 5242880 << -51) & ~0;
        barSeparatorKey = Long.reverse(-5046431924709804726L);
        barSeparatorMask = Long.reverse(-3458764513820540928L);
        percentScale = Double.longBitsToDouble(Long.reverse(39426L));
        firstThreshold = (40 >>> 1 | 40 << -1) & ~0;
        firstColor = 794624 >>> 205 | 794624 << -205;
        secondThreshold = Integer.reverse(335544320);
        secondColor = Integer.reverse(1275068416);
        thirdThreshold = Integer.reverse(1006632960);
        thirdColor = 905969664 >>> 24 | 905969664 << -24;
        fourthThreshold = Integer.reverse(167772160);
        fourthColor = 805306374 >>> 188 | 805306374 << ~188 + 1;
        lastColor = 6656 >>> 103 | 6656 << ~103 + 1;
        coloredBarPrefixIndex = (-1073741822 >>> 190 | -1073741822 << -190) & ~0;
        coloredBarPrefixKey = Long.reverse(-5046431924709804726L);
        coloredBarPrefixMask = Long.reverse(-3458764513820540928L);
        coloredBarSeparatorIndex = Integer.reverse(805306368);
        coloredBarSeparatorMask = Integer.reverse(-1);
        coloredBarSeparatorKey = Long.reverse(7635704625965512010L);
        cacheSize = (229376 >>> 14 | 229376 << ~14 + 1) & ~0;
        encodedCount = Integer.reverse(1879048192);
        formatCount = 40960 >>> 205 | 40960 << -205;
        defaultPatternIndex = 106496 >>> 77 | 106496 << ~77 + 1;
        defaultPatternMask = Integer.reverse(-1);
        defaultPatternKey = Long.reverse(7635704625965512010L);
        // Both arrays must be allocated before loadEncoded writes into encoded and before any
        // decode call reaches a, which reads and writes cache.
        cache = new String[cacheSize];
        encoded = new String[encodedCount];
        // Must precede createFormats and the default format, since their patterns are decrypted
        // from the entries loaded here.
        loadEncoded();
        formats = createFormats(formatCount);
        // The pattern index and key are combined here with & mask, unlike the XOR used for the
        // prefix key in createFormat.
        defaultFormat = new DecimalFormat(decodeDefaultPattern(defaultPatternIndex & defaultPatternMask, defaultPatternKey));
    }

    /**
     * Throws NullPointerException for null text because isEmpty is called on it; an empty string
     * is returned as is.
     */
    public static String capitalize(String text) {
        if (!text.isEmpty()) {
            char[] chars = text.toCharArray();
            // Writes the upper-cased character read from one configured position into another
            // position of a copy, leaving the input string untouched.
            chars[capitalTargetIndex] = Character.toUpperCase(chars[capitalSourceIndex]);
            return new String(chars);
        }
        return text;
    }

    /**
     * Uses the shared defaultFormat; its pattern comes from the table decrypted during class
     * initialization.
     */
    public static String format(double value) {
        return defaultFormat.format(value);
    }

    /**
     * Builds a pattern from a decrypted prefix followed by a decrypted digit repeated decimals
     * times; English symbols keep the separator characters independent of the default locale.
     */
    private static DecimalFormat createFormat(int decimals) {
        return new DecimalFormat(decodePatternPrefix(patternPrefixIndex, patternPrefixKey ^ patternPrefixMask)
                + repeat(decodePatternDigit(patternDigitIndex & patternDigitMask, patternDigitKey), decimals),
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /**
     * Fills the encoded table; runs once from the static initializer, so any failure here aborts
     * class initialization.
     */
    private static void loadEncoded() {
        try {
            keySeed = 5957380547660410781L;
            // The seed is XORed with a fixed constant to produce the 64-bit value that the loop
            // below splits into key bytes.
            long key = keySeed ^ 0xa282bfc85f4a35c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (61 + 8),
                    (byte) (10 + 73), 47, (byte) (28 + 39), (byte) (42 + 24), (byte) (45 + 22), (byte) (7 + 40),
                    (byte) (75 + 5), (byte) (35 + 40), 67, (byte) (49 + 34), (byte) (31 + 22), (byte) (15 + 65),
                    (byte) (34 + 63), (byte) (60 + 40), (byte) (27 + 73), (byte) (71 + 34), (byte) (18 + 92),
                    (byte) (53 + 50)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (52 + 16), 69, 83},
                    StandardCharsets.UTF_8));
            // Splits the key big-endian: byte 0 takes the top 8 bits, and byte i is (key << 8i)
            // >>> 56, so 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DES key comes from the eight bytes above and the
            // IV is a fresh 8-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // With rounds set to 1 the loop makes a single pass, taking case 0, which writes slots
            // 0 through 13 of encoded.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot receives the result of a helper decode call on a literal with
                        // per-call arguments; a later Base64-decodes these slot values.
                        encoded[0] = TextDecoder.decode("\u01da\u01da\u01b8\u01cc\u01da\u0196\u019b\u01d7\u01aa\u01c1\u01bc\u01a9",
                                (byte) 113, 65);
                        encoded[1] = ShiftDecoder.decodeShifted("\u01ae\u01d2\u01bc\u01c7\u01aa\u01c7\u01d4\u01a0\u01d9\u01d3\u01e2\u01a9",
                                (byte) 113, 66);
                        encoded[2] = TextDecoder.decodeMixed("\u0554\u057f\u0552\u057c\u0540\u055a\u057c\u0581\u0549\u0544\u054b\u058a\u0580\u0576\u0563\u0587\u056b\u055e\u0582\u055e\u0583\u0594\u058b\u0580\u0550\u0562\u0589\u0590\u0585\u0596\u058a\u059b\u058d\u05a2\u0578\u0573\u056f\u057f\u0560\u05a6\u0578\u057d\u059f\u0577\u05a2\u057d\u059f\u057c\u0568\u056e\u0592\u05b1\u0585\u0583\u0581\u058f\u05b2\u05ba\u05af\u05a8\u05a5\u058b\u05ad\u0589",
                                (byte) 113, 68);
                        encoded[3] = CharDecoder.decode("\u01bb\u01a5\u018e\u01b7\u01a7\u01a8\u01de\u01da\u01b7\u019e\u01d4\u01b2\u01c6\u01de\u01b3\u01a8\u01df\u01ec\u01c9\u01e8\u01e4\u01b7\u01b4\u01b5",
                                (byte) 113, 65);
                        encoded[4] = StringUnmasker.decode("\u01c8\u01ca\u01ca\u01bb\u0198\u019a\u01b6\u01db\u01da\u01ab\u01b4\u01a9",
                                (byte) 113, 65);
                        encoded[5] = KeyedDecoder.decodeXored("\u057c\u05a8\u057d\u057e\u0573\u05a6\u0574\u0599\u058f\u058a\u05a2\u0575",
                                (byte) 113, 70);
                        encoded[6] = CodePointDecoder.decodeXored("\u057e\u0562\u0584\u057a\u05a4\u0568\u0563\u05a0\u05a8\u058b\u056f\u0575",
                                (byte) 113, 70);
                        encoded[7] = OffsetDecoder.decodeMixed("\u0537\u057d\u0550\u0584\u057e\u0574\u0566\u0570\u0557\u057f\u057d\u0550",
                                (byte) 113, 68);
                        encoded[8] = SymbolDecoder.decodeXored("\u0584\u059a\u05a1\u0574\u0573\u059e\u0583\u058e\u0583\u05ae\u059e\u0575",
                                (byte) 113, 70);
                        encoded[9] = TokenDecoder.decodeRotated("\u053a\u054a\u056d\u0557\u0582\u0555\u0575\u0562\u0577\u0568\u057d\u0550",
                                (byte) 113, 67);
                        encoded[10] = LiteralDecoder.decodeShifted("\u01cb\u01d2\u01d6\u01b2\u01be\u01b2\u01c0\u01cb\u01bb\u01bc\u01d6\u01a9",
                                (byte) 113, 66);
                        encoded[11] = PhraseDecoder.decodeRotated("\u0575\u053d\u0571\u0540\u053b\u0564\u0557\u0583\u0551\u057e\u054a\u0550",
                                (byte) 113, 67);
                        encoded[12] = WordDecoder.decodeOffset("\u0597\u059e\u05a2\u057e\u058a\u057e\u058c\u0597\u0587\u0588\u05a2\u0575",
                                (byte) 113, 69);
                        encoded[13] = LabelDecoder.decodeShifted("\u01da\u01d9\u0195\u01d3\u01bf\u01b9\u01cf\u01b5\u01e0\u01db\u01a3\u01a9",
                                (byte) 113, 66);
                        break;
                    case 1:
                        encoded[0] = MessageDecoder.decodeRotated("\u0562\u0573\u0553\u0575\u0574\u057c\u054f\u055d\u058a\u057d\u0567\u0550",
                                (byte) 113, 67);
                        encoded[1] = PatternDecoder.decodeXored("\u0564\u0573\u0594\u0575\u057d\u057d\u05a0\u0597\u0576\u0590\u0588\u0575",
                                (byte) 113, 70);
                        encoded[2] = SequenceDecoder.decodeXored("\u0579\u05a4\u0577\u05a1\u0565\u057f\u05a1\u05a6\u056e\u0569\u0570\u05af\u05a5\u059b\u0588\u05ac\u0590\u0583\u05a7\u0583\u05a8\u05b9\u05b0\u05a5\u0575\u0587\u05ae\u05b5\u05aa\u05bb\u05af\u05c0\u05b2\u05c7\u059d\u0598\u0594\u05a4\u0585\u05cb\u059d\u05a2\u05c4\u059c\u05c7\u05a2\u05c4\u05a1\u058d\u0593\u05b7\u05d6\u05aa\u05a6\u05c5\u05a8\u05cf\u05d1\u05c0\u05db\u05d9\u05db\u0596\u05c3\u05b0\u05e8\u05e0\u05a6\u05bd\u05dc\u05eb\u05b6\u05e2\u05de\u05de\u05b5",
                                (byte) 113, 70);
                        encoded[3] = SymbolDecoder.decode("\u01bb\u01a5\u018e\u01b7\u01a7\u01a8\u01de\u01da\u01b7\u019e\u01d2\u01c2\u01b5\u01be\u01d6\u01c1\u01d2\u01e3\u01a4\u01c3\u01a5\u01c7\u01b4\u01b5",
                                (byte) 113, 65);
                        encoded[4] = SegmentDecoder.decodeRotated("\u0555\u0559\u0558\u0562\u057f\u0552\u0554\u0552\u057d\u0574\u0546\u0569\u057f\u0548\u056a\u0579\u0582\u0563\u058f\u056c\u054e\u0594\u055b\u055c",
                                (byte) 113, 67);
                        encoded[5] = BlockDecoder.decodeMixed("\u0570\u0542\u054e\u053a\u0544\u0581\u0556\u0563\u0579\u0557\u055f\u0550",
                                (byte) 113, 68);
                        encoded[6] = MessageDecoder.decodeOffset("\u059f\u05a8\u055f\u0564\u0599\u0579\u057b\u057d\u0565\u0598\u05a6\u0575",
                                (byte) 113, 69);
                        encoded[7] = PatternDecoder.decodeMixed("\u057c\u0560\u0564\u057b\u056f\u0543\u055b\u0559\u0554\u0553\u0546\u0584\u0584\u057f\u0558\u0558\u056b\u055b\u0567\u0553\u0573\u0584\u055b\u055c",
                                (byte) 113, 68);
                        encoded[8] = CodePointDecoder.decodeRotated("\u0556\u0538\u057a\u054f\u0558\u053e\u0558\u0578\u0577\u057e\u055f\u0550",
                                (byte) 113, 67);
                        encoded[9] = BlockDecoder.decodeShifted("\u01a2\u01d3\u01b1\u01a7\u01be\u01d5\u01d9\u01d3\u019f\u01a2\u01e2\u01a9",
                                (byte) 113, 66);
                        encoded[10] = GlyphDecoder.decodeRotated("\u0574\u0580\u054d\u053b\u053f\u055f\u057f\u053e\u0542\u0559\u0546\u0550",
                                (byte) 113, 67);
                        encoded[11] = ScrambleDecoder.decodeShifted("\u0197\u01a3\u0192\u01b7\u0195\u0197\u019e\u01ac\u01e1\u01ce\u01e2\u01a9",
                                (byte) 113, 66);
                        encoded[12] = SeparatorDecoder.decode("\u01c7\u01a3\u01c9\u01de\u01aa\u01d6\u01ce\u01cd\u01d1\u01a0\u01a3\u01a9",
                                (byte) 113, 65);
                        encoded[13] = ValueDecoder.decode("\u0199\u01af\u01dc\u01d0\u01ae\u01df\u01bb\u01e2\u01d9\u01da\u01a3\u019e\u01b0\u01d1\u01b5\u01da\u01ca\u01df\u01e3\u01c5\u01c8\u01c7\u01b4\u01b5",
                                (byte) 113, 65);
                        break;
                    case 2:
                        encoded[0] = CharDecoder.decodeShifted("\u01c3\u01c5\u01ca\u01d5\u01b0\u01c9\u01d8\u01ad\u01b3\u01b8\u01d8\u01b3\u01bc\u01a4\u01e2\u01c9\u01e9\u01c2\u01b8\u01c2\u01db\u01aa\u01dd\u01cb\u01c7\u01ae\u01dd\u01d3\u01f1\u01e2\u01e6\u01e6",
                                (byte) 113, 66);
                        break;
                    case 4:
                        encoded[0] = EntryDecoder.decodeShifted("\u01d9\u01b8\u01c5\u018f\u01db\u0199\u01aa\u019d\u01c2\u01d3\u01ce\u01a9",
                                (byte) 113, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, without declaring it on
            // loadEncoded.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Concatenates text times times; for times of zero or less it returns the string from
     * decodeEmptyRepeat rather than building anything.
     */
    public static String repeat(String text, int times) {
        if (times <= 0) {
            return decodeEmptyRepeat(emptyRepeatIndex, emptyRepeatKey ^ emptyRepeatMask);
        }
        int length = text.length();
        // The length is length * times in int arithmetic, so a large product can wrap and make
        // this allocation fail; an empty text gives a zero-length array.
        char[] result = new char[length * times];
        char[] source = text.toCharArray();
        for (int index = repeatStart; index < result.length; index++) {
            // The modulo walks the source cyclically: for "ab" and times 3 the array has 6 slots
            // and slot 4 takes source[0], giving "ababab".
            result[index] = source[index % length];
        }
        return new String(result);
    }

    // Decrypts and caches an entry of the encoded table; the bootstrap method looks this up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0xb and a fixed constant; the result is split into DES
        // key bytes below exactly as in loadEncoded.
        long derivedKey = key ^ 0xbL ^ 0xa282bfc85f4a35c3L;
        // Decrypts only on the first request for an index; later calls return the stored plaintext
        // without touching the cipher.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (66 + 3), (byte) (16 + 67),
                        (byte) (40 + 7), (byte) (42 + 25), (byte) (15 + 51), (byte) (51 + 16), (byte) (45 + 2),
                        (byte) (46 + 34), (byte) (10 + 65), (byte) (29 + 38), (byte) (69 + 14), (byte) (11 + 42),
                        (byte) (5 + 75), 97, 100, (byte) (40 + 60), (byte) (2 + 103), (byte) (74 + 36), (byte) (9 + 94)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (62 + 7), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory algorithm becomes an unchecked RuntimeException
                // with a decoded message; the original exception is not attached.
                throw new RuntimeException(SequenceDecoder.decode("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u0470\u0487\u0485\u0475\u0455\u0476\u0486\u046b\u0486\u048b",
                        (byte) 22, 65));
            }
            byte[] keyBytes = new byte[8];
            // Big-endian split of the derived key into eight bytes, matching the layout used in
            // loadEncoded.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Decrypts in mode 2 (DECRYPT_MODE) with an 8-byte IV; key spec or padding errors
            // propagate as the checked exceptions declared on this method.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and the plaintext bytes are read as
            // UTF-8 before caching.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Delegates to the four-argument version with the default length and a decrypted default
     * symbol.
     */
    public static String progressBar(double current, double max) {
        return progressBar(current, max, defaultBarLength,
                decodeDefaultBarSymbol(defaultBarSymbolIndex, defaultBarSymbolKey ^ defaultBarSymbolMask));
    }

    /**
     * Matches case-insensitively by searching lowercased copies but edits a builder over the
     * original text, so characters outside the matches keep their case.
     */
    public static String replaceIgnoreCase(String text, String target, String replacement) {
        String lowerText = text.toLowerCase();
        String lowerTarget = target.toLowerCase();
        int start = replaceStart;
        StringBuilder builder = new StringBuilder(text);
        // Distance between positions in the original text and in the builder after earlier replacements.
        int shift = 0;
        int indexOf;
        // Positions found in lowerText are applied to the original text, which holds only while
        // lowercasing keeps every character's length; the loop ends when indexOf returns notFound.
        for (; (indexOf = lowerText.indexOf(lowerTarget, start)) != notFound;
                start = indexOf + Math.max(1, lowerTarget.length())) {
            // The replaced span is lowerTarget.length(), so this relies on the matched original
            // text being as long as the lowercased target.
            builder.replace(indexOf + shift, indexOf + shift + lowerTarget.length(), replacement);
            // Accumulates how far builder positions have moved from original positions; negative
            // when the replacement is shorter than the target.
            shift += replacement.length() - lowerTarget.length();
        }
        return builder.toString();
    }

    /**
     * Substitutes positional placeholders delimited by the openBrace and closeBrace characters
     * with the indexed argument; with null or empty args the pattern is returned unchanged.
     */
    public static String format(String pattern, Object... args) {
        if (args != null && args.length > 0) {
            int length = pattern.length();
            StringBuilder builder = new StringBuilder(length);
            // The outer label lets a substituted placeholder skip straight to the next character
            // after its closing delimiter.
            outer: for (int index = placeholderStart; index < length; index++) {
                char current = pattern.charAt(index);
                // Breaking out of this block falls through to appending the current character
                // literally, so a rejected placeholder's opening character is copied and scanning
                // resumes right after it.
                literal: {
                    if (current == openBrace) {
                        // Scans forward for the closing delimiter; any character in between that
                        // NumberParser.isDigit rejects ends the attempt and the opening character
                        // is kept literally.
                        for (int end = index + placeholderScanOffset; end < length; end++) {
                            char inner = pattern.charAt(end);
                            if (inner == closeBrace) {
                                // Spans shorter than minPlaceholderSpan are left as literal text
                                // instead of being parsed.
                                if (end - index >= minPlaceholderSpan) {
                                    String name = pattern.substring(index + placeholderNameOffset, end);
                                    // The name is whatever lies between placeholderNameOffset past
                                    // the opening character and the closing one; a null parse
                                    // result is treated as an invalid placeholder.
                                    Integer position = NumberParser.parseInteger(name);
                                    if (position == null) {
                                        // The message joins three decrypted fragments with the
                                        // placeholder name, the whole pattern and the opening
                                        // position.
                                        throw new IllegalArgumentException(decodeErrorPrefix(errorPrefixIndex
                                                & errorPrefixMask, errorPrefixKey) + name
                                                + decodeErrorSource(errorSourceIndex & errorSourceMask, errorSourceKey)
                                                + pattern + decodeErrorPosition(errorPositionIndex & errorPositionMask,
                                                errorPositionKey) + index);
                                    }
                                    // A position at or beyond args.length is not substituted; the
                                    // placeholder stays in the output as literal characters.
                                    if (position.intValue() < args.length) {
                                        // StringBuilder.append(Object) writes "null" for a null
                                        // argument.
                                        builder.append(args[position.intValue()]);
                                        // Sets index to end, the closing delimiter, so the for
                                        // loop's increment resumes at the character after it.
                                        index += end - index;
                                        continue outer;
                                    }
                                }
                                break literal;
                            }
                            // Reached only for characters other than the closing delimiter; a
                            // non-digit means this is not a placeholder.
                            if (!NumberParser.isDigit(inner)) {
                                break literal;
                            }
                        }
                        // No closing brace: keep the rest of the pattern as it is.
                        builder.append(pattern.substring(index));
                        // Exits the outer loop: the remaining text has already been appended in
                        // one piece.
                        break;
                    }
                }
                // Appends ordinary characters and the opening character of any rejected
                // placeholder.
                builder.append(current);
            }
            return builder.toString();
        }
        return pattern;
    }

    /**
     * Reuses a prebuilt format when decimals is below formats.length and builds a new one
     * otherwise.
     */
    public static String format(double value, int decimals) {
        // The cached entry at decimals - formatsIndexOffset was built with that index plus
        // formatsDigitOffset places, so it has the requested count only when the two offsets are
        // equal.
        return (formats.length <= decimals ? createFormat(decimals) : formats[decimals - formatsIndexOffset]).format(value);
    }

    // Bootstrap method for the string call sites; links them to the decrypting method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the located static method in a MutableCallSite, adapted with asType to the
            // type the caller requested; Linkage.site then checks that type.
            return new MutableCallSite(lookup.findStatic(ValueFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ScrambleDecoder.decodeXored("\u04f2\u0514\u0516\u04f6\u051a\u0539\u0531\u0547\u0533\u0502\u0540\u0536\u0544\u053e\u0507\u052c\u054e\u054d\u0545\u054b\u0545\u051a",
                    (byte) 14, 70), ValueFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is rethrown as a RuntimeException whose message includes
            // the requested name and type, with the cause attached.
            throw new RuntimeException(ScrambleDecoder.decodeMixed("\u0442\u044f\u044e\u0411\u0451\u044d\u0448\u0451\u045c\u044b\u0418\u044b\u0459\u0460\u0456\u0450\u045e\u0464\u0420\u07a4\u07bb\u07b9\u07a9\u0789\u07aa\u07ba\u079f\u07ba\u07bf\u0436",
                    (byte) 14, 68) + name + SeparatorDecoder.decode("\u00d5", (byte) 14, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Fills slots from formatsStart up to count, each with a format of index + formatsDigitOffset
     * decimal places.
     */
    private static DecimalFormat[] createFormats(int count) {
        DecimalFormat[] created = new DecimalFormat[count];
        for (int index = formatsStart; index < count; index++) {
            created[index] = createFormat(index + formatsDigitOffset);
        }
        return created;
    }

    /**
     * Shares defaultFormat with format(double), so both number types render with the same pattern.
     */
    public static String format(long value) {
        return defaultFormat.format(value);
    }

    /**
     * Prefixes a decrypted string to the upper-case hex digits; negative values print as their
     * two's complement, so -1 gives "FFFFFFFF".
     */
    public static String toHex(int value) {
        return decodeHexPrefix(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask)
                + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Renders a bar whose color character depends on the filled percentage; both the filled and
     * the remaining part repeat the same symbol.
     */
    public static String coloredProgressBar(double current, double max, int length, String symbol) {
        // Truncates toward zero; a zero max divides doubles to infinity or NaN, which (int) turns
        // into Integer.MAX_VALUE or 0.
        int percent = (int) (current * percentScale / max);
        int color;
        // Thresholds are tested in order and the first one the percent does not exceed picks the
        // color; values above all of them get lastColor.
        if (percent <= firstThreshold) {
            color = firstColor;
        } else if (percent <= secondThreshold) {
            color = secondColor;
        } else if (percent <= thirdThreshold) {
            color = thirdColor;
        } else if (percent <= fourthThreshold) {
            color = fourthColor;
        } else {
            color = lastColor;
        }
        // Example: current 3, max 10, length 20 gives 6 filled and 14 remaining; current above max
        // makes length - filled negative, and repeat then returns its times <= 0 result.
        int filled = (int) (current * length / max);
        // The color code is inserted as a single char right after the decrypted prefix, ahead of
        // the filled symbols.
        return decodeColoredBarPrefix(coloredBarPrefixIndex, coloredBarPrefixKey ^ coloredBarPrefixMask) + (char) color
                + repeat(symbol, filled)
                + decodeColoredBarSeparator(coloredBarSeparatorIndex & coloredBarSeparatorMask, coloredBarSeparatorKey)
                + repeat(symbol, length - filled);
    }

    /**
     * Same fill arithmetic as the colored variant, but with fixed decrypted prefix and separator
     * strings and no color character.
     */
    public static String progressBar(double current, double max, int length, String symbol) {
        int filled = (int) (current * length / max);
        // The separator between the filled and remaining parts is what tells them apart, since the
        // same symbol is repeated on both sides.
        return decodeBarPrefix(barPrefixIndex, barPrefixKey) + repeat(symbol, filled)
                + decodeBarSeparator(barSeparatorIndex, barSeparatorKey ^ barSeparatorMask) + repeat(symbol, length - filled);
    }

    /**
     * An empty parts array yields an empty string; null elements are appended as "null".
     */
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (int index = joinStart; index < parts.length; index++) {
            builder.append(parts[index]);
            // The separator follows every element except the one at parts.length -
            // lastElementOffset.
            if (index != parts.length - lastElementOffset) {
                builder.append(decodeJoinSeparator(joinSeparatorIndex, joinSeparatorKey ^ joinSeparatorMask));
            }
        }
        return builder.toString();
    }

    /**
     * Erasure turns the cast to T into a no-op, so a checked throwable escapes without a throws
     * clause; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Owns cell 0. Links its call site once, then invokes it on every call; a linkage failure is
     * stored too, so later calls rethrow the same error.
     */
    private static String decodeDefaultPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a site name and the (int, long) to
                // String type that Linkage.site checks the target against.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to equal the site type exactly: int and long
            // arguments and a String cast on the result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, including the checked ones a declares, pass through
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 1; every decode method resolves the bootstrap handle c through here, so it is
     * looked up once and then shared.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ValueFormatter.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError so it can
                // be cached and rethrown like the other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a cached error, so once the lookup has failed every decode method fails the
        // same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The site type (int, long) to String matches the parameters and result of a.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Owns cell 2; supplies the pattern prefix used by createFormat during class initialization.
     */
    private static String decodePatternPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 3; supplies the digit that createFormat repeats once per decimal place.
     */
    private static String decodePatternDigit(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 4; supplies what repeat returns when times is zero or negative.
     */
    private static String decodeEmptyRepeat(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 5; supplies the symbol used by the two-argument progressBar.
     */
    private static String decodeDefaultBarSymbol(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 6; supplies the first fragment of the invalid placeholder message in
     * format(String, Object...).
     */
    private static String decodeErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 7; supplies the fragment placed between the placeholder name and the pattern in
     * that message.
     */
    private static String decodeErrorSource(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 8; supplies the fragment placed between the pattern and the position in that
     * message.
     */
    private static String decodeErrorPosition(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 9; supplies the prefix that toHex puts before the digits.
     */
    private static String decodeHexPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 10; supplies the prefix that precedes the color character in coloredProgressBar.
     */
    private static String decodeColoredBarPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 11; supplies the separator between the filled and remaining parts of the colored
     * bar.
     */
    private static String decodeColoredBarSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 12; supplies the prefix of the plain progress bar.
     */
    private static String decodeBarPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 13; supplies the separator between the filled and remaining parts of the plain
     * bar.
     */
    private static String decodeBarSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 14; supplies the separator that join puts between elements.
     */
    private static String decodeJoinSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, shared between threads.
    private static final class Linkage {
        /**
         * Fifteen cells, indices 0 to 14, each owned by exactly one method above; a new linking
         * method needs a new cell and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        /**
         * Either the linked object or the stored error is used: get throws the error whenever it
         * is non-null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell survives; a thread that loses the race discards
         * its own result and returns the winner's, so all callers share one site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored linkage failure on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments must be the lookup, name and MethodType in that order, since index 2 is
         * compared with the target's type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, which would
                // otherwise fail later in invokeExact.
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through identity on the class at arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks the error
         * class, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The new error's cause is the reflective exception's own cause when present, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erasure rethrow as sneakyThrow, used to forward whatever the invoked target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Provides static text helpers that format numbers with DecimalFormat, draw text progress bars,
 * fill numbered placeholders, join parts and build hex labels. Fixed text pieces such as prefixes,
 * separators, patterns and error wording are fetched by index through decryptString. That call
 * decrypts the Base64 entry of encodedCache once and keeps the result in decryptedCache. The
 * static initializer must set every index, key and size field, allocate both caches and run
 * initStrings before bodyFormats and defaultFormat are built, because building them already calls
 * decryptString. After initialization the methods share only the two caches and the prebuilt
 * DecimalFormat instances.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringFormatter {

    private static int precisionOffset;
    private static int barPrefixMask;
    private static int barMiddleIndex;
    private static long errorMiddleKeyB;
    private static long barMiddleKeyB;
    private static long coloredMiddleKeyA;
    private static long coloredPrefixKeyA;
    private static int repeatStart;
    private static int hexPrefixMask;
    private static int formatDigitIndex;
    private static int closeBrace;
    private static int levelTwoLimit;
    /**
     * Key fields named with A and B are XORed in pairs at each call site to form the long passed
     * to decryptString. Single key fields are passed as they are, and their index is ANDed with
     * the matching mask field first.
     */
    private static long errorPrefixKey;
    private static long formatDigitKeyA;
    private static int formatPrefixIndex = 0 >>> 185 | 0 << ~185 + 1;
    private static int placeholderMinLength;
    private static long formatPrefixKey;
    private static long barMiddleKeyA;
    private static long separatorKey;
    /**
     * Holds the decoded text for each index and is filled lazily by a. A null slot means that
     * index has not been decoded yet.
     */
    private static String[] decryptedCache;
    private static long barFillerKeyA;
    private static int topColor;
    private static int lastOffset;
    private static long defaultPatternKeyA;
    private static long errorSuffixKeyA;
    private static int barFillerIndex;
    private static long coloredPrefixKeyB;
    private static int emptyIndex;
    private static int decryptedCacheSize;
    private static int formatsStart;
    private static int formatPrefixMask = Integer.reverse(-1);
    private static long barFillerKeyB;
    private static int levelFourColor;
    /**
     * Entry i holds a format built with precision i + precisionOffset. formatWithPrecision reads
     * it back at precision - precisionBase, so the two offsets must stay consistent.
     */
    private static final DecimalFormat[] bodyFormats;
    private static double percentScale;
    private static int firstCharTarget;
    private static long defaultPatternKeyB;
    private static int defaultPatternIndex;
    private static int notFound;
    private static int barLength;
    private static int joinStart;
    private static int errorMiddleIndex;
    private static int levelOneLimit;
    private static final DecimalFormat defaultFormat;
    private static long errorSuffixKeyB;
    private static int levelTwoColor;
    private static int separatorIndex;
    private static int openBraceSkip;
    private static int placeholderStart;
    private static int levelThreeLimit;
    private static int barPrefixIndex;
    private static long barPrefixKey;
    private static int levelThreeColor;
    private static int errorSuffixIndex;
    private static long emptyKeyB;
    private static int errorPrefixIndex;
    private static int searchStart;
    private static long hexPrefixKey;
    private static long stringKeySeed;
    private static int coloredPrefixIndex;
    private static long formatDigitKeyB;
    private static long coloredMiddleKeyB;
    private static int firstCharSource;
    private static int levelFourLimit;
    private static int hexPrefixIndex;
    private static long errorMiddleKeyA;
    private static int separatorMask;
    private static int coloredMiddleIndex;
    /**
     * Holds the Base64 text for each index and is filled by initStrings. a reads the same index,
     * so both arrays must be large enough for every index used.
     */
    private static String[] encodedCache;
    private static int levelOneColor;
    private static int precisionBase;
    private static int encodedCacheSize;
    private static int openBrace;
    private static int placeholderNameOffset;
    private static long emptyKeyA;
    private static int formatCount;

    static {
        // Each value here is produced by bit reversal or shifts of constants. Only their order
        // relative to the cache allocation and initStrings below matters.
        formatPrefixKey = Long.reverse(-1276392109729094133L);
        formatDigitIndex = 16777216 >>> 216 | 16777216 << ~216 + 1;
        formatDigitKeyA = Long.reverse(8955786243656672779L);
        formatDigitKeyB = Long.reverse(-7926335344172072960L);
        formatsStart = (0 >>> 68 | 0 << -68) & ~0;
        precisionOffset = Integer.reverse(Integer.MIN_VALUE);
        firstCharTarget = (0 >>> 40 | 0 << -40) & ~0;
        firstCharSource = Integer.reverse(0);
        placeholderStart = 0 >>> 5 | 0 << ~5 + 1;
        openBrace = 64487424 >>> 147 | 64487424 << ~147 + 1;
        openBraceSkip = (16 >>> 36 | 16 << ~36 + 1) & ~0;
        closeBrace = 4096000 >>> 143 | 4096000 << ~143 + 1;
        placeholderMinLength = Integer.reverse(1073741824);
        placeholderNameOffset = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixIndex = 524288 >>> 114 | 524288 << -114;
        errorPrefixKey = Long.reverse(-1276392109729094133L);
        errorMiddleIndex = 96 >>> 133 | 96 << -133;
        errorMiddleKeyA = Long.reverse(8955786243656672779L);
        errorMiddleKeyB = Long.reverse(-7926335344172072960L);
        errorSuffixIndex = 2 >>> 31 | 2 << ~31 + 1;
        errorSuffixKeyA = Long.reverse(8955786243656672779L);
        errorSuffixKeyB = Long.reverse(-7926335344172072960L);
        hexPrefixIndex = Integer.reverse(-1610612736);
        hexPrefixMask = (-1 >>> 134 | -1 << -134) & ~0;
        hexPrefixKey = Long.reverse(-1276392109729094133L);
        emptyIndex = 12288 >>> 107 | 12288 << -107;
        emptyKeyA = Long.reverse(8955786243656672779L);
        emptyKeyB = Long.reverse(-7926335344172072960L);
        repeatStart = Integer.reverse(0);
        searchStart = Integer.reverse(0);
        notFound = (-1 >>> 168 | -1 << ~168 + 1) & ~0;
        joinStart = (0 >>> 253 | 0 << ~253 + 1) & ~0;
        lastOffset = Integer.reverse(Integer.MIN_VALUE);
        separatorIndex = Integer.reverse(-536870912);
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-1276392109729094133L);
        precisionBase = (256 >>> 40 | 256 << ~40 + 1) & ~0;
        barLength = Integer.reverse(671088640);
        barFillerIndex = Integer.reverse(268435456);
        barFillerKeyA = Long.reverse(8955786243656672779L);
        barFillerKeyB = Long.reverse(-7926335344172072960L);
        barPrefixIndex = (18874368 >>> 181 | 18874368 << -181) & ~0;
        barPrefixMask = Integer.reverse(-1);
        barPrefixKey = Long.reverse(-1276392109729094133L);
        barMiddleIndex = Integer.reverse(1342177280);
        barMiddleKeyA = Long.reverse(8955786243656672779L);
        barMiddleKeyB = Long.reverse(-7926335344172072960L);
        percentScale = Double.longBitsToDouble(Long.reverse(39426L));
        levelOneLimit = (655360 >>> 175 | 655360 << ~175 + 1) & ~0;
        levelOneColor = Integer.reverse(-2046820352);
        levelTwoLimit = (320 >>> 67 | 320 << ~67 + 1) & ~0;
        levelTwoColor = 6400 >>> 135 | 6400 << -135;
        levelThreeLimit = (983040 >>> 174 | 983040 << ~174 + 1) & ~0;
        levelThreeColor = Integer.reverse(1811939328);
        levelFourLimit = Integer.reverse(167772160);
        levelFourColor = Integer.reverse(-973078528);
        topColor = (832 >>> 228 | 832 << -228) & ~0;
        coloredPrefixIndex = (369098752 >>> 185 | 369098752 << -185) & ~0;
        coloredPrefixKeyA = Long.reverse(8955786243656672779L);
        coloredPrefixKeyB = Long.reverse(-7926335344172072960L);
        coloredMiddleIndex = (-1073741824 >>> 220 | -1073741824 << ~220 + 1) & ~0;
        coloredMiddleKeyA = Long.reverse(8955786243656672779L);
        coloredMiddleKeyB = Long.reverse(-7926335344172072960L);
        decryptedCacheSize = 1835008 >>> 209 | 1835008 << -209;
        encodedCacheSize = Integer.reverse(1879048192);
        formatCount = Integer.reverse(-1610612736);
        defaultPatternIndex = Integer.reverse(-1342177280);
        defaultPatternKeyA = Long.reverse(8955786243656672779L);
        defaultPatternKeyB = Long.reverse(-7926335344172072960L);
        // Both caches are sized from fields assigned just above, and they must exist before
        // initStrings stores into encodedCache.
        decryptedCache = new String[decryptedCacheSize];
        encodedCache = new String[encodedCacheSize];
        // Must run before bodyFormats and defaultFormat are built, since createFormat and the
        // default pattern both read decrypted text.
        StringFormatter.initStrings();

        // Prebuilds formatCount formats so that common precisions avoid constructing a
        // DecimalFormat on every call.
        bodyFormats = createFormats(formatCount);
        defaultFormat = new DecimalFormat(StringFormatter.decryptString(defaultPatternIndex, defaultPatternKeyA ^ defaultPatternKeyB));
    }

    // Bootstrap that links each encrypted string lookup to a(int, long), found by its name
    private static Object bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
        try {
            // Resolves the target's method type from descriptor text using this class's loader,
            // then finds the static method by a one-byte name.
            MethodType lookupType = MethodType.fromMethodDescriptorString(
                PackedText.unmask("", (byte) 47, 68),
                StringFormatter.class.getClassLoader()
            );
            MethodHandle target = l.findStatic(
                StringFormatter.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                lookupType
            );
            // asType adapts the found handle to whatever type the call site declares. A
            // MutableCallSite lets the target be swapped later.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(ShuffledText.restore("", (byte) 47, 70) + name
                + MessageParts.decrypt("", (byte) 47, 66) + type.toString(), e);
        }
    }

    private static DecimalFormat createFormat(int precision) {
        // The pattern is a fixed prefix followed by the digit text repeated precision times.
        // English symbols keep the decimal separator independent of the default locale. If
        // precision is zero or less, repeat supplies the empty-index text instead of digits.
        return new DecimalFormat(
            StringFormatter.decryptString(formatPrefixIndex & formatPrefixMask, formatPrefixKey)
            + repeat(StringFormatter.decryptString(formatDigitIndex, formatDigitKeyA ^ formatDigitKeyB), precision),
            DecimalFormatSymbols.getInstance(Locale.ENGLISH)
        );
    }

    private static DecimalFormat[] createFormats(int count) {
        DecimalFormat[] formats = new DecimalFormat[count];
        // The loop starts at formatsStart, and each slot gets precision i + precisionOffset.
        for (int i = formatsStart; i < count; ++i) {
            formats[i] = createFormat(i + precisionOffset);
        }
        return formats;
    }

    public static String capitalize(String text) {
        // Empty text is returned unchanged. Otherwise a copy is made, and the uppercased char read
        // from firstCharSource is written into firstCharTarget.
        if (!text.isEmpty()) {
            char[] chars = text.toCharArray();
            chars[firstCharTarget] = Character.toUpperCase(chars[firstCharSource]);
            return new String(chars);
        }
        return text;
    }

    public static String replaceIgnoreCase(String input, String target, String replacement) {
        // Matching runs on lowercased copies while edits go to a builder over the original, so
        // text outside each match keeps its case.
        String inputLower = input.toLowerCase();
        String targetLower = target.toLowerCase();
        int index = searchStart;
        // Offset between positions in the original text and in the builder
        int shift = 0;
        StringBuilder sb = new StringBuilder(input);
        int found;
        while ((found = inputLower.indexOf(targetLower, index)) != notFound) {
            // Positions found in inputLower are moved by the accumulated length change. For
            // example, with input aXbx, target x and replacement yy, the first match at 1 gives
            // ayybx and shift 1, and the match at 3 is replaced at 4, giving ayybyy.
            sb.replace(found + shift, found + shift + targetLower.length(), replacement);
            shift += replacement.length() - targetLower.length();
            // The search resumes after the match in inputLower. Replacement text is therefore
            // never searched again, even when it contains the target.
            index = found + targetLower.length();
        }
        return sb.toString();
    }

    // Decrypts the string at the given index, rethrowing checked failures unchecked
    private static String decryptString(int n, long key) {
        try {
            // A cached value is returned without touching the cipher again.
            return a(n, key);
        } catch (Throwable thrown) {
            // The caught throwable is rethrown as it is, and the throw keyword lets the compiler
            // treat the method as ending here.
            throw sneakyThrow(thrown);
        }
    }

    private static String a(int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The working key is the passed long XORed with two fixed constants, so callers pass the
        // key before this step.
        long actualKey = key ^ 0x49L ^ 0xf3103c9ae646c66aL;
        // Decryption runs only for an empty slot. If it fails, the slot stays null and a later
        // call tries again.
        if (StringFormatter.decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException,
                // and the cause is not kept.
                throw new RuntimeException(DetailText.decode("", (byte) 0x13, 65));
            }
            byte[] keyBytes = new byte[8];
            // Byte 0 takes the top 8 bits, and byte i shifts left by i*8 and takes the top 8 bits
            // again. This lays the key out big-endian, so 0x0102030405060708 becomes bytes 01
            // through 08.
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((actualKey << (i * 8)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes, so the same key and input always give the same output.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The cached Base64 text is decoded, decrypted and read as UTF-8, then stored so later
            // calls at this index return it directly.
            StringFormatter.decryptedCache[n] =
                new String(cipher.doFinal(Base64.getDecoder().decode(StringFormatter.encodedCache[n])), StandardCharsets.UTF_8);
        }
        return StringFormatter.decryptedCache[n];
    }

    private static void initStrings() {
        try {
            stringKeySeed = -3429985270414798274L;
            // The key is derived from stringKeySeed with the same XOR and big-endian byte layout
            // that a uses.
            long k = stringKeySeed ^ 0xf3103c9ae646c66aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((k << (i * 8)) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Because passCount is 1, only case 0 runs, and it fills slots 0 to 13.
            // encodedCacheSize must therefore be at least 14.
            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0:
                        encodedCache[0] = TextPool.decode("", (byte) 101, 65);
                        encodedCache[1] = TextStore.reveal("", (byte) 101, 69);
                        encodedCache[2] = StringVault.unmask("", (byte) 101, 68);
                        encodedCache[3] = CodeBook.unmask("", (byte) 101, 68);
                        encodedCache[4] = CipherTable.decode("", (byte) 101, 65);
                        encodedCache[5] = KeyMaterial.restore("", (byte) 101, 70);
                        encodedCache[6] = KeyMaterial.unmask("", (byte) 101, 68);
                        encodedCache[7] = KeyMaterial.restore("", (byte) 101, 70);
                        encodedCache[8] = MessageParts.decrypt("", (byte) 101, 66);
                        encodedCache[9] = DataBlock.decode("", (byte) 101, 65);
                        encodedCache[10] = SecretBox.decrypt("", (byte) 101, 66);
                        encodedCache[11] = PayloadText.unscramble("", (byte) 101, 67);
                        encodedCache[12] = TokenSource.reveal("", (byte) 101, 69);
                        encodedCache[13] = HiddenText.unscramble("", (byte) 101, 67);
                        break;
                    case 1:
                        encodedCache[0] = SecretBox.decrypt("", (byte) 101, 66);
                        encodedCache[1] = TextPool.unscramble("", (byte) 101, 67);
                        encodedCache[2] = CodeBook.unmask("", (byte) 101, 68);
                        encodedCache[3] = StringVault.unscramble("", (byte) 101, 67);
                        encodedCache[4] = KeyMaterial.decode("", (byte) 101, 65);
                        encodedCache[5] = SealedText.decrypt("", (byte) 101, 66);
                        encodedCache[6] = ScrambledText.restore("", (byte) 101, 70);
                        encodedCache[7] = MaskedText.unscramble("", (byte) 101, 67);
                        encodedCache[8] = MessageParts.decode("", (byte) 101, 65);
                        encodedCache[9] = WrappedText.unmask("", (byte) 101, 68);
                        encodedCache[10] = PackedText.decode("", (byte) 101, 65);
                        encodedCache[11] = ShiftedText.reveal("", (byte) 101, 69);
                        encodedCache[12] = PackedText.unmask("", (byte) 101, 68);
                        encodedCache[13] = TextStore.unscramble("", (byte) 101, 67);
                        break;
                    case 2:
                        encodedCache[0] = TextStore.decode("", (byte) 101, 65);
                        break;
                    case 4:
                        encodedCache[0] = CodeBook.restore("", (byte) 101, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged. When this runs from the static initializer, the
            // JVM reports it as an ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    public static String repeat(String s, int count) {
        // A count of zero or less returns the text stored at emptyIndex rather than building a
        // string.
        if (count <= 0) {
            return StringFormatter.decryptString(emptyIndex, emptyKeyA ^ emptyKeyB);
        }
        int length = s.length();
        // length * count uses int arithmetic, so a product that overflows to a negative number
        // makes the array allocation throw.
        char[] chars = new char[length * count];
        char[] source = s.toCharArray();
        for (int i = repeatStart; i < chars.length; i++) {
            // Char i copies source[i % length], so ab with count 3 gives ababab. An empty s gives
            // a zero-length array and an empty result.
            chars[i] = source[i % length];
        }
        return new String(chars);
    }

    public static String formatPlaceholders(String input, Object... params) {
        // Without parameters the input is returned as it is, even when it contains placeholders.
        if (params == null || params.length <= 0) {
            return input;
        }
        int length = input.length();
        StringBuilder sb = new StringBuilder(length);
        outer:
        for (int i = placeholderStart; i < length; ++i) {
            char c = input.charAt(i);
            literal:
            {
                if (c == openBrace) {
                    // From the open brace, characters are scanned until a close brace. Each
                    // character in between must pass NumberParser.isInKeySet, or the brace is
                    // treated as literal.
                    for (int j = i + openBraceSkip; j < length; ++j) {
                        char c2 = input.charAt(j);
                        if (c2 == closeBrace) {
                            // Spans shorter than placeholderMinLength, or indexes at or above
                            // params.length, fall through to break literal, so the brace is copied
                            // as plain text.
                            if (j - i >= placeholderMinLength) {
                                String numStr = input.substring(i + placeholderNameOffset, j);
                                Integer idx = NumberParser.parseInt(numStr);
                                if (idx == null) {
                                    // A name that NumberParser cannot parse stops formatting, and
                                    // the message includes the name, the whole input and the brace
                                    // position.
                                    throw new IllegalArgumentException(
                                        StringFormatter.decryptString(errorPrefixIndex, errorPrefixKey) +
                                        numStr +
                                        StringFormatter.decryptString(errorMiddleIndex, errorMiddleKeyA ^ errorMiddleKeyB) +
                                        input +
                                        StringFormatter.decryptString(errorSuffixIndex, errorSuffixKeyA ^ errorSuffixKeyB) +
                                        i
                                    );
                                }
                                if (idx < params.length) {
                                    // StringBuilder.append(Object) writes the text null for a null
                                    // parameter.
                                    sb.append(params[idx]);
                                    // This sets i to j, and the loop's ++i then resumes after the
                                    // close brace.
                                    i += j - i;
                                    continue outer;
                                }
                            }
                            // Only the open brace itself is copied. The characters after it are
                            // scanned again by the outer loop, so a later brace can still start a
                            // placeholder.
                            break literal;
                        }
                        if (!NumberParser.isInKeySet(c2)) {
                            break literal;
                        }
                    }
                    // Unterminated placeholder: copy the rest unchanged
                    sb.append(input.substring(i));
                    // Reached only when no close brace or disallowed character appears before the
                    // end of the input.
                    break outer;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String formatDecimal(double digit) {
        // All callers share the single defaultFormat built in the static initializer.
        return defaultFormat.format(digit);
    }

    public static String formatLong(long digit) {
        return defaultFormat.format(digit);
    }

    public static String formatWithPrecision(double value, int precision) {
        // The prebuilt format is used only when precision is at least precisionBase and below
        // bodyFormats.length. Any other precision gets a new format built for this call.
        DecimalFormat df = precision < precisionBase || bodyFormats.length <= precision
            ? createFormat(precision)
            : bodyFormats[precision - precisionBase];
        return df.format(value);
    }

    public static String buildColoredBar(double percent, double u, int length, String filler) {
        // percent is scaled by percentScale and divided by u, then truncated toward zero. The
        // limits are tested in ascending order, and the first one that is not exceeded picks the
        // color, with topColor used above all four.
        int scaledPercent = (int) ((percent * percentScale) / u);
        int barColor;
        if (scaledPercent <= levelOneLimit) {
            barColor = levelOneColor;
        } else if (scaledPercent <= levelTwoLimit) {
            barColor = levelTwoColor;
        } else if (scaledPercent <= levelThreeLimit) {
            barColor = levelThreeColor;
        } else if (scaledPercent <= levelFourLimit) {
            barColor = levelFourColor;
        } else {
            barColor = topColor;
        }
        // Truncation means that percent 30, u 100 and length 20 fill 6 cells and leave 14. A
        // percent above u makes the remainder negative, and repeat then returns its empty-index
        // text.
        int filledLength = (int) ((percent * length) / u);
        // The color value is inserted as a single char right after the prefix, ahead of the filled
        // cells.
        return StringFormatter.decryptString(coloredPrefixIndex, coloredPrefixKeyA ^ coloredPrefixKeyB)
            + (char) barColor
            + StringFormatter.repeat(filler, filledLength)
            + StringFormatter.decryptString(coloredMiddleIndex, coloredMiddleKeyA ^ coloredMiddleKeyB)
            + StringFormatter.repeat(filler, length - filledLength);
    }

    public static String buildBar(double percent, double u) {
        // Uses barLength cells and the filler text stored in the cache.
        return buildPlainBar(percent, u, barLength, StringFormatter.decryptString(barFillerIndex, barFillerKeyA ^ barFillerKeyB));
    }

    public static String buildPlainBar(double percent, double u, int length, String filler) {
        // This is the same fill arithmetic as buildColoredBar, without the color char or the
        // threshold choice.
        int filledLength = (int) ((percent * length) / u);
        return StringFormatter.decryptString(barPrefixIndex & barPrefixMask, barPrefixKey)
            + repeat(filler, filledLength)
            + StringFormatter.decryptString(barMiddleIndex, barMiddleKeyA ^ barMiddleKeyB)
            + repeat(filler, length - filledLength);
    }

    public static String hexLabel(int v) {
        // Integer.toHexString treats negative values as unsigned, so 255 gives FF and -1 gives
        // FFFFFFFF.
        return StringFormatter.decryptString(hexPrefixIndex & hexPrefixMask, hexPrefixKey)
            + Integer.toHexString(v).toUpperCase(Locale.ENGLISH);
    }

    public static String join(String... parts) {
        // No parts yields an empty string, and a null part is appended as the text null.
        StringBuilder sb = new StringBuilder();
        for (int i = joinStart; i < parts.length; i++) {
            sb.append(parts[i]);
            // The separator follows every part except the one at index parts.length - lastOffset.
            if (i != parts.length - lastOffset) {
                sb.append(StringFormatter.decryptString(separatorIndex & separatorMask, separatorKey));
            }
        }
        return sb.toString();
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, including a checked one, is thrown
     * without being declared. The RuntimeException return type lets callers write throw
     * sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

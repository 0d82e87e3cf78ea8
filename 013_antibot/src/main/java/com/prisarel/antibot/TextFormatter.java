/*
 * Static text helpers: progress bars whose fill and colour follow the ratio of current to total,
 * number formatting with a shared default DecimalFormat and a cache of fixed-decimal formats,
 * indexed placeholder substitution, case-insensitive replacement, joining and hex output. Every
 * literal these helpers emit comes from a linkedStringN helper. On first use, that helper resolves
 * a bootstrap handle, builds a call site from it and keeps it in a set-once slot of
 * IndyLinkage.cells. It then invokes the call site with a slot number and a seed. createCallSite
 * builds call sites bound to a, which decrypts a Base64 entry of encodedStrings with a DESKeySpec
 * key and caches the text in decodedStrings. The static initializer must allocate both arrays and
 * run initStrings before createFormats and DEFAULT_FORMAT are built, because building those
 * already needs decoded literals.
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

/**
 * Holds only static members, and all of its state is set once during class initialization.
 */
public class TextFormatter {
    private static int midLimit;
    private static int highLimit;
    private static int placeholderOpen;
    private static int notFound;
    private static int repeatMask;
    private static int argStart;
    private static int argErrorMask;
    /**
     * The four limits are checked in rising order by formatBar; each limit is paired with the
     * symbol of the same prefix, and maxSymbol covers anything above topLimit.
     */
    private static int lowLimit;
    private static int topSymbol;
    private static long barSeparatorSeed;
    private static int searchStart;
    private static int joinLastOffset;
    private static int patternBodyKey;
    private static long argErrorPositionMask;
    private static long barSeed;
    private static int maxSymbol;
    private static int argErrorTextKey;
    private static int defaultSymbolKey;
    private static int argErrorKey;
    private static long defaultSymbolSeed;
    /**
     * Field initializers and the static block run in textual order, so this and patternPrefixSalt
     * are set before the static block calls createFormats, which reads both.
     */
    private static int patternPrefixKey = 0 >>> 31 | 0 << ~31 + 1;
    private static int lowSymbol;
    private static int capitalizeIndex;
    private static long simpleBarSeparatorSeed;
    private static int simpleBarSeparatorKey;
    private static int minIndexLength;
    private static long joinSeparatorSalt;
    private static long patternBodySalt;
    /**
     * Built once in the static block without explicit symbols, so it formats with the default
     * locale's separators, unlike the English-pinned formats from createFormat.
     */
    private static final DecimalFormat DEFAULT_FORMAT;
    /**
     * Multiplies the current/total ratio in formatBar before the cast to int; its value is set
     * from a raw bit pattern in the static block.
     */
    private static double scale;
    private static int barKey;
    private static int argErrorPositionKey;
    private static int placeholderStartOffset;
    /**
     * Lowest decimals value served from cachedFormats; formatDecimals reads entry decimals -
     * cachedFormatOffset.
     */
    private static int cachedFormatOffset;
    private static long patternPrefixSalt = Long.reverse(6846793795074069258L);
    private static long barSalt;
    private static long argErrorTextSeed;
    private static long hexSalt;
    private static int midSymbol;
    /**
     * Lazily filled cache of decrypted texts, indexed like encodedStrings; a null entry means not
     * yet decrypted.
     */
    private static String[] decodedStrings;
    private static long defaultPatternSeed;
    private static int formatCount;
    private static long argErrorSeed;
    private static int hexKey;
    private static long patternBodyMask;
    /**
     * Assigned inside initStrings, not in the static block, and XORed with a fixed constant to
     * form the key there.
     */
    private static long stringKey;
    private static int topLimit;
    private static int defaultBarWidth;
    private static long joinSeparatorSeed;
    private static int defaultPatternKey;
    private static int defaultPatternMask;
    private static int simpleBarMask;
    /**
     * Base64 ciphertexts, filled by initStrings and read by a; a reads this array, so it must be
     * filled before any linked string is requested.
     */
    private static String[] encodedStrings;
    private static int joinStart;
    private static int repeatKey;
    /**
     * Added to each cache index in createFormats, so cachedFormats[i] has the body pattern
     * repeated i + formatsOffset times.
     */
    private static int formatsOffset;
    private static int formatsStart;
    private static long simpleBarSeed;
    private static int simpleBarKey;
    private static int barSeparatorKey;
    private static int encodedCount;
    private static int placeholderClose;
    private static int decodedCount;
    private static int highSymbol;
    private static int repeatStart;
    private static long argErrorPositionSeed;
    private static long argErrorTextMask;
    /**
     * Formats prebuilt by createFormats; formatDecimals falls back to a fresh createFormat for
     * values outside the cached range.
     */
    private static final DecimalFormat[] cachedFormats;
    private static long repeatSeed;
    private static int indexOffset;
    private static long hexSeed;
    private static int joinSeparatorKey;
    private static int capitalizeSource;

    // The constants are kept in scrambled form and unscrambled once here.
    static {
        // Each x >>> n | x << -n (or << ~n + 1, which equals -n) is an int rotation right by n,
        // with Java taking n mod 32; & ~0 leaves the value unchanged.
        patternBodyKey = (4096 >>> 140 | 4096 << -140) & ~0;
        // Long.reverse mirrors the bit order of the 64-bit literal; the seeds, salts and masks
        // below are derived the same way.
        patternBodySalt = Long.reverse(-4250075686766832886L);
        patternBodyMask = Long.reverse(-7349874591868649472L);
        formatsStart = (0 >>> 11 | 0 << ~11 + 1) & ~0;
        formatsOffset = 256 >>> 168 | 256 << -168;
        capitalizeIndex = 0 >>> 217 | 0 << ~217 + 1;
        capitalizeSource = 0 >>> 40 | 0 << -40;
        argStart = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        placeholderOpen = 984 >>> 227 | 984 << -227;
        placeholderStartOffset = (512 >>> 169 | 512 << ~169 + 1) & ~0;
        placeholderClose = 32768000 >>> 146 | 32768000 << -146;
        minIndexLength = 16777216 >>> 183 | 16777216 << ~183 + 1;
        indexOffset = Integer.reverse(Integer.MIN_VALUE);
        argErrorKey = (67108864 >>> 217 | 67108864 << -217) & ~0;
        argErrorMask = (-1 >>> 114 | -1 << -114) & ~0;
        argErrorSeed = Long.reverse(6846793795074069258L);
        argErrorTextKey = 1572864 >>> 211 | 1572864 << ~211 + 1;
        argErrorTextSeed = Long.reverse(-4250075686766832886L);
        argErrorTextMask = Long.reverse(-7349874591868649472L);
        argErrorPositionKey = (32 >>> 227 | 32 << ~227 + 1) & ~0;
        argErrorPositionSeed = Long.reverse(-4250075686766832886L);
        argErrorPositionMask = Long.reverse(-7349874591868649472L);
        hexKey = (2621440 >>> 51 | 2621440 << -51) & ~0;
        hexSeed = Long.reverse(-4250075686766832886L);
        hexSalt = Long.reverse(-7349874591868649472L);
        repeatKey = (50331648 >>> 183 | 50331648 << -183) & ~0;
        repeatMask = (-1 >>> 30 | -1 << -30) & ~0;
        repeatSeed = Long.reverse(6846793795074069258L);
        repeatStart = Integer.reverse(0);
        searchStart = 0 >>> 28 | 0 << -28;
        notFound = Integer.reverse(-1);
        joinStart = 0 >>> 5 | 0 << ~5 + 1;
        joinLastOffset = Integer.reverse(Integer.MIN_VALUE);
        joinSeparatorKey = Integer.reverse(-536870912);
        joinSeparatorSeed = Long.reverse(-4250075686766832886L);
        joinSeparatorSalt = Long.reverse(-7349874591868649472L);
        cachedFormatOffset = 8388608 >>> 23 | 8388608 << ~23 + 1;
        defaultBarWidth = 1310720 >>> 48 | 1310720 << ~48 + 1;
        defaultSymbolKey = Integer.reverse(268435456);
        defaultSymbolSeed = Long.reverse(6846793795074069258L);
        simpleBarKey = (9 >>> 224 | 9 << -224) & ~0;
        simpleBarMask = -1 >>> 71 | -1 << -71;
        simpleBarSeed = Long.reverse(6846793795074069258L);
        simpleBarSeparatorKey = Integer.reverse(1342177280);
        simpleBarSeparatorSeed = Long.reverse(6846793795074069258L);
        // The double is built from a raw IEEE 754 bit pattern produced by Long.reverse, not from a
        // decimal literal.
        scale = Double.longBitsToDouble(Long.reverse(39426L));
        lowLimit = Integer.reverse(671088640);
        lowSymbol = 25427968 >>> 242 | 25427968 << -242;
        midLimit = 2621440 >>> 112 | 2621440 << ~112 + 1;
        midSymbol = Integer.reverse(1275068416);
        highLimit = (62914560 >>> 244 | 62914560 << -244) & ~0;
        highSymbol = Integer.reverse(1811939328);
        topLimit = (320 >>> 130 | 320 << ~130 + 1) & ~0;
        topSymbol = 12672 >>> 7 | 12672 << -7;
        maxSymbol = Integer.reverse(738197504);
        barKey = 704 >>> 102 | 704 << ~102 + 1;
        barSeed = Long.reverse(-4250075686766832886L);
        barSalt = Long.reverse(-7349874591868649472L);
        barSeparatorKey = (3 >>> 158 | 3 << -158) & ~0;
        barSeparatorSeed = Long.reverse(6846793795074069258L);
        decodedCount = Integer.reverse(1879048192);
        encodedCount = 3584 >>> 200 | 3584 << -200;
        formatCount = (640 >>> 167 | 640 << -167) & ~0;
        defaultPatternKey = 104 >>> 195 | 104 << ~195 + 1;
        defaultPatternMask = Integer.reverse(-1);
        defaultPatternSeed = Long.reverse(6846793795074069258L);
        // Both arrays must exist before initStrings writes encodedStrings and before a reads or
        // fills decodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run before the two lines below, since createFormat and the DEFAULT_FORMAT pattern
        // both obtain literals through linkedString helpers that read encodedStrings.
        initStrings();
        // formatCount sets the cache size, and formatDecimals checks its bound against
        // cachedFormats.length.
        cachedFormats = createFormats(formatCount);
        // Slot and seed are passed as defaultPatternKey & defaultPatternMask and
        // defaultPatternSeed.
        DEFAULT_FORMAT = new DecimalFormat(linkedString0(defaultPatternKey & defaultPatternMask, defaultPatternSeed));
    }

    /**
     * Renders a bar as a prefix, one colour symbol chosen from the percentage, barSize copies of
     * title, a separator, then width - barSize more copies.
     */
    public static String formatBar(final double current, final double total, final int width, final String title) {
        // The product is truncated toward zero by the int cast; with current and total both 0 the
        // division gives NaN, which casts to 0, so the lowest symbol is chosen.
        final int percent = (int) (current * scale / total);
        final int color;
        // The first limit the percentage does not exceed picks the symbol, so the branches must
        // stay in rising order of limit.
        if (percent <= lowLimit) {
            color = lowSymbol;
        } else if (percent <= midLimit) {
            color = midSymbol;
        } else if (percent <= highLimit) {
            color = highSymbol;
        } else if (percent <= topLimit) {
            color = topSymbol;
        } else {
            color = maxSymbol;
        }

        // Example: current 3, total 12, width 10 gives (int) 2.5 = 2 filled copies and 8 trailing
        // copies. When current exceeds total, width - barSize is negative, and repeat returns its
        // empty-count string for that part.
        final int barSize = (int) (current * width / total);
        // The colour is appended as a single char cast from the int symbol value.
        return linkedString1(barKey, barSeed ^ barSalt) + (char) color + repeat(title, barSize) + linkedString2(barSeparatorKey, barSeparatorSeed) + repeat(title, width - barSize);
    }

    /**
     * Builds text repeated times times in one char array sized length * times.
     */
    public static String repeat(final String text, final int times) {
        // Zero or negative counts return a linked string instead of touching text, so text may be
        // null only in that case.
        if (times <= 0) return linkedString3(repeatKey & repeatMask, repeatSeed);
        final int length = text.length();
        // An empty text gives a zero-length array, so the loop below never runs and an empty
        // string is returned.
        final char[] chars = new char[length * times];
        final char[] source = text.toCharArray();
        for (int i = repeatStart; i < chars.length; i++) {
            // i % length walks the source cyclically; for "ab" and 3 the indices 0..5 map to
            // a,b,a,b,a,b.
            chars[i] = source[i % length];
        }
        return new String(chars);
    }

    /**
     * Fills size slots in order, and each slot is built independently by createFormat.
     */
    private static DecimalFormat[] createFormats(int size) {
        final DecimalFormat[] formats = new DecimalFormat[size];
        for (int i = formatsStart; i < size; i++) {
            formats[i] = createFormat(i + formatsOffset);
        }
        return formats;
    }

    // Looked up by name "a" from createCallSite; decrypts and caches an entry of encodedStrings.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The XOR with 0x59 and a fixed 64-bit constant turns the caller's seed into the eight key
        // bytes below.
        long key = seed ^ 0x59L ^ 0x943c8e9e90283b2bL;
        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Any failure to obtain the cipher or key factory is wrapped in a
                // RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(SixthEntrySource.decodeFragment("",
                        (byte) 95, 69));
            }
            // The key is split big-endian: byte 0 is the top eight bits, e.g. key
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the i higher bytes, and >>> 56 then keeps byte i
                // counted from the most significant end.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted, read as UTF-8 and stored, so a
            // decrypt failure leaves the slot null and a later call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses the single shared DEFAULT_FORMAT, so the default locale's symbols apply.
     */
    public static String formatNumber(final double value) {
        return DEFAULT_FORMAT.format(value);
    }

    /**
     * Upper-cases one character with Character.toUpperCase; a null str throws at isEmpty.
     */
    public static String capitalize(final String str) {
        if (!str.isEmpty()) {
            final char[] chars = str.toCharArray();
            // Works on a copy of the chars, and the empty case above returns before any array
            // index is used.
            chars[capitalizeIndex] = Character.toUpperCase(chars[capitalizeSource]);
            return new String(chars);
        }
        return str;
    }

    /**
     * Builds a pattern of a prefix followed by the body string repeated decimals times. English
     * symbols keep the separators fixed whatever the default locale is.
     */
    private static DecimalFormat createFormat(final int decimals) {
        // For decimals of zero or less, repeat returns its empty-count string, so only that string
        // follows the prefix.
        return new DecimalFormat(linkedString4(patternPrefixKey, patternPrefixSalt) + repeat(linkedString5(patternBodyKey, patternBodySalt ^ patternBodyMask), decimals), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /**
     * Replaces indexed placeholders in text with String.valueOf-style appends of args; with null
     * or empty args the text is returned untouched.
     */
    public static String format2(final String text, final Object... args) {
        // A null text with non-empty args throws at text.length().
        if (args != null && args.length > 0) {
            final int length = text.length();
            final StringBuilder builder = new StringBuilder(length);
            outer:
            for (int position = argStart; position < length; position++) {
                final char c = text.charAt(position);
                literal:
                {
                    // Placeholder scanning starts at an opening char; every other char falls
                    // through to the append at the end of the block.
                    if (c == placeholderOpen) {
                        // Looks ahead for the closing char, and every char before it must be a
                        // digit or the opening char is kept as a literal.
                        for (int j = position + placeholderStartOffset; j < length; j++) {
                            final char d = text.charAt(j);
                            if (d == placeholderClose) {
                                // Spans shorter than minIndexLength hold no index and are copied
                                // literally.
                                if (j - position >= minIndexLength) {
                                    // The index text runs from position + indexOffset up to, but
                                    // not including, the closing char.
                                    final String index = text.substring(position + indexOffset, j);
                                    final Integer integer = TextUtils.parseInteger(index);
                                    // Text that passes the digit check but still fails to parse is
                                    // reported with the index, the whole text and the opening
                                    // position.
                                    if (integer == null) {
                                        throw new IllegalArgumentException(linkedString6(argErrorKey & argErrorMask, argErrorSeed) + index
                                                + linkedString7(argErrorTextKey, argErrorTextSeed ^ argErrorTextMask) + text
                                                + linkedString8(argErrorPositionKey, argErrorPositionSeed ^ argErrorPositionMask) + position);
                                    }
                                    // An index at or beyond args.length leaves the placeholder in
                                    // the output as written.
                                    if (integer.intValue() < args.length) {
                                        builder.append(args[integer.intValue()]);
                                        // Sets position to j, the closing char, and the outer
                                        // loop's increment then resumes just past it.
                                        position += j - position;
                                        continue outer;
                                    }
                                }
                                // Leaving the labelled block appends only the opening char; the
                                // digits and closing char are copied by the following iterations.
                                break literal;
                            }
                            // A non-digit before the closing char ends the placeholder attempt at
                            // once.
                            if (!TextUtils.isDigit(d)) {
                                break literal;
                            }
                        }
                        // Unclosed placeholder: the rest of the text is copied as is.
                        builder.append(text.substring(position));
                        break;
                    }
                }
                // Reached for ordinary chars and for openings that did not form a usable
                // placeholder.
                builder.append(c);
            }
            return builder.toString();
        }
        return text;
    }

    /**
     * Prepares a cipher from stringKey, then stores a Base64 entry in each of encodedStrings 0
     * through 13 from the helper calls below. Any throwable, checked or not, is rethrown unwrapped
     * through rethrow.
     */
    private static void initStrings() {
        try {
            stringKey = 5821111023826706595L;
            // The key bytes below are derived the same way as in a, big-endian from the XORed
            // long.
            long key = stringKey ^ 0x943c8e9e90283b2bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot takes the string returned by its helper, and a later decrypts
                        // that entry using the same index.
                        encodedStrings[0] = FirstEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[1] = SecondEntrySource.decodeBlock("",
                                (byte) 116, 66);
                        encodedStrings[2] = ThirdEntrySource.decodeSegment("",
                                (byte) 116, 67);
                        encodedStrings[3] = FirstEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[4] = FifthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[5] = SixthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[6] = SeventhEntrySource.decodePart("",
                                (byte) 116, 65);
                        encodedStrings[7] = EighthEntrySource.decodePart("",
                                (byte) 116, 65);
                        encodedStrings[8] = NinthEntrySource.decodeFragment("",
                                (byte) 116, 69);
                        encodedStrings[9] = TenthEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[10] = ThirdEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[11] = TwelfthEntrySource.decodeSegment("",
                                (byte) 116, 67);
                        encodedStrings[12] = TenthEntrySource.decodeSegment("",
                                (byte) 116, 67);
                        encodedStrings[13] = FourteenthEntrySource.decodeSegment("",
                                (byte) 116, 67);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateFirstEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[1] = SixthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[2] = AlternateThirdEntrySource.decodeFragment("",
                                (byte) 116, 69);
                        encodedStrings[3] = AlternateFourthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[4] = NinthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[5] = NinthEntrySource.decodePiece("",
                                (byte) 116, 68);
                        encodedStrings[6] = AlternateSeventhEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[7] = AlternateEighthEntrySource.decodeFragment("",
                                (byte) 116, 69);
                        encodedStrings[8] = EighthEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[9] = ThirdEntrySource.decodeFragment("",
                                (byte) 116, 69);
                        encodedStrings[10] = AlternateEleventhEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[11] = SixthEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        encodedStrings[12] = FifthEntrySource.decodePart("",
                                (byte) 116, 65);
                        encodedStrings[13] = AlternateFourteenthEntrySource.decodeBlock("",
                                (byte) 116, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TenthEntrySource.decodeSegment("",
                                (byte) 116, 67);
                        break;
                    case 4:
                        encodedStrings[0] = FallbackEntrySource.decodeChunk("",
                                (byte) 116, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw keyword only satisfies the compiler's flow
            // checks.
            throw rethrow(thrown);
        }
    }

    /**
     * Appends parts in order with a linked separator between them; an empty array gives an empty
     * string, and a null element is appended as "null".
     */
    public static String joinParts(final String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (int i = joinStart; i < parts.length; i++) {
            builder.append(parts[i]);
            // The separator is skipped only at index parts.length - joinLastOffset, so the last
            // part gets none.
            if (i != parts.length - joinLastOffset) {
                builder.append(linkedString9(joinSeparatorKey, joinSeparatorSeed ^ joinSeparatorSalt));
            }
        }
        return builder.toString();
    }

    // Bootstrap of the string call sites: binds them to the decryptor "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the handle of a in a MutableCallSite after asType adapts it to the caller's
            // requested type, which fails if the types cannot be converted.
            return new MutableCallSite(lookup.findStatic(TextFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decodeSegment("",
                    (byte) 84, 67), TextFormatter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The error message names the requested call-site name and type and keeps the original
            // exception as its cause.
            throw new RuntimeException(AlternateFourthEntrySource.decodeSegment("",
                    (byte) 84, 67) + name + FourteenthEntrySource.decodeChunk("", (byte) 84, 70) + type.toString(),
                    e);
        }
    }

    /**
     * Like formatBar without the colour symbol; the same truncation and overflow behaviour of
     * barSize applies.
     */
    public static String formatSimpleBar(final double current, final double total, final int width, final String title) {
        final int barSize = (int) (current * width / total);
        return linkedString10(simpleBarKey & simpleBarMask, simpleBarSeed) + repeat(title, barSize) + linkedString11(simpleBarSeparatorKey, simpleBarSeparatorSeed) + repeat(title, width - barSize);
    }

    public static String formatDecimals(final double value, final int decimals) {
        // decimals in [cachedFormatOffset, cachedFormats.length) reuse a prebuilt format at
        // decimals - cachedFormatOffset; any other value builds a new format on each call.
        return (cachedFormats.length <= decimals || decimals < cachedFormatOffset ? createFormat(decimals) : cachedFormats[decimals - cachedFormatOffset]).format(value);
    }

    /**
     * Uses defaultBarWidth and a linked default string as the repeated title.
     */
    public static String formatSimpleBar(final double current, final double total) {
        return formatSimpleBar(current, total, defaultBarWidth, linkedString12(defaultSymbolKey, defaultSymbolSeed));
    }

    /**
     * Same shared format as the double overload, but formatting a long avoids any conversion to
     * double.
     */
    public static String formatNumber(final long value) {
        return DEFAULT_FORMAT.format(value);
    }

    public static String toHex(final int i) {
        // Negative ints show as their unsigned two's-complement form, e.g. 255 gives "FF" and -1
        // gives "FFFFFFFF" after the prefix. Locale.ENGLISH keeps the upper-casing independent of
        // the default locale.
        return linkedString13(hexKey, hexSeed ^ hexSalt) + Integer.toHexString(i).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Replaces every case-insensitive match of the target, while unmatched text keeps its original
     * case.
     */
    public static String replaceIgnoreCase(final String str, final String targetReaded, final String replacement) {
        // Both lower-case copies use the default locale; matches are found in strLC, but edits go
        // into result.
        final String strLC = str.toLowerCase();
        final String targetLC = targetReaded.toLowerCase();
        int lastIndex = searchStart;
        final StringBuilder result = new StringBuilder(str);
        // difference between positions in strLC and in result after earlier replacements
        int shift = 0;
        int i;
        // Advancing by at least one prevents an endless loop on an empty target. With target ""
        // and replacement "-", text "ab" becomes "-a-b-".
        for (; (i = strLC.indexOf(targetLC, lastIndex)) != notFound; lastIndex = i + Math.max(targetLC.length(), 1)) {
            // Example: str "Hello hello", target "HELLO", replacement "hi". The first match at 0
            // replaces result[0,5), and shift becomes -3. The second match at 6 in strLC then
            // lands at 3 in result, giving "hi hi".
            result.replace(i + shift, i + shift + targetLC.length(), replacement);
            // Accumulates how much earlier replacements moved later text, positive when the
            // replacement is longer.
            shift += replacement.length() - targetLC.length();
        }
        return result.toString();
    }

    /**
     * Throws its argument with T inferred as an unchecked type, so checked throwables escape
     * without a declaration or wrapper.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of IndyLinkage.cells holds the call site for this helper or the LinkageError from
     * linking it. Later calls skip linking and reuse or rethrow it.
     */
    private static String linkedString0(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Asks the bootstrap handle for a call site with the (int,long)String type; site
                // checks that the target has exactly that type.
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of retrying.
                linked = IndyLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, so the String cast and the
            // primitive argument types must not change.
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Resolves a static method handle of type bootstrapType once and caches it in slot 1, shared
     * by all linkedString helpers.
     */
    private static MethodHandle bootstrap() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(TextFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like linking errors.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(ex));
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object is the parameter and return shape of
     * createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long) returning String is the shape every linkedString helper invokes and site checks
     * against.
     */
    private static MethodType callType1() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as linkedString0, but its call site is kept in slot 2.
     */
    private static String linkedString1(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(2, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 3.
     */
    private static String linkedString2(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(3, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 4; repeat uses it for counts of zero or less.
     */
    private static String linkedString3(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(4, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 5; it supplies the createFormat prefix.
     */
    private static String linkedString4(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(5, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 6; it supplies the repeated createFormat body.
     */
    private static String linkedString5(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(6, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(6, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 7; this and the next two build format2's error message.
     */
    private static String linkedString6(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(7, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(7, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 8.
     */
    private static String linkedString7(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(8, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(8, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 9.
     */
    private static String linkedString8(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(9, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(9, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 10; it supplies the joinParts separator.
     */
    private static String linkedString9(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(10, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(10, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 11.
     */
    private static String linkedString10(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(11, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(11, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 12.
     */
    private static String linkedString11(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(12, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(12, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 13.
     */
    private static String linkedString12(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(13, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(13, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Same pattern, kept in slot 14, the last index of the 15-slot table.
     */
    private static String linkedString13(int slot, long seed) {
        IndyLinkage linked = IndyLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(14, IndyLinkage.site(bootstrap(), MethodHandles.lookup(), "", callType1()), null);
            } catch (LinkageError err) {
                linked = IndyLinkage.keep(14, null, err);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot.
     */
    private static final class IndyLinkage {
        /**
         * Fifteen slots: 0 and 2 through 14 for the linkedString helpers, and 1 for the shared
         * bootstrap handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(15);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when threads race, all of them read
            // back the single winning entry.
            cells.compareAndSet(slot, null, new IndyLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link never yields a null value.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and returns its result only if that
         * result is a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // A non-CallSite result, or a null one, fails here before the cast below can be
                // reached.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap handle of at least two parameters with Lookup first. It passes the
         * bootstrap's result through an identity handle of class args[2], which converts or checks
         * it against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the error
            // subtype, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause if there is one, else the exception
            // itself.
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkedString helpers' catch
         * blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

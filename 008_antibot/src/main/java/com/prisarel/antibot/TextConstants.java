/*
 * Provides text helpers: progress and colored bars, joining, capitalizing, case-insensitive
 * replacing, placeholder templates and decimal formatting. Every fixed piece of text, such as bar
 * prefixes, separators, format patterns and error message parts, is fetched at run time through a
 * stringSite method. Each such method lazily links a MutableCallSite through bootstrap and then
 * calls the static method a with an index and a key. a decrypts a Base64 entry of encryptedStrings
 * with a Cipher and caches the text per index in formattedStringCache. The static initializer must
 * set the numeric fields and allocate both string arrays before it builds formatCache and
 * decimalFormat, because those builds already call the stringSite methods.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextConstants {
    static int formatIndexBase;
    static int barLimit4;
    static int barPrefixId;
    static int decimalPatternId;
    static int joinSeparatorId;
    static long progressSuffixKeyB;
    static int barLimit3;
    static long joinSeparatorKey;
    static long decimalPatternKeyA;
    static int joinSeparatorMask;
    static int barColor4;
    static long fractionKeyB;
    static long fractionKeyA;
    static int indexErrorId;
    static long hexPrefixKeyA;
    static int cacheSize;
    static int progressPrefixId;
    static int barColor2;
    /**
     * Holds pre-built formats for a small range of decimal place counts. Slot k holds the format
     * for k plus formatStartOffset places, and formatDecimal reads it back by subtracting
     * formatIndexBase.
     */
    static final DecimalFormat[] formatCache;
    static int barLimit2;
    static long defaultSymbolKey;
    static int defaultAmount;
    static int encryptedStringCount;
    static int defaultSymbolMask;
    static int indexErrorMask;
    static long indexErrorKey;
    static long cipherSeed;
    static long positionErrorKey;
    static int emptyRepeatMask;
    static int emptyRepeatId;
    static int sourceErrorId;
    static int replaceStartIndex;
    /**
     * Holds decrypted text per index, filled lazily by a. A null slot means that index has not
     * been decrypted yet.
     */
    static String[] formattedStringCache;
    static int cachedFormatCount;
    static int placeholderEnd;
    static int defaultSymbolId;
    static long emptyRepeatKey;
    /**
     * Holds Base64 cipher text per index. initEncryptedStrings fills it once, and a reads each
     * entry the first time that index is requested.
     */
    static String[] encryptedStrings;
    static int placeholderOffset;
    static int noMatchIndex;
    static long sourceErrorKeyA;
    static long barSeparatorKey;
    static int barSeparatorId;
    static int repeatStartIndex;
    /**
     * Shared formatter behind formatDouble and formatLong, built once from the pattern that
     * stringSite0 returns.
     */
    static final DecimalFormat decimalFormat;
    static int fractionPatternId;
    static long barPrefixKey;
    static int barColor1;
    static double barRatio;
    static int joinStartIndex;
    static int positionErrorId;
    static int barSeparatorMask;
    static long formatPrefixKeyA;
    static int formatStartIndex;
    static int capitalizeIndex;
    static int joinCountOffset;
    static int formatPrefixId = Integer.reverse(0);
    static int placeholderLoopStart;
    static int placeholderMarker;
    static int placeholderMinLength;
    static long progressPrefixKey;
    static int barLimit1;
    static long sourceErrorKeyB;
    static int capitalizeTargetIndex;
    static int barColor3;
    static int placeholderScanOffset;
    static long decimalPatternKeyB;
    static int progressSuffixId;
    static long hexPrefixKeyB;
    static int formatStartOffset;
    static long progressSuffixKeyA;
    static long formatPrefixKeyB;
    static int barColor5;
    static int hexPrefixId;

    public static String buildProgress(double value, double total, int amount, String background) {
        // The filled part gets progress copies of background and the rest gets amount minus
        // progress, so the two parts add up to amount copies when 0 <= value <= total. Example:
        // value 3, total 10, amount 20 gives (int)(60 / 10) = 6 copies, then 14 after the suffix.
        // The cast truncates toward zero. If value exceeds total, the second count is negative and
        // repeatString returns its empty-repeat text.
        int progress = (int) (value * amount / total);
        return stringSite9(progressPrefixId, progressPrefixKey) + repeatString(background, progress) + stringSite10(progressSuffixId, progressSuffixKeyA ^ progressSuffixKeyB) + repeatString(background, amount - progress);
    }

    public static String capitalize(String str) {
        // An empty string is returned as it is, which also keeps the array access below from
        // failing. Otherwise the char at capitalizeIndex is uppercased with
        // Character.toUpperCase(char) and written to capitalizeTargetIndex of a copy, so the input
        // itself is not changed and only one UTF-16 char is handled.
        if (!str.isEmpty()) {
            char[] cArray = str.toCharArray();
            cArray[capitalizeTargetIndex] = Character.toUpperCase(cArray[capitalizeIndex]);
            return new String(cArray);
        }
        return str;
    }

    public static String buildDefaultProgress(double value, double total) {
        // Uses defaultAmount segments and the symbol text from stringSite13; the mask is applied
        // to the id before it is passed on as the index.
        return buildProgress(value, total, defaultAmount, stringSite13(defaultSymbolId & defaultSymbolMask, defaultSymbolKey));
    }

    static DecimalFormat createFormat(int decimalPlaces) {
        // The pattern is the prefix from stringSite11 followed by the piece from stringSite12
        // repeated decimalPlaces times, so a count of zero or less gives the prefix alone. English
        // symbols keep the decimal separator a dot whatever the default locale is.
        return new DecimalFormat(stringSite11(formatPrefixId, formatPrefixKeyA ^ formatPrefixKeyB) + repeatString(stringSite12(fractionPatternId, fractionKeyA ^ fractionKeyB), decimalPlaces), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static String hexLabel(int value) {
        // Integer.toHexString treats negative values as unsigned, so -1 gives FFFFFFFF after the
        // prefix. Uppercasing with Locale.ENGLISH avoids locale-specific case rules.
        return stringSite8(hexPrefixId, hexPrefixKeyA ^ hexPrefixKeyB) + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    public static String join(String ... values) {
        StringBuilder joined = new StringBuilder();
        for (int i = joinStartIndex; i < values.length; ++i) {
            joined.append(values[i]);
            // The separator is appended after each element except the one whose index equals
            // values.length minus joinCountOffset. No arguments yield an empty string, and a null
            // element is appended as the text null by StringBuilder.
            if (i != values.length - joinCountOffset) {
                joined.append(stringSite7(joinSeparatorId & joinSeparatorMask, joinSeparatorKey));
            }
        }
        return joined.toString();
    }

    public static String formatDouble(double value) {
        // Goes through the shared decimalFormat, so rounding and grouping follow the pattern from
        // stringSite0.
        return decimalFormat.format(value);
    }

    public static String replaceIgnoreCase(String str, String original, String replacement) {
        // Matching is done on lowercase copies while edits go to a builder holding the original
        // text, so unmatched parts keep their case. Example: str "AbcABC", original "abc",
        // replacement "x" matches at 0 and 3. The first edit gives "xABC" and shift becomes -2, so
        // the second match edits builder positions 1 to 4, giving "xx".
        String strLower = str.toLowerCase();
        String originalLower = original.toLowerCase();
        int index = replaceStartIndex;
        int shift = 0;
        StringBuilder builder = new StringBuilder(str);
        while ((index = strLower.indexOf(originalLower, index)) != noMatchIndex) {
            builder.replace(index + shift, index + shift + originalLower.length(), replacement);
            // keeps positions found in the lowercase copy aligned with the edited builder
            shift += replacement.length() - originalLower.length();
            // Advancing by the match length makes matches non-overlapping; for example "aaa"
            // searched for "aa" matches only once, at 0.
            index += Math.max(originalLower.length(), 1);
        }
        return builder.toString();
    }

    public static String formatTemplate(String str, Object ... args) {
        // With null or empty args the template is returned untouched, even if it contains
        // placeholders.
        if (args != null && args.length > 0) {
            int length = str.length();
            StringBuilder result = new StringBuilder(length);
            outer:
            for (int position = placeholderLoopStart; position < length; ++position) {
                char currentChar = str.charAt(position);
                literal: {
                    // A placeholder starts at placeholderMarker, and the chars after it are
                    // scanned until placeholderEnd. Every char in between must pass
                    // StringCipher2.isMarkerChar; otherwise the marker is copied literally and
                    // scanning resumes at the next char.
                    if (currentChar == placeholderMarker) {
                        for (int end = position + placeholderScanOffset; end < length; ++end) {
                            char scanned = str.charAt(end);
                            if (scanned == placeholderEnd) {
                                // Spans shorter than placeholderMinLength, measured from the
                                // marker to the closing char, are copied literally.
                                if (end - position >= placeholderMinLength) {
                                    String numberStr = str.substring(position + placeholderOffset, end);
                                    // parseInteger returns null for text it cannot read. That case
                                    // fails the whole call with an IllegalArgumentException naming
                                    // the text, the template and the marker position, rather than
                                    // copying it.
                                    Integer index = StringCipher2.parseInteger(numberStr);
                                    if (index == null) {
                                        throw new IllegalArgumentException(stringSite4(indexErrorId & indexErrorMask, indexErrorKey) + numberStr + stringSite5(sourceErrorId, sourceErrorKeyA ^ sourceErrorKeyB) + str + stringSite6(positionErrorId, positionErrorKey) + position);
                                    }
                                    // An index past the last argument leaves the placeholder in
                                    // place as plain text.
                                    if (index.intValue() < args.length) {
                                        result.append(args[index.intValue()]);
                                        // Sets position to end; the loop increment then steps past
                                        // the closing char, so scanning resumes right after the
                                        // placeholder.
                                        position += end - position;
                                        continue outer;
                                    }
                                }
                                break literal;
                            }
                            if (!StringCipher2.isMarkerChar(scanned)) {
                                break literal;
                            }
                        }
                        // unterminated placeholder: the rest is copied as it is
                        result.append(str.substring(position));
                        break outer;
                    }
                }
                // Reached for ordinary chars and for every rejected placeholder. Only the marker
                // itself is copied here, and the chars after it follow on later iterations.
                result.append(currentChar);
            }
            return result.toString();
        }
        return str;
    }

    public static String formatLong(long value) {
        // Uses the long overload of DecimalFormat.format, so large longs are not converted to
        // double first and keep all their digits.
        return decimalFormat.format(value);
    }

    public static String repeatString(String str, int repeats) {
        // A count of zero or less returns the stringSite3 text without building anything.
        if (repeats <= 0) return stringSite3(emptyRepeatId & emptyRepeatMask, emptyRepeatKey);
        int strLength = str.length();
        // Result slots are filled by cycling through the source chars with i modulo strLength; for
        // example "ab" repeated 3 times gives "ababab". An empty source gives a zero-length
        // result, so neither the loop nor the modulo ever runs.
        char[] result = new char[strLength * repeats];
        char[] sChars = str.toCharArray();
        for (int i = repeatStartIndex; i < result.length; ++i) {
            result[i] = sChars[i % strLength];
        }
        return new String(result);
    }

    public static String formatDecimal(double value, int decimalPlaces) {
        // A count from formatIndexBase up to below formatCache.length uses the cached format at
        // decimalPlaces minus formatIndexBase. Any other count builds a new DecimalFormat through
        // createFormat on each call.
        return (decimalPlaces < formatIndexBase || formatCache.length <= decimalPlaces ? createFormat(decimalPlaces) : formatCache[decimalPlaces - formatIndexBase]).format(value);
    }

    public static String buildBar(double value, double total, int amount, String background) {
        // color is value scaled by barRatio over total, then truncated. The limits are tested in
        // order, so the first limit not below color picks its color, and anything above barLimit4
        // gets barColor5.
        int color = (int) (value * barRatio / total);
        int colorPrefix = color <= barLimit1 ? barColor1 : color <= barLimit2 ? barColor2 : color <= barLimit3 ? barColor3 : color <= barLimit4 ? barColor4 : barColor5;
        int progress = (int) (value * amount / total);
        // The chosen color code is appended as a single char right after the prefix text. progress
        // and the remaining count work as in buildProgress.
        return stringSite1(barPrefixId, barPrefixKey) + (char) colorPrefix + repeatString(background, progress) + stringSite2(barSeparatorId & barSeparatorMask, barSeparatorKey) + repeatString(background, amount - progress);
    }

    /**
     * Invoked through bootstrapHandle by CallSiteLinkage.site for each stringSite method; mt is
     * the (int, long) String type from stringSiteType, and asType adapts the target to it.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // binds the site to the string decryptor, which is found by its name "a"
            return new MutableCallSite(lookup.findStatic(TextConstants.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte)25, 65), TextConstants.class.getClassLoader())).asType(mt));
        }
        catch (Exception e) {
            // Lookup or type failures become a RuntimeException naming the requested name and
            // type. CallSiteLinkage.site then wraps that in a BootstrapMethodError.
            throw new RuntimeException(Decoder11.decrypt("", (byte)25, 66) + name + ChainDecoder.unscramble("", (byte)25, 67) + mt.toString(), e);
        }
    }

    static {
        // All ids, masks, keys, indexes and bar limits are computed here before anything below
        // reads them. Each key pair is combined with XOR where it is used, as in formatPrefixKeyA
        // ^ formatPrefixKeyB.
        formatPrefixKeyA = Long.reverse(-546524190025244134L);
        formatPrefixKeyB = Long.reverse(-4899916394579099648L);
        fractionPatternId = Integer.reverse(Integer.MIN_VALUE);
        fractionKeyA = Long.reverse(-546524190025244134L);
        fractionKeyB = Long.reverse(-4899916394579099648L);
        formatStartIndex = (0 >>> 58 | 0 << -58) & ~0;
        // formatStartOffset and formatIndexBase, set further down, come from the same expression.
        // That keeps createFormats and formatDecimal agreeing on which count each cache slot
        // holds.
        formatStartOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalizeTargetIndex = Integer.reverse(0);
        capitalizeIndex = (0 >>> 58 | 0 << ~58 + 1) & ~0;
        placeholderLoopStart = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        placeholderMarker = Integer.reverse(-570425344);
        placeholderScanOffset = (512 >>> 9 | 512 << ~9 + 1) & ~0;
        placeholderEnd = 524288000 >>> 246 | 524288000 << -246;
        placeholderMinLength = (16 >>> 131 | 16 << ~131 + 1) & ~0;
        placeholderOffset = 8388608 >>> 247 | 8388608 << ~247 + 1;
        indexErrorId = Integer.reverse(1073741824);
        indexErrorMask = Integer.reverse(-1);
        indexErrorKey = Long.reverse(4929852956857279002L);
        sourceErrorId = 24576 >>> 205 | 24576 << -205;
        sourceErrorKeyA = Long.reverse(-546524190025244134L);
        sourceErrorKeyB = Long.reverse(-4899916394579099648L);
        positionErrorId = Integer.reverse(536870912);
        positionErrorKey = Long.reverse(4929852956857279002L);
        hexPrefixId = (2560 >>> 41 | 2560 << -41) & ~0;
        hexPrefixKeyA = Long.reverse(-546524190025244134L);
        hexPrefixKeyB = Long.reverse(-4899916394579099648L);
        emptyRepeatId = 24 >>> 66 | 24 << -66;
        emptyRepeatMask = (-1 >>> 187 | -1 << ~187 + 1) & ~0;
        emptyRepeatKey = Long.reverse(4929852956857279002L);
        repeatStartIndex = 0 >>> 238 | 0 << ~238 + 1;
        replaceStartIndex = 0 >>> 20 | 0 << -20;
        noMatchIndex = Integer.reverse(-1);
        joinStartIndex = (0 >>> 170 | 0 << ~170 + 1) & ~0;
        joinCountOffset = Integer.reverse(Integer.MIN_VALUE);
        joinSeparatorId = Integer.reverse(-536870912);
        joinSeparatorMask = (-1 >>> 183 | -1 << -183) & ~0;
        joinSeparatorKey = Long.reverse(4929852956857279002L);
        formatIndexBase = Integer.reverse(Integer.MIN_VALUE);
        defaultAmount = Integer.reverse(671088640);
        defaultSymbolId = (16 >>> 129 | 16 << -129) & ~0;
        defaultSymbolMask = Integer.reverse(-1);
        defaultSymbolKey = Long.reverse(4929852956857279002L);
        progressPrefixId = (2359296 >>> 178 | 2359296 << -178) & ~0;
        progressPrefixKey = Long.reverse(4929852956857279002L);
        progressSuffixId = (20 >>> 193 | 20 << -193) & ~0;
        progressSuffixKeyA = Long.reverse(-546524190025244134L);
        progressSuffixKeyB = Long.reverse(-4899916394579099648L);
        barRatio = Double.longBitsToDouble(Long.reverse(39426L));
        barLimit1 = Integer.reverse(671088640);
        barColor1 = 6208 >>> 230 | 6208 << -230;
        barLimit2 = Integer.reverse(335544320);
        barColor2 = 6400 >>> 167 | 6400 << ~167 + 1;
        barLimit3 = Integer.reverse(1006632960);
        barColor3 = (7077888 >>> 81 | 7077888 << -81) & ~0;
        barLimit4 = (20971520 >>> 210 | 20971520 << ~210 + 1) & ~0;
        barColor4 = 202752 >>> 11 | 202752 << ~11 + 1;
        barColor5 = Integer.reverse(738197504);
        barPrefixId = Integer.reverse(-805306368);
        barPrefixKey = Long.reverse(4929852956857279002L);
        barSeparatorId = Integer.reverse(805306368);
        barSeparatorMask = Integer.reverse(-1);
        barSeparatorKey = Long.reverse(4929852956857279002L);
        cacheSize = 57344 >>> 108 | 57344 << ~108 + 1;
        encryptedStringCount = Integer.reverse(1879048192);
        cachedFormatCount = Integer.reverse(-1610612736);
        decimalPatternId = Integer.reverse(-1342177280);
        decimalPatternKeyA = Long.reverse(-546524190025244134L);
        decimalPatternKeyB = Long.reverse(-4899916394579099648L);
        // Both arrays must exist before the calls below: createFormats and the decimalFormat
        // pattern reach a through the stringSite methods, and a reads encryptedStrings and writes
        // formattedStringCache.
        formattedStringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // The cipher texts must be filled in before the first decryption, which happens inside
        // createFormats on the next line.
        initEncryptedStrings();
        formatCache = createFormats(cachedFormatCount);
        decimalFormat = new DecimalFormat(stringSite0(decimalPatternId, decimalPatternKeyA ^ decimalPatternKeyB));
    }

    private static DecimalFormat[] createFormats(int amount) {
        DecimalFormat[] formats = new DecimalFormat[amount];
        // Slot i gets the format for i + formatStartOffset decimal places. Slots below
        // formatStartIndex stay null.
        for (int i = formatStartIndex; i < amount; ++i) {
            formats[i] = createFormat(i + formatStartOffset);
        }
        return formats;
    }

    static void initEncryptedStrings() {
        try {
            cipherSeed = 6360426314181793311L;
            // The 64-bit key is the fixed seed XORed with a constant; the same constant is also
            // used in a.
            long key = cipherSeed ^ 0xCA23AE4AA39E8D6CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The key is split big-endian into eight bytes: byte 0 is the top eight bits, and byte
            // i comes from shifting left by i*8 and then right by 56. For example,
            // 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKey, ivParameterSpec);
            // stages is 1, so the loop runs once with stage 0, and that case fills slots 0 to 13.
            int stages = 1;
            for (int stage = 0; stage < stages; ++stage) {
                switch (stage) {
                    case 0: {
                        TextConstants.encryptedStrings[0] = MessageDecoderF.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[1] = ChatStrings.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[2] = ErrorStrings.reveal("", (byte)124, 68);
                        TextConstants.encryptedStrings[3] = Decoder4.decode("", (byte)124, 65);
                        TextConstants.encryptedStrings[4] = CountDecoder.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[5] = CipherFailureFactory.reveal("", (byte)124, 68);
                        TextConstants.encryptedStrings[6] = Decoder6.decode("", (byte)124, 65);
                        TextConstants.encryptedStrings[7] = StringDecoder10.restore("", (byte)124, 70);
                        TextConstants.encryptedStrings[8] = Decoder2.decrypt("", (byte)124, 66);
                        TextConstants.encryptedStrings[9] = Decryptor.decode("", (byte)124, 65);
                        TextConstants.encryptedStrings[10] = Decoder6.restore("", (byte)124, 70);
                        TextConstants.encryptedStrings[11] = Decoder15.decrypt("", (byte)124, 66);
                        TextConstants.encryptedStrings[12] = StringDecoder1.decode("", (byte)124, 65);
                        TextConstants.encryptedStrings[13] = StringDecoder1.decrypt("", (byte)124, 66);
                        break;
                    }
                    case 1: {
                        TextConstants.encryptedStrings[0] = Decoder10.reveal("", (byte)124, 68);
                        TextConstants.encryptedStrings[1] = Decoder3.unmask("", (byte)124, 69);
                        TextConstants.encryptedStrings[2] = CipherMessageDecoder.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[3] = ChatStrings.unmask("", (byte)124, 69);
                        TextConstants.encryptedStrings[4] = Decoder11.decrypt("", (byte)124, 66);
                        TextConstants.encryptedStrings[5] = Decryptor.restore("", (byte)124, 70);
                        TextConstants.encryptedStrings[6] = MessageDecoderE.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[7] = Decoder5.restore("", (byte)124, 70);
                        TextConstants.encryptedStrings[8] = CodeDecoder.decrypt("", (byte)124, 66);
                        TextConstants.encryptedStrings[9] = StringDecoder7.restore("", (byte)124, 70);
                        TextConstants.encryptedStrings[10] = MessageDecoderH.decrypt("", (byte)124, 66);
                        TextConstants.encryptedStrings[11] = Decoder15.unscramble("", (byte)124, 67);
                        TextConstants.encryptedStrings[12] = Decoder5.reveal("", (byte)124, 68);
                        TextConstants.encryptedStrings[13] = Decoder12.restore("", (byte)124, 70);
                        break;
                    }
                    case 2: {
                        TextConstants.encryptedStrings[0] = CipherFailureFactory.decode("", (byte)124, 65);
                        break;
                    }
                    case 4: {
                        TextConstants.encryptedStrings[0] = Decoder6.reveal("", (byte)124, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer through rethrow
            // unchanged. Class loading then fails, and the JVM wraps any non-Error in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Every linked call site ends here. Only the first request for an index decrypts; later
     * requests return the cached text and ignore seed, so the key for an index has to be right on
     * first use. The key is seed XOR 61 XOR the same constant as in initEncryptedStrings, and it
     * is split into DESKeySpec bytes the same way.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 61L ^ 0xCA23AE4AA39E8D6CL;
        if (formattedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a fixed message.
                throw new RuntimeException(CipherFailureFactory.decrypt("", (byte)104, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            // Base64 decoding, decryption and UTF-8 decoding happen in one step. A wrong key or
            // bad padding throws out of a before the slot is set, so the next request for that
            // index tries again.
            formattedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return formattedStringCache[index];
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without being declared. The declared
     * RuntimeException return lets callers write throw rethrow(x), so the compiler treats that
     * path as ending, although the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of CallSiteLinkage.cells holds this site's link, and the site supplies the
     * decimalFormat pattern. The first call links it and stores either the call site or the
     * LinkageError, and compareAndSet makes the first stored result win if threads race. Later
     * calls reuse the stored link, and a stored error is thrown again each time.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            // invokeExact needs the static types (int, long)String to match the target exactly.
            // CallSiteLinkage.site has already checked the target type, and the String cast is
            // part of that signature.
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            // Throwables from the target, including checked ones from a, pass up unchanged through
            // pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in slot 1 and shared by all stringSite methods. A ReflectiveOperationException from
     * the lookup is turned into the matching LinkageError by failure, and that error is stored and
     * rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextConstants.class, "", TextConstants.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Builds the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        Class<Object> returnType = Object.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Builds the (int, long) String type that every stringSite call uses and that site compares
     * the linked target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        Class<String> returnType = String.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Links like stringSite0 but is stored in slot 2; supplies the text placed before the color
     * char in buildBar.
     */
    private static String stringSite1(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 3; supplies the text between the filled and empty segments of buildBar.
     */
    private static String stringSite2(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 4; supplies the result of repeatString for counts of zero or less.
     */
    private static String stringSite3(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 5; supplies the first part of the formatTemplate error message, placed before
     * the unreadable placeholder text.
     */
    private static String stringSite4(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 6; supplies the part of the formatTemplate error message placed between the
     * placeholder text and the template.
     */
    private static String stringSite5(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 7; supplies the part of the formatTemplate error message placed before the
     * marker position.
     */
    private static String stringSite6(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 8; supplies the separator that join puts between elements.
     */
    private static String stringSite7(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 9; supplies the text that hexLabel puts before the hex digits.
     */
    private static String stringSite8(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 10; supplies the text before the filled segment in buildProgress.
     */
    private static String stringSite9(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 11; supplies the text between the two segments in buildProgress.
     */
    private static String stringSite10(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 12; supplies the leading part of every createFormat pattern.
     */
    private static String stringSite11(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 13; supplies the piece that createFormat repeats once per decimal place.
     */
    private static String stringSite12(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stored in slot 14, the last of the 15 cells; supplies the background symbol used by
     * buildDefaultProgress.
     */
    private static String stringSite13(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(TextConstants.bootstrapHandle(), MethodHandles.lookup(), "", TextConstants.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds the outcome of one link attempt, either a value or the LinkageError it raised. keep
     * writes a cell only while it is still null, so a stored entry is not replaced.
     */
    private static final class CallSiteLinkage {
        /**
         * One cell per stringSite method plus one for the bootstrap handle: 0 for stringSite0, 1
         * for the handle, and 2 to 14 for stringSite1 to stringSite13.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first entry stored at an index sticks. A thread that loses the race gets
            // the winner's entry back, so all callers share the same call site or error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed link is not retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args are the lookup, the name and the type, in the order bootstrap takes them. The
         * result must be a CallSite whose target type equals the requested type in args[2], or an
         * error is raised before any invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error error) {
                // Errors keep their type. Any other throwable, including the RuntimeException from
                // bootstrap, is wrapped in BootstrapMethodError, a LinkageError, so the stringSite
                // catch blocks store it.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the handle takes at least two parameters with a Lookup first, then calls it.
         * The result passes through an identity handle of the class in args[2], which throws
         * ClassCastException if the value does not fit that type; any non-Error failure becomes a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(args);
                Class<?> type = (Class<?>)args[2];
                return MethodHandles.identity(type).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned unchanged.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // Starts from IncompatibleClassChangeError and swaps it for the error matching each of
            // the three specific reflective exceptions. Those exception types are unrelated, so at
            // most one swap applies.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Uses the same unchecked-cast rethrow as rethrow, so the stringSite methods can throw any
         * throwable on without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

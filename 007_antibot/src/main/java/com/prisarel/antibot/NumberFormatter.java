/*
 * Provides static text and number formatting: capitalizing, splitting and joining words, filling
 * indexed placeholders, repeating strings, case-insensitive replacement, fixed-decimal and default
 * number formats, hex labels and text progress bars. Each constant string these methods need comes
 * from a small helper that calls linkedString with a fixed cell number, and linkedString invokes a
 * lazily linked call site kept in Linkage.cells. The linked target takes an (int, long) pair. a()
 * shows how a table entry is handled: it decodes Base64 text, decrypts it with a DES key derived
 * from the long, and caches the result per index. The static initializer must allocate both string
 * arrays and call loadStrings before it builds formatCache and defaultFormat, because building
 * those formats already fetches table strings.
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

public class NumberFormatter {

    /**
     * Fields named ...Index, ...Key and ...Mask form groups, and each group feeds one string
     * helper as its (int, long) arguments, with the key xored with the mask where a mask exists.
     * The remaining ints are loop starts, offsets and thresholds. Only fixedPrefixIndex is set in
     * its declaration; the static block sets all the others.
     */
    private static int fixedPrefixIndex = 0 >>> 233 | 0 << ~233 + 1;
    private static long fixedPrefixKey;
    private static long fixedPrefixMask;
    private static int fixedDigitIndex;
    private static long fixedDigitKey;
    private static long fixedDigitMask;
    private static int formatStart;
    private static int precisionOffset;
    private static int capitalizeTarget;
    private static int capitalizeSource;
    private static int splitPatternIndex;
    private static long splitPatternKey;
    private static long splitPatternMask;
    private static int wordStart;
    private static int joinDelimiterIndex;
    private static long joinDelimiterKey;
    private static int templateStart;
    private static int placeholderOpen;
    private static int scanOffset;
    private static int placeholderClose;
    private static int minPlaceholderSpan;
    private static int indexOffset;
    private static int errorStartIndex;
    private static long errorStartKey;
    private static int errorTemplateIndex;
    private static int errorTemplateMask;
    private static long errorTemplateKey;
    private static int errorPositionIndex;
    private static long errorPositionKey;
    private static long errorPositionMask;
    private static int hexPrefixIndex;
    private static long hexPrefixKey;
    private static long hexPrefixMask;
    private static int emptyStringIndex;
    private static long emptyStringKey;
    private static long emptyStringMask;
    private static int repeatStart;
    private static int replaceStart;
    private static int notFound;
    private static int joinStart;
    private static int lastOffset;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int cacheOffset;
    private static int defaultBarLength;
    private static int barSymbolIndex;
    private static long barSymbolKey;
    private static int barPrefixIndex;
    private static int barPrefixMask;
    private static long barPrefixKey;
    private static int barSeparatorIndex;
    private static long barSeparatorKey;
    private static long barSeparatorMask;
    /**
     * renderTieredBar multiplies value/total by percentScale, then compares the result against the
     * four threshold fields in order, each paired with the color field after it; colorAboveEighty
     * covers anything past the last threshold.
     */
    private static double percentScale;
    private static int twentyPercent;
    private static int colorAtTwenty;
    private static int fortyPercent;
    private static int colorAtForty;
    private static int sixtyPercent;
    private static int colorAtSixty;
    private static int eightyPercent;
    private static int colorAtEighty;
    private static int colorAboveEighty;
    private static int tieredPrefixIndex;
    private static long tieredPrefixKey;
    private static long tieredPrefixMask;
    private static int tieredSeparatorIndex;
    private static long tieredSeparatorKey;
    private static long tieredSeparatorMask;
    /**
     * Set the lengths of decryptedStrings and encryptedStrings, so any index passed to a() must be
     * below both.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int cachedFormatCount;
    private static int defaultPatternIndex;
    private static long defaultPatternKey;
    private static long defaultPatternMask;
    /**
     * decryptedStrings holds plain text for each slot of encryptedStrings, which holds Base64
     * text; a null slot in decryptedStrings means that entry has not been decrypted yet.
     */
    private static long stringTableKey;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Built once during class initialization and never replaced; formatFixed only reads from it.
     */
    private static final DecimalFormat[] formatCache;
    private static final DecimalFormat defaultFormat;

    static {
        // Each value is computed at class load from bit reversals and shifts; take the values from
        // these expressions, not from the field names.
        fixedPrefixKey = Long.reverse(2311119624848052293L);
        fixedPrefixMask = Long.reverse(5620492334958379008L);
        fixedDigitIndex = Integer.reverse(Integer.MIN_VALUE);
        fixedDigitKey = Long.reverse(2311119624848052293L);
        fixedDigitMask = Long.reverse(5620492334958379008L);
        formatStart = 0 >>> 85 | 0 << ~85 + 1;
        precisionOffset = (8192 >>> 13 | 8192 << -13) & ~0;
        capitalizeTarget = Integer.reverse(0);
        capitalizeSource = Integer.reverse(0);
        splitPatternIndex = (8388608 >>> 182 | 8388608 << -182) & ~0;
        splitPatternKey = Long.reverse(2311119624848052293L);
        splitPatternMask = Long.reverse(5620492334958379008L);
        wordStart = (0 >>> 206 | 0 << ~206 + 1) & ~0;
        joinDelimiterIndex = Integer.reverse(-1073741824);
        joinDelimiterKey = Long.reverse(7931611959806431301L);
        templateStart = 0 >>> 101 | 0 << ~101 + 1;
        placeholderOpen = Integer.reverse(-570425344);
        scanOffset = Integer.reverse(Integer.MIN_VALUE);
        placeholderClose = Integer.reverse(-1107296256);
        minPlaceholderSpan = (4096 >>> 171 | 4096 << ~171 + 1) & ~0;
        indexOffset = 32 >>> 229 | 32 << -229;
        errorStartIndex = Integer.reverse(536870912);
        errorStartKey = Long.reverse(7931611959806431301L);
        errorTemplateIndex = (20971520 >>> 22 | 20971520 << ~22 + 1) & ~0;
        errorTemplateMask = Integer.reverse(-1);
        errorTemplateKey = Long.reverse(7931611959806431301L);
        errorPositionIndex = (201326592 >>> 121 | 201326592 << -121) & ~0;
        errorPositionKey = Long.reverse(2311119624848052293L);
        errorPositionMask = Long.reverse(5620492334958379008L);
        hexPrefixIndex = Integer.reverse(-536870912);
        hexPrefixKey = Long.reverse(2311119624848052293L);
        hexPrefixMask = Long.reverse(5620492334958379008L);
        emptyStringIndex = Integer.reverse(268435456);
        emptyStringKey = Long.reverse(2311119624848052293L);
        emptyStringMask = Long.reverse(5620492334958379008L);
        repeatStart = Integer.reverse(0);
        replaceStart = Integer.reverse(0);
        notFound = -1 >>> 163 | -1 << ~163 + 1;
        joinStart = 0 >>> 75 | 0 << -75;
        lastOffset = 131072 >>> 49 | 131072 << ~49 + 1;
        separatorIndex = 1073741826 >>> 158 | 1073741826 << -158;
        separatorKey = Long.reverse(2311119624848052293L);
        separatorMask = Long.reverse(5620492334958379008L);
        cacheOffset = Integer.reverse(Integer.MIN_VALUE);
        defaultBarLength = 83886080 >>> 86 | 83886080 << -86;
        barSymbolIndex = -2147483646 >>> 254 | -2147483646 << ~254 + 1;
        barSymbolKey = Long.reverse(7931611959806431301L);
        barPrefixIndex = 352 >>> 69 | 352 << -69;
        barPrefixMask = (-1 >>> 159 | -1 << -159) & ~0;
        barPrefixKey = Long.reverse(7931611959806431301L);
        barSeparatorIndex = 3072 >>> 104 | 3072 << ~104 + 1;
        barSeparatorKey = Long.reverse(2311119624848052293L);
        barSeparatorMask = Long.reverse(5620492334958379008L);
        percentScale = Double.longBitsToDouble(Long.reverse(39426L));
        twentyPercent = 655360 >>> 239 | 655360 << ~239 + 1;
        colorAtTwenty = Integer.reverse(-2046820352);
        fortyPercent = (80 >>> 65 | 80 << -65) & ~0;
        colorAtForty = (3276800 >>> 48 | 3276800 << -48) & ~0;
        sixtyPercent = Integer.reverse(1006632960);
        colorAtSixty = (905969664 >>> 120 | 905969664 << ~120 + 1) & ~0;
        eightyPercent = (671088640 >>> 23 | 671088640 << -23) & ~0;
        colorAtEighty = Integer.reverse(-973078528);
        colorAboveEighty = (54525952 >>> 20 | 54525952 << -20) & ~0;
        tieredPrefixIndex = Integer.reverse(-1342177280);
        tieredPrefixKey = Long.reverse(2311119624848052293L);
        tieredPrefixMask = Long.reverse(5620492334958379008L);
        tieredSeparatorIndex = 56 >>> 194 | 56 << -194;
        tieredSeparatorKey = Long.reverse(2311119624848052293L);
        tieredSeparatorMask = Long.reverse(5620492334958379008L);
        decryptedCount = 65536 >>> 172 | 65536 << -172;
        encryptedCount = 16 >>> 96 | 16 << ~96 + 1;
        cachedFormatCount = Integer.reverse(-1610612736);
        defaultPatternIndex = Integer.reverse(-268435456);
        defaultPatternKey = Long.reverse(2311119624848052293L);
        defaultPatternMask = Long.reverse(5620492334958379008L);
        // Order matters here: the arrays must exist before loadStrings writes them, and
        // createFormats and defaultPattern call string helpers that read entries loadStrings has
        // filled.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
        // cachedFormatCount sets how many precisions are prebuilt; formatFixed builds a new format
        // for any count at or past the cache length.
        formatCache = createFormats(cachedFormatCount);
        defaultFormat = new DecimalFormat(defaultPattern(defaultPatternIndex, defaultPatternKey ^ defaultPatternMask));
    }

    /**
     * Slot i holds a format with i + precisionOffset decimal places, so a slot index and its
     * precision differ by precisionOffset.
     */
    private static DecimalFormat[] createFormats(int count) {
        DecimalFormat[] formats = new DecimalFormat[count];
        for (int i = formatStart; i < count; i++) {
            formats[i] = createFormat(i + precisionOffset);
        }

        return formats;
    }

    /**
     * Copies the chars and writes an uppercased copy of the char at capitalizeSource into
     * capitalizeTarget; every other char is left unchanged.
     */
    public static String capitalize(String str) {
        // An empty string has no char to index, so it is returned before toCharArray would give an
        // empty array.
        if (str.isEmpty()) {
            return str;
        }

        char[] chars = str.toCharArray();
        chars[capitalizeTarget] = Character.toUpperCase(chars[capitalizeSource]);
        return new String(chars);
    }

    /**
     * Draws a filled run and an empty run of symbol, which together are maxBars symbols long
     * whenever 0 <= value <= total.
     */
    public static String renderBar(double value, double total, int maxBars, String symbol) {
        // The count is truncated toward zero: value 1, total 3, maxBars 10 gives 10/3 = 3.33, so 3
        // filled and 7 empty. If value exceeds total, the empty count turns negative and repeat
        // returns the empty-string entry. If total is zero, the double division gives infinity or
        // NaN, which the cast turns into Integer.MAX_VALUE or 0.
        int progressBars = (int) (value * maxBars / total);

        return barPrefix(barPrefixIndex & barPrefixMask, barPrefixKey) + repeat(symbol, progressBars) +
                barSeparator(barSeparatorIndex, barSeparatorKey ^ barSeparatorMask) + repeat(symbol, maxBars - progressBars);
    }

    // links each call site to the string decryptor, looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class from the spelled name and the decoded
            // descriptor, then adapts it with asType to the requested type. Linkage.site rejects
            // the result unless that type is exactly (int, long)String.
            return new MutableCallSite(lookup.findStatic(NumberFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 78, 70), NumberFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException carrying the site name and type.
            // Linkage.site then wraps it in a BootstrapMethodError, which linkedString caches, so
            // later calls on that cell throw the same error.
            throw new RuntimeException(ErrorTextDecoder.decipher("",
                    (byte) 78, 67) + name + MessageDecoder.decode("", (byte) 78, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Splits on the pattern from wordSplitPattern, capitalizes each word from wordStart on, and
     * joins the words back with wordJoiner.
     */
    public static String capitalizeWords(String str) {
        if (str.isEmpty()) {
            return str;
        }

        String[] words = str.split(wordSplitPattern(splitPatternIndex, splitPatternKey ^ splitPatternMask));
        // String.split drops trailing empty strings, so input made only of separators yields no
        // words; the original string is returned in that case.
        if (words.length == 0) {
            return str;
        }

        for (int i = wordStart; i < words.length; i++) {
            words[i] = capitalize(words[i]);
        }

        return String.join(wordJoiner(joinDelimiterIndex, joinDelimiterKey), words);
    }

    /**
     * defaultFormat was built with the one-argument DecimalFormat constructor, so it uses the
     * default locale's symbols, unlike the fixed formats.
     */
    public static String formatLong(long num) {
        return defaultFormat.format(num);
    }

    // decrypts entry `index` of the string table once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is xored with two constants, and the result becomes the eight DES key
        // bytes below.
        long desKey = key ^ 0x72L ^ 0xc432cc126cbb9280L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failure from either getInstance becomes a RuntimeException whose message comes
                // from FailureTextDecoder.
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureTextDecoder.decode("",
                        (byte) 108, 70));
            }

            // big-endian bytes of the derived key
            byte[] keyBytes = new byte[8];
            // Byte i is the i-th most significant byte: shifting left by 8*i drops the higher
            // bytes, and >>> 56 keeps the next one. For example, i = 1 yields bits 55 to 48.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64, so it is decoded before decryption, and the plaintext
            // bytes are read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Appends the parts in order with the separator string between them. No parts gives an empty
     * string, and a single part gets no separator.
     */
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = joinStart; i < parts.length; i++) {
            builder.append(parts[i]);
            // lastOffset decides which position skips the separator; comparing against
            // parts.length minus it keeps a separator from following the final part.
            if (i != parts.length - lastOffset) {
                builder.append(separator(separatorIndex, separatorKey ^ separatorMask));
            }
        }

        return builder.toString();
    }

    /**
     * Shares defaultFormat with formatLong, so both use the same pattern.
     */
    public static String formatNumber(double num) {
        return defaultFormat.format(num);
    }

    private static DecimalFormat createFormat(int decimalPlaces) {
        // The pattern is the fixed prefix followed by the fixed digit repeated decimalPlaces
        // times. Locale.ENGLISH symbols make the decimal and grouping characters the same on every
        // default locale.
        return new DecimalFormat(fixedPrefix(fixedPrefixIndex, fixedPrefixKey ^ fixedPrefixMask)
                + repeat(fixedDigit(fixedDigitIndex, fixedDigitKey ^ fixedDigitMask), decimalPlaces),
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /**
     * Replaces each placeholder (an opener, digits, a closer) with params at that index. Any other
     * text, including a placeholder whose index is out of range, is copied as it is.
     */
    public static String fillTemplate(String template, Object... params) {
        // With no params, the template is returned untouched, placeholders included.
        if (params == null || params.length <= 0) {
            return template;
        }

        int length = template.length();
        StringBuilder builder = new StringBuilder(length);

        scan:
        for (int i = templateStart; i < length; i++) {
            char current = template.charAt(i);
            literal:
            {
                // Only an opener starts a scan; any other char falls through to the plain append
                // at the end of the loop body.
                if (current == placeholderOpen) {
                    for (int j = i + scanOffset; j < length; j++) {
                        char next = template.charAt(j);
                        // The closer check comes before the digit check, so the closer itself
                        // never counts as a non-digit.
                        if (next == placeholderClose) {
                            // A span shorter than minPlaceholderSpan has no digits, so the opener
                            // is kept as literal text.
                            if (j - i >= minPlaceholderSpan) {
                                // indexOffset skips the opener, so the substring holds only the
                                // chars before the closer; the loop below has already checked that
                                // each is a digit.
                                String placeholder = template.substring(i + indexOffset, j);
                                Integer index = MemoryFormatter.parseInteger(placeholder);
                                // parseInteger returning null is treated as a malformed index. The
                                // message holds the placeholder text, the whole template and the
                                // opener's position i.
                                if (index == null) {
                                    throw new IllegalArgumentException(errorStart(errorStartIndex, errorStartKey) + placeholder
                                            + errorTemplate(errorTemplateIndex & errorTemplateMask, errorTemplateKey) + template
                                            + errorPosition(errorPositionIndex, errorPositionKey ^ errorPositionMask) + i);
                                }

                                // If the index is at or past params.length, control falls to break
                                // literal, which copies the opener as text and resumes scanning at
                                // the next char.
                                if (index.intValue() < params.length) {
                                    builder.append(params[index.intValue()]);
                                    // Moves i onto the closer; the loop's i++ then resumes just
                                    // past it.
                                    i += j - i;
                                    continue scan;
                                }
                            }

                            break literal;
                        }

                        // Any non-digit before a closer means this is not a placeholder, so only
                        // the opener is copied and scanning resumes after it.
                        if (!MemoryFormatter.isDigit(next)) {
                            break literal;
                        }
                    }

                    // unclosed placeholder: the rest is copied as it is
                    builder.append(template.substring(i));
                    // Stops the whole scan, because the substring just appended already covers
                    // every remaining char.
                    break;
                }
            }

            builder.append(current);
        }

        return builder.toString();
    }

    /**
     * Works like renderBar but inserts a color code char after the prefix, chosen from value/total
     * scaled by percentScale.
     */
    public static String renderTieredBar(double value, double total, int maxBars, String symbol) {
        // The scaled ratio is truncated to an int before comparison, so a fraction just above a
        // threshold still counts into that threshold's band.
        int relativeValue = (int) (value * percentScale / total);
        int colorCode;

        // The first threshold that is greater than or equal to the value wins, so the thresholds
        // must ascend for each band to be reachable.
        if (relativeValue <= twentyPercent) {
            colorCode = colorAtTwenty;
        } else if (relativeValue <= fortyPercent) {
            colorCode = colorAtForty;
        } else if (relativeValue <= sixtyPercent) {
            colorCode = colorAtSixty;
        } else if (relativeValue <= eightyPercent) {
            colorCode = colorAtEighty;
        } else {
            colorCode = colorAboveEighty;
        }

        int progressBars = (int) (value * maxBars / total);
        // colorCode is cast to char and appended as one character, not as its decimal digits.
        return tieredPrefix(tieredPrefixIndex, tieredPrefixKey ^ tieredPrefixMask) + (char) colorCode +
                repeat(symbol, progressBars) + tieredSeparator(tieredSeparatorIndex, tieredSeparatorKey ^ tieredSeparatorMask) +
                repeat(symbol, maxBars - progressBars);
    }

    // fills the encrypted string table
    private static void loadStrings() {
        try {
            // Builds the same kind of DES key as a(), but from stringTableKey without the extra
            // 0x72 term.
            stringTableKey = -6770879415049172988L;
            long desKey = stringTableKey ^ 0xc432cc126cbb9280L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each iteration of the loop runs one switch case that writes its entries into
            // encryptedStrings.
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = ErrorTextDecoder.decrypt("",
                                (byte) 110, 68);
                        encryptedStrings[1] = ConstantDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[2] = TableDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[3] = FieldDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[4] = ValueDecoder.decrypt("",
                                (byte) 110, 68);
                        encryptedStrings[5] = ValueDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[6] = ValueDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[7] = TableDecoder.reveal("",
                                (byte) 110, 65);
                        encryptedStrings[8] = TableDecoder.unscramble("",
                                (byte) 110, 69);
                        encryptedStrings[9] = EntryDecoder.unscramble("",
                                (byte) 110, 69);
                        encryptedStrings[10] = LiteralDecoder.reveal("",
                                (byte) 110, 65);
                        encryptedStrings[11] = DescriptorDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[12] = PoolDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[13] = FieldDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[14] = RecordDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[15] = PoolDecoder.unscramble("",
                                (byte) 110, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[1] = EntryDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[2] = TokenDecoder.decrypt("",
                                (byte) 110, 68);
                        encryptedStrings[3] = SymbolDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[4] = TableDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[5] = LabelDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[6] = PhraseDecoder.decrypt("",
                                (byte) 110, 68);
                        encryptedStrings[7] = WordDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[8] = NameDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[9] = CodeDecoder.unmask("",
                                (byte) 110, 66);
                        encryptedStrings[10] = SymbolDecoder.decode("",
                                (byte) 110, 70);
                        encryptedStrings[11] = LineDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[12] = TermDecoder.reveal("",
                                (byte) 110, 65);
                        encryptedStrings[13] = TableDecoder.decrypt("",
                                (byte) 110, 68);
                        encryptedStrings[14] = WordDecoder.decipher("",
                                (byte) 110, 67);
                        encryptedStrings[15] = NoteDecoder.unscramble("",
                                (byte) 110, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = PhraseDecoder.decrypt("",
                                (byte) 110, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = PoolDecoder.reveal("",
                                (byte) 110, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any failure, including checked crypto exceptions, escape the static
            // initializer, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns symbol text repeated count times by filling one char array of length str.length() *
     * count.
     */
    public static String repeat(String str, int count) {
        // Zero or negative counts return the table's empty-string entry; renderBar relies on this
        // when value exceeds total.
        if (count <= 0) {
            return emptyString(emptyStringIndex, emptyStringKey ^ emptyStringMask);
        }

        int length = str.length();
        // With an empty str the array has length zero, so the loop never runs and i % length is
        // never evaluated with a zero divisor.
        char[] repeated = new char[length * count];
        char[] chars = str.toCharArray();
        // i % length cycles through the source chars: repeat("ab", 3) fills a,b,a,b,a,b.
        for (int i = repeatStart; i < repeated.length; i++) {
            repeated[i] = chars[i % length];
        }

        return new String(repeated);
    }

    /**
     * Finds matches in a lowercase copy but edits a builder holding the original text, so the
     * unmatched parts keep their case.
     */
    public static String replaceIgnoreCase(String str, String old, String replacement) {
        String lowerCaseString = str.toLowerCase();
        String lowerCaseOld = old.toLowerCase();
        int s = replaceStart;

        StringBuilder stringBuilder = new StringBuilder(str);
        // difference between positions in str and in the builder
        int shift = 0;
        int i;
        // Searching the unchanged lowercase copy means inserted replacement text is never scanned
        // again.
        while ((i = lowerCaseString.indexOf(lowerCaseOld, s)) != notFound) {
            // Positions come from the original text, so shift converts them to builder positions.
            // For "aXa", "x", "yy": the match at 1 replaces builder range [1,2) giving "ayya", and
            // shift becomes +1.
            stringBuilder.replace(i + shift, i + shift + lowerCaseOld.length(), replacement);
            shift += replacement.length() - lowerCaseOld.length();
            // Resuming after the whole match makes matches non-overlapping.
            s = i + lowerCaseOld.length();
        }

        return stringBuilder.toString();
    }

    public static String formatFixed(double num, int decimalPlaces) {
        // Cached formats are read at decimalPlaces - cacheOffset; slot k holds k + precisionOffset
        // places. A decimalPlaces below cacheOffset gives a negative index and
        // ArrayIndexOutOfBoundsException.
        DecimalFormat df = formatCache.length <= decimalPlaces ? createFormat(decimalPlaces) : formatCache[decimalPlaces - cacheOffset];
        return df.format(num);
    }

    /**
     * Integer.toHexString treats negatives as unsigned, so -1 gives FFFFFFFF after the prefix.
     */
    public static String toHexLabel(int num) {
        return hexPrefix(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask) + Integer.toHexString(num).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns renderBar's bar text with the default length and default symbol.
     */
    public static String formatPercent(double value, double total) {
        return renderBar(value, total, defaultBarLength, defaultBarSymbol(barSymbolIndex, barSymbolKey));
    }

    /**
     * Erasure turns the cast to T into a no-op, so any Throwable, checked or not, is thrown as it
     * is. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These helpers differ only in their cell number; each uses its own cell from 0 and 2 to 16,
     * since cell 1 holds the bootstrap handle.
     */
    private static String defaultPattern(int index, long key) {
        return linkedString(0, index, key);
    }

    private static String barPrefix(int index, long key) {
        return linkedString(2, index, key);
    }

    private static String barSeparator(int index, long key) {
        return linkedString(3, index, key);
    }

    private static String wordSplitPattern(int index, long key) {
        return linkedString(4, index, key);
    }

    private static String wordJoiner(int index, long key) {
        return linkedString(5, index, key);
    }

    private static String separator(int index, long key) {
        return linkedString(6, index, key);
    }

    private static String fixedPrefix(int index, long key) {
        return linkedString(7, index, key);
    }

    private static String fixedDigit(int index, long key) {
        return linkedString(8, index, key);
    }

    private static String errorStart(int index, long key) {
        return linkedString(9, index, key);
    }

    private static String errorTemplate(int index, long key) {
        return linkedString(10, index, key);
    }

    private static String errorPosition(int index, long key) {
        return linkedString(11, index, key);
    }

    private static String tieredPrefix(int index, long key) {
        return linkedString(12, index, key);
    }

    private static String tieredSeparator(int index, long key) {
        return linkedString(13, index, key);
    }

    private static String emptyString(int index, long key) {
        return linkedString(14, index, key);
    }

    private static String hexPrefix(int index, long key) {
        return linkedString(15, index, key);
    }

    private static String defaultBarSymbol(int index, long key) {
        return linkedString(16, index, key);
    }

    // links the call site kept in `cell` on first use, then invokes it
    private static String linkedString(int cell, int index, long key) {
        // A filled cell is reused. Otherwise this thread links a site, and Linkage.keep makes sure
        // all threads end up with the same stored result.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // The third argument is the (int, long)String type, which Linkage.site compares
                // with the linked target's type.
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                // Only a LinkageError is stored, so the cell keeps failing with that error. Other
                // Errors propagate without filling the cell, so a later call tries linking again.
                linked = Linkage.keep(cell, null, error);
            }
        }

        try {
            // invokeExact needs the call's exact type; the (String) cast and the (int, long)
            // arguments make that type match the one Linkage.site checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, including checked ones, pass through unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle, or the error from looking it up, for all string
     * cells.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NumberFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError so that the cell
                // stores and rethrows only errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) with an Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call type every string site must have: (int, long) returning String.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * A write-once record for one cell, holding either a linked value or the LinkageError raised
     * while linking it.
     */
    private static final class Linkage {
        /**
         * Seventeen cells: cell 1 holds the bootstrap handle and the others hold string call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell succeeds. Returning the cell's current content
            // means a thread that loses the race uses the winner's record.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every use, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals arguments[2].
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

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type is mapped:
         * illegal access, missing method and missing field get their own error classes, and
         * anything else becomes IncompatibleClassChangeError.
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

            // The cause is the inner cause when there is one, otherwise the reflection exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the erased cast throws the original throwable unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

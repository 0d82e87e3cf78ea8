/*
 * Rewrites strings through static helpers: regex replacements picked by an ignore-case flag, and
 * char-by-char scans that swap a marker char or change letter case next to '&', '§' and '#' codes.
 * The patterns, replacement texts and lookup alphabets come from an encrypted string table. The
 * static initializer unpacks numeric constants, fills encodedStrings, then asks decodeSite methods
 * for text. Each decodeSite links a call site once through bootstrapHandle and bootstrap, stores
 * it in its own CallSiteLinker cell, and invokes the linked (int, long) to String target with an
 * index and key. Method a turns such a pair into text by decrypting a Base64 table entry with a
 * DES key and caching it. Because the patterns and marker chars are final statics, any failure in
 * that chain surfaces as a failed class initialization.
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
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextSanitizer {

    /**
     * Set once in the static initializer from decodeSite0. It is not a compile-time constant, so
     * reading it from another class first forces this class and its whole decrypt chain to
     * initialize.
     */
    public static final String MARK_SUFFIX_TEXT;
    /**
     * These three marker chars are plain casts of the unpacked ints prefixMarkerValue,
     * spaceMarkerValue and suffixMarkerValue; each cast keeps only the low 16 bits.
     */
    public static final char PREFIX_MARKER;
    public static final char SPACE_MARKER;
    public static final char SUFFIX_MARKER;
    public static final String MARK_PREFIX_TEXT;
    /**
     * Each pattern is compiled once from decoded text. applyPatterns picks lowerPattern when
     * ignoreCase is true and upperPattern otherwise, while cleanText and replaceWithLowercase
     * choose between ignoreCasePattern and plainPattern the same way. Pattern instances may be
     * shared across threads; each call makes its own Matcher.
     */
    private static final Pattern upperPattern;
    private static final Pattern lowerPattern;
    private static final Pattern plainPattern;
    private static final Pattern ignoreCasePattern;

    /**
     * decodedStrings caches text per table index and encodedStrings holds Base64 ciphertext. Both
     * are sized in the static initializer from decodedCount and encodedCount before initStrings
     * writes to them.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Assigned inside initStrings and combined there with a fixed constant to form that method's
     * key.
     */
    private static long stringKey;

    // Numeric constants are stored bit-rotated or bit-reversed and unpacked in the static initializer.
    private static int replacementIndex;
    private static long replacementKey;
    private static int defaultIgnoreCase;
    private static int cleanReplacementIndex;
    private static long cleanReplacementKey;
    private static long cleanReplacementMask;
    private static int camelIndex;
    private static int camelLimit;
    private static int keyboard;
    private static int refree;
    private static int titleStart;
    private static int titleEnd;
    private static int hadap;
    private static int matted;
    private static int lowerStart;
    private static int lowerEnd;
    private static int lowerFlag;
    private static int cleanIndex;
    private static int symbolStart;
    private static int symbolEnd;
    private static int symbolCodes;
    private static int symbolHex;
    private static int replacementLength;
    private static int groupIndex;
    private static int checkFlag;
    private static long hexPrefixKey;
    private static long hexPrefixMask;
    private static int windowMask;
    private static int expiryMaskLow;
    private static int secondCharIndex;
    private static int ignoredFlag;
    private static int indexIncrement;
    private static int maxAge;
    private static int sweepFlag;
    private static int keepFlag;
    private static int extendedMask;
    private static int decodeSlots;
    private static int tailIndex;
    private static int startOffset;
    private static int endOffset;
    private static int nextOffset;
    private static int markerChar;
    private static int minLength;
    private static int scanStart;
    private static int scanEnd;
    private static int hexScanIndex;
    private static long hexScanKey;
    private static long hexScanMask;
    private static int hexDigitMissing;
    private static int codeCheckIndex;
    private static int codeCheckIndexMask;
    private static long codeCheckKey;
    private static int codeCheckMissing;
    private static int firstStart;
    private static int codeSpan;
    private static int codeOffset;
    private static int hexMarker;
    private static int firstCodeIndex;
    private static int firstCodeIndexMask;
    private static long firstCodeKey;
    private static int codeMissing;
    private static int codeTarget;
    private static int hexSpan;
    private static int hexSpanExtra;
    private static int hexDigitOffset;
    private static int firstHexIndex;
    private static long firstHexKey;
    private static long firstHexMask;
    private static int hexMissing;
    private static int decodedCount;
    private static int encodedCount;
    private static int markSuffixIndex;
    private static int markSuffixIndexMask;
    private static long markSuffixKey;
    private static int prefixMarkerValue;
    private static int spaceMarkerValue;
    private static int suffixMarkerValue;
    private static int markPrefixIndex;
    private static int markPrefixIndexMask;
    private static long markPrefixKey;
    private static int upperPatternIndex;
    private static long upperPatternKey;
    private static int lowerPatternIndex;
    private static long lowerPatternKey;
    private static int plainPatternIndex;
    private static long plainPatternKey;
    private static long plainPatternMask;
    private static int ignoreCasePatternIndex;
    private static long ignoreCasePatternKey;
    private static long ignoreCasePatternMask;
    /**
     * Integer.reverse(0) is 0, so removeFormatting passes ignoreCase false and uses upperPattern.
     * This field initializer runs before the static block because it comes first in the text.
     */
    private static int stripIgnoreCase = Integer.reverse(0);

    static {
        // Each int is unpacked with x >>> n | x << -n, where ~n + 1 equals -n. This is a right
        // rotation, since Java uses only the low five bits of an int shift count, and & ~0 leaves
        // the value unchanged. Longs are unpacked with Long.reverse. All of this must come before
        // initStrings and the decodeSite calls below, which read these fields.
        replacementIndex = 0 >>> 107 | 0 << ~107 + 1;
        replacementKey = Long.reverse(-7222049939022060055L);
        defaultIgnoreCase = (0 >>> 198 | 0 << ~198 + 1) & ~0;
        cleanReplacementIndex = Integer.reverse(Integer.MIN_VALUE);
        cleanReplacementKey = Long.reverse(6036547363956680169L);
        cleanReplacementMask = Long.reverse(-4035225266123964416L);
        camelIndex = (350224384 >>> 85 | 350224384 << -85) & ~0;
        camelLimit = 4864 >>> 39 | 4864 << -39;
        keyboard = Integer.reverse(Integer.MIN_VALUE);
        refree = (524288 >>> 211 | 524288 << -211) & ~0;
        titleStart = (19 >>> 127 | 19 << ~127 + 1) & ~0;
        titleEnd = 2672 >>> 4 | 2672 << -4;
        hadap = Integer.reverse(Integer.MIN_VALUE);
        matted = Integer.reverse(Integer.MIN_VALUE);
        lowerStart = Integer.reverse(1677721600);
        lowerEnd = (-1493172224 >>> 56 | -1493172224 << -56) & ~0;
        lowerFlag = 16384 >>> 174 | 16384 << ~174 + 1;
        cleanIndex = 0 >>> 212 | 0 << -212;
        symbolStart = -1073741820 >>> 157 | -1073741820 << -157;
        symbolEnd = -1073741783 >>> 30 | -1073741783 << ~30 + 1;
        symbolCodes = Integer.reverse(0);
        symbolHex = 65536 >>> 176 | 65536 << ~176 + 1;
        replacementLength = Integer.reverse(67108864);
        groupIndex = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
        checkFlag = (1 >>> 159 | 1 << ~159 + 1) & ~0;
        hexPrefixKey = Long.reverse(6036547363956680169L);
        hexPrefixMask = Long.reverse(-4035225266123964416L);
        windowMask = Integer.reverse(0);
        expiryMaskLow = (700448768 >>> 182 | 700448768 << ~182 + 1) & ~0;
        secondCharIndex = Integer.reverse(Integer.MIN_VALUE);
        ignoredFlag = Integer.reverse(-452984832);
        indexIncrement = 1 >>> 223 | 1 << ~223 + 1;
        maxAge = Integer.reverse(-452984832);
        sweepFlag = 196608 >>> 16 | 196608 << ~16 + 1;
        keepFlag = Integer.reverse(-452984832);
        extendedMask = 16777216 >>> 150 | 16777216 << ~150 + 1;
        decodeSlots = Integer.reverse(-452984832);
        tailIndex = (167772160 >>> 89 | 167772160 << -89) & ~0;
        startOffset = 0 >>> 156 | 0 << ~156 + 1;
        endOffset = Integer.reverse(Integer.MIN_VALUE);
        nextOffset = 2048 >>> 107 | 2048 << -107;
        markerChar = 35840 >>> 234 | 35840 << -234;
        minLength = 28 >>> 34 | 28 << ~34 + 1;
        scanStart = Integer.reverse(1073741824);
        scanEnd = (7168 >>> 10 | 7168 << ~10 + 1) & ~0;
        hexScanIndex = 49152 >>> 142 | 49152 << -142;
        hexScanKey = Long.reverse(6036547363956680169L);
        hexScanMask = Long.reverse(-4035225266123964416L);
        hexDigitMissing = Integer.reverse(-1);
        codeCheckIndex = Integer.reverse(536870912);
        codeCheckIndexMask = -1 >>> 202 | -1 << -202;
        codeCheckKey = Long.reverse(-7222049939022060055L);
        codeCheckMissing = -1 >>> 237 | -1 << -237;
        firstStart = Integer.reverse(0);
        codeSpan = Integer.reverse(1073741824);
        codeOffset = 128 >>> 71 | 128 << ~71 + 1;
        hexMarker = 1146880 >>> 239 | 1146880 << ~239 + 1;
        firstCodeIndex = Integer.reverse(-1610612736);
        firstCodeIndexMask = (-1 >>> 57 | -1 << -57) & ~0;
        firstCodeKey = Long.reverse(-7222049939022060055L);
        codeMissing = Integer.reverse(-1);
        codeTarget = 8 >>> 227 | 8 << -227;
        hexSpan = Integer.reverse(-536870912);
        hexSpanExtra = Integer.reverse(Integer.MIN_VALUE);
        hexDigitOffset = (64 >>> 198 | 64 << ~198 + 1) & ~0;
        firstHexIndex = (201326592 >>> 89 | 201326592 << ~89 + 1) & ~0;
        firstHexKey = Long.reverse(6036547363956680169L);
        firstHexMask = Long.reverse(-4035225266123964416L);
        hexMissing = (-1 >>> 219 | -1 << ~219 + 1) & ~0;
        decodedCount = 851968 >>> 16 | 851968 << ~16 + 1;
        encodedCount = (53248 >>> 140 | 53248 << ~140 + 1) & ~0;
        markSuffixIndex = Integer.reverse(-536870912);
        markSuffixIndexMask = (-1 >>> 65 | -1 << -65) & ~0;
        markSuffixKey = Long.reverse(-7222049939022060055L);
        prefixMarkerValue = Integer.reverse(-1006632960);
        spaceMarkerValue = 77824 >>> 75 | 77824 << ~75 + 1;
        suffixMarkerValue = Integer.reverse(-452984832);
        markPrefixIndex = Integer.reverse(268435456);
        markPrefixIndexMask = -1 >>> 36 | -1 << ~36 + 1;
        markPrefixKey = Long.reverse(-7222049939022060055L);
        upperPatternIndex = (1073741826 >>> 158 | 1073741826 << ~158 + 1) & ~0;
        upperPatternKey = Long.reverse(-7222049939022060055L);
        lowerPatternIndex = Integer.reverse(1342177280);
        lowerPatternKey = Long.reverse(-7222049939022060055L);
        plainPatternIndex = Integer.reverse(-805306368);
        plainPatternKey = Long.reverse(6036547363956680169L);
        plainPatternMask = Long.reverse(-4035225266123964416L);
        ignoreCasePatternIndex = Integer.reverse(805306368);
        ignoreCasePatternKey = Long.reverse(6036547363956680169L);
        ignoreCasePatternMask = Long.reverse(-4035225266123964416L);
        // The arrays must exist before initStrings fills encodedStrings and before method a reads
        // or caches entries. initStrings writes indexes 0 to 12, so encodedCount has to be at
        // least 13.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        // Several indexes are ANDed with a mask and several keys XORed with a mask right at the
        // call. The pair a decodeSite receives is therefore the combination shown, not the raw
        // field.
        MARK_SUFFIX_TEXT = TextSanitizer.decodeSite0(markSuffixIndex & markSuffixIndexMask, markSuffixKey);
        PREFIX_MARKER = (char) prefixMarkerValue;
        SPACE_MARKER = (char) spaceMarkerValue;
        SUFFIX_MARKER = (char) suffixMarkerValue;
        MARK_PREFIX_TEXT = TextSanitizer.decodeSite1(markPrefixIndex & markPrefixIndexMask, markPrefixKey);
        // Pattern.compile throws PatternSyntaxException if decoded text is not a valid regex,
        // which would abort initialization of the whole class.
        upperPattern = Pattern.compile(TextSanitizer.decodeSite2(upperPatternIndex, upperPatternKey));
        lowerPattern = Pattern.compile(TextSanitizer.decodeSite3(lowerPatternIndex, lowerPatternKey));
        plainPattern = Pattern.compile(TextSanitizer.decodeSite4(plainPatternIndex, plainPatternKey ^ plainPatternMask));
        ignoreCasePattern = Pattern.compile(TextSanitizer.decodeSite5(ignoreCasePatternIndex, ignoreCasePatternKey ^ ignoreCasePatternMask));
    }

    /**
     * Null and empty input come back as the same reference. Otherwise every match is replaced with
     * the text decoded from replacementIndex; Matcher.replaceAll treats '$' and '\' in that text
     * as group references and escapes.
     */
    public static String applyPatterns(String input, boolean ignoreCase) {
        return input == null || input.isEmpty()
                ? input
                : (ignoreCase ? lowerPattern : upperPattern).matcher(input).replaceAll(TextSanitizer.decodeSite6(replacementIndex, replacementKey));
    }

    public static String capitalizeWords(String input) {
        // Wrappers like this one pass a source char, a target char and two flags to
        // replaceSymbols, all from unpacked fields. The char casts keep the low 16 bits of each
        // int.
        return replaceSymbols(input, (char) camelIndex, (char) camelLimit, keyboard != 0, refree != 0);
    }

    public static String capitalizeTitle(String input) {
        // Uses titleStart and titleEnd as the char pair, with hadap and matted as the two flags.
        return replaceSymbols(input, (char) titleStart, (char) titleEnd, hadap != 0, matted != 0);
    }

    public static String removeFormatting(String input) {
        // Same as applyPatterns, with the flag taken from stripIgnoreCase.
        return applyPatterns(input, stripIgnoreCase != 0);
    }

    public static String toTitleCase(String input) {
        // Same scan as capitalizeWords, but with the lowerStart/lowerEnd pair and the flags
        // lowerFlag and cleanIndex.
        return replaceSymbols(input, (char) lowerStart, (char) lowerEnd, lowerFlag != 0, cleanIndex != 0);
    }

    public static String cleanText(String input, boolean ignoreCase) {
        // Mirrors applyPatterns but uses the ignoreCasePattern/plainPattern pair. The replacement
        // is decoded from cleanReplacementIndex with a key XORed with cleanReplacementMask.
        return input == null || input.isEmpty()
                ? input
                : (ignoreCase ? ignoreCasePattern : plainPattern).matcher(input).replaceAll(TextSanitizer.decodeSite7(cleanReplacementIndex, cleanReplacementKey ^ cleanReplacementMask));
    }

    public static String capitalizeFirst(String input) {

        // Null or empty input is returned as is. Otherwise all work happens on a char array copy,
        // so the caller's string is never altered.
        if (input == null || input.isEmpty()) {
            return input;
        }

        char[] charArray = input.toCharArray();
        // Only the first char that is neither a space nor part of a skipped code gets uppercased,
        // and the method returns at once. Example: "  hello" skips two spaces, reaches 'h' in the
        // default branch and returns "  Hello". If the loop runs off the end, an equal copy is
        // returned.
        for (int i = firstStart; i < charArray.length; ++i) {
            char ch = charArray[i];
            switch (ch) {
                case ' ':
                    break;
                case '#': {

                    // hasHexColor marks the end of the digit window after '#'. When the array is
                    // shorter than hasHexColor + hexSpanExtra, the switch breaks and the scan
                    // moves on to the next char, leaving the '#' itself unchanged.
                    int hasHexColor = i + hexSpan;
                    if (charArray.length < hasHexColor + hexSpanExtra) {
                        break;
                    }

                    // The first char in the window that the decoded alphabet lacks (indexOf equal
                    // to hexMissing) is uppercased and returned. If every char is found, i += 6
                    // plus the loop's ++i move past the '#' and six following chars.
                    for (int j = i + hexDigitOffset; j < hasHexColor; ++j) {
                        char hexChar = charArray[j];
                        if (TextSanitizer.decodeSite8(firstHexIndex, firstHexKey ^ firstHexMask).indexOf(hexChar) == hexMissing) {
                            charArray[j] = Character.toUpperCase(charArray[j]);
                            return new String(charArray);
                        }
                    }

                    i += 6;
                    break;
                }
                case '&':
                case '§': {
                    // Too short to hold a code: leave the prefix char and go on.
                    if (charArray.length < i + codeSpan) {
                        break;
                    }

                    // chat is the char at codeOffset after the prefix. When it equals hexMarker
                    // the switch breaks, so the next iteration starts at that char itself.
                    char chat = charArray[i + codeOffset];
                    if (chat == hexMarker) {
                        break;
                    }

                    // A chat found in the decoded code alphabet is a recognized code. This ++i
                    // plus the loop's ++i skip both the prefix and the code char. Otherwise chat
                    // is uppercased, written at i + codeTarget, and the method returns.
                    if (TextSanitizer.decodeSite9(firstCodeIndex & firstCodeIndexMask, firstCodeKey).indexOf(chat) > codeMissing) {
                        i++;
                        break;
                    }

                    charArray[i + codeTarget] = Character.toUpperCase(chat);
                    return new String(charArray);
                }
                default: {
                    // Any other char is the first word char: uppercase it and stop.
                    charArray[i] = Character.toUpperCase(charArray[i]);
                    return new String(charArray);
                }
            }
        }
        return new String(charArray);
    }

    public static String sanitizeDefault(String input) {
        // defaultIgnoreCase unpacks to 0, so this calls cleanText with false and uses
        // plainPattern.
        return cleanText(input, defaultIgnoreCase != 0);
    }

    // Replaces oldChar with symbol before short codes (b1) and before '#' followed by six checked characters (b2).
    private static String replaceSymbols(String input, char oldChar, char symbol, boolean b1, boolean b2) {
        // Null or empty input is returned unchanged; all edits go to a char array copy.
        if (input == null || input.isEmpty()) {
            return input;
        }

        char[] charArray = input.toCharArray();
        // The loop stops endOffset chars before the end. The read at i + nextOffset and the write
        // after ++i below depend on that margin.
        for (int i = startOffset; i < charArray.length - endOffset; ++i) {
            char ch = charArray[i];
            if (ch != oldChar) {
                continue;
            }

            // The char after a match picks the branch. A markerChar with enough room leads to the
            // b2 window check; otherwise b1 may treat the char as a short code.
            char nextChar = charArray[i + nextOffset];
            // The length test comes first, so the window up to i + scanEnd is read only when the
            // text is long enough.
            if (b2 && nextChar == markerChar && charArray.length > i + minLength) {
                boolean skip = false;
                // Every char from i + scanStart to i + scanEnd inclusive must be in the decoded
                // alphabet; a single miss sets skip.
                for (int j = i + scanStart; j <= i + scanEnd; ++j) {
                    char c = charArray[j];
                    if (TextSanitizer.decodeSite10(hexScanIndex, hexScanKey ^ hexScanMask).indexOf(c) == hexDigitMissing) {
                        skip = true;
                        break;
                    }
                }

                // A failed window leaves oldChar in place. Through continue, it also bypasses the
                // b1 check for this position.
                if (skip) {
                    continue;
                }

                // On success only oldChar is replaced. i += 7 and the loop's ++i resume eight
                // chars later, past the marker and its window.
                charArray[i] = symbol;
                i += 7;
                continue;
            }

            // b1 path: when nextChar is in the decoded code alphabet (indexOf above
            // codeCheckMissing), oldChar becomes symbol and the code char is lowercased. ++i plus
            // the loop step then skip past it. Example: oldChar followed by a listed code char c
            // yields symbol followed by lowercase c.
            if (b1 && TextSanitizer.decodeSite11(codeCheckIndex & codeCheckIndexMask, codeCheckKey).indexOf(nextChar) > codeCheckMissing) {
                charArray[i] = symbol;
                ++i;
                charArray[i] = Character.toLowerCase(charArray[i]);
            }
        }
        return new String(charArray);
    }

    public static String replaceSpecial(String input) {
        // Same scan, with symbolStart/symbolEnd as the char pair and symbolCodes and symbolHex as
        // the flags.
        return replaceSymbols(input, (char) symbolStart, (char) symbolEnd, symbolCodes != 0, symbolHex != 0);
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int idx, long key1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Mixes the caller's key with two fixed constants; the result supplies the eight key bytes
        // below.
        long decodeKey = key1 ^ 0x13L ^ 0xb0100aab235e6f03L;

        // The cache is keyed by idx alone. Once an entry is filled, later calls with the same idx
        // return the stored text and ignore key1. No lock guards it, so two threads may both
        // decrypt the same entry.
        if (decodedStrings[idx] == null) {

            Cipher cipher;
            SecretKeyFactory skf;

            // A lookup failure is rethrown as an unchecked RuntimeException, and the original
            // exception is not attached.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.B("", (byte) 122, 66));
            }

            // Splits decodeKey into eight bytes, most significant first: x << 8k >>> 56 keeps byte
            // k counted from the top. Example: 0x0102030405060708L gives the bytes 1 through 8 in
            // order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decodeKey >>> 56);
            keyBytes[1] = (byte) (decodeKey << 8 >>> 56);
            keyBytes[2] = (byte) (decodeKey << 16 >>> 56);
            keyBytes[3] = (byte) (decodeKey << 24 >>> 56);
            keyBytes[4] = (byte) (decodeKey << 32 >>> 56);
            keyBytes[5] = (byte) (decodeKey << 40 >>> 56);
            keyBytes[6] = (byte) (decodeKey << 48 >>> 56);
            keyBytes[7] = (byte) (decodeKey << 56 >>> 56);

            // DESKeySpec takes the eight key bytes, and the IV is a fresh eight-byte array. The
            // entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or a corrupt entry
            // throws BadPaddingException or IllegalBlockSizeException to the caller.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decodedStrings[idx];
    }

    public static String normalizeText(String input) {
        // removeFormatting runs first, then sanitizeDefault works on its output. Both return null
        // or empty input unchanged, so such input passes straight through.
        return sanitizeDefault(removeFormatting(input));
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            // stringKey holds this value only after initStrings has run from the static
            // initializer.
            stringKey = -7519130885938453558L;

            // Derived like the key in method a, except that a also XORs in 0x13. This key equals
            // a's when key1 = stringKey ^ 0x13.
            long decodeKey = stringKey ^ 0xb0100aab235e6f03L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Same most-significant-first byte split as in method a.
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (decodeKey >>> 56);
            keyBytes[1] = (byte) (decodeKey << 8 >>> 56);
            keyBytes[2] = (byte) (decodeKey << 16 >>> 56);
            keyBytes[3] = (byte) (decodeKey << 24 >>> 56);
            keyBytes[4] = (byte) (decodeKey << 32 >>> 56);
            keyBytes[5] = (byte) (decodeKey << 40 >>> 56);
            keyBytes[6] = (byte) (decodeKey << 48 >>> 56);
            keyBytes[7] = (byte) (decodeKey << 56 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each switch case assigns table entries from helper calls; case 0 fills indexes 0 to
            // 12.
            final int arr_length = 1;
            for (int i = 0; i < arr_length; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderE2.E("", (byte) 105, 69);
                        encodedStrings[1] = ErrorMessages3.B("", (byte) 105, 66);
                        encodedStrings[2] = ErrorMessages2.D("", (byte) 105, 68);
                        encodedStrings[3] = StringDecryptorH.D("", (byte) 105, 68);
                        encodedStrings[4] = StringDecoder3.D("", (byte) 105, 68);
                        encodedStrings[5] = StringDecoderC2.B("", (byte) 105, 66);
                        encodedStrings[6] = StringDecoderI.A("", (byte) 105, 65);
                        encodedStrings[7] = StringDecoderJ.F("", (byte) 105, 70);
                        encodedStrings[8] = StringDecoder2.B("", (byte) 105, 66);
                        encodedStrings[9] = StringDecoderC2.E("", (byte) 105, 69);
                        encodedStrings[10] = StringDecoderC4.D("", (byte) 105, 68);
                        encodedStrings[11] = StringDecoderSeven.C("", (byte) 105, 67);
                        encodedStrings[12] = StringDecoder27.B("", (byte) 105, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringCipherG.B("", (byte) 105, 66);
                        encodedStrings[1] = StringDecoder2.C("", (byte) 105, 67);
                        encodedStrings[2] = ErrorMessages.F("", (byte) 105, 70);
                        encodedStrings[3] = StringDecoder2.C("", (byte) 105, 67);
                        encodedStrings[4] = ErrorMessages3.D("", (byte) 105, 68);
                        encodedStrings[5] = StringDecoderE.A("", (byte) 105, 65);
                        encodedStrings[6] = StringDecoderJ.E("", (byte) 105, 69);
                        encodedStrings[7] = StringDecoder27.C("", (byte) 105, 67);
                        encodedStrings[8] = MessageStrings.F("", (byte) 105, 70);
                        encodedStrings[9] = StringDecoderSeven.E("", (byte) 105, 69);
                        encodedStrings[10] = StringDecoder2.A("", (byte) 105, 65);
                        encodedStrings[11] = StringDecoderBeta.D("", (byte) 105, 68);
                        encodedStrings[12] = ErrorMessages.B("", (byte) 105, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorMessages3.D("", (byte) 105, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderC3.A("", (byte) 105, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged. An Error escapes the static
            // initializer as is, while any other throwable is wrapped by the JVM in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public static String sanitize(String input, boolean ignoreCase) {
        // Runs applyPatterns first, then cleanText on its result, both with the same ignoreCase
        // flag; null and empty input return unchanged.
        return cleanText(applyPatterns(input, ignoreCase), ignoreCase);
    }

    public static String replaceWithLowercase(String input, boolean ignoreCase) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // Picks ignoreCasePattern or plainPattern as cleanText does, but builds each replacement
        // by hand instead of using one fixed string.
        Matcher matcher = (ignoreCase ? ignoreCasePattern : plainPattern).matcher(input);
        // Presized to the input length plus replacementLength. StringBuffer grows if the result is
        // longer, so the size only affects reallocation.
        StringBuffer buffer = new StringBuffer(input.length() + replacementLength);

        while (matcher.find()) {
            // Locale.ROOT gives the same lowercase mapping whatever the default locale is. The
            // group at groupIndex must exist and be non-null for each match, or this line throws.
            String group = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
            // The replacement is the decoded prefix followed by six group chars at windowMask,
            // secondCharIndex, indexIncrement, sweepFlag, extendedMask and tailIndex, with a
            // separator char cast from an unpacked int between each pair. A group shorter than the
            // largest of those indexes throws StringIndexOutOfBoundsException. appendReplacement
            // treats '$' and '\' in the built text specially.
            matcher.appendReplacement(buffer, TextSanitizer.decodeSite12(checkFlag, hexPrefixKey ^ hexPrefixMask) +
                    group.charAt(windowMask) + (char) expiryMaskLow + group.charAt(secondCharIndex) + (char) ignoredFlag + group.charAt(indexIncrement) + (char) maxAge +
                    group.charAt(sweepFlag) + (char) keepFlag + group.charAt(extendedMask) + (char) decodeSlots + group.charAt(tailIndex));
        }

        // appendTail copies the text after the last match, so input with no matches passes through
        // unchanged.
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(x) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decode site lazily links a call site through bootstrap and caches it in its own cell.
    private static String decodeSite0(int index, long key) {
        // Cell 0 belongs to this site. decodeSite1 to decodeSite12 use cells 2 to 13, and
        // bootstrapHandle uses cell 1.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);

        // Linking happens only while the cell is empty. Racing threads may both link, but keep
        // stores the first result and hands that one to both.
        if (linked == null) {
            try {
                // site receives bootstrapHandle's handle plus this class's Lookup, a name and
                // decodeType. bootstrapHandle may itself throw a stored LinkageError, which is
                // then cached in this cell as well.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored, so every later call rethrows the same error instead of
                // retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly (int, long) to String, matching decodeType. Changing
            // the argument types or the String cast gives WrongMethodTypeException at run time.
            // pass rethrows whatever the target throws unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * An immutable holder for one cell: either a linked value or the LinkageError from linking,
     * which is never retried.
     */
    private final static class CallSiteLinker {
        /**
         * Fourteen cells: index 0 for decodeSite0, 1 for bootstrapHandle, and 2 to 13 for
         * decodeSite1 to decodeSite12. A new site needs its own index and a larger array.
         */
        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first stored holder wins. The
            // returned holder may belong to another thread rather than the one built here.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get, so a failed link fails each later call to
            // its site the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type) as passed by the decodeSite methods;
                // arguments[2] is the expected MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type
                // exactly. Otherwise ClassCastException or WrongMethodTypeException is raised and
                // then wrapped below.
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

                // The bootstrap handle must take at least two parameters, and the first must be a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle of the class in
                // arguments[2], and invoke casts it to that class. A result of the wrong type
                // therefore throws ClassCastException, which is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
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
            // The new error's cause is the original's cause when there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as rethrow above, used by the decodeSite methods.
            throw (T) thrown;
        }
    }

    /**
     * Finds a static method of this class by a name from a byte array and a descriptor from
     * XorStringDecoder, resolved with this class's loader. It adapts that method to the requested
     * type with asType and wraps it in a MutableCallSite. Any failure, including an asType
     * mismatch, becomes a RuntimeException whose message includes the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TextSanitizer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(XorStringDecoder.A("", (byte) 98, 65), TextSanitizer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderSeven.C("", (byte) 98, 67) + name + StringDecoderC3.B("", (byte) 98, 66) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is cached in cell 1; once the cell is filled, no further reflective lookup
        // runs.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with bootstrapType's signature. A
                // ReflectiveOperationException is mapped to a LinkageError by failure and stored
                // just like a direct LinkageError.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TextSanitizer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Rethrows a stored error; otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) to Object: the shape that site invokes and that bootstrap
     * declares. constant also checks for the Lookup first parameter.
     */
    static private MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,
                String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String: the type every decodeSite links against and passes to invokeExact.
     * site rejects a call site whose target type differs from it.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and call as decodeSite0, on cell 2; used once for MARK_PREFIX_TEXT.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3; used once to build upperPattern.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the text for lowerPattern.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the text for plainPattern and is called with plainPatternKey XORed with
     * plainPatternMask.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the text for ignoreCasePattern.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7; called on every non-empty applyPatterns call for the replacement. After the first
     * call it costs a cell read plus the target call.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8; called for the replacement text in each non-empty cleanText call.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9; capitalizeFirst calls it once per window char checked after '#', so its cost repeats
     * inside that loop.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10; gives the alphabet that capitalizeFirst checks after '&' or '§'.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11; replaceSymbols calls it for every window char in the b2 check.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 12; replaceSymbols calls it for the b1 code check at each oldChar that does not take
     * the b2 path.
     */
    private static String decodeSite11(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 13; replaceWithLowercase calls it once per match for the replacement prefix.
     */
    private static String decodeSite12(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(TextSanitizer.bootstrapHandle(), MethodHandles.lookup(), "", TextSanitizer.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}

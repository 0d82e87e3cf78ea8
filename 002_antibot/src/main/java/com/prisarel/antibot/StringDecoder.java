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

/**
 * Supplies static helpers that rewrite formatting codes in text: replacing a marker character that
 * precedes a code letter or hex sequence, removing or rewriting codes with regular expressions,
 * expanding a hex group into a per-digit marker sequence, and uppercasing the first visible
 * character. Every literal string these helpers need, including the four regex sources, character
 * sets and replacement texts, is fetched through a callSiteN method, which lazily links a
 * MutableCallSite to a() and keeps it in CallSiteCache.cells. a() decrypts the Base64 entry of
 * encryptedTable at the given index with a DES key derived from its long argument and memoizes the
 * plaintext in cache. The static initializer must therefore allocate both arrays and fill the
 * table before it fetches the public strings and compiles the patterns.
 */
public class StringDecoder {
    /**
     * Key handed to callSite3 as-is when the color pattern source is fetched. Most other long *Key
     * fields are XORed with their matching *Mask field first, and each pair is read only once.
     */
    private static long colorPatternKey;
    private static int hexGroupIndex;
    private static int capitalizeHexStart;
    private static int colorPatternIndexMask;
    private static int tableSize;
    private static int fourthDigitIndex;
    public static final char ampersandChar;
    private static int altCodesFlag;
    private static int markerCodeOffset;
    private static long hexDigitSetMask;
    private static int stripFormattingFlag;
    private static int capitalizeHexMarker;
    private static int capitalizeCodeOffset;
    private static int sixthDigitIndex;
    private static long tableKeySeed;
    private static int titlePatternIndexMask;
    private static int capitalizeHexSetIndex;
    private static long stripReplacementKey;
    private static int sectionReplacement;
    private static int decodeHexFlag;
    private static int hashCharCode;
    private static long stripPatternKey;
    private static int titlePatternIndex;
    private static int colorPatternIndex;
    /**
     * Set here rather than in the static block; stripDefault treats any nonzero value as true,
     * which selects colorPattern over stripPattern.
     */
    private static int stripDefaultFlag = (0 >>> 7 | 0 << ~7 + 1) & ~0;
    private static int decodeTarget;
    private static long hexDigitSetKey;
    private static int cacheSize;
    private static int sectionTarget;
    private static long capitalizeCodeSetMask;
    private static long separatorStringMask;
    private static int secondDigitMarker;
    /**
     * Table index passed to callSite6 for the replacement text that stripCodes substitutes for
     * every match.
     */
    private static int stripReplacementIndex = Integer.reverse(0);
    private static int codeFoundThreshold;
    private static long stripPatternMask;
    private static long hexPrefixMask;
    private static int altTarget;
    private static int bracketTarget;
    private static int fifthDigitMarker;
    /**
     * Compiled once during class initialization and only read afterwards; stripCodes uses it when
     * its flag is true.
     */
    private static final Pattern colorPattern;
    private static long hexPrefixKey;
    private static int thirdDigitIndex;
    private static int capitalizeCodeThreshold;
    /**
     * Memo of decrypted table entries, indexed like encryptedTable. A null slot means that entry
     * has not been decrypted yet; a() fills it on first use.
     */
    private static String[] cache;
    private static long separatorStringKey;
    private static int hexPrefixIndex;
    private static int stripPatternIndex;
    private static long stripReplacementMask;
    private static int capitalizeHexLengthMargin;
    public static final char sectionChar;
    private static long capitalizeHexSetKey;
    private static final Pattern stripPattern;
    private static int sectionCharCode;
    private static int hexDigitsStart;
    private static int formatPatternIndex;
    private static int hexDigitsEnd;
    /**
     * Public text fetched from the table during class initialization; it is fixed once the class
     * has loaded.
     */
    public static final String prefixText;
    private static int bracketCodesFlag;
    private static int capitalizeCodeLength;
    private static long titlePatternKey;
    private static int separatorStringIndex;
    private static final Pattern formatPattern;
    private static int capitalizeStart;
    private static final Pattern titlePattern;
    private static int hexMinLength;
    private static long formatPatternKey;
    private static int codeSetIndex;
    private static int capitalizeCodeSetIndex;
    private static int patternReplacementIndex;
    private static int scanStart;
    private static long capitalizeCodeSetKey;
    public static final char hashChar;
    private static int groupBufferPadding;
    private static int bracketReplacement;
    private static int altReplacement;
    private static int decodeReplacement;
    private static int bracketHexFlag;
    private static int secondDigitIndex;
    private static int firstDigitIndex;
    private static int capitalizeHexLength;
    private static int prefixTextIndexMask;
    /**
     * Base64 ciphertext for each table index. It is filled by initEncryptedTable and read only by
     * a(), so any index a call site passes must have an entry here.
     */
    private static String[] encryptedTable;
    private static long formatPatternMask;
    private static int ampersandCharCode;
    private static int sectionCodesFlag;
    private static int thirdDigitMarker;
    private static int prefixTextIndex;
    /**
     * Public text obtained through callSite0 during class initialization.
     */
    public static final String separatorString;
    private static long codeSetKey;
    private static int hexDigitSetIndex;
    private static int fifthDigitIndex;
    private static int capitalizeNotFound;
    private static long prefixTextKey;
    private static int decodeCodesFlag;
    private static int sectionHexFlag;
    private static int hexMarker;
    private static int scanTailMargin;
    private static int hexDigitNotFound;
    private static long patternReplacementKey;
    private static int altHexFlag;
    private static int capitalizeTargetOffset;
    private static int sixthDigitMarker;
    private static int fourthDigitMarker;

    static {
        // Each constant below is a fixed value computed once. Integer.reverse and Long.reverse
        // mirror the bit order, `x >>> n | x << -n` and `x >>> n | x << ~n + 1` are both rotations
        // by n mod 32 because Java masks int shift counts to five bits, and `& ~0` leaves the
        // value unchanged.
        stripReplacementKey = Long.reverse(7516290928652488174L);
        stripReplacementMask = Long.reverse(8358680908399640576L);
        stripFormattingFlag = Integer.reverse(0);
        patternReplacementIndex = 16384 >>> 78 | 16384 << ~78 + 1;
        patternReplacementKey = Long.reverse(2039913781769965038L);
        decodeTarget = 334 >>> 193 | 334 << ~193 + 1;
        decodeReplacement = (38912 >>> 42 | 38912 << -42) & ~0;
        decodeCodesFlag = Integer.reverse(Integer.MIN_VALUE);
        decodeHexFlag = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
        bracketTarget = Integer.reverse(1677721600);
        bracketReplacement = (87556096 >>> 83 | 87556096 << ~83 + 1) & ~0;
        bracketCodesFlag = Integer.reverse(Integer.MIN_VALUE);
        bracketHexFlag = Integer.reverse(Integer.MIN_VALUE);
        sectionTarget = Integer.reverse(1677721600);
        sectionReplacement = (-1493172224 >>> 56 | -1493172224 << -56) & ~0;
        sectionCodesFlag = Integer.reverse(Integer.MIN_VALUE);
        sectionHexFlag = Integer.reverse(0);
        altTarget = 622592 >>> 14 | 622592 << -14;
        altReplacement = Integer.reverse(-452984832);
        altCodesFlag = Integer.reverse(0);
        altHexFlag = 4 >>> 194 | 4 << -194;
        groupBufferPadding = 512 >>> 164 | 512 << -164;
        hexGroupIndex = Integer.reverse(Integer.MIN_VALUE);
        hexPrefixIndex = 1048576 >>> 147 | 1048576 << ~147 + 1;
        hexPrefixKey = Long.reverse(7516290928652488174L);
        hexPrefixMask = Long.reverse(8358680908399640576L);
        firstDigitIndex = Integer.reverse(0);
        secondDigitMarker = Integer.reverse(-452984832);
        secondDigitIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdDigitMarker = Integer.reverse(-452984832);
        thirdDigitIndex = Integer.reverse(1073741824);
        fourthDigitMarker = Integer.reverse(-452984832);
        fourthDigitIndex = Integer.reverse(-1073741824);
        fifthDigitMarker = (700448768 >>> 86 | 700448768 << ~86 + 1) & ~0;
        fifthDigitIndex = Integer.reverse(536870912);
        sixthDigitMarker = Integer.reverse(-452984832);
        sixthDigitIndex = Integer.reverse(-1610612736);
        scanStart = Integer.reverse(0);
        scanTailMargin = (128 >>> 39 | 128 << ~39 + 1) & ~0;
        markerCodeOffset = 16384 >>> 14 | 16384 << -14;
        hexMarker = Integer.reverse(-1006632960);
        hexMinLength = 458752 >>> 240 | 458752 << -240;
        hexDigitsStart = Integer.reverse(1073741824);
        hexDigitsEnd = Integer.reverse(-536870912);
        hexDigitSetIndex = (3145728 >>> 212 | 3145728 << ~212 + 1) & ~0;
        hexDigitSetKey = Long.reverse(7516290928652488174L);
        hexDigitSetMask = Long.reverse(8358680908399640576L);
        hexDigitNotFound = (-1 >>> 81 | -1 << -81) & ~0;
        codeSetIndex = (262144 >>> 176 | 262144 << -176) & ~0;
        codeSetKey = Long.reverse(2039913781769965038L);
        codeFoundThreshold = (-1 >>> 78 | -1 << ~78 + 1) & ~0;
        capitalizeStart = Integer.reverse(0);
        capitalizeCodeLength = 32 >>> 36 | 32 << -36;
        capitalizeCodeOffset = (32768 >>> 111 | 32768 << -111) & ~0;
        capitalizeHexMarker = (805306370 >>> 188 | 805306370 << ~188 + 1) & ~0;
        capitalizeCodeSetIndex = 5 >>> 96 | 5 << ~96 + 1;
        capitalizeCodeSetKey = Long.reverse(7516290928652488174L);
        capitalizeCodeSetMask = Long.reverse(8358680908399640576L);
        capitalizeCodeThreshold = -1 >>> 100 | -1 << -100;
        capitalizeTargetOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalizeHexLength = Integer.reverse(-536870912);
        capitalizeHexLengthMargin = Integer.reverse(Integer.MIN_VALUE);
        capitalizeHexStart = (262144 >>> 146 | 262144 << ~146 + 1) & ~0;
        capitalizeHexSetIndex = (6 >>> 128 | 6 << ~128 + 1) & ~0;
        capitalizeHexSetKey = Long.reverse(2039913781769965038L);
        capitalizeNotFound = -1 >>> 203 | -1 << ~203 + 1;
        cacheSize = 1073741827 >>> 190 | 1073741827 << ~190 + 1;
        tableSize = Integer.reverse(-1342177280);
        sectionCharCode = (350224384 >>> 53 | 350224384 << -53) & ~0;
        separatorStringIndex = Integer.reverse(-536870912);
        separatorStringKey = Long.reverse(7516290928652488174L);
        separatorStringMask = Long.reverse(8358680908399640576L);
        ampersandCharCode = Integer.reverse(1677721600);
        prefixTextIndex = Integer.reverse(268435456);
        prefixTextIndexMask = Integer.reverse(-1);
        prefixTextKey = Long.reverse(2039913781769965038L);
        hashCharCode = -2147483631 >>> 191 | -2147483631 << ~191 + 1;
        stripPatternIndex = (37748736 >>> 86 | 37748736 << ~86 + 1) & ~0;
        stripPatternKey = Long.reverse(7516290928652488174L);
        stripPatternMask = Long.reverse(8358680908399640576L);
        colorPatternIndex = (-2147483646 >>> 222 | -2147483646 << ~222 + 1) & ~0;
        colorPatternIndexMask = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        colorPatternKey = Long.reverse(2039913781769965038L);
        formatPatternIndex = 1610612737 >>> 61 | 1610612737 << -61;
        formatPatternKey = Long.reverse(7516290928652488174L);
        formatPatternMask = Long.reverse(8358680908399640576L);
        titlePatternIndex = Integer.reverse(805306368);
        titlePatternIndexMask = Integer.reverse(-1);
        titlePatternKey = Long.reverse(2039913781769965038L);
        // Both arrays must exist before initEncryptedTable and before any callSiteN call, since
        // a() indexes them directly; an index outside either size throws during class
        // initialization.
        cache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        // Has to run before the public strings and patterns below, because each of those fetches
        // goes through a(), which Base64-decodes encryptedTable[idx] and would fail on an unfilled
        // slot.
        initEncryptedTable();
        sectionChar = (char) sectionCharCode;
        separatorString = callSite0(separatorStringIndex, separatorStringKey ^ separatorStringMask);
        ampersandChar = (char) ampersandCharCode;
        prefixText = callSite1(prefixTextIndex & prefixTextIndexMask, prefixTextKey);
        hashChar = (char) hashCharCode;
        // A pattern source that does not compile throws PatternSyntaxException here, which makes
        // class initialization fail, so later calls see NoClassDefFoundError.
        stripPattern = Pattern.compile(callSite2(stripPatternIndex, stripPatternKey ^ stripPatternMask));
        colorPattern = Pattern.compile(callSite3(colorPatternIndex & colorPatternIndexMask, colorPatternKey));
        formatPattern = Pattern.compile(callSite4(formatPatternIndex, formatPatternKey ^ formatPatternMask));
        titlePattern = Pattern.compile(callSite5(titlePatternIndex & titlePatternIndexMask, titlePatternKey));
    }

    /**
     * Delegates to replaceMarkers with the decode-specific marker and replacement characters; each
     * int flag counts as true when it is nonzero.
     */
    public static String decodeText(String textoCodificado) {
        return replaceMarkers(textoCodificado, (char) decodeTarget, (char) decodeReplacement, decodeCodesFlag != 0, decodeHexFlag != 0);
    }

    /**
     * Removes codes first, then replaces with the second pattern. The flag picks colorPattern and
     * then titlePattern when true, or stripPattern and then formatPattern when false.
     */
    public static String normalizeCodes(String textoCodificado, boolean InternalName) {
        String stripped = stripCodes(textoCodificado, InternalName);
        return applyPattern(stripped, InternalName);
    }

    /**
     * Null and empty input are returned unchanged. Otherwise every match is replaced with the
     * table text from callSite6; Matcher.replaceAll reads '$' and '\' in that text as group
     * references and escapes.
     */
    public static String stripCodes(String sequence, boolean boolean1) {
        if (sequence == null || sequence.isEmpty()) {
            return sequence;
        }
        Matcher matcher = (boolean1 ? colorPattern : stripPattern).matcher(sequence);
        return matcher.replaceAll(callSite6(stripReplacementIndex, stripReplacementKey ^ stripReplacementMask));
    }

    /**
     * Order matters: stripDefault runs first, and its output is passed to stripFormatting.
     */
    public static String decodeAll(String textoCodificado) {
        return stripFormatting(stripDefault(textoCodificado));
    }

    /**
     * Scans a copy of the input for targetChar and inspects the character after it. Input that is
     * null or empty is returned unchanged, and the caller's string is never altered because the
     * result is a new String built from the copy.
     */
    private static String replaceMarkers(String textoCodificado, char targetChar, char replacementChar, boolean enableOffset, boolean useSpecialMarker) {
        if (textoCodificado == null || textoCodificado.isEmpty()) {
            return textoCodificado;
        }
        char[] array = textoCodificado.toCharArray();
        // Scanning starts at scanStart and stops scanTailMargin characters short of the end, so a
        // marker inside that tail is never examined. The label lets the digit check below abandon
        // the current marker.
        l1: for (int i = scanStart; i < array.length - scanTailMargin; i++) {
            if (array[i] == targetChar) {
                char character = array[i + markerCodeOffset];
                // Hex branch: it needs the flag, the lookahead equal to hexMarker, and more than i
                // + hexMinLength characters before it inspects the digit run.
                if (useSpecialMarker && character == hexMarker && array.length > i + hexMinLength) {
                    for (int j = i + hexDigitsStart; j <= i + hexDigitsEnd; j++) {
                        char c = array[j];
                        // Each character from i + hexDigitsStart to i + hexDigitsEnd, inclusive,
                        // must occur in the digit set. One miss jumps to the next i and leaves
                        // this marker unchanged.
                        if (callSite7(hexDigitSetIndex, hexDigitSetKey ^ hexDigitSetMask).indexOf(c) == hexDigitNotFound) {
                            continue l1;
                        }
                    }
                    // Only the marker itself is replaced; the digits keep their case.
                    array[i] = replacementChar;
                    // Together with the loop's own i++, this resumes the scan eight positions
                    // later. For example, a marker at index 10 is followed by a scan at 18, so
                    // characters inside the sequence are not treated as markers.
                    i += 7;
                } else if (enableOffset && callSite8(codeSetIndex, codeSetKey).indexOf(character) > codeFoundThreshold) {
                    array[i] = replacementChar;
                    // Java evaluates the index ++i before the right-hand side, so both sides refer
                    // to the character after the marker, which is lowercased in place. The loop's
                    // i++ then skips it; for example, a marker at 3 lowercases 4 and scanning
                    // resumes at 5.
                    array[++i] = Character.toLowerCase(array[i]);
                }
            }
        }
        return new String(array);
    }

    /**
     * Uppercases the first visible character. Spaces are skipped, as are complete hex and code
     * sequences, and the method stops after a single change. Input that is null, empty or all
     * spaces comes back unchanged.
     */
    public static String capitalizeFirst(String sequence) {
        if (sequence == null || sequence.isEmpty()) {
            return sequence;
        }
        char[] array = sequence.toCharArray();
        l1: for (int i = capitalizeStart; i < array.length; i++) {
            switch (array[i]) {
                case ' ': {
                    continue;
                } case '#': {
                    // j marks the end of the hex run. If fewer than j + capitalizeHexLengthMargin
                    // characters exist, only the '#' is skipped, so the next character is handled
                    // on its own.
                    int j = i + capitalizeHexLength;
                    if (array.length < j + capitalizeHexLengthMargin) {
                        continue;
                    }
                    for (int k = i + capitalizeHexStart; k < j; k++) {
                        char c = array[k];
                        // Characters found in the hex set are passed over. The first one outside
                        // it is treated as visible text, uppercased, and the whole scan ends.
                        if (callSite9(capitalizeHexSetIndex, capitalizeHexSetKey).indexOf(c) != capitalizeNotFound) {
                            continue;
                        }
                        array[k] = Character.toUpperCase(array[k]);
                        break l1;
                    }
                    // Reached only when every checked character is in the set. With the loop's
                    // i++, a '#' at index 0 resumes scanning at 7.
                    i += 6;
                    continue;
                } case '&':
                case '§': {
                    // If the text is too short to hold a full code, only the marker is skipped and
                    // scanning continues at the next character.
                    if (array.length < i + capitalizeCodeLength) {
                        continue;
                    }
                    char character = array[i + capitalizeCodeOffset];
                    // When the lookahead equals capitalizeHexMarker, only the marker is skipped,
                    // and the next pass deals with the character that follows.
                    if (character == capitalizeHexMarker) {
                        continue;
                    }
                    // A recognised code letter is skipped together with its marker: i++ here plus
                    // the loop's increment moves the scan two positions on.
                    if (callSite10(capitalizeCodeSetIndex, capitalizeCodeSetKey ^ capitalizeCodeSetMask).indexOf(character) > capitalizeCodeThreshold) {
                        i++;
                        continue;
                    }
                    // Any other lookahead counts as visible text: its uppercase form is stored at
                    // i + capitalizeTargetOffset, and scanning ends.
                    array[i + capitalizeTargetOffset] = Character.toUpperCase(character);
                    break l1;
                } default: {
                    // Every other character is the first visible one, so it is uppercased in place
                    // and the scan stops.
                    array[i] = Character.toUpperCase(array[i]);
                    break l1;
                }
            }
        }
        return new String(array);
    }

    /**
     * The pattern choice matches applyPattern: formatPattern when title is false, titlePattern
     * when it is true. Null and empty input are returned unchanged.
     */
    public static String rewriteGroups(String text, boolean title) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        Matcher matcher = (!title ? formatPattern : titlePattern).matcher(text);
        // StringBuffer is required by the appendReplacement overload used here. The capacity is
        // padded because each rewritten group becomes longer than the text it replaces.
        StringBuffer resultBuffer = new StringBuffer(text.length() + groupBufferPadding);

        while (matcher.find()) {
            // Locale.ROOT makes the lowercasing independent of the default locale. The group must
            // hold at least as many characters as the highest digit index below, or charAt throws
            // StringIndexOutOfBoundsException.
            String group = matcher.group(hexGroupIndex).toLowerCase(Locale.ROOT);

            // Builds the table prefix followed by six digits taken from the group, with one marker
            // character placed before each digit after the first, so the result is the prefix plus
            // eleven characters.
            String replacement = callSite11(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask)
                    + group.charAt(firstDigitIndex) + (char) secondDigitMarker + group.charAt(secondDigitIndex) + (char) thirdDigitMarker + group.charAt(thirdDigitIndex)
                    + (char) fourthDigitMarker + group.charAt(fourthDigitIndex) + (char) fifthDigitMarker + group.charAt(fifthDigitIndex) + (char) sixthDigitMarker + group.charAt(sixthDigitIndex);

            // The replacement goes through appendReplacement's '$' and '\' handling before it is
            // written.
            matcher.appendReplacement(resultBuffer, replacement);
        }

        // Copies the text after the last match; leaving this out would drop that tail, or the
        // whole input when nothing matched.
        matcher.appendTail(resultBuffer);
        return resultBuffer.toString();
    }

    /**
     * Delegates to applyPattern, using a flag fixed at class initialization to choose between
     * titlePattern and formatPattern.
     */
    public static String stripFormatting(String sequence) {
        return applyPattern(sequence, stripFormattingFlag != 0);
    }

    /**
     * Same scan as decodeText, but with the alternate marker pair and flags.
     */
    public static String replaceAltMarkers(String textoCodificado) {
        return replaceMarkers(textoCodificado, (char) altTarget, (char) altReplacement, altCodesFlag != 0, altHexFlag != 0);
    }

    /**
     * Same scan, but with the section marker pair and flags.
     */
    public static String replaceSectionMarkers(String textoCodificado) {
        return replaceMarkers(textoCodificado, (char) sectionTarget, (char) sectionReplacement, sectionCodesFlag != 0, sectionHexFlag != 0);
    }

    /**
     * Same scan, but with the bracket marker pair and flags.
     */
    public static String replaceBracketMarkers(String textoCodificado) {
        return replaceMarkers(textoCodificado, (char) bracketTarget, (char) bracketReplacement, bracketCodesFlag != 0, bracketHexFlag != 0);
    }

    // Decrypts and caches a table entry; looked up by the name "a" in bootstrapCallSite.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers' keys are mixed with fixed constants before use, so the long passed to a call
        // site is not itself the DES key.
        key ^= 0x2eL ^ 0xe56ddbd3a05f12a3L;
        // Each index is decrypted at most once per successful write. The array is not
        // synchronized, so concurrent first calls may each decrypt the entry and write the same
        // plaintext.
        if (cache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex1) {
                // A failure to obtain the cipher or key factory comes out as an unchecked
                // RuntimeException.
                throw new RuntimeException(ErrorTextDecoder.decodeFourth("", (byte) 0, 68));
            }
            byte[] rawKey = new byte[8];
            // Splits the key big-endian into eight bytes: byte i is the key shifted left by 8·i
            // and then unsigned-right by 56. For example, 0x0102030405060708 gives the bytes 01
            // through 08.
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded and then decrypted, and the bytes are read as UTF-8. Padding
            // or block-size errors propagate as the declared checked exceptions, leaving the slot
            // null so the next call tries again.
            cache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[idx])), StandardCharsets.UTF_8);
        }
        return cache[idx];
    }

    /**
     * Null and empty input are returned unchanged. Otherwise every match is replaced with the
     * table text from callSite12, which is subject to replaceAll's '$' and '\' rules.
     */
    public static String applyPattern(String sequence, boolean title) {
        if (sequence == null || sequence.isEmpty()) {
            return sequence;
        }
        Matcher matcher = (title ? titlePattern : formatPattern).matcher(sequence);
        return matcher.replaceAll(callSite12(patternReplacementIndex, patternReplacementKey));
    }

    /**
     * Uses stripDefaultFlag to choose the pattern, so callers cannot pick one here.
     */
    public static String stripDefault(String sequence) {
        return stripCodes(sequence, stripDefaultFlag != 0);
    }

    /**
     * Any Throwable raised while the table is filled is rethrown unchanged; during static
     * initialization it surfaces as ExceptionInInitializerError, or as the Error itself.
     */
    private static void initEncryptedTable() {
        try {
            tableKeySeed = 8624757720351568406L;
            long key = tableKeySeed ^ 0xe56ddbd3a05f12a3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        // These assignments give entries 0 through 12 their ciphertext. The array
                        // position is the idx that a() later decrypts, so reassigning an entry
                        // changes which string every call site using that index receives.
                        encryptedTable[0] = EntryZeroDecoder.decodeFourth("", (byte) 85, 68);
                        encryptedTable[1] = ListTextDecoder.decodeSixth("", (byte) 85, 70);
                        encryptedTable[2] = EntryTwoDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[3] = EntryThreeDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[4] = EntryFourDecoder.decodeSecond("", (byte) 85, 66);
                        encryptedTable[5] = EntryFiveDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[6] = EntrySixDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[7] = EntrySevenDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[8] = EntrySixDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[9] = EntryNineDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[10] = EntrySevenDecoder.decodeSecond("", (byte) 85, 66);
                        encryptedTable[11] = EntryElevenDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[12] = EntryFourDecoder.decodeThird("", (byte) 85, 67);
                        break;
                    } case 1: {
                        encryptedTable[0] = EntryTwoDecoder.decodeFirst("", (byte) 85, 65);
                        encryptedTable[1] = AltEntryOneDecoder.decodeFourth("", (byte) 85, 68);
                        encryptedTable[2] = MessageTextDecoder.decodeFirst("", (byte) 85, 65);
                        encryptedTable[3] = AltEntryThreeDecoder.decodeFourth("", (byte) 85, 68);
                        encryptedTable[4] = AltEntryFourDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[5] = EntrySixDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[6] = EntryTwoDecoder.decodeSixth("", (byte) 85, 70);
                        encryptedTable[7] = EntryNineDecoder.decodeFirst("", (byte) 85, 65);
                        encryptedTable[8] = AltEntryEightDecoder.decodeFifth("", (byte) 85, 69);
                        encryptedTable[9] = AltEntryEightDecoder.decodeFourth("", (byte) 85, 68);
                        encryptedTable[10] = AltEntryTenDecoder.decodeThird("", (byte) 85, 67);
                        encryptedTable[11] = EntryFourDecoder.decodeSecond("", (byte) 85, 66);
                        encryptedTable[12] = AltEntryTwelveDecoder.decodeFourth("", (byte) 85, 68);
                        break;
                    } case 2: {
                        encryptedTable[0] = ReserveEntryDecoder.decodeFirst("", (byte) 85, 65);
                        break;
                    } case 4: {
                        encryptedTable[0] = EntryFourDecoder.decodeFirst("", (byte) 85, 65);
                        break;
                    } default: {
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast is erased at run time, so the original throwable is thrown as-is while
     * the compiler, inferring RuntimeException for T, demands no throws clause. Callers write
     * `throw rethrow(x)` so that the statement is known to end the method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Keeps the outcome of a one-time link attempt: either the linked value or the LinkageError it
     * raised, never replaced after it is first stored.
     */
    private static final class CallSiteCache {
        /**
         * Holds fourteen cells: cell 0 for callSite0, cell 1 for the bootstrap handle, and cells 2
         * to 13 for callSite1 to callSite12.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(14);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and insists on a CallSite whose target
         * type equals args[2]. Callers later use invokeExact, which fails on any type mismatch.
         * Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * compareAndSet stores only into an empty cell, and the method returns whatever the cell
         * then holds. When two threads race, both end up with the first stored outcome.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned
         * directly; otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError, or IncompatibleClassChangeError by default, with the underlying cause
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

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
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erased-cast technique as rethrow: it lets checked throwables from invokeExact
         * escape the callSiteN methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

        /**
         * A stored failure is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }
    }

    // Binds each call site to the table decryption method, adapted to the call site type.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method named "a" in this class. Its type comes from a descriptor
            // string resolved with this class's loader, and asType below adapts it to the
            // requested call-site type.
            MethodHandle target = lookup.findStatic(
                    StringDecoder.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ListTextDecoder.decodeSixth("", (byte) 27, 70), StringDecoder.class.getClassLoader())
            );
            return new MutableCallSite(target.asType(type));
        } catch (Exception cause) {
            // A lookup or adaptation failure becomes a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(ErrorTextDecoder.decodeFifth("", (byte) 27, 69) + name
                    + MessageTextDecoder.decodeFourth("", (byte) 27, 68) + type.toString(), cause);
        }
    }

    /**
     * Matches bootstrapCallSite's parameters and return type, so a handle to it can be found with
     * this type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Resolves the bootstrap handle once and caches it in cell 1. Reflective failures are
     * converted through failure(), so later calls rethrow the same LinkageError instead of looking
     * the method up again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * This (int, long) → String type must match invokeExact's symbolic type in every callSiteN
     * method exactly, or the call throws WrongMethodTypeException.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class}
        );
    }

    /**
     * Links cell 0 on first use, then invokes the call-site target with both arguments. The
     * (String) cast and the primitive argument types fix invokeExact's expected type, and
     * throwables from the target pass through pass() unchanged.
     */
    private static String callSite0(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking and invocation as callSite0, stored in cell 2; used for prefixText.
     */
    private static String callSite1(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3 holds this link; it supplies the source compiled into stripPattern.
     */
    private static String callSite2(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4 holds this link; it supplies the source compiled into colorPattern.
     */
    private static String callSite3(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5 holds this link; it supplies the source compiled into formatPattern.
     */
    private static String callSite4(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6 holds this link; it supplies the source compiled into titlePattern.
     */
    private static String callSite5(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7 holds this link; stripCodes uses its result as the replacement text.
     */
    private static String callSite6(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8 holds this link; replaceMarkers calls it once for each digit it checks, and the text
     * comes from cache after the first decryption.
     */
    private static String callSite7(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9 holds this link; its text is the code set that replaceMarkers tests the lookahead
     * against.
     */
    private static String callSite8(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10 holds this link; capitalizeFirst checks each character of a hex run against its
     * text.
     */
    private static String callSite9(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11 holds this link; capitalizeFirst uses its text to recognise code letters after a
     * marker.
     */
    private static String callSite10(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 12 holds this link; its text is the prefix of every group rewritten by rewriteGroups.
     */
    private static String callSite11(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 13 holds this link; applyPattern uses its text as the replacement.
     */
    private static String callSite12(int param1, long param2) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param1, param2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}

/*
 * Rewrites text in two ways: regular expressions whose source and replacement text are decrypted
 * when the class loads, and char-array scans that react to marker characters such as the section
 * sign, ampersand and hash. The static block computes the numeric constants, sizes the two string
 * arrays, fills encodedStrings, and then builds the keywords, marker chars and four patterns
 * through the linkedString methods. Each linkedString method takes its own slot in CallSiteCache,
 * builds a call site once through bootstrapHandle and bootstrapCallSite, and invokes the call
 * site's target with an index and a key. The private method a has that (int, long) to String
 * shape; it derives a DES key, decrypts the Base64 entry and caches the text in decryptedStrings.
 * The public helpers pass fixed flags and characters into applyPattern, replaceWithPattern and
 * replaceMarkers.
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

/**
 * The static block decrypts strings and compiles patterns while the class loads. If it throws, the
 * JVM reports an ExceptionInInitializerError on first use, and any later use of the class fails
 * with NoClassDefFoundError.
 */
public class StringTransformer {
    /**
     * Holds Base64 ciphertexts by table slot. initEncodedStrings fills it, and a reads it, so a
     * slot must be filled before a decrypts that index.
     */
    private static String[] encodedStrings;
    /**
     * Lazy cache that runs parallel to encodedStrings. A slot stays null until a decrypts it, and
     * a non-null slot is returned as is, without using the caller's key.
     */
    private static String[] decryptedStrings;
    /**
     * Chosen by applyPattern when titleCase is false. It is compiled from decrypted text in the
     * static block.
     */
    private static final Pattern plainPattern;
    /**
     * Chosen by applyPattern when titleCase is true.
     */
    private static final Pattern titleWordPattern;
    /**
     * Used by replaceWithPattern and rewriteWithCase when their flag is false.
     */
    private static final Pattern titlePattern;
    /**
     * Used by replaceWithPattern and rewriteWithCase when their flag is true. rewriteWithCase
     * reads capture group groupIndex from its matches, so that group must exist.
     */
    private static final Pattern wordPattern;
    /**
     * These are assigned in the static block rather than from literals, so they are not
     * compile-time constants and other classes read them at run time instead of inlining them.
     */
    public static final String upperKeyword;
    public static final String lowerKeyword;
    /**
     * Each of these chars is cast from an int constant in the static block, so like the keywords
     * they are not compile-time constants.
     */
    public static final char spaceChar;
    public static final char lowerMarker;
    public static final char upperMarker;
    /**
     * Apart from decryptKeyLong, the numeric fields below are written only at their declaration or
     * in the static block. They serve as indexes, offsets, lengths, flags and key parts for the
     * methods further down.
     */
    private static int groupIndex;
    private static int indexAnchorA;
    private static int indexAnchorB;
    private static int spaceIndexA;
    private static int markerOffsetA;
    private static int markerOffsetB;
    private static int markerOffsetC;
    private static int markerOffsetD;
    private static int markerOffsetE;
    private static int markerLimitA;
    private static int markerLimitB;
    private static int markerLimitC;
    private static int markerLimitD;
    private static int markerLimitE;
    private static int markerLimitF;
    private static int markerSkipA;
    private static int markerSkipB;
    private static int markerSkipC;
    private static int markerSkipD;
    private static int scanStartA;
    private static int scanStartB;
    private static int scanGapA;
    private static int scanGapB;
    private static int scanGapC;
    private static int scanLimitA;
    private static int scanLimitB;
    private static int scanLimitC;
    private static int scanLimitD;
    private static int scanLimitE;
    private static int scanLimitF;
    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int flagD;
    private static int maskSeedA;
    private static long maskSeedB;
    private static long maskSeedC;
    private static long maskSeedD;
    private static long maskSeedE;
    private static long maskSeedF;
    private static long maskSeedG;
    private static long maskSeedH;
    private static long maskSeedI;
    private static long maskSeedJ;
    private static long maskSeedK;
    private static int maskSeedL;
    private static int matchLimitA;
    private static int matchLimitB;
    private static int matchMaskA;
    private static long plainSeedA;
    private static long plainSeedB;
    private static long plainSeedC;
    private static long plainSeedD;
    private static long plainSeedE;
    private static long plainSeedF;
    private static long plainSeedG;
    private static long plainSeedH;
    private static long plainSeedI;
    private static long plainSeedJ;
    private static int capitalizeSeedA;
    private static long capitalizeSeedB;
    /**
     * Rotating zero by any distance gives zero, so zeroMask is 0. It is the table index that
     * applyPattern passes to linkedString6.
     */
    private static int zeroMask = (0 >>> 23 | 0 << -23) & ~0;
    /**
     * Reversing zero gives zero, so caseFlag != 0 is false, and applyDefaultPattern always selects
     * plainPattern.
     */
    private static int caseFlag = Integer.reverse(0);
    private static int caseFlagB;
    private static int caseFlagC;
    private static int caseFlagD;
    private static int caseFlagE;
    private static int caseFlagF;
    private static int caseFlagG;
    private static int caseFlagH;
    private static int caseFlagI;
    private static int caseFlagJ;
    private static int charCodeA;
    private static int charCodeB;
    private static int charCodeC;
    private static int charCodeD;
    private static int charCodeE;
    private static int charCodeF;
    private static int charCodeG;
    private static int charCodeH;
    private static int charCodeI;
    private static int charCodeJ;
    private static int charCodeK;
    private static int charCodeL;
    private static int charCodeM;
    private static int charCodeN;
    private static int charCodeO;
    private static int keyCountA;
    private static int keyCountB;
    private static int keyCountC;
    /**
     * Set at the start of initEncodedStrings and XORed there with a fixed constant to form the
     * 64-bit value whose bytes become the DES key.
     */
    private static long decryptKeyLong;

    static {
        // Each value is built with Integer.reverse, Long.reverse, or a rotate written as x >>> n |
        // x << -n, where ~n + 1 equals -n. Java uses only the low five bits of an int shift
        // distance, so in flagB the distance 246 acts as 22 and -246 acts as 10. The trailing & ~0
        // leaves a value unchanged.
        plainSeedA = Long.reverse(-8867821467984252238L);
        plainSeedE = Long.reverse(-4035225266123964416L);
        caseFlagI = (0 >>> 8 | 0 << -8) & ~0;
        caseFlagG = Integer.reverse(Integer.MIN_VALUE);
        plainSeedC = Long.reverse(5543697339601334962L);
        charCodeK = Integer.reverse(-452984832);
        charCodeE = Integer.reverse(1677721600);
        caseFlagF = 64 >>> 166 | 64 << -166;
        charCodeF = Integer.reverse(Integer.MIN_VALUE);
        caseFlagE = Integer.reverse(1677721600);
        flagB = 700448768 >>> 246 | 700448768 << -246;
        caseFlagB = (2097152 >>> 85 | 2097152 << ~85 + 1) & ~0;
        charCodeI = Integer.reverse(Integer.MIN_VALUE);
        charCodeG = Integer.reverse(1677721600);
        caseFlagD = Integer.reverse(-452984832);
        caseFlagH = Integer.reverse(Integer.MIN_VALUE);
        charCodeL = 0 >>> 40 | 0 << ~40 + 1;
        charCodeN = Integer.reverse(1677721600);
        caseFlagC = Integer.reverse(-452984832);
        caseFlagJ = Integer.reverse(0);
        flagD = Integer.reverse(Integer.MIN_VALUE);
        scanLimitD = 16384 >>> 41 | 16384 << -41;
        // Reversing the lone top bit of Integer.MIN_VALUE gives 1, so rewriteWithCase reads
        // capture group 1.
        groupIndex = Integer.reverse(Integer.MIN_VALUE);
        markerSkipC = (128 >>> 38 | 128 << -38) & ~0;
        plainSeedJ = Long.reverse(-8867821467984252238L);
        plainSeedF = Long.reverse(-4035225266123964416L);
        spaceIndexA = Integer.reverse(0);
        charCodeO = Integer.reverse(-452984832);
        flagC = Integer.reverse(Integer.MIN_VALUE);
        charCodeB = Integer.reverse(-452984832);
        flagA = Integer.reverse(1073741824);
        charCodeH = Integer.reverse(-452984832);
        markerOffsetA = Integer.reverse(-1073741824);
        markerOffsetD = (1308622849 >>> 57 | 1308622849 << ~57 + 1) & ~0;
        markerSkipD = (4 >>> 0 | 4 << ~0 + 1) & ~0;
        markerOffsetB = Integer.reverse(-452984832);
        charCodeD = 1073741825 >>> 62 | 1073741825 << -62;
        scanStartA = (0 >>> 180 | 0 << ~180 + 1) & ~0;
        scanGapA = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
        capitalizeSeedA = Integer.reverse(Integer.MIN_VALUE);
        markerSkipA = 573440 >>> 78 | 573440 << -78;
        markerLimitF = Integer.reverse(-536870912);
        markerOffsetE = Integer.reverse(1073741824);
        markerSkipB = Integer.reverse(-536870912);
        charCodeA = Integer.reverse(-1073741824);
        plainSeedD = Long.reverse(5543697339601334962L);
        // Reversing all one bits gives -1, the value String.indexOf returns when a character is
        // absent, so replaceMarkers abandons a marker as soon as a checked character is missing
        // from its table.
        indexAnchorA = Integer.reverse(-1);
        scanLimitE = (2048 >>> 9 | 2048 << ~9 + 1) & ~0;
        plainSeedH = Long.reverse(-8867821467984252238L);
        plainSeedG = Long.reverse(-4035225266123964416L);
        // Rotating -1 gives -1 again. In replaceMarkers the test indexOf(next) <= scanLimitC
        // therefore skips exactly the characters that the lookup string does not contain.
        scanLimitC = (-1 >>> 121 | -1 << ~121 + 1) & ~0;
        scanStartB = Integer.reverse(0);
        markerLimitA = Integer.reverse(1073741824);
        charCodeM = Integer.reverse(Integer.MIN_VALUE);
        charCodeC = Integer.reverse(-1006632960);
        scanLimitB = 40960 >>> 109 | 40960 << ~109 + 1;
        maskSeedK = Long.reverse(-8867821467984252238L);
        maskSeedG = Long.reverse(-4035225266123964416L);
        matchLimitA = (-1 >>> 154 | -1 << -154) & ~0;
        matchLimitB = Integer.reverse(Integer.MIN_VALUE);
        markerLimitE = (-2147483645 >>> 255 | -2147483645 << ~255 + 1) & ~0;
        markerLimitC = (4096 >>> 204 | 4096 << ~204 + 1) & ~0;
        markerOffsetC = (1 >>> 128 | 1 << ~128 + 1) & ~0;
        scanLimitF = 384 >>> 198 | 384 << -198;
        maskSeedE = Long.reverse(-8867821467984252238L);
        maskSeedC = Long.reverse(-4035225266123964416L);
        // Also -1. capitalizeFirst uppercases the first character after a hash that is not in its
        // lookup string.
        indexAnchorB = -1 >>> 113 | -1 << ~113 + 1;
        // Sizes decryptedStrings. a uses the same index in both arrays, so every index passed to
        // it must be below both keyCountA and keyCountB.
        keyCountB = (13631488 >>> 148 | 13631488 << -148) & ~0;
        // Sizes encodedStrings. initEncodedStrings writes slots 0 through 12, so this value must
        // stay at least 13.
        keyCountA = Integer.reverse(-1342177280);
        keyCountC = Integer.reverse(-536870912);
        maskSeedB = Long.reverse(-8867821467984252238L);
        plainSeedB = Long.reverse(-4035225266123964416L);
        markerLimitD = (16777216 >>> 245 | 16777216 << ~245 + 1) & ~0;
        maskSeedI = Long.reverse(5543697339601334962L);
        scanLimitA = 43778048 >>> 18 | 43778048 << -18;
        markerLimitB = Integer.reverse(1677721600);
        charCodeJ = -1946157056 >>> 90 | -1946157056 << ~90 + 1;
        maskSeedA = 2304 >>> 40 | 2304 << ~40 + 1;
        matchMaskA = (-1 >>> 168 | -1 << -168) & ~0;
        capitalizeSeedB = Long.reverse(5543697339601334962L);
        scanGapC = (160 >>> 196 | 160 << -196) & ~0;
        maskSeedD = Long.reverse(-8867821467984252238L);
        plainSeedI = Long.reverse(-4035225266123964416L);
        maskSeedL = (-2147483643 >>> 31 | -2147483643 << ~31 + 1) & ~0;
        maskSeedJ = Long.reverse(5543697339601334962L);
        scanGapB = (98304 >>> 77 | 98304 << ~77 + 1) & ~0;
        maskSeedH = Long.reverse(-8867821467984252238L);
        maskSeedF = Long.reverse(-4035225266123964416L);
        // Both arrays must exist before initEncodedStrings fills one of them and the linkedString
        // calls below make a read both.
        decryptedStrings = new String[keyCountB];
        encodedStrings = new String[keyCountA];
        // Filling the ciphertexts must come before the first linkedString call, because a
        // Base64-decodes encodedStrings[index], and a null slot would make that call throw.
        StringTransformer.initEncodedStrings();
        // Each call passes a table index and a 64-bit value. a folds the value with two constants
        // into the DES key, so an index and its key belong together; a mismatched key makes
        // decryption fail or return wrong text.
        upperKeyword = StringTransformer.linkedString0(keyCountC, maskSeedB ^ plainSeedB);
        lowerKeyword = StringTransformer.linkedString1(markerLimitD, maskSeedI);
        // The narrowing cast keeps only the low 16 bits of each int constant.
        spaceChar = (char) scanLimitA;
        lowerMarker = (char) markerLimitB;
        upperMarker = (char) charCodeJ;
        // matchMaskA is a rotation of -1, which is still -1, so the AND passes maskSeedA through
        // unchanged as the index. A pattern that fails to compile would abort class
        // initialization.
        plainPattern = Pattern.compile(StringTransformer.linkedString2(maskSeedA & matchMaskA, capitalizeSeedB));
        titleWordPattern = Pattern.compile(StringTransformer.linkedString3(scanGapC, maskSeedD ^ plainSeedI));
        titlePattern = Pattern.compile(StringTransformer.linkedString4(maskSeedL, maskSeedJ));
        wordPattern = Pattern.compile(StringTransformer.linkedString5(scanGapB, maskSeedH ^ maskSeedF));
    }

    /**
     * caseFlag is fixed at 0, so this call behaves like applyPattern(string, false).
     */
    public static String applyDefaultPattern(String string) {
        return StringTransformer.applyPattern(string, caseFlag != 0);
    }

    /**
     * caseFlagF works out to 1: the distance 166 acts as 6, 64 >>> 6 is 1, and 64 << 26 overflows
     * to 0. charCodeF is 1 as well, so both the multi-character branch and the single-character
     * branch of replaceMarkers are active.
     */
    public static String replaceMarkersDefault(String string) {
        return StringTransformer.replaceMarkers(string, (char) charCodeK, (char) charCodeE, caseFlagF != 0, charCodeF != 0);
    }

    /**
     * caseFlagB rotates 2^21 right by 21 (85 masked) to give 1, and charCodeI is 1, so both
     * branches of replaceMarkers are active here too.
     */
    public static String replaceMarkersAlt(String string) {
        return StringTransformer.replaceMarkers(string, (char) caseFlagE, (char) flagB, caseFlagB != 0, charCodeI != 0);
    }

    /**
     * caseFlagJ is 0 and flagD is 1, so only the multi-character branch runs and tryEscape never
     * rewrites a single code.
     */
    public static String replaceMarkersLower(String string) {
        return StringTransformer.replaceMarkers(string, (char) charCodeN, (char) caseFlagC, caseFlagJ != 0, flagD != 0);
    }

    /**
     * caseFlagH is 1 and charCodeL is a rotation of 0, which is 0, so only the single-character
     * branch runs.
     */
    public static String replaceMarkersTitle(String string) {
        return StringTransformer.replaceMarkers(string, (char) charCodeG, (char) caseFlagD, caseFlagH != 0, charCodeL != 0);
    }

    /**
     * caseFlagI rotates 0 and stays 0, so this always uses titlePattern.
     */
    public static String replaceWordsDefault(String string) {
        return StringTransformer.replaceWithPattern(string, caseFlagI != 0);
    }

    /**
     * The order matters: replaceWithPattern sees the text already rewritten by plainPattern's
     * replacement.
     */
    public static String normalizeString(String string) {
        return StringTransformer.replaceWordsDefault(StringTransformer.applyDefaultPattern(string));
    }

    /**
     * With useTitle true, the text passes through titleWordPattern and then wordPattern. With
     * false, it passes through plainPattern and then titlePattern.
     */
    public static String transformString(String string, boolean useTitle) {
        return StringTransformer.replaceWithPattern(StringTransformer.applyPattern(string, useTitle), useTitle);
    }

    public static String rewriteWithCase(String string, boolean useTitle) {
        // Null and empty input come back unchanged, so callers may pass null.
        if (string == null || string.isEmpty()) {
            return string;
        }
        // A true flag picks wordPattern and a false flag picks titlePattern, the same choice
        // replaceWithPattern makes.
        Pattern pattern = useTitle ? wordPattern : titlePattern;
        Matcher matcher = pattern.matcher(string);
        // The extra scanLimitD chars of capacity leave room for replacements that are longer than
        // the text they match.
        StringBuffer output = new StringBuffer(string.length() + scanLimitD);
        while (matcher.find()) {
            String word = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
            // The offsets spaceIndexA, flagC, flagA, markerOffsetA, markerSkipD and charCodeD work
            // out to 0 through 5. For example, flagA reverses bit 30 into bit 1, giving 2, and
            // charCodeD rotates 2^30+1 right by 30, giving 5. Each matched group must therefore
            // have at least six chars, or charAt throws. appendReplacement also interprets
            // backslashes and dollar signs in this text.
            matcher.appendReplacement(output, StringTransformer.linkedString10(markerSkipC, plainSeedJ ^ plainSeedF)
                    + word.charAt(spaceIndexA) + (char) charCodeO + word.charAt(flagC) + (char) charCodeB
                    + word.charAt(flagA) + (char) charCodeH + word.charAt(markerOffsetA)
                    + (char) markerOffsetD + word.charAt(markerSkipD) + (char) markerOffsetB + word.charAt(charCodeD));
        }
        // Copies the text after the last match. Without it, everything after that match would be
        // lost.
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Uppercases the first character that is neither a space nor part of a marker sequence. For
     * example, "  hi" becomes "  Hi": the two spaces fall through to the next index, and h reaches
     * the default case.
     */
    public static String capitalizeFirst(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Works on a copy, so the input string is never changed. A string with only spaces and
        // markers comes back with the same characters.
        char[] chars = string.toCharArray();
        scan:
        for (int i = scanStartB; i < chars.length; ++i) {
            switch (chars[i]) {
                case ' ': {
                    break;
                }
                case '\u00a7':
                case '&': {
                    // markerLimitA is 2, so a marker in the last position is passed over and the
                    // scan moves on to the next index.
                    if (chars.length < i + markerLimitA) break;
                    char c = chars[i + charCodeM];
                    // charCodeM and matchLimitB are both 1, so c and the uppercased slot are the
                    // character right after the marker. A match with charCodeC leaves c for the
                    // next round, where it may be capitalized by the default case.
                    if (c == charCodeC) break;
                    // A character found in this lookup string is stepped over along with the
                    // marker, so it is never capitalized and the scan continues after it.
                    if (StringTransformer.linkedString8(scanLimitB, maskSeedK ^ maskSeedG).indexOf(c) > matchLimitA) {
                        ++i;
                        break;
                    }
                    // Any other following character is uppercased in place, and the scan stops.
                    // For "&zhi", if z is absent from the lookup string, the result is "&Zhi".
                    chars[i + matchLimitB] = Character.toUpperCase(c);
                    break scan;
                }
                case '#': {
                    // markerLimitE rotates 0x80000003 by 31 to give 7, so end is seven chars past
                    // the hash.
                    int end = i + markerLimitE;
                    // markerLimitC is 1, so at least eight chars must remain from the hash onward.
                    // Otherwise the hash counts as an ordinary skipped position.
                    if (chars.length < end + markerLimitC) break;
                    // markerOffsetC is 1 (1 rotated by 0), so j visits the six chars from i+1 to
                    // i+6.
                    for (int j = i + markerOffsetC; j < end; ++j) {
                        char c = chars[j];
                        // The first of those six chars that is absent from the lookup string is
                        // uppercased, and the whole scan stops.
                        if (StringTransformer.linkedString7(scanLimitF, maskSeedE ^ maskSeedC).indexOf(c) == indexAnchorB) {
                            chars[j] = Character.toUpperCase(chars[j]);
                            break scan;
                        }
                    }
                    // Skip the six characters that follow the marker
                    i += 6;
                    // If all six chars are in the lookup string, the loop's ++i adds one more
                    // after the six skipped chars, so scanning resumes just past the sequence.
                    break;
                }
                default: {
                    // Any character that is neither a space nor a marker gets uppercased, and the
                    // scan ends.
                    chars[i] = Character.toUpperCase(chars[i]);
                    break scan;
                }
            }
        }
        return new String(chars);
    }

    public static String applyPattern(String string, boolean titleCase) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Only the choice of pattern depends on titleCase; the replacement text comes from the
        // same table slot either way.
        Pattern target = titleCase ? titleWordPattern : plainPattern;
        Matcher m = target.matcher(string);
        // replaceAll treats $ and backslash in the replacement as group references and escapes.
        // The text is decrypted on the first call and comes from the cache afterwards.
        return m.replaceAll(StringTransformer.linkedString6(zeroMask, plainSeedA ^ plainSeedE));
    }

    public static String replaceWithPattern(String string, boolean titleCase) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Mirrors the choice in rewriteWithCase: true selects wordPattern and false selects
        // titlePattern.
        Pattern target = titleCase ? wordPattern : titlePattern;
        Matcher m = target.matcher(string);
        // caseFlagG is 1, so this replacement comes from a different slot than the one
        // applyPattern uses.
        return m.replaceAll(StringTransformer.linkedString9(caseFlagG, plainSeedC));
    }

    /**
     * Rewrites each occurrence of markerChar into replacement. allowNonAlpha enables the
     * eight-char form, and tryEscape enables the two-char form that also lowercases the code char.
     */
    private static String replaceMarkers(String string, char markerChar, char replacement, boolean tryEscape, boolean allowNonAlpha) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Edits a copy, so the caller's string is left untouched.
        char[] chars = string.toCharArray();
        // scanStartA is 0. scanGapA rotates 2^27 right by 27 to give 1, so i stops one short of
        // the end and chars[i+1] always exists.
        scan:
        for (int i = scanStartA; i < chars.length - scanGapA; ++i) {
            if (chars[i] != markerChar) continue;
            // capitalizeSeedA is 1, so next is the char that immediately follows the marker.
            char next = chars[i + capitalizeSeedA];
            // markerLimitF reverses 0xE0000000 into 7, so the long form needs at least eight chars
            // from i onward.
            if (allowNonAlpha && next == markerSkipA && chars.length > i + markerLimitF) {
                // markerOffsetE is 2 and markerSkipB is 7, so k checks the six chars from i+2 to
                // i+7.
                for (int k = i + markerOffsetE; k <= i + markerSkipB; ++k) {
                    char other = chars[k];
                    if (StringTransformer.linkedString11(charCodeA, plainSeedD).indexOf(other) != indexAnchorA) continue;
                    // A single char that is missing from the lookup string leaves this marker as
                    // it is and resumes the outer scan.
                    continue scan;
                }
                chars[i] = replacement;
                // Together with the loop's ++i, this moves past all eight chars, so the six
                // checked chars are not rescanned as markers.
                i += 7;
                continue;
            }
            // When tryEscape is false, a marker that did not qualify for the long form stays
            // unchanged.
            if (!tryEscape) continue;
            if (StringTransformer.linkedString12(scanLimitE, plainSeedH ^ plainSeedG).indexOf(next) <= scanLimitC) continue;
            chars[i] = replacement;
            // Advances to the code char, lowercases it, and the loop's ++i then steps beyond it.
            // This way the code char is never treated as a new marker.
            ++i;
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static void initEncodedStrings() {
        try {
            decryptKeyLong = 5570087096365152033L;
            // XORs the stored long with a fixed mask to get the 64-bit key value.
            long decryptkey = decryptKeyLong ^ 0xc98bf000760eae0eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The top byte goes first. For i = 1, shifting left by 8 and then unsigned right by 56
            // isolates bits 55 to 48, so keyBytes holds the long in big-endian order.
            keyBytes[0] = (byte) (decryptkey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptkey << (8 * i) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            byte[] iv = new byte[8];
            IvParameterSpec paramSpec = new IvParameterSpec(iv);
            // A failure here or in any slot fill ends up in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), paramSpec);
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0: {
                        // Each slot is filled by a call into another class with a fixed byte and
                        // int. a later decodes the result as Base64, so every filled value must be
                        // valid Base64 of a DES ciphertext.
                        StringTransformer.encodedStrings[0] = Cipher3.decode("", (byte) 113, 66);
                        StringTransformer.encodedStrings[1] = DebugMessages.unscramble("", (byte) 113, 68);
                        StringTransformer.encodedStrings[2] = DebugMessages.decode("", (byte) 113, 66);
                        StringTransformer.encodedStrings[3] = Cipher7.unscramble("", (byte) 113, 68);
                        StringTransformer.encodedStrings[4] = ErrorTextDecoder.unmask("", (byte) 113, 69);
                        StringTransformer.encodedStrings[5] = Cipher17.unmask("", (byte) 113, 69);
                        StringTransformer.encodedStrings[6] = Cipher10.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[7] = Cipher7.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[8] = DebugMessages.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[9] = ChannelTextDecoder.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[10] = Cipher11.decrypt("", (byte) 113, 67);
                        StringTransformer.encodedStrings[11] = Cipher6.unscramble("", (byte) 113, 68);
                        StringTransformer.encodedStrings[12] = StringDecoderE.unpack("", (byte) 113, 65);
                        break;
                    }
                    case 1: {
                        StringTransformer.encodedStrings[0] = Cipher5.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[1] = Cipher17.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[2] = Cipher7.unpack("", (byte) 113, 65);
                        StringTransformer.encodedStrings[3] = DebugMessages.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[4] = StringDecoderB.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[5] = MessageKeys.decode("", (byte) 113, 66);
                        StringTransformer.encodedStrings[6] = Cipher2.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[7] = Cipher13.decodeStringB("", (byte) 113, 70);
                        StringTransformer.encodedStrings[8] = Cipher6.unpack("", (byte) 113, 65);
                        StringTransformer.encodedStrings[9] = StringDecoderC.decrypt("", (byte) 113, 67);
                        StringTransformer.encodedStrings[10] = StringDecoderE.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[11] = MessageKeys.reveal("", (byte) 113, 70);
                        StringTransformer.encodedStrings[12] = Cipher8.reveal("", (byte) 113, 70);
                        break;
                    }
                    case 2: {
                        StringTransformer.encodedStrings[0] = Cipher20.unscramble("", (byte) 113, 68);
                        break;
                    }
                    case 4: {
                        StringTransformer.encodedStrings[0] = ProtocolStrings.decrypt("", (byte) 113, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws t unchanged, including checked exceptions. The class's static block
            // then fails with ExceptionInInitializerError.
            throw StringTransformer.rethrow(t);
        }
    }

    // Resolved by name from the call-site bootstrap; decrypts and caches one string table entry.
    private static String a(int index, long decryptkey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 0x13 and the mask used in initEncodedStrings. The key passed
        // by each linkedString call therefore differs from the raw DES key value.
        decryptkey = decryptkey ^ 0x13L ^ 0xc98bf000760eae0eL;
        // Only an empty slot triggers decryption. Two threads that arrive together may both
        // decrypt, but they store the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException whose
                // message comes from another class.
                throw new RuntimeException(StringDecoderE.decrypt("", (byte) 23, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initEncodedStrings: byte 0 takes bits 63 to 56 and byte
            // 7 takes bits 7 to 0.
            keyBytes[0] = (byte) (decryptkey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptkey << (8 * i) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            byte[] iv = new byte[8];
            IvParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), paramSpec);
            // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8. A wrong key
            // throws or produces garbled text, and nothing is cached if this line throws.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Bootstrap for the linkedString call sites. It returns Object so that its handle type matches
     * the one bootstrapHandle looks up.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name given as a byte array, with a
            // descriptor string returned by another class.
            MethodHandle mh = caller.findStatic(StringTransformer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 125, 66), StringTransformer.class.getClassLoader()));
            // asType adapts the handle to the requested (int, long) to String type.
            // CallSiteCache.site then checks that the target type equals the requested type
            // exactly.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException whose message includes the
            // requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(LinkFailureText.decode("", (byte) 125, 66) + name
                    + LinkTypeText.decode("", (byte) 125, 66) + type.toString(), e);
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(t), which the
     * compiler treats as a terminating path. The cast to T is unchecked and erased, so the
     * original Throwable is thrown unchanged, and the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Stores the outcome of a one-time link per slot: either a value or the LinkageError raised
     * while producing it.
     */
    private static final class CallSiteCache {
        /**
         * Slot 1 holds the bootstrap handle. Slot 0 and slots 2 to 13 hold the call sites of
         * linkedString0 through linkedString12, which accounts for all 14 cells.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // The compareAndSet only stores into an empty cell. When threads race, every caller
            // gets back whatever entry was stored first, so one link result wins.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the Lookup, the name and the MethodType, in that order, which is why
                // args[2] is the expected type.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // invokeExact in the linkedString methods needs the target type to match exactly,
                // so a mismatch is rejected here at link time.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap that cannot take a Lookup followed by at least one more
                // argument.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through an identity handle for the type in args[2] converts
                // it to that type, or throws a ClassCastException, which is then wrapped.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // If the reflective exception already wraps a LinkageError, that error is reused as
            // is.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            // The default mapping is IncompatibleClassChangeError. The checks below replace it
            // with a more specific error; only one of them can apply, because the exception types
            // are distinct.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(error.getMessage());
            // The cause is the original cause when one exists; otherwise it is the reflective
            // exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same sneaky rethrow as rethrow. It lets the linkedString methods propagate whatever the
         * target throws, unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all linkedString methods, so the lookup happens at most until one
        // result is stored.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                // Looks for a static method of this class that takes a Lookup, a String and a
                // MethodType and returns Object, which is the shape of bootstrapCallSite.
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringTransformer.class, "",
                        MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
            } catch (ReflectiveOperationException e) {
                // Converts a reflective failure into the matching LinkageError and caches it, so
                // later callers see the same error.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed, and otherwise returns the handle.
        return (MethodHandle) cached.get();
    }

    /**
     * Returns the decrypted text for index under key. It supplies upperKeyword, and its call site
     * lives in slot 0.
     */
    private static String linkedString0(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                // Links only on the first call. Later calls skip straight to invoking the cached
                // call site's target.
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                // A link failure is cached, so every later call rethrows the same LinkageError.
                cached = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            // invokeExact needs the call's static type to be exactly (int, long) to String. The
            // int and long parameters and the String cast provide that, and site() already checked
            // the target against it.
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            // Exceptions from the target, including checked ones such as BadPaddingException,
            // propagate unchanged.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme as linkedString0, using slot 2. It supplies lowerKeyword.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 3. It supplies the source of plainPattern.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 4. It supplies the source of titleWordPattern.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 5. It supplies the source of titlePattern.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 6. It supplies the source of wordPattern.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 7. It supplies the replacement text used by applyPattern.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 8. It supplies the lookup string that capitalizeFirst checks after a
     * hash.
     */
    private static String linkedString7(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 9. It supplies the lookup string that capitalizeFirst checks after a
     * section sign or ampersand.
     */
    private static String linkedString8(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 10. It supplies the replacement text used by replaceWithPattern.
     */
    private static String linkedString9(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 11. It is called once per match in rewriteWithCase, where the cache
     * in a keeps repeated calls cheap.
     */
    private static String linkedString10(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 12. It supplies the lookup string for the six chars checked in the
     * long form of replaceMarkers.
     */
    private static String linkedString11(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using slot 13. It supplies the lookup string for the single code char in the
     * short form of replaceMarkers.
     */
    private static String linkedString12(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(13);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class<?>[]{int.class, long.class})), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(13, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) cached.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}

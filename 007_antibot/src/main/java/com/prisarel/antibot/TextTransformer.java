/*
 * Rewrites formatting codes in text: it swaps a marker character for a replacement when a color
 * code or hex run follows it, upper-cases the first visible character past leading codes, and
 * converts regex matches in both directions. Every string it needs (regex sources, replacements,
 * character sets, PREFIX and LABEL) comes from a() at run time. Each link method lazily builds a
 * MutableCallSite through the bootstrap c, caches it in one slot of ConstantReference.lambdas, and
 * invokes it with an index and a long key. a() then decrypts encryptedEntries[index] once and
 * keeps the plaintext in decryptedCache. The static initializer must therefore unpack the numeric
 * fields, allocate both arrays and fill encryptedEntries before any link method runs.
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
 * All state and methods are static, so callers use the class without an instance, and everything
 * below is ready once class initialization has finished.
 */
public class TextTransformer {
    /**
     * seedLow XORed with seedLowMask is the key encodeText passes when it fetches its replacement
     * string; seedHigh XORed with seedHighMask is the key decodeText passes for its own
     * replacement.
     */
    private static long seedHigh;
    private static long seedLow;
    /**
     * Each rule (A, B, C and All) has four fields: the marker char to find, the char that replaces
     * it, and two ints read as "nonzero means on" that enable the color-code branch and the
     * hex-run branch of replaceMarkers.
     */
    private static int ruleAllMarker;
    private static int ruleCReplacement;
    private static int encodePatternIndex;
    private static int blueHighIndex;
    private static int hexMinLengthOffset;
    public static final char AMPERSAND_CHAR;
    private static int ruleBHexFlag;
    private static int capitalizeCodesIndex;
    private static int markerStart;
    private static int blueLowIndex;
    private static int capitalizeCodesThreshold;
    private static long colorCodesKey;
    private static int greenHighIndex;
    private static long encodePatternKey;
    private static int decodeReplacementIndex;
    private static int hexColorMinExtra;
    private static long capitalizeCodesMask;
    private static long prefixMask;
    private static int ruleBColorFlag;
    private static int greenHighSeparator;
    private static int greenLowIndex;
    private static int decodeAlternatePatternMask;
    private static int ruleAMarker;
    /**
     * Rotating zero by any distance and masking with ~0 still gives zero, so encodeDefault passes
     * false and uses encodePattern. This initializer sits above the static block, so it runs
     * before it.
     */
    private static int encodeDefaultFlag = (0 >>> 254 | 0 << -254) & ~0;
    private static int ruleBReplacement;
    private static int ruleAReplacement;
    private static int ruleAHexFlag;
    private static long encodeAlternatePatternKey;
    private static long labelKey;
    private static int hashCharCode;
    private static long hexDigitsMask;
    private static int codeHashChar;
    private static int ruleAllColorFlag;
    private static int hexColorSpan;
    private static int codeUpperOffset;
    public static final String LABEL;
    private static int groupIndex;
    private static int ruleBMarker;
    private static int decodeDefaultFlag;
    private static long hexDigitsKey;
    private static int capitalizeStart;
    private static int markerNextOffset;
    private static int encodeAlternatePatternMask;
    private static int extraCapacity;
    private static int greenLowSeparator;
    private static int cacheSize;
    private static int ruleCHexFlag;
    private static int entryCount;
    private static int redHighSeparator;
    /**
     * The four patterns are final and are compiled once in the static block. Pattern objects are
     * immutable and can be shared between threads, and each call below builds its own Matcher.
     */
    private static final Pattern decodePattern;
    private static int colorCodesMask;
    private static int colorCodesIndex;
    private static int encodeAlternatePatternIndex;
    private static int colorCodesThreshold;
    private static final Pattern encodePattern;
    private static int capitalizeHexMask;
    private static long decodeAlternatePatternKey;
    private static int codeCharOffset;
    private static int ruleAColorFlag;
    private static long seedHighMask;
    private static final Pattern encodeAlternatePattern;
    private static int markerEndMargin;
    private static int ruleAllReplacement;
    private static int hexNotFound;
    private static int hexDigitsIndex;
    /**
     * Base64 text indexed by the first argument of a(). It is filled by loadEncryptedEntries, and
     * a() decodes and decrypts it on demand.
     */
    private static String[] encryptedEntries;
    private static long prefixKey;
    private static int decodeAlternatePatternIndex;
    public static final char SECTION_CHAR;
    private static int redLowSeparator;
    private static int decodePatternIndex;
    private static int ruleCColorFlag;
    public static final String PREFIX;
    private static final Pattern decodeAlternatePattern;
    private static long hexPrefixKey;
    private static int redHighIndex;
    private static long decodePatternMask;
    private static int redLowIndex;
    private static long decodePatternKey;
    private static int hexStartOffset;
    /**
     * Parallel to encryptedEntries by index: slot i stays null until a() first decrypts entry i,
     * then holds that plaintext for every later call. Any index that reaches a() must be below
     * both cacheSize and entryCount.
     */
    private static String[] decryptedCache;
    private static int codeMinLengthOffset;
    public static final char HASH_CHAR;
    private static long seedLowMask;
    private static int sectionCharCode;
    private static int hexEndOffset;
    private static long entryKeySeed;
    private static long labelMask;
    private static int prefixIndex;
    private static long hexPrefixMask;
    private static int capitalizeHexIndex;
    private static int hexPrefixIndex;
    private static int hexColorStart;
    private static long capitalizeCodesKey;
    private static int labelIndex;
    private static long encodePatternMask;
    /**
     * Reversing the bits of zero gives zero, so encodeText always passes 0 as the index to its
     * replacement lookup.
     */
    private static int encodeReplacementIndex = Integer.reverse(0);
    private static int capitalizeHexNotFound;
    private static int ruleCMarker;
    private static int ruleAllHexFlag;
    private static int blueHighSeparator;
    private static int hexMarker;
    private static long capitalizeHexKey;
    private static int ampersandCharCode;

    static {
        // constants are kept in scrambled form and unpacked when the class loads
        seedLow = Long.reverse(1959415451858178584L);
        seedLowMask = Long.reverse(8646911284551352320L);
        // Shifting zero either way yields zero, so decodeDefault passes false and uses
        // decodePattern.
        decodeDefaultFlag = 0 >>> 206 | 0 << ~206 + 1;
        decodeReplacementIndex = Integer.reverse(Integer.MIN_VALUE);
        seedHighMask = Long.reverse(1959415451858178584L);
        seedHigh = Long.reverse(8646911284551352320L);
        ruleCMarker = Integer.reverse(-452984832);
        // x >>> n | x << -n is a right rotation by n, the same as Integer.rotateRight. Only the
        // low five bits of a shift count matter: 140 acts as 12 and -140 acts as 20, so this line
        // is x >>> 12 | x << 20. ~n + 1 equals -n, and & ~0 leaves a value unchanged.
        ruleCReplacement = 155648 >>> 140 | 155648 << -140;
        ruleCColorFlag = (16777216 >>> 56 | 16777216 << -56) & ~0;
        ruleCHexFlag = 1073741824 >>> 126 | 1073741824 << -126;
        ruleAllMarker = (155648 >>> 140 | 155648 << -140) & ~0;
        ruleAllReplacement = (668 >>> 162 | 668 << -162) & ~0;
        ruleAllColorFlag = 128 >>> 135 | 128 << ~135 + 1;
        ruleAllHexFlag = Integer.reverse(Integer.MIN_VALUE);
        ruleBMarker = -2147483639 >>> 158 | -2147483639 << ~158 + 1;
        ruleBReplacement = Integer.reverse(-452984832);
        ruleBColorFlag = Integer.reverse(Integer.MIN_VALUE);
        ruleBHexFlag = Integer.reverse(0);
        ruleAMarker = Integer.reverse(1677721600);
        ruleAReplacement = Integer.reverse(-452984832);
        ruleAColorFlag = Integer.reverse(0);
        ruleAHexFlag = Integer.reverse(Integer.MIN_VALUE);
        extraCapacity = Integer.reverse(67108864);
        groupIndex = Integer.reverse(Integer.MIN_VALUE);
        hexPrefixIndex = (8388608 >>> 246 | 8388608 << -246) & ~0;
        hexPrefixKey = Long.reverse(1959415451858178584L);
        hexPrefixMask = Long.reverse(8646911284551352320L);
        redHighIndex = 0 >>> 59 | 0 << -59;
        redHighSeparator = (5344 >>> 165 | 5344 << ~165 + 1) & ~0;
        redLowIndex = Integer.reverse(Integer.MIN_VALUE);
        redLowSeparator = 10944512 >>> 176 | 10944512 << -176;
        greenHighIndex = 8388608 >>> 182 | 8388608 << -182;
        greenHighSeparator = (5344 >>> 197 | 5344 << -197) & ~0;
        greenLowIndex = (-2147483647 >>> 191 | -2147483647 << ~191 + 1) & ~0;
        greenLowSeparator = (42752 >>> 200 | 42752 << -200) & ~0;
        blueHighIndex = Integer.reverse(536870912);
        blueHighSeparator = Integer.reverse(-452984832);
        blueLowIndex = Integer.reverse(-1610612736);
        markerStart = Integer.reverse(0);
        markerEndMargin = (268435456 >>> 188 | 268435456 << -188) & ~0;
        markerNextOffset = Integer.reverse(Integer.MIN_VALUE);
        hexMarker = (1146880 >>> 47 | 1146880 << ~47 + 1) & ~0;
        hexMinLengthOffset = Integer.reverse(-536870912);
        hexStartOffset = (8192 >>> 236 | 8192 << -236) & ~0;
        hexEndOffset = Integer.reverse(-536870912);
        hexDigitsIndex = Integer.reverse(-1073741824);
        hexDigitsKey = Long.reverse(1959415451858178584L);
        hexDigitsMask = Long.reverse(8646911284551352320L);
        hexNotFound = Integer.reverse(-1);
        colorCodesIndex = 256 >>> 198 | 256 << ~198 + 1;
        colorCodesMask = (-1 >>> 52 | -1 << ~52 + 1) & ~0;
        colorCodesKey = Long.reverse(7147562222588989976L);
        colorCodesThreshold = (-1 >>> 130 | -1 << ~130 + 1) & ~0;
        capitalizeStart = Integer.reverse(0);
        codeMinLengthOffset = Integer.reverse(1073741824);
        codeCharOffset = 524288 >>> 179 | 524288 << -179;
        codeHashChar = 293601280 >>> 151 | 293601280 << ~151 + 1;
        capitalizeCodesIndex = Integer.reverse(-1610612736);
        capitalizeCodesKey = Long.reverse(1959415451858178584L);
        capitalizeCodesMask = Long.reverse(8646911284551352320L);
        capitalizeCodesThreshold = Integer.reverse(-1);
        codeUpperOffset = Integer.reverse(Integer.MIN_VALUE);
        hexColorSpan = (14336 >>> 235 | 14336 << -235) & ~0;
        hexColorMinExtra = Integer.reverse(Integer.MIN_VALUE);
        hexColorStart = (131072 >>> 241 | 131072 << -241) & ~0;
        capitalizeHexIndex = 98304 >>> 238 | 98304 << -238;
        capitalizeHexMask = Integer.reverse(-1);
        capitalizeHexKey = Long.reverse(7147562222588989976L);
        capitalizeHexNotFound = Integer.reverse(-1);
        cacheSize = (109051904 >>> 183 | 109051904 << ~183 + 1) & ~0;
        entryCount = Integer.reverse(-1342177280);
        prefixIndex = 14 >>> 97 | 14 << ~97 + 1;
        prefixKey = Long.reverse(1959415451858178584L);
        prefixMask = Long.reverse(8646911284551352320L);
        hashCharCode = (2240 >>> 134 | 2240 << ~134 + 1) & ~0;
        sectionCharCode = (-536870892 >>> 29 | -536870892 << -29) & ~0;
        labelIndex = (32 >>> 130 | 32 << -130) & ~0;
        labelKey = Long.reverse(1959415451858178584L);
        labelMask = Long.reverse(8646911284551352320L);
        ampersandCharCode = -1744830464 >>> 122 | -1744830464 << ~122 + 1;
        encodePatternIndex = (9 >>> 192 | 9 << -192) & ~0;
        encodePatternKey = Long.reverse(1959415451858178584L);
        encodePatternMask = Long.reverse(8646911284551352320L);
        encodeAlternatePatternIndex = Integer.reverse(1342177280);
        encodeAlternatePatternMask = Integer.reverse(-1);
        encodeAlternatePatternKey = Long.reverse(7147562222588989976L);
        decodePatternIndex = Integer.reverse(-805306368);
        decodePatternKey = Long.reverse(1959415451858178584L);
        decodePatternMask = Long.reverse(8646911284551352320L);
        decodeAlternatePatternIndex = Integer.reverse(805306368);
        decodeAlternatePatternMask = Integer.reverse(-1);
        decodeAlternatePatternKey = Long.reverse(7147562222588989976L);
        // Both arrays must exist before loadEncryptedEntries writes into encryptedEntries and
        // before the first link call reaches a(). If these lines moved below the link calls, a()
        // would dereference a null array.
        decryptedCache = new String[cacheSize];
        encryptedEntries = new String[entryCount];
        // Must run before PREFIX, LABEL and the patterns are resolved, since each of them is read
        // out of encryptedEntries through a().
        loadEncryptedEntries();
        // The first call to each link method also bootstraps its call site. Any exception thrown
        // here escapes the static initializer, so the JVM reports ExceptionInInitializerError, and
        // later uses of the class fail with NoClassDefFoundError.
        PREFIX = linkPrefix(prefixIndex, prefixKey ^ prefixMask);
        // Casting an int to char keeps its low 16 bits, so each code field must already hold a
        // valid UTF-16 unit.
        HASH_CHAR = (char) hashCharCode;
        SECTION_CHAR = (char) sectionCharCode;
        LABEL = linkLabel(labelIndex, labelKey ^ labelMask);
        AMPERSAND_CHAR = (char) ampersandCharCode;
        // The patterns are fetched in two styles: two pass index and key ^ mask, and two pass
        // index & mask with the raw key. Both reach the same lookup, and an invalid regex throws
        // PatternSyntaxException during class initialization.
        encodePattern = Pattern.compile(linkEncodePattern(encodePatternIndex, encodePatternKey ^ encodePatternMask));
        encodeAlternatePattern = Pattern.compile(linkEncodeAlternatePattern(encodeAlternatePatternIndex & encodeAlternatePatternMask, encodeAlternatePatternKey));
        decodePattern = Pattern.compile(linkDecodePattern(decodePatternIndex, decodePatternKey ^ decodePatternMask));
        decodeAlternatePattern = Pattern.compile(linkDecodeAlternatePattern(decodeAlternatePatternIndex & decodeAlternatePatternMask, decodeAlternatePatternKey));
    }

    /**
     * Uses the flag fixed at class load, so it always picks the same one of the two decode
     * patterns.
     */
    public static String decodeDefault(String string) {
        return decodeText(string, decodeDefaultFlag != 0);
    }

    // Decrypts one stored entry; the call sites link to this method by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two more constants to form the 64-bit value whose bytes
        // become the cipher key. For linkPrefix the result is prefixKey ^ prefixMask ^ 0x1e ^
        // 0x692bd5ab64117c96L.
        long hint = key ^ 0x1eL ^ 0x692bd5ab64117c96L;
        // Decrypts only on the first request for an index. The check and the store are not
        // synchronized, so two threads may both decrypt the same entry, each storing a string with
        // the same content.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and the key factory are looked up each time an uncached entry is
                // decrypted. Their names are built from byte arrays, and any failure during lookup
                // becomes a RuntimeException carrying a message from MessageDecoder.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (19 + 50), (byte) (4 + 79),
                        (byte) (24 + 23), (byte) (38 + 29), (byte) (59 + 7), (byte) (12 + 55), (byte) (25 + 22),
                        (byte) (24 + 56), (byte) (39 + 36), (byte) (62 + 5), 83, (byte) (39 + 14), 80, (byte) (54 + 43),
                        (byte) (78 + 22), (byte) (34 + 66), (byte) (6 + 99), (byte) (65 + 45), (byte) (38 + 65)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (16 + 52), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(MessageDecoder.decode("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07c2\u07d3\u07d3\u07d7\u07db\u07cf\u07e7\u07e5\u07d9\u07b6\u07b7\u07e5\u07e2\u07e4\u07eb",
                        (byte) 27, 68));
            }
            // Splits hint into eight bytes, most significant first. For c = 1, hint << 8 drops the
            // top byte and >>> 56 keeps the next one, so ekey[c] holds bits 63-8c down to 56-8c.
            byte[] ekey = new byte[8];
            ekey[0] = (byte) (hint >>> 56);
            for (int c = 1; c < 8; c++) {
                ekey[c] = (byte) (hint << 8 * c >>> 56);
            }
            // DESKeySpec reads the first eight bytes of ekey. The IV is eight bytes long, and
            // doFinal returns the stored text only if the key, IV and transformation are the ones
            // that produced it; otherwise it may throw or return wrong bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(ekey)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, so malformed text throws IllegalArgumentException before
            // decryption starts. The plaintext bytes are read as UTF-8, and the result is cached
            // in the same slot index.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedEntries[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Uses the flag fixed at class load; with encodeDefaultFlag at zero this is encodeText(string,
     * false).
     */
    public static String encodeDefault(String string) {
        return encodeText(string, encodeDefaultFlag != 0);
    }

    /**
     * Encodes with the default flag, then decodes the result with the default flag. Null and empty
     * input come back unchanged, because both steps return such input as is.
     */
    public static String roundTrip(String string) {
        return decodeDefault(encodeDefault(string));
    }

    // Bootstrap for the string call sites; looked up by its name
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // Bootstrap used by every link method. It looks up a static method of this class by a name
        // from a byte array and a descriptor from DescriptorDecoder. It wraps that method in a
        // MutableCallSite and adapts it to the requested type with asType. getDynamicIndexCallSite
        // then requires the target type to equal (int, long) String.
        try {
            return new MutableCallSite(caller.findStatic(TextTransformer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("\u0149\u016b\u016d\u014d\u0171\u0190\u0188\u019e\u018a\u0159\u0197\u018d\u019b\u0195\u015e\u0183\u01a5\u01a4\u019c\u01a2\u019c\u0171",
                    (byte) 81, 66), TextTransformer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // The name argument is used only here, in the error text. The failure message joins
            // decoded pieces with the name and the requested type, and keeps the original
            // exception as the cause.
            throw new RuntimeException(BootstrapErrorDecoder.unshift("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0864\u0875\u0875\u0879\u087d\u0871\u0889\u0887\u087b\u0858\u0859\u0887\u0884\u0886\u088d\u0504",
                    (byte) 81, 67) + name + SeparatorDecoder.decode("\u04e2", (byte) 81, 68)
                    + type.toString(), exception);
        }
    }

    /**
     * Encodes, then decodes with the same flag, so both steps use matching pattern choices; null
     * or empty input passes through unchanged.
     */
    public static String reencode(String string, boolean flag) {
        return decodeText(encodeText(string, flag), flag);
    }

    /**
     * Applies replaceMarkers with rule A's marker, replacement and two flags, each read as nonzero
     * means on.
     */
    public static String replaceCharRuleA(String characters) {
        return replaceMarkers(characters, (char) ruleAMarker, (char) ruleAReplacement, ruleAColorFlag != 0, ruleAHexFlag != 0);
    }

    /**
     * Upper-cases the first visible character, skipping spaces, formatting codes and hex runs, and
     * edits at most one character. Null or empty input is returned as is; otherwise a new String
     * is always built from the edited copy.
     */
    public static String capitalizeFirst(String string) {
        if (string == null || string.isEmpty()) return string;
        char[] chars = string.toCharArray();
        // The label lets each case end the whole scan as soon as one character has been
        // upper-cased.
        scan:
        for (int index = capitalizeStart; index < chars.length; index++) {
            switch (chars[index]) {
                // A space only ends the switch, so the loop moves on to the next character.
                case ' ':
                    break;
                // A '#' may start a hex run of hexColorSpan characters. If the text is too short
                // for the run plus hexColorMinExtra, the '#' is skipped like a space.
                case '#': {
                    int end = index + hexColorSpan;
                    if (chars.length < end + hexColorMinExtra)
                        break;
                    // Walks the run. The first character that is not in the capitalize hex set is
                    // upper-cased and ends the scan; if all are in the set, the run is skipped.
                    for (int subIndex = index + hexColorStart; subIndex < end; ++subIndex) {
                        if (linkCapitalizeHexChars(capitalizeHexIndex & capitalizeHexMask, capitalizeHexKey).indexOf(chars[subIndex]) == capitalizeHexNotFound) {
                            chars[subIndex] = Character.toUpperCase(chars[subIndex]);
                            break scan;
                        }
                    }
                    // Together with the loop's own increment this moves the index seven places
                    // past the '#' before scanning continues.
                    index += 6;
                    break;
                }
                // Both '&' and the section sign start a two-character code. A code too short to
                // read, or whose code char equals codeHashChar, is passed over one character at a
                // time.
                case '&':
                case '\u00a7': {
                    if (chars.length < index + codeMinLengthOffset)
                        break;
                    char letterCode = chars[index + codeCharOffset];
                    if (letterCode == codeHashChar)
                        break;
                    // A code char found in the capitalize code set above the threshold is a
                    // formatting code, so index++ plus the loop increment skips both the marker
                    // and its code char.
                    if (linkCapitalizeCodeChars(capitalizeCodesIndex, capitalizeCodesKey ^ capitalizeCodesMask).indexOf(letterCode) > capitalizeCodesThreshold) {
                        index++;
                        break;
                    }
                    // Any other code char is upper-cased in place through codeUpperOffset, and the
                    // scan ends.
                    chars[index + codeUpperOffset] = Character.toUpperCase(letterCode);
                    break scan;
                }
                default:
                    // Any other character is the first visible one, so it is upper-cased and the
                    // scan ends. Character.toUpperCase leaves non-letters unchanged.
                    chars[index] = Character.toUpperCase(chars[index]);
                    break scan;
            }
        }
        // Returns a new String even when no character changed.
        return new String(chars);
    }

    /**
     * Scans for the marker char and rewrites it to the replacement when a valid hex run follows
     * (flag2) or a listed code char follows (flag). Null and empty strings are returned unchanged.
     */
    private static String replaceMarkers(String string, char character, char character2, boolean flag, boolean flag2) {
        if (string != null && !string.isEmpty()) {
            char[] chars = string.toCharArray();
            // Stops markerEndMargin characters early, so reading the character after a marker
            // stays inside the array.
            markers:
            for (int index = markerStart; index < chars.length - markerEndMargin; index++) {
                if (chars[index] == character) {
                    // The character just after the marker decides which branch applies.
                    char character3 = chars[index + markerNextOffset];
                    // The hex branch needs flag2, the hex marker right after the marker, and
                    // enough remaining length. That length test is what keeps the digit reads
                    // below inside the array.
                    if (flag2 && character3 == hexMarker && chars.length > index + hexMinLengthOffset) {
                        for (int subIndex = index + hexStartOffset; subIndex <= index + hexEndOffset; ++subIndex) {
                            char character4 = chars[subIndex];
                            // One non-digit in the run abandons this marker entirely: continue
                            // markers moves to the next index without trying the color-code
                            // branch.
                            if (linkMarkerHexChars(hexDigitsIndex, hexDigitsKey ^ hexDigitsMask).indexOf(character4) == hexNotFound) {
                                continue markers;
                            }
                        }
                        // Only the marker is replaced; the run stays as written. index += 7 plus
                        // the loop increment skips eight characters, so a marker inside the run is
                        // never rewritten.
                        chars[index] = character2;
                        index += 7;
                        continue;
                    }
                    // Reached when the hex branch did not apply. The color branch replaces the
                    // marker, then lowercases the following code char and steps over it so it is
                    // not examined again.
                    if (flag && linkMarkerCodeChars(colorCodesIndex & colorCodesMask, colorCodesKey).indexOf(character3) > colorCodesThreshold) {
                        chars[index] = character2;
                        index++;
                        chars[index] = Character.toLowerCase(chars[index]);
                    }
                }
            }
            return new String(chars);
        }
        // Returns the same reference for null or empty input.
        return string;
    }

    /**
     * Same scan as rule A, with rule B's marker, replacement and flags.
     */
    public static String replaceCharRuleB(String unit) {
        return replaceMarkers(unit, (char) ruleBMarker, (char) ruleBReplacement, ruleBColorFlag != 0, ruleBHexFlag != 0);
    }

    /**
     * Fills encryptedEntries during class initialization. Every slot that a() will later read must
     * be set here.
     */
    private static void loadEncryptedEntries() {
        try {
            // This is the only place entryKeySeed is written; the XOR below gives the 64-bit value
            // split into key bytes.
            entryKeySeed = 1749884760571546840L;
            long hint = entryKeySeed ^ 0x692bd5ab64117c96L;
            // The cipher is built and initialized the same way as in a(), with names from byte
            // arrays and the key taken from hint.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), (byte) (29 + 40),
                    (byte) (64 + 19), (byte) (10 + 37), (byte) (65 + 2), (byte) (27 + 39), 67, (byte) (8 + 39),
                    (byte) (68 + 12), (byte) (34 + 41), (byte) (62 + 5), (byte) (29 + 54), (byte) (37 + 16),
                    (byte) (47 + 33), (byte) (41 + 56), (byte) (27 + 73), (byte) (5 + 95), (byte) (48 + 57), 110,
                    (byte) (100 + 3)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (50 + 33)},
                    StandardCharsets.UTF_8));
            // Same byte split as in a(): ekey[c] is byte c of hint, counting from the most
            // significant.
            byte[] ekey = new byte[8];
            ekey[0] = (byte) (hint >>> 56);
            for (int c = 1; c < 8; c++) {
                ekey[c] = (byte) (hint << 8 * c >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(ekey)), new IvParameterSpec(new byte[8]));
            // With size fixed at 1 the loop runs once, with c = 0.
            int size = 1;
            for (int c = 0; c < size; c++) {
                switch (c) {
                    case 0:
                        // Case 0 fills slots 0 through 12, so encryptedEntries must have at least
                        // thirteen slots.
                        encryptedEntries[0] = EntryDecoder.decode("\u0547\u0527\u0526\u0524\u0542\u0527\u0551\u0520\u052c\u052c\u051a\u0520",
                                (byte) 97, 68);
                        encryptedEntries[1] = TableDecoder.unmask("\u01b0\u0190\u018f\u018d\u01ab\u0190\u01ba\u0189\u0195\u0195\u0183\u0189",
                                (byte) 97, 65);
                        encryptedEntries[2] = ChunkDecoder.unwrap("\u0564\u056b\u0598\u0571\u0559\u0575\u055b\u0569\u0573\u057f\u0570\u0565",
                                (byte) 97, 70);
                        encryptedEntries[3] = BlockDecoder.decipher("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0597\u0589\u058d\u059e\u058c\u0570\u05a1\u05af\u059c\u0594\u0567",
                                (byte) 97, 69);
                        encryptedEntries[4] = SegmentDecoder.decipher("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0586\u05ac\u058a\u057c\u0597\u05ad\u05a5\u05a4\u05a0\u0590\u0587\u058f\u0576\u0595\u0583\u05ad\u05bc\u05b9\u0585\u05ab\u057f\u05aa\u05bc\u058d\u05be\u058e\u05c6\u0596\u0597\u0583\u05b5\u05c4\u05a3\u0590\u0591",
                                (byte) 97, 69);
                        encryptedEntries[5] = FragmentDecoder.unshift("\u054a\u051a\u0509\u0555\u054b\u0526\u0553\u054e\u0548\u0546\u0539\u052e\u054b\u055b\u0540\u0518\u0541\u054b\u0536\u055c\u0538\u0541\u0567\u0545\u0537\u0552\u0568\u0560\u055f\u055b\u054b\u0542\u054a\u0531\u0550\u053e\u0568\u0577\u0574\u0540\u0566\u053a\u0565\u0577\u0548\u0579\u0549\u0581\u0551\u0552\u053e\u0570\u057f\u055e\u054b\u054c",
                                (byte) 97, 67);
                        encryptedEntries[6] = PieceDecoder.decipher("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0597\u0589\u058d\u059e\u058c\u0570\u05a1\u05af\u059c\u0594\u0567",
                                (byte) 97, 69);
                        encryptedEntries[7] = ChunkDecoder.unwrap("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0597\u0589\u058d\u059e\u058c\u0570\u05a1\u05af\u059c\u0594\u0567",
                                (byte) 97, 70);
                        encryptedEntries[8] = ChunkDecoder.unscramble("\u01b3\u0183\u0172\u01be\u01b4\u018f\u01bc\u01b7\u01b1\u01af\u01a2\u0197\u01b4\u01c4\u01a9\u0181\u01aa\u01b4\u019f\u01c5\u01a1\u01aa\u01d0\u01ae\u01a0\u01bb\u01d1\u01c9\u01c8\u01c4\u01b4\u01ab\u01b3\u019a\u01b9\u01a7\u01d1\u01e0\u01dd\u01a9\u01cf\u01a3\u01ce\u01e0\u01b1\u01e2\u01b2\u01ea\u01ba\u01bb\u01a7\u01d9\u01e8\u01c7\u01b4\u01b5",
                                (byte) 97, 66);
                        encryptedEntries[9] = SliceDecoder.decipher("\u0585\u0576\u056a\u0577\u0556\u0574\u058d\u057b\u0594\u0568\u056c\u059b\u059f\u0593\u0580\u05a6\u0585\u0596\u0562\u055b\u05ab\u0598\u0584\u0581\u05a8\u058e\u056a\u0567\u05ae\u0592\u05b1\u05b0\u056c\u05ad\u056e\u0596\u0584\u058e\u05a6\u05ba\u05b3\u05bc\u0595\u057b\u05ac\u057e\u05c1\u0592\u05b8\u05a5\u05c4\u05c4\u05c2\u05b9\u0590\u0591",
                                (byte) 97, 69);
                        encryptedEntries[10] = PartDecoder.unmask("\u01b1\u01ae\u018c\u01b9\u018a\u01a7\u01b3\u01aa\u019c\u018e\u0176\u0199\u018f\u017f\u019d\u01c2\u01c9\u018b\u01c9\u01be\u01a6\u01aa\u01be\u018a\u01ae\u01cc\u01c5\u01a5\u01cc\u01cc\u01c2\u01ca\u01cd\u01b8\u01b0\u01d9\u01bf\u01b6\u01bd\u01c1\u019c\u01e1\u01da\u01a9",
                                (byte) 97, 65);
                        encryptedEntries[11] = ChunkDecoder.decode("\u051c\u0546\u054b\u0535\u050b\u0556\u052f\u0512\u0544\u052f\u0511\u0528\u054c\u0526\u0535\u0519\u055b\u0534\u0540\u054c\u055f\u0537\u0567\u0528\u0548\u0561\u0529\u0524\u0561\u054f\u0529\u0563",
                                (byte) 97, 68);
                        encryptedEntries[12] = RecordDecoder.decode("\u0551\u050f\u0550\u0534\u0522\u0537\u0545\u0520\u052a\u0527\u0535\u0545\u0539\u055c\u055e\u054e\u052c\u054e\u053b\u0537\u055a\u0520\u0567\u0548\u055c\u0556\u053e\u055e\u0559\u0568\u0564\u0540",
                                (byte) 97, 68);
                        break;
                    case 1:
                        encryptedEntries[0] = LineDecoder.unwrap("\u0561\u0566\u058e\u058a\u0589\u0557\u056b\u0596\u055e\u0574\u058a\u0565",
                                (byte) 97, 70);
                        encryptedEntries[1] = TokenDecoder.unwrap("\u0597\u0582\u0563\u0598\u056a\u0576\u0589\u056b\u0575\u0591\u057c\u0565",
                                (byte) 97, 70);
                        encryptedEntries[2] = WordDecoder.unwrap("\u0561\u0598\u0552\u056f\u059a\u0552\u0599\u057e\u059a\u057f\u056c\u059b\u0579\u0581\u0592\u0557\u057b\u0574\u059a\u0577\u0593\u05a9\u0570\u0571",
                                (byte) 97, 70);
                        encryptedEntries[3] = EntryDecoder.unscramble("\u01b3\u0183\u0172\u01be\u01b4\u018f\u01bc\u01b7\u01b1\u01af\u01a2\u0197\u01b4\u01c4\u01a9\u0181\u01aa\u01b4\u019f\u01c5\u01a1\u01af\u01c5\u01c5\u01d0\u01a5\u01cd\u01c3\u01b7\u01c3\u0196\u01c5\u0198\u01ae\u01bd\u01a9\u01a9\u01cc\u01bd\u01ce\u01e2\u01db\u01d6\u01a9",
                                (byte) 97, 66);
                        encryptedEntries[4] = MessageDecoder.unwrap("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0586\u05ac\u058a\u057c\u0597\u05ad\u05a5\u05a4\u05a0\u0590\u0587\u058f\u0576\u0595\u0583\u05ad\u05bc\u05b9\u0585\u05ab\u057f\u05ad\u0577\u05ab\u0581\u057d\u05ae\u057e\u0599\u0583\u05b6\u05ba\u05a3\u0590\u0591",
                                (byte) 97, 70);
                        encryptedEntries[5] = EntryDecoder.decode("\u054a\u051a\u0509\u0555\u054b\u0526\u0553\u054e\u0548\u0546\u0539\u052e\u054b\u055b\u0540\u0518\u0541\u054b\u0536\u055c\u0538\u0541\u0567\u0545\u0537\u0552\u0568\u0560\u055f\u055b\u054b\u0542\u054a\u0531\u0550\u053e\u0568\u0577\u0574\u0540\u0566\u053a\u0565\u054a\u053d\u053a\u057d\u057c\u053d\u057c\u0570\u055b\u0581\u0574\u054b\u054c",
                                (byte) 97, 68);
                        encryptedEntries[6] = PhraseDecoder.decipher("\u058f\u055f\u054e\u059a\u0590\u056b\u0598\u0593\u058d\u058b\u057e\u0573\u0590\u05a0\u0585\u055d\u0586\u0590\u057b\u05a1\u057d\u0593\u058d\u059a\u0579\u057f\u05ab\u05ab\u05a1\u0565\u057c\u059f\u05af\u056d\u0574\u05a2\u0588\u0577\u059b\u0577\u059e\u05ae\u0594\u0585",
                                (byte) 97, 69);
                        encryptedEntries[7] = PartDecoder.unscramble("\u01b3\u0183\u0172\u01be\u01b4\u018f\u01bc\u01b7\u01b1\u01af\u01a2\u0197\u01b4\u01c4\u01a9\u0181\u01aa\u01b4\u019f\u01c5\u01a1\u01ad\u01c9\u019b\u01af\u018c\u01ac\u01c8\u01c0\u01bf\u01d1\u0190\u01d5\u01d9\u01c5\u019a\u019a\u01be\u01b6\u01b8\u01af\u01c2\u01b0\u01a9",
                                (byte) 97, 66);
                        encryptedEntries[8] = PartDecoder.decode("\u054a\u051a\u0509\u0555\u054b\u0526\u0553\u054e\u0548\u0546\u0539\u052e\u054b\u055b\u0540\u0518\u0541\u054b\u0536\u055c\u0538\u0541\u0567\u0545\u0537\u0552\u0568\u0560\u055f\u055b\u054b\u0542\u054a\u0531\u0550\u053e\u0568\u0577\u0574\u0540\u0566\u053a\u0567\u0570\u0571\u056c\u0555\u0578\u0582\u0581\u0550\u057d\u0553\u0574\u054b\u054c",
                                (byte) 97, 68);
                        encryptedEntries[9] = PhraseDecoder.unmask("\u01a9\u019a\u018e\u019b\u017a\u0198\u01b1\u019f\u01b8\u018c\u0190\u01bf\u01c3\u01b7\u01a4\u01ca\u01a9\u01ba\u0186\u017f\u01cf\u01bc\u01a8\u01a5\u01cc\u01b2\u018e\u018b\u01d2\u01b6\u01d5\u01d4\u0190\u01d1\u0192\u01ba\u01a8\u01b2\u01ca\u01de\u01d7\u01e0\u01b8\u01b2\u01b0\u01e1\u01d5\u01b9\u01a9\u019d\u01b7\u01e9\u01c4\u01c7\u01b4\u01b5",
                                (byte) 97, 65);
                        encryptedEntries[10] = LineDecoder.decode("\u0548\u0545\u0523\u0550\u0521\u053e\u054a\u0541\u0533\u0525\u050d\u0530\u0526\u0516\u0534\u0559\u0560\u0522\u0560\u0555\u053d\u0541\u0555\u0521\u0545\u0563\u055c\u053c\u0563\u0563\u0559\u0561\u056e\u055a\u0549\u054b\u052d\u056b\u0562\u0545\u0552\u0542\u0550\u0569\u0571\u054f\u054c\u055c\u0577\u0557\u0570\u0576\u053d\u054e\u054b\u054c",
                                (byte) 97, 68);
                        encryptedEntries[11] = ValueDecoder.decode("\u051c\u0546\u054b\u0535\u050b\u0556\u052f\u0512\u0544\u052f\u0511\u0528\u054c\u0526\u0535\u0519\u055b\u0534\u0540\u054c\u055f\u053a\u0540\u0535\u0559\u0545\u0522\u056b\u053a\u053f\u052a\u055f\u052f\u053d\u055d\u0533\u0568\u0562\u0572\u0537\u0538\u0565\u0575\u0540",
                                (byte) 97, 68);
                        encryptedEntries[12] = TableDecoder.unscramble("\u01ba\u0178\u01b9\u019d\u018b\u01a0\u01ae\u0189\u0193\u0190\u019e\u01ae\u01a2\u01c5\u01c7\u01b7\u0195\u01b7\u01a4\u01a0\u01c3\u018e\u01c4\u01a2\u01af\u01c1\u01a9\u0190\u01b0\u01b6\u01c3\u01b9\u01b1\u01d4\u01bb\u01a9\u01cf\u01bb\u01b2\u01bc\u01e0\u01e0\u01ac\u01a9",
                                (byte) 97, 66);
                        break;
                    case 2:
                        encryptedEntries[0] = FieldDecoder.decode("\u0552\u051a\u052e\u051c\u0551\u052b\u0532\u054d\u053a\u0548\u0552\u052a\u0519\u051d\u0547\u055d\u051b\u055d\u0538\u0541\u055f\u052e\u052b\u052c",
                                (byte) 97, 68);
                        break;
                    case 4:
                        encryptedEntries[0] = CellDecoder.unmask("\u01b5\u01af\u0194\u01b2\u017d\u0176\u019f\u01ad\u018b\u0180\u01b4\u0180\u0198\u0180\u017f\u01a0\u01ab\u019d\u0194\u018c\u01a0\u01cd\u0194\u0195",
                                (byte) 97, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any Throwable, checked or not, is rethrown unchanged without being wrapped, and it
            // escapes the static initializer.
            throw rethrow(throwable);
        }
    }

    /**
     * Replaces every match of the chosen pattern with one decrypted replacement string. Null and
     * empty strings are returned as is.
     */
    public static String encodeText(String string, boolean flag) {
        Pattern pattern;
        if (string == null || string.isEmpty()) {
            return string;
        }
        // true selects encodeAlternatePattern, false selects encodePattern.
        if (flag) {
            pattern = encodeAlternatePattern;
        } else {
            pattern = encodePattern;
        }
        // replaceAll treats '$' and '\' in the replacement as group references and escapes, so the
        // stored replacement is read with those rules.
        return pattern.matcher(string).replaceAll(linkEncodeReplacement(encodeReplacementIndex, seedLow ^ seedLowMask));
    }

    /**
     * Same scan as rule A, with rule C's marker, replacement and flags.
     */
    public static String replaceCharRuleC(String string) {
        return replaceMarkers(string, (char) ruleCMarker, (char) ruleCReplacement, ruleCColorFlag != 0, ruleCHexFlag != 0);
    }

    /**
     * Mirrors encodeText: one of the two decode patterns, one replacement fetched with seedHigh
     * and seedHighMask. Null and empty strings are returned as is.
     */
    public static String decodeText(String string, boolean flag) {
        Matcher matcher;
        if (string == null || string.isEmpty()) {
            return string;
        }
        if (flag) {
            matcher = decodeAlternatePattern.matcher(string);
        } else {
            matcher = decodePattern.matcher(string);
        }
        // XOR is commutative, so seedHighMask ^ seedHigh gives the same key as seedHigh ^
        // seedHighMask.
        return matcher.replaceAll(linkDecodeReplacement(decodeReplacementIndex, seedHighMask ^ seedHigh));
    }

    /**
     * Same scan as rule A, with the "All" rule's marker, replacement and flags.
     */
    public static String replaceCharRuleAll(String string) {
        return replaceMarkers(string, (char) ruleAllMarker, (char) ruleAllReplacement, ruleAllColorFlag != 0, ruleAllHexFlag != 0);
    }

    /**
     * Like decodeText, but builds each replacement from the captured text. It emits the hex prefix
     * string, then six chosen characters of the lowercased group with a separator char after each
     * of the first five.
     */
    public static String decodeTextWithCase(String string, boolean flag) {
        if (string == null || string.isEmpty())
            return string;
        Matcher match;
        if (flag) {
            match = decodeAlternatePattern.matcher(string);
        } else {
            match = decodePattern.matcher(string);
        }
        // StringBuffer is the buffer type appendReplacement accepts here; extraCapacity only sizes
        // it up front and does not change the result.
        StringBuffer resultSb = new StringBuffer(string.length() + extraCapacity);
        // Text between matches is copied by appendReplacement, and the text after the last match
        // by appendTail, so unmatched text survives untouched.
        while (match.find()) {
            // Locale.ROOT keeps the lowercasing free of locale rules such as the Turkish dotless
            // i. The group must be longer than the largest of the six indices, or charAt throws
            // StringIndexOutOfBoundsException.
            String substring = match.group(groupIndex).toLowerCase(Locale.ROOT);
            // The result is parsed as a replacement, so a '$' or '\' in the prefix or in the
            // captured characters would be read as a group reference or escape.
            match.appendReplacement(resultSb, linkHexPrefix(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask) + substring.charAt(redHighIndex) + (char) redHighSeparator + substring.charAt(redLowIndex) + (char) redLowSeparator + substring.charAt(greenHighIndex)
                    + (char) greenHighSeparator + substring.charAt(greenLowIndex) + (char) greenLowSeparator + substring.charAt(blueHighIndex) + (char) blueHighSeparator + substring.charAt(blueLowIndex));
        }
        // Required: without appendTail, everything after the last match would be dropped.
        match.appendTail(resultSb);
        return resultSb.toString();
    }

    /**
     * The cast to T is erased, so the exception is thrown as is while the compiler treats it as
     * unchecked. The RuntimeException return type only lets callers write "throw rethrow(t)"; the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared link pattern: read slot 0 of lambdas and, if it is empty, bootstrap a call site and
     * store it once. Then invoke the call site's target with (count, key) and return the String.
     */
    private static String linkPrefix(int count, long key) {
        ConstantReference resultReference = ConstantReference.lambdas.get(0);
        // An empty slot means no thread has bootstrapped this link yet. Several threads may
        // bootstrap at once, but dynamicReference keeps only the first stored value.
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(0,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                // A bootstrap failure is stored too, so every later call rethrows the same
                // LinkageError without retrying.
                resultReference = ConstantReference.dynamicReference(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs argument and return types that match the target exactly; the
            // (String) cast and the (int, long) arguments give (int, long) String, the type
            // getDynamicIndexCallSite checked.
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(count, key);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows whatever the target threw, including checked cipher exceptions
            // from a(), without wrapping it.
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Slot 1 caches the handle for bootstrap c, so the reflective lookup happens at most once;
     * every link method goes through here.
     */
    private static MethodHandle getStringDecryptionTransformBootstrapHandle() {
        ConstantReference transform = ConstantReference.lambdas.get(1);
        if (transform == null) {
            try {
                // The lookup needs c's exact type, (Lookup, String, MethodType) Object, which
                // bootstrapMethodType supplies.
                transform = ConstantReference.dynamicReference(1, MethodHandles.lookup()
                        .findStatic(TextTransformer.class, "c", bootstrapMethodType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective exceptions are turned into matching LinkageErrors so they can be
                // stored in the slot and rethrown by get().
                transform = ConstantReference.dynamicReference(1, null,
                        ConstantReference.constantFailure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                transform = ConstantReference.dynamicReference(1, null, linkageError);
            }
        }
        // Throws the stored LinkageError if the lookup failed; otherwise returns the cached
        // handle.
        return (MethodHandle) transform.get();
    }

    /**
     * The type c must have to be found by findStatic and invoked with a Lookup, a name and a
     * MethodType.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) String type every link call site must have. getDynamicIndexCallSite compares
     * against it, and invokeExact depends on it.
     */
    private static MethodType decryptionTableMethodType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link pattern as linkPrefix, on slot 2.
     */
    private static String linkLabel(int digit, long square) {
        ConstantReference resultReference = ConstantReference.lambdas.get(2);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(2,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(digit, square);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 3; the result is compiled into encodePattern.
     */
    private static String linkEncodePattern(int size, long value) {
        ConstantReference resultReference = ConstantReference.lambdas.get(3);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(3,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(size, value);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 4; the result is compiled into
     * encodeAlternatePattern.
     */
    private static String linkEncodeAlternatePattern(int height, long angle) {
        ConstantReference resultReference = ConstantReference.lambdas.get(4);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(4,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(height, angle);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 5; the result is compiled into decodePattern.
     */
    private static String linkDecodePattern(int dimension, long value) {
        ConstantReference resultReference = ConstantReference.lambdas.get(5);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(5,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(dimension, value);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 6; the result is compiled into
     * decodeAlternatePattern.
     */
    private static String linkDecodeAlternatePattern(int loglevel, long radius) {
        ConstantReference resultReference = ConstantReference.lambdas.get(6);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(6,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8f",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(loglevel, radius);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 7. capitalizeFirst calls it once per checked
     * character, so after the first call the work is only a slot read and a cache hit in a().
     */
    private static String linkCapitalizeHexChars(int radius, long digit) {
        ConstantReference resultReference = ConstantReference.lambdas.get(7);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(7,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(radius, digit);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 8; capitalizeFirst searches its result with indexOf
     * for the code char.
     */
    private static String linkCapitalizeCodeChars(int length, long height) {
        ConstantReference resultReference = ConstantReference.lambdas.get(8);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(8,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(length, height);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 9; replaceMarkers checks each hex-run character
     * against its result.
     */
    private static String linkMarkerHexChars(int length, long radius) {
        ConstantReference resultReference = ConstantReference.lambdas.get(9);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(9,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(length, radius);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 10; replaceMarkers uses its result in the
     * color-code branch.
     */
    private static String linkMarkerCodeChars(int digit, long angle) {
        ConstantReference resultReference = ConstantReference.lambdas.get(10);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(10,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(digit, angle);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 11; its result is the replacement string for
     * encodeText.
     */
    private static String linkEncodeReplacement(int angle, long loglevel) {
        ConstantReference resultReference = ConstantReference.lambdas.get(11);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(11,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(angle, loglevel);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 12; its result is the replacement string for
     * decodeText.
     */
    private static String linkDecodeReplacement(int length, long x) {
        ConstantReference resultReference = ConstantReference.lambdas.get(12);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(12,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(length, x);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Same link pattern as linkPrefix, on slot 13; its result starts each replacement built by
     * decodeTextWithCase.
     */
    private static String linkHexPrefix(int angle, long digit) {
        ConstantReference resultReference = ConstantReference.lambdas.get(13);
        if (resultReference == null) {
            try {
                resultReference = ConstantReference.dynamicReference(13,
                        ConstantReference.getDynamicIndexCallSite(getStringDecryptionTransformBootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                decryptionTableMethodType()), null);
            } catch (LinkageError linkageError) {
                resultReference = ConstantReference.dynamicReference(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) resultReference.get()).getTarget().invokeExact(angle, digit);
        } catch (Throwable throwable) {
            throw ConstantReference.sneakyThrow(throwable);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; get() returns the one
     * or throws the other.
     */
    private static final class ConstantReference {
        /**
         * Fourteen slots, one per index used above: 0 and 2 to 13 for the link call sites, 1 for
         * the bootstrap handle. The atomic array lets threads publish entries without locks.
         */
        private static final AtomicReferenceArray<ConstantReference> lambdas = new AtomicReferenceArray<>(14);
        final Object decoded;
        final LinkageError bootstrapError;

        ConstantReference(Object decoded, LinkageError bootstrapError) {
            this.decoded = decoded;
            this.bootstrapError = bootstrapError;
        }

        /**
         * compareAndSet fills the slot only while it is still null, and the slot is then re-read.
         * A thread that loses the race gets the winner's reference, so every caller sees one
         * shared result.
         */
        static ConstantReference dynamicReference(int loglevel, Object decoded, LinkageError bootstrapError) {
            lambdas.compareAndSet(loglevel, null, new ConstantReference(decoded, bootstrapError));
            return lambdas.get(loglevel);
        }

        /**
         * Failure is permanent: once a slot holds an error, every call throws that same
         * LinkageError instance.
         */
        Object get() {
            if (this.bootstrapError != null) {
                throw this.bootstrapError;
            }
            return this.decoded;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. That check is what lets callers use invokeExact with (int,
         * long) String.
         */
        static Object getDynamicIndexCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object getDynamicIndexConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // bootstrap must take a Lookup first and at least one more argument
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = bootstrap.invokeWithArguments(arguments);
                // cast the result to the constant type given in arguments[2]
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(object);

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

        }

        /**
         * Converts a reflective exception into the LinkageError that the JVM's own linking would
         * raise, so it can be cached in a slot. A LinkageError cause is returned directly.
         */
        static LinkageError constantFailure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // The default is IncompatibleClassChangeError; the three checks below each replace it
            // with a more specific error.
            LinkageError bootstrapError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                bootstrapError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                bootstrapError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                bootstrapError = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself, so the stack trace reaches the original failure.
            bootstrapError.initCause(e.getCause() == null ? e : e.getCause());
            return bootstrapError;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow: the throwable leaves unchanged and
         * unchecked, and the method never returns.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

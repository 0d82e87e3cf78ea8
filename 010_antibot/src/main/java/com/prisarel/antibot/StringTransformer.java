/*
 * Rewrites marked-up text by swapping '&'/'§'-style marker characters, uppercasing the first
 * visible character, and applying regex replacements and expansions. Every literal those routines
 * compare against (character sets, replacement strings, regex patterns) comes from indyStringN
 * calls, which run a bootstrapped call site whose target decrypts a Base64 DES entry and caches it
 * per index. Linkage keeps each linked call site, or the error from linking it, in a shared atomic
 * array, so linking happens once per site. The static initializer must first allocate the two
 * arrays, then fill the encoded entries, and only then resolve strings and compile patterns.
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

public class StringTransformer {
    /**
     * Values passed to the string sites are combined before use: a key is XORed with its matching
     * KeyMask field, or an id is ANDed with its IdMask field, and only the combined value reaches
     * a.
     */
    private static long stringAKey;
    private static int sixthDigitPrefix;
    private static int fourthDigitPrefix;
    private static int capitalCodeLength;
    private static long capitalHashCharsKeyMask;
    private static int fifthDigitIndex;
    private static int encodedCount;
    private static long capitalHashCharsKey;
    private static int capitalCodeOffset;
    private static int charsCCodes;
    private static int formatPrefixId;
    private static int replaceHashChar;
    private static long stringAKeyMask;
    private static int wordPatternBId;
    private static int capitalHashChar;
    /**
     * The three public chars are set in the static block by narrowing markerCharValue,
     * escapeCharValue and separatorCharValue to char.
     */
    public static final char separatorChar;
    private static int markedAFrom;
    private static int markerCharValue;
    private static long capitalCodeCharsKeyMask;
    private static int thirdDigitPrefix;
    private static int stringBId;
    private static long replaceCodeCharsKey;
    private static final Pattern trimPatternD;
    private static int secondDigitIndex;
    public static final String stringA;
    private static long capitalCodeCharsKey;
    private static long specialReplacementKey;
    private static int charsBTo;
    private static long replaceHashCharsKey;
    private static int replaceHexEnd;
    private static int capitalNotFound;
    private static int charsBFrom;
    private static long wordPatternCKey;
    private static long formatPrefixKeyMask;
    private static int wordPatternAIdMask;
    private static int replaceHashCharsIdMask;
    private static int patternAReplacementIdMask;
    private static int replaceStart;
    private static int replaceNotFound;
    public static final String stringB;
    private static int separatorCharValue;
    private static int wordPatternCId;
    private static int formatExtraCapacity;
    private static int stringAId;
    private static int markedACodes;
    private static int wordPatternAId;
    private static int specialReplacementId;
    private static int firstDigitIndex;
    private static long trimPatternDKeyMask;
    private static int charsDCodes;
    private static int replaceHexStart;
    private static int replaceHexLength;
    private static int charsCTo;
    private static final Pattern wordPatternB;
    private static long wordPatternBKeyMask;
    private static int charsDTo;
    private static long wordPatternCKeyMask;
    private static long wordPatternAKey;
    public static final char escapeChar;
    private static int cacheSize;
    public static final char markerChar;
    private static int capitalStart;
    private static final Pattern wordPatternA;
    private static long wordPatternBKey;
    private static long stringBKey;
    private static final Pattern wordPatternC;
    /**
     * Any non-zero flag here or in decodeBFlag selects the first of the two patterns in
     * replaceSpecial or replaceWithPatternA.
     */
    private static int decodeAFlag = Integer.reverse(0);
    private static int capitalHexEnd;
    private static long trimPatternDKey;
    private static int thirdDigitIndex;
    private static int charsCHex;
    private static int charsBHex;
    private static int fourthDigitIndex;
    private static int markedAHex;
    private static int capitalCodeCharsId;
    private static int trimPatternDId;
    private static int replaceCodeNotFound;
    private static int replaceNextOffset;
    private static int patternAReplacementId;
    private static int escapeCharValue;
    private static long formatPrefixKey;
    /**
     * Holds decrypted text by index; a slot stays null until a fills it, and from then on it is
     * returned whatever key is passed.
     */
    private static String[] decryptedCache;
    private static int capitalHexLength;
    private static int secondDigitPrefix;
    private static int charsCFrom;
    private static int fifthDigitPrefix;
    private static long stringKeySeed;
    private static int capitalCodeNotFound;
    private static int capitalUpperOffset;
    private static int decodeBFlag;
    private static int capitalHexStart;
    private static int markedATo;
    private static int charsDFrom;
    private static int sixthDigitIndex;
    private static int capitalHashCharsId;
    private static int charsDHex;
    private static int replaceHashCharsId;
    private static long patternAReplacementKey;
    private static int formatHexGroup;
    private static int replaceEndMargin;
    private static int charsBCodes;
    private static int replaceCodeCharsId;
    /**
     * Base64 ciphertext inputs for a, filled by initEncodedStrings; it is allocated with the same
     * expression as decryptedCache, so both arrays have equal length.
     */
    private static String[] encodedStrings;

    static {
        // Each expression of the form x >>> n | x << ~n + 1 (or x << -n) is an int rotate right by
        // n, because ~n + 1 equals -n and Java masks int shift distances to their low five bits;
        // the trailing & ~0 ANDs with all ones and leaves the value unchanged.
        specialReplacementId = Integer.reverse(0);
        specialReplacementKey = Long.reverse(3208685491174859311L);
        decodeBFlag = Integer.reverse(0);
        patternAReplacementId = Integer.reverse(Integer.MIN_VALUE);
        patternAReplacementIdMask = (-1 >>> 106 | -1 << ~106 + 1) & ~0;
        patternAReplacementKey = Long.reverse(3208685491174859311L);
        charsDFrom = (-1677721598 >>> 154 | -1677721598 << ~154 + 1) & ~0;
        charsDTo = (38 >>> 128 | 38 << -128) & ~0;
        charsDCodes = 16384 >>> 14 | 16384 << ~14 + 1;
        charsDHex = Integer.reverse(Integer.MIN_VALUE);
        charsCFrom = Integer.reverse(1677721600);
        charsCTo = Integer.reverse(-452984832);
        charsCCodes = Integer.reverse(Integer.MIN_VALUE);
        charsCHex = Integer.reverse(Integer.MIN_VALUE);
        charsBFrom = (9961472 >>> 50 | 9961472 << ~50 + 1) & ~0;
        charsBTo = Integer.reverse(-452984832);
        charsBCodes = Integer.reverse(Integer.MIN_VALUE);
        charsBHex = 0 >>> 67 | 0 << ~67 + 1;
        markedAFrom = Integer.reverse(1677721600);
        markedATo = (85504 >>> 233 | 85504 << ~233 + 1) & ~0;
        markedACodes = Integer.reverse(0);
        markedAHex = Integer.reverse(Integer.MIN_VALUE);
        formatExtraCapacity = Integer.reverse(67108864);
        formatHexGroup = (2097152 >>> 149 | 2097152 << ~149 + 1) & ~0;
        formatPrefixId = 65536 >>> 47 | 65536 << ~47 + 1;
        formatPrefixKey = Long.reverse(8108601885753958959L);
        formatPrefixKeyMask = Long.reverse(6629298651489370112L);
        firstDigitIndex = (0 >>> 4 | 0 << -4) & ~0;
        secondDigitPrefix = (21889024 >>> 113 | 21889024 << ~113 + 1) & ~0;
        secondDigitIndex = 1024 >>> 10 | 1024 << -10;
        thirdDigitPrefix = (10688 >>> 134 | 10688 << ~134 + 1) & ~0;
        thirdDigitIndex = (32 >>> 228 | 32 << -228) & ~0;
        fourthDigitPrefix = (87556096 >>> 211 | 87556096 << ~211 + 1) & ~0;
        fourthDigitIndex = (100663296 >>> 185 | 100663296 << ~185 + 1) & ~0;
        fifthDigitPrefix = (684032 >>> 172 | 684032 << ~172 + 1) & ~0;
        fifthDigitIndex = (67108864 >>> 24 | 67108864 << -24) & ~0;
        sixthDigitPrefix = Integer.reverse(-452984832);
        sixthDigitIndex = 671088640 >>> 251 | 671088640 << -251;
        replaceStart = Integer.reverse(0);
        replaceEndMargin = 134217728 >>> 251 | 134217728 << ~251 + 1;
        replaceNextOffset = Integer.reverse(Integer.MIN_VALUE);
        replaceHashChar = (4480 >>> 167 | 4480 << -167) & ~0;
        replaceHexLength = Integer.reverse(-536870912);
        replaceHexStart = (65536 >>> 143 | 65536 << ~143 + 1) & ~0;
        replaceHexEnd = 28 >>> 194 | 28 << ~194 + 1;
        replaceHashCharsId = Integer.reverse(-1073741824);
        replaceHashCharsIdMask = Integer.reverse(-1);
        replaceHashCharsKey = Long.reverse(3208685491174859311L);
        replaceNotFound = -1 >>> 246 | -1 << -246;
        replaceCodeCharsId = Integer.reverse(536870912);
        replaceCodeCharsKey = Long.reverse(3208685491174859311L);
        replaceCodeNotFound = Integer.reverse(-1);
        capitalStart = 0 >>> 94 | 0 << ~94 + 1;
        capitalCodeLength = (16777216 >>> 55 | 16777216 << -55) & ~0;
        capitalCodeOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalHashChar = 2240 >>> 70 | 2240 << -70;
        capitalCodeCharsId = (1073741825 >>> 222 | 1073741825 << ~222 + 1) & ~0;
        capitalCodeCharsKey = Long.reverse(8108601885753958959L);
        capitalCodeCharsKeyMask = Long.reverse(6629298651489370112L);
        capitalCodeNotFound = -1 >>> 204 | -1 << ~204 + 1;
        capitalUpperOffset = Integer.reverse(Integer.MIN_VALUE);
        capitalHexEnd = Integer.reverse(-536870912);
        capitalHexLength = (1024 >>> 10 | 1024 << -10) & ~0;
        capitalHexStart = (2 >>> 161 | 2 << ~161 + 1) & ~0;
        capitalHashCharsId = 1536 >>> 104 | 1536 << -104;
        capitalHashCharsKey = Long.reverse(8108601885753958959L);
        capitalHashCharsKeyMask = Long.reverse(6629298651489370112L);
        capitalNotFound = (-1 >>> 112 | -1 << ~112 + 1) & ~0;
        cacheSize = Integer.reverse(-1342177280);
        encodedCount = Integer.reverse(-1342177280);
        markerCharValue = (35 >>> 192 | 35 << ~192 + 1) & ~0;
        escapeCharValue = Integer.reverse(-452984832);
        separatorCharValue = 9961472 >>> 210 | 9961472 << ~210 + 1;
        stringAId = (117440512 >>> 152 | 117440512 << -152) & ~0;
        stringAKey = Long.reverse(8108601885753958959L);
        stringAKeyMask = Long.reverse(6629298651489370112L);
        stringBId = (256 >>> 101 | 256 << ~101 + 1) & ~0;
        stringBKey = Long.reverse(3208685491174859311L);
        wordPatternCId = -1879048192 >>> 252 | -1879048192 << ~252 + 1;
        wordPatternCKey = Long.reverse(8108601885753958959L);
        wordPatternCKeyMask = Long.reverse(6629298651489370112L);
        trimPatternDId = (160 >>> 196 | 160 << ~196 + 1) & ~0;
        trimPatternDKey = Long.reverse(8108601885753958959L);
        trimPatternDKeyMask = Long.reverse(6629298651489370112L);
        wordPatternBId = (22528 >>> 75 | 22528 << -75) & ~0;
        wordPatternBKey = Long.reverse(8108601885753958959L);
        wordPatternBKeyMask = Long.reverse(6629298651489370112L);
        wordPatternAId = 196608 >>> 238 | 196608 << -238;
        wordPatternAIdMask = Integer.reverse(-1);
        wordPatternAKey = Long.reverse(3208685491174859311L);
        // Both arrays must exist before initEncodedStrings and before any indyString call, since a
        // reads encodedStrings and writes decryptedCache by index.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // This has to run before the string and pattern fields below, whose values are decrypted
        // from the entries it stores.
        initEncodedStrings();
        markerChar = (char) markerCharValue;
        escapeChar = (char) escapeCharValue;
        separatorChar = (char) separatorCharValue;
        // A failure here or in any line below surfaces as an ExceptionInInitializerError, and the
        // class is then unusable for the rest of the JVM's lifetime.
        stringA = indyString0(stringAId, stringAKey ^ stringAKeyMask);
        stringB = indyString1(stringBId, stringBKey);
        // Each pattern is compiled once from decrypted text and reused by every matcher the public
        // methods create.
        wordPatternC = Pattern.compile(indyString2(wordPatternCId, wordPatternCKey ^ wordPatternCKeyMask));
        trimPatternD = Pattern.compile(indyString3(trimPatternDId, trimPatternDKey ^ trimPatternDKeyMask));
        wordPatternB = Pattern.compile(indyString4(wordPatternBId, wordPatternBKey ^ wordPatternBKeyMask));
        wordPatternA = Pattern.compile(indyString5(wordPatternAId & wordPatternAIdMask, wordPatternAKey));
    }

    /**
     * Delegates to replaceChars, turning the int configuration fields into the from/to chars and
     * treating a non-zero value as true for each of the two flags.
     */
    public static String replaceMarkedA(String input) {
        return replaceChars(input, (char) markedAFrom, (char) markedATo, markedACodes != 0, markedAHex != 0);
    }

    /**
     * Uses replaceSpecial with the pattern chosen by decodeAFlag.
     */
    public static String decodeA(String input) {
        return replaceSpecial(input, decodeAFlag != 0);
    }

    /**
     * Finds a static target on this class and wraps it in a MutableCallSite; asType adapts the
     * handle to the call-site type the caller asked for, so a target with a mismatching signature
     * fails here instead of at invocation.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(StringTransformer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LookupMessages.decrypt("", (byte) 8, 66), StringTransformer.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message; Linkage.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(ErrorStringDecoder.decode("", (byte) 8, 65) + name + ErrorMessageDecoder.decode("", (byte) 8, 67) + type.toString(), ex);
        }
    }

    /**
     * Uses replaceWithPatternA with the pattern chosen by decodeBFlag.
     */
    public static String decodeB(String input) {
        return replaceWithPatternA(input, decodeBFlag != 0);
    }

    /**
     * Uppercases the first character that is not a space and not part of a '#', '&' or '§'
     * sequence that passes the checks below; null and empty input are returned unchanged.
     */
    public static String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        // Inside the switch a plain break only leaves the switch, so scanning continues with the
        // next index; break scan ends the whole loop once one character has been uppercased.
        scan: for (int index = capitalStart; index < chars.length; index++) {
            switch (chars[index]) {
                case ' ':
                    break;
                case '#': {
                    // end bounds the inner search; when the array is too short to hold the run,
                    // the '#' is passed over like any other skipped character.
                    int end = index + capitalHexEnd;
                    if (chars.length < end + capitalHexLength) {
                        break;
                    }
                    for (int searchIndex = index + capitalHexStart; searchIndex < end; searchIndex++) {
                        char c = chars[searchIndex];
                        // The first character in the run whose indexOf in the decrypted set equals
                        // capitalNotFound is uppercased, and the whole scan stops there.
                        if (indyString6(capitalHashCharsId, capitalHashCharsKey ^ capitalHashCharsKeyMask).indexOf(c) == capitalNotFound) {
                            chars[searchIndex] = Character.toUpperCase(chars[searchIndex]);
                            break scan;
                        }
                    }
                    // The run contained no such character, so it is skipped; with the loop's own
                    // increment, the next index is 7 past the '#'.
                    index += 6;
                    break;
                }
                case '&':
                // Both marker characters share one branch: a code character found in the decrypted
                // set is skipped with index++, and any other following character is uppercased,
                // which ends the scan.
                case '§': {
                    if (chars.length < index + capitalCodeLength) {
                        break;
                    }
                    char nextChar = chars[index + capitalCodeOffset];
                    // A following character equal to capitalHashChar leaves the marker alone, and
                    // the next loop pass then handles that character itself.
                    if (nextChar == capitalHashChar) {
                        break;
                    }
                    // indexOf greater than capitalCodeNotFound means the character is in the set;
                    // the extra increment makes the loop step over it.
                    if (indyString7(capitalCodeCharsId, capitalCodeCharsKey ^ capitalCodeCharsKeyMask).indexOf(nextChar) > capitalCodeNotFound) {
                        index++;
                        break;
                    }
                    chars[index + capitalUpperOffset] = Character.toUpperCase(nextChar);
                    break scan;
                }
                default:
                    // The first ordinary character is uppercased and scanning stops, so for input
                    // "  hello" only the 'h' changes, giving "  Hello".
                    chars[index] = Character.toUpperCase(chars[index]);
                    break scan;
            }
        }
        return new String(chars);
    }

    /**
     * Null and empty input are returned unchanged; otherwise every match of the chosen pattern is
     * replaced with the decrypted replacement, in which Matcher.replaceAll treats '$' and '\' as
     * group references and escapes.
     */
    public static String replaceWithPatternA(String input, boolean initialState) {
        return input != null && !input.isEmpty() ? (initialState ? wordPatternA : wordPatternB).matcher(input).replaceAll(indyString8(patternAReplacementId & patternAReplacementIdMask, patternAReplacementKey)) : input;
    }

    /**
     * decodeA runs first, so decodeB sees its output rather than the raw input.
     */
    public static String decodeC(String input) {
        return decodeB(decodeA(input));
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site key is XORed with two fixed constants to form the 64-bit value the DES key
        // bytes are cut from.
        long mixedKey = key ^ 0x3aL ^ 0x12d1648274bde21cL;
        // The cache is looked up by index alone, so a later call with the same index but a
        // different key gets the text cached by the first call.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStringDecoder.unscramble("", (byte) 119, 67));
            }
            byte[] keyBytes = new byte[8];
            // Splits mixedKey into 8 big-endian bytes: for byte k, shifting left by 8k and then
            // unsigned right by 56 keeps the k-th byte from the top; for example,
            // 0x0102030405060708 gives the bytes 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (mixedKey << k * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so each entry decrypts
            // without any stored IV.
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8; a wrong key
            // normally shows up as a BadPaddingException, which propagates to the caller.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Replaces each toReplace character that starts a valid sequence with replacement: a '#'-type
     * run when conditionB is set, or a single code character when condition is set; null and empty
     * input are returned unchanged.
     */
    private static String replaceChars(String input, char toReplace, char replacement, boolean condition, boolean conditionB) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char[] chars = input.toCharArray();
        // Stopping replaceEndMargin before the end keeps the lookahead at replaceNextOffset inside
        // the array.
        for (int index = replaceStart; index < chars.length - replaceEndMargin; index++) {
            if (chars[index] != toReplace) {
                continue;
            }
            char nextChar = chars[index + replaceNextOffset];
            // The length test ensures that every index from index + replaceHexStart through index
            // + replaceHexEnd exists before the run is scanned.
            if (conditionB && nextChar == replaceHashChar && chars.length > index + replaceHexLength) {
                // A sequence with any char outside the set is left untouched
                boolean skip = false;
                for (int subIndex = index + replaceHexStart; subIndex <= index + replaceHexEnd; subIndex++) {
                    char subChar = chars[subIndex];
                    // A character whose indexOf in the decrypted set equals replaceNotFound
                    // rejects the run, and the marker is then left as it is.
                    if (indyString9(replaceHashCharsId & replaceHashCharsIdMask, replaceHashCharsKey).indexOf(subChar) == replaceNotFound) {
                        skip = true;
                        break;
                    }
                }
                if (skip) continue;
                chars[index] = replacement;
                // A valid run keeps its characters; only the marker is swapped, and with the loop
                // increment scanning resumes 8 positions later.
                index += 7;
                continue;
            }
            // When condition is false, or the next character is not in the code set, the marker
            // stays as it is.
            if (!condition || indyString10(replaceCodeCharsId, replaceCodeCharsKey).indexOf(nextChar) <= replaceCodeNotFound) continue;
            chars[index] = replacement;
            // The left side ++index is evaluated before the right side, so the character after the
            // marker is lowercased in place, and the loop's increment then moves past it.
            chars[++index] = Character.toLowerCase(chars[index]);
        }
        return new String(chars);
    }

    /**
     * Fills encodedStrings from helper calls on the first pass; any Throwable, checked or not, is
     * rethrown unchanged through rethrow, which makes the static initializer fail.
     */
    private static void initEncodedStrings() {
        try {
            stringKeySeed = -844787166896594674L;
            long cached = stringKeySeed ^ 0x12d1648274bde21cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cached >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (cached << j * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int state = 0; state < passes; state++) {
                switch (state) {
                    case 0:
                        encodedStrings[0] = StringDecoderE.decode("", (byte) 84, 65);
                        encodedStrings[1] = ConfigTextDecoder.unscramble("", (byte) 84, 67);
                        encodedStrings[2] = ConfigTextDecoder.unscramble("", (byte) 84, 67);
                        encodedStrings[3] = LookupMessages.decode("", (byte) 84, 65);
                        encodedStrings[4] = ErrorMessageDecoder.unmask("", (byte) 84, 68);
                        encodedStrings[5] = CipherErrorMessages.restore("", (byte) 84, 69);
                        encodedStrings[6] = LookupMessages.unmask("", (byte) 84, 68);
                        encodedStrings[7] = DescriptorDecoder.decode("", (byte) 84, 68);
                        encodedStrings[8] = DescriptorDecoder2.decode("", (byte) 84, 70);
                        encodedStrings[9] = ErrorMessages.decrypt("", (byte) 84, 66);
                        encodedStrings[10] = ReflectionNames.decode("", (byte) 84, 70);
                        encodedStrings[11] = MessageDecoder.reveal("", (byte) 84, 70);
                        encodedStrings[12] = BootstrapErrorPrefix.decode("", (byte) 84, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder04.decode("", (byte) 84, 69);
                        encodedStrings[1] = CipherErrorMessages.decode("", (byte) 84, 68);
                        encodedStrings[2] = DebugTextDecoder.decode("", (byte) 84, 67);
                        encodedStrings[3] = StringDecoder14.decode("", (byte) 84, 70);
                        encodedStrings[4] = StringDecoderK.decode("", (byte) 84, 65);
                        encodedStrings[5] = ErrorMessages.decode("", (byte) 84, 65);
                        encodedStrings[6] = StringDecoderE.reveal("", (byte) 84, 70);
                        encodedStrings[7] = MessageDecoder.decode("", (byte) 84, 69);
                        encodedStrings[8] = ConfigTextDecoder.decode("", (byte) 84, 66);
                        encodedStrings[9] = ByteStringDecoder.decryptString("", (byte) 84, 65);
                        encodedStrings[10] = ErrorMessages.unmask("", (byte) 84, 68);
                        encodedStrings[11] = CaptchaLogStringDecoder.reveal("", (byte) 84, 70);
                        encodedStrings[12] = ErrorMessages.unscramble("", (byte) 84, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ByteStringDecoder.decode("", (byte) 84, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CaptchaLogStringDecoder.decode("", (byte) 84, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw rethrow(undeclared);
        }
    }

    /**
     * Same shape as replaceWithPatternA, but picks trimPatternD when useTrimD is true and
     * wordPatternC otherwise, with its own decrypted replacement.
     */
    public static String replaceSpecial(String input, boolean useTrimD) {
        return input != null && !input.isEmpty() ? (useTrimD ? trimPatternD : wordPatternC).matcher(input).replaceAll(indyString11(specialReplacementId, specialReplacementKey)) : input;
    }

    /**
     * Same as replaceMarkedA, with the charsB configuration fields.
     */
    public static String replaceCharsB(String input) {
        return replaceChars(input, (char) charsBFrom, (char) charsBTo, charsBCodes != 0, charsBHex != 0);
    }

    /**
     * Same as replaceMarkedA, with the charsC configuration fields.
     */
    public static String replaceCharsC(String input) {
        return replaceChars(input, (char) charsCFrom, (char) charsCTo, charsCCodes != 0, charsCHex != 0);
    }

    /**
     * Replaces each match with the decrypted prefix followed by six characters of the matched
     * group, each one preceded by its own fixed separator character; null and empty input are
     * returned unchanged.
     */
    public static String formatWords(String input, boolean alternate) {
        if (input != null && !input.isEmpty()) {
            Matcher matcher = (alternate ? wordPatternA : wordPatternB).matcher(input);
            // Sized to the input length plus formatExtraCapacity so that the expanded output
            // usually fits without the buffer growing.
            StringBuffer buffer = new StringBuffer(input.length() + formatExtraCapacity);
            while (matcher.find()) {
                // Locale.ROOT keeps the lowercasing independent of the default locale, so letters
                // such as 'I' map the same way on every system.
                String lowerCased = matcher.group(formatHexGroup).toLowerCase(Locale.ROOT);
                // The group must hold at least as many characters as the largest DigitIndex, or
                // charAt throws StringIndexOutOfBoundsException; the built text goes through
                // appendReplacement, which treats '$' and '\' specially.
                matcher.appendReplacement(buffer, indyString12(formatPrefixId, formatPrefixKey ^ formatPrefixKeyMask) + lowerCased.charAt(firstDigitIndex) + (char) secondDigitPrefix + lowerCased.charAt(secondDigitIndex) + (char) thirdDigitPrefix + lowerCased.charAt(thirdDigitIndex) + (char) fourthDigitPrefix + lowerCased.charAt(fourthDigitIndex) + (char) fifthDigitPrefix + lowerCased.charAt(fifthDigitIndex) + (char) sixthDigitPrefix + lowerCased.charAt(sixthDigitIndex));
            }
            // appendTail adds the text after the last match; if there was no match at all, the
            // result equals the input.
            return matcher.appendTail(buffer).toString();
        }
        return input;
    }

    public static String replaceCharsD(String input) {
        return replaceChars(input, (char) charsDFrom, (char) charsDTo, charsDCodes != 0, charsDHex != 0);
    }

    /**
     * Both steps use the same flag: alternate picks trimPatternD and then wordPatternA, otherwise
     * wordPatternC and then wordPatternB.
     */
    public static String processText(String input, boolean alternate) {
        return replaceWithPatternA(replaceSpecial(input, alternate), alternate);
    }

    /**
     * Throws any Throwable without declaring it, because the cast to the type variable T is
     * unchecked and erased; callers write throw rethrow(x) so the compiler sees the statement end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Uses cell 0; the first call links a call site through the shared bootstrap handle and stores
     * it, and later calls reuse the stored site or rethrow the stored link error.
     */
    private static String indyString0(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.keep may return a site stored by another thread that won the race, and
                // that stored site is the one used.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which Linkage.site has already
            // checked; the String cast is part of the call's symbolic type, not a runtime
            // conversion.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            // Exceptions from the target, including checked ones from a, propagate unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle of the bootstrap method, shared by every string site; a lookup
     * failure is turned into a LinkageError and cached, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String string = "";
                MethodType methodType = StringTransformer.bootstrapType();
                // The handle is resolved against bootstrapType, so the target must be static and
                // take (Lookup, String, MethodType) and return Object.
                MethodHandle methodHandle = lookup.findStatic(StringTransformer.class, string, methodType);
                linkage = Linkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup exceptions are mapped to their matching LinkageError subtypes
                // before caching.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The signature every bootstrap method accepts here: caller lookup, site name and site type,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type is both requested from the bootstrap and checked against the
     * returned site's target.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2; same linking and caching as indyString0.
     */
    private static String indyString1(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 3; same linking and caching as indyString0.
     */
    private static String indyString2(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4; same linking and caching as indyString0.
     */
    private static String indyString3(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 5; same linking and caching as indyString0.
     */
    private static String indyString4(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6; same linking and caching as indyString0.
     */
    private static String indyString5(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 7; same linking and caching as indyString0.
     */
    private static String indyString6(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 8; same linking and caching as indyString0.
     */
    private static String indyString7(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9; same linking and caching as indyString0.
     */
    private static String indyString8(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 10; same linking and caching as indyString0.
     */
    private static String indyString9(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 11; same linking and caching as indyString0.
     */
    private static String indyString10(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 12; same linking and caching as indyString0.
     */
    private static String indyString11(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 13, the last of the 14 cells; same linking and caching as indyString0.
     */
    private static String indyString12(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Caches the call sites and handles linked on first use, or the error that linking raised
    private static final class Linkage {
        /**
         * Fourteen slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 13 hold the
         * thirteen string call sites; a new site needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the entry only if the slot is still empty, so concurrent first
         * callers all end up sharing whichever entry was stored first.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a site that failed to link is never
         * linked a second time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite) {
                    // A type mismatch or a result that is not a CallSite throws a
                    // RuntimeException, which the catch below wraps in a BootstrapMethodError.
                    if (((CallSite)object).getTarget().type().equals(objectArray[2])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Non-Error failures, including the bootstrap's own RuntimeException, become
                // BootstrapMethodError, a LinkageError the indyString callers cache; Errors pass
                // through unwrapped.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Calls a bootstrap that must take a Lookup as its first of at least two parameters, then
         * passes its result through an identity handle for the class in objectArray[2].
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, unlike invokeExact, converts the result, so it is cast or unboxed to the
                // requested class.
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as it is; otherwise the most specific
         * Error that matches the exception type, with IncompatibleClassChangeError as the
         * fallback.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The exception's own cause is kept if there is one, otherwise the exception itself
            // becomes the cause.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, so checked exceptions from
         * call-site targets reach the callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

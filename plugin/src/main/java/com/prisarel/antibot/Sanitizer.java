/*
 * Provides static text helpers for chat-style strings. One capitalizes the first visible letter
 * after skipping spaces and codes that start with '#', '&' or '§'. Others replace regex matches,
 * rebuild lowercased match groups into a fixed layout, and swap separator characters. Every
 * literal the helpers need (regex sources, replacement text, character sets) is resolved at run
 * time: a stringSiteN method links a MutableCallSite to the private method a, which Base64-decodes
 * and deciphers one encodedTexts entry and caches it in decodedCache. The static initializer has
 * to set the numeric fields and fill encodedTexts before it compiles the three Patterns, because
 * those compiles already go through the string sites.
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
 * Holds no instance state. Most static fields are fixed once by the initializer; decodedCache and
 * the CallSiteCache cells are filled lazily on first use.
 */
public class Sanitizer {
    static int hashMinLength;
    static int configInt1;
    static long xorKeyPart1;
    static final Pattern primaryPattern;
    public static final String primaryLabel;
    static long xorKeyPart2;
    static int loopStartIndexAlt;
    static int dotReplacement;
    static int pipeReplacement;
    public static final char primaryChar;
    static int configInt2;
    static int pipeUpperFlag;
    static int configInt3;
    static long xorKeyPart3;
    static int configInt4;
    static int dotSeparator;
    static int dotLowerFlag;
    static int configInt5;
    static int spaceUpperFlag;
    static int configInt6;
    static long xorKeyPart4;
    static int configInt7;
    static long xorKeyPart5;
    static int ampersandMinLength;
    static int configInt8;
    static long xorKeyPart6;
    static int dashLowerFlag;
    static int configInt9;
    static int ampersandOffset;
    static long xorKeyPart7;
    static long xorKeyPart8;
    static int pipeSeparator;
    static int configInt10;
    static int dashReplacement;
    static int configInt11;
    static long xorKeyPart9;
    static long desKeySeed;
    static int configInt12;
    static int spaceLowerFlag;
    static long xorKeyPart11;
    static int configInt14;
    static int configInt13;
    static int configInt38;
    static int dotUpperFlag;
    static long xorKeyPart12;
    static int configInt15;
    static int configInt16;
    public static final char secondaryChar;
    static int loopStartIndex;
    static int configInt17;
    static int trailingSkip;
    public static final char tertiaryChar;
    static int spaceSeparator;
    static final Pattern secondaryPattern;
    static int configInt18;
    static int configInt19;
    static int configInt20;
    static int configInt21;
    static int ampersandTargetOffset;
    static int configInt22;
    static int configInt23;
    static int hashScanOffset;
    static int configInt24;
    static int hashStartOffset;
    static long xorKeyPart13;
    static long xorKeyPart14;
    static int quoteScanEnd;
    static int configInt25;
    static int quoteOffset;
    static int ampersandSkipChar;
    /**
     * Set by its own declaration, which runs before the static block because it appears earlier in
     * the class; removeMarkers uses it as the slot index for its replacement text.
     */
    static int replacementSeed = (0 >>> 190 | 0 << ~190 + 1) & ~0;
    static long xorKeyPart19 = Long.reverse(3796383731063551267L);
    static int spaceReplacement;
    static int quoteChar;
    static int configInt26;
    static int configInt27;
    static long xorKeyPart18;
    public static final String secondaryLabel;
    static int dashUpperFlag;
    static int configInt39;
    static int configInt28;
    static int configInt29;
    static int configInt30;
    static long xorKeyPart17;
    static int configInt31;
    static long xorKeyPart16;
    static int configInt32;
    static int configInt33;
    /**
     * Holds Base64 ciphertext for each slot; the int passed to a is an index into this array, so a
     * slot must be filled before its text is requested.
     */
    static String[] encodedTexts;
    static int configInt34;
    static int configInt35;
    /**
     * Holds deciphered plaintext per slot, null until a first resolves that slot; its length comes
     * from configInt22 and must cover every index any stringSiteN passes.
     */
    static String[] decodedCache;
    static long xorKeyPart15;
    static int configInt36;
    static int pipeLowerFlag;
    static int dashSeparator;
    static final Pattern stripPattern;
    static int configInt37;

    // The values are stored in scrambled form and unpacked here before the string constants are resolved.
    static {
        // Each assignment rotates or bit-reverses a literal (x >>> n | x << -n is a rotate right
        // by n mod 32); the results are the offsets, flags and argument pairs that the methods
        // below read, so editing one literal changes what those methods see.
        xorKeyPart14 = Long.reverse(-4035225266123964416L);
        configInt12 = Integer.reverse(Integer.MIN_VALUE);
        xorKeyPart1 = Long.reverse(3796383731063551267L);
        xorKeyPart12 = Long.reverse(-4035225266123964416L);
        spaceSeparator = (350224384 >>> 245 | 350224384 << ~245 + 1) & ~0;
        spaceReplacement = Integer.reverse(1677721600);
        spaceUpperFlag = Integer.reverse(Integer.MIN_VALUE);
        spaceLowerFlag = 32 >>> 229 | 32 << ~229 + 1;
        dashSeparator = Integer.reverse(1677721600);
        dashReplacement = 10944512 >>> 112 | 10944512 << ~112 + 1;
        dashUpperFlag = (536870912 >>> 29 | 536870912 << -29) & ~0;
        dashLowerFlag = 256 >>> 168 | 256 << ~168 + 1;
        dotSeparator = Integer.reverse(1677721600);
        dotReplacement = Integer.reverse(-452984832);
        dotUpperFlag = Integer.reverse(Integer.MIN_VALUE);
        dotLowerFlag = Integer.reverse(0);
        pipeSeparator = Integer.reverse(1677721600);
        pipeReplacement = 2736128 >>> 238 | 2736128 << ~238 + 1;
        pipeUpperFlag = Integer.reverse(0);
        pipeLowerFlag = Integer.reverse(Integer.MIN_VALUE);
        configInt32 = Integer.reverse(67108864);
        configInt24 = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
        configInt11 = Integer.reverse(1073741824);
        xorKeyPart18 = Long.reverse(3796383731063551267L);
        xorKeyPart17 = Long.reverse(-4035225266123964416L);
        configInt27 = Integer.reverse(0);
        configInt33 = Integer.reverse(-452984832);
        configInt28 = 2 >>> 225 | 2 << -225;
        configInt18 = -2147483565 >>> 31 | -2147483565 << ~31 + 1;
        configInt8 = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        configInt31 = 171008 >>> 42 | 171008 << -42;
        configInt37 = 201326592 >>> 90 | 201326592 << -90;
        configInt9 = (2736128 >>> 110 | 2736128 << ~110 + 1) & ~0;
        configInt6 = 1024 >>> 40 | 1024 << -40;
        configInt20 = Integer.reverse(-452984832);
        configInt16 = Integer.reverse(-1610612736);
        loopStartIndexAlt = 0 >>> 241 | 0 << -241;
        trailingSkip = (2 >>> 1 | 2 << -1) & ~0;
        quoteOffset = Integer.reverse(Integer.MIN_VALUE);
        quoteChar = -1073741816 >>> 30 | -1073741816 << -30;
        configInt34 = Integer.reverse(-536870912);
        configInt19 = Integer.reverse(1073741824);
        quoteScanEnd = Integer.reverse(-536870912);
        configInt39 = 12582912 >>> 54 | 12582912 << -54;
        configInt10 = Integer.reverse(-1);
        xorKeyPart13 = Long.reverse(-238841535060413149L);
        configInt15 = -1 >>> 165 | -1 << ~165 + 1;
        configInt23 = 1048576 >>> 242 | 1048576 << -242;
        xorKeyPart15 = Long.reverse(-238841535060413149L);
        configInt26 = -1 >>> 100 | -1 << -100;
        loopStartIndex = Integer.reverse(0);
        ampersandMinLength = 33554432 >>> 56 | 33554432 << -56;
        ampersandOffset = Integer.reverse(Integer.MIN_VALUE);
        ampersandSkipChar = (286720 >>> 13 | 286720 << ~13 + 1) & ~0;
        configInt3 = 1342177280 >>> 156 | 1342177280 << -156;
        configInt2 = -1 >>> 21 | -1 << -21;
        xorKeyPart5 = Long.reverse(-238841535060413149L);
        configInt7 = (-1 >>> 94 | -1 << -94) & ~0;
        ampersandTargetOffset = Integer.reverse(Integer.MIN_VALUE);
        hashStartOffset = Integer.reverse(-536870912);
        hashMinLength = Integer.reverse(Integer.MIN_VALUE);
        hashScanOffset = Integer.reverse(Integer.MIN_VALUE);
        configInt1 = -2147483647 >>> 62 | -2147483647 << -62;
        xorKeyPart7 = Long.reverse(3796383731063551267L);
        xorKeyPart11 = Long.reverse(-4035225266123964416L);
        configInt4 = (-1 >>> 255 | -1 << -255) & ~0;
        configInt22 = (6144 >>> 201 | 6144 << ~201 + 1) & ~0;
        configInt38 = Integer.reverse(805306368);
        configInt35 = (560 >>> 4 | 560 << -4) & ~0;
        configInt36 = Integer.reverse(1677721600);
        configInt21 = Integer.reverse(-536870912);
        xorKeyPart9 = Long.reverse(3796383731063551267L);
        xorKeyPart16 = Long.reverse(-4035225266123964416L);
        configInt5 = Integer.reverse(-452984832);
        configInt30 = Integer.reverse(268435456);
        configInt13 = (-1 >>> 202 | -1 << ~202 + 1) & ~0;
        xorKeyPart8 = Long.reverse(-238841535060413149L);
        configInt25 = (18 >>> 193 | 18 << ~193 + 1) & ~0;
        xorKeyPart6 = Long.reverse(3796383731063551267L);
        xorKeyPart3 = Long.reverse(-4035225266123964416L);
        configInt17 = (20 >>> 97 | 20 << -97) & ~0;
        xorKeyPart4 = Long.reverse(-238841535060413149L);
        configInt14 = (22 >>> 33 | 22 << -33) & ~0;
        configInt29 = -1 >>> 151 | -1 << -151;
        xorKeyPart2 = Long.reverse(-238841535060413149L);
        // Both arrays must exist before initEncodedTexts writes encodedTexts and before any string
        // site runs, since a reads encodedTexts and writes decodedCache.
        decodedCache = new String[configInt22];
        encodedTexts = new String[configInt38];
        // Must run before the labels and Patterns below, because each of those values is produced
        // through a string site that reads encodedTexts.
        initEncodedTexts();
        primaryChar = (char) configInt35;
        secondaryChar = (char) configInt36;
        // In every stringSiteN pair, the int selects the encodedTexts slot and the long (often the
        // XOR of two fields) becomes the key seed inside a.
        primaryLabel = stringSite0(configInt21, xorKeyPart9 ^ xorKeyPart16);
        tertiaryChar = (char) configInt5;
        secondaryLabel = stringSite1(configInt30 & configInt13, xorKeyPart8);
        // Compiled once and shared by removeMarkers; Pattern objects are immutable, so concurrent
        // callers can use the same instance.
        stripPattern = Pattern.compile(stringSite2(configInt25, xorKeyPart6 ^ xorKeyPart3));
        // secondaryPattern serves both stripPatterns and lowercaseMatches when its flag is false.
        secondaryPattern = Pattern.compile(stringSite3(configInt17, xorKeyPart4));
        primaryPattern = Pattern.compile(stringSite4(configInt14 & configInt29, xorKeyPart2));
    }

    /**
     * Uppercases the first character that is neither a space nor part of a formatting code and
     * returns a new string; null or empty input is returned as is.
     */
    public static String capitalizeFirstLetter(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        // Works on a copy, so the caller's string is never changed.
        char[] charArray = input.toCharArray();
        // The label lets the inner loop and the cases end the whole scan after a single change;
        // scanning begins at loopStartIndex.
        scan: for (int i = loopStartIndex; i < charArray.length; i++) {
            switch (charArray[i]) {
                // A space only breaks out of the switch, so the for loop moves on to the next
                // character.
                case ' ':
                    break;
                // A '#' starts a block whose end is i + hashStartOffset. If the array is too short
                // for that block, the switch exits and scanning continues at the next character,
                // treating the '#' as skipped.
                case '#': {
                    int end = i + hashStartOffset;
                    if (charArray.length < end + hashMinLength) {
                        break;
                    }
                    // Looks inside the block for the first character whose position in the
                    // stringSite7 set equals configInt4; that character is uppercased in place and
                    // the scan ends.
                    for (int j = i + hashScanOffset; j < end; j++) {
                        char charAt = charArray[j];
                        if (stringSite7(configInt1, xorKeyPart7 ^ xorKeyPart11).indexOf(charAt) == configInt4) {
                            charArray[j] = Character.toUpperCase(charArray[j]);
                            break scan;
                        }
                    }
                    // Without such a character the whole block is passed over: i += 6 plus the
                    // loop's i++ resumes seven positions after the '#'.
                    i += 6;
                    break;
                }
                // '&' and '§' introduce a code character at i + ampersandOffset; the length check
                // keeps that read inside the array near the end of the string.
                case '&':
                case '§': {
                    if (charArray.length < i + ampersandMinLength) {
                        break;
                    }
                    char charAt2 = charArray[i + ampersandOffset];
                    // The code character equal to ampersandSkipChar is passed over without
                    // skipping anything else.
                    if (charAt2 == ampersandSkipChar) {
                        break;
                    }
                    // A code character placed beyond configInt7 in the stringSite8 set is treated
                    // as a formatting code: i++ plus the loop's i++ jumps past both the marker and
                    // the code.
                    if (stringSite8(configInt3 & configInt2, xorKeyPart5).indexOf(charAt2) > configInt7) {
                        i++;
                        break;
                    }
                    // Otherwise the character after the marker is the visible one: it is
                    // uppercased and the scan stops.
                    charArray[i + ampersandTargetOffset] = Character.toUpperCase(charAt2);
                    break scan;
                }
                default:
                    // Any other character ends the scan. Character.toUpperCase leaves non-letters
                    // unchanged, so an input such as "1abc" is returned with nothing uppercased.
                    charArray[i] = Character.toUpperCase(charArray[i]);
                    break scan;
            }
        }
        return new String(charArray);
    }

    /**
     * Called once from the static initializer to fill encodedTexts before any string site is used.
     */
    static void initEncodedTexts() {
        try {
            // The 64-bit key is split big-endian: byte 0 takes the top 8 bits and byte i takes the
            // top byte after shifting left by 8*i; for a key of 0x0102030405060708 the bytes are
            // 01 through 08.
            desKeySeed = -4274276042892446420L;
            long key = desKeySeed ^ 0xb608fecfd0f9d942L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the
            // SecretKeyFactory to build the secret.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        // Each slot is produced by a helper class from a string, a byte and an
                        // int; the slot written here is the index later passed to a.
                        encodedTexts[0] = Decoder3.decode("", (byte) 63, 69);
                        encodedTexts[1] = ConfigStrings.unscramble("", (byte) 63, 66);
                        encodedTexts[2] = StringPool.restore("", (byte) 63, 70);
                        encodedTexts[3] = TextPool.reveal("", (byte) 63, 67);
                        encodedTexts[4] = LiteralPool.decode("", (byte) 63, 69);
                        encodedTexts[5] = LiteralPool.unscramble("", (byte) 63, 66);
                        encodedTexts[6] = TextPool.restore("", (byte) 63, 70);
                        encodedTexts[7] = StringStore.unscramble("", (byte) 63, 66);
                        encodedTexts[8] = TextStore.decode("", (byte) 63, 69);
                        encodedTexts[9] = LiteralStore.unmask("", (byte) 63, 65);
                        encodedTexts[10] = StringTable.reveal("", (byte) 63, 67);
                        encodedTexts[11] = LiteralStore.unmask("", (byte) 63, 65);
                        break;
                    case 1:
                        encodedTexts[0] = TextTable.decode("", (byte) 63, 69);
                        encodedTexts[1] = LiteralTable.unscramble("", (byte) 63, 66);
                        encodedTexts[2] = StringBank.decipher("", (byte) 63, 68);
                        encodedTexts[3] = TextBank.decode("", (byte) 63, 69);
                        encodedTexts[4] = ErrorStrings.restore("", (byte) 63, 70);
                        encodedTexts[5] = StringTable.unscramble("", (byte) 63, 66);
                        encodedTexts[6] = StringStore.restore("", (byte) 63, 70);
                        encodedTexts[7] = StringBank.restore("", (byte) 63, 70);
                        encodedTexts[8] = LiteralBank.unmask("", (byte) 63, 65);
                        encodedTexts[9] = StringStore.decode("", (byte) 63, 69);
                        encodedTexts[10] = CipherFailureFactory.decipher("", (byte) 63, 68);
                        encodedTexts[11] = TextStore.decipher("", (byte) 63, 68);
                        break;
                    case 2:
                        encodedTexts[0] = StringSource.restore("", (byte) 63, 70);
                        break;
                    case 4:
                        encodedTexts[0] = TextSource.unscramble("", (byte) 63, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked ones included, leaves unchanged through rethrowUnchecked;
            // thrown from class initialization, it makes Sanitizer fail to load.
            throw rethrowUnchecked(thrown);
        }
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed supplied by a stringSiteN is mixed with two constants to form the key, so the
        // same slot read with a different seed yields different bytes.
        long key = seed ^ 0x13L ^ 0xb608fecfd0f9d942L;
        // Deciphers only on the first request for a slot; later calls return the cached string.
        // Concurrent first calls may each decipher, and they store equal strings.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.unmask("", (byte) 23, 65));
            }
            // Uses the same big-endian byte layout as initEncodedTexts; mode 2 sets the cipher to
            // decrypt.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(new byte[]{(byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56)})), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, deciphered and read as UTF-8. A wrong key or bad
            // padding throws before the cache write, so the slot stays null and the next call
            // tries again.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Runs removeMarkers first, so secondaryPattern is matched against text that already has
     * stripPattern's replacements applied; swapping the order can change the result.
     */
    public static String decodeAll(String str) {
        return stripPatterns(removeMarkers(str));
    }

    public static String stripPatterns(String str) {
        // Matcher.replaceAll treats '$' and '\' in the replacement text as group references and
        // escapes, so the resolved replacement is applied in that form.
        return (str == null || str.isEmpty()) ? str : secondaryPattern.matcher(str).replaceAll(stringSite11(configInt12, xorKeyPart1 ^ xorKeyPart12));
    }

    public static String removeMarkers(String str) {
        // Same shape as stripPatterns, but uses stripPattern and the replacement resolved from
        // slot replacementSeed.
        return (str == null || str.isEmpty()) ? str : stripPattern.matcher(str).replaceAll(stringSite6(replacementSeed, xorKeyPart19 ^ xorKeyPart14));
    }

    /**
     * Picks primaryPattern when the flag is true and secondaryPattern otherwise, and rewrites each
     * match from its captured group; null or empty input is returned unchanged.
     */
    public static String lowercaseMatches(String str, boolean primary) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        Matcher matcher = (primary ? primaryPattern : secondaryPattern).matcher(str);
        // The extra configInt32 characters are only a capacity hint; the StringBuffer grows if the
        // output is longer.
        StringBuffer stringBuffer = new StringBuffer(str.length() + configInt32);
        while (matcher.find()) {
            // Lowercasing with Locale.ROOT keeps the output independent of the default locale;
            // under a Turkish locale, for instance, 'I' would not map to 'i'.
            String lowerCase = matcher.group(configInt24).toLowerCase(Locale.ROOT);
            // The replacement is a prefix from stringSite5 followed by six characters of the
            // lowered group interleaved with five fixed characters. A group shorter than its
            // largest index used here throws StringIndexOutOfBoundsException.
            matcher.appendReplacement(stringBuffer, stringSite5(configInt11, xorKeyPart18 ^ xorKeyPart17) + lowerCase.charAt(configInt27) + ((char) configInt33) + lowerCase.charAt(configInt28) + ((char) configInt18) + lowerCase.charAt(configInt8) + ((char) configInt31) + lowerCase.charAt(configInt37) + ((char) configInt9) + lowerCase.charAt(configInt6) + ((char) configInt20) + lowerCase.charAt(configInt16));
        }
        // appendTail copies the text after the last match; with no matches the result equals the
        // input.
        return matcher.appendTail(stringBuffer).toString();
    }

    /**
     * Each of these four wrappers passes its own separator, replacement and two flags to
     * replaceCharCase; a flag field counts as true when it is nonzero.
     */
    public static String decodeUnderscoreSegments(String str) {
        return replaceCharCase(str, (char) spaceSeparator, (char) spaceReplacement, spaceUpperFlag != 0, spaceLowerFlag != 0);
    }

    public static String decodePipeSegments(String str) {
        return replaceCharCase(str, (char) pipeSeparator, (char) pipeReplacement, pipeUpperFlag != 0, pipeLowerFlag != 0);
    }

    public static String decodeDashSegments(String str) {
        return replaceCharCase(str, (char) dashSeparator, (char) dashReplacement, dashUpperFlag != 0, dashLowerFlag != 0);
    }

    /**
     * Same as the other wrappers, with the dot-named fields.
     */
    public static String decodeDotSegments(String str) {
        return replaceCharCase(str, (char) dotSeparator, (char) dotReplacement, dotUpperFlag != 0, dotLowerFlag != 0);
    }

    /**
     * Replaces occurrences of targetChar with replacementChar, but only where the following
     * character passes one of two checks; the first check depends on optionalQuote and the second
     * on replaceAfter.
     */
    static String replaceCharCase(String str, char targetChar, char replacementChar, boolean replaceAfter, boolean optionalQuote) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Edits a copy, so the input string is not modified; null or empty input returns early
        // above.
        char[] charArray = str.toCharArray();
        int i = loopStartIndexAlt;
        // Scanning starts at loopStartIndexAlt and stops trailingSkip positions before the end;
        // the look-ahead read at i + quoteOffset relies on that margin.
        while (i < charArray.length - trailingSkip) {
            if (charArray[i] == targetChar) {
                char charAt = charArray[i + quoteOffset];
                // Quote branch: runs only when optionalQuote is set, the next character is
                // quoteChar, and the array is longer than i + configInt34, so that the window scan
                // below has room.
                if (optionalQuote && charAt == quoteChar && charArray.length > i + configInt34) {
                    // Walks the window from i + configInt19 through i + quoteScanEnd; any
                    // character whose stringSite9 position equals configInt15 cancels the
                    // replacement.
                    int i2 = i + configInt19;
                    while (true) {
                        if (i2 > i + quoteScanEnd) {
                            // The window passed, so the separator is replaced; i += 7 plus the i++
                            // at the loop's end resumes eight positions after it.
                            charArray[i] = replacementChar;
                            i += 7;
                            break;
                        } else if (stringSite9(configInt39 & configInt10, xorKeyPart13).indexOf(charArray[i2]) == configInt15) {
                            break;
                        } else {
                            i2++;
                        }
                    }
                } else if (replaceAfter && stringSite10(configInt23, xorKeyPart15).indexOf(charAt) > configInt26) {
                    charArray[i] = replacementChar;
                    // Steps onto the following character and lowercases it; the loop's i++ then
                    // moves past it, so that character is never examined as a separator.
                    i++;
                    charArray[i] = Character.toLowerCase(charArray[i]);
                }
            }
            i++;
        }
        return new String(charArray);
    }

    /**
     * Generic erasure turns the cast into a no-op, so any Throwable, checked or not, leaves
     * unwrapped; the return type lets callers write throw rethrowUnchecked(x).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
        throw (T) x;
    }

    // Lazily linked call sites that resolve the encrypted string constants.
    private static final class CallSiteCache {
        /**
         * Thirteen cells: cell 1 holds the bootstrap MethodHandle, and cell 0 plus cells 2 to 12
         * each hold the call site for one stringSiteN.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(13);
        final Object value;
        /**
         * Exactly one of value and error is meaningful: keep stores either the linked object or
         * the failure.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so racing threads all end up with the
         * first stored outcome, including a stored failure.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every access, so the same failure
            // repeats instead of the link being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then checks that it returned a CallSite
         * whose target type equals the requested type in arguments[2].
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned directly; otherwise the error type follows the exception type, and
         * IncompatibleClassChangeError is used when nothing more specific applies.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError rebuilt = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                rebuilt = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                rebuilt = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                rebuilt = new NoSuchFieldError(error.getMessage());
            }
            // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
            // cause is that exception.
            rebuilt.initCause(error.getCause() == null ? error : error.getCause());
            return rebuilt;
        }

        /**
         * Works like rethrowUnchecked; the explicit RuntimeException type argument at call sites
         * keeps the compiler from requiring a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Looks up a static method of Sanitizer by a name built from bytes and a descriptor supplied
     * by CipherFailureFactory, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Sanitizer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherFailureFactory.decode("", (byte) 63, 69), Sanitizer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Linkage failures are reported as a RuntimeException whose message includes the
            // requested name and type, with the original exception as the cause.
            throw new RuntimeException(Decoder3.unmask("", (byte) 63, 65) + name + Decoder3.restore("", (byte) 63, 70) + type.toString(), e);
        }
    }

    /**
     * Resolves primaryLabel. The first call links through bootstrapHandle and stores the site or
     * its LinkageError in cell 0, and later calls reuse it; invokeExact needs the exact
     * (int,long)String type, which CallSiteCache.site has already verified.
     */
    private static String stringSite0(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            // Exceptions from a, checked ones included, reach the caller unchanged.
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1; reflective failures are converted by
     * CallSiteCache.failure before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Sanitizer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap, so findStatic can locate it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string site is linked and invoked with this (int,long)String type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as stringSite0 using cell 2; resolves secondaryLabel.
     */
    private static String stringSite1(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 3; resolves the regex source compiled into stripPattern.
     */
    private static String stringSite2(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 4; resolves the regex source compiled into secondaryPattern.
     */
    private static String stringSite3(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 5; resolves the regex source compiled into primaryPattern.
     */
    private static String stringSite4(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 6; resolves the prefix lowercaseMatches puts before each rebuilt match.
     */
    private static String stringSite5(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 7; resolves the replacement text used by removeMarkers.
     */
    private static String stringSite6(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 8; resolves the character set searched inside '#' blocks in capitalizeFirstLetter, and
     * is invoked once per scanned character.
     */
    private static String stringSite7(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 9; resolves the character set that classifies the code character after '&' or '§'.
     */
    private static String stringSite8(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 10; resolves the set that cancels the quote-branch replacement in replaceCharCase.
     */
    private static String stringSite9(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 11; resolves the set the following character must match for the replaceAfter branch.
     */
    private static String stringSite10(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 12; resolves the replacement text used by stripPatterns.
     */
    private static String stringSite11(int intPart, long longPart) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intPart, longPart);
        } catch (Throwable thrown) {
            throw CallSiteCache.<RuntimeException>pass(thrown);
        }
    }

}

/*
 * Provides static text helpers for color-code style markup. They rewrite matched six-character
 * groups into a prefixed, separator-delimited form, capitalize the first visible character while
 * skipping code sequences, swap a marker character that sits before recognized codes, and strip
 * pattern matches. The prefixes, patterns and character sets these helpers use are not literals.
 * The static initializer fills encodedTexts, and then each *Site method forwards to a cached
 * MutableCallSite whose target decrypts and memoizes one table entry. Linkage keeps the twelve
 * cached links, so setup order matters: arrays first, then tables, then site lookups.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static state, so the first call to any public helper runs the whole initializer
 * below, including decryption and linking, and a failure there leaves the class unusable.
 */
public class StringDecoder13 {
    /**
     * The int and long fields are fixed parameters computed once in the static initializer:
     * indices, offsets, lookup keys, masks and nonzero-means-true flags. Among the shown methods,
     * only initTables writes one of them afterward, and that is decryptKey.
     */
    private static int hexLengthOffset;
    private static long replacementKey;
    private static final Pattern primaryPattern;
    public static final String textPrefix;
    private static long primaryKey;
    private static int scanStart;
    private static int underscoreReplace;
    private static int dashReplace;
    public static final char primarySeparator;
    private static int formatCodesMask;
    private static int dashCapitalize;
    private static int formatCodesIndex;
    private static long stripMask;
    private static int hexNotFound;
    private static int underscoreFind;
    private static int underscoreValidate;
    private static int tertiarySeparatorCode;
    private static int reverseFormat;
    private static int fifthHexDigit;
    private static long secondaryKey;
    private static int formatNotFound;
    private static long formatCodesKey;
    private static int codeLength;
    private static int thirdHexDigit;
    private static long stripKey;
    private static int legacyHex;
    private static int fourthHexSeparator;
    private static int codeOffset;
    private static long suffixKey;
    private static int dashFind;
    private static int hexCharsMask;
    private static int legacyTo;
    private static int hexPrefixIndex;
    private static long prefixKey;
    private static long decryptKey;
    private static int reverseHex;
    private static long hexDigitsMask;
    private static int primaryIndex;
    private static int suffixMask;
    private static int encodedCount;
    private static int underscoreCapitalize;
    private static int hexCharsNotFound;
    private static int sixthHexDigit;
    public static final char secondarySeparator;
    private static int capitalStart;
    private static int scanEndOffset;
    public static final char tertiarySeparator;
    private static int reverseFrom;
    private static final Pattern secondaryPattern;
    private static int secondHexSeparator;
    private static int hexStartOffset;
    private static int fifthHexSeparator;
    private static int prefixIndex;
    private static int codeCharOffset;
    private static int decryptedCount;
    private static int colorCodesIndex;
    private static int hexDigitOffset;
    private static int groupIndex;
    private static int hexColorLength;
    private static long hexCharsKey;
    private static long extraKeyMask;
    private static int hexEndOffset;
    private static int stripIndex;
    private static int hashMarker;
    private static int extraSiteIndex;
    private static long extraKeyPart;
    private static int hashChar;
    private static int colorCodesNotFound;
    private static int firstHexDigit;
    private static long hexPrefixKey;
    public static final String suffixText;
    private static int legacyFormat;
    private static int hexCharsIndex;
    private static int secondHexDigit;
    private static int primaryIndexMask;
    private static int suffixIndex;
    private static long hexPrefixMask;
    private static int thirdHexSeparator;
    private static long prefixMask;
    private static int bufferPadding;
    private static int firstHexSeparator;
    /**
     * Holds the Base64 ciphertexts, indexed like decryptedTables. initTables fills the slots, and
     * the decrypting lookup reads encodedTexts[index] the first time that index is requested.
     */
    private static String[] encodedTexts;
    private static int hexMinOffset;
    private static int primarySeparatorCode;
    /**
     * Caches decrypted strings by index; a null slot means the entry is not decrypted yet. An
     * index must be below both array lengths, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptedTables;
    private static long colorCodesKey;
    private static int secondarySeparatorCode;
    private static int dashValidate;
    private static int legacyFrom;
    private static final Pattern stripPattern;
    private static int fourthHexDigit;
    private static int replacementIndex;
    private static long replacementMask;
    private static int reverseTo;
    private static int nextOffset;
    private static int secondaryIndex;
    private static int hexDigitsIndex;
    private static long hexDigitsKey;

    static {
        // Each (x >>> n | x << ~n + 1) form is a rotate right of x by n bits. ~n + 1 equals -n,
        // and Java keeps only the low five bits of an int shift distance, so the two shifts
        // complement each other. The trailing & ~0 leaves the value unchanged, and Integer.reverse
        // and Long.reverse reverse the bit order.
        extraSiteIndex = (0 >>> 190 | 0 << ~190 + 1) & ~0;
        // Key fields come in key/mask pairs that call sites XOR together, such as prefixKey ^
        // prefixMask. The value handed to a lookup is therefore the combination of the pair, not
        // either field alone.
        extraKeyPart = Long.reverse(3796383731063551267L);
        extraKeyMask = Long.reverse(-4035225266123964416L);
        replacementIndex = Integer.reverse(Integer.MIN_VALUE);
        replacementKey = Long.reverse(3796383731063551267L);
        replacementMask = Long.reverse(-4035225266123964416L);
        reverseFrom = (350224384 >>> 245 | 350224384 << ~245 + 1) & ~0;
        reverseTo = Integer.reverse(1677721600);
        reverseFormat = Integer.reverse(Integer.MIN_VALUE);
        reverseHex = 32 >>> 229 | 32 << ~229 + 1;
        legacyFrom = Integer.reverse(1677721600);
        legacyTo = 10944512 >>> 112 | 10944512 << ~112 + 1;
        legacyFormat = (536870912 >>> 29 | 536870912 << -29) & ~0;
        legacyHex = 256 >>> 168 | 256 << ~168 + 1;
        underscoreFind = Integer.reverse(1677721600);
        underscoreReplace = Integer.reverse(-452984832);
        underscoreCapitalize = Integer.reverse(Integer.MIN_VALUE);
        underscoreValidate = Integer.reverse(0);
        dashFind = Integer.reverse(1677721600);
        dashReplace = 2736128 >>> 238 | 2736128 << ~238 + 1;
        dashCapitalize = Integer.reverse(0);
        dashValidate = Integer.reverse(Integer.MIN_VALUE);
        bufferPadding = Integer.reverse(67108864);
        groupIndex = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
        hexPrefixIndex = Integer.reverse(1073741824);
        hexPrefixKey = Long.reverse(3796383731063551267L);
        hexPrefixMask = Long.reverse(-4035225266123964416L);
        firstHexDigit = Integer.reverse(0);
        firstHexSeparator = Integer.reverse(-452984832);
        secondHexDigit = 2 >>> 225 | 2 << -225;
        secondHexSeparator = -2147483565 >>> 31 | -2147483565 << ~31 + 1;
        thirdHexDigit = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        thirdHexSeparator = 171008 >>> 42 | 171008 << -42;
        fourthHexDigit = 201326592 >>> 90 | 201326592 << -90;
        fourthHexSeparator = (2736128 >>> 110 | 2736128 << ~110 + 1) & ~0;
        fifthHexDigit = 1024 >>> 40 | 1024 << -40;
        fifthHexSeparator = Integer.reverse(-452984832);
        sixthHexDigit = Integer.reverse(-1610612736);
        scanStart = 0 >>> 241 | 0 << -241;
        scanEndOffset = (2 >>> 1 | 2 << -1) & ~0;
        nextOffset = Integer.reverse(Integer.MIN_VALUE);
        hashChar = -1073741816 >>> 30 | -1073741816 << -30;
        hexMinOffset = Integer.reverse(-536870912);
        hexStartOffset = Integer.reverse(1073741824);
        hexEndOffset = Integer.reverse(-536870912);
        hexCharsIndex = 12582912 >>> 54 | 12582912 << -54;
        hexCharsMask = Integer.reverse(-1);
        hexCharsKey = Long.reverse(-238841535060413149L);
        hexCharsNotFound = -1 >>> 165 | -1 << ~165 + 1;
        colorCodesIndex = 1048576 >>> 242 | 1048576 << -242;
        colorCodesKey = Long.reverse(-238841535060413149L);
        colorCodesNotFound = -1 >>> 100 | -1 << -100;
        capitalStart = Integer.reverse(0);
        codeLength = 33554432 >>> 56 | 33554432 << -56;
        codeOffset = Integer.reverse(Integer.MIN_VALUE);
        hashMarker = (286720 >>> 13 | 286720 << ~13 + 1) & ~0;
        formatCodesIndex = 1342177280 >>> 156 | 1342177280 << -156;
        formatCodesMask = -1 >>> 21 | -1 << -21;
        formatCodesKey = Long.reverse(-238841535060413149L);
        formatNotFound = (-1 >>> 94 | -1 << -94) & ~0;
        codeCharOffset = Integer.reverse(Integer.MIN_VALUE);
        hexColorLength = Integer.reverse(-536870912);
        hexLengthOffset = Integer.reverse(Integer.MIN_VALUE);
        hexDigitOffset = Integer.reverse(Integer.MIN_VALUE);
        hexDigitsIndex = -2147483647 >>> 62 | -2147483647 << -62;
        hexDigitsKey = Long.reverse(3796383731063551267L);
        hexDigitsMask = Long.reverse(-4035225266123964416L);
        hexNotFound = (-1 >>> 255 | -1 << -255) & ~0;
        decryptedCount = (6144 >>> 201 | 6144 << ~201 + 1) & ~0;
        encodedCount = Integer.reverse(805306368);
        primarySeparatorCode = (560 >>> 4 | 560 << -4) & ~0;
        secondarySeparatorCode = Integer.reverse(1677721600);
        prefixIndex = Integer.reverse(-536870912);
        prefixKey = Long.reverse(3796383731063551267L);
        prefixMask = Long.reverse(-4035225266123964416L);
        tertiarySeparatorCode = Integer.reverse(-452984832);
        suffixIndex = Integer.reverse(268435456);
        suffixMask = (-1 >>> 202 | -1 << ~202 + 1) & ~0;
        suffixKey = Long.reverse(-238841535060413149L);
        stripIndex = (18 >>> 193 | 18 << ~193 + 1) & ~0;
        stripKey = Long.reverse(3796383731063551267L);
        stripMask = Long.reverse(-4035225266123964416L);
        secondaryIndex = (20 >>> 97 | 20 << -97) & ~0;
        secondaryKey = Long.reverse(-238841535060413149L);
        primaryIndex = (22 >>> 33 | 22 << -33) & ~0;
        primaryIndexMask = -1 >>> 151 | -1 << -151;
        primaryKey = Long.reverse(-238841535060413149L);
        // Both arrays must exist before initTables writes encodedTexts and before any *Site call
        // reads encodedTexts and fills decryptedTables.
        decryptedTables = new String[decryptedCount];
        encodedTexts = new String[encodedCount];
        // A GeneralSecurityException here becomes ExceptionInInitializerError. Class
        // initialization then fails, and later uses of the class get NoClassDefFoundError.
        try {
            initTables();
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // The public constants are assigned only after initTables because their text comes through
        // the *Site lookups, which decrypt entries of encodedTexts.
        primarySeparator = (char) primarySeparatorCode;
        secondarySeparator = (char) secondarySeparatorCode;
        textPrefix = prefixTextSite(prefixIndex, prefixKey ^ prefixMask);
        tertiarySeparator = (char) tertiarySeparatorCode;
        suffixText = suffixTextSite(suffixIndex & suffixMask, suffixKey);
        // Pattern.compile throws PatternSyntaxException on a malformed source, which would also
        // abort class initialization.
        stripPattern = Pattern.compile(stripPatternSite(stripIndex, stripKey ^ stripMask));
        secondaryPattern = Pattern.compile(secondaryPatternSite(secondaryIndex, secondaryKey));
        primaryPattern = Pattern.compile(primaryPatternSite(primaryIndex & primaryIndexMask, primaryKey));
    }

    // Rewrites each matched color group as a prefix followed by its six characters, each behind a separator.
    public static String removeMarkers(String text, boolean usePrimary) {
        // Null and empty input are returned as the same reference, with no pattern work.
        if (text == null || text.isEmpty()) {
            return text;
        }
        // usePrimary selects which compiled pattern defines a color group; both patterns are read
        // through the same groupIndex below.
        Matcher matcher = (usePrimary ? primaryPattern : secondaryPattern).matcher(text);
        // Uses a StringBuffer because Matcher.appendReplacement accepts one. It is presized to the
        // input length plus bufferPadding to limit regrowth.
        StringBuffer residual = new StringBuffer(text.length() + bufferPadding);
        while (matcher.find()) {
            // Locale.ROOT keeps lowercasing independent of the default locale, so locale-specific
            // mappings such as the Turkish dotted and dotless i do not apply. The group needs a
            // character at each of the six indices read below, or charAt throws
            // StringIndexOutOfBoundsException.
            String group = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
            // Builds the prefix followed by the six group characters interleaved with five
            // separators. For example, characters d1..d6 become
            // prefix+d1+s1+d2+s2+d3+s3+d4+s4+d5+s5+d6. appendReplacement treats $ and backslash in
            // this text as template syntax. The prefix is fetched through its site on every match,
            // but it is decrypted only once.
            matcher.appendReplacement(residual, hexPrefixSite(hexPrefixIndex, hexPrefixKey ^ hexPrefixMask)
                    + group.charAt(firstHexDigit) + (char) firstHexSeparator
                    + group.charAt(secondHexDigit) + (char) secondHexSeparator
                    + group.charAt(thirdHexDigit) + (char) thirdHexSeparator
                    + group.charAt(fourthHexDigit) + (char) fourthHexSeparator
                    + group.charAt(fifthHexDigit) + (char) fifthHexSeparator
                    + group.charAt(sixthHexDigit));
        }
        // appendTail copies the text after the last match, so input with no match comes back with
        // equal content.
        return matcher.appendTail(residual).toString();
    }

    /**
     * Derives a key from decryptKey and initializes a decrypting cipher, then fills encodedTexts
     * through the other decoder classes.
     */
    private static void initTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        decryptKey = -4274276042892446420L;
        // Derives the key the same way as the per-entry lookup, except that it does not XOR in
        // 0x13.
        long desKey = decryptKey ^ 0xb608fecfd0f9d942L;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        // Splits the 64-bit key big-endian into eight bytes. For example, 0x0102030405060708
        // becomes the bytes 01, 02, 03, 04, 05, 06, 07, 08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; ++i) {
            // The left shift by i * 8 brings byte i to the top, >>> 56 moves it to the low eight
            // bits, and the cast keeps them.
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
        }
        // Opmode 2 is Cipher.DECRYPT_MODE, and the cipher is set up with an eight-byte IV of
        // zeros.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int i = 1;
        // The loop runs once with i = 0, so case 0 is the branch taken. It fills slots 0 through
        // 11, so encodedTexts needs at least twelve slots or this throws.
        for (i = 0; i < 1; ++i) {
            switch (i) {
                case 0: {
                    encodedTexts[0] = ExceptionStrings8.reveal("", (byte) 59, 70);
                    encodedTexts[1] = CodeDecoder10.unmask("", (byte) 59, 69);
                    encodedTexts[2] = BitDecoder8.unmask("", (byte) 59, 69);
                    encodedTexts[3] = Decoder6.unmask("", (byte) 59, 69);
                    encodedTexts[4] = DecryptorA5.decipher("", (byte) 59, 68);
                    encodedTexts[5] = Decoder3.unmask("", (byte) 59, 69);
                    encodedTexts[6] = ChatStrings2.decode("", (byte) 59, 66);
                    encodedTexts[7] = MessageDecoderF8.decode("", (byte) 59, 66);
                    encodedTexts[8] = StringDecoder10.decrypt("", (byte) 59, 65);
                    encodedTexts[9] = DescriptorDecoder11.decrypt("", (byte) 59, 65);
                    encodedTexts[10] = ChainDecoder11.unmask("", (byte) 59, 69);
                    encodedTexts[11] = CipherMessageDecoder13.decode("", (byte) 59, 66);
                    break;
                }
                case 1: {
                    encodedTexts[0] = ChainDecoder11.reveal("", (byte) 59, 70);
                    encodedTexts[1] = Decoder3.decipher("", (byte) 59, 68);
                    encodedTexts[2] = MessageDecoderF8.decipher("", (byte) 59, 68);
                    encodedTexts[3] = MessageDecoderF8.decipher("", (byte) 59, 68);
                    encodedTexts[4] = Decryptor8.reveal("", (byte) 59, 70);
                    encodedTexts[5] = MessageDecoderE8.unscramble("", (byte) 59, 67);
                    encodedTexts[6] = FivePlusDecoder.decipher("", (byte) 59, 68);
                    encodedTexts[7] = DescriptorDecoder11.decipher("", (byte) 59, 68);
                    encodedTexts[8] = Decoder14.reveal("", (byte) 59, 70);
                    encodedTexts[9] = ExceptionStrings8.unmask("", (byte) 59, 69);
                    encodedTexts[10] = CountDecoder7.decipher("", (byte) 59, 68);
                    encodedTexts[11] = FivePlusDecoder.unmask("", (byte) 59, 69);
                    break;
                }
                case 2: {
                    encodedTexts[0] = Decoder3.decipher("", (byte) 59, 68);
                    break;
                }
                case 4: {
                    encodedTexts[0] = Decoder4.decode("", (byte) 59, 66);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Delegates with the dash parameters; each int flag counts as true when it is nonzero.
     */
    public static String replaceDashes(String text) {
        return replaceChars(text, (char) dashFind, (char) dashReplace, dashCapitalize != 0, dashValidate != 0);
    }

    /**
     * Linkage.site calls this through bootstrapHandle with a lookup, a name and a type. It
     * resolves a static method of this class from a name built from bytes and a decoded
     * descriptor, adapts it to the requested type with asType, and wraps it in a MutableCallSite.
     * The name is used only in the failure message. A failure becomes a RuntimeException, which
     * Linkage.site then wraps in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder13.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CodeDecoder10.decipher("", (byte) 73, 68),
                            StringDecoder13.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(ExceptionStrings8.reveal("", (byte) 73, 70) + name
                    + BitDecoder8.unmask("", (byte) 73, 69) + type.toString(), exception);
        }
    }

    /**
     * Returns the decrypted string for index, decrypting on first request and serving the cached
     * copy afterward. It is not synchronized, so two threads can both decrypt the same index, and
     * the later write stays in the cache.
     */
    private static String a(int index, long tableKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with 0x13 changes only the lowest key byte. For the same tableKey, this key
        // therefore differs from the initTables derivation in its last byte.
        long combined = tableKey ^ 0x13L ^ 0xb608fecfd0f9d942L;
        if (decryptedTables[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // If either factory lookup fails, the method throws a RuntimeException with a
                // decoded message, and the original exception is not attached as its cause.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(FivePlusDecoder.decode("", (byte) 86, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (combined >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (combined << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A null encodedTexts slot makes Base64 decoding throw NullPointerException. Bad
            // ciphertext surfaces as BadPaddingException or IllegalBlockSizeException, and the
            // plaintext bytes are read as UTF-8.
            decryptedTables[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decryptedTables[index];
    }

    /**
     * Uppercases the first visible character and leaves earlier spaces and recognized code
     * sequences untouched; the result is a new string.
     */
    public static String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        scan:
        for (int i = capitalStart; i < chars.length; i++) {
            switch (chars[i]) {
                // Spaces are passed over without counting as the first visible character.
                case ' ':
                    break;
                case '#': {
                    // If the text is too short for a full hex color after '#', the '#' is skipped
                    // and scanning resumes at the next character.
                    int end = i + hexColorLength;
                    if (chars.length < end + hexLengthOffset) {
                        break;
                    }
                    // The first character outside the hex-digit set is uppercased and ends the
                    // scan, so a '#' followed by ordinary text capitalizes that text.
                    for (int j = i + hexDigitOffset; j < end; j++) {
                        char chj = chars[j];
                        if (hexDigitsSite(hexDigitsIndex, hexDigitsKey ^ hexDigitsMask).indexOf(chj) == hexNotFound) {
                            chars[j] = Character.toUpperCase(chars[j]);
                            break scan;
                        }
                    }
                    // When all digits are valid, the six added positions plus the loop increment
                    // move past '#' and six characters. In "#a1b2c3hello", i goes from 0 to 7,
                    // which is 'h'.
                    i += 6;
                    break;
                }
                case '&':
                case '\u00a7': {
                    // A code character with too few characters after it is skipped rather than
                    // treated as a code.
                    if (chars.length < i + codeLength) {
                        break;
                    }
                    char next = chars[i + codeOffset];
                    // A marker character at the code position stops handling of this code, and the
                    // scan continues at the following position.
                    if (next == hashMarker) {
                        break;
                    }
                    // Format codes are stepped over (i++ plus the loop increment), so the text
                    // after them is still searched for the first visible character.
                    if (formatCodesSite(formatCodesIndex & formatCodesMask, formatCodesKey).indexOf(next) > formatNotFound) {
                        i++;
                        break;
                    }
                    // Any other code character is uppercased in place and the scan ends, so the
                    // text after that code is left as it was.
                    chars[i + codeCharOffset] = Character.toUpperCase(next);
                    break scan;
                }
                default:
                    // Uppercases the first ordinary character and stops.
                    // Character.toUpperCase(char) maps one char only, so mappings that expand to
                    // more characters are not applied.
                    chars[i] = Character.toUpperCase(chars[i]);
                    break scan;
            }
        }
        // Works on a copy, so the input string is never changed.
        return new String(chars);
    }

    /**
     * Replaces occurrences of find with replace only when they introduce a recognized sequence.
     * With validateMention the sequence is a hash marker followed by hex characters; with
     * capitalize it is a color code, whose character is also lowercased.
     */
    private static String replaceChars(String text, char find, char replace, boolean capitalize, boolean validateMention) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        scan:
        for (int i = scanStart; i < chars.length - scanEndOffset; i++) {
            if (chars[i] != find) continue;
            char next = chars[i + nextOffset];
            // All three conditions must hold: the flag is set, the next character is the hash
            // marker, and the text is long enough for the checked range.
            if (validateMention && next == hashChar && chars.length > i + hexMinOffset) {
                for (int j = i + hexStartOffset; j <= i + hexEndOffset; ++j) {
                    char chj = chars[j];
                    // One non-hex character abandons this occurrence entirely. continue scan also
                    // skips the color-code branch for it, so it stays unreplaced.
                    if (hexCharsSite(hexCharsIndex & hexCharsMask, hexCharsKey).indexOf(chj) == hexCharsNotFound) {
                        continue scan;
                    }
                }
                // After the replacement, the seven added positions plus the loop increment move
                // past the found character, the marker and six more characters.
                chars[i] = replace;
                i += 7;
                continue;
            }
            // The code character after a replaced marker is lowercased and then stepped over, so
            // it cannot itself be taken as another match.
            if (capitalize && colorCodesSite(colorCodesIndex, colorCodesKey).indexOf(next) > colorCodesNotFound) {
                chars[i] = replace;
                i++;
                chars[i] = Character.toLowerCase(chars[i]);
            }
        }
        return new String(chars);
    }

    public static String replaceUnderscores(String text) {
        return replaceChars(text, (char) underscoreFind, (char) underscoreReplace, underscoreCapitalize != 0, underscoreValidate != 0);
    }

    /**
     * Strips stripPattern matches first, so stripNonWord sees text that already has those matches
     * removed; swapping the order could change the result.
     */
    public static String decodeText(String text) {
        return stripNonWord(stripPatterns(text));
    }

    public static String stripNonWord(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Fetches the replacement through its site on each call. replaceAll treats $ and backslash
        // in it as template syntax.
        return secondaryPattern.matcher(text).replaceAll(replacementSite(replacementIndex, replacementKey ^ replacementMask));
    }

    private static String stripPatterns(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Deletes every non-overlapping stripPattern match.
        return stripPattern.matcher(text).replaceAll("");
    }

    /**
     * On first use, links cell 0 by having bootstrapHandle build a call site of type siteType.
     * Later calls reuse the link, and a LinkageError is stored so that it is rethrown on every
     * call.
     */
    private static String prefixTextSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact type (int,long)String. The String cast and the int
            // and long arguments must match siteType, which Linkage.site checked against the
            // target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the static method of this class whose type is bootstrapType. Every *Site
     * method shares this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecoder13.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted into the matching LinkageError and
                // stored, so later calls rethrow the same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() rethrows a stored error on every call; a failed lookup is never retried.
        return (MethodHandle) linked.get();
    }

    /**
     * Describes the signature (Lookup, String, MethodType) returning Object, which matches the
     * arguments Linkage.site passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes the signature shared by all eleven call sites; Linkage.site compares each site's
     * target type against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like prefixTextSite, using cell 2.
     */
    private static String suffixTextSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 3.
     */
    private static String stripPatternSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 4.
     */
    private static String secondaryPatternSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 5.
     */
    private static String primaryPatternSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 6.
     */
    private static String hexPrefixSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 7.
     */
    private static String hexDigitsSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 8.
     */
    private static String formatCodesSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 9.
     */
    private static String hexCharsSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 10.
     */
    private static String colorCodesSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works like prefixTextSite, using cell 11.
     */
    private static String replacementSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites and the bootstrap handle, remembering linkage failures.
    private static final class Linkage {
        /**
         * Has twelve cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 11 hold
         * call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. Racing callers all read back that
         * one stored entry, whether it holds a value or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error instead of returning, so a failed link fails identically on
         * every use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite result whose
         * target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A type mismatch throws WrongMethodTypeException. Because that is not an Error,
                // the catch below wraps it in BootstrapMethodError.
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

        /**
         * Requires a bootstrap whose first parameter is Lookup and that has at least two
         * parameters. It then passes the bootstrap's result through an identity handle for the
         * class in arguments[2].
         */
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
         * Converts a reflective failure into the matching linkage error. A LinkageError cause is
         * returned as it is; otherwise the default IncompatibleClassChangeError is replaced for
         * access, method and field failures.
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
            // The new error has no cause yet, so initCause succeeds. It records the underlying
            // cause, or the exception itself if there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so any Throwable, checked ones included, is thrown as it
         * is. The RuntimeException return type lets callers write throw pass(t), but the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }
}

/*
 * Rewrites text in several fixed ways: it uppercases the first visible character, swaps one marker
 * character for another ahead of colour and hex codes, and runs regex replacements over hash and
 * escape sequences. Every pattern, replacement and character set these methods rely on is produced
 * by decoding. initTables fills encryptedTable with Base64 text. Each decodeStringN then links a
 * call site through bootHndl and invokes its target with an index and a key. Method a decrypts one
 * table entry with a DES key built from its long argument and caches the result in decryptedCache.
 * The static block must build both arrays and run initTables before the first decodeStringN call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All fields and methods are static. Statics are initialised once, in declaration order, when the
 * class is first used.
 */
public class TextFormatter {

    /**
     * These patterns are compiled once in the static block from decoded text. replaceHashes picks
     * capitalizeRegex or replaceRegex, while replaceEscapes and formatHexCodes pick escapeRegex or
     * collapseRegex, according to their block flag.
     */
    private static final Pattern capitalizeRegex;
    private static final Pattern replaceRegex;
    private static final Pattern collapseRegex;
    private static final Pattern escapeRegex;

    /**
     * These public constants are decoded in the static block through decodeString0 and
     * decodeString1, and any failure there aborts class initialisation.
     */
    public static final String lookupStringA;
    public static final String lookupStringB;

    // Section sign that starts formatting codes
    public static final char wrapChar;
    // Ampersand used for alternate formatting codes
    public static final char lowerCodeBChar;
    // Hash sign that starts hex colors
    public static final char upperCodeChar;

    /**
     * decryptedCache holds each string once a has produced it and is indexed like encryptedTable,
     * which holds the Base64 ciphertext written by initTables.
     */
    private static String[] decryptedCache;
    private static String[] encryptedTable;
    private static long tableKeySeed;

    /**
     * Field initialisers run before the static block, so these are set before anything reads them.
     * A non-zero test turns each int into a block flag.
     */
    private static int stripHashesMode = Integer.reverse(0);
    private static int normalizeEscapesMode;

    /**
     * This index and key are passed to decodeString11 to obtain the replacement text for
     * replaceHashes. The key is passed as is, with no mask.
     */
    private static int hashReplacementIndex = Integer.reverse(0);
    private static long hashReplacementKey = Long.reverse(-3877358092861153428L);
    private static int escapeReplacementIndex;
    private static long escapeReplacementKey;

    /**
     * Each replaceXxxCodes wrapper gets its own from/to characters and two flags. The first two
     * values are cast to char, and the last two become the di and ha arguments of replaceCodeChars
     * through a non-zero test.
     */
    private static int lowerCodesFrom;
    private static int lowerCodesTo;
    private static int lowerCodesLegacy;
    private static int lowerCodesHex;
    private static int upperCodesFrom;
    private static int upperCodesTo;
    private static int upperCodesLegacy;
    private static int upperCodesHex;
    private static int colorCodesFrom;
    private static int colorCodesTo;
    private static int colorCodesLegacy;
    private static int colorCodesHex;
    private static int tailCodesFrom;
    private static int tailCodesTo;
    private static int tailCodesLegacy;
    private static int tailCodesHex;

    /**
     * Settings for formatHexCodes: extra buffer capacity, the regex group to read, the decode slot
     * and key for the prefix, and six positions read from that group, each followed by a separator
     * char except the last.
     */
    private static int hexBufferExtra;
    private static int hexGroup;
    private static int hexPrefixIndex;
    private static long hexPrefixKey;
    private static int firstDigit;
    private static int firstSeparator;
    private static int secondDigit;
    private static int secondSeparator;
    private static int thirdDigit;
    private static int thirdSeparator;
    private static int fourthDigit;
    private static int fourthSeparator;
    private static int fifthDigit;
    private static int fifthSeparator;
    private static int sixthDigit;

    /**
     * Offsets and check-set slots for replaceCodeChars: where the scan starts, how many trailing
     * chars it leaves unscanned, where the lookahead char sits, and what marks and bounds a hex
     * code.
     */
    private static int codeScanStart;
    private static int codeScanTail;
    private static int codeNextOffset;
    private static int hexMarker;
    private static int hexCodeLength;
    private static int hexDigitsStart;
    private static int hexDigitsEnd;
    private static int hexCheckIndex;
    private static long hexCheckKey;
    private static long hexCheckMask;
    private static int hexCheckMiss;
    private static int colorCheckIndex;
    private static long colorCheckKey;
    private static int colorCheckMiss;

    /**
     * Offsets and check-set slots that capitalizeFirst uses when it meets a hash or code-marker
     * character.
     */
    private static int scanStart;
    private static int codeLength;
    private static int codeOffset;
    private static int hashMarker;
    private static int codeCheckIndex;
    private static long codeCheckKey;
    private static long codeCheckMask;
    private static int codeCheckMiss;
    private static int codeCharOffset;
    private static int hashEndOffset;
    private static int hashTailPadding;
    private static int hashDigitsStart;
    private static int hashCheckIndex;
    private static long hashCheckKey;
    private static long hashCheckMask;
    private static int hashCheckMiss;

    /**
     * Array sizes, char codes, and the index/key/mask triples that the static block passes to the
     * decode methods. Where a mask exists, the long passed on is the key XOR the mask.
     */
    private static int decryptedCacheSize;
    private static int encryptedTableSize;
    private static int wrapCharCode;
    private static int lookupStringAIndex;
    private static long lookupStringAKey;
    private static long lookupStringAMask;
    private static int lookupStringBIndex;
    private static long lookupStringBKey;
    private static long lookupStringBMask;
    private static int lowerCodeBCharCode;
    private static int upperCodeCharCode;
    private static int capitalizeRegexIndex;
    private static long capitalizeRegexKey;
    private static long capitalizeRegexMask;
    private static int replaceRegexIndex;
    private static long replaceRegexKey;
    private static int collapseRegexIndex;
    private static long collapseRegexKey;
    private static int escapeRegexIndex;
    private static long escapeRegexKey;

    static {
        // Each value below comes from a bit rotation (for int, shift distances use only their low
        // 5 bits) or from Integer/Long.reverse, so the literal written is not the value stored.
        normalizeEscapesMode = 0 >>> 103 | 0 << -103;
        escapeReplacementIndex = Integer.reverse(Integer.MIN_VALUE);
        escapeReplacementKey = Long.reverse(-3877358092861153428L);
        lowerCodesFrom = Integer.reverse(-452984832);
        lowerCodesTo = 38 >>> 96 | 38 << -96;
        lowerCodesLegacy = Integer.reverse(Integer.MIN_VALUE);
        lowerCodesHex = (64 >>> 102 | 64 << -102) & ~0;
        upperCodesFrom = (159383552 >>> 22 | 159383552 << ~22 + 1) & ~0;
        upperCodesTo = Integer.reverse(-452984832);
        upperCodesLegacy = Integer.reverse(Integer.MIN_VALUE);
        upperCodesHex = Integer.reverse(Integer.MIN_VALUE);
        colorCodesFrom = 19922944 >>> 147 | 19922944 << -147;
        colorCodesTo = 21889024 >>> 209 | 21889024 << ~209 + 1;
        colorCodesLegacy = Integer.reverse(Integer.MIN_VALUE);
        colorCodesHex = (0 >>> 223 | 0 << -223) & ~0;
        tailCodesFrom = Integer.reverse(1677721600);
        tailCodesTo = Integer.reverse(-452984832);
        tailCodesLegacy = (0 >>> 41 | 0 << ~41 + 1) & ~0;
        tailCodesHex = Integer.reverse(Integer.MIN_VALUE);
        hexBufferExtra = Integer.reverse(67108864);
        hexGroup = Integer.reverse(Integer.MIN_VALUE);
        hexPrefixIndex = Integer.reverse(1073741824);
        hexPrefixKey = Long.reverse(-3877358092861153428L);
        firstDigit = (0 >>> 232 | 0 << -232) & ~0;
        firstSeparator = (1368064 >>> 205 | 1368064 << -205) & ~0;
        secondDigit = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
        secondSeparator = -2147483565 >>> 191 | -2147483565 << ~191 + 1;
        thirdDigit = (131072 >>> 80 | 131072 << ~80 + 1) & ~0;
        thirdSeparator = Integer.reverse(-452984832);
        fourthDigit = (12288 >>> 12 | 12288 << -12) & ~0;
        fourthSeparator = 2736128 >>> 238 | 2736128 << ~238 + 1;
        fifthDigit = (16777216 >>> 182 | 16777216 << -182) & ~0;
        fifthSeparator = 1400897536 >>> 87 | 1400897536 << ~87 + 1;
        sixthDigit = 20480 >>> 44 | 20480 << ~44 + 1;
        codeScanStart = 0 >>> 156 | 0 << -156;
        codeScanTail = 16384 >>> 110 | 16384 << ~110 + 1;
        codeNextOffset = Integer.reverse(Integer.MIN_VALUE);
        hexMarker = (1174405120 >>> 121 | 1174405120 << -121) & ~0;
        hexCodeLength = Integer.reverse(-536870912);
        hexDigitsStart = 8192 >>> 172 | 8192 << -172;
        hexDigitsEnd = 56 >>> 67 | 56 << ~67 + 1;
        hexCheckIndex = (100663296 >>> 249 | 100663296 << ~249 + 1) & ~0;
        hexCheckKey = Long.reverse(-9209620051667820692L);
        hexCheckMask = Long.reverse(5332261958806667264L);
        hexCheckMiss = -1 >>> 89 | -1 << ~89 + 1;
        colorCheckIndex = Integer.reverse(536870912);
        colorCheckKey = Long.reverse(-3877358092861153428L);
        colorCheckMiss = Integer.reverse(-1);
        scanStart = 0 >>> 115 | 0 << ~115 + 1;
        codeLength = (8 >>> 162 | 8 << -162) & ~0;
        codeOffset = Integer.reverse(Integer.MIN_VALUE);
        hashMarker = Integer.reverse(-1006632960);
        codeCheckIndex = (167772160 >>> 25 | 167772160 << ~25 + 1) & ~0;
        codeCheckKey = Long.reverse(-9209620051667820692L);
        codeCheckMask = Long.reverse(5332261958806667264L);
        codeCheckMiss = Integer.reverse(-1);
        codeCharOffset = 131072 >>> 17 | 131072 << ~17 + 1;
        hashEndOffset = 896 >>> 7 | 896 << ~7 + 1;
        hashTailPadding = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;
        hashDigitsStart = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << ~191 + 1) & ~0;
        hashCheckIndex = Integer.reverse(1610612736);
        hashCheckKey = Long.reverse(-9209620051667820692L);
        hashCheckMask = Long.reverse(5332261958806667264L);
        hashCheckMiss = (-1 >>> 78 | -1 << ~78 + 1) & ~0;
        decryptedCacheSize = Integer.reverse(-1342177280);
        encryptedTableSize = 52 >>> 162 | 52 << ~162 + 1;
        wrapCharCode = 1368064 >>> 237 | 1368064 << ~237 + 1;
        lookupStringAIndex = (117440512 >>> 152 | 117440512 << ~152 + 1) & ~0;
        lookupStringAKey = Long.reverse(-9209620051667820692L);
        lookupStringAMask = Long.reverse(5332261958806667264L);
        lookupStringBIndex = Integer.reverse(268435456);
        lookupStringBKey = Long.reverse(-9209620051667820692L);
        lookupStringBMask = Long.reverse(5332261958806667264L);
        lowerCodeBCharCode = (39845888 >>> 244 | 39845888 << ~244 + 1) & ~0;
        upperCodeCharCode = Integer.reverse(-1006632960);
        capitalizeRegexIndex = (2304 >>> 232 | 2304 << -232) & ~0;
        capitalizeRegexKey = Long.reverse(-9209620051667820692L);
        capitalizeRegexMask = Long.reverse(5332261958806667264L);
        replaceRegexIndex = 167772160 >>> 56 | 167772160 << -56;
        replaceRegexKey = Long.reverse(-3877358092861153428L);
        collapseRegexIndex = Integer.reverse(-805306368);
        collapseRegexKey = Long.reverse(-3877358092861153428L);
        escapeRegexIndex = 3 >>> 126 | 3 << ~126 + 1;
        escapeRegexKey = Long.reverse(-3877358092861153428L);

        // Both arrays and the table must exist before the first decode call below, because a reads
        // encryptedTable[index] and writes decryptedCache[index]. Moving these lines after the
        // decodes would make class initialisation fail.
        decryptedCache = new String[decryptedCacheSize];
        encryptedTable = new String[encryptedTableSize];
        initTables();

        wrapChar = (char) wrapCharCode;

        // The key and mask are combined with XOR here, so the decode method receives a single
        // long.
        lookupStringA = decodeString0(lookupStringAIndex, lookupStringAKey ^ lookupStringAMask);

        lookupStringB = decodeString1(lookupStringBIndex, lookupStringBKey ^ lookupStringBMask);

        lowerCodeBChar = (char) lowerCodeBCharCode;

        upperCodeChar = (char) upperCodeCharCode;

        // Pattern.compile throws PatternSyntaxException on bad text. Inside a static initialiser
        // that surfaces as ExceptionInInitializerError, and the class then cannot be used.
        capitalizeRegex = Pattern.compile(decodeString2(capitalizeRegexIndex, capitalizeRegexKey ^ capitalizeRegexMask));

        replaceRegex = Pattern.compile(decodeString3(replaceRegexIndex, replaceRegexKey));

        collapseRegex = Pattern.compile(decodeString4(collapseRegexIndex, collapseRegexKey));

        escapeRegex = Pattern.compile(decodeString5(escapeRegexIndex, escapeRegexKey));
    }

    /**
     * Uppercases the first character that counts as visible text and returns at once. Leading
     * spaces are skipped, and sequences that start with '#', '&' or '§' are stepped over or have
     * their code char uppercased, according to the decoded check sets. Null or empty input is
     * returned as given. If nothing is changed, a new string equal to the input is returned.
     */
    public static String capitalizeFirst(String input) {

        if (input != null && !input.isEmpty()) {
            char[] line = input.toCharArray();

            // Every break below leaves only the switch, so the for loop moves on to the next
            // index. Only the return statements end the scan early.
            for (int i = scanStart; i < line.length; i++) {
                switch (line[i]) {
                    case ' ':
                        break;
                    case '#': {
                        // end bounds the chars after '#' that are tested. If the line is shorter
                        // than end plus hashTailPadding, the '#' is passed over like a space and
                        // scanning continues.
                        int end = i + hashEndOffset;
                        if (line.length < end + hashTailPadding) {
                            break;
                        }
                        for (int s = i + hashDigitsStart; s < end; s++) {
                            // The first tested char whose position in decodeString6's set equals
                            // hashCheckMiss is uppercased, and the result is returned. The set is
                            // requested again for each char tested.
                            if (decodeString6(hashCheckIndex, hashCheckKey ^ hashCheckMask).indexOf(line[s]) == hashCheckMiss) {
                                line[s] = Character.toUpperCase(line[s]);
                                return new String(line);
                            }
                        }
                        // Together with the loop's own increment, this moves past the '#' and the
                        // six chars after it once every tested char has passed.
                        i += 6;
                        break;
                    }
                    case '&':
                    case '§': {
                        // A marker too close to the end to carry a code char is passed over.
                        if (line.length < i + codeLength) {
                            break;
                        }
                        char code = line[i + codeOffset];
                        // When the char after the marker equals hashMarker, nothing is changed
                        // here and the scan goes on at the next index.
                        if (code == hashMarker) {
                            break;
                        }
                        // A code char whose index in decodeString7's set is above codeCheckMiss is
                        // stepped over together with its marker. Otherwise the char at i +
                        // codeCharOffset is uppercased and the method returns.
                        if (decodeString7(codeCheckIndex, codeCheckKey ^ codeCheckMask).indexOf(code) > codeCheckMiss) {
                            i++;
                            break;
                        }
                        line[i + codeCharOffset] = Character.toUpperCase(code);
                        return new String(line);
                    }
                    default:
                        // Any other char is taken as the first visible one, so it is uppercased
                        // and the scan ends.
                        line[i] = Character.toUpperCase(line[i]);
                        return new String(line);
                }
            }

            return new String(line);
        } else {
            return input;
        }
    }

    public static String stripHashes(String input) {
        // Delegates to replaceHashes, with the block flag taken from stripHashesMode.
        return replaceHashes(input, stripHashesMode != 0);
    }

    /**
     * Rewrites every match of escapeRegex (block true) or collapseRegex (block false) with the
     * decoded replacement. replaceAll reads '$' and '\' in that text as group references and
     * escapes. Null and empty input are returned unchanged.
     */
    public static String replaceEscapes(String input, boolean block) {
        if (input != null && !input.isEmpty()) {
            return (block ? escapeRegex : collapseRegex).matcher(input).replaceAll(decodeString8(escapeReplacementIndex, escapeReplacementKey));
        } else {
            return input;
        }
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The DES key is derived from the caller's seed by XOR with two fixed constants.
        long key = seed ^ 0x52L ^ 0xc4aaca6e98c8d478L;
        // Decryption runs only on the first request for an index. A later call for the same index
        // with a different seed still gets the first cached result.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // If either engine cannot be obtained, the failure becomes an unchecked
                // RuntimeException carrying a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(StringDecoderE.decodeBravo("", (byte) 122, 66));
            }
            byte[] keyBytes = new byte[8];
            // The long becomes 8 key bytes, most significant first: byte i is (key << 8i) >>> 56.
            // For example, 0x0102030405060708L gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            // A fresh 8-byte IV filled with zeros is used for every entry.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // Malformed Base64 or a wrong key throws before the assignment below, which leaves the
            // cache slot null, so the next call tries again.
            byte[] raw = Base64.getDecoder().decode(encryptedTable[index]);
            decryptedCache[index] = new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
        }


        return decryptedCache[index];
    }

    /**
     * Scans msg for the replace char and, where it starts a recognised code, overwrites that one
     * char with the with char. With ha set, a replace char followed by hexMarker and a run of
     * chars all found in decodeString9's set is rewritten, and the scan jumps past the run. With
     * di set, a replace char followed by a char from decodeString10's set is rewritten, and that
     * following char is lowercased. Hex digits and all other chars keep their values.
     */
    private static String replaceCodeChars(String msg, char replace, char with, boolean di, boolean ha) {
        if (msg != null && !msg.isEmpty()) {
            char[] chars = msg.toCharArray();


            // The label lets the digit check below abandon the current position and go on to the
            // next i.
            scan:
            for (int i = codeScanStart; i < chars.length - codeScanTail; i++) {
                if (chars[i] == replace) {
                    char is = chars[i + codeNextOffset];
                    // The length test must pass before the digit loop reads up to i +
                    // hexDigitsEnd.
                    if (ha && is == hexMarker && chars.length > i + hexCodeLength) {
                        for (int j = i + hexDigitsStart; j <= i + hexDigitsEnd; j++) {
                            char hs = chars[j];
                            // Any char whose index in the decoded set equals hexCheckMiss rejects
                            // the hex code. The labelled continue also skips the di test for this
                            // position.
                            if (decodeString9(hexCheckIndex, hexCheckKey ^ hexCheckMask).indexOf(hs) == hexCheckMiss) {
                                continue scan;
                            }
                        }

                        chars[i] = with;
                        // With the loop increment, the scan resumes after the replaced char and
                        // the seven chars that follow it.
                        i += 7;
                        continue;
                    }
                    // For this code the marker is replaced, i advances to the code char, and that
                    // char is lowercased. The loop increment then moves past it.
                    if (di && decodeString10(colorCheckIndex, colorCheckKey).indexOf(is) > colorCheckMiss) {
                        chars[i] = with;
                        i++;
                        chars[i] = Character.toLowerCase(chars[i]);
                    }
                }
            }

            return new String(chars);
        } else {
            return msg;
        }
    }

    public static String normalizeCase(String input) {
        // stripHashes runs first and normalizeCaseLower runs on its output. Swapping them would
        // apply the escape patterns before the hash patterns.
        return normalizeCaseLower(stripHashes(input));
    }

    public static String transformText(String input, boolean block) {
        // Applies the hash patterns, then the escape patterns, both chosen by the same block flag.
        return replaceEscapes(replaceHashes(input, block), block);
    }

    public static String replaceLowerCodes(String input) {
        // Uses the lowerCodes group. replaceTailCodes, replaceColorCodes and replaceUpperCodes
        // differ only in which field group they pass to replaceCodeChars.
        return replaceCodeChars(input, (char) lowerCodesFrom, (char) lowerCodesTo, lowerCodesLegacy != 0, lowerCodesHex != 0);
    }

    public static String replaceTailCodes(String input) {
        return replaceCodeChars(input, (char) tailCodesFrom, (char) tailCodesTo, tailCodesLegacy != 0, tailCodesHex != 0);
    }

    public static String replaceColorCodes(String input) {
        return replaceCodeChars(input, (char) colorCodesFrom, (char) colorCodesTo, colorCodesLegacy != 0, colorCodesHex != 0);
    }

    /**
     * Fills encryptedTable with Base64 text supplied by the string classes. It also builds a DES
     * key from tableKeySeed in the same byte order as a and initialises a cipher with that key.
     * Any Throwable is rethrown unchanged through rethrow.
     */
    private static void initTables() {
        try {
            tableKeySeed = 3961584417668533249L;
            // Unlike in a, only the fixed constant is XORed into the seed here.
            long key = tableKeySeed ^ 0xc4aaca6e98c8d478L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only round 0 runs
            int rounds = 1;
            // Each case writes table slots from different sources, so a later round would
            // overwrite slots that an earlier round wrote.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Slots 0 through 12 are filled here. Any slot left unset stays null, and
                        // a would fail when asked for it.
                        encryptedTable[0] = StringVault.decodeDelta("", (byte) 71, 68);
                        encryptedTable[1] = StringArchive.decodeDelta("", (byte) 71, 68);
                        encryptedTable[2] = StringCatalog.decodeDelta("", (byte) 71, 68);
                        encryptedTable[3] = ChatStrings.decodeCharlie("", (byte) 71, 67);
                        encryptedTable[4] = StringLedger.decodeFoxtrot("", (byte) 71, 70);
                        encryptedTable[5] = StringRegistry.decodeBravo("", (byte) 71, 66);
                        encryptedTable[6] = StringBundle.decodeCharlie("", (byte) 71, 67);
                        encryptedTable[7] = StringLedger.decodeBravo("", (byte) 71, 66);
                        encryptedTable[8] = StringDepot.decodeCharlie("", (byte) 71, 67);
                        encryptedTable[9] = StringCabinet.decodeBravo("", (byte) 71, 66);
                        encryptedTable[10] = StringReserve.decodeEcho("", (byte) 71, 69);
                        encryptedTable[11] = StringReserve.decodeCharlie("", (byte) 71, 67);
                        encryptedTable[12] = StringCabinet.decodeDelta("", (byte) 71, 68);
                        break;
                    case 1:
                        encryptedTable[0] = StringLibrary.decodeEcho("", (byte) 71, 69);
                        encryptedTable[1] = StringShelf.decodeAlpha("", (byte) 71, 65);
                        encryptedTable[2] = StringDepot.decodeAlpha("", (byte) 71, 65);
                        encryptedTable[3] = StringStash.decodeDelta("", (byte) 71, 68);
                        encryptedTable[4] = StringStash.decodeBravo("", (byte) 71, 66);
                        encryptedTable[5] = StringCollection.decodeFoxtrot("", (byte) 71, 70);
                        encryptedTable[6] = StringArchive.decodeFoxtrot("", (byte) 71, 70);
                        encryptedTable[7] = StringLibrary.decodeCharlie("", (byte) 71, 67);
                        encryptedTable[8] = StringDecoderA.decodeAlpha("", (byte) 71, 65);
                        encryptedTable[9] = StringCabinet.decodeBravo("", (byte) 71, 66);
                        encryptedTable[10] = ChatStrings.decodeAlpha("", (byte) 71, 65);
                        encryptedTable[11] = StringLedger.decodeBravo("", (byte) 71, 66);
                        encryptedTable[12] = StringIndex.decodeDelta("", (byte) 71, 68);
                        break;
                    case 2:
                        encryptedTable[0] = StringStore.decodeCharlie("", (byte) 71, 67);
                        break;
                    case 4:
                        encryptedTable[0] = StringReserve.decodeDelta("", (byte) 71, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method without a throws clause. The
            // throw in front satisfies the compiler's check that the block ends.
            throw rethrow(thrown);
        }
    }

    public static String replaceHashes(String input, boolean block) {
        if (input != null && !input.isEmpty()) {
            // Rewrites every match of replaceRegex (block true) or capitalizeRegex (block false)
            // with decodeString11's text. Null and empty input are returned unchanged.
            return (block ? replaceRegex : capitalizeRegex).matcher(input).replaceAll(decodeString11(hashReplacementIndex, hashReplacementKey));
        } else {
            return input;
        }
    }

    public static String replaceUpperCodes(String input) {
        return replaceCodeChars(input, (char) upperCodesFrom, (char) upperCodesTo, upperCodesLegacy != 0, upperCodesHex != 0);
    }

    public static String normalizeCaseLower(String input) {
        // Delegates to replaceEscapes, with the block flag taken from normalizeEscapesMode.
        return replaceEscapes(input, normalizeEscapesMode != 0);
    }

    /**
     * Rebuilds each match of escapeRegex or collapseRegex from one captured group. The group is
     * lowercased, and then the decoded prefix is followed by six of its chars, picked by
     * firstDigit to sixthDigit, with a separator char after each of the first five. Text between
     * matches is copied unchanged by appendReplacement and appendTail.
     */
    public static String formatHexCodes(String input, boolean block) {
        if (input != null && !input.isEmpty()) {
            Matcher matcher = (block ? escapeRegex : collapseRegex).matcher(input);
            // The capacity is only a sizing hint, and the buffer grows if the rewritten text is
            // longer.
            StringBuffer buffer = new StringBuffer(input.length() + hexBufferExtra);
            while (matcher.find()) {
                // Locale.ROOT keeps lowercasing independent of the default locale; for example,
                // 'I' does not become a dotless i under a Turkish locale. The group must hold more
                // chars than the largest digit position, or charAt throws.
                String hex = matcher.group(hexGroup).toLowerCase(Locale.ROOT);
                // appendReplacement reads '$' and '\' in the built text as group references and
                // escapes, so the prefix and separators must not contain them unquoted.
                matcher.appendReplacement(buffer,
                        decodeString12(hexPrefixIndex, hexPrefixKey) + hex.charAt(firstDigit) + (char) firstSeparator
                        + hex.charAt(secondDigit) + (char) secondSeparator + hex.charAt(thirdDigit) + (char) thirdSeparator
                        + hex.charAt(fourthDigit) + (char) fourthSeparator + hex.charAt(fifthDigit) + (char) fifthSeparator
                        + hex.charAt(sixthDigit));
            }
            return matcher.appendTail(buffer).toString();
        }
        return input;
    }

    /**
     * Throws the given Throwable as is. The unchecked cast lets the compiler infer an unchecked T
     * at the call site, so callers need no throws clause, and the declared return type lets them
     * write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Bootstrap taking (Lookup, String, MethodType) that finds a static method of this class,
     * adapts it with asType to the type the call site requests, and returns it in a
     * MutableCallSite. Any failure becomes a RuntimeException whose message includes the site name
     * and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType methodT) {

        try {
            // 获取当前类中的方法句柄
            MethodHandle mh = caller.findStatic(
                    TextFormatter.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorDecoder2.decodeAlpha("", (byte) 92, 65), TextFormatter.class.getClassLoader()
                    )
            );
            // asType throws WrongMethodTypeException when the found method cannot be converted to
            // methodT, and the catch below wraps that too.
            return new MutableCallSite(mh.asType(methodT));
        }

        catch (Exception e) {
            throw new RuntimeException(ChatStrings.decodeCharlie("", (byte) 92, 67) + name + StringDecoderA.decodeEcho("", (byte) 92, 69) + methodT.toString(), e);
        }
    }

    /**
     * Holds one lazily linked result. value is a call site or method handle, error is the
     * LinkageError met while linking, and get replays that error on every later use instead of
     * retrying.
     */
    private static final class CallLinkage {
        /**
         * Slot 0 and slots 2 to 13 belong to decodeString0 to decodeString12, and slot 1 belongs
         * to bootHndl, so all 14 slots are used.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object v, LinkageError e) {
            // compareAndSet stores only the first result. A thread that loses the race reads the
            // winner's cell through the get that follows, so every caller sees the same outcome.
            cells.compareAndSet(cell, null, new CallLinkage(v, e));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments, then checks that it returned a CallSite
         * whose target type equals arrg[2], the requested type. Errors pass through unchanged, and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arrg) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arrg);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arrg[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with Lookup first. It then
         * invokes the bootstrap and passes the result through MethodHandles.identity for the class
         * in arrg[2], which casts it to that class. Errors pass through, and other throwables
         * become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arrg) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arrg[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arrg));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become the matching Error, and anything else becomes IncompatibleClassChangeError, with
         * the original cause (or the exception itself) attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Rethrows e unchanged using the same unchecked-cast pattern as rethrow, so the Throwable
         * from invokeExact need not be declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links slot 0 once: site runs the handle from bootHndl with a fresh lookup, a name argument
     * and the (int, long) String type, and either the result or its LinkageError is kept. Each
     * call then invokes the site's target with index and key, and a stored error is rethrown every
     * time.
     */
    private static String decodeString0(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(0);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(0, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs an exact type match: the int and long arguments and the String
            // cast must line up with stringSiteType, or WrongMethodTypeException is thrown.
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Finds a static method of this class with bootType's signature, once, and keeps it in slot 1.
     * Reflective failures are turned into LinkageErrors by failure and replayed on every later
     * call.
     */
    private static MethodHandle bootHndl() {
        CallLinkage lnk = CallLinkage.cells.get(1);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(1, MethodHandles.lookup().findStatic(TextFormatter.class, "", bootType()), null);
            } catch (ReflectiveOperationException e) {
                lnk = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) lnk.get();
    }

    /**
     * Returns (Lookup, String, MethodType) to Object, the shape bootstrapCallSite has and the
     * argument order that site passes.
     */
    private static MethodType bootType() {
        Class<?>[] arr = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Returns (int, long) to String, the shape of method a and of every decodeStringN.
     */
    private static MethodType stringSiteType() {
        Class<?>[] arr = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, arr);
    }

    /**
     * Works like decodeString0 but uses slot 2. It supplies lookupStringB.
     */
    private static String decodeString1(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(2);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(2, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 3. It supplies the capitalizeRegex pattern text.
     */
    private static String decodeString2(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(3);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(3, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 4. It supplies the replaceRegex pattern text.
     */
    private static String decodeString3(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(4);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(4, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 5. It supplies the collapseRegex pattern text.
     */
    private static String decodeString4(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(5);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(5, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 6. It supplies the escapeRegex pattern text.
     */
    private static String decodeString5(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(6);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(6, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 7. It supplies the set that capitalizeFirst checks chars after '#' against.
     */
    private static String decodeString6(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(7);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(7, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 8. It supplies the set that capitalizeFirst checks code chars against.
     */
    private static String decodeString7(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(8);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(8, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 9. It supplies the replacement text used by replaceEscapes.
     */
    private static String decodeString8(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(9);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(9, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 10. It supplies the set that replaceCodeChars checks hex digits against.
     */
    private static String decodeString9(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(10);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(10, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 11. It supplies the set that replaceCodeChars checks legacy code chars against.
     */
    private static String decodeString10(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(11);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(11, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 12. It supplies the replacement text used by replaceHashes.
     */
    private static String decodeString11(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(12);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(12, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Slot 13. It supplies the prefix that formatHexCodes puts before each rebuilt hex code.
     */
    private static String decodeString12(int index, long key) {
        CallLinkage lnk = CallLinkage.cells.get(13);
        if (lnk == null) {
            try {
                lnk = CallLinkage.keep(13, CallLinkage.site(bootHndl(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                lnk = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) lnk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }
}

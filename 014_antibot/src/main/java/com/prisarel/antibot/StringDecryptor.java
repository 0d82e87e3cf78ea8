/*
 * Provides string helpers that rewrite colour-style codes: stripping or replacing pattern matches,
 * swapping one code character for another, lower-casing code letters and capitalising the first
 * visible character. The static block fills encodedTable first, then builds the public constants
 * and the four regex patterns from strings returned by the linkString methods. Those methods
 * invoke lazily linked call sites that take an int and a long. Method a decrypts Base64 DES
 * entries of encodedTable and memoises them in decodedCache. Each link result, or its
 * LinkageError, is stored once per slot in CallSiteLinkage.cells and reused by every later call.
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

public class StringDecryptor {

    public static final String SEPARATOR_TEXT;
    public static final char PREFIX_CHAR;
    public static final char SECTION_CHAR;
    public static final String BANNER_TEXT;
    public static final char SUFFIX_CHAR;
    /**
     * Per-index memo of decrypted text filled by a(); a null entry means that index has not been
     * decrypted yet, and a filled entry is returned without decrypting again.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertext per index, read by a(); initDecodedTable must fill it before any index is
     * decrypted.
     */
    private static String[] encodedTable;
    /**
     * Assigned in initDecodedTable and XORed there with a fixed constant to form the 64-bit DES
     * key material.
     */
    private static long seedC;
    /**
     * plainRegex and altPattern serve stripPatterns, while plainPattern and stylePattern serve
     * formatPlaceholders and replacePatterns; in each method the boolean alt picks one of the
     * pair.
     */
    private static final Pattern plainRegex;
    private static final Pattern plainPattern;
    private static final Pattern stylePattern;
    private static final Pattern altPattern;
    /**
     * The fields below come from bit reversal or rotation. Java masks int shift counts to 0–31 and
     * long counts to 0–63, so `x >>> 199 | x << -199` rotates right by 199 mod 32 = 7. The form
     * `~8 + 1` equals -8, and `& ~0` leaves the value unchanged because ~0 has every bit set.
     */
    private static int flagA = Integer.reverse(0);
    private static int flagB = Integer.reverse(0);
    /**
     * The long seeds are also bit-reversed. Several of them are used only in XOR pairs such as
     * seedBv ^ seedBw, so the combined value is what reaches the callee.
     */
    private static long seedD2 = Long.reverse(-755714151096057849L);
    private static long timeE = Long.reverse(-8935141660703064064L);
    private static int flagF = Integer.reverse(0);
    private static int codeG = Integer.reverse(Integer.MIN_VALUE);
    private static long seedH = Long.reverse(8179427509607006215L);
    private static int codeI = Integer.reverse(-452984832);
    private static int codeJ = (4864 >>> 199 | 4864 << -199) & ~0;
    private static int flagK = Integer.reverse(Integer.MIN_VALUE);
    private static int markerCharL = (256 >>> 8 | 256 << ~8 + 1) & ~0;
    private static int markerCharM = Integer.reverse(1677721600);
    private static int codeN = Integer.reverse(-452984832);
    private static int codeO = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
    private static int flagP = (128 >>> 71 | 128 << ~71 + 1) & ~0;
    private static int markerCharQ = Integer.reverse(1677721600);
    private static int markerCharR = Integer.reverse(-452984832);
    private static int flagS = Integer.reverse(Integer.MIN_VALUE);
    private static int flagT = (0 >>> 237 | 0 << -237) & ~0;
    private static int markerChar = Integer.reverse(1677721600);
    private static int markerCharV = (668 >>> 66 | 668 << ~66 + 1) & ~0;
    private static int flagW = Integer.reverse(0);
    private static int flagX = Integer.reverse(Integer.MIN_VALUE);
    private static int sizeY = Integer.reverse(67108864);
    private static int indexZ = (512 >>> 137 | 512 << -137) & ~0;
    private static int codeAa = Integer.reverse(1073741824);
    private static int maskAb = -1 >>> 98 | -1 << -98;
    private static long seedAc = Long.reverse(8179427509607006215L);
    private static int indexAd = Integer.reverse(0);
    private static int codeAe = 1879048202 >>> 28 | 1879048202 << ~28 + 1;
    private static int indexAf = (65536 >>> 112 | 65536 << -112) & ~0;
    private static int codeAg = Integer.reverse(-452984832);
    private static int codeAh = Integer.reverse(1073741824);
    private static int codeAi = Integer.reverse(-452984832);
    private static int indexAj = Integer.reverse(-1073741824);
    private static int startAk = (1336 >>> 35 | 1336 << ~35 + 1) & ~0;
    private static int offsetAl = Integer.reverse(536870912);
    private static int endAm = (5344 >>> 229 | 5344 << ~229 + 1) & ~0;
    private static int offsetAn = (5120 >>> 202 | 5120 << -202) & ~0;
    private static int startAo = Integer.reverse(0);
    private static int indexAp = Integer.reverse(Integer.MIN_VALUE);
    private static int lengthAq = (256 >>> 136 | 256 << ~136 + 1) & ~0;
    private static int indexAr = 560 >>> 36 | 560 << -36;
    private static int limitAs = Integer.reverse(-536870912);
    private static int offsetAt = 4 >>> 65 | 4 << ~65 + 1;
    private static int offsetAu = Integer.reverse(-536870912);
    private static int offsetAv = Integer.reverse(-1073741824);
    private static long seedAw = Long.reverse(8179427509607006215L);
    private static int indexAx = -1 >>> 231 | -1 << -231;
    private static int maskAy = Integer.reverse(536870912);
    private static long seedAz = Long.reverse(-755714151096057849L);
    private static long seedBa = Long.reverse(-8935141660703064064L);
    private static int maskBb = Integer.reverse(-1);
    private static int startBc = Integer.reverse(0);
    private static int limitBd = Integer.reverse(1073741824);
    private static int indexBe = Integer.reverse(Integer.MIN_VALUE);
    private static int markerCharBf = 146800640 >>> 22 | 146800640 << ~22 + 1;
    private static int codeBg = Integer.reverse(-1610612736);
    private static int maskBh = -1 >>> 65 | -1 << -65;
    private static long seedBi = Long.reverse(8179427509607006215L);
    private static int limitBj = (-1 >>> 67 | -1 << ~67 + 1) & ~0;
    private static int limitBk = 1 >>> 224 | 1 << ~224 + 1;
    private static int offsetBl = 458752 >>> 48 | 458752 << -48;
    private static int offsetBm = Integer.reverse(Integer.MIN_VALUE);
    private static int offsetBn = Integer.reverse(Integer.MIN_VALUE);
    private static int codeBo = Integer.reverse(1610612736);
    private static long seedBp = Long.reverse(-755714151096057849L);
    private static long seedBq = Long.reverse(-8935141660703064064L);
    private static int indexBr = Integer.reverse(-1);
    private static int sizeBs = (6815744 >>> 115 | 6815744 << ~115 + 1) & ~0;
    private static int sizeBt = Integer.reverse(-1342177280);
    private static int maskBu = Integer.reverse(-536870912);
    private static long seedBv = Long.reverse(-755714151096057849L);
    private static long seedBw = Long.reverse(-8935141660703064064L);
    private static int codeBx = 402653185 >>> 91 | 402653185 << ~91 + 1;
    private static int codeBy = (1879048202 >>> 60 | 1879048202 << ~60 + 1) & ~0;
    private static int maskBz = 2 >>> 158 | 2 << -158;
    private static int maskCa = Integer.reverse(-1);
    private static long seedCb = Long.reverse(8179427509607006215L);
    private static int codeCc = Integer.reverse(1677721600);
    private static int codeCd = Integer.reverse(-1879048192);
    private static long seedCe = Long.reverse(-755714151096057849L);
    private static long seedCf = Long.reverse(-8935141660703064064L);
    private static int maskCg = (-2147483646 >>> 30 | -2147483646 << ~30 + 1) & ~0;
    private static long seedCh = Long.reverse(-755714151096057849L);
    private static long seedCi = Long.reverse(-8935141660703064064L);
    private static int markerCodeJ = Integer.reverse(-805306368);
    private static int maskCk = Integer.reverse(-1);
    private static long seedCl = Long.reverse(8179427509607006215L);
    private static int maskCm = 196608 >>> 142 | 196608 << ~142 + 1;
    private static long seedCn = Long.reverse(-755714151096057849L);
    private static long seedCo = Long.reverse(-8935141660703064064L);

    static {
        // Static field initializers run in textual order before this block, so sizeBs and sizeBt
        // are already set here. case 0 of initDecodedTable writes indexes 0 to 12, so sizeBt below
        // 13 would fail class initialisation.
        decodedCache = new String[sizeBs];
        encodedTable = new String[sizeBt];

        // Must run before the linkString calls below, because the strings they produce are
        // decrypted from the entries this fills.
        initDecodedTable();

        SEPARATOR_TEXT = linkString0(maskBu, seedBv ^ seedBw);
        // The int codes are narrowed to char, keeping only the low 16 bits.
        PREFIX_CHAR = (char) codeBx;
        SECTION_CHAR = (char) codeBy;
        BANNER_TEXT = linkString1(maskBz & maskCa, seedCb);
        SUFFIX_CHAR = (char) codeCc;

        // Any PatternSyntaxException from these compiles aborts class initialisation, which leaves
        // every public method of the class unusable.
        plainRegex = Pattern.compile(linkString2(codeCd, seedCe ^ seedCf));
        altPattern = Pattern.compile(linkString3(maskCg, seedCh ^ seedCi));
        plainPattern = Pattern.compile(linkString4(markerCodeJ & maskCk, seedCl));
        stylePattern = Pattern.compile(linkString5(maskCm, seedCn ^ seedCo));

    }

    /**
     * Builds a DES cipher in decrypt mode from seedC and then fills encodedTable; any failure
     * escapes through rethrow as the original throwable.
     */
    private static void initDecodedTable() {
        try {
            seedC = -2305574643021069905L;
            long decryptKey = StringDecryptor.seedC ^ 0xDB0D14E71A3265A2L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decryptKeyBytes = new byte[8];
            // Splits the key big-endian. Shifting left by i*8 and then unsigned-right by 56
            // isolates byte i, so a key of 0x0102030405060708 yields bytes 01 through 08.
            decryptKeyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptKeyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(decryptKeyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            desCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int jumpC = 1;
            for (int swCount = 0; swCount < jumpC; swCount++) {
                switch (swCount) {
                    case 0:
                        // With jumpC at 1 the loop runs only for swCount 0, so this case is the
                        // one that fills entries 0 to 12.
                        encodedTable[0] = StringDecoderD.decode("", (byte) 19, 65);
                        encodedTable[1] = StringDecoder2.unmask("", (byte) 19, 69);
                        encodedTable[2] = DescriptorTextDecoder.decipher("", (byte) 19, 67);
                        encodedTable[3] = StringDecoderC3.decrypt("", (byte) 19, 66);
                        encodedTable[4] = StringDecryptorE.unmask("", (byte) 19, 69);
                        encodedTable[5] = DescriptorDecoder3.restore("", (byte) 19, 70);
                        encodedTable[6] = StringDecoderD.unscramble("", (byte) 19, 68);
                        encodedTable[7] = StringDecoderF.unscramble("", (byte) 19, 68);
                        encodedTable[8] = DescriptorDecoder2.decode("", (byte) 19, 65);
                        encodedTable[9] = StringDecoderA.decode("", (byte) 19, 65);
                        encodedTable[10] = StringDecoderH2.decrypt("", (byte) 19, 66);
                        encodedTable[11] = CaptchaStringDecoder.unmask("", (byte) 19, 69);
                        encodedTable[12] = CaptchaStringDecoder.decrypt("", (byte) 19, 66);
                        break;
                    case 1:
                        encodedTable[0] = StringDecoderF2.decode("", (byte) 19, 65);

                        encodedTable[1] = StringDecryptorG.unscramble("", (byte) 19, 68);

                        encodedTable[2] = StringDecoderB.unmask("", (byte) 19, 69);

                        encodedTable[3] = StringDecoderC.decipher("", (byte) 19, 67);

                        encodedTable[4] = StringDecoderE3.decrypt("", (byte) 19, 66);

                        encodedTable[5] = StringDecoderB2.decipher("", (byte) 19, 67);

                        encodedTable[6] = StringDecoderF2.unscramble("", (byte) 19, 68);

                        encodedTable[7] = StringDecoderD.decrypt("", (byte) 19, 66);

                        encodedTable[8] = StringDecoderC2.decrypt("", (byte) 19, 66);

                        encodedTable[9] = StringDecoderC3.restore("", (byte) 19, 70);

                        encodedTable[10] = DescriptorTextDecoder.unmask("", (byte) 19, 69);

                        encodedTable[11] = StringDecoderC.unmask("", (byte) 19, 69);

                        encodedTable[12] = StringDecoderC2.decipher("", (byte) 19, 67);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoderF2.decode("", (byte) 19, 65);
                        break;
                    case 4:
                        encodedTable[0] = StringDecoderF2.unmask("", (byte) 19, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets checked exceptions leave the static initializer unwrapped; the JVM then
            // reports non-Error throwables as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    /**
     * The key is applied only on a cache miss. Once an index is cached, later calls return the
     * stored string whatever key they pass, so the first successful call for an index fixes its
     * text.
     */
    private static String a(int index, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs together give the key actually used; a caller's value must already be
        // pre-mixed so that it ends at the right DES key bytes.
        decryptKey ^= 0x21L;
        decryptKey ^= 0xDB0D14E71A3265A2L;
        if (StringDecryptor.decodedCache[index] == null) {
            Cipher desCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory provider becomes an unchecked RuntimeException,
                // so callers see no checked exception for that case.
                throw new RuntimeException(StringDecoderE.restore("", (byte) 62, 70));
            }
            byte[] decryptKeyBytes = new byte[8];
            // Same big-endian split as in initDecodedTable: byte 0 takes the top 8 bits, and byte
            // i takes bits 63-8i down to 56-8i.
            decryptKeyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptKeyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(decryptKeyBytes));
            desCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // A malformed Base64 entry throws IllegalArgumentException. A wrong key usually
            // surfaces as BadPaddingException from doFinal, and in that case nothing is cached, so
            // a later call retries the decryption.
            StringDecryptor.decodedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(StringDecryptor.encodedTable[index])), StandardCharsets.UTF_8);
        }
        return StringDecryptor.decodedCache[index];
    }

    // Bootstrap method for the encrypted string call sites
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class by a name built from a byte array. Its descriptor
        // is parsed with this class's loader and adapted to the requested type with asType before
        // being wrapped in a MutableCallSite. Any lookup failure becomes a RuntimeException whose
        // message includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.restore("", (byte) 119, 70),
                            StringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.restore("", (byte) 119, 70) + name
                    + StringDecoderC2.decrypt("", (byte) 119, 66) + type.toString(), e);
        }
    }

    /**
     * Returns null or empty input unchanged. Otherwise each match is rewritten into the
     * linkString9 prefix followed by seven characters picked from the lower-cased group, with
     * fixed separator characters between them.
     */
    public static String formatPlaceholders(String input, boolean alt) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        Matcher matcher = ((alt) ? stylePattern : plainPattern).matcher(input);
        // Pre-sizes the buffer to the input length plus sizeY, since each replacement is expected
        // to grow the text.
        StringBuffer sb = new StringBuffer(input.length() + StringDecryptor.sizeY);
        while (matcher.find()) {
            // Lower-cases with Locale.ROOT so the result does not depend on the default locale.
            // The group must be long enough for every charAt index used below, or
            // StringIndexOutOfBoundsException is thrown.
            String lowercase = matcher.group(StringDecryptor.indexZ).toLowerCase(Locale.ROOT);
            // appendReplacement treats '$' and '\' in the replacement as group references and
            // escapes, so the linkString9 prefix and the copied characters must not contain them
            // unescaped.
            matcher.appendReplacement(sb, (
                    linkString9(maskAb & codeAa, seedAc) + lowercase.charAt(indexAd) +
                            (char) codeAe +
                            lowercase.charAt(indexAf) +
                            (char) codeAg +
                            lowercase.charAt(codeAh) +
                            (char) codeAi + lowercase.charAt(indexAj) +
                            (char) startAk + lowercase.charAt(offsetAl) +
                            (char) endAm + lowercase.charAt(offsetAn)
            ));
        }
        // appendTail copies the text after the last match. With no match at all, the result equals
        // the input.
        return matcher.appendTail(sb).toString();
    }

    /**
     * Order matters: formatting matches are removed first, and the remaining placeholder matches
     * are then replaced.
     */
    public static String normalizeText(String input) {
        return restorePlaceholders(stripFormatting(input));
    }

    public static String stripFormatting(String input) {
        // flagA is read as a boolean, so any non-zero value selects altPattern instead of
        // plainRegex.
        return stripPatterns(input, flagA != 0);
    }

    public static String restorePlaceholders(String input) {
        // flagF chooses between stylePattern and plainPattern in the same way.
        return replacePatterns(input, flagF != 0);
    }

    public static String stripPatterns(String input, boolean alt) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Pattern pattern = (alt) ? altPattern : plainRegex;
        Matcher matcher = pattern.matcher(input);
        // replaceAll also reads '$' and '\' in the replacement specially. Every match is replaced,
        // and input without matches is returned as an equal string.
        return matcher.replaceAll(linkString12(flagB, seedD2 ^ timeE));
    }

    public static String replacePatterns(String input, boolean alt) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        Matcher matcher = ((alt) ? stylePattern : plainPattern).matcher(input);
        return matcher.replaceAll(linkString8(codeG, seedH));
    }

    public static String cleanText(String input, boolean removeSymbols) {
        // One flag drives both steps, so the strip step uses altPattern together with stylePattern
        // for replacement, or plainRegex together with plainPattern.
        return replacePatterns(stripPatterns(input, removeSymbols), removeSymbols);
    }

    public static String replaceSpecialMarkers(String input) {
        // Each marker method passes a fixed source and target character, and turns non-zero int
        // fields into the two boolean switches of replaceMarkers.
        return replaceMarkers(input, (char) codeI, (char) codeJ, flagK != 0, markerCharL != 0);
    }

    // Upper-cases the first character that is not part of a colour code
    public static String capitalizeFirst(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char[] array = input.toCharArray();
        scan:
        for (int i = StringDecryptor.startBc; i < array.length; i++) {
            switch (array[i]) {
                // Leading spaces are skipped without change.
                case ' ':
                    continue;
                case '&':
                case '§':
                    // Too few characters remain to hold a code, so break only leaves the switch
                    // and the scan continues with the next character.
                    if (array.length < i + StringDecryptor.limitBd) {
                        break;
                    }
                    char codeChar = array[i + StringDecryptor.indexBe];
                    // A code character equal to markerCharBf is not treated as a formatting code,
                    // and scanning continues.
                    if (codeChar == StringDecryptor.markerCharBf) {
                        break;
                    }
                    // A code character found in the linkString11 set is a formatting code. The
                    // extra i++ together with the loop increment skips both the prefix and the
                    // code character.
                    if (linkString11(codeBg & maskBh, seedBi).indexOf(codeChar) > limitBj) {
                        i++;
                        break;
                    }
                    // Otherwise the character after the prefix is treated as visible text,
                    // upper-cased, and the scan ends.
                    array[i + StringDecryptor.limitBk] = Character.toUpperCase(codeChar);
                    break scan;
                case '#':
                    // Handles a '#' sequence. The characters from i + offsetBn up to num are
                    // checked against the linkString10 set.
                    int num = i + offsetBl;
                    if (array.length < num + offsetBm) {
                        break;
                    }
                    for (int j = i + offsetBn; j < num; j++) {
                        char c2 = array[j];
                        if (linkString10(codeBo, seedBp ^ seedBq).indexOf(c2) == indexBr) {
                            // The first character outside the set is visible text, so it is
                            // upper-cased and the scan ends.
                            array[j] = Character.toUpperCase(array[j]);
                            break scan;
                        }
                    }
                    // When all checked characters belong to the set, this plus the loop increment
                    // moves seven places, past the '#' and six following characters; from index 0
                    // the scan resumes at index 7.
                    i += 6;
                    break;
                default:
                    // Any other character is the first visible one.
                    array[i] = Character.toUpperCase(array[i]);
                    break scan;
            }
        }
        return new String(array);
    }

    public static String decodeMarkers(String input) {
        // Same replaceMarkers logic with the markerChar/markerCharV pair and flags taken from
        // flagW and flagX.
        return replaceMarkers(input, (char) markerChar, (char) markerCharV, flagW != 0, flagX != 0);
    }

    public static String replaceAltMarkers(String input) {
        // Variant using markerCharQ/markerCharR, with flagS enabling the legacy branch and flagT
        // the hex branch.
        return replaceMarkers(input, (char) markerCharQ, (char) markerCharR, flagS != 0, flagT != 0);
    }

    public static String replaceMarkersC(String input) {
        // Variant using markerCharM/codeN, where codeO and flagP act as the two switches.
        return replaceMarkers(input, (char) markerCharM, (char) codeN, codeO != 0, flagP != 0);
    }

    // Replaces the code character charA with charB in legacy codes and, when enabled, in hex codes
    private static String replaceMarkers(String input, char charA, char charB, boolean skipSpecial, boolean skipAdjacent) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char[] array = input.toCharArray();
        scan:
        for (int i = StringDecryptor.startAo; i < array.length - indexAp; i++) {
            if (array[i] == charA) {
                char c2 = array[i + lengthAq];
                // Hex branch: it needs skipAdjacent, a following character equal to indexAr, and
                // enough remaining length for the checked run.
                if (skipAdjacent && c2 == indexAr && array.length > i + limitAs) {
                    for (int j = i + offsetAt; j <= i + offsetAu; j++) {
                        char c3 = array[j];
                        // A single character outside the linkString6 set abandons this position
                        // without changing it, and the outer scan moves on by one.
                        if (linkString6(offsetAv, seedAw).indexOf(c3) == indexAx) {
                            continue scan;
                        }
                    }
                    array[i] = charB;
                    // Together with the loop increment this moves eight places, so the characters
                    // just checked are not scanned again.
                    i += 7;
                    continue;
                }
                // Legacy branch: this runs only when the character after charA is in the
                // linkString7 set.
                if (skipSpecial && linkString7(maskAy, seedAz ^ seedBa).indexOf(c2) > maskBb) {
                    array[i] = charB;
                    // Java evaluates the left side, including ++i, before the right side. The
                    // right side therefore reads the incremented index too, and the character
                    // after charA is lower-cased in place. The loop increment then steps past it.
                    array[++i] = Character.toLowerCase(array[i]);
                }
            }
        }
        return new String(array);
    }

    /**
     * The cast to T is erased at runtime, so the throwable leaves unchanged while the compiler
     * sees a RuntimeException return. Callers write `throw rethrow(x)` so the compiler knows
     * control stops there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkString0(int arg0, long arg1) {
        // Slot 0 holds this site's link. linkString1 to linkString12 use slots 2 to 13 in the same
        // way, and slot 1 holds the bootstrap handle.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // If two threads link at the same time, keep's compareAndSet lets the first stored
                // result win, and both threads continue with that stored value.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                // A link failure is stored too, so every later call rethrows the same LinkageError
                // from get() instead of linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String. site() checks this
            // when linking, so a mismatched target fails there rather than here.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            // Exceptions thrown by the target, checked ones included, reach the caller unchanged.
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and then shared by every linkString method through slot 1.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure() turns the reflective exception into the matching LinkageError, so the
                // slot can hold it for rethrowing.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: a lookup, a name and the requested method type,
        // returning Object.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        // The (int,long)String type that every linkString call site must have.
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString2(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString3(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString4(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString5(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString6(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString7(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString8(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString9(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString10(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString11(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkString12(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, one instance per
     * slot. A slot, once set, is never replaced.
     */
    private static final class CallSiteLinkage {

        /**
         * Fourteen slots, indexes 0 to 13. A null slot means that site has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot. The value returned is read back from
            // the slot, which may hold another thread's result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with the lookup, name and type. arguments[2] must be the
                // requested MethodType, because the next check compares the target type against
                // it.
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as-is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception
            // types.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // Keeps the chain: the new error's cause is the original cause, or the reflective
            // exception itself when it has no cause.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as rethrow(), used so that target exceptions reach linkString
         * callers without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

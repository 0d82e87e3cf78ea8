/*
 * Rewrites formatting codes in text: it strips them with regex replacements, swaps an escape
 * character for another in short codes and in longer runs, expands matched tokens into a
 * per-character form, and upper-cases the first visible character. The patterns, replacement
 * strings and character sets these helpers use are not literals. Each one comes from a
 * decodeStringN method that invokes a method-handle call site with an index and a long seed. The
 * private routine a takes that same (int, long) pair, decrypts entries of encryptedStrings with
 * DES and memoizes the plaintext. The static initializer fixes the order: numeric fields first,
 * then the two arrays, then initStrings filling the ciphertexts, then the decoded constants and
 * compiled patterns. CallSiteCache keeps the linked sites and the bootstrap handle in shared
 * slots, so each is resolved once and reused, and a linkage failure is remembered the same way.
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
 * All state and behaviour are static; the public helpers read patterns and decoded strings that
 * exist only once the static initializer has finished.
 */
public class TextDecoder {

    /**
     * Length of the decryptedStrings memo; any index passed to a must be below both this and
     * stringCount.
     */
    private static int bufferSize;
    /**
     * Length of encryptedStrings, which initStrings fills before any decode runs.
     */
    private static int stringCount;
    /**
     * Plaintext memo written by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Seed for the key built in initStrings, XORed there with the same 64-bit constant that a
     * uses.
     */
    private static long desKeyBits;

    /**
     * Rotating 0 gives 0, so this is 0 and removeFormatting passes false, choosing upperPatternA.
     */
    private static int stripFlag = (0 >>> 179 | 0 << -179) & ~0;

    /**
     * This is 0; ANDed with reverseMinusOne it yields index 0 for the replacement decoded in
     * replaceFormatCodes.
     */
    private static int reverseZero = Integer.reverse(0);

    private static int reverseMinusOne;
    /**
     * shadowFlag ends up 0, so cleanText selects upperPatternB; shiftFlag ANDed with codeOffsetA
     * (-1) is cleanPattern's index and codeOffsetB is its key.
     */
    private static int shadowFlag;
    private static int shiftFlag;
    private static int codeOffsetA;
    private static long codeOffsetB;
    private static long codeKeyA;

    /**
     * Decoded at class load through call sites 0 and 1 and published unchanged.
     */
    public static final String cipherTextA;
    public static final String cipherTextB;
    /**
     * Set by casting ints to char, which keeps only the low 16 bits.
     */
    public static final char symbolCharA;
    public static final char symbolCharB;
    public static final char symbolCharC;

    private static int charCode;

    /**
     * Index and key arguments for decodeString0 to decodeString5 in the static initializer; each
     * siteMask is Integer.reverse(-1), which is -1, so ANDing an offset with it changes nothing.
     */
    private static int siteOffsetA;
    private static long siteKeyA;
    private static int siteOffsetB;
    private static int siteMaskA;
    private static long siteKeyB;
    private static int siteOffsetC;
    private static int siteOffsetD;
    private static int siteOffsetE;
    private static long siteKeyC;
    private static int siteOffsetF;
    private static long siteKeyD;
    private static long siteKeyE;
    private static int siteOffsetG;
    private static int siteMaskB;
    private static long siteKeyF;
    private static int siteOffsetH;
    private static int siteMaskC;
    private static long siteKeyG;

    /**
     * Chosen by replaceFormatCodes according to its lower flag.
     */
    private static final Pattern upperPatternA;

    private static final Pattern lowerPatternA;

    /**
     * Shared by expandColorCodes and cleanPattern, which pick the same one for a given flag.
     */
    private static final Pattern upperPatternB;
    private static final Pattern lowerPatternB;

    /**
     * Escape and replacement character pairs, one pair per replaceMarkers wrapper, stored as ints
     * and cast to char where used.
     */
    private static int marker7;
    private static int marker8;
    private static int marker5;
    private static int marker6;
    private static int marker3;
    private static int marker4;
    private static int marker1;
    private static int marker2;

    /**
     * Booleans held as ints and read as true when nonzero; those set to
     * Integer.reverse(Integer.MIN_VALUE) are 1, because reversing moves the sign bit to bit 0.
     */
    private static int altFlagA;
    private static int altFlagB;
    private static int altFlagC;
    private static int altFlagD;
    private static int altFlagE;
    private static int altFlagF;
    private static int skipFlag;
    private static int skipFlagB;

    /**
     * Settings for expandColorCodes: extra buffer capacity, the capture group read (1), the decode
     * arguments for the prefix, the six positions read from the group and the characters placed
     * between them.
     */
    private static int lengthBias;
    private static int groupIndex;
    private static int expandSiteOffset;
    private static long expandSiteKeyA;
    private static long expandSiteKeyB;
    private static int indexA;
    private static int indexB;
    private static int indexC;
    private static int indexD;
    private static int indexE;
    private static int indexF;
    private static int expandCharA;
    private static int expandCharB;
    private static int expandCharC;
    private static int expandCharD;
    private static int expandCharE;

    /**
     * Offsets, flags and decode arguments for replaceMarkers; replaceStart is 0 and replaceOffsetB
     * is 1, which gives the loop bound length - 1.
     */
    private static int replaceStart;
    private static int replaceOffsetA;
    private static int replaceOffsetB;
    private static int replaceOffsetC;
    private static int replaceOffsetD;
    private static int replaceChar;
    private static int replaceLength;
    private static int replaceMismatch;
    private static int skipMask;
    private static long altKeyA;
    private static long altKeyB;
    private static int altMask;
    private static long altKeyC;
    private static int altMismatch;

    /**
     * Scan start (0), offsets, comparison values and decode arguments used by capitalizeFirst;
     * formatMismatch and hashFlagD are -1, the value indexOf returns for a missing character.
     */
    private static int startIndex;
    private static int hashFlagA;
    private static int hashFlagB;
    private static int hashFlagC;
    private static int hashFlagD;
    private static int brightnessFlag;
    private static long hashKeyA;
    private static long hashKeyB;
    private static long hashKeyC;
    private static int formatMismatch;
    private static int hashIndexA;
    private static int hashIndexB;
    private static int hashIndexC;
    private static int hashIndexD;
    private static int hashMaskA;

    static  {
        // Numeric fields come first because the array sizes and decode calls below read them. A
        // pair such as x >>> n | x << -n (or << ~n + 1, the same amount) rotates x right by n mod
        // 32, & ~0 changes nothing, and Long.reverse reverses all 64 bits.
        reverseMinusOne = Integer.reverse(-1);
        codeKeyA = Long.reverse(5010281285906499204L);
        shadowFlag = (0 >>> 94 | 0 << ~94 + 1) & ~0;
        shiftFlag = (67108864 >>> 250 | 67108864 << -250) & ~0;
        codeOffsetA = Integer.reverse(-1);
        codeOffsetB = Long.reverse(5010281285906499204L);
        marker7 = (350224384 >>> 53 | 350224384 << -53) & ~0;
        marker8 = 1245184 >>> 239 | 1245184 << -239;
        altFlagB = Integer.reverse(Integer.MIN_VALUE);
        altFlagC = Integer.reverse(Integer.MIN_VALUE);
        marker3 = -1073741820 >>> 125 | -1073741820 << ~125 + 1;
        marker4 = Integer.reverse(-452984832);
        skipFlag = (262144 >>> 50 | 262144 << ~50 + 1) & ~0;
        skipFlagB = Integer.reverse(Integer.MIN_VALUE);
        marker5 = 38 >>> 160 | 38 << -160;
        marker6 = Integer.reverse(-452984832);
        altFlagA = Integer.reverse(Integer.MIN_VALUE);
        altFlagD = 0 >>> 92 | 0 << -92;
        marker1 = Integer.reverse(1677721600);
        marker2 = (10944512 >>> 176 | 10944512 << ~176 + 1) & ~0;
        altFlagE = (0 >>> 238 | 0 << -238) & ~0;
        altFlagF = 67108864 >>> 122 | 67108864 << ~122 + 1;
        lengthBias = Integer.reverse(67108864);
        groupIndex = Integer.reverse(Integer.MIN_VALUE);
        expandSiteOffset = (32768 >>> 14 | 32768 << ~14 + 1) & ~0;
        expandSiteKeyA = Long.reverse(4866166097830643332L);
        expandSiteKeyB = Long.reverse(432345564227567616L);
        indexA = 0 >>> 236 | 0 << -236;
        expandCharA = 43778048 >>> 178 | 43778048 << -178;
        indexB = (536870912 >>> 61 | 536870912 << -61) & ~0;
        expandCharB = Integer.reverse(-452984832);
        indexC = Integer.reverse(1073741824);
        expandCharC = (21376 >>> 71 | 21376 << ~71 + 1) & ~0;
        indexD = Integer.reverse(-1073741824);
        expandCharD = 1400897536 >>> 119 | 1400897536 << ~119 + 1;
        indexE = 8 >>> 1 | 8 << -1;
        expandCharE = Integer.reverse(-452984832);
        indexF = (327680 >>> 48 | 327680 << -48) & ~0;
        replaceStart = (0 >>> 229 | 0 << -229) & ~0;
        replaceOffsetB = Integer.reverse(Integer.MIN_VALUE);
        replaceOffsetA = (16 >>> 228 | 16 << ~228 + 1) & ~0;
        replaceChar = Integer.reverse(-1006632960);
        replaceLength = (14 >>> 193 | 14 << ~193 + 1) & ~0;
        replaceOffsetC = Integer.reverse(1073741824);
        replaceOffsetD = Integer.reverse(-536870912);
        skipMask = (3145728 >>> 116 | 3145728 << -116) & ~0;
        altKeyA = Long.reverse(4866166097830643332L);
        altKeyB = Long.reverse(432345564227567616L);
        replaceMismatch = -1 >>> 84 | -1 << ~84 + 1;
        altMask = 8192 >>> 139 | 8192 << ~139 + 1;
        altKeyC = Long.reverse(5010281285906499204L);
        altMismatch = Integer.reverse(-1);
        startIndex = Integer.reverse(0);
        hashFlagA = (1024 >>> 201 | 1024 << ~201 + 1) & ~0;
        brightnessFlag = (134217728 >>> 91 | 134217728 << -91) & ~0;
        hashFlagB = 402653185 >>> 123 | 402653185 << ~123 + 1;
        hashFlagC = (1342177280 >>> 60 | 1342177280 << ~60 + 1) & ~0;
        hashKeyC = Long.reverse(5010281285906499204L);
        formatMismatch = -1 >>> 237 | -1 << ~237 + 1;
        hashIndexA = Integer.reverse(Integer.MIN_VALUE);
        hashIndexB = Integer.reverse(-536870912);
        hashIndexC = Integer.reverse(Integer.MIN_VALUE);
        hashIndexD = Integer.reverse(Integer.MIN_VALUE);
        hashMaskA = -2147483647 >>> 94 | -2147483647 << -94;
        hashKeyA = Long.reverse(4866166097830643332L);
        hashKeyB = Long.reverse(432345564227567616L);
        hashFlagD = Integer.reverse(-1);
        bufferSize = Integer.reverse(-1342177280);
        stringCount = (436207616 >>> 217 | 436207616 << -217) & ~0;
        charCode = Integer.reverse(-1006632960);
        siteOffsetA = (448 >>> 70 | 448 << -70) & ~0;
        siteKeyA = Long.reverse(5010281285906499204L);
        siteOffsetB = 262144 >>> 15 | 262144 << ~15 + 1;
        siteMaskA = Integer.reverse(-1);
        siteKeyB = Long.reverse(5010281285906499204L);
        siteOffsetC = Integer.reverse(-452984832);
        siteOffsetD = (79691776 >>> 245 | 79691776 << -245) & ~0;
        siteOffsetE = Integer.reverse(-1879048192);
        siteKeyC = Long.reverse(5010281285906499204L);
        siteOffsetF = (80 >>> 227 | 80 << ~227 + 1) & ~0;
        siteKeyD = Long.reverse(4866166097830643332L);
        siteKeyE = Long.reverse(432345564227567616L);
        siteOffsetG = Integer.reverse(-805306368);
        siteMaskB = Integer.reverse(-1);
        siteKeyF = Long.reverse(5010281285906499204L);
        siteOffsetH = Integer.reverse(805306368);
        siteMaskC = Integer.reverse(-1);
        siteKeyG = Long.reverse(5010281285906499204L);
        // Both arrays must exist before initStrings writes ciphertexts and before a reads or
        // memoizes by index.
        decryptedStrings = new String[bufferSize];
        encryptedStrings = new String[stringCount];
        // Must run before the first decodeString call, since a decrypts from encryptedStrings.
        initStrings();
        symbolCharA = (char) charCode;
        // This first decode call also resolves the bootstrap handle into CallSiteCache slot 1;
        // later calls reuse it.
        cipherTextA = decodeString0(siteOffsetA, siteKeyA);
        cipherTextB = decodeString1(siteOffsetB & siteMaskA, siteKeyB);
        symbolCharC = (char) siteOffsetC;
        symbolCharB = (char) siteOffsetD;
        // A decoded text that is not a valid regex throws PatternSyntaxException here. An
        // exception thrown in this block surfaces as ExceptionInInitializerError, and later uses
        // of the class fail.
        upperPatternA = Pattern.compile(decodeString2(siteOffsetE, siteKeyC));
        // The key for this pattern is the XOR of two stored longs rather than a single one.
        lowerPatternA = Pattern.compile(decodeString3(siteOffsetF, siteKeyD ^ siteKeyE));
        upperPatternB = Pattern.compile(decodeString4(siteOffsetG & siteMaskB, siteKeyF));
        lowerPatternB = Pattern.compile(decodeString5(siteOffsetH & siteMaskC, siteKeyG));
    }

    /**
     * With stripFlag and shadowFlag both 0, this first replaces matches of upperPatternA and then
     * matches of upperPatternB; null or empty input passes through both steps unchanged.
     */
    public static String normalizeText(String string) {
        return cleanText(removeFormatting(string));
    }

    // Skips spaces, color codes and hex colors, then upper-cases the first visible character
    public static String capitalizeFirst(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Edits a char copy, so the caller's String is untouched and a new String is returned even
        // when nothing changes.
        char[] charArray = string.toCharArray();
        // A plain break only leaves the switch and moves to the next character; break scan ends
        // the whole scan after the first upper-casing.
        scan:
        for (int index = startIndex; index < charArray.length; index++) {
            switch (charArray[index]) {
                case ' ':
                    break;
                case '#': {
                    // A '#' token spans positions index + 1 up to end - 1; if the text is too
                    // short for it, the switch is left and the '#' is passed over like a space.
                    int end = index + hashIndexB;
                    if (charArray.length < end + hashIndexC) break;
                    // The first character here that is missing from the decoded set (indexOf gives
                    // -1) is treated as visible text: it is upper-cased and the scan stops.
                    for (int i = index + hashIndexD; i < end; ++i) {
                        char c = charArray[i];
                        if (decodeString6(hashMaskA, hashKeyA ^ hashKeyB).indexOf(c) == hashFlagD) {
                            charArray[i] = Character.toUpperCase(charArray[i]);
                            break scan;
                        }
                    }
                    // Every character was in the set, so the token is skipped: index moves by 6
                    // and the loop increment adds 1, for example from 0 to 7, so scanning resumes
                    // after the '#' and six characters.
                    index += 6;
                    break;
                }
                case '&':
                case '§': {
                    // Too short for a code: the marker is passed over and scanning continues.
                    if (charArray.length < index + hashFlagA) break;
                    char c = charArray[index + brightnessFlag];
                    // A character equal to hashFlagB only leaves the switch, so scanning goes on
                    // at the next position.
                    if (c == hashFlagB) break;
                    // A character in the decoded set is a code to skip: ++index plus the loop
                    // increment resume two places on. Otherwise toUpperCase(c) is written at index
                    // + 1 (hashIndexA is 1) and the scan ends.
                    if (decodeString7(hashFlagC, hashKeyC).indexOf(c) > formatMismatch) {
                        ++index;
                        break;
                    }
                    charArray[index + hashIndexA] = Character.toUpperCase(c);
                    break scan;
                }
                default:
                    // This is the first ordinary character. Character.toUpperCase maps one char
                    // and leaves a character with no upper-case form as it is; for example "
                    // world" becomes "  World".
                    charArray[index] = Character.toUpperCase(charArray[index]);
                    break scan;
            }
        }
        return new String(charArray);
    }

    /**
     * Passes false because stripFlag is 0, so upperPatternA is used.
     */
    public static String removeFormatting(String string) {
        return replaceFormatCodes(string, stripFlag != 0);
    }

    /**
     * Rewrites each match of upperPatternB or lowerPatternB, picked by lower. Each match becomes a
     * decoded prefix followed by six characters of capture group 1, lower-cased, with a fixed
     * character after each of the first five; text outside matches is copied as it is.
     */
    public static String expandColorCodes(String string, boolean lower) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        Pattern pattern = lower ? lowerPatternB : upperPatternB;
        Matcher matcher = pattern.matcher(string);
        // Pre-sized to the input length plus lengthBias to reduce regrowth while replacements are
        // appended.
        StringBuffer stringBuffer = new StringBuffer(string.length() + lengthBias);
        while (matcher.find()) {
            // Locale.ROOT keeps lower-casing independent of the default locale; the group must
            // have enough characters for every index read below, or charAt throws
            // StringIndexOutOfBoundsException.
            String hex = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
            // appendReplacement copies the text since the previous match and then the replacement,
            // in which '$' and '\' are read as group references and escapes.
            matcher.appendReplacement(stringBuffer, decodeString8(expandSiteOffset, expandSiteKeyA ^ expandSiteKeyB) + hex.charAt(indexA) + (char) expandCharA + hex.charAt(indexB) + (char) expandCharB + hex.charAt(indexC) + (char) expandCharC + hex.charAt(indexD) + (char) expandCharD + hex.charAt(indexE) + (char) expandCharE + hex.charAt(indexF));
        }
        // appendTail adds the text after the last match; with no match the whole input is
        // returned.
        return matcher.appendTail(stringBuffer).toString();
    }

    /**
     * Replaces every match of upperPatternA or lowerPatternA, picked by lower, with one decoded
     * replacement string.
     */
    public static String replaceFormatCodes(String string, boolean lower) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        Pattern pattern = lower ? lowerPatternA : upperPatternA;
        Matcher matcher = pattern.matcher(string);
        // The index is 0 because 0 & -1 is 0; the replacement is fetched through call site 9 on
        // each call.
        String replacement = decodeString9(reverseZero & reverseMinusOne, codeKeyA);
        // replaceAll reads '$' and '\' in the replacement as group references and escapes.
        return matcher.replaceAll(replacement);
    }

    /**
     * Both flags are 1, so replaceMarkers rewrites both runs and single codes for the
     * marker7/marker8 pair.
     */
    public static String convertLegacyCodesA(String string) {
        char c = (char) marker7;
        char c2 = (char) marker8;
        boolean blockReplace = altFlagB != 0;
        boolean allowLower = altFlagC != 0;
        return replaceMarkers(string, c, c2, blockReplace, allowLower);
    }

    /**
     * blockReplace is 1 and allowLower is 0, so only single codes are rewritten and the run branch
     * stays off.
     */
    public static String convertLegacyCodesB(String string) {
        char c = (char) marker5;
        char c2 = (char) marker6;
        boolean blockReplace = altFlagA != 0;
        boolean allowLower = altFlagD != 0;
        return replaceMarkers(string, c, c2, blockReplace, allowLower);
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class, found by a name
     * built from bytes and a descriptor from StringDecoderB5, then adapted with asType to the
     * requested type. The name argument plays no part in the lookup, so every site gets the same
     * target; the name appears only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(TextDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB5.charlie("", (byte) 51, 67), TextDecoder.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the requested
            // name and type, with the original as its cause.
            throw new RuntimeException(ReflectionUtil.alpha("", (byte) 51, 65) + name + StringDecoderE.alpha("", (byte) 51, 65) + methodType.toString(), exception);
        }
    }

    /**
     * Strips with the A pattern chosen by lower, then applies cleanPattern with the same flag, so
     * both steps use matching variants.
     */
    public static String formatText(String string, boolean lower) {
        return cleanPattern(replaceFormatCodes(string, lower), lower);
    }

    /**
     * shadowFlag is 0, so this uses upperPatternB.
     */
    public static String cleanText(String string) {
        return cleanPattern(string, shadowFlag != 0);
    }

    /**
     * allowLower is 1 (skipFlagB), so runs are rewritten; blockReplace depends on skipFlag.
     */
    public static String translateAmpersands(String string) {
        char escapeChar = (char) marker3;
        char safeChar = (char) marker4;
        boolean blockReplace = skipFlag != 0;
        boolean allowLower = skipFlagB != 0;
        return replaceMarkers(string, escapeChar, safeChar, blockReplace, allowLower);
    }

    /**
     * blockReplace is 0 (altFlagE), so single codes are left alone; allowLower depends on
     * altFlagF.
     */
    public static String translateSymbols(String string) {
        char escapeChar = (char) marker1;
        char safeChar = (char) marker2;
        boolean blockReplace = altFlagE != 0;
        boolean allowLower = altFlagF != 0;
        return replaceMarkers(string, escapeChar, safeChar, blockReplace, allowLower);
    }

    // Looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the seed XORed with 0x60 and a fixed constant, so the same seed
        // yields the same key on every call.
        long key_t = seed ^ 0x60L ^ 0x2930E8ADA29331CEL;
        // Memoized per index: after the first success, requests for the same index return the
        // stored plaintext without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key factory are created by the names built here; if either is
                // unavailable, a RuntimeException with a message from StringDecoder3 is thrown
                // instead.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder3.echo("", (byte) 84, 69));
            }
            // Big-endian split of the 64-bit key: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708L gives bytes 01, 02 and so on up to 08.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key_t >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKey[i] = (byte) (key_t << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is fixed.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; invalid Base64
            // throws IllegalArgumentException before decryption.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Same shape as replaceFormatCodes, but with the B pattern pair and the replacement from call
     * site 10.
     */
    public static String cleanPattern(String string, boolean lower) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        Pattern pattern = lower ? lowerPatternB : upperPatternB;
        Matcher matcher = pattern.matcher(string);
        // shiftFlag & -1 is shiftFlag, so the index passed on is shiftFlag itself.
        String replacement = decodeString10(shiftFlag & codeOffsetA, codeOffsetB);
        return matcher.replaceAll(replacement);
    }

    /**
     * Fills encryptedStrings from lookups in other classes, and a decrypts the entries later by
     * index. Any throwable raised here is rethrown unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            desKeyBits = 2405341068004954562L;
            // Uses the same XOR constant and byte split as a, here applied to desKeyBits without
            // the 0x60 term.
            long key = desKeyBits ^ 0x2930E8ADA29331CEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Case 0 fills slots 0 to 12; each value comes from a lookup in another
                        // class, called with an empty string and byte 78.
                        encryptedStrings[0] = StringDecoder8.echo("", (byte) 78, 69);
                        encryptedStrings[1] = ConfigTextLookup.bravo("", (byte) 78, 66);
                        encryptedStrings[2] = MethodDescriptorDecoder.bravo("", (byte) 78, 66);
                        encryptedStrings[3] = StringDecoder11.delta("", (byte) 78, 68);
                        encryptedStrings[4] = ConfigTextLookup.echo("", (byte) 78, 69);
                        encryptedStrings[5] = StringDecoderD.charlie("", (byte) 78, 67);
                        encryptedStrings[6] = StringDecoderA.bravo("", (byte) 78, 66);
                        encryptedStrings[7] = StringDecoderI2.foxtrot("", (byte) 78, 70);
                        encryptedStrings[8] = StringDecoderE.charlie("", (byte) 78, 67);
                        encryptedStrings[9] = ReflectionUtil.alpha("", (byte) 78, 65);
                        encryptedStrings[10] = StringDecoderC.charlie("", (byte) 78, 67);
                        encryptedStrings[11] = StringDecoder1.bravo("", (byte) 78, 66);
                        encryptedStrings[12] = ChannelStringsF.echo("", (byte) 78, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB2.bravo("", (byte) 78, 66);
                        encryptedStrings[1] = StringDecoder11.foxtrot("", (byte) 78, 70);
                        encryptedStrings[2] = StringDecoderB5.bravo("", (byte) 78, 66);
                        encryptedStrings[3] = StringDecoder11.alpha("", (byte) 78, 65);
                        encryptedStrings[4] = StringDecoderA2.alpha("", (byte) 78, 65);
                        encryptedStrings[5] = StringDecoderG2.foxtrot("", (byte) 78, 70);
                        encryptedStrings[6] = CommandStrings.charlie("", (byte) 78, 67);
                        encryptedStrings[7] = MethodDescriptorDecoder.delta("", (byte) 78, 68);
                        encryptedStrings[8] = StringDecoderB4.echo("", (byte) 78, 69);
                        encryptedStrings[9] = ConfigTextLookup.delta("", (byte) 78, 68);
                        encryptedStrings[10] = StringDecoderE.echo("", (byte) 78, 69);
                        encryptedStrings[11] = StringDecoderA2.bravo("", (byte) 78, 66);
                        encryptedStrings[12] = StringDecoder72.foxtrot("", (byte) 78, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings.alpha("", (byte) 78, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.charlie("", (byte) 78, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked cipher exceptions leave without a throws clause; since this
            // runs from the static initializer, non-Error throwables reach callers as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Scans for escapeChar and swaps it for safeChar in two cases. The first is when allowLower is
     * set and it starts a run introduced by replaceChar whose characters all lie in a decoded set.
     * The second is when blockReplace is set and the next character lies in another decoded set.
     * Only the marker changes, except that the second case also lower-cases the code character.
     */
    private static String replaceMarkers(String string, char escapeChar, char safeChar, boolean blockReplace, boolean allowLower) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        char[] charArray = string.toCharArray();
        scan:
        for (int index = replaceStart; index < charArray.length - replaceOffsetB; index++) {
            if (charArray[index] == escapeChar) {
                char c = charArray[index + replaceOffsetA];
                // The length check makes sure the whole run fits before its characters are read.
                if (allowLower && c == replaceChar && charArray.length > index + replaceLength) {
                    for (int i = index + replaceOffsetC; i <= index + replaceOffsetD; ++i) {
                        char c2 = charArray[i];
                        // One character outside the set cancels the run: continue scan moves to
                        // the next index and leaves the marker as it is.
                        if (decodeString11(skipMask, altKeyA ^ altKeyB).indexOf(c2) == replaceMismatch) continue scan;
                    }
                    charArray[index] = safeChar;
                    // Adding 7 plus the loop increment resumes 8 places after the marker, past the
                    // checked run.
                    index += 7;
                    continue;
                }
                if (blockReplace && decodeString12(altMask, altKeyC).indexOf(c) > altMismatch) {
                    charArray[index] = safeChar;
                    // Java evaluates the left side's ++index before the right side, so both sides
                    // refer to the code character after the marker; that character is lower-cased
                    // and the loop increment then moves past it.
                    charArray[++index] = Character.toLowerCase(charArray[index]);
                }
            }
        }
        return new String(charArray);
    }

    /**
     * Throws the given throwable as it is; the cast to T is erased, so checked exceptions pass
     * without a throws clause, and the RuntimeException return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the string for an (index, key) pair by invoking a call site that is linked once
     * through the bootstrap and kept in CallSiteCache slot 0; the result becomes cipherTextA.
     */
    private static String decodeString0(int index, long key) {
    // Decrypt through call site 0
    CallSiteCache entry = CallSiteCache.cells.get(0);
    // First use links the site; if another thread stored an entry first, keep returns that entry
    // instead.
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            // The arguments reach the bootstrap in the order lookup, name, type, which is why link
            // compares the target's type with args[2].
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(0, site, null);
        } catch (LinkageError error) {
            // A linkage failure is cached too, so each later call rethrows the same error instead
            // of linking again.
            entry = CallSiteCache.keep(0, null, error);
        }
    }
    try {
        // get rethrows a cached LinkageError; the target is read on each call because a
        // MutableCallSite's target may be replaced.
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        // invokeExact needs the call's exact type: the (String) cast and the int/long arguments
        // give (int,long)String, the type the site was checked to have.
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        // pass rethrows exceptions from the target, such as cipher failures, unchanged.
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Resolves a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType)Object and caches the handle, or the failure, in slot 1, so all decodeString
     * methods share one lookup.
     */
    private static MethodHandle bootstrapHandle() {
    // Resolve the bootstrap method once
    CallSiteCache entry = CallSiteCache.cells.get(1);
    if (entry == null) {
        try {
            MethodType signature = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
            entry = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TextDecoder.class, "", signature), null);
        } catch (ReflectiveOperationException error) {
            // failure converts the reflective exception into the matching LinkageError so that it
            // can be cached and rethrown by get.
            entry = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(1, null, error);
        }
    }
    return (MethodHandle) entry.get();
}

    /**
     * Works like decodeString0 but caches in slot 2; its result becomes cipherTextB.
     */
    private static String decodeString1(int index, long key) {
    // Decrypt through call site 1
    CallSiteCache entry = CallSiteCache.cells.get(2);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(2, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(2, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 3; its result is compiled into upperPatternA.
     */
    private static String decodeString2(int index, long key) {
    // Decrypt through call site 2
    CallSiteCache entry = CallSiteCache.cells.get(3);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(3, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(3, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 4; its result is compiled into lowerPatternA.
     */
    private static String decodeString3(int index, long key) {
    // Decrypt through call site 3
    CallSiteCache entry = CallSiteCache.cells.get(4);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(4, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(4, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 5; its result is compiled into upperPatternB.
     */
    private static String decodeString4(int index, long key) {
    // Decrypt through call site 4
    CallSiteCache entry = CallSiteCache.cells.get(5);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(5, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(5, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 6; its result is compiled into lowerPatternB.
     */
    private static String decodeString5(int index, long key) {
    // Decrypt through call site 5
    CallSiteCache entry = CallSiteCache.cells.get(6);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(6, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(6, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 7; its result is the character set
     * capitalizeFirst checks after a '#'.
     */
    private static String decodeString6(int index, long key) {
    // Decrypt through call site 6
    CallSiteCache entry = CallSiteCache.cells.get(7);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(7, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(7, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 8; its result is the set capitalizeFirst uses to
     * recognise code characters.
     */
    private static String decodeString7(int index, long key) {
    // Decrypt through call site 7
    CallSiteCache entry = CallSiteCache.cells.get(8);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(8, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(8, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 9; its result is the prefix expandColorCodes
     * puts before each expanded token.
     */
    private static String decodeString8(int index, long key) {
    // Decrypt through call site 8
    CallSiteCache entry = CallSiteCache.cells.get(9);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(9, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(9, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 10; its result is the replacement used by
     * replaceFormatCodes.
     */
    private static String decodeString9(int index, long key) {
    // Decrypt through call site 9
    CallSiteCache entry = CallSiteCache.cells.get(10);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(10, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(10, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 11; its result is the replacement used by
     * cleanPattern.
     */
    private static String decodeString10(int index, long key) {
    // Decrypt through call site 10
    CallSiteCache entry = CallSiteCache.cells.get(11);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(11, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(11, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 12; its result is the set replaceMarkers checks
     * run characters against.
     */
    private static String decodeString11(int index, long key) {
    // Decrypt through call site 11
    CallSiteCache entry = CallSiteCache.cells.get(12);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(12, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(12, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Works like decodeString0 but caches in slot 13; its result is the set replaceMarkers checks
     * single code characters against.
     */
    private static String decodeString12(int index, long key) {
    // Decrypt through call site 12
    CallSiteCache entry = CallSiteCache.cells.get(13);
    if (entry == null) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType signature = MethodType.methodType(String.class, int.class, long.class);
            Object site = CallSiteCache.link(bootstrapHandle(), lookup, name, signature);
            entry = CallSiteCache.keep(13, site, null);
        } catch (LinkageError error) {
            entry = CallSiteCache.keep(13, null, error);
        }
    }
    try {
        CallSite site = (CallSite) entry.get();
        MethodHandle target = site.getTarget();
        return (String) target.invokeExact(index, key);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it, plus static
     * helpers that link bootstrap methods and rethrow failures.
     */
    private static final class CallSiteCache {
    /**
     * Fourteen slots: 0 for decodeString0, 1 for the bootstrap handle, and 2 to 13 for
     * decodeString1 to decodeString12.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet lets only the first entry for a slot stick; the re-read returns the winner, so
     * racing threads all use the same value or error.
     */
    static CallSiteCache keep(int slot, Object value, LinkageError error) {
        CallSiteCache entry = new CallSiteCache(value, error);
        cells.compareAndSet(slot, null, entry);
        return cells.get(slot);
    }

    /**
     * Throws the stored error rather than returning null, so a failed slot fails each caller the
     * same way.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    /**
     * Runs the bootstrap with the given arguments and checks that it returned a CallSite whose
     * target type equals args[2].
     */
    static Object link(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            CallSite site = (CallSite) result;
            MethodHandle target = site.getTarget();
            if (!target.type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Runs a bootstrap that must take a Lookup first and at least two parameters, then adapts its
     * result to the class in args[2] through an identity handle. A result of the wrong type fails
     * in caster.invoke and is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2) {
                throw new BootstrapMethodError();
            }
            if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            MethodHandle caster = MethodHandles.identity((Class<?>) args[2]);
            Object result = bootstrap.invokeWithArguments(args);
            return caster.invoke(result);
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Works like rethrow: it rethrows any throwable unchecked.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it is;
     * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become the
     * matching error, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
        }
        LinkageError out = new IncompatibleClassChangeError(error.getMessage());
        if (error instanceof IllegalAccessException) {
            out = new IllegalAccessError(error.getMessage());
        }
        if (error instanceof NoSuchMethodException) {
            out = new NoSuchMethodError(error.getMessage());
        }
        if (error instanceof NoSuchFieldException) {
            out = new NoSuchFieldError(error.getMessage());
        }
        // The cause is the original cause, or the exception itself when it has none; for example,
        // a NoSuchMethodException with no cause yields a NoSuchMethodError caused by it.
        out.initCause(error.getCause() == null ? error : error.getCause());
        return out;
    }
}
}

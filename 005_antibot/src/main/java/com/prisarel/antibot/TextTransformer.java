/*
 * Rewrites text by swapping marker characters, running regex replacements, lowercasing matched
 * groups and uppercasing the first visible character, while stepping over multi-character code
 * sequences. Its numeric constants come from bit rotations and reversals in the static
 * initializer. Its strings and patterns come from a 13-slot table of Base64 ciphertext that a
 * decrypts on demand into decryptedCache. Each stringSite method links once, through
 * bootstrapHandle, c and CallSiteCache.site, to a call site of type (int, long) String, then
 * invokes it with a slot number and a long. initStringTable must fill the table before the first
 * stringSite call, because the public tags and all four patterns are built during class
 * initialization.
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
import java.security.spec.KeySpec;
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

public class TextTransformer {
    /**
     * Assigned once in the static initializer from decrypted slots, like the four patterns below,
     * so any decryption or regex failure there makes class initialization fail.
     */
    public static final String cacheTag;
    public static final String stringTag;
    public static final char markerChar;
    public static final char lowerChar;
    public static final char upperChar;
    private static final Pattern normalPattern;
    private static final Pattern altPattern;
    private static final Pattern leftPattern;
    private static final Pattern rightPattern;
    /**
     * Plaintext per slot; a null entry means the slot has not been decrypted yet, and a stores
     * each result here so later requests skip the cipher.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext per slot, written by initStringTable and read by a; it is indexed with the
     * same slot numbers as decryptedCache.
     */
    private static String[] encryptedStrings;
    private static long cipherKey;
    /**
     * tableSize sizes decryptedCache and tableSizeB sizes encryptedStrings; the static initializer
     * derives both as 13.
     */
    private static int tableSize;
    private static int tableSizeB;

    /**
     * Fields built as x >>> n | x << -n evaluate to a 32-bit right rotation by n mod 32, because
     * Java masks int shift distances to five bits; rotating zero gives zero, so offsetA and
     * offsetB are 0.
     */
    private static int offsetA = 0 >>> 237 | 0 << 19;
    private static int offsetB = 0 >>> 107 | 0 << 149;
    private static int offsetAE;
    private static int offsetAF;
    private static int offsetAQ;
    private static int offsetAT;
    private static int offsetBE;
    private static int offsetBH;
    private static int offsetBL;
    private static int offsetBM;
    private static int offsetBO;
    private static int offsetBX;
    private static int offsetCJ;
    private static int offsetU;
    private static int indexAD;
    private static int indexJ;
    private static int indexK;
    private static int indexM;
    private static int codeN;
    private static int codeO;
    private static int codeR;
    private static int codeS;
    private static int codeV;
    private static int codeW;
    private static int codeAG;
    private static int codeAH;
    private static int codeAI;
    private static int codeAJ;
    private static int codeAK;
    private static int codeAL;
    private static int codeAM;
    private static int codeAN;
    private static int codeAZ;
    private static int codeBF;
    private static int codeBG;
    private static int codeBP;
    private static int codeBU;
    private static int codeBY;
    private static int codeCB;
    private static int codeCC;
    private static int codeCD;
    private static int codeCG;
    private static int codeCL;
    private static int endOffset;
    private static int startIndex;
    private static int groupIndex;
    private static int limitAS;
    private static int limitAU;
    private static int limitBN;
    private static int lengthZ;
    private static int markerAR;
    private static int noMatch;
    private static int noMatchBK;
    private static int noMatchBR;

    private static int keyAB;
    private static int keyAV;
    private static int zeroBC;
    private static int startBD;
    private static int maskBI;
    /**
     * Long.reverse flips bit order. keyD, keyH, keyAW, keyBA, keyBV, keyBZ, keyCE and keyCH
     * reverse one shared literal, and their partners keyE, keyI, keyAX, keyBB, keyBW, keyCA, keyCF
     * and keyCI reverse another, so every stringSite call that XORs such a pair passes the same
     * long.
     */
    private static long keyD = Long.reverse(4731641122661113578L);
    private static long keyE;
    private static long keyH;
    private static long keyI;
    /**
     * keyAC, keyBJ, keyBQ, keyCK and keyCM all reverse the same literal and are passed to their
     * stringSite calls without any XOR.
     */
    private static long keyAC;
    private static long keyAW;
    private static long keyAX;
    private static long keyBA;
    private static long keyBB;
    private static long keyBJ;
    private static long keyBQ;
    private static long keyBV;
    private static long keyBW;
    private static long keyBZ;
    private static long keyCA;
    private static long keyCE;
    private static long keyCF;
    private static long keyCH;
    private static long keyCI;
    private static long keyCK;
    private static long keyCM;
    private static int flagF;
    private static int flagL;
    private static int flagP;
    private static int flagQ;
    private static int flagT;
    private static int flagX;
    private static int flagY;
    private static int sizeG;

    static {
        // Integer.reverse moves bit k to bit 31 - k. Reversing Integer.MIN_VALUE therefore gives
        // 1, so flagL, flagP, flagQ, flagT, flagY, groupIndex, endOffset, limitBN and codeBF are
        // 1, and reversing -1 gives -1 for noMatch, noMatchBK, noMatchBR and maskBI.
        keyE = Long.reverse(-2305843009213693952L);
        flagF = 0 >>> 129 | 0 << 127;
        sizeG = 16777216 >>> 88 | 16777216 << -88;
        keyH = Long.reverse(4731641122661113578L);
        keyI = Long.reverse(-2305843009213693952L);
        indexJ = Integer.reverse(-452984832);
        indexK = 4980736 >>> 49 | 4980736 << 15;
        flagL = Integer.reverse(Integer.MIN_VALUE);
        indexM = 256 >>> 232 | 256 << 24;
        codeN = 38 >>> 192 | 38 << -192;
        codeO = 171008 >>> 10 | 171008 << 22;
        flagP = Integer.reverse(Integer.MIN_VALUE);
        flagQ = Integer.reverse(Integer.MIN_VALUE);
        codeR = 159383552 >>> 214 | 159383552 << 42;
        codeS = -1073741783 >>> 254 | -1073741783 << 2;
        flagT = Integer.reverse(Integer.MIN_VALUE);
        offsetU = 0 >>> 24 | 0 << -24;
        codeV = Integer.reverse(1677721600);
        codeW = Integer.reverse(-452984832);
        flagX = 0 >>> 1 | 0 << 31;
        flagY = Integer.reverse(Integer.MIN_VALUE);
        // 67108864 is 2^26, and its bit lands at position 5, so lengthZ is 32.
        lengthZ = Integer.reverse(67108864);
        groupIndex = Integer.reverse(Integer.MIN_VALUE);
        keyAB = Integer.reverse(1073741824);
        keyAC = Long.reverse(-6797573923407356182L);
        indexAD = 0 >>> 141 | 0 << 115;
        offsetAE = 1368064 >>> 77 | 1368064 << 51;
        offsetAF = 1024 >>> 170 | 1024 << 86;
        codeAG = Integer.reverse(-452984832);
        codeAH = Integer.reverse(1073741824);
        codeAI = Integer.reverse(-452984832);
        codeAJ = Integer.reverse(-1073741824);
        codeAK = Integer.reverse(-452984832);
        codeAL = Integer.reverse(536870912);
        codeAM = 10944512 >>> 240 | 10944512 << 16;
        codeAN = Integer.reverse(-1610612736);
        startIndex = 0 >>> 49 | 0 << 15;
        endOffset = Integer.reverse(Integer.MIN_VALUE);
        offsetAQ = 8388608 >>> 87 | 8388608 << 9;
        markerAR = 71680 >>> 235 | 71680 << 21;
        limitAS = Integer.reverse(-536870912);
        offsetAT = 32 >>> 132 | 32 << -132;
        limitAU = Integer.reverse(-536870912);
        keyAV = 50331648 >>> 184 | 50331648 << -184;
        keyAW = Long.reverse(4731641122661113578L);
        keyAX = Long.reverse(-2305843009213693952L);
        noMatch = Integer.reverse(-1);
        codeAZ = Integer.reverse(536870912);
        keyBA = Long.reverse(4731641122661113578L);
        keyBB = Long.reverse(-2305843009213693952L);
        zeroBC = -1 >>> 136 | -1 << 120;
        startBD = 0 >>> 202 | 0 << 54;
        offsetBE = 16777216 >>> 55 | 16777216 << -55;
        codeBF = Integer.reverse(Integer.MIN_VALUE);
        codeBG = Integer.reverse(-1006632960);
        offsetBH = 167772160 >>> 217 | 167772160 << 39;
        maskBI = Integer.reverse(-1);
        keyBJ = Long.reverse(-6797573923407356182L);
        noMatchBK = Integer.reverse(-1);
        offsetBL = 131072 >>> 81 | 131072 << 47;
        offsetBM = 234881024 >>> 25 | 234881024 << -25;
        limitBN = Integer.reverse(Integer.MIN_VALUE);
        offsetBO = 16777216 >>> 88 | 16777216 << 8;
        codeBP = Integer.reverse(1610612736);
        keyBQ = Long.reverse(-6797573923407356182L);
        noMatchBR = Integer.reverse(-1);
        // 26624 is 13 << 11, and both 75 and -75 reduce so that the rotation shifts right by 11,
        // giving 13. The rotation of 208 by 100 mod 32 = 4 also gives 13, so both tables have
        // slots 0 to 12.
        tableSize = 26624 >>> 75 | 26624 << ~75 + 1;
        tableSizeB = 208 >>> 100 | 208 << -100;
        codeBU = Integer.reverse(-536870912);
        keyBV = Long.reverse(4731641122661113578L);
        keyBW = Long.reverse(-2305843009213693952L);
        offsetBX = 39845888 >>> 180 | 39845888 << 76;
        codeBY = Integer.reverse(268435456);
        keyBZ = Long.reverse(4731641122661113578L);
        keyCA = Long.reverse(-2305843009213693952L);
        codeCB = Integer.reverse(-452984832);
        codeCC = Integer.reverse(-1006632960);
        codeCD = Integer.reverse(-1879048192);
        keyCE = Long.reverse(4731641122661113578L);
        keyCF = Long.reverse(-2305843009213693952L);
        codeCG = Integer.reverse(1342177280);
        keyCH = Long.reverse(4731641122661113578L);
        keyCI = Long.reverse(-2305843009213693952L);
        offsetCJ = 352 >>> 101 | 352 << -101;
        keyCK = Long.reverse(-6797573923407356182L);
        codeCL = Integer.reverse(805306368);
        keyCM = Long.reverse(-6797573923407356182L);
        // The slot numbers used by the thirteen stringSite calls work out to 0 through 12, one per
        // slot. For example, codeBU reverses 0xE0000000 to 7, and offsetCJ rotates 352 right by 5
        // to 11.
        decryptedCache = new String[tableSize];
        encryptedStrings = new String[tableSizeB];
        // Must precede the stringSite calls below, which read encryptedStrings; the tag and
        // pattern sources are then taken from slots 7 to 12 in that order.
        initStringTable();
        stringTag = stringSite0(codeBU, keyBV ^ keyBW);
        lowerChar = (char) offsetBX;
        cacheTag = stringSite1(codeBY, keyBZ ^ keyCA);
        upperChar = (char) codeCB;
        markerChar = (char) codeCC;
        // Pattern.compile throws PatternSyntaxException on an invalid source, which aborts class
        // initialization and leaves the class unusable.
        normalPattern = Pattern.compile(stringSite2(codeCD, keyCE ^ keyCF));
        altPattern = Pattern.compile(stringSite3(codeCG, keyCH ^ keyCI));
        leftPattern = Pattern.compile(stringSite4(offsetCJ, keyCK));
        rightPattern = Pattern.compile(stringSite5(codeCL, keyCM));
    }

    // Bootstrap for the string call sites; binds each site to the static decrypt method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static target found in this class is adapted with asType to the requested site
            // type, so the type check in CallSiteCache.site matches what siteType asked for.
            return new MutableCallSite(lookup.findStatic(TextTransformer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherAlpha.unscramble("\u04bb\u04dd\u04df\u04bf\u04e3\u0502\u04fa\u0510\u04fc\u04cb\u0509\u04ff\u050d\u0507\u04d0\u04f5\u0517\u0516\u050e\u0514\u050e\u04e3", (byte) 74, 67), TextTransformer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // name is read only for this message. Any lookup or descriptor failure becomes a
            // RuntimeException, which CallSiteCache.site then wraps in BootstrapMethodError.
            throw new RuntimeException(StringCipherGamma.unscramble("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u083a\u0858\u086b\u086b\u0850\u0873\u0854\u0856\u0871\u0872\u086e\u086b\u086c\u086f\u087d\u04ef", (byte) 74, 67) + name + StringCipherBeta.reveal("\u0540", (byte) 74, 70) + type.toString(), e);
        }
    }

    /**
     * indexM is 256 rotated right by 232 mod 32 = 8, which is 1, and flagL is 1, so both the
     * advanced and the normalFollow handling are on.
     */
    public static String replaceCodesA(String text) {
        return replaceCodes(text, (char) indexJ, (char) indexK, flagL != 0, indexM != 0);
    }

    /**
     * Null or empty text is returned as is. flag picks altPattern over normalPattern. The
     * replacement is the slot 0 string, and Matcher.replaceAll treats any $ group reference or
     * backslash in it specially.
     */
    public static String replacePatternMatches(String text, boolean flag) {
        if (text != null && !text.isEmpty()) {
            Pattern pattern = flag ? altPattern : normalPattern;
            Matcher matcher = pattern.matcher(text);
            return matcher.replaceAll(stringSite6(offsetB, keyD ^ keyE));
        }
        return text;
    }

    public static String replaceCodesB(String text) {
        // flagF rotates zero and is never reassigned, so this always uses leftPattern.
        return replaceWithPattern(text, flagF != 0);
    }

    public static String replaceCodesC(String text) {
        // flagT is 1 and offsetU is 0, so only the advanced branch of replaceCodes applies here.
        return replaceCodes(text, (char) codeR, (char) codeS, flagT != 0, offsetU != 0);
    }

    /**
     * flag picks rightPattern over leftPattern. For each match, group 1 is lowercased in the root
     * locale, and its characters 0 to 5 are emitted after the slot 2 prefix, with a derived
     * separator before each of characters 1 to 5. A group shorter than six characters makes charAt
     * throw StringIndexOutOfBoundsException.
     */
    public static String lowerCaseGroups(String text, boolean flag) {
        if (text != null && !text.isEmpty()) {
            Pattern pattern = flag ? rightPattern : leftPattern;
            Matcher matcher = pattern.matcher(text);
            // The 32 spare chars give room for the separators and the prefix before the buffer
            // must grow.
            StringBuffer buffer = new StringBuffer(text.length() + lengthZ);
            while (matcher.find()) {
                String lower = matcher.group(groupIndex).toLowerCase(Locale.ROOT);
                // appendReplacement copies the text between matches and then parses the built
                // string, so a $ or backslash in the prefix or in the lowercased group is read as
                // a group reference or escape.
                matcher.appendReplacement(buffer, stringSite7(keyAB, keyAC) + lower.charAt(indexAD) + (char) offsetAE + lower.charAt(offsetAF) + (char) codeAG + lower.charAt(codeAH) + (char) codeAI + lower.charAt(codeAJ) + (char) codeAK + lower.charAt(codeAL) + (char) codeAM + lower.charAt(codeAN));
            }
            // appendTail adds the text after the last match, so input with no match comes back as
            // an equal string.
            return matcher.appendTail(buffer).toString();
        }
        return text;
    }

    public static String replaceCodesD(String text) {
        // flagX rotates zero and flagY is 1, so only the normalFollow branch of replaceCodes
        // applies here.
        return replaceCodes(text, (char) codeV, (char) codeW, flagX != 0, flagY != 0);
    }

    /**
     * Works on a copy of the chars and, at each occurrence of first, inspects the following char.
     * With normalFollow, if that char is markerAR and the six chars after it are all in the slot 3
     * set, first becomes second and the whole eight-char run is skipped. Otherwise, with advanced,
     * a following char in the slot 4 set turns first into second and is itself lowercased. Null or
     * empty input is returned unchanged.
     */
    private static String replaceCodes(String input, char first, char second, boolean advanced, boolean normalFollow) {
        if (input != null && !input.isEmpty()) {
            char[] array = input.toCharArray();
            int index = startIndex;
            // endOffset is 1, so the loop never looks at the last char, and array[index + 1]
            // (offsetAQ is 1) stays in bounds.
            while (index < array.length - endOffset) {
                if (array[index] == first) {
                    char next = array[index + offsetAQ];
                    // limitAS is 7, so length > index + 7 guarantees that the scan below can read
                    // up to index + 7.
                    if (normalFollow && next == markerAR && array.length > index + limitAS) {
                        boolean shouldSkip = false;
                        // offsetAT is 2 and limitAU is 7, so chars index + 2 to index + 7 (six of
                        // them) are tested; noMatch is -1, the value indexOf returns for a char
                        // missing from the set.
                        int j = offsetAT + index;
                        while (j <= index + limitAU) {
                            if (stringSite8(keyAV, keyAW ^ keyAX).indexOf(array[j]) == noMatch) {
                                shouldSkip = true;
                                break;
                            }
                            j++;
                        }
                        if (!shouldSkip) {
                            array[index] = second;
                            // Together with the index++ below, this moves index forward by 8, for
                            // example from 10 to 18, so the marker and the six tested chars are
                            // not rescanned as new candidates.
                            index += 7;
                        }
                        // Reached whether or not the run passed, so a run that fails moves on by
                        // one char and the advanced branch is never tried for it.
                        index++;
                        continue;
                    }
                    // zeroBC rotates -1 and stays -1, so the test holds exactly when next occurs
                    // in the set.
                    if (advanced && stringSite9(codeAZ, keyBA ^ keyBB).indexOf(next) > zeroBC) {
                        array[index] = second;
                        // Moving onto the follower before the loop's own increment means the
                        // lowercased char is stepped over and is never treated as a new first.
                        index++;
                        array[index] = Character.toLowerCase(array[index]);
                    }
                }
                index++;
            }
            return new String(array);
        }
        return input;
    }

    /**
     * Sets cipherKey, derives a DES decryption cipher from it, and fills the thirteen
     * encryptedStrings slots with literals unscrambled by helper classes; a later decrypts those
     * slots with keys of its own.
     */
    private static void initStringTable() {
        try {
            cipherKey = 6303098857766278530L;
            // The same constant is XORed into the key in a, so both derive keys from one shared
            // constant.
            long baseKey = cipherKey ^ 0x1b47330cdc8bcd32L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (67 + 2), (byte) (37 + 46), (byte) (37 + 10), (byte) (21 + 46), (byte) (21 + 45), (byte) (36 + 31), (byte) (16 + 31), (byte) (16 + 64), (byte) (65 + 10), (byte) (35 + 32), 83, (byte) (11 + 42), (byte) (60 + 20), (byte) (62 + 35), 100, (byte) (48 + 52), (byte) (51 + 54), (byte) (42 + 68), (byte) (54 + 49)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), 69, (byte) (44 + 39)}, StandardCharsets.UTF_8));
            // Unpack the 64-bit key into eight big-endian bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (baseKey >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by 8 * i and then unsigned right by 56 isolates byte i counted
                // from the most significant end; for example, i = 1 takes bits 55 to 48.
                keyBytes[i] = (byte) (baseKey << i * 8 >>> 56);
                i++;
            }
            // DESKeySpec uses the first eight bytes of the array as the key material.
            KeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(spec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The loop runs once, so only the first table is loaded.
            i = 1;
            int index = 0;
            while (index < i) {
                switch (index) {
                    case 0:
                        // Slots 0 to 12 are written here, matching the thirteen entries that both
                        // tables hold.
                        encryptedStrings[0] = StringCipherEpsilon.deobfuscate("\u05a8\u057f\u0563\u05a7\u05a2\u05a1\u05ad\u0599\u057f\u05a8\u059c\u0577", (byte) 115, 69);
                        encryptedStrings[1] = StringCipherZeta.decrypt("\u01de\u01b5\u0199\u01dd\u01d8\u01d7\u01e3\u01cf\u01b5\u01de\u01d2\u01ad", (byte) 115, 66);
                        encryptedStrings[2] = StringCipherEta.deobfuscate("\u05a8\u05a6\u0563\u05a0\u057f\u0596\u05ad\u05a7\u05aa\u056b\u0569\u0577", (byte) 115, 69);
                        encryptedStrings[3] = StringCipherTheta.decrypt("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01f0\u01f3\u01d3\u01f1\u01e1\u01d9\u01ca\u01fb\u01c7\u01d9\u01e8", (byte) 115, 66);
                        encryptedStrings[4] = StringCipherIota.decode("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01e5\u01e3\u01dd\u01b3\u01c4\u01ea\u01c5\u01b7\u01e6\u01b7\u01ca\u01c9\u01dd\u01d0\u01eb\u01e2\u01c3\u01ff\u01d7\u01c2\u01de\u01d5\u01c8\u01f9\u0201\u01df\u01e2\u01ff\u01e4\u0207\u01d1\u01c4\u0201\u01d8\u01d9", (byte) 115, 65);
                        encryptedStrings[5] = StringCipherKappa.decrypt("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01e5\u01e3\u01dd\u01b3\u01c4\u01ea\u01c5\u01b7\u01e6\u01b7\u01ca\u01c9\u01dd\u01d0\u01eb\u01e2\u01c3\u01ff\u01d7\u01c2\u01de\u01d5\u01c8\u01f9\u0201\u01df\u01e2\u01ff\u01e4\u0207\u01d1\u01c4\u0201\u01d8\u01d9", (byte) 115, 66);
                        encryptedStrings[6] = StringCipherTheta.decrypt("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01f0\u01f3\u01d3\u01f1\u01e1\u01d9\u01ca\u01fb\u01c7\u01d9\u01e8", (byte) 115, 66);
                        encryptedStrings[7] = StringCipherZeta.unscramble("\u0552\u0563\u0554\u0561\u0553\u0574\u056e\u058d\u0557\u0560\u055f\u0580\u0574\u055f\u054f\u0565\u0557\u054a\u0574\u056f\u0589\u0599\u059c\u057c\u059a\u058a\u0582\u0573\u05a4\u0570\u0582\u0591", (byte) 115, 67);
                        encryptedStrings[8] = StringCipherLambda.decrypt("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01e5\u01e3\u01dd\u01b3\u01c4\u01ea\u01c5\u01b7\u01e6\u01b7\u01ca\u01c9\u01dd\u01d0\u01eb\u01e2\u01c3\u01ff\u01d7\u01c2\u01de\u01d5\u01c8\u01f9\u0201\u01df\u01e2\u01ff\u01e4\u0207\u01d1\u01c4\u0201\u01d8\u01d9", (byte) 115, 66);
                        encryptedStrings[9] = StringCipherMu.unscramble("\u0540\u0554\u055b\u0589\u055c\u0568\u056e\u0589\u0561\u0566\u0572\u055d\u0545\u058a\u0585\u0582\u0598\u054e\u0594\u0583\u0588\u0599\u056c\u055c\u0579\u055c\u0574\u056e\u059c\u0585\u058e\u0562\u0564\u0568\u055f\u05a9\u0593\u0580\u0585\u058c\u05a6\u058b\u05a1\u05a9\u05ad\u059e\u05a6\u056e\u05a1\u0598\u05a9\u05ac\u0599\u0584\u0581\u0582", (byte) 115, 67);
                        encryptedStrings[10] = StringCipherNu.unmask("\u055f\u0548\u0579\u0546\u0561\u0555\u0589\u0545\u057f\u0563\u0566\u0549\u054b\u0575\u056e\u0572\u0561\u0552\u0557\u057a\u056e\u0555\u0595\u0596\u0559\u056a\u059d\u059b\u05a0\u057a\u055f\u0598\u0585\u0585\u0584\u057a\u0573\u058c\u05a7\u058a\u0583\u0587\u0579\u0576", (byte) 115, 68);
                        encryptedStrings[11] = StringCipherXi.reveal("\u0589\u0567\u0586\u0584\u056b\u059b\u05ad\u0581\u059b\u058a\u0591\u0584\u0581\u0581\u0580\u0572\u0581\u056f\u05b1\u0593\u0575\u0592\u058c\u05b1\u05c1\u05bb\u059a\u0579\u05a4\u05be\u0595\u0596", (byte) 115, 70);
                        encryptedStrings[12] = StringCipherOmicron.decode("\u01cf\u019e\u01df\u01bb\u01dd\u01d8\u01d4\u01b3\u01bb\u01db\u01e9\u01dc\u01c5\u01da\u01c0\u01a8\u01db\u01cc\u01c4\u01a3\u01b2\u01d1\u01e8\u01cf\u01af\u01ec\u01d0\u01b8\u01e2\u01b3\u01f9\u01eb", (byte) 115, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherPi.deobfuscate("\u0587\u0571\u057d\u057c\u058b\u058d\u056a\u0590\u05a5\u0587\u058a\u0577", (byte) 115, 69);
                        encryptedStrings[1] = StringCipherRho.reveal("\u0572\u057d\u057d\u0565\u0563\u058a\u0588\u0582\u056e\u0592\u058a\u0577", (byte) 115, 70);
                        encryptedStrings[2] = StringCipherSigma.unmask("\u0584\u0565\u0547\u0566\u0559\u055c\u055c\u0586\u0565\u0583\u057c\u054d\u0571\u0582\u0553\u054f\u0562\u0563\u059a\u0578\u059c\u0564\u0561\u0562", (byte) 115, 68);
                        encryptedStrings[3] = StringCipherXi.unscramble("\u0552\u0563\u0554\u0561\u0553\u0574\u056e\u058d\u0557\u0560\u055f\u0580\u0574\u055f\u054f\u0565\u0557\u054a\u0574\u056f\u0589\u058f\u055a\u056d\u056a\u0597\u0571\u0576\u0573\u055c\u0571\u0576\u0575\u05a8\u05aa\u0577\u05a5\u0578\u056b\u0578\u0577\u0589\u0589\u0576", (byte) 115, 67);
                        encryptedStrings[4] = StringCipherTheta.unscramble("\u0552\u0563\u0554\u0561\u0553\u0574\u056e\u058d\u0557\u0560\u055f\u0580\u0574\u055f\u054f\u0565\u0557\u054a\u0574\u056f\u0589\u058e\u058c\u0586\u055c\u056d\u0593\u056e\u0560\u058f\u0560\u0573\u0572\u0586\u0579\u0594\u058b\u056c\u05a8\u0580\u056b\u0587\u057d\u0564\u05b2\u05ad\u0582\u0593\u057f\u05b9\u0581\u05b0\u0572\u0594\u0581\u0582", (byte) 115, 67);
                        encryptedStrings[5] = StringCipherTheta.decode("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01e5\u01e3\u01dd\u01b3\u01c4\u01ea\u01c5\u01b7\u01e6\u01b7\u01ca\u01c9\u01dd\u01d0\u01eb\u01e2\u01c3\u01ff\u01d7\u01c2\u01de\u01d6\u01fe\u01c6\u01df\u0207\u01fe\u01ca\u01cb\u01d8\u020b\u01fc\u01db\u01d8\u01d9", (byte) 115, 65);
                        encryptedStrings[6] = StringCipherTau.decode("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01ec\u01ce\u01af\u01b5\u01ef\u01c4\u01ca\u01d4\u01c9\u01cb\u01f4\u01d7\u01dc\u01e8\u01f5\u01dc\u01ed\u01df\u01da\u0206\u01f2\u01dc\u01cd", (byte) 115, 65);
                        encryptedStrings[7] = StringCipherZeta.reveal("\u0573\u0584\u0575\u0582\u0574\u0595\u058f\u05ae\u0578\u0581\u0580\u05a1\u0595\u0580\u0570\u0586\u0578\u056b\u0595\u0590\u05aa\u05b9\u05aa\u05ae\u0579\u057c\u05a0\u05b3\u05b2\u0594\u05a7\u059c\u057f\u05c8\u0586\u05c1\u059c\u05bc\u05bf\u058a\u05a4\u05a7\u059a\u0597", (byte) 115, 70);
                        encryptedStrings[8] = StringCipherNu.decode("\u01a9\u01ba\u01ab\u01b8\u01aa\u01cb\u01c5\u01e4\u01ae\u01b7\u01b6\u01d7\u01cb\u01b6\u01a6\u01bc\u01ae\u01a1\u01cb\u01c6\u01e0\u01e5\u01e3\u01dd\u01b3\u01c4\u01ea\u01c5\u01b7\u01e6\u01b7\u01ca\u01c9\u01dd\u01d0\u01eb\u01e2\u01c3\u01ff\u01d7\u01c2\u01de\u01d5\u0203\u01c2\u01c2\u01c4\u01e6\u01c5\u01e9\u01ff\u01e8\u0206\u01db\u01d8\u01d9", (byte) 115, 65);
                        encryptedStrings[9] = StringCipherIota.unmask("\u0540\u0554\u055b\u0589\u055c\u0568\u056e\u0589\u0561\u0566\u0572\u055d\u0545\u058a\u0585\u0582\u0598\u054e\u0594\u0583\u0588\u0599\u056c\u055c\u0579\u055c\u0574\u056e\u059c\u0585\u058e\u0562\u0564\u0568\u055f\u05a9\u0593\u0580\u0585\u058c\u05a6\u058b\u059f\u05ad\u057c\u056d\u0572\u05b2\u05b8\u05a4\u0574\u058e\u05ac\u05aa\u0581\u0582", (byte) 115, 68);
                        encryptedStrings[10] = StringCipherRho.deobfuscate("\u0580\u0569\u059a\u0567\u0582\u0576\u05aa\u0566\u05a0\u0584\u0587\u056a\u056c\u0596\u058f\u0593\u0582\u0573\u0578\u059b\u058f\u0576\u05b6\u05b7\u057a\u058b\u05be\u05bc\u05c1\u059b\u0580\u05b9\u05a0\u0591\u05b7\u05c0\u058c\u05ba\u05cf\u05a3\u05c0\u05ab\u0590\u05bc\u058a\u059e\u058c\u05b8\u05a7\u05c3\u05a2\u05d5\u05b2\u05b5\u05a2\u05a3", (byte) 115, 69);
                        encryptedStrings[11] = StringCipherUpsilon.decrypt("\u01bf\u019d\u01bc\u01ba\u01a1\u01d1\u01e3\u01b7\u01d1\u01c0\u01c7\u01ba\u01b7\u01b7\u01b6\u01a8\u01b7\u01a5\u01e7\u01c9\u01ab\u01c0\u01ee\u01b2\u01e7\u01c7\u01e7\u01b7\u01f1\u01da\u01ef\u01f1\u01f3\u01cf\u01de\u01cb\u01db\u01cc\u01f5\u0205\u01dc\u01d5\u01d4\u01cd", (byte) 115, 66);
                        encryptedStrings[12] = StringCipherPhi.decrypt("\u01cf\u019e\u01df\u01bb\u01dd\u01d8\u01d4\u01b3\u01bb\u01db\u01e9\u01dc\u01c5\u01da\u01c0\u01a8\u01db\u01cc\u01c4\u01a3\u01b2\u01ce\u01df\u01ac\u01eb\u01cc\u01d8\u01ef\u01f1\u01cf\u01ef\u01b7", (byte) 115, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherXi.deobfuscate("\u0579\u058a\u0577\u0577\u05aa\u05a1\u057c\u0567\u0588\u0585\u0584\u0591\u056f\u05a6\u058f\u058e\u05aa\u05b1\u057a\u056d\u05a8\u05ab\u0582\u0583", (byte) 115, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherChi.decode("\u01d4\u01c8\u01a8\u019d\u019e\u01df\u01dd\u01c4\u01b5\u01c0\u01b1\u01b6\u01bc\u01c5\u01cc\u01c4\u01bf\u01be\u01f0\u01eb\u01b0\u01e9\u01c2\u01c4\u01e8\u01b3\u01ef\u01f6\u01c5\u01cf\u01ef\u01ba", (byte) 115, 65);
                        break;
                }
                index++;
            }
        } catch (Throwable t) {
            // The original Throwable is rethrown unwrapped, so a checked crypto exception escapes
            // the static initializer and class initialization fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the plaintext for a slot, decrypting it only on the first request. The key is
     * randomizer XOR 7 XOR the shared constant, split into eight big-endian bytes for DES. The
     * Base64-decoded slot is decrypted and read as UTF-8. Later calls return the cached string and
     * ignore randomizer, so a slot's key only matters the first time. index must be below 13 to
     * stay inside both tables.
     */
    private static String a(int index, long randomizer) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long finalKey = randomizer ^ 7L ^ 0x1b47330cdc8bcd32L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // Only failures in getting the cipher or the key factory are wrapped in
            // RuntimeException; key, spec, padding and block-size errors below leave through the
            // checked throws clause.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), 69, (byte) (45 + 38), (byte) (6 + 41), (byte) (23 + 44), (byte) (9 + 57), (byte) (11 + 56), (byte) (4 + 43), (byte) (46 + 34), (byte) (35 + 40), (byte) (36 + 31), (byte) (4 + 79), (byte) (23 + 30), (byte) (4 + 76), (byte) (14 + 83), (byte) (60 + 40), (byte) (31 + 69), 105, (byte) (46 + 64), (byte) (27 + 76)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherDelta.unscramble("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u083a\u0858\u086b\u086b\u0850\u0873\u0854\u0856\u0871\u0872\u086e\u086b\u086c\u086f\u087d", (byte) 74, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (finalKey << i * 8 >>> 56);
                i++;
            }
            KeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The cache is written only after every step succeeds, so a slot that fails is tried
            // again on the next request.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public static String replacePatternsA(String text) {
        // offsetA is 0, so this always uses normalPattern.
        return replacePatternMatches(text, offsetA != 0);
    }

    /**
     * Uppercases the first char that is neither a space nor part of a code sequence, and leaves
     * every other char untouched. Null or empty input is returned as is, and input with no such
     * char comes back unchanged.
     */
    public static String capitalizeFirst(String input) {
        if (input != null && !input.isEmpty()) {
            char[] array = input.toCharArray();
            scan:
            for (int i = startBD; i < array.length; i++) {
                switch (array[i]) {
                    case ' ':
                        break;
                    case '#': {
                        // offsetBM is 7 and limitBN is 1, so a '#' needs at least seven chars
                        // after it. A shorter tail only leaves the switch, and scanning continues
                        // at the next char.
                        int end = i + offsetBM;
                        if (array.length < end + limitBN) {
                            break;
                        }
                        // offsetBO is 1, so j covers the six chars after '#'. The first one
                        // missing from the slot 6 set is uppercased, and that ends the scan.
                        for (int j = i + offsetBO; j < end; j++) {
                            if (stringSite10(codeBP, keyBQ).indexOf(array[j]) == noMatchBR) {
                                array[j] = Character.toUpperCase(array[j]);
                                break scan;
                            }
                        }
                        // With the loop increment this moves past all six chars, for example from
                        // 3 to 10.
                        i += 6;
                        break;
                    }
                    case '&':
                    case '\u00a7': {
                        // offsetBE is 2, so a trailing '&' or section sign with nothing after it
                        // is passed over.
                        if (array.length < i + offsetBE) {
                            break;
                        }
                        // codeBF and offsetBL are both 1, so formatChar is the char right after
                        // the prefix, and it is also the char capitalized below.
                        char formatChar = array[i + codeBF];
                        // break only leaves the switch, so the next pass examines formatChar
                        // itself at i + 1.
                        if (formatChar == codeBG) break;
                        // maskBI is -1, so the mask keeps offsetBH, which rotates to 5, and the
                        // slot 5 set is read; noMatchBK is -1, so any char found in the set skips
                        // the pair.
                        if (stringSite11(offsetBH & maskBI, keyBJ).indexOf(formatChar) > noMatchBK) {
                            // Combined with the loop increment, this jumps two chars, past both
                            // the prefix and formatChar.
                            ++i;
                            break;
                        }
                        // A formatChar outside the set counts as visible text, so it is
                        // capitalized and the scan stops.
                        array[i + offsetBL] = Character.toUpperCase(formatChar);
                        break scan;
                    }
                    default:
                        array[i] = Character.toUpperCase(array[i]);
                        break scan;
                }
            }
            return new String(array);
        }
        return input;
    }

    /**
     * flag picks rightPattern over leftPattern. sizeG rotates to 1, so the replacement is the slot
     * 1 string, and replaceAll treats $ and backslash in it specially.
     */
    public static String replaceWithPattern(String text, boolean flag) {
        if (text != null && !text.isEmpty()) {
            Pattern pattern = flag ? rightPattern : leftPattern;
            return pattern.matcher(text).replaceAll(stringSite12(sizeG, keyH ^ keyI));
        }
        return text;
    }

    public static String replacePatternsB(String text) {
        // Because offsetA and flagF are both 0, this applies normalPattern first and then
        // leftPattern.
        return replaceCodesB(replacePatternsA(text));
    }

    public static String replacePatternsC(String text, boolean flag) {
        // One flag drives both passes: altPattern or normalPattern first, then rightPattern or
        // leftPattern on that result.
        return replaceWithPattern(replacePatternMatches(text, flag), flag);
    }

    public static String replaceCodesE(String text) {
        // flagP and flagQ are both 1, so both branches of replaceCodes are active.
        return replaceCodes(text, (char) codeN, (char) codeO, flagP != 0, flagQ != 0);
    }

    /**
     * The cast to T is erased, so the throwable leaves as is with no throws clause needed. Callers
     * write throw sneakyThrow(t) because the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links on first use. Cell 0 records either the call site built by running c or the
     * LinkageError raised while linking, and the compare-and-set in keep makes concurrent first
     * callers share one result. Later calls rethrow a stored error instead of linking again.
     * invokeExact needs exactly the (int, long) String type that siteType gives, and pass rethrows
     * whatever the target throws, including a's checked exceptions.
     */
    private static String stringSite0(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves c once into cell 1 using the Lookup, String, MethodType to Object shape. A
     * ReflectiveOperationException is converted by failure into a LinkageError and stored, so each
     * later stringSite that still needs linking fails with that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TextTransformer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameter list exactly, or findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Also passed to c as the requested type, and CallSiteCache.site compares the site target
     * against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like stringSite0 in cell 2 and reads slot 8. stringSite2 through stringSite12 use
     * cells 3 through 13, one each, because cell 1 belongs to the bootstrap handle.
     */
    private static String stringSite1(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 3, called with slot 9, the normalPattern source.
     */
    private static String stringSite2(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 4, called with slot 10, the altPattern source.
     */
    private static String stringSite3(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 5, called with slot 11, the leftPattern source.
     */
    private static String stringSite4(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6, called with slot 12, the rightPattern source.
     */
    private static String stringSite5(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Its site name matches stringSite0's, but c uses the name only in its error message and the
     * cells differ, so the two sites stay separate.
     */
    private static String stringSite6(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 8, reached from lowerCaseGroups with slot 2 for the prefix of each match.
     */
    private static String stringSite7(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 9, reached from replaceCodes with slot 3 for the set each of the six run chars must
     * belong to.
     */
    private static String stringSite8(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 10, reached from replaceCodes with slot 4 for the set that enables the advanced swap.
     */
    private static String stringSite9(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 11, reached from capitalizeFirst with slot 6 for the set of chars skipped after '#'.
     */
    private static String stringSite10(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 12, reached from capitalizeFirst with slot 5 for the set of chars skipped after '&' or
     * the section sign.
     */
    private static String stringSite11(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 13, reached from replaceWithPattern with slot 1 for its replacement.
     */
    private static String stringSite12(int code, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Records one linking outcome: value holds the linked object, or error holds the LinkageError
     * that prevented linking.
     */
    private static final class CallSiteCache {
        /**
         * Fourteen cells: 0 and 2 to 13 for the stringSite methods, and 1 for the bootstrap
         * handle.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells;

        static {
            cells = new AtomicReferenceArray<>(14);
        }

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Only the first outcome stored for an index is kept. A caller whose compare-and-set
            // loses discards its own object and receives the winner's cell.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, while anything else,
         * including the cast and type exceptions thrown here and c's RuntimeException, is wrapped
         * in BootstrapMethodError so the stringSite LinkageError handler records it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their matching Error types,
         * anything else becomes IncompatibleClassChangeError, and the original exception or its
         * cause is attached as the cause.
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
         * Rethrows the target's throwable untouched through the erased cast, so stringSite methods
         * need no throws clause for it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}

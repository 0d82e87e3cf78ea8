/*
 * Turns byte counts into a scaled number followed by a unit name, and joins the text pieces of a
 * DurationFormatter in several orders. Its separator, unit, pattern and locale text is not written
 * as literals. The static initializer first fills encryptedStrings through initStrings. Each piece
 * is then fetched by a linkString method, which binds a MutableCallSite through bootstrap to the
 * static decrypting method a and calls it with a slot index and a key. Method a builds eight DES
 * key bytes from the key, decrypts the Base64 text of that slot and caches the result in
 * decryptedStrings; bound sites and linkage failures are kept per index in CallSiteCache.cells.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SizeFormatter
{

    /**
     * Character set name, read from the slot reached through linkString0 with charsetKey ^
     * charsetMask as its key.
     */
    private static final String CHARSET_NAME;
    /**
     * Unit suffixes indexed by how many times 1024 divides into a size; its length, five from
     * unitNameCount, also sets the length of POWERS.
     */
    private static final String[] UNIT_NAMES;
    /**
     * log10 of logBase; dividing a log10 by it gives a logarithm to base logBase, about 3.0103 for
     * the 1024 set in the static block.
     */
    private static final double logStep;
    /**
     * POWERS[i] holds powerBase to the power i, e.g. POWERS[2] = 1024 * 1024 = 1048576, so
     * formatBytes divides by a table entry instead of calling Math.pow on each call.
     */
    private static final double[] POWERS;
    /**
     * Number pattern from the slot reached through linkString1; formatBytes renders the scaled
     * size with it.
     */
    private static final DecimalFormat sizeFormat;
    /**
     * Built from two decrypted slots, language and country; createSizeValue uses it in place of
     * the default locale when shorted is true.
     */
    private static final Locale LOCALE;
    /**
     * initStrings XORs this seed with 0x91aeb7496f3afea9L to get its DES key; a XORs each caller
     * key with 36 and then with the same constant.
     */
    private static long cipherKeySeed;
    /**
     * Base of the POWERS table; it gets the same value as logBase, so the digit count and the
     * divisor use one scale.
     */
    private static double powerBase;
    private static double logBase;
    /**
     * Rotating 0 by any distance stays 0, so formatBytes asks for slot 0 when the size is zero or
     * less.
     */
    private static int startIndex = 0 >>> 22 | 0 << -22;
    /**
     * First exponent filled into POWERS; the static block sets it to 0, so POWERS[0] is 1.
     */
    private static int startOffset;
    /**
     * Integer.reverse of the sign bit gives 1, the slot formatBytes requests for the text between
     * number and unit.
     */
    private static int emptyArrayLength;
    /**
     * Plain text per slot, filled lazily by a; a null entry means the slot has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text per slot, written once by initStrings and read by a on each first
     * decryption.
     */
    private static String[] encryptedStrings;
    /**
     * Key and mask pairs: callers pass key ^ mask, or the key alone where no mask exists, as the
     * long argument of a linkString method, which hands it on to a.
     */
    private static long emptySizeKey;
    private static long emptySizeMask;
    private static long unitSeparatorKey;
    private static int shortedFirstIndex;
    private static long shortedFirstKey;
    private static long shortedFirstMask;
    private static int shortedSecondIndex;
    private static long shortedSecondKey;
    private static long shortedSecondMask;
    private static int shortedThirdIndex;
    private static long shortedThirdKey;
    private static long shortedThirdMask;
    private static int shortedFourthIndex;
    private static long shortedFourthKey;
    private static int shortedFifthIndex;
    private static long shortedFifthKey;
    private static long shortedFifthMask;
    private static int defaultFirstIndex;
    private static long defaultFirstKey;
    private static long defaultFirstMask;
    private static int defaultSecondIndex;
    private static long defaultSecondKey;
    private static long defaultSecondMask;
    private static int defaultThirdIndex;
    /**
     * Every int mask here comes out as -1, from Integer.reverse(-1) or a rotation of -1, so ANDing
     * an index with it leaves the index unchanged.
     */
    private static int defaultThirdIndexMask;
    private static long defaultThirdKey;
    private static int defaultFourthIndex;
    private static int defaultFourthIndexMask;
    private static long defaultFourthKey;
    private static int defaultFifthIndex;
    private static long defaultFifthKey;
    private static int compactShortedFirstIndex;
    private static int compactShortedFirstIndexMask;
    private static long compactShortedFirstKey;
    private static int compactShortedSecondIndex;
    private static int compactShortedSecondIndexMask;
    private static long compactShortedSecondKey;
    private static int compactDefaultFirstIndex;
    private static long compactDefaultFirstKey;
    private static long compactDefaultFirstMask;
    private static int compactDefaultSecondIndex;
    private static long compactDefaultSecondKey;
    private static long compactDefaultSecondMask;
    private static int fullFirstIndex;
    private static long fullFirstKey;
    private static long fullFirstMask;
    private static int fullSecondIndex;
    private static int fullSecondIndexMask;
    private static long fullSecondKey;
    /**
     * Both table lengths evaluate to 27 in the static block, matching slots 0 to 26 that
     * initStrings writes.
     */
    private static int decryptedStringsLength;
    private static int encryptedStringsLength;
    private static int charsetIndex;
    private static long charsetKey;
    private static long charsetMask;
    private static int formatPatternIndex;
    private static int formatPatternIndexMask;
    private static long formatPatternKey;
    /**
     * The five slot fields after this one evaluate to 0, 1, 2, 3 and 4, so every entry of the unit
     * name array is assigned exactly once.
     */
    private static int unitNameCount;
    private static int firstUnitSlot;
    private static int firstUnitIndex;
    private static long firstUnitKey;
    private static long firstUnitMask;
    private static int secondUnitSlot;
    private static int secondUnitIndex;
    private static long secondUnitKey;
    private static long secondUnitMask;
    private static int thirdUnitSlot;
    private static int thirdUnitIndex;
    private static long thirdUnitKey;
    private static long thirdUnitMask;
    private static int fourthUnitSlot;
    private static int fourthUnitIndex;
    private static long fourthUnitKey;
    private static long fourthUnitMask;
    private static int fifthUnitSlot;
    private static int fifthUnitIndex;
    private static long fifthUnitKey;
    private static long fifthUnitMask;
    private static int languageIndex;
    private static long languageKey;
    private static long languageMask;
    private static int countryIndex;
    private static long countryKey;
    private static long countryMask;

    /**
     * Runs once at class load in a fixed order: integer and long constants first, then both string
     * tables and initStrings, then the values that need decrypted text, and POWERS last because
     * its length comes from UNIT_NAMES.
     */
    static
    {
        // Long.reverse and Integer.reverse only permute bits; the XOR of each key with its mask is
        // done where a linkString method is called.
        emptySizeKey = Long.reverse(-2667981891269739485L);
        emptySizeMask = Long.reverse(2594073385365405696L);
        emptyArrayLength = Integer.reverse(-2147483648);
        unitSeparatorKey = Long.reverse(-73908505904333789L);
        // x >>> n | x << -n rotates x right by n mod 32: 524288 is 2^19 and 146 mod 32 is 18, so
        // the index is 2^1 = 2.
        shortedFirstIndex = 524288 >>> 146 | 524288 << -146;
        shortedFirstKey = Long.reverse(-2667981891269739485L);
        shortedFirstMask = Long.reverse(2594073385365405696L);
        shortedSecondIndex = Integer.reverse(-1073741824);
        shortedSecondKey = Long.reverse(-2667981891269739485L);
        shortedSecondMask = Long.reverse(2594073385365405696L);
        shortedThirdIndex = Integer.reverse(536870912);
        shortedThirdKey = Long.reverse(-2667981891269739485L);
        shortedThirdMask = Long.reverse(2594073385365405696L);
        // ~3 + 1 equals -3, so this is the same right rotation written another way: 40 rotated
        // right by 3 gives 5.
        shortedFourthIndex = 40 >>> 3 | 40 << ~3 + 1;
        shortedFourthKey = Long.reverse(-73908505904333789L);
        // A shift distance of 32 is 0 mod 32 and & ~0 keeps every bit, so the index is simply 6.
        shortedFifthIndex = (6 >>> 32 | 6 << -32) & ~0;
        shortedFifthKey = Long.reverse(-2667981891269739485L);
        shortedFifthMask = Long.reverse(2594073385365405696L);
        defaultFirstIndex = (114688 >>> 142 | 114688 << -142) & ~0;
        defaultFirstKey = Long.reverse(-2667981891269739485L);
        defaultFirstMask = Long.reverse(2594073385365405696L);
        defaultSecondIndex = (33554432 >>> 214 | 33554432 << ~214 + 1) & ~0;
        defaultSecondKey = Long.reverse(-2667981891269739485L);
        defaultSecondMask = Long.reverse(2594073385365405696L);
        defaultThirdIndex = 9437184 >>> 52 | 9437184 << ~52 + 1;
        // Integer.reverse(-1) is -1, which format ANDs with defaultThirdIndex without changing it.
        defaultThirdIndexMask = Integer.reverse(-1);
        defaultThirdKey = Long.reverse(-73908505904333789L);
        defaultFourthIndex = 5120 >>> 137 | 5120 << -137;
        defaultFourthIndexMask = Integer.reverse(-1);
        defaultFourthKey = Long.reverse(-73908505904333789L);
        defaultFifthIndex = Integer.reverse(-805306368);
        defaultFifthKey = Long.reverse(-73908505904333789L);
        compactShortedFirstIndex = Integer.reverse(805306368);
        compactShortedFirstIndexMask = -1 >>> 226 | -1 << -226;
        compactShortedFirstKey = Long.reverse(-73908505904333789L);
        compactShortedSecondIndex = (1073741827 >>> 158 | 1073741827 << ~158 + 1) & ~0;
        compactShortedSecondIndexMask = (-1 >>> 217 | -1 << -217) & ~0;
        compactShortedSecondKey = Long.reverse(-73908505904333789L);
        compactDefaultFirstIndex = Integer.reverse(1879048192);
        compactDefaultFirstKey = Long.reverse(-2667981891269739485L);
        compactDefaultFirstMask = Long.reverse(2594073385365405696L);
        compactDefaultSecondIndex = Integer.reverse(-268435456);
        compactDefaultSecondKey = Long.reverse(-2667981891269739485L);
        compactDefaultSecondMask = Long.reverse(2594073385365405696L);
        fullFirstIndex = Integer.reverse(134217728);
        fullFirstKey = Long.reverse(-2667981891269739485L);
        fullFirstMask = Long.reverse(2594073385365405696L);
        fullSecondIndex = Integer.reverse(-2013265920);
        fullSecondIndexMask = -1 >>> 111 | -1 << -111;
        fullSecondKey = Long.reverse(-73908505904333789L);
        // 14155776 is 27 << 19 and ~211 + 1 is -211, a right rotation by 211 mod 32 = 19, giving
        // 27; the next line rotates 54 right by 1, also giving 27.
        decryptedStringsLength = 14155776 >>> 211 | 14155776 << ~211 + 1;
        encryptedStringsLength = (54 >>> 33 | 54 << -33) & ~0;
        charsetIndex = 1073741826 >>> 61 | 1073741826 << ~61 + 1;
        charsetKey = Long.reverse(-2667981891269739485L);
        charsetMask = Long.reverse(2594073385365405696L);
        formatPatternIndex = Integer.reverse(-939524096);
        formatPatternIndexMask = Integer.reverse(-1);
        formatPatternKey = Long.reverse(-73908505904333789L);
        // -1610612736 has bits 31 and 29 set; reversed they become bits 0 and 2, so the unit name
        // array gets five entries.
        unitNameCount = Integer.reverse(-1610612736);
        // 0 stays 0 after rotation; the other slots come from reversals and rotations of single
        // bits, e.g. 786432 is 3 << 18 rotated right by 146 mod 32 = 18, giving 3.
        firstUnitSlot = (0 >>> 117 | 0 << -117) & ~0;
        firstUnitIndex = 80 >>> 130 | 80 << ~130 + 1;
        firstUnitKey = Long.reverse(-2667981891269739485L);
        firstUnitMask = Long.reverse(2594073385365405696L);
        secondUnitSlot = Integer.reverse(-2147483648);
        secondUnitIndex = (44040192 >>> 181 | 44040192 << ~181 + 1) & ~0;
        secondUnitKey = Long.reverse(-2667981891269739485L);
        secondUnitMask = Long.reverse(2594073385365405696L);
        thirdUnitSlot = Integer.reverse(1073741824);
        thirdUnitIndex = (1610612737 >>> 60 | 1610612737 << -60) & ~0;
        thirdUnitKey = Long.reverse(-2667981891269739485L);
        thirdUnitMask = Long.reverse(2594073385365405696L);
        fourthUnitSlot = (786432 >>> 146 | 786432 << -146) & ~0;
        fourthUnitIndex = (1879048193 >>> 60 | 1879048193 << ~60 + 1) & ~0;
        fourthUnitKey = Long.reverse(-2667981891269739485L);
        fourthUnitMask = Long.reverse(2594073385365405696L);
        fifthUnitSlot = (1048576 >>> 114 | 1048576 << -114) & ~0;
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(-2667981891269739485L);
        fifthUnitMask = Long.reverse(2594073385365405696L);
        // Long.reverse(2306) moves bits 1, 8 and 11 to bits 62, 55 and 52, a double with exponent
        // 1033 - 1023 = 10 and no fraction, so logBase is 1024.0; powerBase below gets the same
        // value.
        logBase = Double.longBitsToDouble(Long.reverse(2306));
        languageIndex = (3200 >>> 199 | 3200 << -199) & ~0;
        languageKey = Long.reverse(-2667981891269739485L);
        languageMask = Long.reverse(2594073385365405696L);
        countryIndex = Integer.reverse(1476395008);
        countryKey = Long.reverse(-2667981891269739485L);
        countryMask = Long.reverse(2594073385365405696L);
        startOffset = (0 >>> 60 | 0 << ~60 + 1) & ~0;
        powerBase = Double.longBitsToDouble(Long.reverse(2306));
        // Both tables must exist before initStrings writes encryptedStrings and before any
        // linkString call reaches a, which reads both.
        decryptedStrings = new String[decryptedStringsLength];
        encryptedStrings = new String[encryptedStringsLength];
        initStrings();

        // First call that links a site: linkString0 binds cell 0 and decrypts slot charsetIndex
        // with the combined key.
        CHARSET_NAME = linkString0(charsetIndex, charsetKey ^ charsetMask);
        sizeFormat = new DecimalFormat(linkString1(formatPatternIndex & formatPatternIndexMask, formatPatternKey));

        // Entries are placed by slot field rather than in order; all five are set before the array
        // is published as UNIT_NAMES.
        String[] names = new String[unitNameCount];
        names[firstUnitSlot] = linkString2(firstUnitIndex, firstUnitKey ^ firstUnitMask);
        names[secondUnitSlot] = linkString3(secondUnitIndex, secondUnitKey ^ secondUnitMask);
        names[thirdUnitSlot] = linkString4(thirdUnitIndex, thirdUnitKey ^ thirdUnitMask);
        names[fourthUnitSlot] = linkString5(fourthUnitIndex, fourthUnitKey ^ fourthUnitMask);
        names[fifthUnitSlot] = linkString6(fifthUnitIndex, fifthUnitKey ^ fifthUnitMask);
        UNIT_NAMES = names;

        // Needs logBase from above; for 1024 this is about 3.0103.
        logStep = Math.log10(logBase);
        LOCALE = new Locale(linkString7(languageIndex, languageKey ^ languageMask), linkString8(countryIndex, countryKey ^ countryMask));
        // The loop from startOffset fills 1, 1024, 1048576 and so on, one power per unit name.
        POWERS = new double[UNIT_NAMES.length];
        for (int i = startOffset; i < POWERS.length; i++) {
            POWERS[i] = Math.pow(powerBase, i);
        }
    }

    public static String format(DurationFormatter durationFormatter, boolean shorted) {
        // Joins six DurationFormatter getters with five separator slots; the shorted and default
        // orders differ only in their first two pieces (getTimeShort before getDateTime when
        // shorted, after it otherwise), and each branch uses its own separator slots and keys.
        return shorted ? durationFormatter.getTimeShort() + linkString9(shortedFirstIndex, shortedFirstKey ^ shortedFirstMask) + durationFormatter.getDateTime() + linkString10(shortedSecondIndex, shortedSecondKey ^ shortedSecondMask) + durationFormatter.getWeekday() + linkString11(shortedThirdIndex, shortedThirdKey ^ shortedThirdMask) + durationFormatter.getTimeLong() + linkString12(shortedFourthIndex, shortedFourthKey) + durationFormatter.getDateShort() + linkString13(shortedFifthIndex, shortedFifthKey ^ shortedFifthMask) + durationFormatter.getDateLong()
                : durationFormatter.getDateTime() + linkString14(defaultFirstIndex, defaultFirstKey ^ defaultFirstMask) + durationFormatter.getTimeShort() + linkString15(defaultSecondIndex, defaultSecondKey ^ defaultSecondMask) + durationFormatter.getWeekday() + linkString16(defaultThirdIndex & defaultThirdIndexMask, defaultThirdKey) + durationFormatter.getTimeLong() + linkString17(defaultFourthIndex & defaultFourthIndexMask, defaultFourthKey) + durationFormatter.getDateShort() + linkString18(defaultFifthIndex, defaultFifthKey) + durationFormatter.getDateLong();
    }

    /**
     * Produces the call site for every linkString method: it finds a static method of this class,
     * adapts its handle to the requested type with asType and wraps it in a MutableCallSite. The
     * name argument is used only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lo, String name, MethodType type) {
        try {
            return new MutableCallSite(lo.findStatic(SizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.reveal("", (byte) 33, 70), SizeFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure leaves as RuntimeException naming the site name and
            // type; CallSiteCache.site then wraps it in BootstrapMethodError, since it is not an
            // Error.
            throw new RuntimeException(StringDecoderL.unscramble("", (byte) 33, 67) + name + StringDecoderG.decipher("", (byte) 33, 66) + type.toString(), e);
        }
    }

    // Derives the cipher key from the seed, then fills the table of encrypted strings.
    @SuppressWarnings("all")
    private static void initStrings() {
        try {
            // Because a XORs caller keys with 36 before the shared constant, a caller key equal to
            // this seed ^ 36 would give a the same DES key as this method derives.
            cipherKeySeed = -4306411015820107941L;
            long key = cipherKeySeed ^ 0x91aeb7496f3afea9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian: shifting left by i * 8 and then right by 56 picks
            // the i-th byte from the top, so 0x0102030405060708 becomes the bytes 01, 02 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Prepared for decryption with an eight-byte IV of zeros, the same IV a uses.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count at 1 the loop runs step 0, which fills slots 0 through 26 of the 27-slot
            // table.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                    {
                        // Each slot receives the string returned by a helper call; slot n holds
                        // the Base64 text that a later decrypts for index n.
                        encryptedStrings[0] = LiteralDecoderNine.decipher("", (byte) 27, 66);
                        encryptedStrings[1] = MessageTextQ.decipher("", (byte) 27, 66);
                        encryptedStrings[2] = StringDecoderG.unscramble("", (byte) 27, 67);
                        encryptedStrings[3] = MessageTextK.unmask("", (byte) 27, 68);
                        encryptedStrings[4] = MessageTextX.unscramble("", (byte) 27, 67);
                        encryptedStrings[5] = StringDecoderH.unscramble("", (byte) 27, 67);
                        encryptedStrings[6] = CipherDecoder.reveal("", (byte) 27, 70);
                        encryptedStrings[7] = MessageTextL.reveal("", (byte) 27, 70);
                        encryptedStrings[8] = LiteralDecoderSeven.unscramble("", (byte) 27, 67);
                        encryptedStrings[9] = ErrorDecoder.restore("", (byte) 27, 69);
                        encryptedStrings[10] = StringDecoderC.unscramble("", (byte) 27, 67);
                        encryptedStrings[11] = MessageTextG.unmask("", (byte) 27, 68);
                        encryptedStrings[12] = StringDecoderD.decode("", (byte) 27, 65);
                        encryptedStrings[13] = MessageTextL.unscramble("", (byte) 27, 67);
                        encryptedStrings[14] = MessageTextX.restore("", (byte) 27, 69);
                        encryptedStrings[15] = LiteralDecoderOne.unmask("", (byte) 27, 68);
                        encryptedStrings[16] = MessageTextK.unscramble("", (byte) 27, 67);
                        encryptedStrings[17] = MessageTextQ.reveal("", (byte) 27, 70);
                        encryptedStrings[18] = MessageTextG.reveal("", (byte) 27, 70);
                        encryptedStrings[19] = MessageTextX.decode("", (byte) 27, 65);
                        encryptedStrings[20] = DescriptorDecoder.decipher("", (byte) 27, 66);
                        encryptedStrings[21] = ErrorMessageDecoder.unscramble("", (byte) 27, 67);
                        encryptedStrings[22] = MessageDecoder.reveal("", (byte) 27, 70);
                        encryptedStrings[23] = ErrorMessages.decipher("", (byte) 27, 66);
                        encryptedStrings[24] = StringDecoderL.reveal("", (byte) 27, 70);
                        encryptedStrings[25] = LiteralDecoderNine.unmask("", (byte) 27, 68);
                        encryptedStrings[26] = CipherDecoder.unscramble("", (byte) 27, 67);

                        break;
                    }
                    case 1:
                    {
                        encryptedStrings[0] = ChannelDecoder.decipher("", (byte) 27, 66);
                        encryptedStrings[1] = StringDecoderJ.decipher("", (byte) 27, 66);
                        encryptedStrings[2] = LiteralDecoderNine.restore("", (byte) 27, 69);
                        encryptedStrings[3] = CipherDecoder.restore("", (byte) 27, 69);
                        encryptedStrings[4] = StringDecoderD.unscramble("", (byte) 27, 67);
                        encryptedStrings[5] = MessageTextD.restore("", (byte) 27, 69);
                        encryptedStrings[6] = MessageTextG.unscramble("", (byte) 27, 67);
                        encryptedStrings[7] = LiteralDecoderOne.restore("", (byte) 27, 69);
                        encryptedStrings[8] = LiteralDecoderNine.reveal("", (byte) 27, 70);
                        encryptedStrings[9] = StringDecoderD.reveal("", (byte) 27, 70);
                        encryptedStrings[10] = DescriptorDecoder.unscramble("", (byte) 27, 67);
                        encryptedStrings[11] = MessageTextQ.restore("", (byte) 27, 69);
                        encryptedStrings[12] = MessageTextK.unmask("", (byte) 27, 68);
                        encryptedStrings[13] = StringDecoderD2.unscramble("", (byte) 27, 67);
                        encryptedStrings[14] = LiteralDecoderNine.reveal("", (byte) 27, 70);
                        encryptedStrings[15] = MessageTextQ.unscramble("", (byte) 27, 67);
                        encryptedStrings[16] = ChannelDecoder.decipher("", (byte) 27, 66);
                        encryptedStrings[17] = MessageTextQ.unscramble("", (byte) 27, 67);
                        encryptedStrings[18] = CipherDecoder.restore("", (byte) 27, 69);
                        encryptedStrings[19] = MessageTextG.unmask("", (byte) 27, 68);
                        encryptedStrings[20] = LiteralDecoderTwo.restore("", (byte) 27, 69);
                        encryptedStrings[21] = CipherDecoder.restore("", (byte) 27, 69);
                        encryptedStrings[22] = MessageTextD.unmask("", (byte) 27, 68);
                        encryptedStrings[23] = ErrorDecoder2.unmask("", (byte) 27, 68);
                        encryptedStrings[24] = LabelDecoder.unscramble("", (byte) 27, 67);
                        encryptedStrings[25] = LiteralDecoderSeven.unmask("", (byte) 27, 68);
                        encryptedStrings[26] = LiteralDecoderFive.decode("", (byte) 27, 65);

                        break;
                    }
                    case 2:
                    {
                        encryptedStrings[0] = LiteralDecoderTwo.unmask("", (byte) 27, 68);

                        break;
                    }
                    case 4:
                    {
                        encryptedStrings[0] = LiteralDecoderSeven.reveal("", (byte) 27, 70);

                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged, so the static
            // initializer fails with it and the class does not finish loading.
            throw rethrow(thrown);
        }
    }

    public static String formatBytes(long sizeInBytes) {
        // Zero and negative sizes skip the logarithm, which would be negative infinity or NaN, and
        // return the text of slot startIndex.
        if (sizeInBytes <= 0L) {
            return linkString19(startIndex, emptySizeKey ^ emptySizeMask);
        } else {
            // Integer part of the base-1024 logarithm: for 1536 bytes, log10(1536) ≈ 3.186 divided
            // by 3.0103 ≈ 1.058 gives 1. The result indexes both POWERS and UNIT_NAMES, so it must
            // stay below their length of 5, i.e. sizes under 1024^5.
            int digitGroups = (int) (Math.log10(sizeInBytes) / logStep);
            // For 1536 bytes this is 1536 / POWERS[1] = 1536 / 1024 = 1.5, which sizeFormat
            // renders before the separator slot and UNIT_NAMES[1].
            double scaledSize = sizeInBytes / POWERS[digitGroups];
            return sizeFormat.format(scaledSize) + linkString20(emptyArrayLength, unitSeparatorKey) + UNIT_NAMES[digitGroups];
        }
    }

    public static String describeCompact(DurationFormatter durationFormatter, boolean shorted) {
        // Same swap rule as format over its first three pieces only: getTimeShort, getDateTime,
        // getWeekday when shorted, getDateTime first otherwise; each branch has two separator
        // slots of its own.
        return shorted ? durationFormatter.getTimeShort() + linkString21(compactShortedFirstIndex & compactShortedFirstIndexMask, compactShortedFirstKey) + durationFormatter.getDateTime() + linkString22(compactShortedSecondIndex & compactShortedSecondIndexMask, compactShortedSecondKey) + durationFormatter.getWeekday() : durationFormatter.getDateTime() + linkString23(compactDefaultFirstIndex, compactDefaultFirstKey ^ compactDefaultFirstMask) + durationFormatter.getTimeShort() + linkString24(compactDefaultSecondIndex, compactDefaultSecondKey ^ compactDefaultSecondMask) + durationFormatter.getWeekday();
    }

    // Looked up by name from bootstrap; decrypts the string of the given slot once and caches it.
    private static String a(int n, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller key is XORed with 36 and then with the constant initStrings also uses, and
        // the result becomes the DES key.
        seed = (seed ^ 36) ^ 0x91aeb7496f3afea9L;
        // Decrypts only on the first request for slot n; later calls return the cached text,
        // whatever key they pass.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                // Cipher and key factory are obtained fresh for each first-time decryption; a
                // failure here becomes a RuntimeException without the original as its cause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.reveal("", (byte) 51, 70));
            }

            // Same big-endian split as in initStrings: byte i is bits 63 - 8i down to 56 - 8i of
            // the key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The slot text is Base64-decoded before decryption; if decoding or doFinal throws,
            // the slot stays null and the next call for it tries again.
            byte[] result = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n]));

            // Decrypted bytes are read as UTF-8 and cached for every later call with this index.
            decryptedStrings[n] = new String(result, StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    public static String formatValue(long sizeInBytes, boolean shorted) {
        // The same flag is used twice: createSizeValue picks the locale with it and format picks
        // the piece order with it.
        return format(createSizeValue(sizeInBytes, shorted), shorted);
    }

    public static DurationFormatter createSizeValue(long sizeInBytes, boolean shorted) {
        // LOCALE is fixed at class load, while Locale.getDefault() is read on each call, so a
        // change of the default locale affects later non-shorted values.
        return new DurationFormatter(sizeInBytes, shorted ? LOCALE : Locale.getDefault());
    }

    public static String describeFull(DurationFormatter durationFormatter) {
        // Joins the last three pieces of format's order, getTimeLong, getDateShort and
        // getDateLong, with two separator slots; unlike format it has no shorted variant.
        return durationFormatter.getTimeLong() + linkString25(fullFirstIndex, fullFirstKey ^ fullFirstMask) + durationFormatter.getDateShort() + linkString26(fullSecondIndex & fullSecondIndexMask, fullSecondKey) + durationFormatter.getDateLong();
    }

    /**
     * T is inferred as RuntimeException where the call is made, so any Throwable, checked ones
     * included, is thrown unchanged without being declared; the return type only lets callers
     * write throw rethrow(thrown).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each linkString method binds its own call site through the bootstrap on first use and caches it.
    private static String linkString0(int p0, long p1) {
        // Cell 0 holds this method's call site; a null cell means the site has not been linked
        // yet.
        CallSiteCache i = CallSiteCache.cells.get(0);
        if (i == null) {
            try {
                // Links with type (int, long) -> String from siteType1; site checks that the
                // target has exactly this type, so the invokeExact below needs no conversion.
                i = CallSiteCache.keep(0, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored in the cell as well, so later calls throw the same
                // error instead of linking again.
                i = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires an exact match with (int, long) -> String, which the int and
            // long parameters and the String cast provide.
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            // pass throws whatever the target threw, checked or not, without wrapping.
            throw CallSiteCache.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle handleBootstrap() {
        // Cell 1 caches a static handle of bootstrapType, shared by every linkString method;
        // linkString0 uses cell 0 and linkStringN for N of 1 or more uses cell N + 1, so the 28
        // cells cover indices 0 to 27.
        CallSiteCache i = CallSiteCache.cells.get(1);
        if (i == null) {
            try {
                i = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SizeFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError by failure and
                // then cached like a direct LinkageError.
                i = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                i = CallSiteCache.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) i.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) -> Object, the signature of bootstrap and the order in
        // which site passes its three arguments.
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType1() {
        // (int, long) -> String, the type of every linkString call and the type site requires of
        // each bound target.
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Write-once holder for one cell: callers store either a linked value, a call site or method
     * handle, or the linkage error that stopped it.
     */
    private static final class CallSiteCache {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets only the first stored entry win; a thread that loses
            // the race gets the winner back from get, so all callers share one call site.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every use, so a site that failed to link never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type; the result must be a CallSite whose target type
                // equals args[2], else ClassCastException or WrongMethodTypeException is thrown.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first, then invokes it
                // and passes the result through the identity handle of the class in args[2], which
                // casts it to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the exception class picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other kind.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                result = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                result = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                result = new java.lang.NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original's cause when there is one, else the original
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Unchecked rethrow used by every linkString method, with the same inference of T as
         * rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Cell 2; resolves the number pattern passed to the DecimalFormat in the static block.
     */
    private static String linkString1(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(2);
        if (i == null) {
            try {
                i = CallSiteCache.keep(2, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 4; resolves the second unit name.
     */
    private static String linkString3(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(4);
        if (i == null) {
            try {
                i = CallSiteCache.keep(4, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 6; resolves the fourth unit name.
     */
    private static String linkString5(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(6);
        if (i == null) {
            try {
                i = CallSiteCache.keep(6, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 9; resolves the country part of LOCALE.
     */
    private static String linkString8(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(9);
        if (i == null) {
            try {
                i = CallSiteCache.keep(9, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 8; resolves the language part of LOCALE, so it runs before linkString8 in the static
     * block.
     */
    private static String linkString7(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(8);
        if (i == null) {
            try {
                i = CallSiteCache.keep(8, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 7; resolves the fifth and last unit name.
     */
    private static String linkString6(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(7);
        if (i == null) {
            try {
                i = CallSiteCache.keep(7, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 5; resolves the third unit name.
     */
    private static String linkString4(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(5);
        if (i == null) {
            try {
                i = CallSiteCache.keep(5, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 3; resolves the first unit name, the one formatBytes uses for sizes below 1024.
     */
    private static String linkString2(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(3);
        if (i == null) {
            try {
                i = CallSiteCache.keep(3, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 10; first separator of the shorted order in format, between getTimeShort and
     * getDateTime.
     */
    private static String linkString9(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(10);
        if (i == null) {
            try {
                i = CallSiteCache.keep(10, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 11; second shorted separator in format, before getWeekday.
     */
    private static String linkString10(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(11);
        if (i == null) {
            try {
                i = CallSiteCache.keep(11, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 12; third shorted separator in format, before getTimeLong.
     */
    private static String linkString11(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(12);
        if (i == null) {
            try {
                i = CallSiteCache.keep(12, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 13; fourth shorted separator, called with shortedFourthKey alone, as that key has no
     * mask.
     */
    private static String linkString12(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(13);
        if (i == null) {
            try {
                i = CallSiteCache.keep(13, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 14; fifth shorted separator, before getDateLong.
     */
    private static String linkString13(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(14);
        if (i == null) {
            try {
                i = CallSiteCache.keep(14, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 15; first separator of the default order in format, between getDateTime and
     * getTimeShort.
     */
    private static String linkString14(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(15);
        if (i == null) {
            try {
                i = CallSiteCache.keep(15, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 16; second default separator in format, before getWeekday.
     */
    private static String linkString15(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(16);
        if (i == null) {
            try {
                i = CallSiteCache.keep(16, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 17; third default separator, with an index ANDed with -1 and so unchanged.
     */
    private static String linkString16(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(17);
        if (i == null) {
            try {
                i = CallSiteCache.keep(17, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 18; fourth default separator, before getDateShort.
     */
    private static String linkString17(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(18);
        if (i == null) {
            try {
                i = CallSiteCache.keep(18, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 19; fifth default separator, before getDateLong.
     */
    private static String linkString18(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(19);
        if (i == null) {
            try {
                i = CallSiteCache.keep(19, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 20; the text formatBytes returns for sizes of zero or less.
     */
    private static String linkString19(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(20);
        if (i == null) {
            try {
                i = CallSiteCache.keep(20, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 21; the text formatBytes places between the formatted number and the unit name, read
     * from slot 1.
     */
    private static String linkString20(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(21);
        if (i == null) {
            try {
                i = CallSiteCache.keep(21, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 22; first separator of the shorted order in describeCompact.
     */
    private static String linkString21(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(22);
        if (i == null) {
            try {
                i = CallSiteCache.keep(22, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 23; second shorted separator in describeCompact, before getWeekday.
     */
    private static String linkString22(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(23);
        if (i == null) {
            try {
                i = CallSiteCache.keep(23, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 24; first separator of the default order in describeCompact.
     */
    private static String linkString23(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(24);
        if (i == null) {
            try {
                i = CallSiteCache.keep(24, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 25; second default separator in describeCompact.
     */
    private static String linkString24(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(25);
        if (i == null) {
            try {
                i = CallSiteCache.keep(25, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 26; separator between getTimeLong and getDateShort in describeFull.
     */
    private static String linkString25(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(26);
        if (i == null) {
            try {
                i = CallSiteCache.keep(26, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    /**
     * Cell 27, the last of the 28 cells; separator before getDateLong in describeFull.
     */
    private static String linkString26(int p0, long p1) {
        CallSiteCache i = CallSiteCache.cells.get(27);
        if (i == null) {
            try {
                i = CallSiteCache.keep(27, CallSiteCache.site(handleBootstrap(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError e) {
                i = CallSiteCache.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) i.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

}

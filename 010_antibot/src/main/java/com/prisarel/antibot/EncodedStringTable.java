package com.prisarel.antibot;
import java.util.Base64;

/**
 * Every field is static and set by the one static initializer below, so all callers in the process
 * share the same arrays and values.
 */
public class EncodedStringTable {

    private static String[] decryptedStrings;
    private static String[] encodedStrings;
    private static long cipherSeedLow;
    private static long keyLow;
    /**
     * The pattern x >>> n | x << -n rotates a 32-bit int right by n (here ~138 + 1 equals -138);
     * rotating 0 by any amount still gives 0.
     */
    private static int initialOffsetA = 0 >>> 138 | 0 << ~138 + 1;
    private static int decoderOffset = 0 >>> 29 | 0 << -29;
    private static int decodeOffset;
    private static int decodeLength;
    private static int logSeedL;
    private static int errorResult;
    private static int failResult;
    private static int cacheSize;
    private static int tableLength;
    private static int allOnesM;
    private static long seedN;
    private static long cipherSeedHigh;
    private static int maskR;
    private static int hashMaskH;
    /**
     * firstBlob and secondBlob are final, so the static block must assign each exactly once; it
     * does so only after both arrays are allocated.
     */
    private static final byte[] firstBlob;
    private static long keyHigh2;
    private static final byte[] secondBlob;
    private static long keyAf;
    private static long keyAg;
    private static int errorArgCount;
    private static int bitFlagY;
    private static int bitFlagE;
    private static int bitFlagJ;
    private static long keyG;
    private static long keyF;
    private static long keyX;
    private static long keyT;
    private static long keyHighU;
    private static long keyK;
    private static int countQ;
    private static int messageSeedS;
    private static int fileMask;
    private static int nameMask;

    // Seeds are stored as bit-rotated or bit-reversed constants and unpacked here
    static {
        // Long.reverse mirrors all 64 bits, so each seed is produced from its reversed form when
        // the class loads.
        cipherSeedHigh = Long.reverse(-5036156002287412199L);
        bitFlagE = 131072 >>> 177 | 131072 << ~177 + 1;
        keyF = Long.reverse(-2153852240770294759L);
        keyG = Long.reverse(6341068275337658368L);
        hashMaskH = Integer.reverse(0);
        failResult = Integer.reverse(0);
        // Rotating 2^23 right by 22 gives 2, because the left shift by 10 pushes the set bit past
        // bit 31.
        bitFlagJ = 8388608 >>> 22 | 8388608 << -22;
        keyK = Long.reverse(-5036156002287412199L);
        logSeedL = Integer.reverse(-1073741824);
        allOnesM = Integer.reverse(-1);
        seedN = Long.reverse(-5036156002287412199L);
        errorArgCount = 0 >>> 117 | 0 << ~117 + 1;
        errorResult = Integer.reverse(0);
        countQ = 0 >>> 194 | 0 << ~194 + 1;
        maskR = (0 >>> 195 | 0 << -195) & ~0;
        messageSeedS = Integer.reverse(536870912);
        keyT = Long.reverse(-2153852240770294759L);
        keyHighU = Long.reverse(6341068275337658368L);
        nameMask = Integer.reverse(-1610612736);
        fileMask = (-1 >>> 148 | -1 << ~148 + 1) & ~0;
        keyX = Long.reverse(-5036156002287412199L);
        bitFlagY = Integer.reverse(0);
        // Integer.reverse moves bit 28 to bit 3, so decryptedStrings gets 8 slots.
        tableLength = Integer.reverse(268435456);
        // Rotating 4 right by 95 (95 mod 32 is 31) equals rotating left by 1, giving 8 slots for
        // encodedStrings.
        cacheSize = 4 >>> 95 | 4 << -95;
        // 24 rotated right by 2 is 6; the low bits shifted left by 30 are zero, and & ~0 leaves
        // the value unchanged.
        decodeOffset = (24 >>> 2 | 24 << -2) & ~0;
        keyLow = Long.reverse(-2153852240770294759L);
        keyHigh2 = Long.reverse(6341068275337658368L);
        // Reversing 0xE0000000 gives 7, which, like 6 above, is below the table length of 8.
        decodeLength = Integer.reverse(-536870912);
        keyAf = Long.reverse(-2153852240770294759L);
        keyAg = Long.reverse(6341068275337658368L);
        // Both arrays must exist before initializeStrings and the two decrypt calls run, so this
        // order cannot change.
        decryptedStrings = new String[tableLength];
        encodedStrings = new String[cacheSize];
        initializeStrings();
        // Base64 decoding throws IllegalArgumentException on malformed input, and an exception
        // here fails class initialization with ExceptionInInitializerError.
        firstBlob = Base64.getDecoder().decode(
            decryptString(decodeOffset, keyLow ^ keyHigh2)
        );
        secondBlob = Base64.getDecoder().decode(
            decryptStringAlt(decodeLength, keyAf ^ keyAg)
        );
    }
}

package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable {
    private static int maskAP;
    private static int maskAV;
    private static int replacementCountA;
    private static int replacementCountC;
    private static int flagAK;
    private static int maskQ;
    private static long keyPartAD;
    private static long keyPartAJ;
    private static long maskM;
    private static long keyPartAX;
    private static long keyPartAW;
    private static long keyPartT;
    private static int maskAN;
    private static long keyPartU;
    private static int maskF;
    private static int maskK;
    private static int flagAY;
    private static String[] decodedStrings;
    private static int maskZ;
    private static int replacementCountB;
    private static long keyPartAT;
    private static int bootstrapFlags;
    public static final String keyName;
    private static long keyPartP;
    private static int encodedCount;
    private static long keyPartAI;
    private static int entryIndexB;
    private static final Set<PathProvider> entries;
    private static int maskAE;
    private static int stringCount;
    private static long keyPartA;
    private static int entryIndexC;
    private static int entryCount;
    private static int maskAS;
    private static String[] encodedStrings;
    private static int countN;
    private static long keyPartB;
    private static final String siteName;
    private static int maskY;
    private static long maskAG;
    private static int maskAH;
    private static int maskL;
    private static long keyPartAQ;
    private static long maskH;
    private static int maskG;
    private static long keyPartO;
    private static long keyPartAC;
    private static long keyPartAU;
    private static int entryIndexA;
    private static long maskAA;
    private static int maskAB;
    private static int maskAF;
    private static long keyPartAO;
    private static long maskR;
    private static int maskS;
    private static int flagV;
    private static long keyPartAR;
    private static long keySeed;

    static {
        // Every int argument passed to the decryptSite methods below is built from shifts or bit
        // reversals, and each one evaluates to a fixed position. Shift distances are taken mod 32,
        // so 1792 >>> 103 becomes 1792 >>> 7 = 14, and 1792 << -103 becomes 1792 << 25, which
        // pushes every set bit out and gives 0. That makes stringCount 14. The same arithmetic
        // gives the site arguments 0 through 13, which matches the 14 slots.
        stringCount = 1792 >>> 103 | 1792 << ~103 + 1;
        // 1879048192 has bits 28, 29 and 30 set, and reversing them gives bits 3, 2 and 1, which
        // is 14. This array must stay the same size as decodedStrings and as the 14 slots filled
        // in initStrings.
        encodedCount = Integer.reverse(1879048192);
        bootstrapFlags = Integer.reverse(0);
        keyPartA = Long.reverse(3756413998186307231L);
        keyPartB = Long.reverse(-5620492334958379008L);
        maskF = Integer.reverse(Integer.MIN_VALUE);
        maskG = (-1 >>> 132 | -1 << -132) & ~0;
        maskH = Long.reverse(-8781607364413153633L);
        entryCount = 3 >>> 128 | 3 << -128;
        entryIndexA = 0 >>> 100 | 0 << ~100 + 1;
        maskK = Integer.reverse(1073741824);
        maskL = (-1 >>> 163 | -1 << ~163 + 1) & ~0;
        maskM = Long.reverse(-8781607364413153633L);
        countN = 3145728 >>> 20 | 3145728 << ~20 + 1;
        keyPartO = Long.reverse(3756413998186307231L);
        keyPartP = Long.reverse(-5620492334958379008L);
        maskQ = 2097152 >>> 51 | 2097152 << -51;
        maskR = Long.reverse(-8781607364413153633L);
        maskS = Integer.reverse(-1610612736);
        keyPartT = Long.reverse(3756413998186307231L);
        keyPartU = Long.reverse(-5620492334958379008L);
        flagV = 0 >>> 227 | 0 << -227;
        replacementCountA = Integer.reverse(0);
        entryIndexB = Integer.reverse(Integer.MIN_VALUE);
        maskY = 201326592 >>> 217 | 201326592 << -217;
        maskZ = -1 >>> 255 | -1 << -255;
        maskAA = Long.reverse(-8781607364413153633L);
        maskAB = Integer.reverse(-536870912);
        keyPartAC = Long.reverse(3756413998186307231L);
        keyPartAD = Long.reverse(-5620492334958379008L);
        maskAE = (1048576 >>> 177 | 1048576 << -177) & ~0;
        maskAF = Integer.reverse(-1);
        maskAG = Long.reverse(-8781607364413153633L);
        maskAH = (4608 >>> 201 | 4608 << -201) & ~0;
        keyPartAI = Long.reverse(3756413998186307231L);
        keyPartAJ = Long.reverse(-5620492334958379008L);
        flagAK = 0 >>> 168 | 0 << -168;
        replacementCountB = Integer.reverse(0);
        entryIndexC = Integer.reverse(1073741824);
        maskAN = Integer.reverse(1342177280);
        keyPartAO = Long.reverse(-8781607364413153633L);
        maskAP = Integer.reverse(-805306368);
        keyPartAQ = Long.reverse(3756413998186307231L);
        keyPartAR = Long.reverse(-5620492334958379008L);
        maskAS = 1572864 >>> 17 | 1572864 << -17;
        keyPartAT = Long.reverse(3756413998186307231L);
        keyPartAU = Long.reverse(-5620492334958379008L);
        maskAV = Integer.reverse(-1342177280);
        keyPartAW = Long.reverse(3756413998186307231L);
        keyPartAX = Long.reverse(-5620492334958379008L);
        flagAY = Integer.reverse(0);
        replacementCountC = (0 >>> 175 | 0 << -175) & ~0;
        // Both arrays must be allocated before initStrings runs, because it writes into
        // encodedStrings by index.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        // initStrings must finish before any decryptSite call below. Its checked failures become
        // an ExceptionInInitializerError, so class initialization fails, and the JVM answers any
        // later use of the class with NoClassDefFoundError.
        try {
            initStrings();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        // keyName is assigned here rather than with a constant expression, so it is not a
        // compile-time constant. Reading it from another class triggers this whole initializer.
        keyName = decryptSite0(bootstrapFlags, keyPartA ^ keyPartB);
        siteName = decryptSite1(maskF & maskG, maskH);
        // entryCount is 3 (a shift by 128 or -128 is a shift by 0, so it is 3 | 3). entryIndexA,
        // entryIndexB and entryIndexC reverse to 0, 1 and 2, so each slot is filled exactly once.
        PathProvider[] providers = new PathProvider[entryCount];
        // The arguments here reduce to 2 & -1 = 2, then 3, 4 and 5. flagV is 0, so the flag is
        // false, and replacementCountA is 0, so the ReplacedText array is empty.
        providers[entryIndexA] = new GuardEntry(decryptSite2(maskK & maskL, maskM),
                decryptSite3(countN, keyPartO ^ keyPartP),
                decryptSite4(maskQ, maskR),
                decryptSite5(maskS, keyPartT ^ keyPartU),
                flagV != 0,
                new ReplacedText[replacementCountA]);
        // The arguments here reduce to 6 & -1 = 6, then 7, 8 & -1 = 8, and 9. The flag is false
        // and the ReplacedText array is empty.
        providers[entryIndexB] = new GuardEntry(decryptSite6(maskY & maskZ, maskAA),
                decryptSite7(maskAB, keyPartAC ^ keyPartAD),
                decryptSite8(maskAE & maskAF, maskAG),
                decryptSite9(maskAH, keyPartAI ^ keyPartAJ),
                flagAK != 0,
                new ReplacedText[replacementCountB]);
        // The arguments here reduce to 10, 11, 12 and 13. The flag is false and the ReplacedText
        // array is empty.
        providers[entryIndexC] = new GuardEntry(decryptSite10(maskAN, keyPartAO),
                decryptSite11(maskAP, keyPartAQ ^ keyPartAR),
                decryptSite12(maskAS, keyPartAT ^ keyPartAU),
                decryptSite13(maskAV, keyPartAW ^ keyPartAX),
                flagAY != 0,
                new ReplacedText[replacementCountC]);
        entries = CollectionUtil.setOf(providers);
    }

    // Sets up the DES cipher and fills the encoded string table.
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        keySeed = -470400896376863700L;
        long seed = keySeed ^ 0x923b30fe61199d7eL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (24 + 45), 83,
                (byte) (19 + 28), (byte) (37 + 30), (byte) (53 + 13), 67, (byte) (14 + 33), (byte) (61 + 19),
                (byte) (25 + 50), (byte) (21 + 46), (byte) (38 + 45), (byte) (3 + 50), (byte) (28 + 52),
                (byte) (29 + 68), (byte) (39 + 61), (byte) (28 + 72), (byte) (54 + 51), (byte) (2 + 108),
                (byte) (12 + 91)}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (19 + 49), 69, 83},
                StandardCharsets.UTF_8));
        byte[] keyData = new byte[8];
        // The seed is laid out big-endian: byte 0 is the top 8 bits.
        keyData[0] = (byte) (int) (seed >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i * 8 and then unsigned right by 56 isolates byte i. For example, i
            // = 1 keeps bits 48 to 55 of the seed. DESKeySpec reads the first 8 bytes, so the
            // array needs exactly 8.
            keyData[i] = (byte) (int) (seed << i * 8 >>> 56);
        }
        // The IV is 8 zero bytes, one DES block. Every exception from this call and from the two
        // getInstance calls propagates up to the static initializer.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

        int stages = 1;
        for (int stage = 0; stage < stages; stage++) {
            switch (stage) {
                case 0: {
                    // Slots 0 through 13 are all written in this case, and each index must stay
                    // below encodedCount (14). Otherwise the store throws
                    // ArrayIndexOutOfBoundsException during class initialization.
                    encodedStrings[0] = MessageDecoderF.decodeA("\u01ab\u01b3\u01b5\u01e6\u01ce\u01ce\u01c8\u01c3\u01d7\u01c8\u01da\u01c3", (byte) 126, 65);
                    encodedStrings[1] = MessageDecoderE.decodeB("\u01bd\u01cd\u01f7\u01e0\u01ea\u01d4\u01ba\u01d8\u01d8\u01ee\u01d6\u01ee\u01ef\u01da\u01c0\u01e3\u01c4\u01f1\u01d0\u01bd\u0204\u01e1\u01ce\u01cf", (byte) 126, 66);
                    encodedStrings[2] = Decoder11.decodeC("\u0571\u0581\u05ab\u0594\u059e\u0588\u056e\u058c\u058c\u05a2\u058a\u05a2\u05a3\u058e\u0574\u0597\u0578\u05a5\u0584\u0571\u05b8\u0595\u0582\u0583", (byte) 126, 67);
                    encodedStrings[3] = Decoder12.decodeA("\u01cb\u01ed\u01cf\u01ca\u01f3\u01c7\u01b0\u01b2\u01ee\u01f5\u01bd\u01c3", (byte) 126, 65);
                    encodedStrings[4] = MessageDecoderE.decodeA("\u01ab\u01b3\u01b5\u01e6\u01ce\u01ce\u01c8\u01c3\u01d7\u01c8\u01da\u01c3", (byte) 126, 65);
                    encodedStrings[5] = DescriptorDecoder.decodeD("\u0561\u0582\u057b\u058a\u058c\u056b\u0581\u0597\u0589\u058e\u0572\u05a9\u056f\u05a0\u0582\u05a6\u0571\u058a\u0579\u05a5\u05b7\u0574\u059f\u05ab\u05b2\u0591\u05c2\u05a2\u05a3\u05c1\u0593\u05c3\u05a7\u05a9\u05c3\u05b9\u059e\u05ab\u05b8\u05c2\u05a9\u05a1\u05aa\u0597", (byte) 126, 68);
                    encodedStrings[6] = Decoder3.decodeB("\u01bd\u01cd\u01f7\u01e0\u01ea\u01d4\u01ba\u01d8\u01d8\u01ee\u01d6\u01ee\u01ef\u01da\u01c0\u01e3\u01c4\u01f1\u01d0\u01bd\u0204\u01e1\u01ce\u01cf", (byte) 126, 66);
                    encodedStrings[7] = MessageDecoderE.decodeD("\u0589\u0563\u0580\u058b\u05a3\u058c\u0564\u059c\u056c\u05af\u05a8\u056c\u0566\u05a8\u0581\u05b0\u05ad\u056b\u0589\u05b9\u05b9\u05ab\u0582\u0583", (byte) 126, 68);
                    encodedStrings[8] = Decoder15.decodeA("\u01ab\u01b3\u01b5\u01e6\u01ce\u01ce\u01c8\u01c3\u01d7\u01c8\u01da\u01c3", (byte) 126, 65);
                    encodedStrings[9] = Decoder11.decodeF("\u056c\u058d\u0586\u0595\u0597\u0576\u058c\u05a2\u0594\u0599\u057d\u05b4\u057a\u05ab\u058d\u05b1\u057c\u0595\u0584\u05b0\u05c2\u05c8\u059e\u05b3\u05ab\u05c6\u059d\u0596\u058b\u05c6\u0588\u05d1\u05aa\u05bf\u0592\u0594\u0591\u05a5\u0590\u05d0\u05cd\u05a7\u05d6\u0596\u05cd\u05a0\u059f\u05e2\u0599\u05d5\u05dc\u05d2\u05c5\u05d6\u05ad\u05ae", (byte) 126, 70);
                    encodedStrings[10] = MessageDecoderF.decodeE("\u057c\u058c\u05b6\u059f\u05a9\u0593\u0579\u0597\u0597\u05ad\u0595\u05ad\u05ae\u0599\u057f\u05a2\u0583\u05b0\u058f\u057c\u05c3\u05a0\u058d\u058e", (byte) 126, 69);
                    encodedStrings[11] = StringDecoder7.decodeE("\u056c\u05b5\u057f\u0575\u0571\u058a\u0591\u05ab\u0577\u0585\u05b3\u0591\u05b0\u058a\u0598\u05bd\u05b0\u057d\u0585\u05c4\u05bc\u05c6\u058d\u058e", (byte) 126, 69);
                    encodedStrings[12] = Decoder4.decodeE("\u056a\u0572\u0574\u05a5\u058d\u058d\u0587\u0582\u0596\u0587\u0599\u0582", (byte) 126, 69);
                    encodedStrings[13] = Decoder2.decodeF("\u056c\u058d\u0586\u0595\u0597\u0576\u058c\u05a2\u0594\u0599\u057d\u05b4\u057a\u05ab\u058d\u05b1\u057c\u0595\u0584\u05b0\u05c2\u05c8\u059c\u05c6\u05c1\u059f\u0595\u05cc\u05cb\u05c1\u059d\u0589\u058d\u05d1\u05b3\u05c8\u05af\u05c0\u0592\u05b0\u05d2\u0596\u05a9\u0594\u05c0\u0597\u059a\u05d4\u05c0\u05dc\u05ae\u05a2\u05a1\u05e6\u05ad\u05ae", (byte) 126, 70);
                    break;
                }
                case 1: {
                    encodedStrings[0] = CipherMessageDecoder.decodeA("\u01f1\u01ec\u01ef\u01f7\u01f6\u01d4\u01b4\u01ea\u01ae\u01f9\u01de\u01c3", (byte) 126, 65);
                    encodedStrings[1] = Decoder10.decodeE("\u057c\u058c\u05b6\u059f\u05a9\u0593\u0579\u0597\u0597\u05ad\u0596\u0576\u05b4\u05bd\u057a\u0580\u0590\u059d\u05c6\u057c\u0599\u05c6\u058d\u058e", (byte) 126, 69);
                    encodedStrings[2] = CountDecoder.decodeB("\u01bd\u01cd\u01f7\u01e0\u01ea\u01d4\u01ba\u01d8\u01d8\u01ee\u01d7\u01fa\u01e8\u01f8\u01cc\u01dd\u01d9\u01e6\u01d3\u0205\u01d9\u0207\u01ce\u01cf", (byte) 126, 66);
                    encodedStrings[3] = Decoder14.decodeE("\u0582\u05af\u05b0\u058a\u05b4\u0583\u058e\u0597\u05a6\u0599\u05a7\u0582", (byte) 126, 69);
                    encodedStrings[4] = StringDecoder10.decodeA("\u01ed\u01ac\u01b2\u01ef\u01b8\u01f3\u01ce\u01d9\u01ba\u01b4\u01c6\u01c3", (byte) 126, 65);
                    encodedStrings[5] = ErrorStrings.decodeE("\u056c\u058d\u0586\u0595\u0597\u0576\u058c\u05a2\u0594\u0599\u057d\u05b4\u057a\u05ab\u058d\u05b1\u057c\u0595\u0584\u05b0\u05c2\u057f\u05aa\u05b6\u05bd\u059c\u05cd\u05ad\u05ae\u05cc\u059e\u05ce\u05cd\u05a3\u05ac\u05b3\u05d6\u05cc\u05b2\u05c4\u05cf\u05da\u05a9\u05a2", (byte) 126, 69);
                    encodedStrings[6] = DescriptorDecoder.decodeF("\u057c\u058c\u05b6\u059f\u05a9\u0593\u0579\u0597\u0597\u05ad\u0596\u05bb\u059d\u05b0\u0579\u0581\u05a3\u05bd\u05a2\u0578\u0580\u05c6\u058d\u058e", (byte) 126, 70);
                    encodedStrings[7] = DecryptorA.decodeA("\u01d5\u01af\u01cc\u01d7\u01ef\u01d8\u01b0\u01e8\u01b8\u01fb\u01f7\u01fb\u01f1\u01eb\u01d6\u01f2\u01e2\u01e3\u01db\u01cf\u01e5\u01d1\u01ce\u01cf", (byte) 126, 65);
                    encodedStrings[8] = Decoder11.decodeB("\u01ec\u01f1\u01d3\u01e1\u01e1\u01f8\u01f1\u01b9\u01f9\u01c7\u01f4\u01c3", (byte) 126, 66);
                    encodedStrings[9] = MessageDecoderE.decodeE("\u056c\u058d\u0586\u0595\u0597\u0576\u058c\u05a2\u0594\u0599\u057d\u05b4\u057a\u05ab\u058d\u05b1\u057c\u0595\u0584\u05b0\u05c2\u05c8\u059e\u05b3\u05ab\u05c6\u059d\u0596\u058b\u05c6\u0588\u05d1\u05aa\u05bf\u0592\u0594\u0591\u05a5\u0590\u05d0\u05cd\u05a7\u05d3\u059b\u05aa\u05bf\u05b5\u05e0\u05b1\u05ce\u05a3\u05ae\u05c4\u05e6\u05ad\u05ae", (byte) 126, 69);
                    encodedStrings[10] = TextDecoder.decodeD("\u0571\u0581\u05ab\u0594\u059e\u0588\u056e\u058c\u058c\u05a2\u058b\u0570\u058e\u058a\u058e\u05b7\u05a0\u0595\u058a\u0587\u05b7\u0585\u0582\u0583", (byte) 126, 68);
                    encodedStrings[11] = StringDecoder10.decodeC("\u0561\u05aa\u0574\u056a\u0566\u057f\u0586\u05a0\u056c\u057a\u05ab\u0590\u058e\u05a0\u05aa\u05a6\u05b1\u0577\u0588\u0571\u05a7\u0585\u0582\u0583", (byte) 126, 67);
                    encodedStrings[12] = Decoder3.decodeE("\u058e\u05a3\u0592\u0592\u0595\u05af\u05b8\u05ab\u0571\u057c\u0589\u0582", (byte) 126, 69);
                    encodedStrings[13] = Decoder15.decodeA("\u01ad\u01ce\u01c7\u01d6\u01d8\u01b7\u01cd\u01e3\u01d5\u01da\u01be\u01f5\u01bb\u01ec\u01ce\u01f2\u01bd\u01d6\u01c5\u01f1\u0203\u0209\u01dd\u0207\u0202\u01e0\u01d6\u020d\u020c\u0202\u01de\u01ca\u01ce\u0212\u01f4\u0209\u01f0\u0201\u01d3\u01f1\u0213\u01d7\u01ec\u020e\u020b\u01f6\u020c\u021e\u0222\u020f\u0215\u0222\u01e6\u0201\u01ee\u01ef", (byte) 126, 65);
                    break;
                }
                case 2: {
                    encodedStrings[0] = ChainDecoder.decodeE("\u05ab\u0590\u0588\u05b1\u0580\u05a7\u0596\u05ac\u05b5\u05bd\u0590\u0592\u058e\u05be\u059b\u0579\u059e\u0590\u0577\u05bf\u05b9\u05b3\u059d\u0588\u059e\u058b\u059c\u059f\u05b9\u05b9\u05b1\u0590", (byte) 126, 69);
                    break;
                }
                case 4: {
                    encodedStrings[0] = Decoder4.decodeA("\u01aa\u01e3\u01eb\u01e2\u01e2\u01b2\u01fb\u01c8\u01fb\u01b4\u01f0\u01dc\u0200\u01bc\u01bc\u0204\u01ce\u0200\u01d1\u0204\u01f1\u01d1\u01ce\u01cf", (byte) 126, 65);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * This passes the shared set of three entries to location.matches. A null location throws
     * NullPointerException.
     */
    public static boolean isEntryEnabled(FileLocation location) {
        return location.matches(StringTable.entries);
    }

    /**
     * Each decryptSite method owns one cell: this one uses cell 0, and the others use cells 2 to
     * 14. Cell 1 is shared by all of them for the bootstrap handle. The first call links the site,
     * and later calls reuse whatever the cell holds.
     */
    private static String decryptSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match siteType exactly, that is (int, long) returning
            // String. Changing the cast or the argument types throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, including checked exceptions,
            // without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The handle points to the static method c on this class with bootstrapType. It is looked up
     * once and stored in cell 1 for every site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StringTable.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError so that it
                // can be cached and rethrown like any other linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links call sites and method handles once and caches them, or the linkage error, per cell.
    private static final class Linkage {
        /**
         * There are 15 cells: 14 call sites plus the bootstrap handle in cell 1. A new site needs
         * a new cell and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins. Reading the cell back means threads that raced to link
            // the same site all use one shared result, even if their own attempts produced
            // different outcomes.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * This rethrows the cached error every time it is called, and returns the value only when
         * linking succeeded.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments holds the lookup, the name and the call type, in that order, so arguments[2]
         * is the type the target must have. Errors pass through unchanged, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type is checked when the site is linked, so a mismatch fails here
                // instead of at every invokeExact.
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
         * The bootstrap must take a Lookup first and at least two parameters. The identity handle
         * of the type in arguments[2] converts the result to that class, which means a cast for
         * reference types and unboxing for primitive types.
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
         * A LinkageError that is already the cause is returned as it is. Otherwise the later
         * instanceof checks override the earlier ones, and IncompatibleClassChangeError is kept
         * only when none of them match.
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
            // The new error has no cause yet, so initCause cannot fail here. If the exception has
            // no cause of its own, the exception itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T means the compiler does not require callers to declare
            // checked exceptions. The RuntimeException return type lets callers write "throw
            // pass(...)", but the method never returns normally.
            throw (T) thrown;
        }
    }
}

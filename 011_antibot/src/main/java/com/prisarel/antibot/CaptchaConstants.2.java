/*
 * The static initializer computes int, long and float constants from bit rotations and bit
 * reversals and allocates two string arrays. It then calls loadStringTables and builds three
 * CaptchaConstants presets. Each preset takes a label and two more strings from decryptSiteN
 * calls, int constants turned into booleans with != 0, the float literals 0.0F and 1.0F, and a
 * WrappedList.of over a small CaptchaRecord array. Six CaptchaGroup templates come last, from
 * loadTemplate or decodeTemplate. Static initializers run top to bottom, so the constants come
 * before the arrays, the arrays before loadStringTables, and that call before any decryptSite
 * call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.CaptchaGroup;
import java.io.IOException;
import java.util.List;

/**
 * Instances carry a final label, ratio and CaptchaRecord list. The static block creates three
 * instances (firstPreset, secondPreset, thirdPreset) and the CaptchaGroup templates, and of these
 * thirdPreset, thirdTemplate and FALSE_VALUE are declared public here.
 */
public class CaptchaConstants {
    /**
     * Like the other static fields below, this one has no initializer on its declaration and gets
     * its value from the static block.
     */
    private static int fourthCounterIndex;
    private static int stringId69;
    private static int intConstant10;
    private static long stringKeyMask42;
    private static long site13KeyMask;
    private static int stringId72;
    private static int intTableIndexE;
    private static long stringKeyMask27;
    private static int stringId27;
    private static int stringIdMask44;
    private static int thirdPresetSlot0;
    private static int thirdPresetArg20;
    private static long stringKeyMask49;
    private static int thirdPresetArg5;
    private static long defaultAddressFlags;
    private static int stringId77;
    private static long stringKey33;
    private static int stringId43;
    private static int site10Id;
    private static int intTableIndexK;
    private static long stringKey18;
    private static int site4Id;
    private static int stringId33;
    private static long stringKeyMask45;
    /**
     * Final, so it is fixed for the life of an instance. Each preset passes a WrappedList.of(...)
     * over a CaptchaRecord array as its last constructor argument.
     */
    private final List<CaptchaRecord> items;
    private static long site3Key;
    private static long stringKey34;
    private static int stringIdMask18;
    private static int stringId84;
    private static int stringIdMask16;
    private static int stringId29;
    private static long sixthIndex;
    private static long stringKey51;
    private static int intConstant7;
    private static int thirdPresetArg3;
    private static long seedD;
    private static long stringKey71;
    private static int stringId66;
    /**
     * Length of decryptedStrings. Integer.reverse(1711276032) mirrors the bit pattern 0x66000000
     * into 0x66, which is 102.
     */
    private static int decryptedStringsLength;
    private static int intConstant16;
    private static long seedI;
    private static int thirdPresetArg19;
    private static long seedF;
    private static int stringId34;
    private static int stringIdMask25;
    private static long site6KeyMask;
    private static int seedW;
    private static long stringKeyMask28;
    private static int intConstant3;
    private static long site14KeyMask;
    private static int stringIdMask32;
    private static long site7KeyMask;
    private static long stringKey50;
    private static int site3Id;
    private static long stringKey65;
    private static int secondPresetArg13;
    private static long site13Key;
    private static int stringIdMask46;
    private static int stringId18;
    private static long stringKeyMask52;
    private static int stringIdMask72;
    private static int stringId57;
    private static long site2Key;
    private static int stringId30;
    private static long stringKey44;
    private static int secondPresetArg17;
    private static int stringId35;
    private static int site12Id;
    private static long site8KeyMask;
    private static int stringId42;
    private static int intConstant8;
    private static int intConstant13;
    private static long site6Key;
    private static long site15KeyMask;
    private static long stringKey32;
    private static long site11Key;
    private static long seedJH;
    private static int firstPresetArg19;
    private static long stringKeyMask34;
    private static long stringKeyMask20;
    private static long site10Key;
    private static int stringId22;
    private static long stringKey35;
    private static long stringKey57;
    private static int stringId21;
    private static int firstPresetArg14;
    private static long stringKey66;
    private static int intConstant17;
    private static int secondPresetArg12;
    private static long stringKey68;
    private static long stringKey61;
    private static int thirdPresetArg10;
    private static long stringKeyMask67;
    private static long site0Key;
    private static int thirdPresetArg13;
    private static int firstPresetArg12;
    private static int stringId16;
    private static long ninthIndex;
    /**
     * Final label of an instance. Each preset passes the result of a decryptSite call as the first
     * constructor argument.
     */
    private final String label;
    private static int thirdPresetArg17;
    /**
     * Set near the end of the static block by decodeTemplate. If any template read in the try
     * block throws first, class initialization fails and this field is never reached.
     */
    public static CaptchaGroup thirdTemplate;
    private static int secondPresetArg2;
    private static int firstPresetArg3;
    private static int intConstant1;
    private static int intTableIndexD;
    private static long longConstant2;
    /**
     * Built third in the static block, after firstPreset and secondPreset. It holds a one-element
     * record list containing CaptchaRecord.lastTag.
     */
    public static CaptchaConstants thirdPreset;
    private static long stringKey30;
    private static int firstPresetSlot0;
    private static int site14Id;
    private static long stringKeyMask19;
    private static int firstPresetArg8;
    private static int site16Id;
    private static int secondPresetArg18;
    private static int stringId55;
    private static int secondPresetArg9;
    private static int firstPresetArg2;
    private static int stringIdMask36;
    private static long active;
    private static int firstPresetArg10;
    private static int stringIdMask74;
    private static long longTableIndexA;
    private static int site1Id;
    private static int thirdPresetArg15;
    private static int intConstant14;
    private static int secondPresetArg3;
    private static int stringId68;
    private static int secondPresetArg10;
    private static int intConstant15;
    private static long stringKeyMask21;
    private static int stringId50;
    private static long stringKeyMask51;
    private static int firstPresetArg20;
    private static int site12IdMask;
    private static long stringKey27;
    private static int intTableIndexC;
    /**
     * Length of thirdPresetRecords. The expression rotates 256 right by 168, which Java reduces to
     * 8 bits, so the value is 1.
     */
    private static int thirdPresetRecordCount;
    private static long stringKeyMask70;
    private static int secondPresetSlot0;
    /**
     * Length of firstPresetRecords. Integer.reverse(-1073741824) moves the two top bits to the two
     * bottom bits, giving 3, matching the three slot assignments for slots 0, 1 and 2.
     */
    private static int firstPresetRecordCount;
    private static long stringKey15;
    /**
     * Final float per instance. The preset constructor calls pass only the literals 0.0F and 1.0F
     * in their float positions, not computed constants.
     */
    private final float ratio;
    private static int intConstant12;
    private static int stringId26;
    private static long stringKeyMask80;
    private static long counterArrayLength;
    private static long seedIS;
    private static long stringKey58;
    private static int stringId79;
    private static long stringKeyMask43;
    private static long longConstant1;
    private static long stringKey45;
    private static int deniedResult;
    private static int stringIdMask68;
    private static long stringKey42;
    private static long stringKey25;
    private static int intSeedF;
    private static long stringKey20;
    private static long stringKey60;
    private static long site1KeyMask;
    /**
     * Set through Float.intBitsToFloat, so the rotated int is read as a raw IEEE 754 bit pattern
     * rather than converted numerically.
     */
    private static float floatConstant;
    private static int stringId38;
    private static int site0Id;
    private static long stringKey36;
    private static long seedIR;
    private static int stringIdMask53;
    private static int stringIdMask58;
    private static int stringId59;
    private static long stringKeyMask60;
    /**
     * A CaptchaGroup, not a boolean. It is loaded by loadTemplate from two decrypted strings
     * inside the try block, after firstPairTemplate.
     */
    public static CaptchaGroup FALSE_VALUE;
    private static int stringId70;
    private static int firstPresetArg15;
    private static int stringId54;
    private static int captchaSlotGX;
    private static long fifthIndex;
    private static long stringKey47;
    private static int thirdPresetArg12;
    private static long stringKey43;
    private static long stringKey29;
    private static int thirdPresetArg2;
    private static long site5Key;
    private static int secondPresetArg19;
    private static int stringIdMask41;
    private static int stringId45;
    private static long encryptedStringCount;
    private static long seedIH;
    private static int firstPresetArg17;
    private static int intTableIndexB;
    private static long seedHB;
    private static long seedGW;
    private static long stringKey37;
    private static long stringKey21;
    private static int stringId83;
    private static int intConstant11;
    private static int stringId49;
    private static long stringKey72;
    private static int thirdPresetArg14;
    private static int site11Id;
    private static int intConstant2;
    private static long seedP;
    private static long stringKeyMask56;
    private static long stringKeyMask26;
    private static int firstPresetSlot2;
    private static int stringIdMask61;
    private static int site8Id;
    private static int site2Id;
    private static long stringKeyMask37;
    /**
     * Integer.reverse(-1) leaves all 32 bits set, so this holds -1.
     */
    private static int stringCacheSize;
    private static int site13Id;
    private static int stringIdMask73;
    private static int stringId19;
    /**
     * Rotating -1 by any distance gives -1. The value is therefore -1, and site0Id & site0IdMask
     * equals site0Id unchanged.
     */
    private static int site0IdMask;
    private static long stringKeyMask50;
    private static int longTableIndexB;
    private static long stringKey73;
    private static int seedO;
    private static int secondPresetRecordCount;
    private static long stringKey52;
    private static int intTableIndexH;
    private static long stringKey41;
    private static long stringKey31;

    static {
        // Encoded numeric constants; most serve as ids and keys for the string decryption sites.
        stringKeyMask0 = Long.reverse(-8935141660703064064L);
        // The pattern (x >>> n | x << -n) is a 32-bit rotate right by n, and & ~0 ANDs with all
        // ones, which changes nothing. Here 4194304 is 2^22, rotating right by 22 gives 1, and the
        // left shift by 10 overflows to 0, so stringId1 is 1.
        stringId1 = (4194304 >>> 22 | 4194304 << -22) & ~0;
        // ~241 + 1 is the two's-complement negation -241. Java keeps only the low 5 bits of an int
        // shift distance, so 241 acts as 17. Rotating -1 by any distance still gives -1.
        intSeedF = (-1 >>> 241 | -1 << ~241 + 1) & ~0;
        stringKey1 = Long.reverse(-3640791727799483700L);
        // Integer.reverse mirrors bit i to bit 31 - i. 1073741824 is 2^30, so bit 30 lands on bit
        // 1 and seedO becomes 2.
        seedO = Integer.reverse(1073741824);
        seedP = Long.reverse(5294349932903580364L);
        limitTable = Long.reverse(-8935141660703064064L);
        maskAll = Integer.reverse(-1073741824);
        // Same rotation idiom with an all-ones operand, so seedS is -1 regardless of the distance.
        CaptchaConstants.seedS = -1 >>> 2 | -1 << ~2 + 1;
        keyByteT = Long.reverse(-3640791727799483700L);
        // 169 reduces to 9 (169 - 160), and 2048 (2^11) rotated right by 9 gives 4. The left shift
        // by 23 overflows to 0.
        intTableIndexE = (2048 >>> 169 | 2048 << -169) & ~0;
        timeSeedA = Long.reverse(-3640791727799483700L);
        // 133 reduces to 5, and 160 shifted right by 5 is 5. Bits 5 and 7 shifted left by 27 fall
        // off the top, so the OR adds nothing.
        seedW = (160 >>> 133 | 160 << -133) & ~0;
        allowedFlags = Long.reverse(-3640791727799483700L);
        hostNameDefaultFlags = (98304 >>> 14 | 98304 << -14) & ~0;
        blockedFlags = Long.reverse(5294349932903580364L);
        defaultAddressFlags = Long.reverse(-8935141660703064064L);
        intervalMillis = Integer.reverse(1342177280);
        resetValue = (114688 >>> 174 | 114688 << ~174 + 1) & ~0;
        trueResult = Long.reverse(-3640791727799483700L);
        deniedResult = Integer.reverse(268435456);
        stringCacheSize = Integer.reverse(-1);
        encryptedStringCount = Long.reverse(-3640791727799483700L);
        seventhIndex = (9437184 >>> 52 | 9437184 << -52) & ~0;
        intTableIndexJ = Long.reverse(-3640791727799483700L);
        keyByteU = Integer.reverse(1342177280);
        ninthIndex = Long.reverse(5294349932903580364L);
        counterArrayLength = Long.reverse(-8935141660703064064L);
        firstCounterIndex = Integer.reverse(-805306368);
        fifthIndex = Long.reverse(5294349932903580364L);
        sixthIndex = Long.reverse(-8935141660703064064L);
        fourthCounterIndex = (805306368 >>> 26 | 805306368 << ~26 + 1) & ~0;
        active = Long.reverse(5294349932903580364L);
        secondListEnabled = Long.reverse(-8935141660703064064L);
        intTableIndexG = Integer.reverse(Integer.MIN_VALUE);
        // Rotating 0 by any distance gives 0.
        eighthIndex = 0 >>> 4 | 0 << -4;
        intTableIndexK = 851968 >>> 176 | 851968 << -176;
        intTableIndexI = Long.reverse(-3640791727799483700L);
        intTableIndexC = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexH = Integer.reverse(0);
        intTableIndexD = Integer.reverse(1879048192);
        longTableSize = Long.reverse(5294349932903580364L);
        longTableIndexA = Long.reverse(-8935141660703064064L);
        longTableIndexB = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexB = 0 >>> 74 | 0 << ~74 + 1;
        sizeIndex = Integer.reverse(-268435456);
        stringKey15 = Long.reverse(-3640791727799483700L);
        longConstant1 = Long.reverse(640637046993453056L);
        // 81 reduces to 17, and 2097152 (2^21) rotated right by 17 gives 16, matching the number
        // in the field name.
        stringId16 = 2097152 >>> 81 | 2097152 << -81;
        stringIdMask16 = Integer.reverse(-1);
        stringKey16 = Long.reverse(-3640791727799483700L);
        intConstant1 = Integer.reverse(0);
        stringId17 = 139264 >>> 77 | 139264 << ~77 + 1;
        stringKey17 = Long.reverse(-3640791727799483700L);
        // 36 shifted right by 1 is 18. Bit 0 of 36 is clear, so the left shift by 31 contributes 0
        // and stringId18 is 18.
        stringId18 = 36 >>> 1 | 36 << -1;
        // Evaluates to -1, so any id ANDed with this mask keeps all of its bits.
        stringIdMask18 = (-1 >>> 100 | -1 << -100) & ~0;
        stringKey18 = Long.reverse(-3640791727799483700L);
        intConstant2 = (8 >>> 3 | 8 << ~3 + 1) & ~0;
        intConstant3 = 0 >>> 113 | 0 << -113;
        stringId19 = Integer.reverse(-939524096);
        stringKey19 = Long.reverse(5294349932903580364L);
        stringKeyMask19 = Long.reverse(-8935141660703064064L);
        intConstant4 = (512 >>> 201 | 512 << ~201 + 1) & ~0;
        intConstant5 = Integer.reverse(0);
        stringId20 = (1073741825 >>> 60 | 1073741825 << -60) & ~0;
        stringKey20 = Long.reverse(5294349932903580364L);
        stringKeyMask20 = Long.reverse(-8935141660703064064L);
        intConstant6 = 536870912 >>> 189 | 536870912 << ~189 + 1;
        intConstant7 = Integer.reverse(0);
        stringId21 = Integer.reverse(-1476395008);
        stringKey21 = Long.reverse(5294349932903580364L);
        stringKeyMask21 = Long.reverse(-8935141660703064064L);
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1.
        intConstant8 = Integer.reverse(Integer.MIN_VALUE);
        intConstant9 = 0 >>> 35 | 0 << -35;
        stringId22 = (44 >>> 193 | 44 << ~193 + 1) & ~0;
        stringKey22 = Long.reverse(-3640791727799483700L);
        intConstant10 = Integer.reverse(Integer.MIN_VALUE);
        intConstant11 = 0 >>> 117 | 0 << -117;
        stringId23 = (5888 >>> 232 | 5888 << ~232 + 1) & ~0;
        stringKey23 = Long.reverse(-3640791727799483700L);
        stringId24 = Integer.reverse(402653184);
        stringKey24 = Long.reverse(5294349932903580364L);
        stringKeyMask24 = Long.reverse(-8935141660703064064L);
        stringId25 = (-939524096 >>> 123 | -939524096 << ~123 + 1) & ~0;
        stringIdMask25 = -1 >>> 121 | -1 << ~121 + 1;
        stringKey25 = Long.reverse(-3640791727799483700L);
        stringId26 = (3407872 >>> 113 | 3407872 << ~113 + 1) & ~0;
        stringKey26 = Long.reverse(5294349932903580364L);
        stringKeyMask26 = Long.reverse(-8935141660703064064L);
        // A shift distance of 32 reduces to 0, so both halves are 27 unchanged and the OR is 27.
        stringId27 = (27 >>> 32 | 27 << -32) & ~0;
        stringKey27 = Long.reverse(5294349932903580364L);
        stringKeyMask27 = Long.reverse(-8935141660703064064L);
        stringId28 = Integer.reverse(939524096);
        stringKey28 = Long.reverse(5294349932903580364L);
        stringKeyMask28 = Long.reverse(-8935141660703064064L);
        stringId29 = 243269632 >>> 119 | 243269632 << ~119 + 1;
        stringKey29 = Long.reverse(-3640791727799483700L);
        stringId30 = (122880 >>> 44 | 122880 << -44) & ~0;
        stringKey30 = Long.reverse(-3640791727799483700L);
        stringId31 = 7936 >>> 200 | 7936 << ~200 + 1;
        stringKey31 = Long.reverse(5294349932903580364L);
        stringKeyMask31 = Long.reverse(-8935141660703064064L);
        stringId32 = Integer.reverse(67108864);
        stringIdMask32 = Integer.reverse(-1);
        stringKey32 = Long.reverse(-3640791727799483700L);
        stringId33 = Integer.reverse(-2080374784);
        stringKey33 = Long.reverse(-3640791727799483700L);
        stringId34 = (557056 >>> 46 | 557056 << -46) & ~0;
        stringKey34 = Long.reverse(5294349932903580364L);
        stringKeyMask34 = Long.reverse(-8935141660703064064L);
        stringId35 = 293601280 >>> 151 | 293601280 << ~151 + 1;
        stringKey35 = Long.reverse(5294349932903580364L);
        stringKeyMask35 = Long.reverse(-8935141660703064064L);
        stringId36 = Integer.reverse(603979776);
        stringIdMask36 = Integer.reverse(-1);
        stringKey36 = Long.reverse(-3640791727799483700L);
        stringId37 = 1184 >>> 165 | 1184 << -165;
        stringKey37 = Long.reverse(5294349932903580364L);
        stringKeyMask37 = Long.reverse(-8935141660703064064L);
        stringId38 = Integer.reverse(1677721600);
        stringKey38 = Long.reverse(5294349932903580364L);
        stringKeyMask38 = Long.reverse(-8935141660703064064L);
        stringId39 = (163577856 >>> 86 | 163577856 << ~86 + 1) & ~0;
        stringKey39 = Long.reverse(-3640791727799483700L);
        stringId40 = Integer.reverse(335544320);
        stringKey40 = Long.reverse(-3640791727799483700L);
        stringId41 = 328 >>> 163 | 328 << ~163 + 1;
        // 64 reduces to 0, so both halves are -1 and the mask is -1.
        stringIdMask41 = -1 >>> 64 | -1 << -64;
        stringKey41 = Long.reverse(-3640791727799483700L);
        intConstant12 = Integer.reverse(1342177280);
        stringId42 = (21 >>> 223 | 21 << -223) & ~0;
        stringKey42 = Long.reverse(5294349932903580364L);
        stringKeyMask42 = Long.reverse(-8935141660703064064L);
        stringId43 = Integer.reverse(-738197504);
        stringKey43 = Long.reverse(5294349932903580364L);
        stringKeyMask43 = Long.reverse(-8935141660703064064L);
        stringId44 = (-1342177280 >>> 154 | -1342177280 << -154) & ~0;
        stringIdMask44 = (-1 >>> 15 | -1 << ~15 + 1) & ~0;
        stringKey44 = Long.reverse(-3640791727799483700L);
        intConstant13 = Integer.reverse(1342177280);
        stringId45 = (11520 >>> 40 | 11520 << -40) & ~0;
        stringKey45 = Long.reverse(5294349932903580364L);
        stringKeyMask45 = Long.reverse(-8935141660703064064L);
        stringId46 = 385875968 >>> 247 | 385875968 << -247;
        stringIdMask46 = Integer.reverse(-1);
        stringKey46 = Long.reverse(-3640791727799483700L);
        stringId47 = 6016 >>> 39 | 6016 << -39;
        stringKey47 = Long.reverse(5294349932903580364L);
        stringKeyMask47 = Long.reverse(-8935141660703064064L);
        stringId48 = Integer.reverse(201326592);
        stringIdMask48 = Integer.reverse(-1);
        stringKey48 = Long.reverse(-3640791727799483700L);
        stringId49 = Integer.reverse(-1946157056);
        stringKey49 = Long.reverse(5294349932903580364L);
        stringKeyMask49 = Long.reverse(-8935141660703064064L);
        // The int is rotated first and then reinterpreted as float bits. Changing the rotation
        // changes the float's bit pattern, not a scaled value.
        floatConstant = Float.intBitsToFloat((888615731 >>> 26 | 888615731 << ~26 + 1) & ~0);
        stringId50 = Integer.reverse(1275068416);
        stringKey50 = Long.reverse(5294349932903580364L);
        stringKeyMask50 = Long.reverse(-8935141660703064064L);
        stringId51 = Integer.reverse(-872415232);
        stringKey51 = Long.reverse(5294349932903580364L);
        stringKeyMask51 = Long.reverse(-8935141660703064064L);
        stringId52 = 6656 >>> 71 | 6656 << -71;
        stringKey52 = Long.reverse(5294349932903580364L);
        stringKeyMask52 = Long.reverse(-8935141660703064064L);
        // ~0 + 1 is 0, so both halves are 53 unshifted and stringId53 is 53.
        stringId53 = 53 >>> 0 | 53 << ~0 + 1;
        stringIdMask53 = (-1 >>> 24 | -1 << ~24 + 1) & ~0;
        stringKey53 = Long.reverse(-3640791727799483700L);
        // 255 reduces to 31, so the right shift yields 0 and the left shift by -255, which is 1,
        // doubles 27 to 54.
        stringId54 = 27 >>> 255 | 27 << -255;
        stringKey54 = Long.reverse(-3640791727799483700L);
        stringId55 = 7208960 >>> 17 | 7208960 << -17;
        stringKey55 = Long.reverse(5294349932903580364L);
        stringKeyMask55 = Long.reverse(-8935141660703064064L);
        intConstant14 = (33554432 >>> 249 | 33554432 << ~249 + 1) & ~0;
        stringId56 = Integer.reverse(469762048);
        stringKey56 = Long.reverse(5294349932903580364L);
        stringKeyMask56 = Long.reverse(-8935141660703064064L);
        stringId57 = Integer.reverse(-1677721600);
        stringIdMask57 = (-1 >>> 92 | -1 << ~92 + 1) & ~0;
        stringKey57 = Long.reverse(-3640791727799483700L);
        stringId58 = Integer.reverse(1543503872);
        stringIdMask58 = -1 >>> 105 | -1 << -105;
        stringKey58 = Long.reverse(-3640791727799483700L);
        stringId59 = Integer.reverse(-603979776);
        stringKey59 = Long.reverse(-3640791727799483700L);
        stringId60 = (120 >>> 193 | 120 << ~193 + 1) & ~0;
        stringKey60 = Long.reverse(5294349932903580364L);
        stringKeyMask60 = Long.reverse(-8935141660703064064L);
        stringId61 = (-402653183 >>> 123 | -402653183 << -123) & ~0;
        stringIdMask61 = (-1 >>> 194 | -1 << ~194 + 1) & ~0;
        stringKey61 = Long.reverse(-3640791727799483700L);
        intConstant15 = 640 >>> 198 | 640 << -198;
        stringId62 = Integer.reverse(2080374784);
        stringKey62 = Long.reverse(5294349932903580364L);
        seedGW = Long.reverse(-8935141660703064064L);
        captchaSlotGX = -268435453 >>> 220 | -268435453 << -220;
        stringKey63 = Long.reverse(-3640791727799483700L);
        stringId64 = Integer.reverse(33554432);
        stringKey64 = Long.reverse(5294349932903580364L);
        seedHB = Long.reverse(-8935141660703064064L);
        stringId65 = Integer.reverse(-2113929216);
        stringKey65 = Long.reverse(-3640791727799483700L);
        intConstant16 = Integer.reverse(0);
        intConstant17 = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
        // 95 reduces to 31, which makes this a rotate left by 1: 33 becomes 66.
        stringId66 = (33 >>> 95 | 33 << ~95 + 1) & ~0;
        stringIdMask66 = -1 >>> 234 | -1 << -234;
        stringKey66 = Long.reverse(-3640791727799483700L);
        stringId67 = (2144 >>> 165 | 2144 << ~165 + 1) & ~0;
        stringKey67 = Long.reverse(5294349932903580364L);
        stringKeyMask67 = Long.reverse(-8935141660703064064L);
        // Shifting by 0 and by -0 both leave 68, so the result is 68.
        stringId68 = 68 >>> 0 | 68 << -0;
        stringIdMask68 = -1 >>> 5 | -1 << -5;
        stringKey68 = Long.reverse(-3640791727799483700L);
        stringId69 = Integer.reverse(-1577058304);
        stringKey69 = Long.reverse(-3640791727799483700L);
        stringId70 = (8960 >>> 39 | 8960 << -39) & ~0;
        stringKey70 = Long.reverse(5294349932903580364L);
        stringKeyMask70 = Long.reverse(-8935141660703064064L);
        stringId71 = Integer.reverse(-503316480);
        stringIdMask71 = Integer.reverse(-1);
        stringKey71 = Long.reverse(-3640791727799483700L);
        stringId72 = -1879048192 >>> 153 | -1879048192 << ~153 + 1;
        stringIdMask72 = Integer.reverse(-1);
        stringKey72 = Long.reverse(-3640791727799483700L);
        stringId73 = Integer.reverse(-1845493760);
        stringIdMask73 = Integer.reverse(-1);
        stringKey73 = Long.reverse(-3640791727799483700L);
        stringId74 = Integer.reverse(1375731712);
        stringIdMask74 = -1 >>> 77 | -1 << -77;
        seedF = Long.reverse(-3640791727799483700L);
        stringId75 = Integer.reverse(-771751936);
        seedIH = Long.reverse(5294349932903580364L);
        stringKeyMask75 = Long.reverse(-8935141660703064064L);
        stringId76 = Integer.reverse(838860800);
        stringKey76 = Long.reverse(5294349932903580364L);
        stringKeyMask76 = Long.reverse(-8935141660703064064L);
        intConstant18 = 67108864 >>> 91 | 67108864 << ~91 + 1;
        stringId77 = Integer.reverse(-1308622848);
        stringKey77 = Long.reverse(5294349932903580364L);
        stringKeyMask77 = Long.reverse(-8935141660703064064L);
        stringId78 = Integer.reverse(1912602624);
        seedIR = Long.reverse(5294349932903580364L);
        seedIS = Long.reverse(-8935141660703064064L);
        stringId79 = Integer.reverse(-234881024);
        stringKey79 = Long.reverse(5294349932903580364L);
        stringKeyMask79 = Long.reverse(-8935141660703064064L);
        stringId80 = 167772160 >>> 245 | 167772160 << -245;
        stringKey80 = Long.reverse(5294349932903580364L);
        stringKeyMask80 = Long.reverse(-8935141660703064064L);
        stringId81 = Integer.reverse(-1979711488);
        stringKey81 = Long.reverse(-3640791727799483700L);
        stringId82 = 167936 >>> 171 | 167936 << -171;
        stringIdMask82 = -1 >>> 39 | -1 << -39;
        seedD = Long.reverse(-3640791727799483700L);
        stringId83 = Integer.reverse(-905969664);
        stringKey83 = Long.reverse(-3640791727799483700L);
        stringId84 = Integer.reverse(704643072);
        seedJH = Long.reverse(5294349932903580364L);
        seedI = Long.reverse(-8935141660703064064L);
        // Both array lengths must be assigned before the allocations at the end of the constant
        // list, since new String[n] reads them there.
        decryptedStringsLength = Integer.reverse(1711276032);
        // 93 reduces to 29. -1073741812 is 0xC000000C, and rotating it right by 29 joins its top
        // three bits (6) with the low bits shifted left by 3 (0x60) to give 0x66, which is 102,
        // the same length as decryptedStrings.
        encryptedStringsLength = -1073741812 >>> 93 | -1073741812 << ~93 + 1;
        site0Id = Integer.reverse(-1442840576);
        site0IdMask = (-1 >>> 139 | -1 << ~139 + 1) & ~0;
        site0Key = Long.reverse(-3640791727799483700L);
        // The first preset's ints work out as follows. Arg2 and arg3 are 0. Arg5, arg9, arg10 and
        // arg12 are 1. Arg15 and arg20 are 256. Arg4, arg8, arg13, arg14, arg17, arg18 and arg19
        // are 0.
        CaptchaConstants.firstPresetArg2 = Integer.reverse(0);
        CaptchaConstants.firstPresetArg3 = Integer.reverse(0);
        CaptchaConstants.firstPresetArg4 = Integer.reverse(0);
        // 241 reduces to 17, and 131072 (2^17) rotated right by 17 gives 1, so the first preset
        // passes true in the fifth constructor position.
        CaptchaConstants.firstPresetArg5 = 131072 >>> 241 | 131072 << ~241 + 1;
        site1Id = Integer.reverse(1778384896);
        site1Key = Long.reverse(5294349932903580364L);
        site1KeyMask = Long.reverse(-8935141660703064064L);
        CaptchaConstants.firstPresetArg8 = 0 >>> 144 | 0 << ~144 + 1;
        CaptchaConstants.firstPresetArg9 = 16 >>> 132 | 16 << ~132 + 1;
        CaptchaConstants.firstPresetArg10 = Integer.reverse(Integer.MIN_VALUE);
        site2Id = 1425408 >>> 46 | 1425408 << ~46 + 1;
        site2Key = Long.reverse(5294349932903580364L);
        site2KeyMask = Long.reverse(-8935141660703064064L);
        CaptchaConstants.firstPresetArg12 = (16777216 >>> 120 | 16777216 << -120) & ~0;
        CaptchaConstants.firstPresetArg13 = (0 >>> 226 | 0 << ~226 + 1) & ~0;
        CaptchaConstants.firstPresetArg14 = Integer.reverse(0);
        // 203 reduces to 11, and 524288 (2^19) shifted right by 11 gives 256.
        CaptchaConstants.firstPresetArg15 = (524288 >>> 203 | 524288 << -203) & ~0;
        CaptchaConstants.firstPresetArg17 = 0 >>> 182 | 0 << -182;
        CaptchaConstants.firstPresetArg18 = Integer.reverse(0);
        CaptchaConstants.firstPresetArg19 = (0 >>> 180 | 0 << ~180 + 1) & ~0;
        CaptchaConstants.firstPresetArg20 = Integer.reverse(8388608);
        // Evaluates to 3, the length of firstPresetRecords. Each slot index below must stay under
        // it, or the array store throws during class initialization.
        firstPresetRecordCount = Integer.reverse(-1073741824);
        // Slot indices work out to 0, Integer.reverse(Integer.MIN_VALUE) = 1 and
        // Integer.reverse(1073741824) = 2, so all three array positions are filled and none is
        // left null.
        firstPresetSlot0 = (0 >>> 136 | 0 << -136) & ~0;
        firstPresetSlot1 = Integer.reverse(Integer.MIN_VALUE);
        firstPresetSlot2 = Integer.reverse(1073741824);
        site3Id = (92274688 >>> 20 | 92274688 << ~20 + 1) & ~0;
        site3IdMask = (-1 >>> 111 | -1 << -111) & ~0;
        site3Key = Long.reverse(-3640791727799483700L);
        // The second preset differs from the first in arg2 and arg3. Integer.reverse(-1) is -1 and
        // Integer.reverse(1073741824) is 2. Its other ints match the first preset's values: 1 for
        // arg5, arg9, arg10 and arg12, 256 for arg15 and arg20, 0 elsewhere.
        CaptchaConstants.secondPresetArg2 = Integer.reverse(-1);
        CaptchaConstants.secondPresetArg3 = Integer.reverse(1073741824);
        CaptchaConstants.secondPresetArg4 = Integer.reverse(0);
        CaptchaConstants.secondPresetArg5 = 16777216 >>> 216 | 16777216 << ~216 + 1;
        site4Id = Integer.reverse(-1711276032);
        site4Key = Long.reverse(-3640791727799483700L);
        CaptchaConstants.secondPresetArg8 = 0 >>> 40 | 0 << ~40 + 1;
        CaptchaConstants.secondPresetArg9 = Integer.reverse(Integer.MIN_VALUE);
        CaptchaConstants.secondPresetArg10 = Integer.reverse(Integer.MIN_VALUE);
        site5Id = (23040 >>> 200 | 23040 << -200) & ~0;
        site5Key = Long.reverse(5294349932903580364L);
        site5KeyMask = Long.reverse(-8935141660703064064L);
        CaptchaConstants.secondPresetArg12 = Integer.reverse(Integer.MIN_VALUE);
        CaptchaConstants.secondPresetArg13 = Integer.reverse(0);
        CaptchaConstants.secondPresetArg14 = Integer.reverse(0);
        // 62 reduces to 30, which is a rotate left by 2, so 64 becomes 256.
        CaptchaConstants.secondPresetArg15 = 64 >>> 62 | 64 << ~62 + 1;
        CaptchaConstants.secondPresetArg17 = 0 >>> 208 | 0 << ~208 + 1;
        CaptchaConstants.secondPresetArg18 = Integer.reverse(0);
        CaptchaConstants.secondPresetArg19 = 0 >>> 62 | 0 << -62;
        CaptchaConstants.secondPresetArg20 = 4194304 >>> 46 | 4194304 << -46;
        // 238 reduces to 14, and 16384 (2^14) rotated right by 14 gives 1, so secondPresetRecords
        // holds a single element at slot 0.
        secondPresetRecordCount = 16384 >>> 238 | 16384 << -238;
        secondPresetSlot0 = (0 >>> 23 | 0 << ~23 + 1) & ~0;
        site6Id = (95420416 >>> 116 | 95420416 << -116) & ~0;
        site6Key = Long.reverse(5294349932903580364L);
        site6KeyMask = Long.reverse(-8935141660703064064L);
        // The third preset has arg2 = 1 (reverse of MIN_VALUE) and arg3 = 3 (0x30000000 rotated
        // right by 28). Its remaining ints again match the other presets: 1 for arg5, arg9, arg10
        // and arg12, 256 for arg15 and arg20, 0 elsewhere.
        CaptchaConstants.thirdPresetArg2 = Integer.reverse(Integer.MIN_VALUE);
        CaptchaConstants.thirdPresetArg3 = (805306368 >>> 220 | 805306368 << -220) & ~0;
        CaptchaConstants.thirdPresetArg4 = Integer.reverse(0);
        CaptchaConstants.thirdPresetArg5 = Integer.reverse(Integer.MIN_VALUE);
        site7Id = Integer.reverse(973078528);
        site7Key = Long.reverse(5294349932903580364L);
        site7KeyMask = Long.reverse(-8935141660703064064L);
        CaptchaConstants.thirdPresetArg8 = Integer.reverse(0);
        CaptchaConstants.thirdPresetArg9 = (2097152 >>> 181 | 2097152 << -181) & ~0;
        CaptchaConstants.thirdPresetArg10 = Integer.reverse(Integer.MIN_VALUE);
        site8Id = 1946157057 >>> 186 | 1946157057 << ~186 + 1;
        site8Key = Long.reverse(5294349932903580364L);
        site8KeyMask = Long.reverse(-8935141660703064064L);
        CaptchaConstants.thirdPresetArg12 = 32768 >>> 143 | 32768 << ~143 + 1;
        CaptchaConstants.thirdPresetArg13 = 0 >>> 233 | 0 << ~233 + 1;
        CaptchaConstants.thirdPresetArg14 = Integer.reverse(0);
        CaptchaConstants.thirdPresetArg15 = Integer.reverse(8388608);
        CaptchaConstants.thirdPresetArg17 = (0 >>> 43 | 0 << -43) & ~0;
        CaptchaConstants.thirdPresetArg18 = Integer.reverse(0);
        CaptchaConstants.thirdPresetArg19 = (0 >>> 245 | 0 << ~245 + 1) & ~0;
        CaptchaConstants.thirdPresetArg20 = Integer.reverse(8388608);
        // 168 reduces to 8, and 256 rotated right by 8 gives 1, so thirdPresetRecords has length 1
        // and its one slot is 0.
        thirdPresetRecordCount = (256 >>> 168 | 256 << -168) & ~0;
        thirdPresetSlot0 = Integer.reverse(0);
        site9Id = Integer.reverse(2046820352);
        site9Key = Long.reverse(5294349932903580364L);
        site9KeyMask = Long.reverse(-8935141660703064064L);
        site10Id = (-2147483601 >>> 223 | -2147483601 << -223) & ~0;
        site10Key = Long.reverse(5294349932903580364L);
        site10KeyMask = Long.reverse(-8935141660703064064L);
        site11Id = Integer.reverse(100663296);
        site11IdMask = Integer.reverse(-1);
        site11Key = Long.reverse(-3640791727799483700L);
        site12Id = Integer.reverse(-2046820352);
        site12IdMask = Integer.reverse(-1);
        site12Key = Long.reverse(-3640791727799483700L);
        site13Id = (-2013265919 >>> 122 | -2013265919 << -122) & ~0;
        site13Key = Long.reverse(5294349932903580364L);
        site13KeyMask = Long.reverse(-8935141660703064064L);
        site14Id = Integer.reverse(-973078528);
        site14Key = Long.reverse(5294349932903580364L);
        site14KeyMask = Long.reverse(-8935141660703064064L);
        site15Id = Integer.reverse(637534208);
        site15Key = Long.reverse(5294349932903580364L);
        site15KeyMask = Long.reverse(-8935141660703064064L);
        site16Id = Integer.reverse(-1509949440);
        site16IdMask = Integer.reverse(-1);
        site16Key = Long.reverse(-3640791727799483700L);
        // Allocated after both length constants are set and before loadStringTables runs. Moving
        // these lines above the length assignments would allocate zero-length arrays.
        decryptedStrings = new String[decryptedStringsLength];
        encryptedStrings = new String[encryptedStringsLength];
        // Sits between the array allocations and the first decryptSite call. The preset and
        // template code below depends on that order being kept.
        loadStringTables();

        // Built-in presets
        String firstPresetLabel = decryptSite0(site0Id & site0IdMask, site0Key);
        // These locals reuse the static field names, so the right side must be qualified with
        // CaptchaConstants. Without the prefix it would read the uninitialized local itself, which
        // does not compile.
        int firstPresetArg2 = CaptchaConstants.firstPresetArg2;
        int firstPresetArg3 = CaptchaConstants.firstPresetArg3;
        int firstPresetArg4 = CaptchaConstants.firstPresetArg4;
        int firstPresetArg5 = CaptchaConstants.firstPresetArg5;
        // Sites with a key mask pass id and key ^ mask. Sites with an id mask, such as site0, pass
        // id & mask and the raw key. The id masks shown here all evaluate to -1.
        String firstPresetArg7 = decryptSite1(site1Id, site1Key ^ site1KeyMask);
        int firstPresetArg8 = CaptchaConstants.firstPresetArg8;
        int firstPresetArg9 = CaptchaConstants.firstPresetArg9;
        int firstPresetArg10 = CaptchaConstants.firstPresetArg10;
        String firstPresetArg11 = decryptSite2(site2Id, site2Key ^ site2KeyMask);
        int firstPresetArg12 = CaptchaConstants.firstPresetArg12;
        int firstPresetArg13 = CaptchaConstants.firstPresetArg13;
        int firstPresetArg14 = CaptchaConstants.firstPresetArg14;
        int firstPresetArg15 = CaptchaConstants.firstPresetArg15;
        int firstPresetArg17 = CaptchaConstants.firstPresetArg17;
        int firstPresetArg18 = CaptchaConstants.firstPresetArg18;
        int firstPresetArg19 = CaptchaConstants.firstPresetArg19;
        int firstPresetArg20 = CaptchaConstants.firstPresetArg20;
        // Sized by firstPresetRecordCount (3). Any slot not assigned below would remain null
        // inside the wrapped list.
        CaptchaRecord[] firstPresetRecords = new CaptchaRecord[firstPresetRecordCount];
        // Fills slots 0, 1 and 2 in order with CaptchaRecord.tag, secondTag and decodedStrings, so
        // the list order follows the slot constants, not the order of these lines.
        firstPresetRecords[firstPresetSlot0] = CaptchaRecord.tag;
        firstPresetRecords[firstPresetSlot1] = CaptchaRecord.secondTag;
        firstPresetRecords[firstPresetSlot2] = CaptchaRecord.decodedStrings;
        // Twenty-one arguments in this order: label, two ints, two booleans, 0.0F, a string, three
        // booleans, a string, a boolean, three ints, 1.0F, two booleans, two ints and the record
        // list. The local names skip 6 and 16 because those positions take float literals.
        firstPreset = new CaptchaConstants(firstPresetLabel, firstPresetArg2, firstPresetArg3, firstPresetArg4 != 0, firstPresetArg5 != 0, 0.0F, firstPresetArg7, firstPresetArg8 != 0,
                firstPresetArg9 != 0, firstPresetArg10 != 0, firstPresetArg11, firstPresetArg12 != 0, firstPresetArg13, firstPresetArg14, firstPresetArg15, 1.0F, firstPresetArg17 != 0, firstPresetArg18 != 0, firstPresetArg19, firstPresetArg20,
                WrappedList.of(firstPresetRecords));
        // Uses the id-mask form. site3IdMask is -1, so the id passes through unchanged with the
        // raw key.
        String secondPresetLabel = decryptSite3(site3Id & site3IdMask, site3Key);
        int secondPresetArg2 = CaptchaConstants.secondPresetArg2;
        int secondPresetArg3 = CaptchaConstants.secondPresetArg3;
        int secondPresetArg4 = CaptchaConstants.secondPresetArg4;
        int secondPresetArg5 = CaptchaConstants.secondPresetArg5;
        // Site 4 passes both its id and key without any mask.
        String secondPresetArg7 = decryptSite4(site4Id, site4Key);
        int secondPresetArg8 = CaptchaConstants.secondPresetArg8;
        int secondPresetArg9 = CaptchaConstants.secondPresetArg9;
        int secondPresetArg10 = CaptchaConstants.secondPresetArg10;
        String secondPresetArg11 = decryptSite5(site5Id, site5Key ^ site5KeyMask);
        int secondPresetArg12 = CaptchaConstants.secondPresetArg12;
        int secondPresetArg13 = CaptchaConstants.secondPresetArg13;
        int secondPresetArg14 = CaptchaConstants.secondPresetArg14;
        int secondPresetArg15 = CaptchaConstants.secondPresetArg15;
        int secondPresetArg17 = CaptchaConstants.secondPresetArg17;
        int secondPresetArg18 = CaptchaConstants.secondPresetArg18;
        int secondPresetArg19 = CaptchaConstants.secondPresetArg19;
        int secondPresetArg20 = CaptchaConstants.secondPresetArg20;
        CaptchaRecord[] secondPresetRecords = new CaptchaRecord[secondPresetRecordCount];
        // The single slot 0 receives CaptchaRecord.encodedStrings.
        secondPresetRecords[secondPresetSlot0] = CaptchaRecord.encodedStrings;
        // Same argument layout as firstPreset. Only the label, the two strings, arg2 and arg3 (-1
        // and 2) and the one-element record list differ in value.
        secondPreset = new CaptchaConstants(secondPresetLabel, secondPresetArg2, secondPresetArg3, secondPresetArg4 != 0, secondPresetArg5 != 0, 0.0F, secondPresetArg7, secondPresetArg8 != 0,
                secondPresetArg9 != 0, secondPresetArg10 != 0, secondPresetArg11, secondPresetArg12 != 0, secondPresetArg13, secondPresetArg14, secondPresetArg15, 1.0F, secondPresetArg17 != 0, secondPresetArg18 != 0, secondPresetArg19, secondPresetArg20,
                WrappedList.of(secondPresetRecords));
        // Uses the key-mask form: site6Key ^ site6KeyMask with the id passed as is.
        String thirdPresetLabel = decryptSite6(site6Id, site6Key ^ site6KeyMask);
        int thirdPresetArg2 = CaptchaConstants.thirdPresetArg2;
        int thirdPresetArg3 = CaptchaConstants.thirdPresetArg3;
        int thirdPresetArg4 = CaptchaConstants.thirdPresetArg4;
        int thirdPresetArg5 = CaptchaConstants.thirdPresetArg5;
        String thirdPresetArg7 = decryptSite7(site7Id, site7Key ^ site7KeyMask);
        int thirdPresetArg8 = CaptchaConstants.thirdPresetArg8;
        int thirdPresetArg9 = CaptchaConstants.thirdPresetArg9;
        int thirdPresetArg10 = CaptchaConstants.thirdPresetArg10;
        String thirdPresetArg11 = decryptSite8(site8Id, site8Key ^ site8KeyMask);
        int thirdPresetArg12 = CaptchaConstants.thirdPresetArg12;
        int thirdPresetArg13 = CaptchaConstants.thirdPresetArg13;
        int thirdPresetArg14 = CaptchaConstants.thirdPresetArg14;
        int thirdPresetArg15 = CaptchaConstants.thirdPresetArg15;
        int thirdPresetArg17 = CaptchaConstants.thirdPresetArg17;
        int thirdPresetArg18 = CaptchaConstants.thirdPresetArg18;
        int thirdPresetArg19 = CaptchaConstants.thirdPresetArg19;
        int thirdPresetArg20 = CaptchaConstants.thirdPresetArg20;
        CaptchaRecord[] thirdPresetRecords = new CaptchaRecord[thirdPresetRecordCount];
        // The one slot receives CaptchaRecord.lastTag.
        thirdPresetRecords[thirdPresetSlot0] = CaptchaRecord.lastTag;
        // Same argument layout again, with arg2 = 1 and arg3 = 3 and a single
        // CaptchaRecord.lastTag in the list.
        thirdPreset = new CaptchaConstants(thirdPresetLabel, thirdPresetArg2, thirdPresetArg3, thirdPresetArg4 != 0, thirdPresetArg5 != 0, 0.0F, thirdPresetArg7, thirdPresetArg8 != 0,
                thirdPresetArg9 != 0, thirdPresetArg10 != 0, thirdPresetArg11, thirdPresetArg12 != 0, thirdPresetArg13, thirdPresetArg14, thirdPresetArg15, 1.0F, thirdPresetArg17 != 0, thirdPresetArg18 != 0, thirdPresetArg19, thirdPresetArg20,
                WrappedList.of(thirdPresetRecords));
        // The six template assignments run in order inside one try. If one throws, the later ones
        // are skipped and the static block ends with the rethrow.
        try {
            // loadTemplate takes two decrypted strings (sites 9 and 10). The two later
            // decodeTemplate calls in this block take one string each.
            firstPairTemplate = loadTemplate(decryptSite9(site9Id, site9Key ^ site9KeyMask), decryptSite10(site10Id, site10Key ^ site10KeyMask));
            // Sites 11 and 12 use the id-mask form. Both masks are Integer.reverse(-1), which is
            // -1, so the ids are unchanged.
            FALSE_VALUE = loadTemplate(decryptSite11(site11Id & site11IdMask, site11Key), decryptSite12(site12Id & site12IdMask, site12Key));
            // firstTemplate, secondTemplate and thirdTemplate each come from a single key-masked
            // site (13, 14 and 15).
            firstTemplate = decodeTemplate(decryptSite13(site13Id, site13Key ^ site13KeyMask));
            secondTemplate = decodeTemplate(decryptSite14(site14Id, site14Key ^ site14KeyMask));
            thirdTemplate = decodeTemplate(decryptSite15(site15Id, site15Key ^ site15KeyMask));
            // Site 16 uses the id-mask form with the raw key. Its mask is -1, as for sites 11 and
            // 12.
            fourthTemplate = decodeTemplate(decryptSite16(site16Id & site16IdMask, site16Key));
        } catch (IOException ex) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped. The JVM reports it as ExceptionInInitializerError, and later uses of the
            // class fail with NoClassDefFoundError.
            throw new RuntimeException(ex);
        }
    }

}

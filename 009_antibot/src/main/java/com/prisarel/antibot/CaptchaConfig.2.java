/*
 * Builds the class's static defaults in one static initializer that runs top to bottom. First it
 * fills a table of int, long and float fields from bit-reversal and rotation expressions. It then
 * sizes two 102-slot string arrays and calls initializeStrings(). The steps after that read the
 * table: seventeen decodeString calls take index and key fields, three CaptchaConfig defaults are
 * built from decoded strings, int-derived flags and Tag arrays, and six template fields are loaded
 * through loadTemplate or loadCaptchaTemplate. Each step reads fields written earlier in the same
 * block, so the order of its statements is what keeps every read after its write.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.Compound;
import java.io.IOException;

/**
 * Instances carry a final enabled flag. The class also holds shared static defaults, such as
 * defaultInstance and the public Compound fields, which other code reads once class initialization
 * has finished, and many private static constants that the static initializer fills.
 */
public class CaptchaConfig {
    /**
     * Holds 86 once the static block has run; decodeString1 receives it as an unmasked index,
     * paired with the XOR of defaultPrimaryParam7Key and defaultPrimaryParam7KeyMask.
     */
    private static int defaultPrimaryParam7Index;
    /**
     * Set to Integer.reverse(1711276032), which is 102, the same value as decryptedStringsLength,
     * so both arrays have slots 0 to 101.
     */
    private static int encodedStringsLength;
    private static long longConstant58;
    private static long longConstant48;
    private static long longConstant110;
    private static long longConstant41;
    private static int defaultSecondaryParam4;
    private static int defaultSecondaryParam19;
    private static int intConstant122;
    /**
     * Public and not final, so any code can replace it after class initialization; the static
     * block sets it from loadTemplate, using the strings decoded at indices 96 and 97.
     */
    public static Compound buildBundle;
    private static int intConstant23;
    private static int intConstant80;
    private static int intConstant30;
    private static long captchaTemplateSecondKey;
    private static int intConstant14;
    private static long longConstant19;
    /**
     * Final instance field, so every constructor must assign it exactly once and it cannot change
     * afterwards.
     */
    private final boolean enabled;
    private static int defaultInstanceParam19;
    private static int defaultSecondaryParam14;
    private static long longConstant27;
    private static int defaultPrimaryParam9;
    private static int defaultInstanceParam8;
    private static long longConstant64;
    /**
     * Paired with defaultPrimaryParam7Key; only their XOR is passed to decodeString1, so neither
     * value alone is the key that call receives.
     */
    private static long defaultPrimaryParam7KeyMask;
    private static int intConstant35;
    private static long longConstant121;
    private static long longConstant67;
    private static long longConstant4;
    private static int defaultPrimaryParam13;
    private static long longConstant73;
    private static int intConstant110;
    private static int intConstant1;
    private static int defaultSecondaryParam1Index;
    /**
     * Third default built in the static block, from strings at indices 91, 92 and 93 and a
     * one-element Tag array holding Tag.FIFTH; like any static reference field it reads as null
     * until that constructor call returns.
     */
    public static CaptchaConfig defaultInstance;
    private static long longConstant35;
    private static long longConstant28;
    private static long longConstant34;
    private static int defaultPrimaryParam18;
    private static int intConstant54;
    private static int defaultSecondaryParam11Index;
    private static int defaultInstanceParam4;
    private static long longConstant55;
    private static int captchaTemplateSecondIndex;
    private static int intConstant6;
    private static long longConstant83;
    private static int intConstant26;
    private static long longConstant128;
    private static long longConstant77;
    private static long longConstant15;
    private static long defaultInstanceParam11KeyMask;
    private static int intConstant17;
    private static long longConstant92;
    private static long defaultTertiaryKey;
    private static int intConstant32;
    private static int intConstant33;
    private static long longConstant116;
    private static long longConstant97;
    private static int defaultSecondaryParam15;
    private static int defaultSecondaryTagsLength;
    private static int intConstant62;
    private static long longConstant56;
    private static int intConstant94;
    private static int intConstant123;
    private static int intConstant84;
    private static int intConstant58;
    private static long longConstant26;
    private static long longConstant1;
    /**
     * Integer.reverse(-1) is -1, with all 32 bits set, so ANDing defaultSecondaryParam1Index with
     * it leaves 88 unchanged.
     */
    private static int defaultSecondaryParam1IndexMask;
    private static long longConstant113;
    private static long buildBundleFirstKey;
    private static int intConstant92;
    private static int intConstant121;
    private static int defaultSecondaryParam10;
    private static long defaultQuaternaryKey;
    private static int intConstant71;
    private static long longConstant59;
    private static int intConstant103;
    private static int intConstant11;
    private static long longConstant76;
    private static long longConstant100;
    private static int intConstant86;
    private static long longConstant126;
    private static long longConstant124;
    private static long longConstant23;
    private static int defaultInstanceParam18;
    private static long longConstant68;
    private static long longConstant130;
    private static int intConstant106;
    private static int defaultPrimaryParam19;
    private static int intConstant64;
    private static int intConstant21;
    private static int intConstant27;
    private static int intConstant115;
    private static int intConstant67;
    private static long longConstant10;
    private static int intConstant34;
    private static int intConstant53;
    private static int defaultPrimaryFirstTagIndex;
    private static long longConstant114;
    private static int intConstant28;
    private static long longConstant12;
    private static long longConstant25;
    private static int defaultPrimaryTagsLength;
    private static int intConstant111;
    /**
     * Loaded by loadCaptchaTemplate from the string at index 98; if an earlier load in the same
     * try block throws, this assignment never runs and class initialization fails.
     */
    public static Compound defaultTertiary;
    private static long longConstant38;
    private static long longConstant99;
    private static long longConstant60;
    private static long longConstant133;
    private static int intConstant5;
    private static int defaultPrimaryParam2;
    private static long defaultPrimaryParam1Key;
    private static int intConstant56;
    private static int defaultInstanceParam10;
    private static long longConstant61;
    private static int intConstant50;
    private static int defaultSecondaryParam12;
    private static long buildBundleSecondKey;
    private static long longConstant129;
    private static int defaultPrimaryParam8;
    private static int intConstant36;
    private static int intConstant13;
    private static int intConstant117;
    private static long longConstant50;
    private static int intConstant10;
    private static int defaultPrimaryParam1IndexMask;
    private static int defaultPrimaryThirdTagIndex;
    private static int intConstant98;
    private static int defaultSecondaryParam2;
    private static int intConstant55;
    private static long longConstant66;
    private static int intConstant48;
    private static int defaultPrimaryParam4;
    private static int intConstant79;
    private static long longConstant88;
    private static int intConstant31;
    private static int intConstant82;
    private static int intConstant75;
    private static long longConstant120;
    private static int intConstant25;
    private static int defaultSecondaryParam5;
    private static int intConstant9;
    private static int defaultInstanceParam1Index;
    /**
     * Float.intBitsToFloat reinterprets the bit-reversed int as an IEEE 754 float, so the value is
     * fixed by those 32 bits rather than by a numeric conversion.
     */
    private static float floatConstant;
    private static long longConstant79;
    private static long longConstant14;
    private static long longConstant78;
    private static long longConstant30;
    private static long longConstant131;
    private static long longConstant87;
    private static int defaultSecondaryParam9;
    private static int intConstant113;
    private static long longConstant104;
    private static int intConstant100;
    private static int intConstant107;
    private static long longConstant127;
    private static long longConstant86;
    private static long longConstant106;
    private static int intConstant29;
    private static int intConstant46;
    private static int intConstant83;
    private static int intConstant95;
    private static long longConstant45;
    private static long longConstant33;
    private static long longConstant117;
    private static int intConstant8;
    private static int intConstant93;
    private static int defaultPrimaryParam1Index;
    private static int intConstant47;
    private static long longConstant101;
    private static long longConstant91;
    private static int intConstant38;
    private static long longConstant109;
    private static int defaultInstanceParam20;
    private static long defaultPrimaryParam11Key;
    private static long longConstant5;
    private static int intConstant15;
    private static long longConstant90;
    private static int defaultQuinaryIndex;
    private static int intConstant42;
    private static long longConstant94;
    private static int intConstant43;
    private static long defaultSecondaryParam1Key;
    private static int intConstant87;
    private static long defaultTertiaryKeyMask;
    /**
     * Filled by the last of the six template loads, from index 101, the final slot of the
     * 102-element string arrays.
     */
    public static Compound defaultFallback;
    /**
     * Integer.reverse(1711276032) gives 102: 1711276032 is 0x66000000, with bits 30, 29, 26 and 25
     * set, which reverse to bits 1, 2, 5 and 6, and 2 + 4 + 32 + 64 = 102.
     */
    private static int decryptedStringsLength;
    private static long defaultQuinaryKey;
    private static int defaultInstanceParam14;
    private static int intConstant124;
    private static int intConstant101;
    private static long longConstant57;
    private static long longConstant47;
    private static int intConstant120;
    private static long longConstant103;
    private static int defaultSecondaryParam17;
    private static long defaultSecondaryParam11Key;
    private static int intConstant119;
    private static long longConstant105;
    private static long defaultFallbackKey;
    private static long longConstant62;
    private static long longConstant118;
    private static long longConstant9;
    private static int defaultPrimaryParam17;
    private static long longConstant21;
    private static int defaultQuinaryIndexMask;
    private static long longConstant17;
    private static long longConstant37;
    private static int intConstant68;
    private static int intConstant41;
    private static int intConstant49;
    private static int intConstant112;
    private static long longConstant18;
    private static int intConstant44;
    private static long longConstant8;
    private static long longConstant52;
    private static int intConstant91;
    private static int defaultInstanceParam11Index;

    static {
        // Constant table: string lookup indices and keys, constructor arguments and array sizes
        longConstant1 = Long.reverse(-3832936907303544519L);
        longConstant2 = Long.reverse(-4179340454199820288L);
        // Each "x >>> n | x << -n" form is a rotate right by n, because Java masks int shift
        // distances to their low five bits. Here 216 & 31 = 24 and -216 & 31 = 8: 16777216 (2^24)
        // >>> 24 is 1 and 2^24 << 8 overflows to 0, giving 1.
        intConstant1 = 16777216 >>> 216 | 16777216 << -216;
        // ~204 + 1 equals -204 in two's complement, so this is the same rotation form. Rotating -1
        // by any distance keeps all bits set and yields -1, just as rotating 0 always yields 0.
        intConstant2 = -1 >>> 204 | -1 << ~204 + 1;
        longConstant3 = Long.reverse(922864299199699257L);
        // Integer.reverse mirrors the 32 bits: 1073741824 is 2^30, and bit 30 moves to bit 1,
        // giving 2.
        intConstant3 = Integer.reverse(1073741824);
        longConstant4 = Long.reverse(922864299199699257L);
        intConstant4 = Integer.reverse(-1073741824);
        longConstant5 = Long.reverse(-3832936907303544519L);
        longConstant6 = Long.reverse(-4179340454199820288L);
        intConstant5 = Integer.reverse(536870912);
        longConstant7 = Long.reverse(922864299199699257L);
        intConstant6 = 167772160 >>> 217 | 167772160 << -217;
        longConstant8 = Long.reverse(922864299199699257L);
        intConstant7 = Integer.reverse(1610612736);
        longConstant9 = Long.reverse(-3832936907303544519L);
        longConstant10 = Long.reverse(-4179340454199820288L);
        intConstant8 = Integer.reverse(1342177280);
        // ANDing with ~0 (all ones) changes nothing. 114688 is 7 × 2^14 and 206 & 31 = 14, so the
        // rotation yields 7 with no set bits wrapping around.
        intConstant9 = (114688 >>> 206 | 114688 << ~206 + 1) & ~0;
        longConstant11 = Long.reverse(-3832936907303544519L);
        longConstant12 = Long.reverse(-4179340454199820288L);
        intConstant10 = Integer.reverse(268435456);
        longConstant13 = Long.reverse(-3832936907303544519L);
        longConstant14 = Long.reverse(-4179340454199820288L);
        intConstant11 = 150994944 >>> 216 | 150994944 << ~216 + 1;
        longConstant15 = Long.reverse(-3832936907303544519L);
        longConstant16 = Long.reverse(-4179340454199820288L);
        intConstant12 = Integer.reverse(1342177280);
        intConstant13 = -1 >>> 163 | -1 << ~163 + 1;
        longConstant17 = Long.reverse(922864299199699257L);
        intConstant14 = Integer.reverse(-805306368);
        intConstant15 = Integer.reverse(-1);
        longConstant18 = Long.reverse(922864299199699257L);
        intConstant16 = Integer.reverse(805306368);
        longConstant19 = Long.reverse(-3832936907303544519L);
        longConstant20 = Long.reverse(-4179340454199820288L);
        intConstant17 = Integer.reverse(Integer.MIN_VALUE);
        intConstant18 = (0 >>> 8 | 0 << ~8 + 1) & ~0;
        intConstant19 = (109051904 >>> 23 | 109051904 << -23) & ~0;
        longConstant21 = Long.reverse(-3832936907303544519L);
        longConstant22 = Long.reverse(-4179340454199820288L);
        intConstant20 = 128 >>> 199 | 128 << ~199 + 1;
        intConstant21 = 0 >>> 103 | 0 << -103;
        intConstant22 = Integer.reverse(1879048192);
        longConstant23 = Long.reverse(922864299199699257L);
        // Distances above 31 wrap: 36 & 31 = 4 and -36 & 31 = 28, so 16 >>> 4 is 1 and 16 << 28
        // overflows to 0, giving 1.
        intConstant23 = (16 >>> 36 | 16 << -36) & ~0;
        intConstant24 = Integer.reverse(0);
        // A rotate right by 31 equals a rotate left by 1: -2147483641 is 0x80000007, and moving
        // its top bit to the bottom gives 0x0000000F, which is 15.
        intConstant25 = -2147483641 >>> 31 | -2147483641 << ~31 + 1;
        longConstant24 = Long.reverse(922864299199699257L);
        longConstant25 = Long.reverse(640637046993453056L);
        intConstant26 = Integer.reverse(134217728);
        intConstant27 = -1 >>> 92 | -1 << ~92 + 1;
        longConstant26 = Long.reverse(922864299199699257L);
        intConstant28 = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        intConstant29 = Integer.reverse(-2013265920);
        longConstant27 = Long.reverse(-3832936907303544519L);
        longConstant28 = Long.reverse(-4179340454199820288L);
        intConstant30 = (294912 >>> 238 | 294912 << ~238 + 1) & ~0;
        longConstant29 = Long.reverse(-3832936907303544519L);
        longConstant30 = Long.reverse(-4179340454199820288L);
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1; this form supplies
        // the value 1 for many fields below, including flags that later become true.
        intConstant31 = Integer.reverse(Integer.MIN_VALUE);
        intConstant32 = 0 >>> 246 | 0 << ~246 + 1;
        intConstant33 = 805306369 >>> 92 | 805306369 << ~92 + 1;
        intConstant34 = Integer.reverse(-1);
        longConstant31 = Long.reverse(922864299199699257L);
        intConstant35 = 536870912 >>> 61 | 536870912 << -61;
        intConstant36 = 0 >>> 141 | 0 << -141;
        intConstant37 = Integer.reverse(671088640);
        longConstant32 = Long.reverse(-3832936907303544519L);
        longConstant33 = Long.reverse(-4179340454199820288L);
        intConstant38 = Integer.reverse(Integer.MIN_VALUE);
        intConstant39 = Integer.reverse(0);
        intConstant40 = Integer.reverse(-1476395008);
        longConstant34 = Long.reverse(-3832936907303544519L);
        longConstant35 = Long.reverse(-4179340454199820288L);
        intConstant41 = Integer.reverse(Integer.MIN_VALUE);
        intConstant42 = Integer.reverse(0);
        intConstant43 = Integer.reverse(1744830464);
        longConstant36 = Long.reverse(-3832936907303544519L);
        longConstant37 = Long.reverse(-4179340454199820288L);
        intConstant44 = 16 >>> 164 | 16 << ~164 + 1;
        intConstant45 = (0 >>> 229 | 0 << ~229 + 1) & ~0;
        intConstant46 = Integer.reverse(-402653184);
        longConstant38 = Long.reverse(922864299199699257L);
        // 32 & 31 = 0 and -32 & 31 = 0, so both shifts are by zero and the OR of 24 with itself
        // stays 24.
        intConstant47 = (24 >>> 32 | 24 << ~32 + 1) & ~0;
        longConstant39 = Long.reverse(922864299199699257L);
        intConstant48 = (1677721600 >>> 90 | 1677721600 << ~90 + 1) & ~0;
        longConstant40 = Long.reverse(-3832936907303544519L);
        longConstant41 = Long.reverse(-4179340454199820288L);
        intConstant49 = Integer.reverse(1476395008);
        longConstant42 = Long.reverse(-3832936907303544519L);
        longConstant43 = Long.reverse(-4179340454199820288L);
        intConstant50 = 28311552 >>> 20 | 28311552 << ~20 + 1;
        intConstant51 = Integer.reverse(-1);
        longConstant44 = Long.reverse(922864299199699257L);
        intConstant52 = Integer.reverse(939524096);
        longConstant45 = Long.reverse(-3832936907303544519L);
        longConstant46 = Long.reverse(-4179340454199820288L);
        intConstant53 = (30408704 >>> 244 | 30408704 << ~244 + 1) & ~0;
        longConstant47 = Long.reverse(-3832936907303544519L);
        longConstant48 = Long.reverse(-4179340454199820288L);
        intConstant54 = (480 >>> 164 | 480 << -164) & ~0;
        longConstant49 = Long.reverse(-3832936907303544519L);
        longConstant50 = Long.reverse(-4179340454199820288L);
        intConstant55 = Integer.reverse(-134217728);
        intConstant56 = -1 >>> 25 | -1 << -25;
        longConstant51 = Long.reverse(922864299199699257L);
        intConstant57 = 1024 >>> 101 | 1024 << ~101 + 1;
        longConstant52 = Long.reverse(922864299199699257L);
        intConstant58 = (-2147483632 >>> 95 | -2147483632 << ~95 + 1) & ~0;
        longConstant53 = Long.reverse(-3832936907303544519L);
        longConstant54 = Long.reverse(-4179340454199820288L);
        intConstant59 = (557056 >>> 174 | 557056 << -174) & ~0;
        longConstant55 = Long.reverse(-3832936907303544519L);
        longConstant56 = Long.reverse(-4179340454199820288L);
        intConstant60 = (293601280 >>> 151 | 293601280 << -151) & ~0;
        longConstant57 = Long.reverse(-3832936907303544519L);
        longConstant58 = Long.reverse(-4179340454199820288L);
        intConstant61 = 37748736 >>> 180 | 37748736 << -180;
        longConstant59 = Long.reverse(-3832936907303544519L);
        longConstant60 = Long.reverse(-4179340454199820288L);
        intConstant62 = 2424832 >>> 144 | 2424832 << -144;
        longConstant61 = Long.reverse(-3832936907303544519L);
        longConstant62 = Long.reverse(-4179340454199820288L);
        intConstant63 = Integer.reverse(1677721600);
        longConstant63 = Long.reverse(922864299199699257L);
        intConstant64 = Integer.reverse(-469762048);
        intConstant65 = Integer.reverse(-1);
        longConstant64 = Long.reverse(922864299199699257L);
        intConstant66 = (327680 >>> 77 | 327680 << -77) & ~0;
        intConstant67 = (-1 >>> 116 | -1 << -116) & ~0;
        longConstant65 = Long.reverse(922864299199699257L);
        intConstant68 = 656 >>> 164 | 656 << ~164 + 1;
        longConstant66 = Long.reverse(-3832936907303544519L);
        longConstant67 = Long.reverse(-4179340454199820288L);
        intConstant69 = 1342177280 >>> 219 | 1342177280 << ~219 + 1;
        intConstant70 = (22020096 >>> 147 | 22020096 << -147) & ~0;
        longConstant68 = Long.reverse(-3832936907303544519L);
        longConstant69 = Long.reverse(-4179340454199820288L);
        intConstant71 = (11008 >>> 168 | 11008 << -168) & ~0;
        longConstant70 = Long.reverse(-3832936907303544519L);
        longConstant71 = Long.reverse(-4179340454199820288L);
        intConstant72 = (-2147483643 >>> 221 | -2147483643 << ~221 + 1) & ~0;
        longConstant72 = Long.reverse(-3832936907303544519L);
        longConstant73 = Long.reverse(-4179340454199820288L);
        intConstant73 = (327680 >>> 239 | 327680 << -239) & ~0;
        intConstant74 = 377487360 >>> 151 | 377487360 << -151;
        longConstant74 = Long.reverse(922864299199699257L);
        intConstant75 = (48234496 >>> 52 | 48234496 << -52) & ~0;
        longConstant75 = Long.reverse(-3832936907303544519L);
        longConstant76 = Long.reverse(-4179340454199820288L);
        intConstant76 = 6016 >>> 39 | 6016 << ~39 + 1;
        longConstant77 = Long.reverse(-3832936907303544519L);
        longConstant78 = Long.reverse(-4179340454199820288L);
        intConstant77 = Integer.reverse(201326592);
        longConstant79 = Long.reverse(-3832936907303544519L);
        longConstant80 = Long.reverse(-4179340454199820288L);
        intConstant78 = -1006632960 >>> 154 | -1006632960 << ~154 + 1;
        longConstant81 = Long.reverse(-3832936907303544519L);
        longConstant82 = Long.reverse(-4179340454199820288L);
        floatConstant = Float.intBitsToFloat(Integer.reverse(-1288490052));
        intConstant79 = Integer.reverse(1275068416);
        longConstant83 = Long.reverse(922864299199699257L);
        intConstant80 = Integer.reverse(-872415232);
        longConstant84 = Long.reverse(922864299199699257L);
        intConstant81 = 212992 >>> 76 | 212992 << ~76 + 1;
        longConstant85 = Long.reverse(-3832936907303544519L);
        longConstant86 = Long.reverse(-4179340454199820288L);
        intConstant82 = (106 >>> 225 | 106 << -225) & ~0;
        intConstant83 = Integer.reverse(-1);
        longConstant87 = Long.reverse(922864299199699257L);
        intConstant84 = Integer.reverse(1811939328);
        longConstant88 = Long.reverse(-3832936907303544519L);
        longConstant89 = Long.reverse(-4179340454199820288L);
        intConstant85 = Integer.reverse(-335544320);
        longConstant90 = Long.reverse(-3832936907303544519L);
        longConstant91 = Long.reverse(-4179340454199820288L);
        intConstant86 = Integer.reverse(Integer.MIN_VALUE);
        intConstant87 = (3670016 >>> 176 | 3670016 << -176) & ~0;
        longConstant92 = Long.reverse(-3832936907303544519L);
        longConstant93 = Long.reverse(-4179340454199820288L);
        intConstant88 = (14592 >>> 40 | 14592 << ~40 + 1) & ~0;
        longConstant94 = Long.reverse(922864299199699257L);
        intConstant89 = (29696 >>> 9 | 29696 << -9) & ~0;
        longConstant95 = Long.reverse(-3832936907303544519L);
        longConstant96 = Long.reverse(-4179340454199820288L);
        intConstant90 = Integer.reverse(-603979776);
        longConstant97 = Long.reverse(-3832936907303544519L);
        longConstant98 = Long.reverse(-4179340454199820288L);
        intConstant91 = 491520 >>> 77 | 491520 << -77;
        longConstant99 = Long.reverse(-3832936907303544519L);
        longConstant100 = Long.reverse(-4179340454199820288L);
        intConstant92 = (-2147483618 >>> 159 | -2147483618 << -159) & ~0;
        longConstant101 = Long.reverse(-3832936907303544519L);
        longConstant102 = Long.reverse(-4179340454199820288L);
        intConstant93 = Integer.reverse(1342177280);
        intConstant94 = Integer.reverse(2080374784);
        intConstant95 = Integer.reverse(-1);
        longConstant103 = Long.reverse(922864299199699257L);
        intConstant96 = Integer.reverse(-67108864);
        longConstant104 = Long.reverse(-3832936907303544519L);
        longConstant105 = Long.reverse(-4179340454199820288L);
        intConstant97 = Integer.reverse(33554432);
        intConstant98 = (-1 >>> 114 | -1 << ~114 + 1) & ~0;
        longConstant106 = Long.reverse(922864299199699257L);
        intConstant99 = (1064960 >>> 174 | 1064960 << -174) & ~0;
        longConstant107 = Long.reverse(922864299199699257L);
        intConstant100 = Integer.reverse(0);
        intConstant101 = Integer.reverse(Integer.MIN_VALUE);
        intConstant102 = (4224 >>> 6 | 4224 << ~6 + 1) & ~0;
        longConstant108 = Long.reverse(-3832936907303544519L);
        longConstant109 = Long.reverse(-4179340454199820288L);
        intConstant103 = Integer.reverse(-1040187392);
        longConstant110 = Long.reverse(-3832936907303544519L);
        longConstant111 = Long.reverse(-4179340454199820288L);
        intConstant104 = (17 >>> 190 | 17 << ~190 + 1) & ~0;
        longConstant112 = Long.reverse(922864299199699257L);
        intConstant105 = 9043968 >>> 17 | 9043968 << -17;
        longConstant113 = Long.reverse(-3832936907303544519L);
        longConstant114 = Long.reverse(-4179340454199820288L);
        intConstant106 = (-1946157056 >>> 153 | -1946157056 << ~153 + 1) & ~0;
        longConstant115 = Long.reverse(922864299199699257L);
        intConstant107 = (36352 >>> 73 | 36352 << -73) & ~0;
        longConstant116 = Long.reverse(922864299199699257L);
        intConstant108 = Integer.reverse(301989888);
        longConstant117 = Long.reverse(-3832936907303544519L);
        longConstant118 = Long.reverse(-4179340454199820288L);
        intConstant109 = Integer.reverse(-1845493760);
        longConstant119 = Long.reverse(-3832936907303544519L);
        longConstant120 = Long.reverse(-4179340454199820288L);
        intConstant110 = 1212416 >>> 142 | 1212416 << -142;
        longConstant121 = Long.reverse(-3832936907303544519L);
        longConstant122 = Long.reverse(-4179340454199820288L);
        intConstant111 = 314572800 >>> 150 | 314572800 << ~150 + 1;
        longConstant123 = Long.reverse(922864299199699257L);
        intConstant112 = Integer.reverse(838860800);
        intConstant113 = Integer.reverse(-1);
        longConstant124 = Long.reverse(922864299199699257L);
        intConstant114 = Integer.reverse(1);
        intConstant115 = Integer.reverse(-1308622848);
        longConstant125 = Long.reverse(-3832936907303544519L);
        longConstant126 = Long.reverse(-4179340454199820288L);
        intConstant116 = 10223616 >>> 17 | 10223616 << -17;
        intConstant117 = Integer.reverse(-1);
        longConstant127 = Long.reverse(922864299199699257L);
        intConstant118 = (165675008 >>> 117 | 165675008 << -117) & ~0;
        intConstant119 = (-1 >>> 237 | -1 << -237) & ~0;
        longConstant128 = Long.reverse(922864299199699257L);
        intConstant120 = (1280 >>> 228 | 1280 << -228) & ~0;
        longConstant129 = Long.reverse(922864299199699257L);
        intConstant121 = 5308416 >>> 16 | 5308416 << ~16 + 1;
        longConstant130 = Long.reverse(-3832936907303544519L);
        longConstant131 = Long.reverse(-4179340454199820288L);
        intConstant122 = Integer.reverse(1241513984);
        longConstant132 = Long.reverse(-3832936907303544519L);
        longConstant133 = Long.reverse(-4179340454199820288L);
        intConstant123 = Integer.reverse(-905969664);
        longConstant134 = Long.reverse(-3832936907303544519L);
        longConstant135 = Long.reverse(-4179340454199820288L);
        intConstant124 = Integer.reverse(704643072);
        intConstant125 = Integer.reverse(-1);
        longConstant136 = Long.reverse(922864299199699257L);
        decryptedStringsLength = Integer.reverse(1711276032);
        encodedStringsLength = Integer.reverse(1711276032);
        // -1442840576 is 0xAA000000, with bits 31, 29, 27 and 25 set, which reverse to bits 0, 2,
        // 4 and 6, so this index is 1 + 4 + 16 + 64 = 85. The seventeen lookup indices that follow
        // run consecutively from 85 to 101.
        defaultPrimaryParam1Index = Integer.reverse(-1442840576);
        // Integer.reverse(-1) is -1, so the AND in the primaryArg1 lookup passes 85 through
        // unchanged.
        defaultPrimaryParam1IndexMask = Integer.reverse(-1);
        // Used directly as the decodeString0 key, not XORed with a mask. The same reversed literal
        // is the direct key for every lookup that ANDs an index mask instead of XORing a key mask.
        defaultPrimaryParam1Key = Long.reverse(922864299199699257L);
        defaultPrimaryParam2 = Integer.reverse(0);
        // 0 rotated by any distance is 0, so primaryArg3 is 0.
        defaultPrimaryParam3 = 0 >>> 62 | 0 << ~62 + 1;
        // Integer.reverse(0) is 0, which the constructor call turns into false through primaryArg4
        // != 0.
        defaultPrimaryParam4 = Integer.reverse(0);
        // 29 & 31 = 29: 2^29 >>> 29 is 1 and 2^29 << 3 overflows to 0, giving 1, which becomes
        // true through primaryArg5 != 0.
        defaultPrimaryParam5 = (536870912 >>> 29 | 536870912 << -29) & ~0;
        // 1476395009 is 0x58000001, and a rotate right by 26 is a rotate left by 6: 0x58000001 >>>
        // 26 gives 22, and the left shift by 6 keeps only the low bit, now 64, so the index is 86.
        defaultPrimaryParam7Index = 1476395009 >>> 26 | 1476395009 << -26;
        // This key and the mask below are XORed when passed to decodeString1. Every XOR-combined
        // key pair in this block reverses the same two literals, so all such lookups receive one
        // shared key value.
        defaultPrimaryParam7Key = Long.reverse(-3832936907303544519L);
        defaultPrimaryParam7KeyMask = Long.reverse(-4179340454199820288L);
        defaultPrimaryParam8 = Integer.reverse(0);
        defaultPrimaryParam9 = Integer.reverse(Integer.MIN_VALUE);
        defaultPrimaryParam10 = Integer.reverse(Integer.MIN_VALUE);
        // 85 & 31 = 21 and 182452224 is 87 × 2^21, so the rotation yields 87.
        defaultPrimaryParam11Index = 182452224 >>> 85 | 182452224 << ~85 + 1;
        // 82 & 31 = 18, and rotating -1 still gives -1, so this mask keeps index 87 intact.
        defaultPrimaryParam11IndexMask = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
        defaultPrimaryParam11Key = Long.reverse(922864299199699257L);
        defaultPrimaryParam12 = Integer.reverse(Integer.MIN_VALUE);
        defaultPrimaryParam13 = (0 >>> 230 | 0 << ~230 + 1) & ~0;
        defaultPrimaryParam14 = (0 >>> 95 | 0 << ~95 + 1) & ~0;
        // 120 & 31 = 24 and -120 & 31 = 8, so 1 >>> 24 is 0 and 1 << 8 is 256; primaryArg15
        // receives 256.
        defaultPrimaryParam15 = 1 >>> 120 | 1 << -120;
        defaultPrimaryParam17 = Integer.reverse(0);
        defaultPrimaryParam18 = Integer.reverse(0);
        defaultPrimaryParam19 = Integer.reverse(0);
        // 207 & 31 = 15 and 8388608 is 2^23, so a rotate right by 15 leaves 2^8 = 256.
        defaultPrimaryParam20 = 8388608 >>> 207 | 8388608 << ~207 + 1;
        // 0xC0000000 reverses to bits 0 and 1, so primaryTags has length 3.
        defaultPrimaryTagsLength = Integer.reverse(-1073741824);
        defaultPrimaryFirstTagIndex = Integer.reverse(0);
        // 140 & 31 = 12, so 4096 (2^12) rotates down to 1. With the first index 0 and the third
        // index 2, the three Tag stores fill slots 0, 1 and 2 and leave no null entry.
        defaultPrimarySecondTagIndex = (4096 >>> 140 | 4096 << -140) & ~0;
        defaultPrimaryThirdTagIndex = Integer.reverse(1073741824);
        // 92 & 31 = 28, a rotate right by 28 or left by 4: -2147483643 is 0x80000005, which
        // becomes 0x58, so the index is 88.
        defaultSecondaryParam1Index = -2147483643 >>> 92 | -2147483643 << -92;
        defaultSecondaryParam1IndexMask = Integer.reverse(-1);
        defaultSecondaryParam1Key = Long.reverse(922864299199699257L);
        // Rotating -1 keeps -1, so secondaryArg2 is -1, where the primary default passes 0.
        defaultSecondaryParam2 = -1 >>> 21 | -1 << ~21 + 1;
        // Reverses 2^30 to 2, so secondaryArg3 is 2, against 0 for the primary default.
        defaultSecondaryParam3 = Integer.reverse(1073741824);
        defaultSecondaryParam4 = 0 >>> 130 | 0 << ~130 + 1;
        defaultSecondaryParam5 = (128 >>> 135 | 128 << -135) & ~0;
        // 206 & 31 = 14 and 1458176 is 89 × 2^14, so the index is 89.
        defaultSecondaryParam7Index = 1458176 >>> 206 | 1458176 << ~206 + 1;
        defaultSecondaryParam7Key = Long.reverse(-3832936907303544519L);
        defaultSecondaryParam7KeyMask = Long.reverse(-4179340454199820288L);
        defaultSecondaryParam8 = Integer.reverse(0);
        defaultSecondaryParam9 = (16384 >>> 174 | 16384 << -174) & ~0;
        // 16777216 (2^24) >>> 24 is 1 and its shift left by 8 overflows, so this value is 1 and
        // secondaryArg10 becomes true.
        defaultSecondaryParam10 = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
        // ~8 + 1 is -8, so this is a rotate right by 8: 23040 is 0x5A00, leaving 0x5A, index 90.
        defaultSecondaryParam11Index = 23040 >>> 8 | 23040 << ~8 + 1;
        defaultSecondaryParam11Key = Long.reverse(-3832936907303544519L);
        defaultSecondaryParam11KeyMask = Long.reverse(-4179340454199820288L);
        // 2^14 rotated right by 14 is 1, so secondaryArg12 becomes true.
        defaultSecondaryParam12 = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        defaultSecondaryParam13 = 0 >>> 192 | 0 << ~192 + 1;
        defaultSecondaryParam14 = (0 >>> 150 | 0 << -150) & ~0;
        defaultSecondaryParam15 = Integer.reverse(8388608);
        defaultSecondaryParam17 = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        defaultSecondaryParam18 = 0 >>> 189 | 0 << ~189 + 1;
        defaultSecondaryParam19 = Integer.reverse(0);
        // 90 & 31 = 26, a rotate right by 26 or left by 6: 4 << 6 gives 256, the same value the
        // primary default gets for its twentieth argument.
        defaultSecondaryParam20 = 4 >>> 90 | 4 << ~90 + 1;
        // Integer.reverse(Integer.MIN_VALUE) is 1 and the rotated 0 below is 0, so the secondary
        // Tag array has one slot, at index 0.
        defaultSecondaryTagsLength = Integer.reverse(Integer.MIN_VALUE);
        defaultSecondaryTagIndex = (0 >>> 154 | 0 << ~154 + 1) & ~0;
        // -1241513984 is 0xB6000000 and 185 & 31 = 25: 0xB6000000 >>> 25 is 91, and its shift left
        // by 7 overflows to 0, so the index is 91.
        defaultInstanceParam1Index = -1241513984 >>> 185 | -1241513984 << ~185 + 1;
        defaultInstanceParam1Key = Long.reverse(-3832936907303544519L);
        defaultInstanceParam1KeyMask = Long.reverse(-4179340454199820288L);
        // 62 & 31 = 30: 2^30 >>> 30 is 1 and the left shift by 2 overflows, so instanceArg2 is 1.
        defaultInstanceParam2 = (1073741824 >>> 62 | 1073741824 << ~62 + 1) & ~0;
        // 61 & 31 = 29: 0x60000000 >>> 29 is 3 and its shift left by 3 overflows, so instanceArg3
        // is 3. Across the three defaults the second and third arguments are (0, 0), (-1, 2) and
        // (1, 3).
        defaultInstanceParam3 = (1610612736 >>> 61 | 1610612736 << ~61 + 1) & ~0;
        defaultInstanceParam4 = 0 >>> 42 | 0 << -42;
        defaultInstanceParam5 = Integer.reverse(Integer.MIN_VALUE);
        // 32 & 31 = 0 and -32 & 31 = 0, so no bits move and the index stays 92.
        defaultInstanceParam7Index = (92 >>> 32 | 92 << ~32 + 1) & ~0;
        defaultInstanceParam7Key = Long.reverse(-3832936907303544519L);
        defaultInstanceParam7KeyMask = Long.reverse(-4179340454199820288L);
        defaultInstanceParam8 = Integer.reverse(0);
        // 205 & 31 = 13 and 8192 is 2^13, so the value is 1 and instanceArg9 becomes true.
        defaultInstanceParam9 = (8192 >>> 205 | 8192 << ~205 + 1) & ~0;
        defaultInstanceParam10 = Integer.reverse(Integer.MIN_VALUE);
        // 147 & 31 = 19 and 48758784 is 93 × 2^19, giving index 93.
        defaultInstanceParam11Index = (48758784 >>> 147 | 48758784 << ~147 + 1) & ~0;
        defaultInstanceParam11Key = Long.reverse(-3832936907303544519L);
        defaultInstanceParam11KeyMask = Long.reverse(-4179340454199820288L);
        defaultInstanceParam12 = Integer.reverse(Integer.MIN_VALUE);
        defaultInstanceParam13 = Integer.reverse(0);
        defaultInstanceParam14 = 0 >>> 156 | 0 << -156;
        defaultInstanceParam15 = Integer.reverse(8388608);
        defaultInstanceParam17 = (0 >>> 111 | 0 << -111) & ~0;
        defaultInstanceParam18 = 0 >>> 142 | 0 << -142;
        defaultInstanceParam19 = Integer.reverse(0);
        // 232 & 31 = 8 and 65536 is 2^16, so a rotate right by 8 gives 256.
        defaultInstanceParam20 = 65536 >>> 232 | 65536 << -232;
        defaultInstanceTagsLength = Integer.reverse(Integer.MIN_VALUE);
        defaultInstanceTagIndex = (0 >>> 55 | 0 << -55) & ~0;
        // 2046820352 is 0x7A000000, with bits 30, 29, 28, 27 and 25 set, reversing to bits 1, 2,
        // 3, 4 and 6, so the index is 94. The -1 mask that follows leaves it unchanged.
        captchaTemplateFirstIndex = Integer.reverse(2046820352);
        captchaTemplateFirstIndexMask = (-1 >>> 252 | -1 << ~252 + 1) & ~0;
        captchaTemplateFirstKey = Long.reverse(922864299199699257L);
        // 219 & 31 = 27, a rotate left by 5: -134217726 is 0xF8000002, whose top five bits wrap
        // down to 31 while the low 2 moves up to 64, so the index is 95.
        captchaTemplateSecondIndex = -134217726 >>> 219 | -134217726 << ~219 + 1;
        captchaTemplateSecondKey = Long.reverse(-3832936907303544519L);
        captchaTemplateSecondKeyMask = Long.reverse(-4179340454199820288L);
        // 84 & 31 = 20 and 100663296 is 96 × 2^20, so the index is 96; the second buildBundle
        // index uses 101711872 = 97 × 2^20 and rotates to 97.
        buildBundleFirstIndex = (100663296 >>> 84 | 100663296 << ~84 + 1) & ~0;
        buildBundleFirstKey = Long.reverse(-3832936907303544519L);
        buildBundleFirstKeyMask = Long.reverse(-4179340454199820288L);
        buildBundleSecondIndex = 101711872 >>> 20 | 101711872 << -20;
        buildBundleSecondKey = Long.reverse(-3832936907303544519L);
        buildBundleSecondKeyMask = Long.reverse(-4179340454199820288L);
        // 0x46000000 reverses to bits 1, 5 and 6, giving index 98.
        defaultTertiaryIndex = Integer.reverse(1174405120);
        defaultTertiaryKey = Long.reverse(-3832936907303544519L);
        defaultTertiaryKeyMask = Long.reverse(-4179340454199820288L);
        // 153 & 31 = 25 and -973078528 is 0xC6000000; its top byte 198 shifted right one more bit
        // gives 99.
        defaultQuaternaryIndex = -973078528 >>> 153 | -973078528 << ~153 + 1;
        defaultQuaternaryKey = Long.reverse(-3832936907303544519L);
        defaultQuaternaryKeyMask = Long.reverse(-4179340454199820288L);
        // 0x26000000 reverses to bits 2, 5 and 6, giving index 100, which is then ANDed with an
        // all-ones mask like the other masked lookups.
        defaultQuinaryIndex = Integer.reverse(637534208);
        defaultQuinaryIndexMask = Integer.reverse(-1);
        defaultQuinaryKey = Long.reverse(922864299199699257L);
        // 0x6500 rotated right by 8 gives 0x65, index 101, the last slot of the 102-element
        // arrays.
        defaultFallbackIndex = 25856 >>> 8 | 25856 << ~8 + 1;
        defaultFallbackKey = Long.reverse(-3832936907303544519L);
        defaultFallbackKeyMask = Long.reverse(-4179340454199820288L);
        // Both arrays are created only after their length fields are set; before that point those
        // fields still hold 0, so earlier allocation would produce empty arrays. They exist before
        // initializeStrings() and the decode calls below run.
        decryptedStrings = new String[decryptedStringsLength];
        encodedStrings = new String[encodedStringsLength];
        // Called once, after every index, key and mask field and both arrays are ready, and before
        // any decodeString call.
        initializeStrings();

        // Default configurations
        String primaryArg1 = decodeString0(defaultPrimaryParam1Index & defaultPrimaryParam1IndexMask, defaultPrimaryParam1Key);
        int primaryArg2 = defaultPrimaryParam2;
        int primaryArg3 = defaultPrimaryParam3;
        int primaryArg4 = defaultPrimaryParam4;
        int primaryArg5 = defaultPrimaryParam5;
        // Index 86 goes in unmasked and the key is the XOR of the pair. The primaryArg1 lookup
        // above uses the other form, index 85 ANDed with an all-ones mask plus a direct key, and
        // both forms recur through the rest of the block.
        String primaryArg7 = decodeString1(defaultPrimaryParam7Index, defaultPrimaryParam7Key ^ defaultPrimaryParam7KeyMask);
        int primaryArg8 = defaultPrimaryParam8;
        int primaryArg9 = defaultPrimaryParam9;
        int primaryArg10 = defaultPrimaryParam10;
        String primaryArg11 = decodeString2(defaultPrimaryParam11Index & defaultPrimaryParam11IndexMask, defaultPrimaryParam11Key);
        int primaryArg12 = defaultPrimaryParam12;
        int primaryArg13 = defaultPrimaryParam13;
        int primaryArg14 = defaultPrimaryParam14;
        int primaryArg15 = defaultPrimaryParam15;
        int primaryArg17 = defaultPrimaryParam17;
        int primaryArg18 = defaultPrimaryParam18;
        int primaryArg19 = defaultPrimaryParam19;
        int primaryArg20 = defaultPrimaryParam20;
        // Length 3 with stores at 0, 1 and 2, so Tag.FIRST, Tag.SECOND and Tag.THIRD fill the
        // array in order before ArrayUtils.of receives it.
        Tag[] primaryTags = new Tag[defaultPrimaryTagsLength];
        primaryTags[defaultPrimaryFirstTagIndex] = Tag.FIRST;
        primaryTags[defaultPrimarySecondTagIndex] = Tag.SECOND;
        primaryTags[defaultPrimaryThirdTagIndex] = Tag.THIRD;
        // Each int flag becomes a boolean through != 0. With the values above, primaryArg4 gives
        // false, primaryArg5, 9, 10 and 12 give true, and 8, 17 and 18 give false. The sixth and
        // sixteenth arguments are the literals 0.0f and 1.0f rather than table fields.
        defaultPrimary = new CaptchaConfig(primaryArg1, primaryArg2, primaryArg3, primaryArg4 != 0, primaryArg5 != 0, 0.0f, primaryArg7, primaryArg8 != 0, primaryArg9 != 0, primaryArg10 != 0, primaryArg11, primaryArg12 != 0, primaryArg13, primaryArg14, primaryArg15, 1.0f, primaryArg17 != 0, primaryArg18 != 0, primaryArg19, primaryArg20, ArrayUtils.of(primaryTags));

        // Same lookup form as primaryArg1: index 88 under an all-ones mask, with the direct key.
        String secondaryArg1 = decodeString3(defaultSecondaryParam1Index & defaultSecondaryParam1IndexMask, defaultSecondaryParam1Key);
        int secondaryArg2 = defaultSecondaryParam2;
        int secondaryArg3 = defaultSecondaryParam3;
        int secondaryArg4 = defaultSecondaryParam4;
        int secondaryArg5 = defaultSecondaryParam5;
        // decodeString4 here and decodeString5 below take indices 89 and 90 with the shared XOR
        // key.
        String secondaryArg7 = decodeString4(defaultSecondaryParam7Index, defaultSecondaryParam7Key ^ defaultSecondaryParam7KeyMask);
        int secondaryArg8 = defaultSecondaryParam8;
        int secondaryArg9 = defaultSecondaryParam9;
        int secondaryArg10 = defaultSecondaryParam10;
        String secondaryArg11 = decodeString5(defaultSecondaryParam11Index, defaultSecondaryParam11Key ^ defaultSecondaryParam11KeyMask);
        int secondaryArg12 = defaultSecondaryParam12;
        int secondaryArg13 = defaultSecondaryParam13;
        int secondaryArg14 = defaultSecondaryParam14;
        int secondaryArg15 = defaultSecondaryParam15;
        int secondaryArg17 = defaultSecondaryParam17;
        int secondaryArg18 = defaultSecondaryParam18;
        int secondaryArg19 = defaultSecondaryParam19;
        int secondaryArg20 = defaultSecondaryParam20;
        // One slot at index 0, so Tag.FOURTH is the only element.
        Tag[] secondaryTags = new Tag[defaultSecondaryTagsLength];
        secondaryTags[defaultSecondaryTagIndex] = Tag.FOURTH;
        // Apart from the decoded strings and the single Tag, this differs from the primary default
        // only in its second and third arguments, -1 and 2. Every flag matches, and so do the
        // values 256 for the fifteenth and twentieth arguments.
        defaultSecondary = new CaptchaConfig(secondaryArg1, secondaryArg2, secondaryArg3, secondaryArg4 != 0, secondaryArg5 != 0, 0.0f, secondaryArg7, secondaryArg8 != 0, secondaryArg9 != 0, secondaryArg10 != 0, secondaryArg11, secondaryArg12 != 0, secondaryArg13, secondaryArg14, secondaryArg15, 1.0f, secondaryArg17 != 0, secondaryArg18 != 0, secondaryArg19, secondaryArg20, ArrayUtils.of(secondaryTags));

        // All three string lookups for this default use the XOR key form, with indices 91, 92 and
        // 93.
        String instanceArg1 = decodeString6(defaultInstanceParam1Index, defaultInstanceParam1Key ^ defaultInstanceParam1KeyMask);
        int instanceArg2 = defaultInstanceParam2;
        int instanceArg3 = defaultInstanceParam3;
        int instanceArg4 = defaultInstanceParam4;
        int instanceArg5 = defaultInstanceParam5;
        String instanceArg7 = decodeString7(defaultInstanceParam7Index, defaultInstanceParam7Key ^ defaultInstanceParam7KeyMask);
        int instanceArg8 = defaultInstanceParam8;
        int instanceArg9 = defaultInstanceParam9;
        int instanceArg10 = defaultInstanceParam10;
        String instanceArg11 = decodeString8(defaultInstanceParam11Index, defaultInstanceParam11Key ^ defaultInstanceParam11KeyMask);
        int instanceArg12 = defaultInstanceParam12;
        int instanceArg13 = defaultInstanceParam13;
        int instanceArg14 = defaultInstanceParam14;
        int instanceArg15 = defaultInstanceParam15;
        int instanceArg17 = defaultInstanceParam17;
        int instanceArg18 = defaultInstanceParam18;
        int instanceArg19 = defaultInstanceParam19;
        int instanceArg20 = defaultInstanceParam20;
        Tag[] instanceTags = new Tag[defaultInstanceTagsLength];
        instanceTags[defaultInstanceTagIndex] = Tag.FIFTH;
        // The second and third arguments are 1 and 3. The flags and the 256 values match the other
        // two defaults, and the Tag array holds Tag.FIFTH alone.
        defaultInstance = new CaptchaConfig(instanceArg1, instanceArg2, instanceArg3, instanceArg4 != 0, instanceArg5 != 0, 0.0f, instanceArg7, instanceArg8 != 0, instanceArg9 != 0, instanceArg10 != 0, instanceArg11, instanceArg12 != 0, instanceArg13, instanceArg14, instanceArg15, 1.0f, instanceArg17 != 0, instanceArg18 != 0, instanceArg19, instanceArg20, ArrayUtils.of(instanceTags));

        // Templates loaded at class initialization
        try {
            // loadTemplate takes two decoded strings: indices 94 and 95 here, and 96 and 97 for
            // buildBundle. These calls run in order, so an IOException from one skips every later
            // assignment in the block.
            captchaTemplate = loadTemplate(decodeString9(captchaTemplateFirstIndex & captchaTemplateFirstIndexMask, captchaTemplateFirstKey), decodeString10(captchaTemplateSecondIndex, captchaTemplateSecondKey ^ captchaTemplateSecondKeyMask));
            buildBundle = loadTemplate(decodeString11(buildBundleFirstIndex, buildBundleFirstKey ^ buildBundleFirstKeyMask), decodeString12(buildBundleSecondIndex, buildBundleSecondKey ^ buildBundleSecondKeyMask));
            // The remaining four loads each take one decoded string, at indices 98 to 101 in
            // order.
            defaultTertiary = loadCaptchaTemplate(decodeString13(defaultTertiaryIndex, defaultTertiaryKey ^ defaultTertiaryKeyMask));
            defaultQuaternary = loadCaptchaTemplate(decodeString14(defaultQuaternaryIndex, defaultQuaternaryKey ^ defaultQuaternaryKeyMask));
            defaultQuinary = loadCaptchaTemplate(decodeString15(defaultQuinaryIndex & defaultQuinaryIndexMask, defaultQuinaryKey));
            defaultFallback = loadCaptchaTemplate(decodeString16(defaultFallbackIndex, defaultFallbackKey ^ defaultFallbackKeyMask));
        } catch (IOException e) {
            // Wrapping the checked IOException lets it leave the static initializer. The JVM then
            // raises ExceptionInInitializerError and later uses of the class fail, so a failed
            // load stops the whole class rather than leaving some template fields null.
            throw new RuntimeException(e);
        }
    }

}

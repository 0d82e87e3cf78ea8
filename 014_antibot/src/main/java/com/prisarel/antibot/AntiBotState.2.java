/*
 * Sets up AntiBotState's class-wide data in one static initializer that runs once, when the class
 * is first initialized. It first derives integer ids, masks and long keys from bit operations on
 * literals, creates two string arrays and calls fillStringPools. Next it decodes labels and detail
 * strings from id and key pairs and copies the numeric arguments into locals, which together build
 * three presets, each with its own StyleElement set. Last it fills six captcha NBT data fields:
 * two through readNbt from a pair of decoded strings, four through readNbtResource from one
 * decoded name. Each step reads fields set by earlier steps, so the order matters, and an
 * IOException from any load stops class initialization.
 */
package com.prisarel.antibot;

import java.io.IOException;

/**
 * Instances carry a final label plus whatever the long constructor used below stores; firstPreset,
 * secondPreset and thirdPreset are the instances the static initializer builds.
 */
public class AntiBotState {

    /**
     * Fields named textNId, textNMask, textNKey, textNKeyLow and textNKeyHigh come in sets per
     * numbered text, and the static initializer assigns each one exactly once. Where a decoder
     * below receives a KeyLow/KeyHigh pair, it gets them XORed into the single long it takes.
     */
    private static long text66Key;
    private static int firstFlag18;
    private static int switchSeedS;
    private static long text61KeyLow;
    private static long text12Key;
    private static long text50KeyLow;
    private static long text16Key;
    private static int text54Id;
    /**
     * Public and not final, so other code can read or replace it after initialization; the static
     * initializer sets it from readNbtResource and leaves no path where it stays unassigned,
     * because a failed load aborts the whole class initialization.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtData captchaHandler;
    private static long value8;
    private static long text46Key;
    private static long text56KeyHigh;
    private static long text70Key;
    private static int intKeyR;
    private static long text74KeyLow;
    private static int text9Id;
    private static int text48Id;
    private static long text32KeyLow;
    private static int handlerTwoFirstId;
    private static int handlerFourNameId;
    private static int value10;
    private static int firstArg13;
    private static int text80Mask;
    private static long text58KeyLow;
    private static long text26KeyLow;
    private static long text43Key;
    private static int secondFlag4;
    private static long text64Key;
    private static long text45KeyHigh;
    private static int handlerTwoSecondId;
    /**
     * Created with length stringPoolASize just before fillStringPools runs, so that size field
     * must already hold a non-negative value at that point.
     */
    private static String[] stringPoolA;
    private static long text31KeyHigh;
    private static int text33Id;
    private static int value6;
    private static int text40Id;
    private static long text82KeyLow;
    private static int text30Id;
    private static long handlerFourNameKey;
    private static int text24Id;
    private static int secondDetailMask;
    private static long text78Key;
    private static long text22KeyHigh;
    private static long text33KeyHigh;
    /**
     * Like captchaHandler, this is public and mutable; the initializer fills it through readNbt
     * from two decoded strings, not from a single resource name.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtData captchaHandlerTwo;
    private static long text44Key;
    private static int firstDetailId;
    private static int thirdElementCount;
    private static long text6Key;
    private static long text13KeyHigh;
    private static int text16Mask;
    private static int text24Mask;
    private static int text57Id;
    private static int text60Id;
    private static int secondDetailId;
    private static long text23KeyHigh;
    private static int text9Mask;
    private static long text62Key;
    private static int thirdArg14;
    private static int thirdArg3;
    private static long text60Key;
    private static int text48Mask;
    private static int text44Id;
    private static long text8KeyLow;
    private static long text84KeyHigh;
    private static int thirdDetailId;
    private static long text57KeyHigh;
    public static com.prisarel.antibot.captcha.nbt.NbtData captchaHandlerThree;
    private static int text31Id;
    private static int firstPrimaryIndex;
    private static int text75Id;
    private static int text6Id;
    private static long text74KeyHigh;
    private static int text67Id;
    private static int value17;
    private static long text26KeyHigh;
    private static int text41Id;
    private static long thirdExtraKey;
    private static long text21Key;
    private static int text38Mask;
    private static int firstFlag5;
    private static int text59Id;
    private static long text23KeyLow;
    private static long text71Key;
    private static int value27;
    private static long text54Key;
    public static com.prisarel.antibot.captcha.nbt.NbtData captchaHandlerFour;
    private static int thirdQuinaryIndex;
    private static int text20Mask;
    private static int text56Id;
    private static int text7Id;
    private static int text62Id;
    private static long text41KeyLow;
    private static long text20Key;
    private static int text16Id;
    private static long text40Key;
    private static int value16;
    private static int text51Id;
    private static int text22Id;
    private static int firstFlag12;
    private static int text66Id;
    private static int firstTertiaryIndex;
    private static long text22KeyLow;
    private static long handlerNameKey;
    private static long text48Key;
    private static int firstFlag10;
    private static int text81Mask;
    private static long text37KeyLow;
    private static int secondArg19;
    private static long text1KeyLow;
    private static int value21;
    private static long text25KeyHigh;
    private static int value13;
    private static int thirdFlag17;
    private static int value15;
    private static int thirdFlag18;
    /**
     * The only instance field shown; being final, each instance's constructor must assign it
     * exactly once, and the three presets get their label strings from the decoders in the static
     * initializer.
     */
    private final String label;
    private static int firstArg3;
    private static int text28Mask;
    private static int secondFlag10;
    private static long firstLabelKeyLow;
    private static int thirdExtraId;
    private static long secondLabelKeyLow;
    private static int secondFlag18;
    private static long text79Key;
    private static int text43Id;
    private static long text36Key;
    private static long text55KeyHigh;
    private static int text46Mask;
    private static int text35Mask;
    private static int text21Id;
    private static long text1KeyHigh;
    private static long thirdDetailKeyHigh;
    private static int text18Id;
    private static long text15Key;
    private static int text34Id;
    private static long firstExtraKey;
    private static int text71Id;
    private static int text74Id;
    private static int firstElementCount;
    /**
     * Second string array, sized by stringPoolBSize and created right after stringPoolA, before
     * fillStringPools is called.
     */
    private static String[] stringPoolB;
    private static int text10Id;
    private static int handlerSixNameMask;
    private static int text12Id;
    private static int text1Id;
    private static long firstDetailKey;
    private static long text33KeyLow;
    private static long text77KeyHigh;
    private static int value26;
    private static int text78Id;
    private static long handlerFiveSecondKeyHigh;
    private static int value18;
    private static long text59Key;
    private static int text45Id;
    private static int firstFlag17;
    private static long text80Key;
    private static long secondExtraKey;
    private static long text42KeyLow;
    private static int secondFlag8;
    private static long text58KeyHigh;
    private static int text39Id;
    private static int secondArg15;
    private static long text67KeyHigh;
    private static int text14Id;
    private static int secondFlag12;
    private static long text67KeyLow;
    private static int secondArg14;
    private static int secondElementCount;
    private static int text18Mask;
    private static long text2Key;
    private static int text36Mask;
    private static long text72KeyHigh;
    private static int text26Id;
    private static int thirdExtraMask;
    private static long handlerTwoSecondKeyHigh;
    private static int value9;
    private static int text43Mask;
    private static int text36Id;
    /**
     * Read once, at the array creation for stringPoolA; a negative value there would throw
     * NegativeArraySizeException and fail class initialization.
     */
    private static int stringPoolASize;
    private static int firstLabelId;
    private static int handlerThreeNameId;
    private static long text19KeyHigh;
    private static long text28Key;
    private static int text63Mask;
    private static long text49KeyHigh;
    private static long text83Key;
    private static long handlerTwoFirstKey;
    private static long text24Key;
    private static int text50Id;
    private static long text84KeyLow;
    private static int text30Mask;
    private static int stringPoolBSize;
    private static int value4;
    private static long text68KeyHigh;
    private static long text41KeyHigh;
    private static long text75Key;
    private static long text35Key;
    private static long text42KeyHigh;
    private static int text20Id;
    private static long text52KeyHigh;
    private static long text29Key;
    private static long text81Key;
    private static int value20;
    private static int text47Id;
    private static int text13Id;
    private static int secondArg20;
    private static int thirdFlag12;
    private static int text46Id;
    private static int thirdArg2;
    private static int text3Mask;
    private static long handlerFiveFirstKeyLow;
    private static long secondDetailKey;
    private static long text76Key;
    private static long text63Key;
    private static int thirdFlag8;

    // Fills the constant fields, builds the three presets and loads the captcha NBT data.
    static {
        // Each "x >>> n | x << -n" form is a 32-bit right rotation, because Java uses only the low
        // five bits of an int shift distance. Here 48 mod 32 is 16, so 65536 >>> 16 gives 1, while
        // 65536 << 16 overflows to 0, and the OR gives 1. The trailing "& ~0" ANDs with all ones
        // and changes nothing.
        text1Id = (65536 >>> 48 | 65536 << -48) & ~0;
        // Long.reverse flips the bit order of the 64-bit literal. Every KeyLow in this block gets
        // this same reversed literal and every KeyHigh the literal on the next line, so each XORed
        // pair yields the same combined key.
        text1KeyLow = Long.reverse(-107374874415768017L);
        text1KeyHigh = Long.reverse(3170534137668829184L);
        // Integer.reverse flips the 32 bits end to end, so a value with only high bits set becomes
        // a small number and the reverse.
        text2Id = Integer.reverse(1073741824);
        // Every single Key field in this block is assigned this same reversed literal.
        text2Key = Long.reverse(-3277909012084597201L);
        text3Id = 393216 >>> 113 | 393216 << -113;
        // Reversing -1 leaves all 32 bits set, so the mask is -1, and ANDing an id with it returns
        // the id unchanged.
        text3Mask = Integer.reverse(-1);
        text3Key = Long.reverse(-3277909012084597201L);
        intKeyR = Integer.reverse(536870912);
        // Same as text3Mask: reversing all ones gives -1.
        AntiBotState.switchSeedS = Integer.reverse(-1);
        text4Key = Long.reverse(-3277909012084597201L);
        text5Id = Integer.reverse(-1610612736);
        text5Key = Long.reverse(-3277909012084597201L);
        text6Id = Integer.reverse(1610612736);
        text6Key = Long.reverse(-3277909012084597201L);
        value1 = Integer.reverse(1342177280);
        // "~42 + 1" is the two's-complement negation of 42, so this is the same rotation as
        // writing "<< -42"; both forms appear throughout the block and mean the same thing.
        text7Id = (7168 >>> 42 | 7168 << ~42 + 1) & ~0;
        text7Mask = Integer.reverse(-1);
        text7Key = Long.reverse(-3277909012084597201L);
        text8Id = 1 >>> 61 | 1 << -61;
        text8KeyLow = Long.reverse(-107374874415768017L);
        text8KeyHigh = Long.reverse(3170534137668829184L);
        text9Id = Integer.reverse(-1879048192);
        // Rotating -1 by any distance leaves every bit set, so this mask, like the others built
        // from -1, evaluates to -1.
        text9Mask = (-1 >>> 3 | -1 << ~3 + 1) & ~0;
        text9Key = Long.reverse(-3277909012084597201L);
        text10Id = Integer.reverse(1342177280);
        text10KeyLow = Long.reverse(-107374874415768017L);
        text10KeyHigh = Long.reverse(3170534137668829184L);
        text11Id = Integer.reverse(-805306368);
        text11Key = Long.reverse(-3277909012084597201L);
        text12Id = (402653184 >>> 25 | 402653184 << -25) & ~0;
        text12Key = Long.reverse(-3277909012084597201L);
        // Reversing Integer.MIN_VALUE moves its single top bit to bit 0, giving 1, while reversing
        // 0 on the next line gives 0.
        value2 = Integer.reverse(Integer.MIN_VALUE);
        value3 = Integer.reverse(0);
        text13Id = (26624 >>> 139 | 26624 << -139) & ~0;
        text13KeyLow = Long.reverse(-107374874415768017L);
        text13KeyHigh = Long.reverse(3170534137668829184L);
        value4 = Integer.reverse(Integer.MIN_VALUE);
        value5 = Integer.reverse(0);
        text14Id = (112 >>> 227 | 112 << ~227 + 1) & ~0;
        text14Mask = Integer.reverse(-1);
        text14Key = Long.reverse(-3277909012084597201L);
        value6 = 512 >>> 169 | 512 << -169;
        value7 = Integer.reverse(0);
        text15Id = Integer.reverse(-268435456);
        text15Mask = Integer.reverse(-1);
        text15Key = Long.reverse(-3277909012084597201L);
        // A long value rather than an int, so its reversal works over 64 bits.
        value8 = Long.reverse(640637046993453056L);
        text16Id = Integer.reverse(134217728);
        text16Mask = -1 >>> 99 | -1 << ~99 + 1;
        text16Key = Long.reverse(-3277909012084597201L);
        // A shift distance of 32 masks down to 0, so both shifts leave 0 unchanged and the result
        // is 0; rotating 0 by any amount also gives 0.
        value9 = 0 >>> 32 | 0 << -32;
        text17Id = Integer.reverse(-2013265920);
        text17KeyLow = Long.reverse(-107374874415768017L);
        text17KeyHigh = Long.reverse(3170534137668829184L);
        text18Id = 73728 >>> 76 | 73728 << ~76 + 1;
        text18Mask = -1 >>> 96 | -1 << ~96 + 1;
        text18Key = Long.reverse(-3277909012084597201L);
        value10 = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0;
        value11 = Integer.reverse(0);
        text19Id = 304 >>> 196 | 304 << ~196 + 1;
        text19KeyLow = Long.reverse(-107374874415768017L);
        text19KeyHigh = Long.reverse(3170534137668829184L);
        value12 = (65536 >>> 240 | 65536 << ~240 + 1) & ~0;
        value13 = 0 >>> 71 | 0 << ~71 + 1;
        text20Id = (335544320 >>> 184 | 335544320 << -184) & ~0;
        text20Mask = (-1 >>> 41 | -1 << -41) & ~0;
        text20Key = Long.reverse(-3277909012084597201L);
        value14 = 16777216 >>> 88 | 16777216 << -88;
        value15 = Integer.reverse(0);
        text21Id = Integer.reverse(-1476395008);
        text21Key = Long.reverse(-3277909012084597201L);
        value16 = (32 >>> 133 | 32 << -133) & ~0;
        value17 = (0 >>> 168 | 0 << ~168 + 1) & ~0;
        text22Id = 1408 >>> 102 | 1408 << ~102 + 1;
        text22KeyLow = Long.reverse(-107374874415768017L);
        text22KeyHigh = Long.reverse(3170534137668829184L);
        value18 = 1 >>> 96 | 1 << ~96 + 1;
        value19 = Integer.reverse(0);
        text23Id = (-536870910 >>> 125 | -536870910 << -125) & ~0;
        text23KeyLow = Long.reverse(-107374874415768017L);
        text23KeyHigh = Long.reverse(3170534137668829184L);
        text24Id = Integer.reverse(402653184);
        text24Mask = (-1 >>> 240 | -1 << ~240 + 1) & ~0;
        text24Key = Long.reverse(-3277909012084597201L);
        text25Id = (50 >>> 65 | 50 << ~65 + 1) & ~0;
        text25KeyLow = Long.reverse(-107374874415768017L);
        text25KeyHigh = Long.reverse(3170534137668829184L);
        text26Id = Integer.reverse(1476395008);
        text26KeyLow = Long.reverse(-107374874415768017L);
        text26KeyHigh = Long.reverse(3170534137668829184L);
        text27Id = Integer.reverse(-671088640);
        text27Key = Long.reverse(-3277909012084597201L);
        text28Id = 58720256 >>> 21 | 58720256 << ~21 + 1;
        text28Mask = Integer.reverse(-1);
        text28Key = Long.reverse(-3277909012084597201L);
        text29Id = (237568 >>> 173 | 237568 << ~173 + 1) & ~0;
        text29Key = Long.reverse(-3277909012084597201L);
        text30Id = 3932160 >>> 49 | 3932160 << ~49 + 1;
        text30Mask = Integer.reverse(-1);
        text30Key = Long.reverse(-3277909012084597201L);
        text31Id = (1015808 >>> 143 | 1015808 << -143) & ~0;
        text31KeyLow = Long.reverse(-107374874415768017L);
        text31KeyHigh = Long.reverse(3170534137668829184L);
        text32Id = (268435456 >>> 119 | 268435456 << ~119 + 1) & ~0;
        text32KeyLow = Long.reverse(-107374874415768017L);
        text32KeyHigh = Long.reverse(3170534137668829184L);
        text33Id = 4325376 >>> 241 | 4325376 << -241;
        text33KeyLow = Long.reverse(-107374874415768017L);
        text33KeyHigh = Long.reverse(3170534137668829184L);
        text34Id = 268435457 >>> 155 | 268435457 << -155;
        text34Key = Long.reverse(-3277909012084597201L);
        text35Id = Integer.reverse(-1006632960);
        text35Mask = Integer.reverse(-1);
        text35Key = Long.reverse(-3277909012084597201L);
        text36Id = 1179648 >>> 207 | 1179648 << -207;
        text36Mask = -1 >>> 21 | -1 << -21;
        text36Key = Long.reverse(-3277909012084597201L);
        text37Id = (592 >>> 68 | 592 << -68) & ~0;
        text37KeyLow = Long.reverse(-107374874415768017L);
        text37KeyHigh = Long.reverse(3170534137668829184L);
        text38Id = Integer.reverse(1677721600);
        text38Mask = -1 >>> 158 | -1 << ~158 + 1;
        text38Key = Long.reverse(-3277909012084597201L);
        text39Id = (19968 >>> 41 | 19968 << ~41 + 1) & ~0;
        text39KeyLow = Long.reverse(-107374874415768017L);
        text39KeyHigh = Long.reverse(3170534137668829184L);
        text40Id = (167772160 >>> 118 | 167772160 << ~118 + 1) & ~0;
        text40Mask = -1 >>> 167 | -1 << ~167 + 1;
        text40Key = Long.reverse(-3277909012084597201L);
        text41Id = (687865856 >>> 216 | 687865856 << -216) & ~0;
        text41KeyLow = Long.reverse(-107374874415768017L);
        text41KeyHigh = Long.reverse(3170534137668829184L);
        value20 = 335544320 >>> 217 | 335544320 << ~217 + 1;
        text42Id = 5376 >>> 39 | 5376 << ~39 + 1;
        text42KeyLow = Long.reverse(-107374874415768017L);
        text42KeyHigh = Long.reverse(3170534137668829184L);
        text43Id = Integer.reverse(-738197504);
        text43Mask = (-1 >>> 233 | -1 << ~233 + 1) & ~0;
        text43Key = Long.reverse(-3277909012084597201L);
        text44Id = 45056 >>> 202 | 45056 << -202;
        text44Mask = -1 >>> 29 | -1 << -29;
        text44Key = Long.reverse(-3277909012084597201L);
        value21 = Integer.reverse(1342177280);
        text45Id = Integer.reverse(-1275068416);
        text45KeyLow = Long.reverse(-107374874415768017L);
        text45KeyHigh = Long.reverse(3170534137668829184L);
        text46Id = 376832 >>> 173 | 376832 << -173;
        text46Mask = Integer.reverse(-1);
        text46Key = Long.reverse(-3277909012084597201L);
        text47Id = (385024 >>> 45 | 385024 << ~45 + 1) & ~0;
        text47KeyLow = Long.reverse(-107374874415768017L);
        text47KeyHigh = Long.reverse(3170534137668829184L);
        text48Id = (805306368 >>> 152 | 805306368 << -152) & ~0;
        text48Mask = Integer.reverse(-1);
        text48Key = Long.reverse(-3277909012084597201L);
        text49Id = 3211264 >>> 80 | 3211264 << ~80 + 1;
        text49KeyLow = Long.reverse(-107374874415768017L);
        text49KeyHigh = Long.reverse(3170534137668829184L);
        // The rotated int is not used as a number: Float.intBitsToFloat reinterprets its 32 bits
        // as an IEEE 754 float, so any change to the literal or the shift changes the float bit
        // for bit.
        value22 = Float.intBitsToFloat(-1481008743 >>> 125 | -1481008743 << -125);
        text50Id = Integer.reverse(1275068416);
        text50KeyLow = Long.reverse(-107374874415768017L);
        text50KeyHigh = Long.reverse(3170534137668829184L);
        text51Id = (106954752 >>> 117 | 106954752 << ~117 + 1) & ~0;
        text51Mask = Integer.reverse(-1);
        text51Key = Long.reverse(-3277909012084597201L);
        text52Id = Integer.reverse(738197504);
        text52KeyLow = Long.reverse(-107374874415768017L);
        text52KeyHigh = Long.reverse(3170534137668829184L);
        text53Id = 424 >>> 3 | 424 << ~3 + 1;
        text53KeyLow = Long.reverse(-107374874415768017L);
        text53KeyHigh = Long.reverse(3170534137668829184L);
        text54Id = Integer.reverse(1811939328);
        text54Key = Long.reverse(-3277909012084597201L);
        text55Id = Integer.reverse(-335544320);
        text55KeyLow = Long.reverse(-107374874415768017L);
        text55KeyHigh = Long.reverse(3170534137668829184L);
        value23 = (128 >>> 7 | 128 << ~7 + 1) & ~0;
        text56Id = Integer.reverse(469762048);
        text56KeyLow = Long.reverse(-107374874415768017L);
        text56KeyHigh = Long.reverse(3170534137668829184L);
        text57Id = Integer.reverse(-1677721600);
        text57KeyLow = Long.reverse(-107374874415768017L);
        text57KeyHigh = Long.reverse(3170534137668829184L);
        text58Id = 475136 >>> 45 | 475136 << -45;
        text58KeyLow = Long.reverse(-107374874415768017L);
        text58KeyHigh = Long.reverse(3170534137668829184L);
        text59Id = Integer.reverse(-603979776);
        text59Key = Long.reverse(-3277909012084597201L);
        text60Id = 2013265920 >>> 57 | 2013265920 << -57;
        text60Key = Long.reverse(-3277909012084597201L);
        text61Id = Integer.reverse(-1140850688);
        text61KeyLow = Long.reverse(-107374874415768017L);
        text61KeyHigh = Long.reverse(3170534137668829184L);
        value24 = Integer.reverse(1342177280);
        text62Id = (1040187392 >>> 120 | 1040187392 << -120) & ~0;
        text62Mask = Integer.reverse(-1);
        text62Key = Long.reverse(-3277909012084597201L);
        text63Id = Integer.reverse(-67108864);
        text63Mask = Integer.reverse(-1);
        text63Key = Long.reverse(-3277909012084597201L);
        text64Id = (262144 >>> 12 | 262144 << ~12 + 1) & ~0;
        text64Key = Long.reverse(-3277909012084597201L);
        text65Id = (4160 >>> 230 | 4160 << ~230 + 1) & ~0;
        text65Mask = -1 >>> 15 | -1 << ~15 + 1;
        text65Key = Long.reverse(-3277909012084597201L);
        value25 = 0 >>> 220 | 0 << ~220 + 1;
        value26 = Integer.reverse(Integer.MIN_VALUE);
        text66Id = Integer.reverse(1107296256);
        text66Mask = -1 >>> 84 | -1 << -84;
        text66Key = Long.reverse(-3277909012084597201L);
        text67Id = 17152 >>> 40 | 17152 << ~40 + 1;
        text67KeyLow = Long.reverse(-107374874415768017L);
        text67KeyHigh = Long.reverse(3170534137668829184L);
        text68Id = (4456448 >>> 16 | 4456448 << -16) & ~0;
        text68KeyLow = Long.reverse(-107374874415768017L);
        text68KeyHigh = Long.reverse(3170534137668829184L);
        text69Id = 35328 >>> 233 | 35328 << ~233 + 1;
        text69KeyLow = Long.reverse(-107374874415768017L);
        text69KeyHigh = Long.reverse(3170534137668829184L);
        text70Id = Integer.reverse(1644167168);
        text70Key = Long.reverse(-3277909012084597201L);
        text71Id = 18612224 >>> 242 | 18612224 << ~242 + 1;
        text71Mask = (-1 >>> 2 | -1 << -2) & ~0;
        text71Key = Long.reverse(-3277909012084597201L);
        text72Id = Integer.reverse(301989888);
        text72KeyLow = Long.reverse(-107374874415768017L);
        text72KeyHigh = Long.reverse(3170534137668829184L);
        text73Id = Integer.reverse(-1845493760);
        text73Key = Long.reverse(-3277909012084597201L);
        text74Id = Integer.reverse(1375731712);
        text74KeyLow = Long.reverse(-107374874415768017L);
        text74KeyHigh = Long.reverse(3170534137668829184L);
        text75Id = Integer.reverse(-771751936);
        text75Key = Long.reverse(-3277909012084597201L);
        text76Id = Integer.reverse(838860800);
        text76Key = Long.reverse(-3277909012084597201L);
        // Reversing 1 moves its bit to the top, giving Integer.MIN_VALUE.
        value27 = Integer.reverse(1);
        text77Id = Integer.reverse(-1308622848);
        text77KeyLow = Long.reverse(-107374874415768017L);
        text77KeyHigh = Long.reverse(3170534137668829184L);
        text78Id = 1277952 >>> 174 | 1277952 << -174;
        text78Mask = Integer.reverse(-1);
        text78Key = Long.reverse(-3277909012084597201L);
        text79Id = Integer.reverse(-234881024);
        text79Key = Long.reverse(-3277909012084597201L);
        text80Id = 1342177280 >>> 120 | 1342177280 << -120;
        text80Mask = (-1 >>> 17 | -1 << ~17 + 1) & ~0;
        text80Key = Long.reverse(-3277909012084597201L);
        text81Id = Integer.reverse(-1979711488);
        text81Mask = -1 >>> 205 | -1 << ~205 + 1;
        text81Key = Long.reverse(-3277909012084597201L);
        text82Id = Integer.reverse(1241513984);
        text82KeyLow = Long.reverse(-107374874415768017L);
        text82KeyHigh = Long.reverse(3170534137668829184L);
        text83Id = Integer.reverse(-905969664);
        text83Key = Long.reverse(-3277909012084597201L);
        text84Id = 10752 >>> 167 | 10752 << ~167 + 1;
        text84KeyLow = Long.reverse(-107374874415768017L);
        text84KeyHigh = Long.reverse(3170534137668829184L);
        // Both pool sizes are computed here and read only when the arrays are created further
        // down, so they must be set before that point.
        stringPoolASize = 6528 >>> 102 | 6528 << ~102 + 1;
        stringPoolBSize = Integer.reverse(1711276032);
        // For the labels and handlers, the id and its key (or key halves) are set together, then
        // passed to a matching decode method further down.
        firstLabelId = 174080 >>> 235 | 174080 << -235;
        firstLabelKeyLow = Long.reverse(-107374874415768017L);
        firstLabelKeyHigh = Long.reverse(3170534137668829184L);
        // The first preset's numeric fields start here. The shared values use Integer.reverse(0),
        // which is 0, and Integer.reverse(Integer.MIN_VALUE), which is 1; the constructor call
        // later turns Flag values into booleans with "!= 0".
        AntiBotState.firstArg2 = Integer.reverse(0);
        AntiBotState.firstArg3 = Integer.reverse(0);
        AntiBotState.firstFlag4 = Integer.reverse(0);
        // Evaluates to 1, so firstFlag5 reaches the constructor as true, while firstFlag4 above
        // (0) becomes false.
        AntiBotState.firstFlag5 = Integer.reverse(Integer.MIN_VALUE);
        firstDetailId = Integer.reverse(1778384896);
        firstDetailKey = Long.reverse(-3277909012084597201L);
        AntiBotState.firstFlag8 = 0 >>> 114 | 0 << ~114 + 1;
        // 242 mod 32 is 18 and 262144 is 2^18, so the right shift gives 1 and the left shift by 14
        // overflows to 0; the flag is 1, which means true.
        AntiBotState.firstFlag9 = 262144 >>> 242 | 262144 << -242;
        AntiBotState.firstFlag10 = 128 >>> 39 | 128 << -39;
        firstExtraId = 2784 >>> 69 | 2784 << -69;
        firstExtraKey = Long.reverse(-3277909012084597201L);
        AntiBotState.firstFlag12 = (16 >>> 100 | 16 << -100) & ~0;
        AntiBotState.firstArg13 = 0 >>> 60 | 0 << ~60 + 1;
        AntiBotState.firstArg14 = Integer.reverse(0);
        AntiBotState.firstArg15 = 16 >>> 156 | 16 << ~156 + 1;
        AntiBotState.firstFlag17 = 0 >>> 67 | 0 << ~67 + 1;
        AntiBotState.firstFlag18 = (0 >>> 113 | 0 << ~113 + 1) & ~0;
        AntiBotState.firstArg19 = Integer.reverse(0);
        AntiBotState.firstArg20 = Integer.reverse(8388608);
        // Reversing 0xC0000000 leaves only the two low bits set, so the first preset's element
        // array has length 3.
        firstElementCount = Integer.reverse(-1073741824);
        // The three first-preset indices evaluate to 0, 1 (the reverse of MIN_VALUE) and 2, so
        // they fill each slot of the length-3 array exactly once.
        firstPrimaryIndex = Integer.reverse(0);
        firstSecondaryIndex = Integer.reverse(Integer.MIN_VALUE);
        // 164 mod 32 is 4: 32 >>> 4 gives 2, and 32 << 28 overflows to 0, so this index is 2, the
        // last valid slot for a length of 3.
        firstTertiaryIndex = (32 >>> 164 | 32 << -164) & ~0;
        secondLabelId = Integer.reverse(436207616);
        secondLabelKeyLow = Long.reverse(-107374874415768017L);
        secondLabelKeyHigh = Long.reverse(3170534137668829184L);
        // Rotating -1 leaves it -1, so the second preset's first int argument is -1, unlike the 0
        // the first preset uses.
        AntiBotState.secondArg2 = -1 >>> 202 | -1 << -202;
        AntiBotState.secondArg3 = Integer.reverse(1073741824);
        AntiBotState.secondFlag4 = 0 >>> 167 | 0 << -167;
        AntiBotState.secondFlag5 = Integer.reverse(Integer.MIN_VALUE);
        secondDetailId = 712 >>> 99 | 712 << ~99 + 1;
        secondDetailMask = Integer.reverse(-1);
        secondDetailKey = Long.reverse(-3277909012084597201L);
        AntiBotState.secondFlag8 = (0 >>> 217 | 0 << -217) & ~0;
        AntiBotState.secondFlag9 = 64 >>> 198 | 64 << -198;
        AntiBotState.secondFlag10 = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;
        secondExtraId = (5760 >>> 38 | 5760 << ~38 + 1) & ~0;
        secondExtraKey = Long.reverse(-3277909012084597201L);
        AntiBotState.secondFlag12 = Integer.reverse(Integer.MIN_VALUE);
        AntiBotState.secondArg13 = 0 >>> 246 | 0 << ~246 + 1;
        AntiBotState.secondArg14 = (0 >>> 173 | 0 << -173) & ~0;
        AntiBotState.secondArg15 = (67108864 >>> 242 | 67108864 << -242) & ~0;
        AntiBotState.secondFlag17 = Integer.reverse(0);
        AntiBotState.secondFlag18 = 0 >>> 44 | 0 << ~44 + 1;
        AntiBotState.secondArg19 = Integer.reverse(0);
        AntiBotState.secondArg20 = Integer.reverse(8388608);
        // 51 mod 32 is 19 and 524288 is 2^19, so this evaluates to 1; the second preset's array
        // holds one element, at secondQuaternaryIndex 0.
        secondElementCount = 524288 >>> 51 | 524288 << -51;
        secondQuaternaryIndex = Integer.reverse(0);
        // The third label gets a single Key, not a Low/High pair, so its decoder receives that key
        // directly with no XOR.
        thirdLabelId = (1526726656 >>> 184 | 1526726656 << ~184 + 1) & ~0;
        thirdLabelKey = Long.reverse(-3277909012084597201L);
        AntiBotState.thirdArg2 = 16384 >>> 46 | 16384 << ~46 + 1;
        AntiBotState.thirdArg3 = 12 >>> 194 | 12 << -194;
        AntiBotState.thirdFlag4 = (0 >>> 2 | 0 << -2) & ~0;
        AntiBotState.thirdFlag5 = (8 >>> 3 | 8 << -3) & ~0;
        thirdDetailId = Integer.reverse(973078528);
        thirdDetailKeyLow = Long.reverse(-107374874415768017L);
        thirdDetailKeyHigh = Long.reverse(3170534137668829184L);
        AntiBotState.thirdFlag8 = (0 >>> 135 | 0 << -135) & ~0;
        AntiBotState.thirdFlag9 = (134217728 >>> 155 | 134217728 << ~155 + 1) & ~0;
        AntiBotState.thirdFlag10 = Integer.reverse(Integer.MIN_VALUE);
        thirdExtraId = (1946157057 >>> 26 | 1946157057 << -26) & ~0;
        thirdExtraMask = Integer.reverse(-1);
        thirdExtraKey = Long.reverse(-3277909012084597201L);
        AntiBotState.thirdFlag12 = (1048576 >>> 52 | 1048576 << ~52 + 1) & ~0;
        AntiBotState.thirdArg13 = (0 >>> 200 | 0 << -200) & ~0;
        AntiBotState.thirdArg14 = Integer.reverse(0);
        AntiBotState.thirdArg15 = Integer.reverse(8388608);
        AntiBotState.thirdFlag17 = 0 >>> 29 | 0 << -29;
        AntiBotState.thirdFlag18 = 0 >>> 197 | 0 << ~197 + 1;
        AntiBotState.thirdArg19 = 0 >>> 129 | 0 << ~129 + 1;
        AntiBotState.thirdArg20 = Integer.reverse(8388608);
        // Reversing MIN_VALUE gives 1, so the third preset's array also holds one element, placed
        // at thirdQuinaryIndex, which is reverse(0) and so 0.
        thirdElementCount = Integer.reverse(Integer.MIN_VALUE);
        thirdQuinaryIndex = Integer.reverse(0);
        // Ids and keys for the six captcha loads follow. Handlers Two and Five each get two id/key
        // sets, because readNbt takes two strings, and the rest get one name each.
        handlerTwoFirstId = 96256 >>> 74 | 96256 << ~74 + 1;
        handlerTwoFirstKey = Long.reverse(-3277909012084597201L);
        handlerTwoSecondId = 1593835520 >>> 120 | 1593835520 << ~120 + 1;
        handlerTwoSecondKeyLow = Long.reverse(-107374874415768017L);
        handlerTwoSecondKeyHigh = Long.reverse(3170534137668829184L);
        handlerFiveFirstId = Integer.reverse(100663296);
        handlerFiveFirstKeyLow = Long.reverse(-107374874415768017L);
        handlerFiveFirstKeyHigh = Long.reverse(3170534137668829184L);
        handlerFiveSecondId = Integer.reverse(-2046820352);
        handlerFiveSecondKeyLow = Long.reverse(-107374874415768017L);
        handlerFiveSecondKeyHigh = Long.reverse(3170534137668829184L);
        handlerNameId = (1644167168 >>> 56 | 1644167168 << -56) & ~0;
        handlerNameKey = Long.reverse(-3277909012084597201L);
        handlerThreeNameId = Integer.reverse(-973078528);
        handlerThreeNameKeyLow = Long.reverse(-107374874415768017L);
        handlerThreeNameKeyHigh = Long.reverse(3170534137668829184L);
        handlerSixNameId = (800 >>> 99 | 800 << -99) & ~0;
        handlerSixNameMask = -1 >>> 175 | -1 << -175;
        handlerSixNameKey = Long.reverse(-3277909012084597201L);
        handlerFourNameId = Integer.reverse(-1509949440);
        handlerFourNameKey = Long.reverse(-3277909012084597201L);
        // Both arrays must exist before fillStringPools is called, and both sizes are already
        // assigned above, so the order of these three lines matters.
        stringPoolA = new String[stringPoolASize];
        stringPoolB = new String[stringPoolBSize];
        fillStringPools();
        // The label's key is the XOR of its two halves, computed at the call site, so the decoder
        // sees one long.
        String firstLabel = decodeFirstLabel(firstLabelId, firstLabelKeyLow ^ firstLabelKeyHigh);
        // These locals copy the static fields under the same names and shadow them, so from here
        // on a bare firstArg2 means the local; the static is reached only through
        // AntiBotState.firstArg2.
        int firstArg2 = AntiBotState.firstArg2;
        int firstArg3 = AntiBotState.firstArg3;
        int firstFlag4 = AntiBotState.firstFlag4;
        int firstFlag5 = AntiBotState.firstFlag5;
        // The first detail's key is a single long, so no XOR is applied here.
        String firstDetail = decodeFirstDetail(firstDetailId, firstDetailKey);
        int firstFlag8 = AntiBotState.firstFlag8;
        int firstFlag9 = AntiBotState.firstFlag9;
        int firstFlag10 = AntiBotState.firstFlag10;
        String firstExtra = decodeFirstExtra(firstExtraId, firstExtraKey);
        int firstFlag12 = AntiBotState.firstFlag12;
        int firstArg13 = AntiBotState.firstArg13;
        int firstArg14 = AntiBotState.firstArg14;
        int firstArg15 = AntiBotState.firstArg15;
        int firstFlag17 = AntiBotState.firstFlag17;
        int firstFlag18 = AntiBotState.firstFlag18;
        int firstArg19 = AntiBotState.firstArg19;
        int firstArg20 = AntiBotState.firstArg20;
        // Every index written below must be less than firstElementCount; an out-of-range index
        // would throw ArrayIndexOutOfBoundsException inside the static initializer and fail class
        // loading. Slots not written stay null.
        StyleElement[] firstElements = new StyleElement[firstElementCount];
        firstElements[firstPrimaryIndex] = StyleElement.PRIMARY;
        firstElements[firstSecondaryIndex] = StyleElement.SECONDARY;
        firstElements[firstTertiaryIndex] = StyleElement.TERTIARY;
        // Ints marked Flag become booleans through "!= 0", and the sixth and sixteenth arguments
        // are fixed at 0.0F and 1.0F, the same in all three presets. The element array is wrapped
        // by StyleElementSets.of as the last argument.
        firstPreset = new AntiBotState(firstLabel, firstArg2, firstArg3, firstFlag4 != 0, firstFlag5 != 0, 0.0F, firstDetail, firstFlag8 != 0,
                firstFlag9 != 0, firstFlag10 != 0, firstExtra, firstFlag12 != 0, firstArg13, firstArg14, firstArg15, 1.0F, firstFlag17 != 0, firstFlag18 != 0, firstArg19, firstArg20,
                StyleElementSets.of(firstElements));
        // The second preset follows the same sequence as the first: decode label, copy arguments,
        // decode detail and extra strings, build the elements, call the constructor.
        String secondLabel = decodeSecondLabel(secondLabelId, secondLabelKeyLow ^ secondLabelKeyHigh);
        int secondArg2 = AntiBotState.secondArg2;
        int secondArg3 = AntiBotState.secondArg3;
        int secondFlag4 = AntiBotState.secondFlag4;
        int secondFlag5 = AntiBotState.secondFlag5;
        // secondDetailMask is -1, so the AND leaves secondDetailId as it is before it reaches the
        // decoder.
        String secondDetail = decodeSecondDetail(secondDetailId & secondDetailMask, secondDetailKey);
        int secondFlag8 = AntiBotState.secondFlag8;
        int secondFlag9 = AntiBotState.secondFlag9;
        int secondFlag10 = AntiBotState.secondFlag10;
        String secondExtra = decodeSecondExtra(secondExtraId, secondExtraKey);
        int secondFlag12 = AntiBotState.secondFlag12;
        int secondArg13 = AntiBotState.secondArg13;
        int secondArg14 = AntiBotState.secondArg14;
        int secondArg15 = AntiBotState.secondArg15;
        int secondFlag17 = AntiBotState.secondFlag17;
        int secondFlag18 = AntiBotState.secondFlag18;
        int secondArg19 = AntiBotState.secondArg19;
        int secondArg20 = AntiBotState.secondArg20;
        StyleElement[] secondElements = new StyleElement[secondElementCount];
        // The only slot in the length-1 array, so it is filled fully and no null remains.
        secondElements[secondQuaternaryIndex] = StyleElement.QUATERNARY;
        secondPreset = new AntiBotState(secondLabel, secondArg2, secondArg3, secondFlag4 != 0, secondFlag5 != 0, 0.0F, secondDetail, secondFlag8 != 0,
                secondFlag9 != 0, secondFlag10 != 0, secondExtra, secondFlag12 != 0, secondArg13, secondArg14, secondArg15, 1.0F, secondFlag17 != 0, secondFlag18 != 0, secondArg19, secondArg20,
                StyleElementSets.of(secondElements));
        // Unlike the first two labels, the third is decoded with the single thirdLabelKey.
        String thirdLabel = decodeThirdLabel(thirdLabelId, thirdLabelKey);
        int thirdArg2 = AntiBotState.thirdArg2;
        int thirdArg3 = AntiBotState.thirdArg3;
        int thirdFlag4 = AntiBotState.thirdFlag4;
        int thirdFlag5 = AntiBotState.thirdFlag5;
        // Here the detail, not the label, is the string that gets an XORed Low/High key.
        String thirdDetail = decodeThirdDetail(thirdDetailId, thirdDetailKeyLow ^ thirdDetailKeyHigh);
        int thirdFlag8 = AntiBotState.thirdFlag8;
        int thirdFlag9 = AntiBotState.thirdFlag9;
        int thirdFlag10 = AntiBotState.thirdFlag10;
        // thirdExtraMask is the reversal of -1, which is -1, so the masked id equals thirdExtraId.
        String thirdExtra = decodeThirdExtra(thirdExtraId & thirdExtraMask, thirdExtraKey);
        int thirdFlag12 = AntiBotState.thirdFlag12;
        int thirdArg13 = AntiBotState.thirdArg13;
        int thirdArg14 = AntiBotState.thirdArg14;
        int thirdArg15 = AntiBotState.thirdArg15;
        int thirdFlag17 = AntiBotState.thirdFlag17;
        int thirdFlag18 = AntiBotState.thirdFlag18;
        int thirdArg19 = AntiBotState.thirdArg19;
        int thirdArg20 = AntiBotState.thirdArg20;
        StyleElement[] thirdElements = new StyleElement[thirdElementCount];
        // Fills the single slot of thirdElements with QUINARY at index 0.
        thirdElements[thirdQuinaryIndex] = StyleElement.QUINARY;
        // Same argument layout as the other presets, so a change to the constructor's parameter
        // order has to be made in all three calls.
        thirdPreset = new AntiBotState(thirdLabel, thirdArg2, thirdArg3, thirdFlag4 != 0, thirdFlag5 != 0, 0.0F, thirdDetail, thirdFlag8 != 0,
                thirdFlag9 != 0, thirdFlag10 != 0, thirdExtra, thirdFlag12 != 0, thirdArg13, thirdArg14, thirdArg15, 1.0F, thirdFlag17 != 0, thirdFlag18 != 0, thirdArg19, thirdArg20,
                StyleElementSets.of(thirdElements));
        // The six loads run in this order, and if one fails, every field after it stays
        // unassigned, as the exception ends the initializer.
        try {
            // readNbt takes two decoded strings; both decoders run before readNbt is called, left
            // argument first, as Java evaluates arguments left to right.
            captchaHandlerTwo = readNbt(decodeHandlerTwoFirst(handlerTwoFirstId, handlerTwoFirstKey), decodeHandlerTwoSecond(handlerTwoSecondId, handlerTwoSecondKeyLow ^ handlerTwoSecondKeyHigh));
            // Same pattern as captchaHandlerTwo, but both of its ids use XORed Low/High keys.
            captchaHandlerFive = readNbt(decodeHandlerFiveFirst(handlerFiveFirstId, handlerFiveFirstKeyLow ^ handlerFiveFirstKeyHigh), decodeHandlerFiveSecond(handlerFiveSecondId, handlerFiveSecondKeyLow ^ handlerFiveSecondKeyHigh));
            // From here on each handler comes from readNbtResource with one decoded name.
            captchaHandler = readNbtResource(decodeHandlerName(handlerNameId, handlerNameKey));
            captchaHandlerThree = readNbtResource(decodeHandlerThreeName(handlerThreeNameId, handlerThreeNameKeyLow ^ handlerThreeNameKeyHigh));
            // handlerSixNameMask is -1 rotated, which is still -1, so the AND passes the id
            // through unchanged.
            captchaHandlerSix = readNbtResource(decodeHandlerSixName(handlerSixNameId & handlerSixNameMask, handlerSixNameKey));
            captchaHandlerFour = readNbtResource(decodeHandlerFourName(handlerFourNameId, handlerFourNameKey));
        } catch (IOException e) {
            // Wraps the checked IOException because a static initializer cannot throw one. The JVM
            // then reports an ExceptionInInitializerError, and any later use of AntiBotState in
            // the same class loader fails with NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }
}

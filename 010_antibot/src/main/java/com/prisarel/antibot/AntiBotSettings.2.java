/*
 * Builds three AntiBotSettings presets and seven loaded compounds while the class is initialised,
 * and keeps them in static fields for other code to read. The static fields declared first,
 * together with those assigned at the top of the static block, hold int indexes, long keys, flags,
 * sizes and array slots, each computed from literals by bit reversal, rotation or XOR. The static
 * block sizes two string arrays, calls initStringTables, and only after that asks the text lookup
 * methods for each preset's texts and each compound's source text. Each preset receives texts,
 * numbers, flags and a read-only feature list built from filled array slots. The compounds come
 * from loadResource or loadFromBase64, and an IOException from any of them fails class
 * initialisation.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import java.io.IOException;
import java.util.List;

/**
 * Captcha style presets and the NBT compounds loaded when the class is initialised.
 */
public class AntiBotSettings {

    /**
     * Per-instance feature list; being final, it is set once when an instance is constructed, and
     * the static block passes the result of ReadOnlyList.of over a filled StyleFeature array as
     * the last constructor argument.
     */
    private final List<StyleFeature> entries;
    // Lookup constants: every string entry has an index and a key, the key either whole
    // or split into a part and a mask that are XORed together.
    private static long stringZeroKeyMask = Long.reverse(8791026472627208192L);
    private static long stringOneKeyPart = Long.reverse(-245386787364389465L);
    private static long stringTwoKeyPart = Long.reverse(-245386787364389465L);
    private static long stringTwoKeyMask = Long.reverse(8791026472627208192L);
    /**
     * The form x >>> n | x << -n is a right rotation of x by n bits, the same as
     * Integer.rotateRight(x, n), because Java keeps only the low five bits of an int shift
     * distance. Here 222 acts as 30 and -222 as 2, and since 30 + 2 = 32 the two shifted halves
     * meet without overlap. The trailing & ~0 ANDs with all ones and leaves the value unchanged.
     */
    private static int stringThreeIndex = (-1073741824 >>> 222 | -1073741824 << -222) & ~0;
    private static long stringThreeKey = Long.reverse(-8748182883839885913L);
    /**
     * Integer.reverse mirrors the 32 bit order, so a value with a single bit set at position k
     * gives a single bit at position 31 - k.
     */
    private static int stringFourIndex = Integer.reverse(536870912);
    private static long stringFiveKeyPart = Long.reverse(-245386787364389465L);
    private static long stringFiveKeyMask = Long.reverse(8791026472627208192L);
    private static long stringSixKey = Long.reverse(-8748182883839885913L);
    /**
     * Computed only by reversal, like the other int fields that use Integer.reverse; its name is
     * the only hint to how it is used.
     */
    private static int tenAfterStringSix = Integer.reverse(1342177280);
    private static int stringSevenIndex = Integer.reverse(-536870912);
    private static long stringSevenKeyMask = Long.reverse(8791026472627208192L);
    private static long stringNineKeyPart = Long.reverse(-245386787364389465L);
    private static long stringNineKeyMask = Long.reverse(8791026472627208192L);
    /**
     * ~239 + 1 equals -239 by two's complement, so this is the same rotation as the -n form; 239
     * acts as a distance of 15 and -239 as 17, which again add up to 32.
     */
    private static int stringTenIndex = (327680 >>> 239 | 327680 << ~239 + 1) & ~0;
    private static int stringElevenIndex = 90112 >>> 237 | 90112 << ~237 + 1;
    private static long stringTwelveKey = Long.reverse(-8748182883839885913L);
    /**
     * Integer.reverse moves the sign bit of Integer.MIN_VALUE to bit 0, so this field is 1; the
     * next field rotates 0, which stays 0 for any distance, as does Integer.reverse(0).
     */
    private static int oneAfterStringTwelve = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroAfterStringTwelve = 0 >>> 72 | 0 << ~72 + 1;
    private static int stringThirteenIndex = 212992 >>> 14 | 212992 << ~14 + 1;
    private static long stringThirteenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringFourteenIndex = (14 >>> 96 | 14 << ~96 + 1) & ~0;
    private static long stringFourteenKey = Long.reverse(-8748182883839885913L);
    private static int zeroAfterStringFourteen = Integer.reverse(0);
    private static int stringFifteenIndex = 251658240 >>> 152 | 251658240 << -152;
    private static long stringFifteenKeyPart = Long.reverse(-245386787364389465L);
    private static long longAfterStringFifteen = Long.reverse(640637046993453056L);
    private static long stringSixteenKey = Long.reverse(-8748182883839885913L);
    private static int stringSeventeenIndex = Integer.reverse(-2013265920);
    private static long stringSeventeenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringEighteenIndex = Integer.reverse(1207959552);
    private static int stringNineteenIndex = (622592 >>> 239 | 622592 << -239) & ~0;
    private static int oneAfterStringNineteen = (32768 >>> 175 | 32768 << ~175 + 1) & ~0;
    private static int stringTwentyIndex = 10485760 >>> 83 | 10485760 << -83;
    private static long stringTwentyKeyPart = Long.reverse(-245386787364389465L);
    private static int oneAfterStringTwenty = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroAfterStringTwenty = 0 >>> 3 | 0 << -3;
    private static int stringTwentyOneIndex = 1409286144 >>> 58 | 1409286144 << -58;
    private static int zeroAfterStringTwentyOne = Integer.reverse(0);
    private static int stringTwentyTwoIndex = 11534336 >>> 147 | 11534336 << -147;
    private static long stringTwentyTwoKeyPart = Long.reverse(-245386787364389465L);
    private static long stringTwentyTwoKeyMask = Long.reverse(8791026472627208192L);
    private static int oneAfterStringTwentyTwo = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
    private static int zeroAfterStringTwentyTwo = 0 >>> 197 | 0 << -197;
    private static long stringTwentyFourKeyPart = Long.reverse(-245386787364389465L);
    private static long stringTwentyFourKeyMask = Long.reverse(8791026472627208192L);
    private static long stringTwentyFiveKey = Long.reverse(-8748182883839885913L);
    private static int stringTwentySixIndex = 26 >>> 128 | 26 << ~128 + 1;
    private static long stringTwentySevenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringTwentyEightIndex = Integer.reverse(939524096);
    private static int stringTwentyNineIndex = (29696 >>> 106 | 29696 << ~106 + 1) & ~0;
    private static long stringTwentyNineKeyPart = Long.reverse(-245386787364389465L);
    private static long stringThirtyKeyPart = Long.reverse(-245386787364389465L);
    private static long stringThirtyKeyMask = Long.reverse(8791026472627208192L);
    private static long stringThirtyTwoKeyPart = Long.reverse(-245386787364389465L);
    private static int stringThirtyThreeIndex = 1107296256 >>> 185 | 1107296256 << -185;
    private static long stringThirtyThreeKeyPart = Long.reverse(-245386787364389465L);
    private static long stringThirtyThreeKeyMask = Long.reverse(8791026472627208192L);
    private static int stringThirtyFourIndex = (1140850688 >>> 89 | 1140850688 << ~89 + 1) & ~0;
    /**
     * Rotating or reversing -1 keeps every bit set, so each IndexMask field is -1; where the
     * static block ANDs an index with such a mask, as for firstStyleTailTextIndex and
     * thirdStyleMidTextIndex, the index reaches the lookup unchanged.
     */
    private static int stringThirtyFourIndexMask = (-1 >>> 139 | -1 << -139) & ~0;
    private static long stringThirtySevenKeyPart = Long.reverse(-245386787364389465L);
    private static long stringThirtySevenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringThirtyEightIndex = Integer.reverse(1677721600);
    private static long stringThirtyEightKeyPart = Long.reverse(-245386787364389465L);
    private static int stringThirtyNineIndex = Integer.reverse(-469762048);
    private static int stringFortyIndex = Integer.reverse(335544320);
    private static long stringFortyKeyMask = Long.reverse(8791026472627208192L);
    private static int stringFortyOneIndexMask = Integer.reverse(-1);
    private static long stringFortyOneKey = Long.reverse(-8748182883839885913L);
    private static int stringFortyTwoIndex = 672 >>> 68 | 672 << -68;
    private static int stringFortyThreeIndex = Integer.reverse(-738197504);
    private static int stringFortyFourIndex = 738197504 >>> 216 | 738197504 << -216;
    private static int stringFortyFourIndexMask = -1 >>> 98 | -1 << ~98 + 1;
    private static long stringFortyFiveKey = Long.reverse(-8748182883839885913L);
    private static int stringFortySixIndex = 11776 >>> 200 | 11776 << ~200 + 1;
    private static int stringFortySixIndexMask = Integer.reverse(-1);
    private static long stringFortySevenKeyPart = Long.reverse(-245386787364389465L);
    private static long stringFortySevenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringFortyEightIndex = Integer.reverse(201326592);
    private static long stringFortyEightKeyPart = Long.reverse(-245386787364389465L);
    private static int stringFortyNineIndexMask = -1 >>> 219 | -1 << -219;
    /**
     * Float.intBitsToFloat reinterprets the reversed 32 bits as an IEEE 754 float rather than
     * converting the integer numerically, so the bit pattern itself decides the float value.
     */
    private static float floatAfterStringFortyNine = Float.intBitsToFloat(Integer.reverse(-1288490052));
    private static int stringFiftyIndex = (204800 >>> 204 | 204800 << -204) & ~0;
    private static long stringFiftyTwoKeyMask = Long.reverse(8791026472627208192L);
    private static long stringFiftyFiveKey = Long.reverse(-8748182883839885913L);
    private static int stringFiftySixIndex = (469762048 >>> 247 | 469762048 << ~247 + 1) & ~0;
    private static long stringFiftySixKeyMask = Long.reverse(8791026472627208192L);
    private static int stringFiftySevenIndex = Integer.reverse(-1677721600);
    private static long stringFiftySevenKeyPart = Long.reverse(-245386787364389465L);
    private static long stringFiftySevenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringFiftyEightIndex = 121634816 >>> 85 | 121634816 << -85;
    private static int stringSixtyIndexMask = -1 >>> 223 | -1 << -223;
    private static int stringSixtyTwoIndex = Integer.reverse(2080374784);
    private static int stringSixtyThreeIndex = -268435453 >>> 220 | -268435453 << ~220 + 1;
    private static long stringSixtyThreeKeyMask = Long.reverse(8791026472627208192L);
    private static int stringSixtyFourIndexMask = (-1 >>> 239 | -1 << -239) & ~0;
    private static int stringSixtyFiveIndex = Integer.reverse(-2113929216);
    private static long stringSixtyFiveKeyPart = Long.reverse(-245386787364389465L);
    private static long stringSixtyFiveKeyMask = Long.reverse(8791026472627208192L);
    private static int stringSixtySixIndex = (8650752 >>> 81 | 8650752 << -81) & ~0;
    private static int stringSixtySevenIndex = Integer.reverse(-1040187392);
    private static int stringSixtyEightIndex = Integer.reverse(570425344);
    private static long stringSixtyEightKeyPart = Long.reverse(-245386787364389465L);
    private static int stringSixtyNineIndex = Integer.reverse(-1577058304);
    private static long stringSixtyNineKeyPart = Long.reverse(-245386787364389465L);
    private static int stringSeventyIndex = 18350080 >>> 210 | 18350080 << -210;
    private static int stringSeventyOneIndex = (290816 >>> 44 | 290816 << ~44 + 1) & ~0;
    private static int stringSeventyTwoIndex = (294912 >>> 236 | 294912 << -236) & ~0;
    private static int stringSeventyTwoIndexMask = Integer.reverse(-1);
    private static int stringSeventyThreeIndexMask = Integer.reverse(-1);
    private static int stringSeventyFourIndex = Integer.reverse(1375731712);
    private static long stringSeventyFourKeyPart = Long.reverse(-245386787364389465L);
    private static int stringSeventyFiveIndex = Integer.reverse(-771751936);
    private static int stringSeventySevenIndex = (322961408 >>> 214 | 322961408 << ~214 + 1) & ~0;
    private static long stringSeventySevenKeyMask = Long.reverse(8791026472627208192L);
    private static int stringSeventyEightIndex = (156 >>> 129 | 156 << -129) & ~0;
    private static long stringSeventyEightKeyPart = Long.reverse(-245386787364389465L);
    private static long stringSeventyNineKey = Long.reverse(-8748182883839885913L);
    private static int stringEightyIndex = (320 >>> 162 | 320 << ~162 + 1) & ~0;
    private static long stringEightyKeyPart = Long.reverse(-245386787364389465L);
    private static long stringEightyKeyMask = Long.reverse(8791026472627208192L);
    private static long stringEightyOneKeyPart = Long.reverse(-245386787364389465L);
    private static long stringEightyOneKeyMask = Long.reverse(8791026472627208192L);
    private static int stringEightyTwoIndex = -2147483628 >>> 30 | -2147483628 << -30;
    private static long stringEightyTwoKeyMask = Long.reverse(8791026472627208192L);
    private static int stringEightyThreeIndex = Integer.reverse(-905969664);
    private static long stringEightyThreeKeyPart = Long.reverse(-245386787364389465L);
    private static long stringEightyThreeKeyMask = Long.reverse(8791026472627208192L);
    /**
     * The firstStyle fields below feed the firstStyle constructor call in the static block:
     * TextIndex and TextKey fields go to the three text lookups, Value fields are passed as ints,
     * and Flag fields become booleans through != 0, so any non-zero value counts as true.
     */
    private static int firstStyleLeadFirstValue = Integer.reverse(0);
    private static int firstStyleLeadSecondValue = (0 >>> 192 | 0 << ~192 + 1) & ~0;
    private static int firstStyleMidTextIndex = Integer.reverse(1778384896);
    private static long firstStyleMidTextKeyPart = Long.reverse(-245386787364389465L);
    /**
     * Integer.reverse of Integer.MIN_VALUE is 1, so this flag reaches the constructor as true.
     */
    private static int firstStyleMidThirdFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int firstStyleTailTextIndex = (5568 >>> 102 | 5568 << -102) & ~0;
    private static int firstStyleTailTextIndexMask = Integer.reverse(-1);
    private static long firstStyleTailTextKey = Long.reverse(-8748182883839885913L);
    private static int firstStyleTailSecondValue = Integer.reverse(0);
    private static int firstStyleTailThirdValue = (536870912 >>> 213 | 536870912 << ~213 + 1) & ~0;
    private static int firstStyleTailThirdFlag = Integer.reverse(0);
    private static int firstStyleTailFourthValue = (0 >>> 106 | 0 << ~106 + 1) & ~0;
    /**
     * Sizes the first style feature array: 55 acts as a rotate distance of 23 and -55 as 9;
     * 25165824 is 3 shifted left by 23, so the right shift gives 3 while the left shift by 9
     * pushes both set bits past bit 31, leaving a length of 3.
     */
    private static int firstStyleFeatureCount = 25165824 >>> 55 | 25165824 << ~55 + 1;
    /**
     * Reversal of Integer.MIN_VALUE gives 1; with the base slot at 0 (zero rotated) and the final
     * slot at 2 (256 is 1 shifted by 8, and 135 acts as 7, giving 2 while the other shift by 25
     * drops the bit), the three assignments fill every element of the length-3 array.
     */
    private static int firstStyleExtraSlot = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The secondStyle fields mirror the firstStyle layout and feed the secondStyle constructor
     * call in the same argument order.
     */
    private static int secondStyleLeadTextIndex = (23068672 >>> 242 | 23068672 << -242) & ~0;
    private static long secondStyleLeadTextKeyMask = Long.reverse(8791026472627208192L);
    /**
     * Rotating -1 leaves all bits set, so this value is -1.
     */
    private static int secondStyleLeadFirstValue = -1 >>> 29 | -1 << -29;
    private static int secondStyleLeadSecondValue = 65536 >>> 239 | 65536 << ~239 + 1;
    private static int secondStyleLeadFirstFlag = Integer.reverse(0);
    private static long secondStyleMidTextKeyPart = Long.reverse(-245386787364389465L);
    private static long secondStyleMidTextKeyMask = Long.reverse(8791026472627208192L);
    private static int secondStyleMidSecondFlag = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;
    private static int secondStyleMidThirdFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int secondStyleTailTextIndex = 1073741835 >>> 221 | 1073741835 << ~221 + 1;
    private static int secondStyleTailFirstFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int secondStyleTailFirstValue = Integer.reverse(0);
    private static int secondStyleTailSecondValue = Integer.reverse(0);
    private static int secondStyleTailThirdFlag = Integer.reverse(0);
    private static int secondStyleTailFifthValue = Integer.reverse(8388608);
    /**
     * Zero rotated stays 0; secondStyleFeatureCount works out to 1 (1024 is 1 shifted by 10 and
     * 202 acts as a distance of 10, the other shift by 22 dropping the bit), so this single slot
     * fills the whole array.
     */
    private static int secondStyleOnlySlot = 0 >>> 15 | 0 << -15;
    /**
     * The thirdStyle fields feed the thirdStyle constructor call in the same argument order as the
     * other two presets.
     */
    private static int thirdStyleLeadFirstValue = Integer.reverse(Integer.MIN_VALUE);
    private static int thirdStyleLeadFirstFlag = (0 >>> 74 | 0 << -74) & ~0;
    private static int thirdStyleMidFirstFlag = (0 >>> 216 | 0 << -216) & ~0;
    private static int thirdStyleMidSecondFlag = 8192 >>> 173 | 8192 << -173;
    private static int thirdStyleMidThirdFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int thirdStyleTailTextIndex = Integer.reverse(-1174405120);
    private static long thirdStyleTailTextKeyPart = Long.reverse(-245386787364389465L);
    private static int thirdStyleTailFirstFlag = (131072 >>> 17 | 131072 << -17) & ~0;
    private static int thirdStyleTailFirstValue = 0 >>> 131 | 0 << ~131 + 1;
    private static int thirdStyleTailSecondValue = Integer.reverse(0);
    private static int thirdStyleTailThirdValue = 32768 >>> 135 | 32768 << ~135 + 1;
    private static int thirdStyleTailSecondFlag = Integer.reverse(0);
    private static int thirdStyleTailThirdFlag = Integer.reverse(0);
    /**
     * Sizes the third style feature array: 65536 is 1 shifted by 16 and 80 acts as a distance of
     * 16, giving 1, while the left shift by 16 moves the bit past bit 31; the only slot,
     * Integer.reverse(0), is 0 and fills it.
     */
    private static int thirdStyleFeatureCount = 65536 >>> 80 | 65536 << ~80 + 1;
    /**
     * Index and key pairs for the two texts loadResource receives per compound; compoundA's lead
     * key is formed from part XOR mask and its tail key is passed whole.
     */
    private static int compoundALeadTextIndex = Integer.reverse(2046820352);
    private static long compoundALeadTextKeyPart = Long.reverse(-245386787364389465L);
    private static int compoundBLeadTextIndex = (196608 >>> 43 | 196608 << ~43 + 1) & ~0;
    private static long compoundBLeadTextKeyPart = Long.reverse(-245386787364389465L);
    private static long compoundBLeadTextKeyMask = Long.reverse(8791026472627208192L);
    private static int compoundBTailTextIndex = -2147483600 >>> 191 | -2147483600 << ~191 + 1;
    /**
     * Key part for the single text that is handed to loadFromBase64 to produce root.
     */
    private static long rootTextKeyPart = Long.reverse(-245386787364389465L);
    /**
     * Index and key fields for the fourth to seventh single-text loads, each combined in the
     * static block in the same way as the root text.
     */
    private static long fourthCaptchaTextKeyMask = Long.reverse(8791026472627208192L);
    private static int fifthCaptchaTextIndex = (100 >>> 128 | 100 << ~128 + 1) & ~0;
    private static long sixthCaptchaTextKey = Long.reverse(-8748182883839885913L);
    private static long seventhCaptchaTextKey = Long.reverse(-8748182883839885913L);

    private final boolean enabled;
    /**
     * Static table sized in the static block from decryptedStringCount; it stays null until that
     * allocation runs, and its elements start out null.
     */
    private static String[] decryptedStrings;

    /**
     * Public, static and not final, so any class can read or replace the preset; the static block
     * assigns it once, after initStringTables has run.
     */
    public static AntiBotSettings firstStyle;
    public static AntiBotSettings thirdStyle;

    /**
     * Assigned inside the try block; if an earlier load in that block throws, this and every
     * compound after it are never assigned.
     */
    public static NbtCompound compoundA;
    public static NbtCompound root;
    public static NbtCompound fifthCaptcha;
    public static NbtCompound seventhCaptcha;

    static {
        // Java runs static field initialisers and static blocks in textual order, so every field
        // declared above already holds its computed value here, while fields assigned in this
        // block are only set from this point on. Each assignment must stay ahead of its first read
        // further down, for example the two counts before the arrays they size.
        stringZeroKeyPart = Long.reverse(-245386787364389465L);
        stringOneIndex = (2 >>> 65 | 2 << ~65 + 1) & ~0;
        stringOneKeyMask = Long.reverse(8791026472627208192L);
        stringTwoIndex = Integer.reverse(1073741824);
        stringThreeIndexMask = (-1 >>> 126 | -1 << -126) & ~0;
        stringFourKey = Long.reverse(-8748182883839885913L);
        stringFiveIndex = Integer.reverse(-1610612736);
        stringSixIndex = 196608 >>> 15 | 196608 << ~15 + 1;
        stringSevenKeyPart = Long.reverse(-245386787364389465L);
        stringEightIndex = (4194304 >>> 51 | 4194304 << ~51 + 1) & ~0;
        stringEightKey = Long.reverse(-8748182883839885913L);
        stringNineIndex = Integer.reverse(-1879048192);
        stringTenKeyPart = Long.reverse(-245386787364389465L);
        stringTenKeyMask = Long.reverse(8791026472627208192L);
        stringElevenIndexMask = Integer.reverse(-1);
        stringElevenKey = Long.reverse(-8748182883839885913L);
        stringTwelveIndex = 201326592 >>> 120 | 201326592 << -120;
        stringThirteenKeyPart = Long.reverse(-245386787364389465L);
        oneAfterStringThirteen = Integer.reverse(Integer.MIN_VALUE);
        zeroAfterStringThirteen = (0 >>> 164 | 0 << ~164 + 1) & ~0;
        oneAfterStringFourteen = Integer.reverse(Integer.MIN_VALUE);
        stringFifteenKeyMask = Long.reverse(8791026472627208192L);
        stringSixteenIndex = (65536 >>> 140 | 65536 << -140) & ~0;
        zeroAfterStringSixteen = Integer.reverse(0);
        stringSeventeenKeyPart = Long.reverse(-245386787364389465L);
        stringEighteenKey = Long.reverse(-8748182883839885913L);
        oneAfterStringEighteen = Integer.reverse(Integer.MIN_VALUE);
        zeroAfterStringEighteen = Integer.reverse(0);
        stringNineteenIndexMask = Integer.reverse(-1);
        stringNineteenKey = Long.reverse(-8748182883839885913L);
        zeroAfterStringNineteen = Integer.reverse(0);
        stringTwentyKeyMask = Long.reverse(8791026472627208192L);
        stringTwentyOneKey = Long.reverse(-8748182883839885913L);
        oneAfterStringTwentyOne = Integer.reverse(Integer.MIN_VALUE);
        stringTwentyThreeIndex = Integer.reverse(-402653184);
        stringTwentyThreeIndexMask = Integer.reverse(-1);
        stringTwentyThreeKey = Long.reverse(-8748182883839885913L);
        stringTwentyFourIndex = (12288 >>> 169 | 12288 << ~169 + 1) & ~0;
        stringTwentyFiveIndex = Integer.reverse(-1744830464);
        stringTwentySixKey = Long.reverse(-8748182883839885913L);
        stringTwentySevenIndex = Integer.reverse(-671088640);
        stringTwentySevenKeyPart = Long.reverse(-245386787364389465L);
        stringTwentyEightIndexMask = (-1 >>> 227 | -1 << -227) & ~0;
        stringTwentyEightKey = Long.reverse(-8748182883839885913L);
        stringTwentyNineKeyMask = Long.reverse(8791026472627208192L);
        stringThirtyIndex = Integer.reverse(2013265920);
        stringThirtyOneIndex = (1015808 >>> 239 | 1015808 << -239) & ~0;
        stringThirtyOneKey = Long.reverse(-8748182883839885913L);
        stringThirtyTwoIndex = (536870912 >>> 152 | 536870912 << ~152 + 1) & ~0;
        stringThirtyTwoKeyMask = Long.reverse(8791026472627208192L);
        stringThirtyFourKey = Long.reverse(-8748182883839885913L);
        stringThirtyFiveIndex = (1610612740 >>> 29 | 1610612740 << -29) & ~0;
        stringThirtyFiveKeyPart = Long.reverse(-245386787364389465L);
        stringThirtyFiveKeyMask = Long.reverse(8791026472627208192L);
        stringThirtySixIndex = (603979776 >>> 184 | 603979776 << -184) & ~0;
        stringThirtySixKeyPart = Long.reverse(-245386787364389465L);
        stringThirtySixKeyMask = Long.reverse(8791026472627208192L);
        stringThirtySevenIndex = (74 >>> 65 | 74 << ~65 + 1) & ~0;
        stringThirtyEightKeyMask = Long.reverse(8791026472627208192L);
        stringThirtyNineIndexMask = (-1 >>> 84 | -1 << -84) & ~0;
        stringThirtyNineKey = Long.reverse(-8748182883839885913L);
        stringFortyKeyPart = Long.reverse(-245386787364389465L);
        stringFortyOneIndex = Integer.reverse(-1811939328);
        tenAfterStringFortyOne = Integer.reverse(1342177280);
        stringFortyTwoKeyPart = Long.reverse(-245386787364389465L);
        stringFortyTwoKeyMask = Long.reverse(8791026472627208192L);
        stringFortyThreeIndexMask = Integer.reverse(-1);
        stringFortyThreeKey = Long.reverse(-8748182883839885913L);
        stringFortyFourKey = Long.reverse(-8748182883839885913L);
        tenAfterStringFortyFour = Integer.reverse(1342177280);
        stringFortyFiveIndex = Integer.reverse(-1275068416);
        stringFortyFiveIndexMask = -1 >>> 63 | -1 << ~63 + 1;
        stringFortySixKey = Long.reverse(-8748182883839885913L);
        stringFortySevenIndex = Integer.reverse(-201326592);
        stringFortyEightKeyMask = Long.reverse(8791026472627208192L);
        stringFortyNineIndex = (-2013265919 >>> 219 | -2013265919 << -219) & ~0;
        stringFortyNineKey = Long.reverse(-8748182883839885913L);
        stringFiftyKey = Long.reverse(-8748182883839885913L);
        stringFiftyOneIndex = 3342336 >>> 16 | 3342336 << ~16 + 1;
        stringFiftyOneKeyPart = Long.reverse(-245386787364389465L);
        stringFiftyOneKeyMask = Long.reverse(8791026472627208192L);
        stringFiftyTwoIndex = (-1610612735 >>> 91 | -1610612735 << ~91 + 1) & ~0;
        stringFiftyTwoKeyPart = Long.reverse(-245386787364389465L);
        stringFiftyThreeIndex = (27787264 >>> 51 | 27787264 << ~51 + 1) & ~0;
        stringFiftyThreeKeyPart = Long.reverse(-245386787364389465L);
        stringFiftyThreeKeyMask = Long.reverse(8791026472627208192L);
        stringFiftyFourIndex = Integer.reverse(1811939328);
        stringFiftyFourIndexMask = Integer.reverse(-1);
        stringFiftyFourKey = Long.reverse(-8748182883839885913L);
        stringFiftyFiveIndex = (7208960 >>> 209 | 7208960 << -209) & ~0;
        stringFiftyFiveIndexMask = Integer.reverse(-1);
        oneAfterStringFiftyFive = Integer.reverse(Integer.MIN_VALUE);
        stringFiftySixKeyPart = Long.reverse(-245386787364389465L);
        stringFiftyEightKey = Long.reverse(-8748182883839885913L);
        stringFiftyNineIndex = Integer.reverse(-603979776);
        stringFiftyNineKey = Long.reverse(-8748182883839885913L);
        stringSixtyIndex = Integer.reverse(1006632960);
        stringSixtyKey = Long.reverse(-8748182883839885913L);
        stringSixtyOneIndex = (3997696 >>> 240 | 3997696 << -240) & ~0;
        stringSixtyOneKeyPart = Long.reverse(-245386787364389465L);
        stringSixtyOneKeyMask = Long.reverse(8791026472627208192L);
        tenAfterStringSixtyOne = Integer.reverse(1342177280);
        stringSixtyTwoKey = Long.reverse(-8748182883839885913L);
        stringSixtyThreeKeyPart = Long.reverse(-245386787364389465L);
        stringSixtyFourIndex = Integer.reverse(33554432);
        stringSixtyFourKey = Long.reverse(-8748182883839885913L);
        zeroAfterStringSixtyFive = Integer.reverse(0);
        oneAfterStringSixtyFive = Integer.reverse(Integer.MIN_VALUE);
        stringSixtySixKeyPart = Long.reverse(-245386787364389465L);
        stringSixtySixKeyMask = Long.reverse(8791026472627208192L);
        stringSixtySevenKeyPart = Long.reverse(-245386787364389465L);
        stringSixtySevenKeyMask = Long.reverse(8791026472627208192L);
        stringSixtyEightKeyMask = Long.reverse(8791026472627208192L);
        stringSixtyNineKeyMask = Long.reverse(8791026472627208192L);
        stringSeventyKey = Long.reverse(-8748182883839885913L);
        stringSeventyOneKey = Long.reverse(-8748182883839885913L);
        stringSeventyTwoKey = Long.reverse(-8748182883839885913L);
        stringSeventyThreeIndex = (306184192 >>> 182 | 306184192 << -182) & ~0;
        stringSeventyThreeKey = Long.reverse(-8748182883839885913L);
        stringSeventyFourKeyMask = Long.reverse(8791026472627208192L);
        stringSeventyFiveIndexMask = (-1 >>> 141 | -1 << ~141 + 1) & ~0;
        stringSeventyFiveKey = Long.reverse(-8748182883839885913L);
        stringSeventySixIndex = Integer.reverse(838860800);
        stringSeventySixKey = Long.reverse(-8748182883839885913L);
        minIntAfterStringSeventySix = 256 >>> 169 | 256 << ~169 + 1;
        stringSeventySevenKeyPart = Long.reverse(-245386787364389465L);
        stringSeventyEightKeyMask = Long.reverse(8791026472627208192L);
        stringSeventyNineIndex = (-2147483609 >>> 159 | -2147483609 << -159) & ~0;
        stringSeventyNineIndexMask = Integer.reverse(-1);
        stringEightyOneIndex = Integer.reverse(-1979711488);
        stringEightyTwoKeyPart = Long.reverse(-245386787364389465L);
        stringEightyFourIndex = 1376256 >>> 46 | 1376256 << ~46 + 1;
        stringEightyFourKey = Long.reverse(-8748182883839885913L);
        // Both counts size the arrays allocated below; a negative count would make the array
        // creation throw NegativeArraySizeException, which in a static initialiser surfaces as
        // ExceptionInInitializerError.
        decryptedStringCount = Integer.reverse(-436207616);
        encryptedStringCount = 105472 >>> 202 | 105472 << ~202 + 1;
        // Values for the firstStyle constructor call: the lead text key is passed whole, and the
        // flags become booleans by != 0.
        firstStyleLeadTextIndex = Integer.reverse(-1442840576);
        firstStyleLeadTextKey = Long.reverse(-8748182883839885913L);
        firstStyleLeadFirstFlag = Integer.reverse(0);
        // 524288 is 1 shifted by 19 and 115 acts as a rotate distance of 19, so the value is 1
        // while the left shift by 13 moves the bit past bit 31; the flag is therefore true.
        firstStyleLeadSecondFlag = 524288 >>> 115 | 524288 << ~115 + 1;
        firstStyleMidTextKeyMask = Long.reverse(8791026472627208192L);
        firstStyleMidFirstFlag = 0 >>> 114 | 0 << -114;
        firstStyleMidSecondFlag = Integer.reverse(Integer.MIN_VALUE);
        firstStyleTailFirstFlag = (128 >>> 103 | 128 << -103) & ~0;
        firstStyleTailFirstValue = Integer.reverse(0);
        firstStyleTailSecondFlag = 0 >>> 30 | 0 << -30;
        firstStyleTailFifthValue = Integer.reverse(8388608);
        firstStyleBaseSlot = 0 >>> 162 | 0 << -162;
        firstStyleFinalSlot = (256 >>> 135 | 256 << ~135 + 1) & ~0;
        // Values for the secondStyle and thirdStyle calls; every text key for the second style is
        // built from a part XOR mask pair.
        secondStyleLeadTextKeyPart = Long.reverse(-245386787364389465L);
        secondStyleLeadSecondFlag = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127 + 1;
        secondStyleMidTextIndex = Integer.reverse(-1711276032);
        secondStyleMidFirstFlag = 0 >>> 72 | 0 << -72;
        secondStyleTailTextKeyPart = Long.reverse(-245386787364389465L);
        secondStyleTailTextKeyMask = Long.reverse(8791026472627208192L);
        secondStyleTailThirdValue = 16777216 >>> 48 | 16777216 << -48;
        secondStyleTailSecondFlag = Integer.reverse(0);
        secondStyleTailFourthValue = Integer.reverse(0);
        secondStyleFeatureCount = (1024 >>> 202 | 1024 << ~202 + 1) & ~0;
        thirdStyleLeadTextIndex = (1490944 >>> 206 | 1490944 << -206) & ~0;
        thirdStyleLeadTextKeyPart = Long.reverse(-245386787364389465L);
        thirdStyleLeadTextKeyMask = Long.reverse(8791026472627208192L);
        thirdStyleLeadSecondValue = Integer.reverse(-1073741824);
        thirdStyleLeadSecondFlag = 2048 >>> 171 | 2048 << ~171 + 1;
        thirdStyleMidTextIndex = Integer.reverse(973078528);
        thirdStyleMidTextIndexMask = Integer.reverse(-1);
        thirdStyleMidTextKey = Long.reverse(-8748182883839885913L);
        thirdStyleTailTextKeyMask = Long.reverse(8791026472627208192L);
        thirdStyleTailFourthValue = Integer.reverse(0);
        thirdStyleTailFifthValue = (16777216 >>> 112 | 16777216 << ~112 + 1) & ~0;
        thirdStyleOnlySlot = Integer.reverse(0);
        // Remaining index and key values for the compound and single-text loads in the try block.
        compoundALeadTextKeyMask = Long.reverse(8791026472627208192L);
        compoundATailTextIndex = Integer.reverse(-100663296);
        compoundATailTextKey = Long.reverse(-8748182883839885913L);
        compoundBTailTextKey = Long.reverse(-8748182883839885913L);
        rootTextIndex = Integer.reverse(1174405120);
        rootTextKeyMask = Long.reverse(8791026472627208192L);
        fourthCaptchaTextIndex = (792 >>> 3 | 792 << -3) & ~0;
        fourthCaptchaTextKeyPart = Long.reverse(-245386787364389465L);
        fifthCaptchaTextKey = Long.reverse(-8748182883839885913L);
        sixthCaptchaTextIndex = 211812352 >>> 213 | 211812352 << ~213 + 1;
        seventhCaptchaTextIndex = 1671168 >>> 78 | 1671168 << ~78 + 1;

        // Both arrays are allocated before initStringTables runs, so the static fields are
        // non-null by the time it is called; moving an allocation after the call would leave that
        // field null for the call.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs before any text lookup in this block, so every preset and compound text is
        // requested only after the tables are set up.
        initStringTables();

        // Array length and slots come from the rotated and reversed fields above; slots 0, 1 and 2
        // fill the length-3 array, so the list built from it has no null entries.
        StyleFeature[] firstStyleFeatures = new StyleFeature[firstStyleFeatureCount];
        firstStyleFeatures[firstStyleBaseSlot] = StyleFeature.FIRST_STYLE_BASE;
        firstStyleFeatures[firstStyleExtraSlot] = StyleFeature.FIRST_STYLE_EXTRA;
        firstStyleFeatures[firstStyleFinalSlot] = StyleFeature.FIRST_STYLE_FINAL;
        // The constructor gets texts from three lookups, each given an index and a long key,
        // either a whole Key field or a part XOR mask pair, and sometimes an index ANDed with an
        // all-ones mask. The floats 0F and 1F are literals in the call, not fields, and every Flag
        // field is turned into a boolean by != 0.
        firstStyle = new AntiBotSettings(
                firstStyleLeadText(firstStyleLeadTextIndex, firstStyleLeadTextKey), firstStyleLeadFirstValue,
                firstStyleLeadSecondValue, firstStyleLeadFirstFlag != 0, firstStyleLeadSecondFlag != 0,
                0F, firstStyleMidText(firstStyleMidTextIndex, firstStyleMidTextKeyPart ^ firstStyleMidTextKeyMask),
                firstStyleMidFirstFlag != 0, firstStyleMidSecondFlag != 0, firstStyleMidThirdFlag != 0,
                firstStyleTailText(firstStyleTailTextIndex & firstStyleTailTextIndexMask, firstStyleTailTextKey), firstStyleTailFirstFlag != 0, firstStyleTailFirstValue, firstStyleTailSecondValue, firstStyleTailThirdValue,
                1F, firstStyleTailSecondFlag != 0, firstStyleTailThirdFlag != 0, firstStyleTailFourthValue, firstStyleTailFifthValue,
                ReadOnlyList.of(firstStyleFeatures)
        );

        // A length-1 array with its only slot filled, so the resulting list holds just the second
        // style feature.
        StyleFeature[] secondStyleFeatures = new StyleFeature[secondStyleFeatureCount];
        secondStyleFeatures[secondStyleOnlySlot] = StyleFeature.SECOND_STYLE_ONLY;
        // Same argument order as firstStyle; all three text keys here are part XOR mask pairs and
        // no index is masked.
        secondStyle = new AntiBotSettings(
                secondStyleLeadText(secondStyleLeadTextIndex, secondStyleLeadTextKeyPart ^ secondStyleLeadTextKeyMask), secondStyleLeadFirstValue,
                secondStyleLeadSecondValue, secondStyleLeadFirstFlag != 0, secondStyleLeadSecondFlag != 0,
                0F, secondStyleMidText(secondStyleMidTextIndex, secondStyleMidTextKeyPart ^ secondStyleMidTextKeyMask),
                secondStyleMidFirstFlag != 0, secondStyleMidSecondFlag != 0, secondStyleMidThirdFlag != 0,
                secondStyleTailText(secondStyleTailTextIndex, secondStyleTailTextKeyPart ^ secondStyleTailTextKeyMask), secondStyleTailFirstFlag != 0, secondStyleTailFirstValue, secondStyleTailSecondValue, secondStyleTailThirdValue,
                1F, secondStyleTailSecondFlag != 0, secondStyleTailThirdFlag != 0, secondStyleTailFourthValue, secondStyleTailFifthValue,
                ReadOnlyList.of(secondStyleFeatures)
        );

        // A length-1 array filled at slot 0, holding only the third style feature.
        StyleFeature[] thirdStyleFeatures = new StyleFeature[thirdStyleFeatureCount];
        thirdStyleFeatures[thirdStyleOnlySlot] = StyleFeature.THIRD_STYLE_ONLY;
        // Same argument order again; the middle text index is ANDed with an all-ones mask and its
        // key is passed whole, while the lead and tail keys are part XOR mask pairs.
        thirdStyle = new AntiBotSettings(
                thirdStyleLeadText(thirdStyleLeadTextIndex, thirdStyleLeadTextKeyPart ^ thirdStyleLeadTextKeyMask), thirdStyleLeadFirstValue,
                thirdStyleLeadSecondValue, thirdStyleLeadFirstFlag != 0, thirdStyleLeadSecondFlag != 0,
                0F, thirdStyleMidText(thirdStyleMidTextIndex & thirdStyleMidTextIndexMask, thirdStyleMidTextKey),
                thirdStyleMidFirstFlag != 0, thirdStyleMidSecondFlag != 0, thirdStyleMidThirdFlag != 0,
                thirdStyleTailText(thirdStyleTailTextIndex, thirdStyleTailTextKeyPart ^ thirdStyleTailTextKeyMask), thirdStyleTailFirstFlag != 0, thirdStyleTailFirstValue, thirdStyleTailSecondValue, thirdStyleTailThirdValue,
                1F, thirdStyleTailSecondFlag != 0, thirdStyleTailThirdFlag != 0, thirdStyleTailFourthValue, thirdStyleTailFifthValue,
                ReadOnlyList.of(thirdStyleFeatures)
        );

        // The loads run in order; the first IOException skips the rest, so compounds after the
        // failing one stay unassigned, though class initialisation fails either way.
        try {
            // loadResource takes two texts, a lead and a tail, each from its own lookup with its
            // own index and key.
            compoundA = loadResource(
                compoundALeadText(compoundALeadTextIndex, compoundALeadTextKeyPart ^ compoundALeadTextKeyMask),
                compoundATailText(compoundATailTextIndex, compoundATailTextKey)
            );
            // Built like compoundA, except its lead key also comes from a part XOR mask pair and
            // its tail key is passed whole.
            compoundB = loadResource(
                compoundBLeadText(compoundBLeadTextIndex, compoundBLeadTextKeyPart ^ compoundBLeadTextKeyMask),
                compoundBTailText(compoundBTailTextIndex, compoundBTailTextKey)
            );
            // Each of these five loads passes a single looked-up text to loadFromBase64.
            root = loadFromBase64(rootText(rootTextIndex, rootTextKeyPart ^ rootTextKeyMask));
            fourthCaptcha = loadFromBase64(fourthCaptchaText(fourthCaptchaTextIndex, fourthCaptchaTextKeyPart ^ fourthCaptchaTextKeyMask));
            fifthCaptcha = loadFromBase64(fifthCaptchaText(fifthCaptchaTextIndex, fifthCaptchaTextKey));
            sixthCaptcha = loadFromBase64(sixthCaptchaText(sixthCaptchaTextIndex, sixthCaptchaTextKey));
            seventhCaptcha = loadFromBase64(seventhCaptchaText(seventhCaptchaTextIndex, seventhCaptchaTextKey));
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception, so the IOException is
            // wrapped; the JVM reports it as ExceptionInInitializerError on first use of the
            // class, and later uses of the class get NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }

}

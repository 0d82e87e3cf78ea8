/*
 * Sets up, once when the class is first loaded, a group of shared AntiBotState presets and six
 * bundled NbtData values, and otherwise only holds per-instance settings. The static block first
 * fills dozens of int and long fields from literals passed through Integer.reverse, Long.reverse
 * or a hand-written bit rotation. It then sizes two String arrays from those fields and calls
 * initStringTables before the first decodeStringN call. Each preset is built from decoded strings,
 * constant flags and numbers, two fixed floats and a CheckTypeSet, and the NBT values are loaded
 * afterwards from decoded names. Instances keep only final fields, and two of the flags have
 * getters.
 */
package com.prisarel.antibot;

import java.io.IOException;

/**
 * Every instance field is final, so an instance cannot change after construction; in the shown
 * code instances are created only inside the static block and stored in static preset fields such
 * as the public presetC.
 */
public class AntiBotState {
    /**
     * The private static int and long fields below get their values in the static block; until it
     * runs they hold the default 0, which is why the block assigns all of them before any preset
     * or table reads one.
     */
    private static int seedBh;
    private static long seedIk;
    private static int maskBw;
    private static int maskBl;
    private static int maskCg;
    private static int maskEu;
    private static long seedJz;
    private static int maskGt;
    private static int maskDo;
    /**
     * Public and not final, so any class can read or replace it; the static block loads it last,
     * from the name decoded with maskNb and seedNc, after the other five NBT values have loaded.
     */
    public static com.prisarel.antibot.captcha.tag.NbtData captchaF;
    private static long seedLl;
    private static int maskLi;
    /**
     * Sized by maskJk, which is Integer.reverse(0x66000000): the set bits 30, 29, 26 and 25 move
     * to bits 1, 2, 5 and 6, giving 2 + 4 + 32 + 64 = 102 slots, the same length as zeroValue.
     */
    private static String[] encodedStrings;
    private static int maskMy;
    private static long seedEq;
    private static long seedJe;
    /**
     * Fixed when the instance is built; the presets pass a decoded string as the first constructor
     * argument.
     */
    private final String label;
    private static int maskCa;
    private static long seedGl;
    private static int maskKq;
    /**
     * Set to 2 rotated right by 65; only 65 & 31 = 1 counts, so 2 >>> 1 gives 1, while 2 << 31
     * shifts the bit out, making the value 1.
     */
    private static int handlerNameIndex;
    private static long seedBq;
    private static int maskBy;
    private static long seedCh;
    private static int maskJb;
    private static int maskFu;
    private static long seedBm;
    private static int maskBi;
    private static int seedJo;
    private static int seedR;
    private static long seedEn;
    private static int shiftLh;
    private static int maskCj;
    private static long seedAe;
    private static long zeroAp;
    /**
     * Sized by maskJj, which is 0xCC0000 (13369344) rotated right by 81 & 31 = 17: the right shift
     * gives 102 and the left shift by 15 pushes every set bit past bit 31, so the array has 102
     * slots.
     */
    private static String[] zeroValue;
    private static int maskIp;
    private static long seedDe;
    private static int maskMm;
    private static long seedFp;
    private static long seedDy;
    /**
     * Like flagI, flagG and flagH this boolean is final and set only at construction; of the four,
     * only flagG and flagH are readable through getters here.
     */
    private final boolean flagE;
    private static int zeroAj;
    private static int seedJn;
    private static long seedGn;
    /**
     * Integer.reverse(0x1C000000) moves bits 26, 27 and 28 to bits 5, 4 and 3, so sizeGd ends up
     * as 32 + 16 + 8 = 56.
     */
    private static int sizeGd;
    private final boolean flagI;
    private static int maskLw;
    private final boolean flagG;
    private static int maskIo;
    private static int maskLp;
    private static int maskLf;
    private static long emptyArgCount;
    private static int maskEo;
    private static int shiftBk;
    private static long seedEx;
    private static int maskIg;
    private static int maskBt;
    private static long seedMt;
    private static long seedBp;
    private static int maskDf;
    private static int maskFi;
    private static int maskLq;
    private static long seedDa;
    private static int maskDv;
    private static int maskFe;
    private static long seedBz;
    private static int maskMz;
    private static int shiftMa;
    private static long seedNa;
    private static long seedGq;
    /**
     * 128 rotated right by 7 gives 1, because 128 >>> 7 is 1 and 128 << 25 overflows to 0.
     */
    private static int handlerArgCount;
    private static int sizeFo;
    private static int maskBs;
    private static int maskId;
    private static long seedCu;
    private static int maskLb;
    private static long seedHq;
    private static int maskDj;
    private static int maskLe;
    private static long seedDz;
    private static int maskLd;
    private static int maskCk;
    private static int shiftLv;
    private static int maskGw;
    private static long maxNameLength;
    private static int maskHn;
    private static long seedFq;
    private static long seedJi;
    private static int maskMo;
    private static long tableSizeBj;
    private static int seedAz;
    private static long seedFm;
    private static int maskDx;
    private static long seedHg;
    private static long seedDp;
    private static long seedMq;
    private static int seedAo;
    private static long seedFd;
    private static long seedDg;
    private static int maskMe;
    /**
     * Filled from a single decoded name through loadNbt, unlike captchaB, which comes from
     * loadNbtPair with two names.
     */
    public static com.prisarel.antibot.captcha.tag.NbtData captchaE;
    private static int maskIy;
    private static int maskKl;
    private static long seedG2;
    /**
     * Built by loadNbtPair from the names decoded with (maskMr & maskMs, seedMt) and (maskMo &
     * maskMp, seedMq), in that argument order: the first-decoded name goes first.
     */
    public static com.prisarel.antibot.captcha.tag.NbtData captchaB;
    private static int maskJx;
    /**
     * 256 rotated right by 166 & 31 = 6 gives 4; the left part, 256 << 26, is 2 to the 34th and
     * wraps to 0.
     */
    private static int noClassArgCount;
    private static int maskDb;
    private static int maskJd;
    public static com.prisarel.antibot.captcha.tag.NbtData captchaD;
    private static long seedHu;
    private static long seedMv;
    private static int maskCz;
    private static int maskHi;
    private static long seedD3;
    private static long maskAk;
    private static int maskIw;
    private static long seedFv;
    private static int maskLj;
    private static long seedJm;
    private static int maskHy;
    private static int maskMg;
    private static int maskCq;
    private static long seedLr;
    private static long seedHr;
    private static long seedDw;
    private static int maskCy;
    private static long seedJs;
    private static int shiftLy;
    private static long seedKt;
    private static long seedBu;
    private static int maskMf;
    private static int seedAr;
    private static int maskKb;
    private static int seedBo;
    private static int maskJj;
    private static long seedDk;
    private static int maskEm;
    private static int maskJl;
    private static long seedF2;
    private static int gridGg;
    private static long maskV;
    private static long seedC;
    private static long seedMx;
    private static long seedEt;
    private static long seedFw;
    private static int maskHt;
    private static long seedFa;
    private static long seedEc;
    private static long seedIc;
    private static long seedCv;
    private static long seedCn;
    private static int maskKj;
    private static int maskDr;
    private static int maskDm;
    private static int maskFh;
    /**
     * 262144 is 2 to the 18th, and rotating it right by 178 & 31 = 18 leaves 1, since the left
     * shift by 14 reaches bit 32 and drops out.
     */
    private static int bufferSizeAx;
    private static long seedCx;
    private static int seedS;
    private static int maskKk;
    private static long seedJc;
    private static int seedAd;
    private static int maskHf;
    private static int maskEh;
    private static int shiftLc;
    private static int maskIj;
    private static int maskCe;
    private static int maskIh;
    private static long seedCp;
    private static long seedDt;
    private static int gridGj;
    /**
     * The only float constant; its value is read as a raw IEEE 754 bit pattern through
     * Float.intBitsToFloat after the int bits are reversed, so the literal is not a numeric float
     * value.
     */
    private static float scaleFk;
    private static int shiftDi;
    private static int maskW;
    private static int maskMl;
    private static long seedFn;
    private static int seedBd;
    private static int maskEy;
    private static long seedDn;
    private static int maskKd;
    private static int maskEg;
    private static int maskEr;
    private static int shiftMd;
    private static int maskKh;
    private static int maskCm;
    private static int maskFx;
    private static long maskQ;
    private static long seedGi;
    private static int maskEj;
    private static int maskKr;
    /**
     * The third preset the static block builds and the only one declared here; being public and
     * not final, other classes can swap it.
     */
    public static AntiBotState presetC;
    private static long seedHe;
    private static int maskCo;
    private static int maskMh;
    private static int maskIr;
    private static int maskJk;
    private static long seedDc;
    private static int shiftJp;
    private static long seedGx;
    private static int maskE4;
    private static int maskMi;
    private static long seedIs;
    private static long seedIu;
    private static long seedGf;
    private static int maskIz;
    private static long seedHh;
    private static int maskLg;
    private static int maskEv;
    private final boolean flagH;
    /**
     * The single final int among the instance fields, fixed at construction like the rest.
     */
    private final int valueJ;

    static {
        // Obfuscated constants, computed once at class initialization
        seedD3 = Long.reverse(-432345564227567616L);
        // Each int expression of the form x >>> n | x << ~n + 1 (or x << -n) is a right rotation
        // of x by n, the same as Integer.rotateRight(x, n): ~n + 1 equals -n, only the low five
        // bits of a shift count are used, and the trailing & ~0 masks with -1 and changes nothing.
        // Here 160 & 31 is 0, so maskE4 is just 1.
        maskE4 = (1 >>> 160 | 1 << ~160 + 1) & ~0;
        seedF2 = Long.reverse(-5175926310076550577L);
        seedG2 = Long.reverse(-432345564227567616L);
        seedO = Integer.reverse(1073741824);
        shiftP = Long.reverse(-5175926310076550577L);
        maskQ = Long.reverse(-432345564227567616L);
        // A worked rotation on a negative number: -1073741824 is 0xC0000000, the distance 222 & 31
        // is 30, so >>> 30 gives 3 and << 2 drops both bits, making seedR equal to 3.
        seedR = -1073741824 >>> 222 | -1073741824 << -222;
        // Reversing -1 keeps all 32 bits set, so seedS stays -1; the same holds for the other
        // Integer.reverse(-1) fields, which later serve as masks in & operations that leave the
        // other operand unchanged.
        seedS = Integer.reverse(-1);
        maxNameLength = Long.reverse(4768021667157504591L);
        noClassArgCount = (256 >>> 166 | 256 << -166) & ~0;
        maskV = Long.reverse(4768021667157504591L);
        maskW = -1610612736 >>> 29 | -1610612736 << -29;
        seedX = Long.reverse(-5175926310076550577L);
        maskY = Long.reverse(-432345564227567616L);
        zeroMask = Integer.reverse(1610612736);
        seedAa = Long.reverse(-5175926310076550577L);
        emptyArgCount = Long.reverse(-432345564227567616L);
        shiftAc = Integer.reverse(1342177280);
        seedAd = Integer.reverse(-536870912);
        seedAe = Long.reverse(4768021667157504591L);
        maskAf = (1 >>> 125 | 1 << -125) & ~0;
        maskAg = Integer.reverse(-1);
        seedAh = Long.reverse(4768021667157504591L);
        zeroAi = (18874368 >>> 245 | 18874368 << -245) & ~0;
        zeroAj = Integer.reverse(-1);
        maskAk = Long.reverse(4768021667157504591L);
        maskAl = Integer.reverse(1342177280);
        seedAm = Long.reverse(-5175926310076550577L);
        maskAn = Long.reverse(-432345564227567616L);
        seedAo = -1342177280 >>> 156 | -1342177280 << ~156 + 1;
        zeroAp = Long.reverse(4768021667157504591L);
        maskAq = Integer.reverse(805306368);
        seedAr = -1 >>> 122 | -1 << -122;
        seedAs = Long.reverse(4768021667157504591L);
        handlerArgCount = (128 >>> 7 | 128 << ~7 + 1) & ~0;
        zeroAu = (0 >>> 164 | 0 << -164) & ~0;
        shiftAv = Integer.reverse(-1342177280);
        zeroAw = Long.reverse(4768021667157504591L);
        bufferSizeAx = (262144 >>> 178 | 262144 << -178) & ~0;
        seedAy = 0 >>> 10 | 0 << ~10 + 1;
        seedAz = (58720256 >>> 86 | 58720256 << -86) & ~0;
        maskBa = Long.reverse(-5175926310076550577L);
        seedBb = Long.reverse(-432345564227567616L);
        handlerNameIndex = 2 >>> 65 | 2 << -65;
        seedBd = Integer.reverse(0);
        seedBe = -2147483641 >>> 159 | -2147483641 << ~159 + 1;
        maskBf = Long.reverse(4768021667157504591L);
        seedBg = Long.reverse(640637046993453056L);
        seedBh = 256 >>> 68 | 256 << -68;
        maskBi = Integer.reverse(-1);
        tableSizeBj = Long.reverse(4768021667157504591L);
        shiftBk = 0 >>> 59 | 0 << -59;
        maskBl = (1073741828 >>> 222 | 1073741828 << ~222 + 1) & ~0;
        seedBm = Long.reverse(-5175926310076550577L);
        shiftBn = Long.reverse(-432345564227567616L);
        seedBo = (603979776 >>> 217 | 603979776 << -217) & ~0;
        seedBp = Long.reverse(-5175926310076550577L);
        seedBq = Long.reverse(-432345564227567616L);
        maskBr = Integer.reverse(Integer.MIN_VALUE);
        maskBs = 0 >>> 62 | 0 << -62;
        maskBt = 4980736 >>> 210 | 4980736 << -210;
        seedBu = Long.reverse(4768021667157504591L);
        maskBv = Integer.reverse(Integer.MIN_VALUE);
        maskBw = Integer.reverse(0);
        shiftBx = 655360 >>> 143 | 655360 << ~143 + 1;
        maskBy = Integer.reverse(-1);
        seedBz = Long.reverse(4768021667157504591L);
        maskCa = 4194304 >>> 150 | 4194304 << -150;
        zeroCb = (0 >>> 184 | 0 << ~184 + 1) & ~0;
        maskCc = Integer.reverse(-1476395008);
        seedCd = Long.reverse(4768021667157504591L);
        maskCe = (32768 >>> 143 | 32768 << -143) & ~0;
        maskCf = Integer.reverse(0);
        maskCg = 5767168 >>> 210 | 5767168 << ~210 + 1;
        seedCh = Long.reverse(-5175926310076550577L);
        seedCi = Long.reverse(-432345564227567616L);
        maskCj = Integer.reverse(Integer.MIN_VALUE);
        maskCk = Integer.reverse(0);
        maskCl = Integer.reverse(-402653184);
        maskCm = -1 >>> 211 | -1 << -211;
        seedCn = Long.reverse(4768021667157504591L);
        maskCo = 6144 >>> 104 | 6144 << -104;
        seedCp = Long.reverse(4768021667157504591L);
        maskCq = (1638400 >>> 112 | 1638400 << ~112 + 1) & ~0;
        seedCr = Long.reverse(-5175926310076550577L);
        seedCs = Long.reverse(-432345564227567616L);
        maskCt = -805306368 >>> 27 | -805306368 << -27;
        seedCu = Long.reverse(-5175926310076550577L);
        seedCv = Long.reverse(-432345564227567616L);
        maskCw = 226492416 >>> 215 | 226492416 << -215;
        seedCx = Long.reverse(4768021667157504591L);
        maskCy = Integer.reverse(939524096);
        maskCz = Integer.reverse(-1);
        seedDa = Long.reverse(4768021667157504591L);
        maskDb = (14848 >>> 233 | 14848 << -233) & ~0;
        seedDc = Long.reverse(4768021667157504591L);
        maskDd = Integer.reverse(2013265920);
        seedDe = Long.reverse(4768021667157504591L);
        maskDf = Integer.reverse(-134217728);
        seedDg = Long.reverse(-5175926310076550577L);
        seedDh = Long.reverse(-432345564227567616L);
        shiftDi = 4 >>> 61 | 4 << -61;
        maskDj = Integer.reverse(-1);
        seedDk = Long.reverse(4768021667157504591L);
        maskDl = (8650752 >>> 18 | 8650752 << -18) & ~0;
        maskDm = Integer.reverse(-1);
        seedDn = Long.reverse(4768021667157504591L);
        maskDo = 1088 >>> 69 | 1088 << ~69 + 1;
        seedDp = Long.reverse(-5175926310076550577L);
        seedDq = Long.reverse(-432345564227567616L);
        maskDr = Integer.reverse(-1006632960);
        maskDs = (-1 >>> 4 | -1 << -4) & ~0;
        seedDt = Long.reverse(4768021667157504591L);
        maskDu = (2304 >>> 198 | 2304 << ~198 + 1) & ~0;
        maskDv = -1 >>> 136 | -1 << ~136 + 1;
        seedDw = Long.reverse(4768021667157504591L);
        maskDx = -2147483630 >>> 255 | -2147483630 << ~255 + 1;
        seedDy = Long.reverse(-5175926310076550577L);
        seedDz = Long.reverse(-432345564227567616L);
        maskEa = Integer.reverse(1677721600);
        maskEb = Integer.reverse(-1);
        seedEc = Long.reverse(4768021667157504591L);
        maskEd = (20447232 >>> 243 | 20447232 << ~243 + 1) & ~0;
        seedEe = Long.reverse(-5175926310076550577L);
        seedEf = Long.reverse(-432345564227567616L);
        maskEg = Integer.reverse(335544320);
        maskEh = Integer.reverse(-1);
        seedEi = Long.reverse(4768021667157504591L);
        maskEj = (21495808 >>> 115 | 21495808 << ~115 + 1) & ~0;
        seedEk = Long.reverse(4768021667157504591L);
        maskEl = Integer.reverse(1342177280);
        maskEm = Integer.reverse(1409286144);
        seedEn = Long.reverse(4768021667157504591L);
        maskEo = Integer.reverse(-738197504);
        seedEp = Long.reverse(-5175926310076550577L);
        seedEq = Long.reverse(-432345564227567616L);
        maskEr = Integer.reverse(872415232);
        seedEs = Long.reverse(-5175926310076550577L);
        seedEt = Long.reverse(-432345564227567616L);
        maskEu = (167772160 >>> 88 | 167772160 << -88) & ~0;
        maskEv = (-1275068416 >>> 90 | -1275068416 << -90) & ~0;
        seedEw = Long.reverse(-5175926310076550577L);
        seedEx = Long.reverse(-432345564227567616L);
        maskEy = Integer.reverse(1946157056);
        seedEz = Long.reverse(-5175926310076550577L);
        seedFa = Long.reverse(-432345564227567616L);
        maskFb = Integer.reverse(-201326592);
        maskFc = Integer.reverse(-1);
        seedFd = Long.reverse(4768021667157504591L);
        maskFe = 805306368 >>> 152 | 805306368 << -152;
        seedFf = Long.reverse(-5175926310076550577L);
        seedFg = Long.reverse(-432345564227567616L);
        maskFh = 401408 >>> 45 | 401408 << ~45 + 1;
        maskFi = (-1 >>> 158 | -1 << -158) & ~0;
        seedFj = Long.reverse(4768021667157504591L);
        scaleFk = Float.intBitsToFloat(Integer.reverse(-1288490052));
        maskFl = (13107200 >>> 178 | 13107200 << ~178 + 1) & ~0;
        seedFm = Long.reverse(-5175926310076550577L);
        seedFn = Long.reverse(-432345564227567616L);
        sizeFo = (26112 >>> 201 | 26112 << -201) & ~0;
        seedFp = Long.reverse(-5175926310076550577L);
        seedFq = Long.reverse(-432345564227567616L);
        maskFr = Integer.reverse(738197504);
        seedFs = Long.reverse(-5175926310076550577L);
        seedFt = Long.reverse(-432345564227567616L);
        maskFu = (6946816 >>> 81 | 6946816 << -81) & ~0;
        seedFv = Long.reverse(-5175926310076550577L);
        seedFw = Long.reverse(-432345564227567616L);
        maskFx = Integer.reverse(1811939328);
        seedFy = Long.reverse(4768021667157504591L);
        maskFz = Integer.reverse(-335544320);
        maskGa = (-1 >>> 115 | -1 << -115) & ~0;
        seedGb = Long.reverse(4768021667157504591L);
        colorGc = 8 >>> 195 | 8 << -195;
        sizeGd = Integer.reverse(469762048);
        seedGe = Long.reverse(-5175926310076550577L);
        seedGf = Long.reverse(-432345564227567616L);
        gridGg = Integer.reverse(-1677721600);
        seedGh = Long.reverse(-5175926310076550577L);
        seedGi = Long.reverse(-432345564227567616L);
        gridGj = Integer.reverse(1543503872);
        gridGk = -1 >>> 142 | -1 << ~142 + 1;
        seedGl = Long.reverse(4768021667157504591L);
        colorGm = (60416 >>> 138 | 60416 << ~138 + 1) & ~0;
        seedGn = Long.reverse(-5175926310076550577L);
        seedGo = Long.reverse(-432345564227567616L);
        gridGp = (251658240 >>> 22 | 251658240 << -22) & ~0;
        seedGq = Long.reverse(-5175926310076550577L);
        seedGr = Long.reverse(-432345564227567616L);
        gridGs = 999424 >>> 46 | 999424 << ~46 + 1;
        maskGt = -1 >>> 113 | -1 << ~113 + 1;
        seedGu = Long.reverse(4768021667157504591L);
        maskGv = 167772160 >>> 216 | 167772160 << ~216 + 1;
        maskGw = 31 >>> 31 | 31 << -31;
        seedGx = Long.reverse(-5175926310076550577L);
        seedGy = Long.reverse(-432345564227567616L);
        maskGz = Integer.reverse(-67108864);
        seedHa = Long.reverse(-5175926310076550577L);
        seedHb = Long.reverse(-432345564227567616L);
        maskHc = 1024 >>> 228 | 1024 << -228;
        seedHd = Long.reverse(-5175926310076550577L);
        seedHe = Long.reverse(-432345564227567616L);
        maskHf = Integer.reverse(-2113929216);
        seedHg = Long.reverse(-5175926310076550577L);
        seedHh = Long.reverse(-432345564227567616L);
        maskHi = Integer.reverse(0);
        maskHj = Integer.reverse(Integer.MIN_VALUE);
        maskHk = 138412032 >>> 245 | 138412032 << ~245 + 1;
        maskHl = -1 >>> 167 | -1 << -167;
        seedHm = Long.reverse(4768021667157504591L);
        maskHn = Integer.reverse(-1040187392);
        seedHo = Long.reverse(4768021667157504591L);
        maskHp = 268435457 >>> 154 | 268435457 << -154;
        seedHq = Long.reverse(-5175926310076550577L);
        seedHr = Long.reverse(-432345564227567616L);
        maskHs = Integer.reverse(-1577058304);
        maskHt = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
        seedHu = Long.reverse(4768021667157504591L);
        maskHv = Integer.reverse(1644167168);
        seedHw = Long.reverse(-5175926310076550577L);
        seedHx = Long.reverse(-432345564227567616L);
        maskHy = (148897792 >>> 21 | 148897792 << -21) & ~0;
        seedHz = Long.reverse(-5175926310076550577L);
        seedIa = Long.reverse(-432345564227567616L);
        maskIb = (1073741826 >>> 155 | 1073741826 << ~155 + 1) & ~0;
        seedIc = Long.reverse(4768021667157504591L);
        maskId = 37376 >>> 169 | 37376 << -169;
        seedIe = Long.reverse(-5175926310076550577L);
        seedIf = Long.reverse(-432345564227567616L);
        maskIg = (1073741833 >>> 189 | 1073741833 << ~189 + 1) & ~0;
        maskIh = (-1 >>> 105 | -1 << ~105 + 1) & ~0;
        seedIi = Long.reverse(4768021667157504591L);
        maskIj = Integer.reverse(-771751936);
        seedIk = Long.reverse(4768021667157504591L);
        maskIl = Integer.reverse(838860800);
        seedIm = Long.reverse(-5175926310076550577L);
        seedIn = Long.reverse(-432345564227567616L);
        maskIo = Integer.reverse(1);
        maskIp = Integer.reverse(-1308622848);
        seedIq = Long.reverse(4768021667157504591L);
        maskIr = Integer.reverse(1912602624);
        seedIs = Long.reverse(4768021667157504591L);
        maskIt = Integer.reverse(-234881024);
        seedIu = Long.reverse(4768021667157504591L);
        maskIv = (5 >>> 124 | 5 << -124) & ~0;
        maskIw = Integer.reverse(-1);
        seedIx = Long.reverse(4768021667157504591L);
        maskIy = Integer.reverse(-1979711488);
        maskIz = Integer.reverse(-1);
        seedJa = Long.reverse(4768021667157504591L);
        maskJb = (1375731712 >>> 184 | 1375731712 << ~184 + 1) & ~0;
        seedJc = Long.reverse(4768021667157504591L);
        maskJd = Integer.reverse(-905969664);
        seedJe = Long.reverse(-5175926310076550577L);
        seedJf = Long.reverse(-432345564227567616L);
        maskJg = (704643072 >>> 119 | 704643072 << -119) & ~0;
        seedJh = Long.reverse(-5175926310076550577L);
        seedJi = Long.reverse(-432345564227567616L);
        maskJj = 13369344 >>> 81 | 13369344 << ~81 + 1;
        maskJk = Integer.reverse(1711276032);
        maskJl = Integer.reverse(-1442840576);
        seedJm = Long.reverse(4768021667157504591L);
        seedJn = Integer.reverse(0);
        seedJo = Integer.reverse(0);
        shiftJp = 0 >>> 80 | 0 << ~80 + 1;
        shiftJq = 2 >>> 225 | 2 << -225;
        maskJr = (5504 >>> 70 | 5504 << -70) & ~0;
        seedJs = Long.reverse(-5175926310076550577L);
        seedJt = Long.reverse(-432345564227567616L);
        maskJu = Integer.reverse(0);
        maskJv = 65536 >>> 208 | 65536 << ~208 + 1;
        maskJw = (1 >>> 64 | 1 << -64) & ~0;
        maskJx = 91226112 >>> 84 | 91226112 << ~84 + 1;
        seedJy = Long.reverse(-5175926310076550577L);
        seedJz = Long.reverse(-432345564227567616L);
        maskKa = (33554432 >>> 217 | 33554432 << ~217 + 1) & ~0;
        maskKb = Integer.reverse(0);
        maskKc = Integer.reverse(0);
        maskKd = (128 >>> 223 | 128 << -223) & ~0;
        shiftKe = 0 >>> 70 | 0 << ~70 + 1;
        maskKf = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        maskKg = Integer.reverse(0);
        maskKh = (Integer.MIN_VALUE >>> 87 | Integer.MIN_VALUE << ~87 + 1) & ~0;
        shiftKi = 384 >>> 7 | 384 << ~7 + 1;
        maskKj = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        maskKk = (1048576 >>> 52 | 1048576 << -52) & ~0;
        maskKl = Integer.reverse(1073741824);
        maskKm = Integer.reverse(436207616);
        seedKn = Long.reverse(4768021667157504591L);
        maskKo = Integer.reverse(-1);
        maskKp = (16384 >>> 237 | 16384 << ~237 + 1) & ~0;
        maskKq = 0 >>> 68 | 0 << -68;
        maskKr = (1048576 >>> 244 | 1048576 << ~244 + 1) & ~0;
        maskKs = (46661632 >>> 179 | 46661632 << ~179 + 1) & ~0;
        seedKt = Long.reverse(4768021667157504591L);
        maskKu = Integer.reverse(0);
        maskKv = Integer.reverse(Integer.MIN_VALUE);
        maskKw = Integer.reverse(Integer.MIN_VALUE);
        maskKx = (1440 >>> 228 | 1440 << ~228 + 1) & ~0;
        maskKy = Integer.reverse(-1);
        seedKz = Long.reverse(4768021667157504591L);
        maskLa = Integer.reverse(Integer.MIN_VALUE);
        maskLb = Integer.reverse(0);
        shiftLc = 0 >>> 231 | 0 << -231;
        maskLd = Integer.reverse(8388608);
        maskLe = Integer.reverse(0);
        maskLf = Integer.reverse(0);
        maskLg = Integer.reverse(0);
        shiftLh = 67108864 >>> 50 | 67108864 << ~50 + 1;
        maskLi = Integer.reverse(Integer.MIN_VALUE);
        maskLj = Integer.reverse(0);
        maskLk = Integer.reverse(-637534208);
        seedLl = Long.reverse(4768021667157504591L);
        maskLm = (32 >>> 37 | 32 << ~37 + 1) & ~0;
        maskLn = (48 >>> 132 | 48 << -132) & ~0;
        maskLo = Integer.reverse(0);
        maskLp = (8192 >>> 173 | 8192 << -173) & ~0;
        maskLq = Integer.reverse(973078528);
        seedLr = Long.reverse(-5175926310076550577L);
        seedLs = Long.reverse(-432345564227567616L);
        maskLt = Integer.reverse(0);
        shiftLu = 256 >>> 136 | 256 << -136;
        shiftLv = 16 >>> 228 | 16 << ~228 + 1;
        maskLw = Integer.reverse(-1174405120);
        seedLx = Long.reverse(4768021667157504591L);
        shiftLy = (2 >>> 1 | 2 << -1) & ~0;
        shiftLz = 0 >>> 46 | 0 << ~46 + 1;
        shiftMa = 0 >>> 69 | 0 << ~69 + 1;
        maskMb = Integer.reverse(8388608);
        maskMc = Integer.reverse(0);
        shiftMd = 0 >>> 218 | 0 << ~218 + 1;
        maskMe = Integer.reverse(0);
        maskMf = (16777216 >>> 16 | 16777216 << -16) & ~0;
        maskMg = 2 >>> 33 | 2 << -33;
        maskMh = Integer.reverse(0);
        maskMi = Integer.reverse(2046820352);
        maskMj = Integer.reverse(-1);
        seedMk = Long.reverse(4768021667157504591L);
        maskMl = Integer.reverse(-100663296);
        maskMm = -1 >>> 13 | -1 << ~13 + 1;
        seedMn = Long.reverse(4768021667157504591L);
        maskMo = (49152 >>> 169 | 49152 << ~169 + 1) & ~0;
        maskMp = (-1 >>> 147 | -1 << ~147 + 1) & ~0;
        seedMq = Long.reverse(4768021667157504591L);
        maskMr = Integer.reverse(-2046820352);
        maskMs = Integer.reverse(-1);
        seedMt = Long.reverse(4768021667157504591L);
        maskMu = (1605632 >>> 142 | 1605632 << ~142 + 1) & ~0;
        seedMv = Long.reverse(4768021667157504591L);
        maskMw = Integer.reverse(-973078528);
        seedMx = Long.reverse(4768021667157504591L);
        maskMy = Integer.reverse(637534208);
        maskMz = -1 >>> 211 | -1 << -211;
        seedNa = Long.reverse(4768021667157504591L);
        maskNb = Integer.reverse(-1509949440);
        seedNc = Long.reverse(4768021667157504591L);

        // The arrays have to be created here, after every constant, because their lengths come
        // from maskJj and maskJk; before those assignments both would read 0.
        zeroValue = new String[maskJj];
        encodedStrings = new String[maskJk];
        // Runs after both arrays exist and before the first decodeStringN call; any new constant
        // or decoder call must keep that order.
        initStringTables();

        // Each of the 17 calls from decodeString0 to decodeString16 takes an int from one field
        // and a long that is either a single seed or, as in the next calls, the XOR of two seeds.
        String encrypted0 = decodeString0(maskJl, seedJm);
        int delay0 = seedJn;
        int delay1 = seedJo;
        // Booleans come from comparing a constant with 0: shiftJp is 0, so x0 is false, while
        // shiftJq is 2 rotated right by 225 & 31 = 1, which is 1, so x1 is true.
        boolean x0 = shiftJp != 0;
        boolean x1 = shiftJq != 0;
        String encrypted1 = decodeString1(maskJr, seedJs ^ seedJt);
        boolean x2 = maskJu != 0;
        // maskJv is 65536 rotated right by 208 & 31 = 16, which is 1, and maskJw is 1 rotated by
        // 64 & 31 = 0, so x3 and x5 are both true.
        boolean x3 = maskJv != 0;
        boolean x5 = maskJw != 0;
        String encrypted2 = decodeString2(maskJx, seedJy ^ seedJz);
        boolean x6 = maskKa != 0;
        int count0 = maskKb;
        int hb = maskKc;
        // 223 & 31 is 31, so rotating 128 right by 31 is the same as shifting it left by 1, and
        // checkMode is 256.
        int checkMode = maskKd;
        boolean checkMode2 = shiftKe != 0;
        boolean x4 = maskKf != 0;
        int duration = maskKg;
        // Integer.MIN_VALUE rotated right by 87 & 31 = 23 is 2 to the 31st shifted down 23 places,
        // so maxsize is also 256.
        int maxsize = maskKh;
        // The length shiftKi is 384 rotated right by 7, which is 3, and the indices work out to 0
        // (maskKj), 1 (maskKk, 2 to the 20th rotated right by 20) and 2 (maskKl, the reverse of
        // bit 30), so each slot receives FIRST, SECOND and THIRD in order. A changed index
        // constant would leave a null slot or throw ArrayIndexOutOfBoundsException during class
        // loading.
        CheckType[] expectedTagsA = new CheckType[shiftKi];
        expectedTagsA[maskKj] = CheckType.FIRST;
        expectedTagsA[maskKk] = CheckType.SECOND;
        expectedTagsA[maskKl] = CheckType.THIRD;
        // In all three presets the sixth argument is 0.0F, the sixteenth is 1.0F and the last is a
        // CheckTypeSet made from the array just filled; keep the 21 positional arguments aligned
        // when editing any preset.
        presetA = new AntiBotState(encrypted0, delay0, delay1, x0, x1, 0.0F, encrypted1, x2,
                x3, x5, encrypted2, x6, count0, hb, checkMode, 1.0F, checkMode2, x4, duration, maxsize,
                CheckTypeSet.of(expectedTagsA));

        // Same argument layout as presetA with its own constants; maskKo is Integer.reverse(-1),
        // so delayL0 is -1.
        String encryptedL0 = decodeString3(maskKm, seedKn);
        int delayL0 = maskKo;
        int delayL1 = maskKp;
        boolean movement = maskKq != 0;
        boolean timing = maskKr != 0;
        String encryptedL1 = decodeString4(maskKs, seedKt);
        boolean bg = maskKu != 0;
        boolean bg2 = maskKv != 0;
        boolean bg3 = maskKw != 0;
        // maskKy is -1, so the & passes maskKx through unchanged: 1440 rotated right by 228 & 31 =
        // 4 is 90, since 1440 << 28 overflows to 0.
        String encryptedL2 = decodeString5(maskKx & maskKy, seedKz);
        boolean rostData = maskLa != 0;
        int fontName = maskLb;
        int fontDivide = shiftLc;
        int fontDivide2 = maskLd;
        boolean fontEnable = maskLe != 0;
        boolean fontEnable2 = maskLf != 0;
        int fontY = maskLg;
        // 67108864 is 2 to the 26th; rotating it right by 50 & 31 = 18 gives 2 to the 8th, so
        // groundY is 256.
        int groundY = shiftLh;
        // maskLi is the reverse of Integer.MIN_VALUE, which is 1, and maskLj is 0, so presetB
        // expects exactly one check type, FOURTH.
        CheckType[] expectedTagsB = new CheckType[maskLi];
        expectedTagsB[maskLj] = CheckType.FOURTH;
        presetB = new AntiBotState(encryptedL0, delayL0, delayL1, movement, timing, 0.0F, encryptedL1, bg,
                bg2, bg3, encryptedL2, rostData, fontName, fontDivide, fontDivide2, 1.0F, fontEnable, fontEnable2, fontY, groundY,
                CheckTypeSet.of(expectedTagsB));

        // Unlike the other presets, one int here becomes a boolean at the call site: borderWidth,
        // which is 256 rotated right by 136 & 31 = 8, equals 1, and it is passed as borderWidth !=
        // 0, which is true.
        String encryptedM0 = decodeString6(maskLk, seedLl);
        int delayM0 = maskLm;
        int delayM1 = maskLn;
        boolean checkModeM = maskLo != 0;
        boolean checkModeM2 = maskLp != 0;
        String encryptedM1 = decodeString7(maskLq, seedLr ^ seedLs);
        boolean enableM = maskLt != 0;
        int borderWidth = shiftLu;
        boolean portrait = shiftLv != 0;
        String encryptedM2 = decodeString8(maskLw, seedLx);
        // 2 rotated right by 1 is 1, so font is true.
        boolean font = shiftLy != 0;
        int size = shiftLz;
        int fontSize = shiftMa;
        int hMark = maskMb;
        boolean hMarkVv = maskMc != 0;
        boolean sphere = shiftMd != 0;
        int rlWall = maskMe;
        int ordNot = maskMf;
        // maskMg is 2 rotated right by 33 & 31 = 1, giving 1, and maskMh is 0, so presetC expects
        // only FIFTH.
        CheckType[] expectedTagsC = new CheckType[maskMg];
        expectedTagsC[maskMh] = CheckType.FIFTH;
        presetC = new AntiBotState(encryptedM0, delayM0, delayM1, checkModeM, checkModeM2, 0.0F, encryptedM1, enableM,
                borderWidth != 0, portrait, encryptedM2, font, size, fontSize, hMark, 1.0F, hMarkVv, sphere, rlWall, ordNot,
                CheckTypeSet.of(expectedTagsC));

        // Load the bundled NBT data
        try {
            // Every & in this block pairs a constant with maskMj, maskMm, maskMp, maskMs or
            // maskMz, and all five are -1, so each & keeps the left operand as it is. All six
            // loads share one try, so the first IOException skips the loads after it.
            String encryptedF0 = decodeString9(maskMi & maskMj, seedMk);
            String encryptedF1 = decodeString10(maskMl & maskMm, seedMn);
            // Assigned from two decoded names read by loadNbtPair; a failure here leaves every
            // captcha field null.
            captchaA = loadNbtPair(encryptedF0, encryptedF1);

            String encryptedG0 = decodeString11(maskMo & maskMp, seedMq);
            String encryptedG1 = decodeString12(maskMr & maskMs, seedMt);
            captchaB = loadNbtPair(encryptedG0, encryptedG1);

            // The last four values each come from loadNbt with a single decoded name, in the order
            // C, D, E, F.
            String encryptedH1 = decodeString13(maskMu, seedMv);
            captchaC = loadNbt(encryptedH1);

            String encryptedH2 = decodeString14(maskMw, seedMx);
            captchaD = loadNbt(encryptedH2);

            String encryptedI1 = decodeString15(maskMy & maskMz, seedNa);
            captchaE = loadNbt(encryptedI1);

            String encryptedI2 = decodeString16(maskNb, seedNc);
            captchaF = loadNbt(encryptedI2);
        } catch (IOException ex) {
            // The wrap is needed because a static initializer cannot throw a checked IOException;
            // the JVM turns this into ExceptionInInitializerError, and every later use of the
            // class then fails with NoClassDefFoundError.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the final flagH set at construction, so repeated calls on one instance always return
     * the same value.
     */
    public boolean isFlagH() {
        return flagH;
    }

    /**
     * Same pattern for flagG: a plain read of a final field with no side effects.
     */
    public boolean isFlagG() {
        return flagG;
    }
}

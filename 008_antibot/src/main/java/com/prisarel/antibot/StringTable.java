package com.prisarel.antibot;
import java.util.Arrays;

/**
 * All state and setup in this class is static and runs once, when the JVM initializes the class on
 * first active use. If any step of the static block throws, the JVM raises
 * ExceptionInInitializerError. Every later use of the class then fails with NoClassDefFoundError,
 * so no step here may throw.
 */
public class StringTable extends AbstractCheck<AntiBotPlugin> {
    /**
     * These slots are not final, and in this file only the static block writes them. A slot read
     * before its assignment there sees the default 0 or 0L, so a use must stay below the line that
     * sets it.
     */
    static int intSlotEp;
    static int intSlotQi;
    static long longSlotGt;
    static long longSlotEj;
    static long longSlotEa;
    static long longSlotHk;
    static int intSlotOu;
    static long longSlotSf;
    static int byteBuffer;
    static int intSlotHr;
    static long longSlotOh;
    static long longSlotDh;
    static int intSlotBh;
    static int intSlotAc;
    static long longSlotJf;
    static long longSlotSq;
    static int intSlotCg;
    static int intSlotJe;
    static int intSlotRy;
    static long longSlotFe;
    static int intSlotBq;
    static int intSlotQv;
    static long longSlotLt;
    static long longSlotMm;
    static long longSlotNc;
    static int intSlotLu;
    static long longSlotSi;
    static long longSlotIp;
    static long longSlotAe;
    static int maskIndex;
    static long longSlotFd;
    static long longSlotNt;
    static long longSlotIn;
    static int intSlotFv;
    static int intSlotHa;
    static int intSlotPm;
    static int intSlotNz;
    /**
     * Stays null until the static block allocates it with intSlotRt entries, just before
     * initStrings() runs.
     */
    static String[] encodedStrings12;
    static long longSlotDv;
    static int intSlotSt;
    static int intSlotPg;
    static int intSlotDo;
    static int intSlotHh;
    static int intSlotDa;
    static long longSlotEr;
    static int intSlotMx;
    static long longSlotRq;
    static int intSlotKd;
    static int intSlotQo;
    static long longSlotIm;
    static long longSlotIa;
    static int intSlotCb;
    static long longSlotPp;
    static int intSlotNw;
    static int intSlotCo;
    static long longSlotAq;
    static long longSlotKy;
    static long longSlotKe;
    static long longSlotAv;
    static int intSlotEh;
    static int intSlotIj;
    static int intSlotIx;
    static long longSlotOv;
    static int intSlotIc;
    static int intSlotQd;
    static long longSlotOk;
    static long longSlotBz;
    static int intSlotHe;
    static long longSlotLk;
    static long longSlotCk;
    static long longSlotNm;
    static int intSlotOm;
    static int intSlotNj;
    static int intSlotBe;
    static long longSlotJq;
    static int intSlotIw;
    static int intSlotQz;
    static long longSlotLh;
    static long longSlotAt;
    static long longSlotRe;
    static long longSlotCx;
    static long longSlotMr;
    static long longSlotBk;
    static long longSlotGm;
    static long longSlotBn;
    static int intSlotOc;
    static int intSlotAj;
    static long longSlotFa;
    static long longSlotGl;
    static int intSlotOy;
    static int intSlotFj;
    static long longSlotHs;
    static int intSlotFk;
    static long longSlotBl;
    static long longSlotMg;
    static int intSlotBb;
    static long longSlotAk;
    static int intSlotDu;
    static int intSlotFu;
    static int intSlotLr;
    static long longSlotJh;
    static long longSlotPi;
    static long longSlotRl;
    static long longSlotSm;
    static int intSlotLc;
    static long longSlotPz;
    static int intSlotFy;
    static int intSlotCr;
    static long longSlotRx;
    static long longSlotPt;
    static long longSlotBf;
    static int intSlotFg;
    static long longSlotDy;
    static int intSlotDc;
    static long longSlotMz;
    static long longSlotDp;
    static int intSlotLe;
    static int intSlotBv;
    static int intSlotBj;
    static long longSlotNq;
    static int intSlotGk;
    static long seedS;
    static int intSlotGv;
    static int intSlotAu;
    static int intSlotPa;
    static long longSlotMt;
    static int intSlotNr;
    static int intSlotRp;
    static long longSlotNv;
    static int intSlotRw;
    static int intSlotSg;
    static int intSlotEc;
    static int intSlotJa;
    static int intSlotDt;
    static int intSlotMb;
    static long longSlotCh;
    static int intSlotOt;
    static int intSlotIr;
    static int intSlotMp;
    static int intSlotIk;
    static long longSlotOp;
    static long longSlotKm;
    static int intSlotSo;
    static int intSlotGe;
    static int intSlotRf;
    static long longSlotJv;
    static int intSlotBm;
    static long longSlotEi;
    static long longSlotDr;
    static long longSlotBd;
    static long longSlotKx;
    static int intSlotKf;
    static long longSlotFi;
    static int intSlotLx;
    static long longSlotCu;
    static long longSlotOb;
    static int intSlotRm;
    static int intSlotDk;
    static int intSlotEn;
    static long longSlotQx;
    static int intSlotHm;
    static long seedAb;
    static long longSlotJd;
    static long longSlotPs;
    static int intSlotCt;
    static int intSlotGs;
    static int intSlotQw;
    static int intSlotHt;
    static long longSlotMv;
    static int intSlotPf;
    static long longSlotOa;
    static int intSlotSk;
    static long longSlotDs;
    static int intSlotNg;
    static int intSlotEt;
    static long longSlotOw;
    static long longSlotNn;
    static int intSlotHf;
    static int intSlotFq;
    static long longSlotCf;
    static int intSlotEu;
    static int intSlotLo;
    static int intSlotSp;
    static long longSlotQs;
    static int intSlotRv;
    static int intSlotEy;
    static int intSlotQb;
    static long longSlotIq;
    static long longSlotNb;
    static long longSlotQc;
    static long longSlotKi;
    static long longSlotDe;
    static int intSlotHq;
    static long longSlotBr;
    static long longSlotKv;
    static long longSlotQa;
    static long longSlotCc;
    static int intSlotCv;
    static long longSlotCe;
    static int intSlotJt;
    static long longSlotDd;
    static int intSlotQj;
    static int intSlotEx;
    static int intSlotIz;
    static int intSlotKh;
    static int intSlotHi;
    static int intSlotFf;
    static long longSlotHd;
    static long longSlotSn;
    static int intSlotQt;
    static long longSlotMd;
    static int intSlotQn;
    static int intSlotDz;
    static int intSlotOf;
    /**
     * Stays null until the static block allocates it with intSlotRs entries. This allocation comes
     * before initStrings() and before the entry calls.
     */
    static String[] decodedStrings;
    static long longSlotFm;
    static int intSlotEe;
    static long longSlotOz;
    static int intSlotJg;
    static long longSlotDj;
    static int intSlotPd;
    static int intSlotGo;
    static int intSlotLj;
    static int intSlotOq;
    static int intSlotKo;
    static long longSlotSj;
    static int intSlotIo;
    static long longSlotQg;
    static int intSlotHy;
    static long longSlotDm;
    static int intSlotMk;
    static int intSlotOd;
    static long longSlotAx;
    static int intSlotRd;
    static int intSlotMe;
    static int intSlotKa;
    static int intSlotBp;
    static long longSlotBo;
    static long longSlotIf;
    static int intSlotPr;
    static int intSlotMf;
    static long longSlotJk;
    static int intSlotNe;
    static int indexM;
    static long longSlotGa;
    static int intSlotQl;
    static int intSlotHc;
    static int intSlotDi;
    static int intSlotDg;
    static long longSlotGp;
    static long longSlotBu;
    static int intSlotIg;
    static int intSlotLz;
    static long longSlotHp;
    static int intSlotBg;
    static int intSlotQy;
    static int intSlotGz;
    static long seedY;
    static int intSlotJy;
    static long longSlotGu;
    static int intSlotOg;
    static int intSlotRu;
    static int intSlotRi;
    static int intSlotSh;
    static int intSlotEb;
    static long longSlotLm;
    static long longSlotHv;
    static long longSlotEw;
    static int intSlotRz;
    static long longSlotDb;
    static int intSlotKw;
    static int intSlotGr;
    static int intSlotSc;
    static long longSlotLy;
    static int intSlotPx;
    static long longSlotNf;
    static int intSlotQq;
    static long longSlotGy;
    static long longSlotJz;
    static long longSlotQh;
    static long longSlotGq;
    static long longSlotRg;
    static int intSlotKk;
    static long longSlotMl;
    static int intSlotHb;
    static long longSlotDl;
    static long longSlotLf;
    static int intSlotEv;

    // Constants are stored obfuscated and unpacked here through bit rotations and reversals.
    static {

        // Each `x >>> n | x << -n` pair is a 32-bit rotate right by n, the same as
        // Integer.rotateRight(x, n). Java keeps only the low five bits of an int shift distance.
        // So 146 acts as 146 & 31 = 18, and -146 acts as 14. The two distances always add up to
        // 32, so every bit that leaves one end comes back in at the other.
        arrayLength = 524288 >>> 146 | 524288 << ~146 + 1;
        // Integer.reverse mirrors the bit order of the whole 32-bit word, swapping bit 0 with bit
        // 31 and so on. It is not Integer.reverseBytes, and using one in place of the other
        // changes every slot set this way.
        indexM = Integer.reverse(0);

        indexR = Integer.reverse(Integer.MIN_VALUE);


        // Long.reverse mirrors all 64 bits. Only three distinct long literals feed the long slots
        // here, so slots built from the same literal always hold equal values. Editing the literal
        // on one line changes that slot alone, not its twins.
        seedS = Long.reverse(4706960880148167609L);

        seedV = Long.reverse(-5476377146882523136L);
        indexW = Integer.reverse(Integer.MIN_VALUE);

        // Here 139 & 31 = 11 and -139 & 31 = 21, so this is a rotate right by 11. Any distance
        // that is a multiple of 32 leaves the value as it was.
        indexX = (4096 >>> 139 | 4096 << -139) & ~0;

        seedY = Long.reverse(-769416266734355527L);
        maskIndex = Integer.reverse(-1073741824);
        maskAa = Integer.reverse(-1);

        seedAb = Long.reverse(-769416266734355527L);

        intSlotAc = Integer.reverse(536870912);

        longSlotAe = Long.reverse(4706960880148167609L);

        longSlotAh = Long.reverse(-5476377146882523136L);
        intSlotAj = Integer.reverse(-1610612736);

        longSlotAk = Long.reverse(4706960880148167609L);

        longSlotAl = Long.reverse(-5476377146882523136L);
        // `& ~0` masks with all 32 bits set, so it leaves an int unchanged.
        intSlotAm = (805306368 >>> 59 | 805306368 << ~59 + 1) & ~0;

        longSlotAn = Long.reverse(-769416266734355527L);

        intSlotAo = Integer.reverse(-536870912);
        longSlotAp = Long.reverse(4706960880148167609L);

        longSlotAq = Long.reverse(-5476377146882523136L);

        intSlotAr = Integer.reverse(268435456);

        longSlotAs = Long.reverse(4706960880148167609L);

        longSlotAt = Long.reverse(-5476377146882523136L);
        intSlotAu = Integer.reverse(-1879048192);

        longSlotAv = Long.reverse(-769416266734355527L);


        // `~193 + 1` parses as `(~193) + 1` because unary ~ binds tighter than +. In two's
        // complement that equals -193, so this form and the `<< -n` form give identical values and
        // can be swapped freely.
        intSlotAw = 20 >>> 193 | 20 << ~193 + 1;

        longSlotAx = Long.reverse(-769416266734355527L);
        intSlotAy = Integer.reverse(-805306368);

        longSlotAz = Long.reverse(4706960880148167609L);

        longSlotBa = Long.reverse(-5476377146882523136L);

        // The right half must stay an unsigned `>>>`. With a signed `>>`, a negative value would
        // copy its sign bit into the top bits, and the OR with the left half would no longer be a
        // rotate.
        intSlotBb = (-2147483647 >>> 125 | -2147483647 << -125) & ~0;
        longSlotBc = Long.reverse(4706960880148167609L);

        longSlotBd = Long.reverse(-5476377146882523136L);

        intSlotBe = Integer.reverse(-1342177280);
        longSlotBf = Long.reverse(-769416266734355527L);

        intSlotBg = Integer.reverse(1879048192);
        intSlotBh = Integer.reverse(-1);
        longSlotBi = Long.reverse(-769416266734355527L);

        intSlotBj = (-268435456 >>> 220 | -268435456 << ~220 + 1) & ~0;
        longSlotBk = Long.reverse(4706960880148167609L);

        longSlotBl = Long.reverse(-5476377146882523136L);

        intSlotBm = (Integer.MIN_VALUE >>> 251 | Integer.MIN_VALUE << ~251 + 1) & ~0;

        longSlotBn = Long.reverse(4706960880148167609L);
        longSlotBo = Long.reverse(-5476377146882523136L);
        intSlotBp = (1073741828 >>> 30 | 1073741828 << ~30 + 1) & ~0;

        intSlotBq = (-1 >>> 224 | -1 << ~224 + 1) & ~0;
        longSlotBr = Long.reverse(-769416266734355527L);
        byteBuffer = Integer.reverse(1207959552);
        intSlotBt = Integer.reverse(-1);
        longSlotBu = Long.reverse(-769416266734355527L);

        // A negative distance is masked the same way: -3 & 31 = 29. So `<< -3` pairs with `>>> 3`
        // to form a rotate right by 3.
        intSlotBv = 152 >>> 3 | 152 << -3;
        longSlotBw = Long.reverse(4706960880148167609L);

        longSlotBx = Long.reverse(-5476377146882523136L);

        intSlotBy = (81920 >>> 236 | 81920 << -236) & ~0;

        longSlotBz = Long.reverse(-769416266734355527L);

        intSlotCa = -1610612734 >>> 157 | -1610612734 << ~157 + 1;
        intSlotCb = Integer.reverse(-1);
        longSlotCc = Long.reverse(-769416266734355527L);
        intSlotCd = Integer.reverse(1744830464);

        longSlotCe = Long.reverse(4706960880148167609L);
        longSlotCf = Long.reverse(-5476377146882523136L);
        intSlotCg = (1543503872 >>> 26 | 1543503872 << ~26 + 1) & ~0;

        longSlotCh = Long.reverse(-769416266734355527L);

        intSlotCi = (98304 >>> 172 | 98304 << -172) & ~0;
        longSlotCj = Long.reverse(4706960880148167609L);

        longSlotCk = Long.reverse(-5476377146882523136L);

        intSlotCl = Integer.reverse(-1744830464);
        longSlotCm = Long.reverse(4706960880148167609L);

        longSlotCn = Long.reverse(-5476377146882523136L);
        intSlotCo = 13312 >>> 233 | 13312 << -233;

        longSlotCp = Long.reverse(-769416266734355527L);


        intSlotCq = (28311552 >>> 180 | 28311552 << -180) & ~0;

        // Rotating or reversing 0 or -1 gives the same value back, because all of its bits are
        // equal. On such lines the shift distances have no effect.
        intSlotCr = -1 >>> 93 | -1 << -93;
        longSlotCs = Long.reverse(-769416266734355527L);

        intSlotCt = Integer.reverse(939524096);
        longSlotCu = Long.reverse(-769416266734355527L);
        intSlotCv = 950272 >>> 47 | 950272 << ~47 + 1;

        longSlotCw = Long.reverse(4706960880148167609L);

        longSlotCx = Long.reverse(-5476377146882523136L);

        intSlotCy = 480 >>> 132 | 480 << ~132 + 1;
        longSlotCz = Long.reverse(-769416266734355527L);

        intSlotDa = (496 >>> 228 | 496 << -228) & ~0;
        longSlotDb = Long.reverse(-769416266734355527L);
        intSlotDc = 16384 >>> 233 | 16384 << -233;
        longSlotDd = Long.reverse(4706960880148167609L);
        longSlotDe = Long.reverse(-5476377146882523136L);
        intSlotDf = 8650752 >>> 82 | 8650752 << ~82 + 1;

        intSlotDg = -1 >>> 123 | -1 << ~123 + 1;
        longSlotDh = Long.reverse(-769416266734355527L);

        intSlotDi = -2013265920 >>> 122 | -2013265920 << ~122 + 1;
        longSlotDj = Long.reverse(-769416266734355527L);
        intSlotDk = (70 >>> 129 | 70 << -129) & ~0;

        longSlotDl = Long.reverse(4706960880148167609L);

        longSlotDm = Long.reverse(-5476377146882523136L);
        intSlotDn = 288 >>> 195 | 288 << -195;

        intSlotDo = Integer.reverse(-1);
        longSlotDp = Long.reverse(-769416266734355527L);
        intSlotDq = Integer.reverse(-1543503872);
        longSlotDr = Long.reverse(4706960880148167609L);

        longSlotDs = Long.reverse(-5476377146882523136L);

        intSlotDt = 76 >>> 1 | 76 << -1;


        intSlotDu = -1 >>> 24 | -1 << ~24 + 1;
        longSlotDv = Long.reverse(-769416266734355527L);
        intSlotDw = 654311424 >>> 88 | 654311424 << -88;
        longSlotDx = Long.reverse(4706960880148167609L);
        longSlotDy = Long.reverse(-5476377146882523136L);
        intSlotDz = Integer.reverse(335544320);

        longSlotEa = Long.reverse(-769416266734355527L);

        intSlotEb = (2624 >>> 38 | 2624 << -38) & ~0;

        intSlotEc = Integer.reverse(-1);
        longSlotEd = Long.reverse(-769416266734355527L);
        intSlotEe = 86016 >>> 75 | 86016 << -75;
        intSlotEf = -1 >>> 248 | -1 << -248;
        longSlotEg = Long.reverse(-769416266734355527L);
        intSlotEh = 2818048 >>> 48 | 2818048 << -48;
        longSlotEi = Long.reverse(4706960880148167609L);
        longSlotEj = Long.reverse(-5476377146882523136L);
        intSlotEk = 184549376 >>> 54 | 184549376 << -54;

        longSlotEl = Long.reverse(4706960880148167609L);
        longSlotEm = Long.reverse(-5476377146882523136L);
        intSlotEn = Integer.reverse(Integer.MIN_VALUE);

        intSlotEo = Integer.reverse(0);
        intSlotEp = Integer.reverse(-1275068416);
        longSlotEq = Long.reverse(4706960880148167609L);
        longSlotEr = Long.reverse(-5476377146882523136L);

        intSlotEs = (0 >>> 19 | 0 << -19) & ~0;
        intSlotEt = Integer.reverse(-1);
        intSlotEu = -2147483637 >>> 158 | -2147483637 << ~158 + 1;
        intSlotEv = (-1 >>> 45 | -1 << ~45 + 1) & ~0;
        longSlotEw = Long.reverse(-769416266734355527L);

        intSlotEx = Integer.reverse(0);
        intSlotEy = Integer.reverse(-201326592);
        longSlotEz = Long.reverse(4706960880148167609L);
        longSlotFa = Long.reverse(-5476377146882523136L);
        intSlotFb = (4 >>> 194 | 4 << -194) & ~0;
        intSlotFc = Integer.reverse(201326592);
        longSlotFd = Long.reverse(4706960880148167609L);
        longSlotFe = Long.reverse(-5476377146882523136L);
        intSlotFf = Integer.reverse(1073741824);
        intSlotFg = (12544 >>> 104 | 12544 << ~104 + 1) & ~0;
        longSlotFh = Long.reverse(4706960880148167609L);

        longSlotFi = Long.reverse(-5476377146882523136L);
        intSlotFj = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        intSlotFk = 419430400 >>> 119 | 419430400 << -119;
        intSlotFl = -1 >>> 3 | -1 << ~3 + 1;
        longSlotFm = Long.reverse(-769416266734355527L);
        intSlotFn = Integer.reverse(536870912);
        intSlotFo = (13369344 >>> 178 | 13369344 << -178) & ~0;
        longSlotFp = Long.reverse(-769416266734355527L);
        intSlotFq = Integer.reverse(-1610612736);

        intSlotFr = (1664 >>> 101 | 1664 << -101) & ~0;

        longSlotFs = Long.reverse(4706960880148167609L);
        longSlotFt = Long.reverse(-5476377146882523136L);
        intSlotFu = 196608 >>> 111 | 196608 << ~111 + 1;

        intSlotFv = (-2147483622 >>> 159 | -2147483622 << ~159 + 1) & ~0;
        intSlotFw = Integer.reverse(-1);

        longSlotFx = Long.reverse(-769416266734355527L);
        intSlotFy = (29360128 >>> 118 | 29360128 << ~118 + 1) & ~0;
        intSlotFz = (1769472 >>> 47 | 1769472 << -47) & ~0;
        longSlotGa = Long.reverse(4706960880148167609L);

        longSlotGb = Long.reverse(-5476377146882523136L);
        intSlotGc = (16384 >>> 107 | 16384 << ~107 + 1) & ~0;
        intSlotGd = Integer.reverse(-335544320);
        intSlotGe = (-1 >>> 253 | -1 << -253) & ~0;
        longSlotGf = Long.reverse(-769416266734355527L);

        intSlotGg = Integer.reverse(-1879048192);
        intSlotGh = (939524096 >>> 24 | 939524096 << -24) & ~0;
        longSlotGi = Long.reverse(-769416266734355527L);

        intSlotGj = (5120 >>> 169 | 5120 << ~169 + 1) & ~0;
        intSlotGk = 59768832 >>> 148 | 59768832 << ~148 + 1;
        longSlotGl = Long.reverse(4706960880148167609L);

        longSlotGm = Long.reverse(-5476377146882523136L);
        intSlotGn = 22 >>> 33 | 22 << -33;
        intSlotGo = (973078528 >>> 88 | 973078528 << ~88 + 1) & ~0;
        longSlotGp = Long.reverse(4706960880148167609L);

        longSlotGq = Long.reverse(-5476377146882523136L);

        intSlotGr = Integer.reverse(805306368);
        intSlotGs = (30208 >>> 233 | 30208 << ~233 + 1) & ~0;
        longSlotGt = Long.reverse(4706960880148167609L);
        longSlotGu = Long.reverse(-5476377146882523136L);
        intSlotGv = Integer.reverse(-1342177280);
        intSlotGw = Integer.reverse(1006632960);
        intSlotGx = Integer.reverse(-1);
        longSlotGy = Long.reverse(-769416266734355527L);
        intSlotGz = Integer.reverse(Integer.MIN_VALUE);

        intSlotHa = Integer.reverse(0);
        intSlotHb = Integer.reverse(-1140850688);
        intSlotHc = Integer.reverse(-1);
        longSlotHd = Long.reverse(-769416266734355527L);
        intSlotHe = (0 >>> 183 | 0 << -183) & ~0;
        intSlotHf = Integer.reverse(2080374784);
        longSlotHg = Long.reverse(-769416266734355527L);
        intSlotHh = 0 >>> 226 | 0 << ~226 + 1;
        intSlotHi = 126 >>> 65 | 126 << ~65 + 1;
        longSlotHj = Long.reverse(4706960880148167609L);
        longSlotHk = Long.reverse(-5476377146882523136L);
        intSlotHl = Integer.reverse(Integer.MIN_VALUE);

        intSlotHm = Integer.reverse(0);
        intSlotHn = Integer.reverse(33554432);
        longSlotHo = Long.reverse(4706960880148167609L);
        longSlotHp = Long.reverse(-5476377146882523136L);
        intSlotHq = Integer.reverse(-2113929216);
        intSlotHr = (-1 >>> 121 | -1 << -121) & ~0;
        longSlotHs = Long.reverse(-769416266734355527L);
        intSlotHt = Integer.reverse(1107296256);
        longSlotHu = Long.reverse(4706960880148167609L);
        longSlotHv = Long.reverse(-5476377146882523136L);
        intSlotHw = Integer.reverse(Integer.MIN_VALUE);
        intSlotHx = Integer.reverse(0);
        intSlotHy = Integer.reverse(-1040187392);
        longSlotHz = Long.reverse(4706960880148167609L);
        longSlotIa = Long.reverse(-5476377146882523136L);
        intSlotIb = (1 >>> 223 | 1 << -223) & ~0;
        intSlotIc = Integer.reverse(Integer.MIN_VALUE);
        intSlotId = Integer.reverse(0);
        intSlotIe = 71303168 >>> 148 | 71303168 << ~148 + 1;
        longSlotIf = Long.reverse(-769416266734355527L);

        intSlotIg = 144703488 >>> 181 | 144703488 << ~181 + 1;
        longSlotIh = Long.reverse(4706960880148167609L);
        longSlotIi = Long.reverse(-5476377146882523136L);
        intSlotIj = Integer.reverse(Integer.MIN_VALUE);
        intSlotIk = 0 >>> 244 | 0 << ~244 + 1;

        intSlotIl = Integer.reverse(1644167168);
        longSlotIm = Long.reverse(4706960880148167609L);
        longSlotIn = Long.reverse(-5476377146882523136L);
        intSlotIo = Integer.reverse(-503316480);
        longSlotIp = Long.reverse(4706960880148167609L);
        longSlotIq = Long.reverse(-5476377146882523136L);
        intSlotIr = 75497472 >>> 52 | 75497472 << -52;
        longSlotIs = Long.reverse(4706960880148167609L);
        longSlotIt = Long.reverse(-5476377146882523136L);

        intSlotIu = (512 >>> 201 | 512 << ~201 + 1) & ~0;
        intSlotIv = 0 >>> 102 | 0 << ~102 + 1;
        intSlotIw = (612368384 >>> 247 | 612368384 << -247) & ~0;
        intSlotIx = (-1 >>> 231 | -1 << ~231 + 1) & ~0;
        longSlotIy = Long.reverse(-769416266734355527L);
        intSlotIz = Integer.reverse(1375731712);

        intSlotJa = (-1 >>> 116 | -1 << ~116 + 1) & ~0;

        longSlotJb = Long.reverse(-769416266734355527L);
        intSlotJc = Integer.reverse(-771751936);
        longSlotJd = Long.reverse(-769416266734355527L);
        intSlotJe = Integer.reverse(838860800);
        longSlotJf = Long.reverse(-769416266734355527L);
        intSlotJg = -1711276032 >>> 121 | -1711276032 << -121;
        longSlotJh = Long.reverse(4706960880148167609L);

        longSlotJi = Long.reverse(-5476377146882523136L);
        intSlotJj = Integer.reverse(1912602624);
        longSlotJk = Long.reverse(4706960880148167609L);
        longSlotJl = Long.reverse(-5476377146882523136L);
        intSlotJm = Integer.reverse(-234881024);
        intSlotJn = Integer.reverse(-1);
        longSlotJo = Long.reverse(-769416266734355527L);
        intSlotJp = 5 >>> 124 | 5 << -124;

        longSlotJq = Long.reverse(4706960880148167609L);

        longSlotJr = Long.reverse(-5476377146882523136L);
        intSlotJs = Integer.reverse(Integer.MIN_VALUE);
        intSlotJt = (0 >>> 66 | 0 << -66) & ~0;

        intSlotJu = (663552 >>> 77 | 663552 << -77) & ~0;
        longSlotJv = Long.reverse(4706960880148167609L);
        longSlotJw = Long.reverse(-5476377146882523136L);
        intSlotJx = Integer.reverse(1241513984);
        intSlotJy = Integer.reverse(-1);
        longSlotJz = Long.reverse(-769416266734355527L);
        intSlotKa = Integer.reverse(-905969664);
        longSlotKb = Long.reverse(-769416266734355527L);
        intSlotKc = -2147483638 >>> 221 | -2147483638 << ~221 + 1;
        intSlotKd = (-1 >>> 9 | -1 << -9) & ~0;

        longSlotKe = Long.reverse(-769416266734355527L);
        intSlotKf = (340 >>> 2 | 340 << ~2 + 1) & ~0;
        longSlotKg = Long.reverse(-769416266734355527L);
        intSlotKh = (90177536 >>> 212 | 90177536 << -212) & ~0;
        longSlotKi = Long.reverse(4706960880148167609L);
        longSlotKj = Long.reverse(-5476377146882523136L);

        intSlotKk = Integer.reverse(-369098752);
        longSlotKl = Long.reverse(4706960880148167609L);
        longSlotKm = Long.reverse(-5476377146882523136L);
        intSlotKn = (65536 >>> 80 | 65536 << -80) & ~0;
        intSlotKo = 0 >>> 129 | 0 << ~129 + 1;
        intSlotKp = (11 >>> 253 | 11 << ~253 + 1) & ~0;
        longSlotKq = Long.reverse(-769416266734355527L);
        intSlotKr = Integer.reverse(1073741824);
        intSlotKs = Integer.reverse(Integer.MIN_VALUE);

        intSlotKt = (0 >>> 179 | 0 << ~179 + 1) & ~0;

        intSlotKu = (45568 >>> 105 | 45568 << ~105 + 1) & ~0;

        longSlotKv = Long.reverse(-769416266734355527L);

        intSlotKw = (180 >>> 65 | 180 << ~65 + 1) & ~0;
        longSlotKx = Long.reverse(4706960880148167609L);
        longSlotKy = Long.reverse(-5476377146882523136L);
        intSlotKz = (16384 >>> 110 | 16384 << -110) & ~0;

        intSlotLa = 0 >>> 152 | 0 << -152;

        intSlotLb = (-1342177275 >>> 156 | -1342177275 << -156) & ~0;

        intSlotLc = -1 >>> 68 | -1 << -68;
        longSlotLd = Long.reverse(-769416266734355527L);
        intSlotLe = Integer.reverse(973078528);
        longSlotLf = Long.reverse(-769416266734355527L);
        intSlotLg = Integer.reverse(-1174405120);
        longSlotLh = Long.reverse(-769416266734355527L);
        intSlotLi = Integer.reverse(2046820352);

        intSlotLj = (-1 >>> 247 | -1 << ~247 + 1) & ~0;
        longSlotLk = Long.reverse(-769416266734355527L);
        intSlotLl = Integer.reverse(-100663296);
        longSlotLm = Long.reverse(4706960880148167609L);

        longSlotLn = Long.reverse(-5476377146882523136L);
        intSlotLo = Integer.reverse(100663296);
        longSlotLp = Long.reverse(4706960880148167609L);
        longSlotLq = Long.reverse(-5476377146882523136L);
        intSlotLr = Integer.reverse(-2046820352);
        longSlotLs = Long.reverse(4706960880148167609L);
        longSlotLt = Long.reverse(-5476377146882523136L);
        intSlotLu = Integer.reverse(1174405120);
        longSlotLv = Long.reverse(-769416266734355527L);

        intSlotLw = Integer.reverse(-973078528);

        intSlotLx = (-1 >>> 231 | -1 << -231) & ~0;
        longSlotLy = Long.reverse(-769416266734355527L);
        intSlotLz = (12800 >>> 231 | 12800 << ~231 + 1) & ~0;
        longSlotMa = Long.reverse(-769416266734355527L);
        intSlotMb = Integer.reverse(-1509949440);
        longSlotMc = Long.reverse(4706960880148167609L);

        longSlotMd = Long.reverse(-5476377146882523136L);
        intSlotMe = 3342336 >>> 79 | 3342336 << -79;
        intSlotMf = Integer.reverse(-1);
        longSlotMg = Long.reverse(-769416266734355527L);
        intSlotMh = Integer.reverse(-436207616);

        intSlotMi = Integer.reverse(-1);

        longSlotMj = Long.reverse(-769416266734355527L);
        intSlotMk = (54525952 >>> 83 | 54525952 << ~83 + 1) & ~0;
        longSlotMl = Long.reverse(4706960880148167609L);
        longSlotMm = Long.reverse(-5476377146882523136L);

        intSlotMn = (420 >>> 162 | 420 << -162) & ~0;
        longSlotMo = Long.reverse(-769416266734355527L);

        intSlotMp = Integer.reverse(1442840576);
        intSlotMq = -1 >>> 68 | -1 << -68;
        longSlotMr = Long.reverse(-769416266734355527L);

        intSlotMs = -1073741798 >>> 254 | -1073741798 << ~254 + 1;

        longSlotMt = Long.reverse(-769416266734355527L);
        intSlotMu = Integer.reverse(905969664);
        longSlotMv = Long.reverse(4706960880148167609L);
        longSlotMw = Long.reverse(-5476377146882523136L);
        intSlotMx = 109 >>> 160 | 109 << ~160 + 1;

        longSlotMy = Long.reverse(4706960880148167609L);
        longSlotMz = Long.reverse(-5476377146882523136L);
        intSlotNa = 3520 >>> 165 | 3520 << -165;

        longSlotNb = Long.reverse(4706960880148167609L);
        longSlotNc = Long.reverse(-5476377146882523136L);
        intSlotNd = 111 >>> 64 | 111 << ~64 + 1;

        intSlotNe = Integer.reverse(-1);
        longSlotNf = Long.reverse(-769416266734355527L);
        intSlotNg = Integer.reverse(234881024);


        longSlotNh = Long.reverse(4706960880148167609L);
        longSlotNi = Long.reverse(-5476377146882523136L);
        intSlotNj = 1851392 >>> 110 | 1851392 << -110;

        longSlotNk = Long.reverse(-769416266734355527L);

        intSlotNl = Integer.reverse(1308622848);
        longSlotNm = Long.reverse(4706960880148167609L);

        longSlotNn = Long.reverse(-5476377146882523136L);

        intSlotNo = Integer.reverse(-838860800);

        intSlotNp = Integer.reverse(-1);

        longSlotNq = Long.reverse(-769416266734355527L);
        intSlotNr = 118784 >>> 42 | 118784 << ~42 + 1;

        longSlotNs = Long.reverse(4706960880148167609L);
        longSlotNt = Long.reverse(-5476377146882523136L);
        intSlotNu = 117 >>> 160 | 117 << -160;
        longSlotNv = Long.reverse(-769416266734355527L);

        intSlotNw = Integer.reverse(1845493760);
        longSlotNx = Long.reverse(4706960880148167609L);
        longSlotNy = Long.reverse(-5476377146882523136L);

        intSlotNz = (499122176 >>> 22 | 499122176 << -22) & ~0;

        longSlotOa = Long.reverse(4706960880148167609L);

        longSlotOb = Long.reverse(-5476377146882523136L);
        intSlotOc = (4 >>> 65 | 4 << ~65 + 1) & ~0;
        intSlotOd = Integer.reverse(Integer.MIN_VALUE);

        intSlotOe = -1 >>> 194 | -1 << ~194 + 1;
        intSlotOf = Integer.reverse(503316480);

        intSlotOg = -1 >>> 149 | -1 << -149;
        longSlotOh = Long.reverse(-769416266734355527L);
        intSlotOi = Integer.reverse(0);

        intSlotOj = Integer.reverse(-1644167168);

        longSlotOk = Long.reverse(4706960880148167609L);
        longSlotOl = Long.reverse(-5476377146882523136L);
        intSlotOm = (4 >>> 130 | 4 << -130) & ~0;

        intSlotOn = Integer.reverse(1577058304);
        longSlotOo = Long.reverse(4706960880148167609L);
        longSlotOp = Long.reverse(-5476377146882523136L);
        intSlotOq = 256 >>> 103 | 256 << -103;
        intSlotOr = Integer.reverse(-570425344);
        longSlotOs = Long.reverse(-769416266734355527L);
        intSlotOt = (1536 >>> 9 | 1536 << -9) & ~0;

        intSlotOu = (31744 >>> 8 | 31744 << -8) & ~0;

        longSlotOv = Long.reverse(4706960880148167609L);
        longSlotOw = Long.reverse(-5476377146882523136L);
        intSlotOx = Integer.reverse(536870912);
        intSlotOy = (16384000 >>> 145 | 16384000 << ~145 + 1) & ~0;

        longSlotOz = Long.reverse(-769416266734355527L);

        intSlotPa = Integer.reverse(-1610612736);

        intSlotPb = (0 >>> 92 | 0 << -92) & ~0;
        intSlotPc = Integer.reverse(Integer.MIN_VALUE);
        intSlotPd = 4 >>> 161 | 4 << -161;

        intSlotPe = (25165824 >>> 119 | 25165824 << ~119 + 1) & ~0;
        intSlotPf = Integer.reverse(536870912);
        intSlotPg = Integer.reverse(2113929216);
        longSlotPh = Long.reverse(4706960880148167609L);

        longSlotPi = Long.reverse(-5476377146882523136L);

        intSlotPj = Integer.reverse(-33554432);
        longSlotPk = Long.reverse(-769416266734355527L);
        intSlotPl = Integer.reverse(16777216);
        intSlotPm = Integer.reverse(-1);
        longSlotPn = Long.reverse(-769416266734355527L);

        intSlotPo = Integer.reverse(-2130706432);

        longSlotPp = Long.reverse(4706960880148167609L);
        longSlotPq = Long.reverse(-5476377146882523136L);
        intSlotPr = Integer.reverse(1090519040);

        longSlotPs = Long.reverse(4706960880148167609L);
        longSlotPt = Long.reverse(-5476377146882523136L);
        intSlotPu = (100663297 >>> 89 | 100663297 << ~89 + 1) & ~0;
        longSlotPv = Long.reverse(-769416266734355527L);
        intSlotPw = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127) & ~0;

        intSlotPx = Integer.reverse(0);
        intSlotPy = (1107296256 >>> 23 | 1107296256 << -23) & ~0;

        longSlotPz = Long.reverse(4706960880148167609L);
        longSlotQa = Long.reverse(-5476377146882523136L);

        intSlotQb = Integer.reverse(-1593835520);
        longSlotQc = Long.reverse(-769416266734355527L);

        intSlotQd = 137216 >>> 106 | 137216 << ~106 + 1;
        longSlotQe = Long.reverse(-769416266734355527L);

        intSlotQf = 234881025 >>> 185 | 234881025 << ~185 + 1;

        longSlotQg = Long.reverse(4706960880148167609L);
        longSlotQh = Long.reverse(-5476377146882523136L);
        intSlotQi = 67108864 >>> 186 | 67108864 << -186;
        intSlotQj = 0 >>> 44 | 0 << -44;

        intSlotQk = (268435457 >>> 89 | 268435457 << ~89 + 1) & ~0;
        intSlotQl = -1 >>> 22 | -1 << -22;
        longSlotQm = Long.reverse(-769416266734355527L);
        intSlotQn = Integer.reverse(-1862270976);
        intSlotQo = Integer.reverse(-1);

        longSlotQp = Long.reverse(-769416266734355527L);
        intSlotQq = 35328 >>> 8 | 35328 << -8;
        intSlotQr = (-1 >>> 77 | -1 << ~77 + 1) & ~0;

        longSlotQs = Long.reverse(-769416266734355527L);
        intSlotQt = Integer.reverse(Integer.MIN_VALUE);
        intSlotQu = Integer.reverse(0);

        intSlotQv = Integer.reverse(-788529152);

        intSlotQw = -1 >>> 31 | -1 << ~31 + 1;
        longSlotQx = Long.reverse(-769416266734355527L);

        intSlotQy = (50331648 >>> 88 | 50331648 << ~88 + 1) & ~0;
        intSlotQz = Integer.reverse(Integer.MIN_VALUE);
        intSlotRa = Integer.reverse(0);
        intSlotRb = Integer.reverse(822083584);
        longSlotRc = Long.reverse(-769416266734355527L);
        intSlotRd = (591396864 >>> 214 | 591396864 << -214) & ~0;
        longSlotRe = Long.reverse(-769416266734355527L);
        intSlotRf = Integer.reverse(1895825408);
        longSlotRg = Long.reverse(4706960880148167609L);

        longSlotRh = Long.reverse(-5476377146882523136L);

        intSlotRi = Integer.reverse(1073741824);

        intSlotRj = Integer.reverse(-251658240);

        intSlotRk = Integer.reverse(-1);

        longSlotRl = Long.reverse(-769416266734355527L);

        intSlotRm = Integer.reverse(150994944);
        longSlotRn = Long.reverse(4706960880148167609L);

        longSlotRo = Long.reverse(-5476377146882523136L);

        intSlotRp = Integer.reverse(-1996488704);
        longSlotRq = Long.reverse(-769416266734355527L);

        intSlotRr = Integer.reverse(Integer.MIN_VALUE);
        intSlotRs = Integer.reverse(-1728053248);

        intSlotRt = 78336 >>> 201 | 78336 << ~201 + 1;
        intSlotRu = Integer.reverse(-536870912);

        intSlotRv = 0 >>> 133 | 0 << -133;

        intSlotRw = Integer.reverse(1224736768);
        longSlotRx = Long.reverse(-769416266734355527L);
        intSlotRy = (1024 >>> 170 | 1024 << -170) & ~0;
        intSlotRz = Integer.reverse(-922746880);
        longSlotSa = Long.reverse(4706960880148167609L);
        longSlotSb = Long.reverse(-5476377146882523136L);
        intSlotSc = Integer.reverse(1073741824);
        intSlotSd = Integer.reverse(687865856);

        intSlotSe = -1 >>> 68 | -1 << -68;
        longSlotSf = Long.reverse(-769416266734355527L);

        intSlotSg = Integer.reverse(-1073741824);

        intSlotSh = (298 >>> 193 | 298 << ~193 + 1) & ~0;
        longSlotSi = Long.reverse(4706960880148167609L);

        longSlotSj = Long.reverse(-5476377146882523136L);
        intSlotSk = (512 >>> 71 | 512 << -71) & ~0;
        intSlotSl = Integer.reverse(1761607680);
        longSlotSm = Long.reverse(4706960880148167609L);
        longSlotSn = Long.reverse(-5476377146882523136L);
        intSlotSo = Integer.reverse(-1610612736);
        intSlotSp = Integer.reverse(-385875968);
        longSlotSq = Long.reverse(4706960880148167609L);
        longSlotSr = Long.reverse(-5476377146882523136L);
        intSlotSs = Integer.reverse(1610612736);
        intSlotSt = 19456 >>> 103 | 19456 << ~103 + 1;

        longSlotSu = Long.reverse(4706960880148167609L);

        longSlotSv = Long.reverse(-5476377146882523136L);

        // Static initializers run top to bottom, so intSlotRs must already be assigned above this
        // line. A negative size throws NegativeArraySizeException, which fails class
        // initialization.
        decodedStrings = new String[intSlotRs];

        encodedStrings12 = new String[intSlotRt];

        // This call runs only after both string arrays exist and before any table entry is built.
        // Moving it above the allocations or below the entry calls changes what is already in
        // place when it runs.
        initStrings();

        // Every index stored below must lie between 0 and intSlotRu - 1, or the store throws
        // ArrayIndexOutOfBoundsException. If two indices were equal, the later entry would
        // overwrite the earlier one. Any slot left unwritten stays null in the final list.
        String[] table = new String[intSlotRu];
        // firstEntry here and thirdEntry below both get a long slot reversed from
        // -769416266734355527L, so they receive the same long key. Java evaluates arguments left
        // to right before the call, and every slot read here was assigned earlier in this block.
        table[intSlotRv] = firstEntry(intSlotRw, longSlotRx);

        // The long keys passed to secondEntry, fourthEntry, fifthEntry, sixthEntry and
        // seventhEntry are always equal. Each one XORs a slot reversed from 4706960880148167609L
        // with a slot reversed from -5476377146882523136L. Because Long.reverse only moves bits,
        // reversing each side and then XORing gives the same result as XORing first and reversing
        // once.
        table[intSlotRy] = secondEntry(intSlotRz, longSlotSa ^ longSlotSb);

        // The int argument is a bitwise AND of two slots, so only bits set in both reach
        // thirdEntry.
        table[intSlotSc] = thirdEntry(intSlotSd & intSlotSe, longSlotSf);

        table[intSlotSg] = fourthEntry(intSlotSh, longSlotSi ^ longSlotSj);

        table[intSlotSk] = fifthEntry(intSlotSl, longSlotSm ^ longSlotSn);

        table[intSlotSo] = sixthEntry(intSlotSp, longSlotSq ^ longSlotSr);

        table[intSlotSs] = seventhEntry(intSlotSt, longSlotSu ^ longSlotSv);

        // Arrays.asList wraps table without copying it. The list has a fixed size, set() writes
        // through to the array, and add() or remove() throw UnsupportedOperationException. The
        // field is assigned only after all seven entries are built, so if any entry call throws,
        // completions is never set.
        completions = Arrays.asList(table);
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String read(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unpack(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}

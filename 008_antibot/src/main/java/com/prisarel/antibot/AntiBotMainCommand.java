package com.prisarel.antibot;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import javax.crypto.SecretKey;

/**
 * All state and setup in this class is static and runs once, when the JVM initializes the class on
 * first active use. If any step of the static block throws, the JVM raises
 * ExceptionInInitializerError. Every later use of the class then fails with NoClassDefFoundError,
 * so no step here may throw.
 */
public class AntiBotMainCommand extends AbstractCheck<AntiBotPlugin> {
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

    static int intSlotRr;
    static long longSlotAl;
    static int intSlotAm;
    static long longSlotEd;
    static int intSlotCq;
    static long longSlotBc;
    static long longSlotBx;
    static long longSlotCz;
    static int intSlotDf;
    static int intSlotSs;
    static long longSlotCp;
    static long longSlotAh;
    static long longSlotDx;
    static long longSlotBw;
    static long longSlotCs;
    static long longSlotBa;
    static int intSlotEf;
    static int intSlotCy;
    static long longSlotAp;
    static final List<String> completions;
    static long longSlotAn;
    static int intSlotCd;
    static long longSlotCm;
    static long longSlotBi;
    static int intSlotCl;
    static long longSlotAs;
    static long longSlotCw;
    static int intSlotAo;
    static int intSlotBt;
    static int intSlotAw;
    static int intSlotBy;
    static int intSlotCa;
    static long longSlotEg;
    static int intSlotDn;
    static int intSlotDw;
    static long longSlotAz;
    static long longSlotCj;
    static long longSlotCn;
    static int intSlotAr;
    static int intSlotCi;
    static int intSlotDq;
    static int intSlotAy;
    static String[] stringSlotsD;
    static long key;
    static String[] hex;
    static int intSlotRb;
    static int intSlotPc;
    static int intSlotNu;
    static int intSlotNl;
    static int intSlotLw;
    static long longSlotPh;
    static int intSlotJx;
    static int intSlotGg;
    static int intSlotGh;
    static long longSlotHj;
    static int intSlotGd;
    static int intSlotQu;
    static long longSlotKl;
    static int intSlotMq;
    static int intSlotEs;
    static int intSlotJn;
    static long longSlotKj;
    static int intSlotLl;
    static int intSlotIl;
    static long longSlotLn;
    static long longSlotIy;
    static long longSlotOo;
    static int intSlotHw;
    static int intSlotKu;
    static int intSlotFb;
    static long longSlotRo;
    static long longSlotKq;
    static int intSlotMs;
    static long longSlotMy;
    static int intSlotLi;
    static long longSlotIh;
    static int intSlotMi;
    static int intSlotKn;
    static int intSlotPo;
    static long longSlotJl;
    static long longSlotLp;
    static int intSlotKr;
    static int intSlotMu;
    static long longSlotJr;
    static int intSlotPj;
    static long longSlotGi;
    static long longSlotPk;
    static long longSlotMo;
    static int intSlotRk;
    static long longSlotRc;
    static int intSlotEk;
    static long longSlotFx;
    static long longSlotFh;
    static int intSlotJs;
    static long longSlotRh;
    static int intSlotKt;
    static int intSlotMh;
    static long longSlotMa;
    static int intSlotPb;
    static long longSlotRn;
    static long longSlotLv;
    static int intSlotRa;
    static int intSlotFr;
    static long longSlotPn;
    static int intSlotJm;
    static int intSlotHn;
    static long longSlotNs;
    static int intSlotId;
    static int intSlotOe;
    static long longSlotNi;
    static long longSlotMw;
    static int intSlotNo;
    static int intSlotFl;
    static int intSlotKs;
    static int intSlotPu;
    static long longSlotLs;
    static int intSlotOn;
    static int intSlotLa;
    static long longSlotLq;
    static int intSlotJu;
    static int intSlotPy;
    static long longSlotJb;
    static int intSlotNd;
    static long longSlotKb;
    static int intSlotGj;
    static long longSlotQe;
    static int intSlotGx;
    static long longSlotHu;
    static long longSlotMc;
    static int intSlotQr;
    static int intSlotQk;
    static int intSlotIe;
    static int intSlotFn;
    static long longSlotGf;
    static int spareIndex;
    static int usageIndex;
    static long spareKey;
    static int nameIndex = (0 >>> 33 | 0 << -33) & ~0;
    static long firstAliasKey;
    static long usageKey;
    static int firstAliasSlot;
    static long secondAliasKey;
    static long firstAliasMask;
    static int firstAliasIndex;
    static int spareMask;
    static int usageMask;
    static int aliasCount;
    static int secondAliasIndex;
    static long nameKey = Long.reverse(-769416266734355527L);
    static int secondAliasSlot;
    static int arrayLength;
    static int indexR;
    static long seedV;
    static int indexW;
    static int indexX;
    static int maskAa;
    static long longSlotEl;
    static long longSlotEm;
    static int intSlotEo;
    static long longSlotEq;
    static long longSlotEz;
    static int intSlotFc;
    static int intSlotFo;
    static long longSlotFp;
    static long longSlotFs;
    static long longSlotFt;
    static int intSlotFw;
    static int intSlotFz;
    static long longSlotGb;
    static int intSlotGc;
    static int intSlotGn;
    static int intSlotGw;
    static long longSlotHg;
    static int intSlotHl;
    static long longSlotHo;
    static int intSlotHx;
    static long longSlotHz;
    static int intSlotIb;
    static long longSlotIi;
    static long longSlotIs;
    static long longSlotIt;
    static int intSlotIu;
    static int intSlotIv;
    static int intSlotJc;
    static long longSlotJi;
    static int intSlotJj;
    static long longSlotJo;
    static int intSlotJp;
    static long longSlotJw;
    static int intSlotKc;
    static long longSlotKg;
    static int intSlotKp;
    static int intSlotKz;
    static int intSlotLb;
    static long longSlotLd;
    static int intSlotLg;
    static long longSlotMj;
    static int intSlotMn;
    static int intSlotNa;
    static long longSlotNh;
    static long longSlotNk;
    static int intSlotNp;
    static long longSlotNx;
    static long longSlotNy;
    static int intSlotOi;
    static int intSlotOj;
    static long longSlotOl;
    static int intSlotOr;
    static long longSlotOs;
    static int intSlotOx;
    static int intSlotPe;
    static int intSlotPl;
    static long longSlotPq;
    static long longSlotPv;
    static int intSlotPw;
    static int intSlotQf;
    static long longSlotQm;
    static long longSlotQp;
    static int intSlotRj;
    static int intSlotRs;
    static int intSlotRt;
    static long longSlotSa;
    static long longSlotSb;
    static int intSlotSd;
    static int intSlotSe;
    static int intSlotSl;
    static long longSlotSr;
    static long longSlotSu;
    static long longSlotSv;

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


    /**
     * Command handler that offers the shared completions list on tab completion and writes a
     * multi-line report built from decoded text and the given command name.
     */

    // keys passed to the string decoders

    @Override
    protected List<String> runCheck(MessageSink5 sender, String name, String[] args) {
        // Completions are offered only when there are no arguments or exactly intSlotRr of them;
        // any other count falls through to null.
        if (args.length == 0 || args.length == intSlotRr) {
            return PrefixFilter.filterByPrefix(completions, args);
        }
        return null;
    }

    /**
     * Writes a fixed sequence of lines to sink, and recipients see them in call order.
     * MessageTemplates.isAlternateLanguage() chooses between two branches with the same layout.
     */
    private void sendReport(MessageSink5 sink, String name) {
        if (MessageTemplates.isAlternateLanguage()) {
            // Each decode call gets its own int and long. Some are combined from two slots with ^
            // or &, and these pairings must stay as written, since any other combination produces
            // a different key.
            sink.write(decodeSite7(intSlotAc, longSlotAe ^ longSlotAh));
            sink.write(decodeSite8(intSlotAj, longSlotAk ^ longSlotAl) + PluginProvider.getName() + decodeSite9(intSlotAm, longSlotAn)
                    + PluginProvider.getInstance().getInfo().getValue() + decodeSite10(intSlotAo, longSlotAp ^ longSlotAq) + VersionChecker.getVersion()
                    + decodeSite11(intSlotAr, longSlotAs ^ longSlotAt));
            sink.write(decodeSite12(intSlotAu, longSlotAv));
            sink.write(decodeSite13(intSlotAw, longSlotAx));
            sink.write(decodeSite14(intSlotAy, longSlotAz ^ longSlotBa) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite15(intSlotBb, longSlotBc ^ longSlotBd));
            // Sent only when the sink is a PlayerSender, so other senders receive one line fewer.
            if (sink instanceof PlayerSender) {
                sink.write(decodeSite16(intSlotBe, longSlotBf) + name.toLowerCase(Locale.ENGLISH)
                        + decodeSite17(intSlotBg & intSlotBh, longSlotBi));
            }
            sink.write(decodeSite18(intSlotBj, longSlotBk ^ longSlotBl) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite19(intSlotBm, longSlotBn ^ longSlotBo));
            sink.write(decodeSite20(intSlotBp & intSlotBq, longSlotBr) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite21(byteBuffer & intSlotBt, longSlotBu));
            sink.write(decodeSite22(intSlotBv, longSlotBw ^ longSlotBx) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite23(intSlotBy, longSlotBz));
            sink.write(decodeSite24(intSlotCa & intSlotCb, longSlotCc) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite25(intSlotCd, longSlotCe ^ longSlotCf));
            sink.write(decodeSite26(intSlotCg, longSlotCh));
        } else {
            sink.write(decodeSite27(intSlotCi, longSlotCj ^ longSlotCk));
            sink.write(decodeSite28(intSlotCl, longSlotCm ^ longSlotCn) + PluginProvider.getName() + decodeSite29(intSlotCo, longSlotCp)
                    + PluginProvider.getInstance().getInfo().getValue() + decodeSite30(intSlotCq & intSlotCr, longSlotCs) + VersionChecker.getVersion() + decodeSite31(intSlotCt, longSlotCu));
            sink.write(decodeSite32(intSlotCv, longSlotCw ^ longSlotCx));
            sink.write(decodeSite33(intSlotCy, longSlotCz));
            sink.write(decodeSite34(intSlotDa, longSlotDb) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite35(intSlotDc, longSlotDd ^ longSlotDe));
            // Matches the PlayerSender-only line in the other branch. When lines are added,
            // removed or reordered, keep both branches in step.
            if (sink instanceof PlayerSender) {
                sink.write(decodeSite36(intSlotDf & intSlotDg, longSlotDh) + name.toLowerCase(Locale.ENGLISH)
                        + decodeSite37(intSlotDi, longSlotDj));
            }
            sink.write(decodeSite38(intSlotDk, longSlotDl ^ longSlotDm) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite39(intSlotDn & intSlotDo, longSlotDp));
            sink.write(decodeSite40(intSlotDq, longSlotDr ^ longSlotDs) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite41(intSlotDt & intSlotDu, longSlotDv));
            sink.write(decodeSite42(intSlotDw, longSlotDx ^ longSlotDy) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite43(intSlotDz, longSlotEa));
            sink.write(decodeSite44(intSlotEb & intSlotEc, longSlotEd) + name.toLowerCase(Locale.ENGLISH)
                    + decodeSite45(intSlotEe & intSlotEf, longSlotEg));
            sink.write(decodeSite46(intSlotEh, longSlotEi ^ longSlotEj));
        }
    }


    // Dispatches the main command: picks a subcommand by its name and runs it.
    /**
     * These static, non-final values are read by execute as array sizes, parameter indexes, branch
     * numbers and method arguments. Changing one changes which branch runs or which slot a message
     * parameter lands in.
     */

    /**
     * Entry point for the command. With no arguments it shows the report. Otherwise the first
     * argument selects an action, each action checks its own permission, and anything unmatched
     * ends in the unknown-subcommand message.
     */
    @Override
    public void execute(MessageSink5 sender, String alias, String[] args) {
        // A bare command only needs a permission when the plugin is set to require one. The
        // reload, reset, mode, info and management actions below check theirs unconditionally.
        if (args.length == 0) {
            if (BotPunisher.INSTANCE.requiresPermission()
                    && !sender.accepts(reportPermission(intSlotEk, longSlotEl ^ longSlotEm))) {
                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                Object[] params = new Object[intSlotEn];
                params[intSlotEo] = reportPermissionHint(intSlotEp, longSlotEq ^ longSlotEr);
                sender.write(template.format(params));
                return;
            }

            sendReport(sender, alias);
            return;
        }

        // Lowercasing with a fixed locale keeps the hash and equality checks independent of the
        // server's default locale. Under some locales, such as Turkish, the letter i would
        // lowercase differently.
        String action = args[intSlotEs].toLowerCase(Locale.ENGLISH);
        // This starting value is kept when no name matches, and the second switch decides what
        // that leads to.
        int choice = AntiBotMainCommand.intSlotEt;
        // match the subcommand name by its hash first, then by equality
        switch (action.hashCode()) {
            // The equality check is still needed inside each case because different strings can
            // share a hashCode. A hash hit with different text leaves choice unchanged.
            case -1653850041:
                if (action.equals(aliasHashMinus1653850041(intSlotFv & intSlotFw, longSlotFx))) {
                    choice = intSlotFy;
                }
                break;
            case -1039689911:
                if (action.equals(aliasHashMinus1039689911(intSlotFo, longSlotFp))) {
                    choice = intSlotFq;
                }
                break;
            case -934641255:
                if (action.equals(aliasHashMinus934641255(intSlotEy, longSlotEz ^ longSlotFa))) {
                    choice = intSlotFb;
                }
                break;
            case -838362136:
                if (action.equals(aliasHashMinus838362136(intSlotGk, longSlotGl ^ longSlotGm))) {
                    choice = intSlotGn;
                }
                break;
            case 100:
                if (action.equals(aliasHash100(intSlotGs, longSlotGt ^ longSlotGu))) {
                    choice = intSlotGv;
                }
                break;
            case 114:
                if (action.equals(aliasHash114(intSlotFc, longSlotFd ^ longSlotFe))) {
                    choice = intSlotFf;
                }
                break;
            case 3367:
                if (action.equals(aliasHash3367(intSlotGh, longSlotGi))) {
                    choice = intSlotGj;
                }
                break;
            case 3642:
                if (action.equals(aliasHash3642(intSlotEu & intSlotEv, longSlotEw))) {
                    choice = intSlotEx;
                }
                break;
            case 104477:
                if (action.equals(aliasHash104477(intSlotGd & intSlotGe, longSlotGf))) {
                    choice = intSlotGg;
                }
                break;
            case 3254426:
                if (action.equals(aliasHash3254426(intSlotFz, longSlotGa ^ longSlotGb))) {
                    choice = intSlotGc;
                }
                break;
            case 95458899:
                if (action.equals(aliasHash95458899(intSlotGo, longSlotGp ^ longSlotGq))) {
                    choice = intSlotGr;
                }
                break;
            case 111426262:
                if (action.equals(aliasHash111426262(intSlotFr, longSlotFs ^ longSlotFt))) {
                    choice = intSlotFu;
                }
                break;
            case 351107458:
                if (action.equals(aliasHash351107458(intSlotFg, longSlotFh ^ longSlotFi))) {
                    choice = intSlotFj;
                }
                break;
            case 1272354024:
                if (action.equals(aliasHash1272354024(intSlotFk & intSlotFl, longSlotFm))) {
                    choice = intSlotFn;
                }
                break;
            default:
                break;
        }

        // Several choice values share one branch, so more than one typed name reaches the same
        // action.
        switch (choice) {
            case 0:
            case 1:
            case 2:
                if (!sender.accepts(reloadPermission(intSlotGw & intSlotGx, longSlotGy))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotGz];
                    params[intSlotHa] = reloadPermissionHint(intSlotHb & intSlotHc, longSlotHd);
                    sender.write(template.format(params));
                    return;
                }

                // A false return means the reload did not succeed. The sender then gets the
                // failure text instead of the reloaded message.
                if (!BotPunisher.reload(context, intSlotHe != 0)) {
                    sender.write(reloadFailedMessage(intSlotHf, longSlotHg));
                    return;
                }

                sender.write(MessageTemplates.RELOADED.format(new Object[intSlotHh]));
                return;
            case 3:
            case 4:
            case 5:
                if (BotPunisher.INSTANCE.requiresPermission()
                        && !sender.accepts(alertTogglePermission(intSlotHi, longSlotHj ^ longSlotHk))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotHl];
                    params[intSlotHm] = alertTogglePermissionHint(intSlotHn, longSlotHo ^ longSlotHp);
                    sender.write(template.format(params));
                    return;
                }

                // Only player senders can toggle. Any other sender passes the permission check and
                // gets no reply at all.
                if (sender instanceof PlayerSender) {
                    PlayerSender p = (PlayerSender) sender;
                    MessageBroadcaster cs = context.getConfigStore();
                    // The set acts as an on/off toggle: a player already in it is removed and told
                    // so.
                    if (cs.contains(p)) {
                        cs.remove(p);
                        p.sendNotice(alertsDisabledMessage(intSlotHq & intSlotHr, longSlotHs));
                        return;
                    }
                    // Adding the player sends no confirmation from here; only the removal path
                    // writes a notice.
                    cs.add(p);
                }
                return;
            case 6: {
                if (!sender.accepts(resetPermission(intSlotHt, longSlotHu ^ longSlotHv))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotHw];
                    params[intSlotHx] = resetPermissionHint(intSlotHy, longSlotHz ^ longSlotIa);
                    sender.write(template.format(params));
                    return;
                }

                // The usage line is the lowercased alias, then the separator, then the action as
                // typed (already lowercased), then the argument hint.
                if (args.length != intSlotIb) {
                    MessageTemplates template = MessageTemplates.USAGE;
                    Object[] params = new Object[intSlotIc];
                    params[intSlotId] = alias.toLowerCase(Locale.ENGLISH) + resetUsageSeparator(intSlotIe, longSlotIf)
                            + action + resetUsageArguments(intSlotIg, longSlotIh ^ longSlotIi);
                    sender.write(template.format(params));
                    return;
                }

                ConnectionCache cc = this.context.getCaptchaCache();
                String target = args[intSlotIj];
                // Checked before getOrCreateSession so that an unknown name gets the not-found
                // message instead of going on to that call.
                if (!cc.hasSession(target)) {
                    sender.write(MessageTemplates.SESSION_NOT_FOUND.format(new Object[intSlotIk]));
                    return;
                }

                // Order of the reset: return the session to its initial step, drop its listener,
                // then stop the scheduler tracking the name. The session itself stays in the
                // cache.
                ClientSession2 session = cc.getOrCreateSession(target);
                session.setState(DesStringDecoder.INITIAL);
                session.clearListener();
                this.context.getScheduler().untrack(target);

                // Each confirmation exists in two texts, picked by the language flag at send time.
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? resetDoneAlternate(intSlotIl, longSlotIm ^ longSlotIn)
                        : resetDoneDefault(intSlotIo, longSlotIp ^ longSlotIq));
                return;
            }
            case 7: {
                if (!sender.accepts(primaryModePermission(intSlotIr, longSlotIs ^ longSlotIt))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotIu];
                    params[intSlotIv] = primaryModePermissionHint(intSlotIw & intSlotIx, longSlotIy);
                    sender.write(template.format(params));
                    return;
                }

                BungeeContext ctx = this.context.getStatistics();
                // The same command both enables and disables this mode. Disabling sets the mode to
                // NONE, not back to any earlier value.
                if (ctx.getMode() == ChannelType.PRIMARY) {
                    // turn off
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? primaryModeOffAlternate(intSlotIz & intSlotJa, longSlotJb)
                            : primaryModeOffDefault(intSlotJc, longSlotJd));
                    ctx.setMode(ChannelType.NONE);
                    return;
                }

                // An active attack only blocks turning the mode on. Turning it off above is always
                // allowed.
                if (JoinGuard.isAttackActive()) {
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? attackActiveAlternate(intSlotJe, longSlotJf)
                            : attackActiveDefault(intSlotJg, longSlotJh ^ longSlotJi));
                    return;
                }

                // turn on
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? primaryModeOnAlternate(intSlotJj, longSlotJk ^ longSlotJl)
                        : primaryModeOnDefault(intSlotJm & intSlotJn, longSlotJo));
                // The confirmation is written before the mode changes, so the message goes out
                // even if setMode throws.
                ctx.setMode(ChannelType.PRIMARY);
                return;
            }
            case 8: {
                if (!sender.accepts(secondaryModePermission(intSlotJp, longSlotJq ^ longSlotJr))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotJs];
                    params[intSlotJt] = secondaryModePermissionHint(intSlotJu, longSlotJv ^ longSlotJw);
                    sender.write(template.format(params));
                    return;
                }

                BungeeContext ctx = this.context.getStatistics();
                // Unlike the primary mode, this one can be switched on while an attack is active.
                if (ctx.getMode() == ChannelType.SECONDARY) {
                    // turn off
                    sender.write(MessageTemplates.isAlternateLanguage()
                            ? secondaryModeOffAlternate(intSlotJx & intSlotJy, longSlotJz)
                            : secondaryModeOffDefault(intSlotKa, longSlotKb));
                    ctx.setMode(ChannelType.NONE);
                    return;
                }

                // turn on
                sender.write(MessageTemplates.isAlternateLanguage()
                        ? secondaryModeOnAlternate(intSlotKc & intSlotKd, longSlotKe)
                        : secondaryModeOnDefault(intSlotKf, longSlotKg));
                ctx.setMode(ChannelType.SECONDARY);
                return;
            }
            case 9:
            case 10: {
                // Both choice values share this branch. The only difference is the extra dump
                // printed when the typed action equals the verbose alias below.
                if (!sender.accepts(infoPermission(intSlotKk, longSlotKl ^ longSlotKm))) {
                    MessageTemplates template = MessageTemplates.NO_PERMISSION;
                    Object[] params = new Object[intSlotKn];
                    params[intSlotKo] = infoPermissionHint(intSlotKp, longSlotKq);
                    sender.write(template.format(params));
                    return;
                }

                if (args.length != intSlotKr) {
                    MessageTemplates template = MessageTemplates.USAGE;
                    Object[] params = new Object[intSlotKs];
                    params[intSlotKt] = alias.toLowerCase(Locale.ENGLISH) + infoUsageSeparator(intSlotKu, longSlotKv)
                            + action + infoUsageArguments(intSlotKw, longSlotKx ^ longSlotKy);
                    sender.write(template.format(params));
                    return;
                }

                ConnectionCache cc = this.context.getCaptchaCache();
                String target = args[intSlotKz];
                if (!cc.hasSession(target)) {
                    sender.write(MessageTemplates.SESSION_NOT_FOUND.format(new Object[intSlotLa]));
                    return;
                }

                ClientSession2 session = cc.getOrCreateSession(target);
                sender.write(infoHeader(intSlotLb & intSlotLc, longSlotLd));
                sender.write(infoTargetLabel(intSlotLe, longSlotLf) + target);
                sender.write(infoLineAfterTarget(intSlotLg, longSlotLh));
                sender.write(infoStateLabel(intSlotLi & intSlotLj, longSlotLk) + session.getState()
                        + infoStateSuffix(intSlotLl, longSlotLm ^ longSlotLn));

                // A null name and an empty name print different placeholders. A present name is
                // shown upper-cased with a fixed locale.
                String owner = session.getName();
                sender.write(infoNameLabel(intSlotLo, longSlotLp ^ longSlotLq) + (owner == null
                        ? infoNameMissing(intSlotLr, longSlotLs ^ longSlotLt)
                        : owner.isEmpty() ? infoNameEmpty(intSlotLu, longSlotLv) : owner.toUpperCase(Locale.ENGLISH))
                        + infoNameSuffix(intSlotLw & intSlotLx, longSlotLy));
                sender.write(infoLineAfterName(intSlotLz, longSlotMa));
                sender.write(infoTrackedLabel(intSlotMb, longSlotMc ^ longSlotMd)
                        + (context.getScheduler().isTracked(target)
                        ? infoTrackedYes(intSlotMe & intSlotMf, longSlotMg)
                        : infoTrackedNo(intSlotMh & intSlotMi, longSlotMj))
                        + infoTrackedSuffix(intSlotMk, longSlotMl ^ longSlotMm));
                sender.write(infoFlaggedLabel(intSlotMn, longSlotMo)
                        + (session.isFlagged() ? infoFlaggedYes(intSlotMp & intSlotMq, longSlotMr)
                        : infoFlaggedNo(intSlotMs, longSlotMt))
                        + infoFlaggedSuffix(intSlotMu, longSlotMv ^ longSlotMw));
                sender.write(infoLineAfterFlagged(intSlotMx, longSlotMy ^ longSlotMz));
                String label = session.getLabel();
                sender.write(infoLabelPrefix(intSlotNa, longSlotNb ^ longSlotNc)
                        + (label == null ? infoLabelMissing(intSlotNd & intSlotNe, longSlotNf) : label)
                        + infoLabelSuffix(intSlotNg, longSlotNh ^ longSlotNi));
                // The listener is read only when the session counts as expired at the current
                // time, so its listener name is printed only in that state.
                if (session.isExpired(System.currentTimeMillis())) {
                    sender.write(infoListenerLabel(intSlotNj, longSlotNk) + session.getListener().getName()
                            + infoListenerSuffix(intSlotNl, longSlotNm ^ longSlotNn));
                }

                // The verbose form appends the session itself, turned into text by string
                // concatenation.
                if (action.equals(verboseInfoAlias(intSlotNo & intSlotNp, longSlotNq))) {
                    sender.write(infoDumpHeader(intSlotNr, longSlotNs ^ longSlotNt));
                    sender.write(infoDumpLabel(intSlotNu, longSlotNv) + session);
                }

                sender.write(infoFooter(intSlotNw, longSlotNx ^ longSlotNy));
                return;
            }
            case 11: {
                // Elapsed time from the recorded start time up to now. This action has no
                // permission check.
                String diff = PacketFactory.formatDurationDefault(System.currentTimeMillis(), context.getStartTime());
                sender.write(uptimeLabel(intSlotNz, longSlotOa ^ longSlotOb) + diff);
                return;
            }
            case 12:
            case 13:
                // With too few arguments, or an unmatched second name, control reaches the break
                // below and ends in the unknown-subcommand message.
                if (args.length >= intSlotOc) {
                    String subArg = args[intSlotOd].toLowerCase(Locale.ENGLISH);
                    // Kept when no second-level name matches; the same hash-then-equality rule as
                    // the first switch applies.
                    int subChoice = AntiBotMainCommand.intSlotOe;
                    // match the second-level subcommand name by its hash first, then by equality
                    switch (subArg.hashCode()) {
                        case -1954367394:
                            if (subArg.equals(subAliasHashMinus1954367394(intSlotOf & intSlotOg, longSlotOh))) {
                                subChoice = intSlotOi;
                            }
                            break;
                        case 3292:
                            if (subArg.equals(subAliasHash3292(intSlotOn, longSlotOo ^ longSlotOp))) {
                                subChoice = intSlotOq;
                            }
                            break;
                        case 3092207:
                            if (subArg.equals(subAliasHash3092207(intSlotOu, longSlotOv ^ longSlotOw))) {
                                subChoice = intSlotOx;
                            }
                            break;
                        case 3237038:
                            if (subArg.equals(subAliasHash3237038(intSlotOj, longSlotOk ^ longSlotOl))) {
                                subChoice = intSlotOm;
                            }
                            break;
                        case 94746189:
                            if (subArg.equals(subAliasHash94746189(intSlotOr, AntiBotMainCommand.longSlotOs))) {
                                subChoice = intSlotOt;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (subChoice) {
                        case 0: {
                            // There may be no recorded connection yet. That case gets its own
                            // message instead of a null dereference.
                            ConnectionInfo last = this.context.getStatistics().getLastConnection();
                            if (last == null) {
                                sender.write(noLastConnectionMessage(intSlotOy, longSlotOz));
                                return;
                            }

                            String name = last.getTag().getDisplayName();
                            // Both size values are formatted with the current language flag, so
                            // units follow the chosen language.
                            String token = StringDecoder7.formatSize(last.getToken(), MessageTemplates.isAlternateLanguage());
                            String nonce = StringDecoder7.formatSize(last.getNonce(), MessageTemplates.isAlternateLanguage());
                            String timestamp = TextConstants.formatLong(last.getTimestamp());
                            String algorithm = ValueFormatter.formatValue(last.getAlgorithm());

                            MessageTemplates template = MessageTemplates.LAST_CONNECTION;
                            Object[] params = new Object[intSlotPa];
                            params[intSlotPb] = name;
                            params[intSlotPc] = token;
                            params[intSlotPd] = nonce;
                            params[intSlotPe] = timestamp;
                            params[intSlotPf] = algorithm;
                            // The template can span several lines, and each line is written as a
                            // separate message.
                            template.formatLines(params).forEach(sender::write);
                            return;
                        }
                        case 1: {
                            ConnectionCache cc = this.context.getCaptchaCache();
                            // The status view has no permission check, unlike the garbage
                            // collection, clear and remove actions beside it.
                            sender.write(statusHeader(intSlotPg, longSlotPh ^ longSlotPi));
                            sender.write(statusModeLabel(intSlotPj, longSlotPk)
                                    + this.context.getStatistics().getMode().getDisplayName());
                            sender.write(statusSessionsLabel(intSlotPl & intSlotPm, longSlotPn)
                                    + TextConstants.formatLong(cc.sessionCount()));
                            sender.write(statusFilterLabel(intSlotPo, longSlotPp ^ longSlotPq)
                                    + this.context.getFilter().getSummary());
                            sender.write(statusFooter(intSlotPr, longSlotPs ^ longSlotPt));
                            return;
                        }
                        case 2:
                            if (!sender.accepts(gcPermission(intSlotPu, longSlotPv))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotPw];
                                params[intSlotPx] = gcPermissionHint(intSlotPy, longSlotPz ^ longSlotQa);
                                sender.write(template.format(params));
                                return;
                            }

                            sender.write(gcStartMessage(intSlotQb, longSlotQc));
                            // This runs on the calling thread between the two messages. The JVM
                            // may treat the request as a hint, so the second message does not
                            // prove memory was freed.
                            Runtime.getRuntime().gc();
                            sender.write(gcDoneMessage(intSlotQd, longSlotQe));
                            return;
                        case 3:
                            if (!sender.accepts(clearPermission(intSlotQf, longSlotQg ^ longSlotQh))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotQi];
                                params[intSlotQj] = clearPermissionHint(intSlotQk & intSlotQl, longSlotQm);
                                sender.write(template.format(params));
                                return;
                            }

                            // Every cached session is removed at once, with no confirmation step.
                            this.context.getCaptchaCache().clearSessions();
                            sender.write(clearDoneMessage(intSlotQn & intSlotQo, longSlotQp));
                            return;
                        case 4: {
                            if (!sender.accepts(removePermission(intSlotQq & intSlotQr, longSlotQs))) {
                                MessageTemplates template = MessageTemplates.NO_PERMISSION;
                                Object[] params = new Object[intSlotQt];
                                params[intSlotQu] = removePermissionHint(intSlotQv & intSlotQw, longSlotQx);
                                sender.write(template.format(params));
                                return;
                            }

                            if (args.length != intSlotQy) {
                                MessageTemplates template = MessageTemplates.USAGE;
                                Object[] params = new Object[intSlotQz];
                                params[intSlotRa] = alias.toLowerCase(Locale.ENGLISH) + removeUsageSeparator(intSlotRb, longSlotRc)
                                        + action + removeUsageMiddle(intSlotRd, longSlotRe)
                                        + subArg + removeUsageArguments(intSlotRf, longSlotRg ^ longSlotRh);
                                sender.write(template.format(params));
                                return;
                            }

                            String target = args[intSlotRi];
                            // Nothing checks that the session exists first. The done message is
                            // sent whether or not anything was removed.
                            this.context.getCaptchaCache().removeSession(target);
                            sender.write(removeDonePrefix(intSlotRj & intSlotRk, longSlotRl) + target
                                    + removeDoneSuffix(intSlotRm, longSlotRn ^ longSlotRo));
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reaching here from the management branch falls through to the unknown-subcommand
                // message below.
                break;
            default:
                break;
        }

        // Sent for unmatched names, unmatched second-level names and too-short management
        // commands. Every handled action returns before this line.
        sender.write(unknownSubcommandMessage(intSlotRp, longSlotRq));
    }


    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotMainCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 67, 65), AntiBotMainCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Decoder10.decode("",
                    (byte) 67, 69) + name + Decoder15.decode("", (byte) 67, 67)
                    + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given slot once (DES, key derived from the seed) and caches it.
    private static String decodeEntry(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2dL ^ 0x7ce431f95e3f1fb5L;
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.decode("",
                        (byte) 109, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings12[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    public AntiBotMainCommand() {
        super(stringSite149(nameIndex, nameKey));
        enableAsync();
        String[] aliases = new String[aliasCount];
        aliases[firstAliasSlot] = stringSite150(firstAliasIndex, firstAliasKey ^ firstAliasMask);
        aliases[secondAliasSlot] = stringSite151(secondAliasIndex, secondAliasKey);
        addAliases(aliases);
        setPermission(stringSite152(usageIndex & usageMask, usageKey));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site links its call site once through the bootstrap handle and caches it (or the linkage error).
    private static String firstEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotMainCommand.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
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

    private static String secondEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String thirdEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String fourthEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String fifthEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String sixthEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String seventhEntry(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite7(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite8(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite9(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite10(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite11(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite12(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite13(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite14(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite15(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite16(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite17(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite18(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite19(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite20(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decodeSite21(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }


    /**
     * Each resolveEntry method links its call site on first use and caches it in slot index + 1,
     * so this method uses slot 125. The name passed to the bootstrap differs per method. If
     * linking fails, the LinkageError is cached in place of the site. Every later call then
     * rethrows that same error and never retries.
     */
    private static String subAliasHash3092207(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(125);
        if (cell == null) {
            try {
                // The lookup carries AntiBotMainCommand's access, so the bootstrap resolves members as
                // this class would.
                cell = CallSiteCell.keep(125, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f6a", siteType()), null);
            } catch (LinkageError e) {
                // Only LinkageError is cached. Any other throwable from linking propagates and
                // leaves the slot empty for the next call to try again.
                cell = CallSiteCell.keep(125, null, e);
            }
        }
        try {
            // invokeExact needs the call type to match the target exactly: (int, long) returning
            // String, taken from the argument types and the String cast. Changing either one makes
            // this throw WrongMethodTypeException, even though linking succeeded.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // pass never returns normally. The throw only satisfies the compiler, so checked
            // exceptions from the target reach the caller unwrapped.
            throw CallSiteCell.pass(t);
        }
    }

    private static String subAliasHash3237038(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(126);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(126, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f70", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(126, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String subAliasHash94746189(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(127);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(127, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f67", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(127, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String noLastConnectionMessage(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(128);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(128, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f6d", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(128, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String statusHeader(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(129);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(129, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f73", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(129, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String statusModeLabel(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(130);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(130, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f76", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(130, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String statusSessionsLabel(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(131);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(131, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f79", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(131, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String statusFilterLabel(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(132);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(132, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7c", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(132, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String statusFooter(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(133);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(133, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7f", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(133, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String gcPermission(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(134);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(134, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f82", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(134, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String gcPermissionHint(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(135);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(135, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f85", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(135, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String gcStartMessage(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(136);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(136, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f88", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(136, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String gcDoneMessage(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(137);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(137, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8b", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(137, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String clearPermission(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(138);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(138, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8e", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(138, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String clearPermissionHint(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(139);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(139, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f91", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(139, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String clearDoneMessage(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(140);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(140, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f94", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(140, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removePermission(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(141);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(141, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f97", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(141, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removePermissionHint(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(142);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(142, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9a", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(142, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removeUsageSeparator(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(143);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(143, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9d", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(143, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removeUsageMiddle(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(144);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(144, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa0", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(144, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removeUsageArguments(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(145);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(145, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa3", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(145, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removeDonePrefix(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(146);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(146, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa6", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(146, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String removeDoneSuffix(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(147);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(147, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa9", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(147, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String unknownSubcommandMessage(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(148);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(148, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fac", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(148, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry148(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(149);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(149, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3faf", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(149, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite149(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(150);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(150, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(150, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite150(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(151);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(151, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(151, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite151(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(152);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(152, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(152, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 153, the last index the cells array holds.
     */
    private static String stringSite152(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(153);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(153, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(153, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // Caches each linked call site, or the linkage error it failed with, once per slot.
    private static final class CallSiteCell {
        /**
         * Holds slots 0 to 153. The highest slot used is 153, so a new slot above that needs a
         * larger array or get and compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(154);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is expected to be non-null, as keep is called either with
         * a site and null or with null and an error.
         */
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result wins when several threads link the same slot.
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // Two threads can both run the bootstrap for the same slot. Only the first result
            // stored survives, and the loser's call site or error is dropped.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            // Reading back rather than returning the new cell makes every thread use the winner's
            // result, which may be a cached error even if this thread linked successfully.
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, the same instance each time, so its stack trace
         * is from the first failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This and the WrongMethodTypeException below are not Errors, so the Throwable
                    // handler wraps them in BootstrapMethodError. Callers therefore see a
                    // LinkageError, which they cache.
                    throw new ClassCastException();
                }
                // arguments[2] is the method type given as the third bootstrap argument, after the
                // lookup and the name. A site whose target has any other type is rejected here
                // rather than at the first invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and have at least two parameters. The
                // BootstrapMethodError thrown here is an Error, so it passes through unwrapped.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of type arguments[2] converts the bootstrap result to that
                // class with invoke's conversions. A result that cannot be converted throws
                // ClassCastException, which ends up wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. If the cause is already a
         * LinkageError it is returned as is, without a new wrapper.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any ReflectiveOperationException
            // not matched below. For example, ClassNotFoundException or InstantiationException
            // keep this type.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself, so the reflective exception type is not lost when it had no cause.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }



    static void initStrings() {
        try {

            key = -7071734404399347070L;
            long keyL = key ^ 0x7ce431f95e3f1fb5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the mixed seed over the 8 key bytes, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyL >>> 56);

            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (keyL << k * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            int count = 1;

            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings12[0] = StringVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[1] = TextPool.unscramble("", (byte) 49, 67);
                        encodedStrings12[2] = CipherTexts.decode("", (byte) 49, 65);
                        encodedStrings12[3] = StringArchive.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[4] = MessageStore.unmask("", (byte) 49, 70);
                        encodedStrings12[5] = TextRegistry.decrypt("", (byte) 49, 66);
                        encodedStrings12[6] = StringBank.resolve("", (byte) 49, 69);
                        encodedStrings12[7] = LabelStore.decode("", (byte) 49, 65);
                        encodedStrings12[8] = PhraseTable.decrypt("", (byte) 49, 66);
                        encodedStrings12[9] = StringCatalog.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[10] = StringArchive.decode("", (byte) 49, 65);
                        encodedStrings12[11] = TextCache.decode("", (byte) 49, 65);
                        encodedStrings12[12] = StringCatalog.resolve("", (byte) 49, 69);
                        encodedStrings12[13] = StringReservoir.decode("", (byte) 49, 65);
                        encodedStrings12[14] = MessagePool.decrypt("", (byte) 49, 66);
                        encodedStrings12[15] = TextBank.decrypt("", (byte) 49, 66);
                        encodedStrings12[16] = StringDepot.unmask("", (byte) 49, 70);
                        encodedStrings12[17] = LabelStore.resolve("", (byte) 49, 69);
                        encodedStrings12[18] = StringDepot.decrypt("", (byte) 49, 66);
                        encodedStrings12[19] = PhraseStore.resolve("", (byte) 49, 69);
                        encodedStrings12[20] = TextArchive.decode("", (byte) 49, 65);
                        encodedStrings12[21] = StringLedger.resolve("", (byte) 49, 69);
                        encodedStrings12[22] = MessageVault.decode("", (byte) 49, 65);
                        encodedStrings12[23] = PhraseTable.decrypt("", (byte) 49, 66);
                        encodedStrings12[24] = PhraseStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[25] = StringArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[26] = PhraseStore.decode("", (byte) 49, 65);
                        encodedStrings12[27] = PhraseTable.unscramble("", (byte) 49, 67);
                        encodedStrings12[28] = TextDepot.resolve("", (byte) 49, 69);
                        encodedStrings12[29] = StringRepository.unmask("", (byte) 49, 70);
                        encodedStrings12[30] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[31] = TextRegistry.decode("", (byte) 49, 65);
                        encodedStrings12[32] = MessagePool.unmask("", (byte) 49, 70);
                        encodedStrings12[33] = TextCatalog.decode("", (byte) 49, 65);
                        encodedStrings12[34] = PhraseTable.decode("", (byte) 49, 65);
                        encodedStrings12[35] = TextCatalog.decrypt("", (byte) 49, 66);
                        encodedStrings12[36] = StringArchive.unscramble("", (byte) 49, 67);
                        encodedStrings12[37] = MessagePool.decode("", (byte) 49, 65);
                        encodedStrings12[38] = StringDepot.decode("", (byte) 49, 65);
                        encodedStrings12[39] = StringArchive.decrypt("", (byte) 49, 66);
                        encodedStrings12[40] = StringLedger.unmask("", (byte) 49, 70);
                        encodedStrings12[41] = PhraseTable.unmask("", (byte) 49, 70);
                        encodedStrings12[42] = MessageBank.unmask("", (byte) 49, 70);
                        encodedStrings12[43] = CipherTexts.unmask("", (byte) 49, 70);
                        encodedStrings12[44] = StringRepository.decrypt("", (byte) 49, 66);
                        encodedStrings12[45] = PhraseStore.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[46] = LabelStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[47] = StringLedger.decode("", (byte) 49, 65);
                        encodedStrings12[48] = PhraseTable.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[49] = TextPool.resolve("", (byte) 49, 69);
                        encodedStrings12[50] = StringBank.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[51] = TextDepot.decode("", (byte) 49, 65);
                        encodedStrings12[52] = StringVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[53] = StringCabinet.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[54] = TextCatalog.resolve("", (byte) 49, 69);
                        encodedStrings12[55] = MessageVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[56] = TextArchive.decrypt("", (byte) 49, 66);
                        encodedStrings12[57] = TextPool.decode("", (byte) 49, 65);
                        encodedStrings12[58] = TextLedger.decode("", (byte) 49, 65);
                        encodedStrings12[59] = MessageStore.decode("", (byte) 49, 65);
                        encodedStrings12[60] = TextCache.decode("", (byte) 49, 65);
                        encodedStrings12[61] = StringCabinet.unscramble("", (byte) 49, 67);
                        encodedStrings12[62] = StringReservoir.unmask("", (byte) 49, 70);
                        encodedStrings12[63] = PhraseVault.unmask("", (byte) 49, 70);
                        encodedStrings12[64] = TextLedger.unmask("", (byte) 49, 70);
                        encodedStrings12[65] = TextCache.decrypt("", (byte) 49, 66);
                        encodedStrings12[66] = MessageArchive.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[67] = LabelStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[68] = TextCatalog.unmask("", (byte) 49, 70);
                        encodedStrings12[69] = StringLedger.decode("", (byte) 49, 65);
                        encodedStrings12[70] = CipherTexts.unscramble("", (byte) 49, 67);
                        encodedStrings12[71] = StringCatalog.decrypt("", (byte) 49, 66);
                        encodedStrings12[72] = StringArchive.decode("", (byte) 49, 65);
                        encodedStrings12[73] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[74] = StringShelf.decode("", (byte) 49, 65);
                        encodedStrings12[75] = StringLedger.unmask("", (byte) 49, 70);
                        encodedStrings12[76] = PhrasePool.unmask("", (byte) 49, 70);
                        encodedStrings12[77] = MessageVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[78] = TextRegistry.unscramble("", (byte) 49, 67);
                        encodedStrings12[79] = TextDepot.unmask("", (byte) 49, 70);
                        encodedStrings12[80] = MessageArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[81] = PhraseVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[82] = TextBank.decrypt("", (byte) 49, 66);
                        encodedStrings12[83] = PhrasePool.unmask("", (byte) 49, 70);
                        encodedStrings12[84] = StringCatalog.unmask("", (byte) 49, 70);
                        encodedStrings12[85] = StringDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[86] = StringVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[87] = StringReservoir.decode("", (byte) 49, 65);
                        encodedStrings12[88] = TextStash.unscramble("", (byte) 49, 67);
                        encodedStrings12[89] = StringVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[90] = StringArchive.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[91] = TextRegistry.unscramble("", (byte) 49, 67);
                        encodedStrings12[92] = StringRepository.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[93] = PhraseStore.unscramble("", (byte) 49, 67);
                        encodedStrings12[94] = StringDepot.decode("", (byte) 49, 65);
                        encodedStrings12[95] = TextStash.decode("", (byte) 49, 65);
                        encodedStrings12[96] = StringDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[97] = StringLedger.decrypt("", (byte) 49, 66);
                        encodedStrings12[98] = TextBank.decrypt("", (byte) 49, 66);
                        encodedStrings12[99] = StringArchive.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[100] = StringRepository.unscramble("", (byte) 49, 67);
                        encodedStrings12[101] = TextBank.unmask("", (byte) 49, 70);
                        encodedStrings12[102] = CipherTexts.resolve("", (byte) 49, 69);
                        encodedStrings12[103] = PhraseStore.unscramble("", (byte) 49, 67);
                        encodedStrings12[104] = StringBank.unmask("", (byte) 49, 70);
                        encodedStrings12[105] = PhraseVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[106] = StringShelf.unmask("", (byte) 49, 70);
                        encodedStrings12[107] = PhraseStore.decode("", (byte) 49, 65);
                        encodedStrings12[108] = StringVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[109] = StringBank.unmask("", (byte) 49, 70);
                        encodedStrings12[110] = StringCatalog.unmask("", (byte) 49, 70);
                        encodedStrings12[111] = PhraseTable.decode("", (byte) 49, 65);
                        encodedStrings12[112] = StringRepository.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[113] = LabelStore.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[114] = StringLedger.decrypt("", (byte) 49, 66);
                        encodedStrings12[115] = TextBank.resolve("", (byte) 49, 69);
                        encodedStrings12[116] = PhraseVault.resolve("", (byte) 49, 69);
                        encodedStrings12[117] = TextCatalog.decode("", (byte) 49, 65);
                        encodedStrings12[118] = MessageArchive.unscramble("", (byte) 49, 67);
                        encodedStrings12[119] = StringCatalog.unscramble("", (byte) 49, 67);
                        encodedStrings12[120] = StringArchive.decode("", (byte) 49, 65);
                        encodedStrings12[121] = TextStash.unmask("", (byte) 49, 70);
                        encodedStrings12[122] = PhrasePool.unmask("", (byte) 49, 70);
                        encodedStrings12[123] = StringReservoir.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[124] = TextCache.unscramble("", (byte) 49, 67);
                        encodedStrings12[125] = TextDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[126] = LabelStore.unmask("", (byte) 49, 70);
                        encodedStrings12[127] = MessagePool.resolve("", (byte) 49, 69);
                        encodedStrings12[128] = StringDepot.resolve("", (byte) 49, 69);
                        encodedStrings12[129] = TextBank.unscramble("", (byte) 49, 67);
                        encodedStrings12[130] = StringRepository.unscramble("", (byte) 49, 67);
                        encodedStrings12[131] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[132] = TextLedger.decode("", (byte) 49, 65);
                        encodedStrings12[133] = TextPool.unscramble("", (byte) 49, 67);
                        encodedStrings12[134] = MessageVault.resolve("", (byte) 49, 69);
                        encodedStrings12[135] = TextRegistry.unmask("", (byte) 49, 70);
                        encodedStrings12[136] = StringDepot.decrypt("", (byte) 49, 66);
                        encodedStrings12[137] = TextCache.resolve("", (byte) 49, 69);
                        encodedStrings12[138] = TextDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[139] = TextPool.unscramble("", (byte) 49, 67);
                        encodedStrings12[140] = MessageArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[141] = TextLedger.decode("", (byte) 49, 65);
                        encodedStrings12[142] = TextStash.decrypt("", (byte) 49, 66);
                        encodedStrings12[143] = PhraseVault.unmask("", (byte) 49, 70);
                        encodedStrings12[144] = PhraseTable.unmask("", (byte) 49, 70);
                        encodedStrings12[145] = TextCache.resolve("", (byte) 49, 69);
                        encodedStrings12[146] = TextLedger.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[147] = StringVault.decode("", (byte) 49, 65);
                        encodedStrings12[148] = LabelStore.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[149] = LabelStore.decode("", (byte) 49, 65);
                        encodedStrings12[150] = MessagePool.unscramble("", (byte) 49, 67);
                        encodedStrings12[151] = StringArchive.decode("", (byte) 49, 65);
                        encodedStrings12[152] = MessageArchive.resolve("", (byte) 49, 69);
                        break;
                    case 1:
                        encodedStrings12[0] = PhraseStore.resolve("", (byte) 49, 69);
                        encodedStrings12[1] = TextCache.decrypt("", (byte) 49, 66);
                        encodedStrings12[2] = StringVault.decode("", (byte) 49, 65);
                        encodedStrings12[3] = TextCatalog.unscramble("", (byte) 49, 67);
                        encodedStrings12[4] = StringCabinet.unscramble("", (byte) 49, 67);
                        encodedStrings12[5] = StringCabinet.decode("", (byte) 49, 65);
                        encodedStrings12[6] = StringCabinet.unmask("", (byte) 49, 70);
                        encodedStrings12[7] = TextDepot.decode("", (byte) 49, 65);
                        encodedStrings12[8] = TextCache.unmask("", (byte) 49, 70);
                        encodedStrings12[9] = PhrasePool.resolve("", (byte) 49, 69);
                        encodedStrings12[10] = StringCatalog.unmask("", (byte) 49, 70);
                        encodedStrings12[11] = StringRepository.unmask("", (byte) 49, 70);
                        encodedStrings12[12] = MessagePool.unmask("", (byte) 49, 70);
                        encodedStrings12[13] = PhrasePool.resolve("", (byte) 49, 69);
                        encodedStrings12[14] = StringDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[15] = StringDepot.resolve("", (byte) 49, 69);
                        encodedStrings12[16] = StringVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[17] = TextCatalog.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[18] = TextDepot.unmask("", (byte) 49, 70);
                        encodedStrings12[19] = MessageStore.unscramble("", (byte) 49, 67);
                        encodedStrings12[20] = LabelStore.resolve("", (byte) 49, 69);
                        encodedStrings12[21] = PhrasePool.unscramble("", (byte) 49, 67);
                        encodedStrings12[22] = StringShelf.unscramble("", (byte) 49, 67);
                        encodedStrings12[23] = TextRegistry.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[24] = MessagePool.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[25] = StringReservoir.decode("", (byte) 49, 65);
                        encodedStrings12[26] = StringLedger.decrypt("", (byte) 49, 66);
                        encodedStrings12[27] = MessageStore.resolve("", (byte) 49, 69);
                        encodedStrings12[28] = TextCache.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[29] = StringLedger.unscramble("", (byte) 49, 67);
                        encodedStrings12[30] = MessageStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[31] = StringBank.decrypt("", (byte) 49, 66);
                        encodedStrings12[32] = StringShelf.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[33] = LabelStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[34] = TextPool.unscramble("", (byte) 49, 67);
                        encodedStrings12[35] = StringReservoir.unscramble("", (byte) 49, 67);
                        encodedStrings12[36] = StringDepot.decode("", (byte) 49, 65);
                        encodedStrings12[37] = TextStash.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[38] = StringDepot.unmask("", (byte) 49, 70);
                        encodedStrings12[39] = TextPool.unscramble("", (byte) 49, 67);
                        encodedStrings12[40] = StringCatalog.decode("", (byte) 49, 65);
                        encodedStrings12[41] = PhraseVault.resolve("", (byte) 49, 69);
                        encodedStrings12[42] = StringRepository.unmask("", (byte) 49, 70);
                        encodedStrings12[43] = StringArchive.unscramble("", (byte) 49, 67);
                        encodedStrings12[44] = TextRegistry.unscramble("", (byte) 49, 67);
                        encodedStrings12[45] = TextPool.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[46] = TextPool.unmask("", (byte) 49, 70);
                        encodedStrings12[47] = MessageBank.unmask("", (byte) 49, 70);
                        encodedStrings12[48] = CipherTexts.unscramble("", (byte) 49, 67);
                        encodedStrings12[49] = StringCatalog.resolve("", (byte) 49, 69);
                        encodedStrings12[50] = TextCatalog.decrypt("", (byte) 49, 66);
                        encodedStrings12[51] = TextDepot.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[52] = LabelStore.decrypt("", (byte) 49, 66);
                        encodedStrings12[53] = StringVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[54] = PhraseStore.resolve("", (byte) 49, 69);
                        encodedStrings12[55] = StringCabinet.decrypt("", (byte) 49, 66);
                        encodedStrings12[56] = TextCatalog.resolve("", (byte) 49, 69);
                        encodedStrings12[57] = MessageBank.unscramble("", (byte) 49, 67);
                        encodedStrings12[58] = StringDepot.decode("", (byte) 49, 65);
                        encodedStrings12[59] = StringBank.unmask("", (byte) 49, 70);
                        encodedStrings12[60] = StringBank.unmask("", (byte) 49, 70);
                        encodedStrings12[61] = StringRepository.decrypt("", (byte) 49, 66);
                        encodedStrings12[62] = MessagePool.resolve("", (byte) 49, 69);
                        encodedStrings12[63] = TextPool.unmask("", (byte) 49, 70);
                        encodedStrings12[64] = TextBank.unscramble("", (byte) 49, 67);
                        encodedStrings12[65] = LabelStore.unscramble("", (byte) 49, 67);
                        encodedStrings12[66] = TextDepot.decrypt("", (byte) 49, 66);
                        encodedStrings12[67] = StringRepository.resolve("", (byte) 49, 69);
                        encodedStrings12[68] = StringBank.unmask("", (byte) 49, 70);
                        encodedStrings12[69] = StringShelf.resolve("", (byte) 49, 69);
                        encodedStrings12[70] = CipherTexts.unscramble("", (byte) 49, 67);
                        encodedStrings12[71] = StringRepository.unmask("", (byte) 49, 70);
                        encodedStrings12[72] = TextRegistry.unscramble("", (byte) 49, 67);
                        encodedStrings12[73] = PhraseTable.decrypt("", (byte) 49, 66);
                        encodedStrings12[74] = PhraseTable.decrypt("", (byte) 49, 66);
                        encodedStrings12[75] = TextRegistry.decode("", (byte) 49, 65);
                        encodedStrings12[76] = TextDepot.decode("", (byte) 49, 65);
                        encodedStrings12[77] = TextCatalog.unmask("", (byte) 49, 70);
                        encodedStrings12[78] = CipherTexts.unscramble("", (byte) 49, 67);
                        encodedStrings12[79] = PhraseVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[80] = PhraseVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[81] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[82] = StringVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[83] = PhraseTable.decode("", (byte) 49, 65);
                        encodedStrings12[84] = TextCache.unscramble("", (byte) 49, 67);
                        encodedStrings12[85] = StringVault.resolve("", (byte) 49, 69);
                        encodedStrings12[86] = StringCabinet.decrypt("", (byte) 49, 66);
                        encodedStrings12[87] = StringShelf.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[88] = StringDepot.resolve("", (byte) 49, 69);
                        encodedStrings12[89] = StringArchive.resolve("", (byte) 49, 69);
                        encodedStrings12[90] = TextCatalog.unscramble("", (byte) 49, 67);
                        encodedStrings12[91] = StringCabinet.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[92] = MessageVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[93] = TextPool.decrypt("", (byte) 49, 66);
                        encodedStrings12[94] = TextRegistry.resolve("", (byte) 49, 69);
                        encodedStrings12[95] = PhraseVault.resolve("", (byte) 49, 69);
                        encodedStrings12[96] = StringArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[97] = CipherTexts.decrypt("", (byte) 49, 66);
                        encodedStrings12[98] = MessageStore.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[99] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[100] = MessageArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[101] = TextPool.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[102] = MessageBank.unscramble("", (byte) 49, 67);
                        encodedStrings12[103] = LabelStore.unmask("", (byte) 49, 70);
                        encodedStrings12[104] = StringDepot.decode("", (byte) 49, 65);
                        encodedStrings12[105] = StringDepot.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[106] = TextRegistry.unscramble("", (byte) 49, 67);
                        encodedStrings12[107] = StringVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[108] = MessageArchive.unscramble("", (byte) 49, 67);
                        encodedStrings12[109] = LabelStore.unscramble("", (byte) 49, 67);
                        encodedStrings12[110] = PhraseVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[111] = StringRepository.decode("", (byte) 49, 65);
                        encodedStrings12[112] = TextCatalog.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[113] = TextPool.unmask("", (byte) 49, 70);
                        encodedStrings12[114] = StringRepository.resolve("", (byte) 49, 69);
                        encodedStrings12[115] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[116] = TextLedger.unmask("", (byte) 49, 70);
                        encodedStrings12[117] = StringArchive.unmask("", (byte) 49, 70);
                        encodedStrings12[118] = PhraseVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[119] = PhraseStore.unmask("", (byte) 49, 70);
                        encodedStrings12[120] = StringBank.decode("", (byte) 49, 65);
                        encodedStrings12[121] = PhraseVault.decrypt("", (byte) 49, 66);
                        encodedStrings12[122] = LabelStore.resolve("", (byte) 49, 69);
                        encodedStrings12[123] = MessageArchive.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[124] = StringDepot.decrypt("", (byte) 49, 66);
                        encodedStrings12[125] = StringBank.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[126] = MessageBank.unscramble("", (byte) 49, 67);
                        encodedStrings12[127] = StringReservoir.unscramble("", (byte) 49, 67);
                        encodedStrings12[128] = TextRegistry.decode("", (byte) 49, 65);
                        encodedStrings12[129] = MessageVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[130] = TextLedger.resolve("", (byte) 49, 69);
                        encodedStrings12[131] = TextRegistry.unmask("", (byte) 49, 70);
                        encodedStrings12[132] = StringBank.decode("", (byte) 49, 65);
                        encodedStrings12[133] = PhraseTable.resolve("", (byte) 49, 69);
                        encodedStrings12[134] = TextDepot.unmask("", (byte) 49, 70);
                        encodedStrings12[135] = PhraseVault.unscramble("", (byte) 49, 67);
                        encodedStrings12[136] = StringCatalog.unscramble("", (byte) 49, 67);
                        encodedStrings12[137] = PhraseStore.decode("", (byte) 49, 65);
                        encodedStrings12[138] = StringShelf.unscramble("", (byte) 49, 67);
                        encodedStrings12[139] = StringVault.resolve("", (byte) 49, 69);
                        encodedStrings12[140] = TextLedger.unscramble("", (byte) 49, 67);
                        encodedStrings12[141] = PhraseVault.resolve("", (byte) 49, 69);
                        encodedStrings12[142] = CipherTexts.resolve("", (byte) 49, 69);
                        encodedStrings12[143] = TextCache.unmask("", (byte) 49, 70);
                        encodedStrings12[144] = StringCabinet.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[145] = MessageStore.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[146] = TextDepot.resolve("", (byte) 49, 69);
                        encodedStrings12[147] = StringDepot.unscramble("", (byte) 49, 67);
                        encodedStrings12[148] = StringShelf.unmask("", (byte) 49, 70);
                        encodedStrings12[149] = PhrasePool.decode("", (byte) 49, 65);
                        encodedStrings12[150] = MessageArchive.unscramble("", (byte) 49, 67);
                        encodedStrings12[151] = PhraseVault.deobfuscate("", (byte) 49, 68);
                        encodedStrings12[152] = TextDepot.deobfuscate("", (byte) 49, 68);
                        break;
                    case 2:
                        encodedStrings12[0] = StringRepository.decrypt("", (byte) 49, 66);
                        break;
                    case 4:
                        encodedStrings12[0] = TextPool.decode("", (byte) 49, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * Each invokeSiteN uses its own cell, N + 1: 23 for decodeSite22, up to 56 for aliasHash3367. Every
     * method takes an int and a long and returns a String through the same (int, long)String site
     * type. A new site needs an unused cell index in both the get and the keep calls.
     */

    // Each method below links its call site on first use, caches it (or the linkage error) and invokes it.
    private static String decodeSite22(int i, long l) {
        // An empty cell means this site has not been linked, or tried, yet. Any stored value,
        // success or error, skips the linking block.
        CallSiteCell siteLinkage = CallSiteCell.cells.get(23);
        if (siteLinkage == null) {
            // Only LinkageError is caught. Any other exception from site() leaves this call with
            // nothing stored, and the exception goes to the caller.
            try {
                // The index given to keep must equal the index read from cells above. A different
                // index would fill another site's cell and leave this one empty, so every call
                // would link again.
                siteLinkage = CallSiteCell.keep(
                        23,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                // The failure is stored in the cell like a success. Later calls find the cell
                // filled and skip linking, so a failed link is not attempted again.
                siteLinkage = CallSiteCell.keep(23, null, linkageError);
            }
        }

        // Declared outside the try so it can be returned after it. The catch always throws, so
        // result is definitely assigned at the return.
        String result;
        try {
            // invokeExact needs the call's static type to match the target's type exactly. The int
            // and long arguments plus the String cast make that type (int, long)String, so
            // siteType() must return that same type. Dropping the cast or widening an argument
            // fails at call time with WrongMethodTypeException.
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            // The method has no throws clause, so whatever pass returns must be unchecked. The
            // throw is written here so the compiler knows the method cannot fall through to the
            // return with result unassigned.
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 24 in both the get and the keep calls.
     */
    private static String decodeSite23(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(24);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        24,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb0",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(24, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 25.
     */
    private static String decodeSite24(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(25);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        25,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb3",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(25, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 26.
     */
    private static String decodeSite25(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(26);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        26,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb6",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(26, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 27.
     */
    private static String decodeSite26(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(27);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        27,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb9",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(27, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 28.
     */
    private static String decodeSite27(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(28);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        28,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebc",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(28, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 29.
     */
    private static String decodeSite28(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(29);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        29,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebf",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(29, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 30.
     */
    private static String decodeSite29(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(30);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        30,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec2",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(30, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 31.
     */
    private static String decodeSite30(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(31);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        31,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec5",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(31, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 32.
     */
    private static String decodeSite31(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(32);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        32,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec8",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(32, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 33.
     */
    private static String decodeSite32(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(33);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        33,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ecb",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(33, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 34.
     */
    private static String decodeSite33(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(34);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        34,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ece",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(34, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 35.
     */
    private static String decodeSite34(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(35);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        35,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed1",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(35, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 36.
     */
    private static String decodeSite35(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(36);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        36,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed4",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(36, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 37.
     */
    private static String decodeSite36(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(37);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        37,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed7",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(37, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 38.
     */
    private static String decodeSite37(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(38);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        38,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eda",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(38, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 39.
     */
    private static String decodeSite38(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(39);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        39,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3edd",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(39, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 40.
     */
    private static String decodeSite39(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(40);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        40,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee0",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(40, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 41.
     */
    private static String decodeSite40(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(41);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        41,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee3",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(41, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 42.
     */
    private static String decodeSite41(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(42);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        42,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee6",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(42, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 43.
     */
    private static String decodeSite42(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(43);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        43,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee9",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(43, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 44.
     */
    private static String decodeSite43(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(44);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        44,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eec",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(44, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 45.
     */
    private static String decodeSite44(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(45);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        45,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eef",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(45, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 46.
     */
    private static String decodeSite45(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(46);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        46,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ef2",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(46, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 47.
     */
    private static String decodeSite46(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(47);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        47,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ef5",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(47, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 48.
     */
    private static String reportPermission(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(48);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        48,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(48, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 49.
     */
    private static String reportPermissionHint(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(49);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        49,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(49, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 50.
     */
    private static String aliasHashMinus1653850041(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(50);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        50,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e9b",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(50, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 51.
     */
    private static String aliasHashMinus1039689911(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(51);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        51,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e95",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(51, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 52.
     */
    private static String aliasHashMinus934641255(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(52);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        52,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(52, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 53.
     */
    private static String aliasHashMinus838362136(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(53);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        53,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea7",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(53, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * This site passes the same name as decodeSite22 but uses cell 54. It is linked and cached
     * separately, so the two can hold different call sites or different errors.
     */
    private static String aliasHash100(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(54);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        54,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(54, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 55.
     */
    private static String aliasHash114(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(55);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        55,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(55, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as decodeSite22, using cell 56, the highest index used in this class.
     */
    private static String aliasHash3367(int i, long l) {
        CallSiteCell siteLinkage = CallSiteCell.cells.get(56);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteCell.keep(
                        56,
                        CallSiteCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea4",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteCell.keep(56, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }

        return result;
    }


    /**
     * Holds one static helper per cached call site, in slots 57 through 90. Each helper's number is
     * one less than the slot it reads, so the slot number in the body decides which cached entry it
     * uses, not the name. If two helpers used the same slot, they would share one linked site.
     */

// Each helper links its call site on first use, caches either the site or the linkage error, then invokes it.
private static String aliasHash3642(int idx, long mask) {
        // This read takes no lock. Two threads can both find the slot empty and both link, and
        // each then uses the cell that its own keep call returned.
        CallSiteCell cell = CallSiteCell.cells.get(57);
        if (cell == null) {
            try {
                // The slot passed to keep must match the slot read above and the one used in the
                // failure branch. If they differ, later lookups miss and linking runs again on
                // every call. The name constant and the slot are a pair for each helper, so change
                // them together.
                cell = CallSiteCell.keep(57, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError err) {
                // Only LinkageError is kept. Any other exception from site() leaves the slot empty
                // and escapes this method, so the next call tries linking again.
                cell = CallSiteCell.keep(57, null, err);
            }
        }
        try {
            // invokeExact needs the call's type to match the target's type exactly: (int, long)
            // returning String, with the cast counting toward that type. Boxing an argument or
            // dropping the cast compiles but fails at run time with WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            // Everything the target throws, checked or not, passes through pass. Writing throw
            // here tells the compiler this path ends, so no return is needed after the catch.
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 58. Its slot must stay distinct from every other
 * helper's slot.
 */
private static String aliasHash104477(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(58, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(58, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 59.
 */
private static String aliasHash3254426(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(59, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(59, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 60.
 */
private static String aliasHash95458899(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(60, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(60, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 61.
 */
private static String aliasHash111426262(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(61, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(61, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 62.
 */
private static String aliasHash351107458(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(62, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(62, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 63.
 */
private static String aliasHash1272354024(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(63, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(63, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 64.
 */
private static String reloadPermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(64, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(64, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 65.
 */
private static String reloadPermissionHint(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(65, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(65, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 66.
 */
private static String reloadFailedMessage(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(66);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(66, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(66, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 67.
 */
private static String alertTogglePermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(67, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(67, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 68.
 */
private static String alertTogglePermissionHint(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(68);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(68, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(68, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 69.
 */
private static String alertsDisabledMessage(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(69);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(69, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(69, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 70.
 */
private static String resetPermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(70);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(70, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(70, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 71.
 */
private static String resetPermissionHint(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(71, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(71, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 72.
 */
private static String resetUsageSeparator(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(72, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(72, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 73.
 */
private static String resetUsageArguments(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(73, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ecb", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(73, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 74.
 */
private static String resetDoneAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(74, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ece", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(74, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 75.
 */
private static String resetDoneDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(75, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed1", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(75, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 76.
 */
private static String primaryModePermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(76);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(76, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed4", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(76, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 77.
 */
private static String primaryModePermissionHint(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(77);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(77, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed7", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(77, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 78.
 */
private static String primaryModeOffAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(78);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(78, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eda", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(78, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 79.
 */
private static String primaryModeOffDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(79);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(79, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3edd", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(79, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 80.
 */
private static String attackActiveAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(80);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(80, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee0", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(80, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 81.
 */
private static String attackActiveDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(81);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(81, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee3", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(81, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 82.
 */
private static String primaryModeOnAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(82);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(82, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee6", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(82, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 83.
 */
private static String primaryModeOnDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(83);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(83, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee9", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(83, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 84.
 */
private static String secondaryModePermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(84);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(84, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eec", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(84, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 85.
 */
private static String secondaryModePermissionHint(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(85);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(85, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eef", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(85, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 86.
 */
private static String secondaryModeOffAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(86);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(86, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ef2", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(86, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 87.
 */
private static String secondaryModeOffDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(87);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(87, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ef5", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(87, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 88.
 */
private static String secondaryModeOnAlternate(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(88);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(88, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ef8", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(88, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as aliasHash3642, bound to slot 89.
 */
private static String secondaryModeOnDefault(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(89);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(89, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3efb", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(89, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Last helper in this class, bound to slot 90. A new helper needs a slot that no other helper here
 * uses.
 */
private static String infoPermission(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(90);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(90, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3efe", siteType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(90, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }


    /**
     * Holds one static accessor per cell index from 91 through 124. Every accessor has the type (int,
     * long) to String, and they differ only in the index and the name string handed to the bootstrap.
     * All of them share bootstrapHandle() and siteType(), so a change to either one affects every
     * accessor at once.
     */

    // Each accessor links its cell's call site on first use, caches it (or the linkage error), then invokes it.
    private static String infoPermissionHint(int p0, long p1) {
        // The index read here must be the same one passed to both keep calls below. A mismatch
        // would store this site under another accessor's cell, or make this accessor invoke
        // another accessor's site.
        CallSiteCell linked = CallSiteCell.cells.get(91);
        // Two threads can both find the cell empty and both link. Each then uses whatever keep
        // returns, so linking a cell has to tolerate running more than once.
        if (linked == null) {
            try {
                // MethodHandles.lookup() is caller sensitive, so the lookup carries this class's
                // access. Moving this call into a helper in another class would change which
                // members the bootstrap is able to resolve.
                linked = CallSiteCell.keep(91, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f01", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(91, null, error);
            }
        }
        // The target is invoked on every call, including the first. Linking only fills the cell,
        // and the String returned comes from the target, not from the linking step.
        try {
            // invokeExact matches on the call's static type, here (int, long) to String, built
            // from the cast and the primitive parameters. siteType() must describe exactly that
            // type or the call throws WrongMethodTypeException. Dropping the cast, or boxing
            // either argument, breaks the match the same way.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // invokeExact declares Throwable, so every failure from the target goes through pass.
            // Throwing its result lets the compiler see that this path never ends without a
            // return.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoUsageSeparator(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(92);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(92, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f04", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoUsageArguments(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(93);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(93, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f07", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoHeader(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(94);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(94, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f0a", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoTargetLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(95);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(95, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f0d", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLineAfterTarget(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(96);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(96, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f10", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoStateLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(97);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(97, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f13", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoStateSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(98);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(98, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f16", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(98, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoNameLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(99);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(99, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f19", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoNameMissing(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(100);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(100, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f1c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoNameEmpty(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(101);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(101, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f1f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoNameSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(102);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(102, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f22", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLineAfterName(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(103);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(103, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f25", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(103, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoTrackedLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(104);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(104, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f28", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(104, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoTrackedYes(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(105);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(105, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f2b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(105, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoTrackedNo(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(106);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(106, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f2e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(106, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoTrackedSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(107);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(107, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f31", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(107, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoFlaggedLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(108);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(108, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f34", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(108, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoFlaggedYes(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(109);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(109, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f37", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(109, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoFlaggedNo(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(110);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(110, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f3a", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(110, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoFlaggedSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(111);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(111, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f3d", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(111, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLineAfterFlagged(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(112);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(112, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f40", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(112, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLabelPrefix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(113);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(113, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f43", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(113, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLabelMissing(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(114);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(114, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f46", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(114, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoLabelSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(115);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(115, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f49", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(115, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoListenerLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(116);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(116, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f4c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(116, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoListenerSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(117);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(117, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f4f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(117, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String verboseInfoAlias(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(118);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(118, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f52", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(118, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoDumpHeader(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(119);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(119, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f55", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(119, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoDumpLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(120);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(120, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f58", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(120, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String infoFooter(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(121);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(121, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f5b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(121, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String uptimeLabel(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(122);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(122, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f5e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(122, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String subAliasHashMinus1954367394(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(123);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(123, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f61", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(123, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String subAliasHash3292(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(124);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(124, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f64", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(124, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }
}

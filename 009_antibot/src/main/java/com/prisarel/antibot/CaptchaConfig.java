/*
 * Declares the shared and per-object state of a captcha configuration, with no methods or
 * constructor of its own. Most fields are private static int and long values that every
 * CaptchaConfig object shares. Six public static Compound references and three public static
 * CaptchaConfig references are held at class level. Per-object state is a set of final boolean,
 * int, float and String values plus a list of Tag entries. With no methods, there is no call order
 * to keep; any meaning these values have comes from the code that reads and writes them.
 */
package com.prisarel.antibot;
import java.util.List;
import com.prisarel.antibot.captcha.cipher.Compound;

public class CaptchaConfig {
    /**
     * This is the first of many private static int and long fields, none with an initializer
     * except siteBase. Each therefore starts at Java's default of 0 or 0L when the class loads,
     * and nothing in this class writes to them afterwards. Because they are static, one copy is
     * shared by every CaptchaConfig object and every thread. None is volatile, so a value written
     * on one thread is only guaranteed visible on another after some happens-before edge, such as
     * a lock or thread start.
     */
    private static int slotJu;
    private static int slotJm;
    private static long seedDw;
    private static long seedDf;
    private static long seedHo;
    private static long seedCt;
    private static int slotKu;
    private static int slotLl;
    private static int slotJc;
    /**
     * This public static Compound is non-final and uninitialized, so it is null until some other
     * code assigns it. Any class can replace it at any time, and all readers see the same shared
     * reference.
     */
    public static Compound buildBundle;
    private static int slotBc;
    private static int headerOffset;
    private static int slotBo;
    private static long seedMt;
    private static int slotAn;
    private static long maskAr;
    /**
     * This is the first of the final instance fields. Each object holds its own copy, and the
     * field cannot be reassigned once construction finishes. Unlike the static fields, a change to
     * one object's value here is never seen through another object.
     */
    private final boolean flagE;
    private static int slotMl;
    private static int slotLh;
    private static long seedBm;
    private static int slotJy;
    private static int slotLz;
    private static long seedEh;
    private static long seedJw;
    private static int slotBw;
    private static long seedIg;
    private static long rowSeedB;
    private static long pathSeed;
    private static int slotKe;
    private static long seedEx;
    private static int slotIf_;
    private static int slotE2;
    private static int slotKp;
    /**
     * This is one of three public static CaptchaConfig references: defaultInstance,
     * defaultSecondary and defaultPrimary. None has an initializer, so each is null until
     * assigned. Code that reads them must handle null or run only after they are set.
     */
    public static CaptchaConfig defaultInstance;
    private static long seedCf;
    private static long maskBn;
    private static long maskCe;
    private static int slotKi;
    private static int slotDg;
    private static int slotLc;
    private static int slotLu;
    private static long maskDs;
    private static int slotMs;
    private static int xOffset;
    private static long maskFp;
    private static int slotBh;
    private static long seedIw;
    private static long maskFf;
    private static long seedAi;
    private static long seedMe;
    private static int slotAt;
    private static long widthSeed;
    private static long seedNc;
    private static int slotBs;
    private static int slotBt;
    private static long seedHy;
    private static long heightSeed;
    private static int slotLi;
    private static int slotLn;
    private static int borderMode;
    private static long maskDt;
    private static int slotGx;
    private final boolean flagG;
    private static int slotJf;
    private static int slotFy;
    private static int slotDo;
    private static long seedBj;
    private static long keyHigh;
    private static int slotKq;
    private static long seedHt;
    private static long seedMw;
    private static int marginLeft;
    private static int slotIz;
    private static int slotLb;
    private static long seedNf;
    private static int slotEs;
    private static long seedDy;
    private static int slotHn;
    private static int slotAh;
    private static long maskFd;
    private static long styleSeed;
    private static int colorIndex;
    private static long seedIq;
    private static long seedIm;
    private static long maskBb;
    private static int slotMk;
    private static long seedEq;
    private static long seedJa;
    private static int slotHv;
    private static int slotKj;
    /**
     * The int and float instance fields are primitives, so they have no null case. Their ranges
     * and signs are not checked anywhere in this class, so zero or negative values pass unchanged
     * to whatever reads them.
     */
    private final int columnCount;
    private static int slotEf;
    private static int slotAz;
    private static int slotBi;
    private static int slotIo;
    private static int lineOffset;
    private static long seedZ;
    private static int slotBu;
    private static int slotDd;
    private static int slotKm;
    private static long seedHu;
    private static int slotBk;
    private static long seedAd;
    private static long maskBg;
    private static int slotKl;
    private static int slotIi;
    /**
     * This is another public static, non-final Compound, null until assigned. Swapping the
     * reference does not affect code that already copied the old reference into a local variable.
     */
    public static Compound compoundC2;
    private static long seedCo;
    private static long seedGr;
    private static long iconKey;
    private static long seedJe;
    private static int tabIndex;
    private static int slotJq;
    private static long seedJp;
    private static int slotDk;
    private static int slotMb;
    private static long borderSeed;
    private static int cursorIndex;
    private static int slotLf;
    private static long seedMz;
    private static long seedIy;
    private static int slotJx;
    private static int slotBx;
    private static int slotAl;
    private static int slotIs;
    private static long seedDi;
    private static int slotAe;
    private static int slotJo;
    private static int slotKo;
    private static int slotHe;
    private static int slotKs;
    private static int slotDj;
    private static long shadowSeed;
    private final boolean flagF;
    private static int slotCr;
    private static int slotJs;
    private static int slotFo;
    private static long seedFz;
    private static int slotBr;
    private static int paddingMode;
    private static int slotFb;
    private static long seedIe;
    private static int slotBe;
    private static int slotKv;
    private final int rowCount;
    private static int slotAb;
    private static int slotLp;
    /**
     * This is the only static float field. It starts at 0.0f and, like the other statics, keeps
     * that value until code outside this class writes to it.
     */
    private static float thresholdFn;
    private static long maskFi;
    private static long seedAg;
    private static long maskFg;
    private static long maskBq;
    private static long seedJb;
    private static long scaleSeed;
    private static int slotLa;
    private static int slotIl;
    private static long seedHb;
    private static int slotHi;
    private final boolean flagJ;
    private static int slotHx;
    private static long seedIt;
    private static long colorSeed;
    private static long seedHf;
    private static int slotBl;
    private static int slotCn;
    private static int colorOffset;
    private static int slotGy;
    private static long maskDb;
    private static long maskCa;
    private static long seedIa;
    private static int slotAa;
    private static int layerLevel;
    private static int slotJn;
    private static int slotCp;
    private static long opacitySeed;
    private static long opacityKey;
    private static int slotCb;
    private static long seedHm;
    private static int slotMm;
    private static long seedKc;
    private static long rotationSeed;
    private static int slotAo;
    private static long rotationKey;
    private static int slotNh;
    private static int slotCh;
    private static long fontSeed;
    private static int slotCi;
    private static long seedKr;
    private static int fontIndex;
    private static long seedNd;
    /**
     * This public static Compound starts as null like the others. Code that reads it without first
     * checking for null will throw a NullPointerException if nothing has assigned it.
     */
    public static Compound defaultFallback;
    private static int slotJl;
    private static long seedNj;
    private static int slotMh;
    private static int slotJi;
    private static int slotHj;
    private static long seedDv;
    private static long seedDe;
    private static int slotIx;
    private static long seedGz;
    private static int slotLj;
    private static long seedLd;
    private static int slotIv;
    private static long seedHc;
    private static long seedNl;
    private static long seedEc;
    private static long seedIb;
    private static long seedY;
    private static int slotKh;
    private static long seedAw;
    private static int slotNi;
    private static long seedAm;
    private static long maskCk;
    private static int slotEl;
    private static int slotCg;
    private static int slotCu;
    private static int slotIk;
    private static long maskAp;
    private static int slotCl;
    private static long weightSeed;
    private static long maskDn;
    private static int weightIndex;
    private static int slotMc;
    private static int slotMj;
    private static int slotMq;
    private static long seedKy;
    private static long maskCv;
    private static long maskFj;
    private final float thresholdB3;
    private static int slotEi;
    private static int slotMv;
    private static int gapLevel;
    private static int slotCd;
    private static int slotEd;
    private static long seedNa;
    private static long seedHh;
    private static int slotKk;
    private static int layoutIndex;
    private static long seedJh;
    private static long seedNm;
    private static int slotIr;
    private static long seedLr;
    private static long layoutSeed;
    private final int height;
    public static CaptchaConfig defaultSecondary;
    private static long seedDl;
    private static int slotNk;
    private static long maskBf;
    private static int slotMg;
    private static long seedCw;
    /**
     * This public static Compound is non-final and shared, so replacing it changes what every
     * later reader gets.
     */
    public static Compound captchaTemplate;
    private static int slotEy;
    private static int slotMy;
    private static int slotX;
    private static int slotNb;
    private static long backgroundSeed;
    private static int slotMf;
    private static long seedLq;
    private static int slotJz;
    private static long seedCj;
    private static int slotKf;
    private static int maskOffset;
    private static int slotEz;
    private static long seedKx;
    private static long seedAf;
    private final int index;
    private static int slotEv;
    private static long seedAs;
    /**
     * This private static String array is null until assigned. Replacing the array and changing
     * its elements are different operations: the reference can be swapped, and the elements of
     * whatever array it points to can be overwritten in place.
     */
    private static String[] encodedB5;
    private static long seedJd;
    private static int slotKn;
    private static int slotHa;
    public static CaptchaConfig defaultPrimary;
    private static int titleIndex;
    private static long seedEe;
    private static long seedLe;
    private static int slotHg;
    private static int labelIndex;
    private static int slotMi;
    private static long seedHl;
    private static long seedMu;
    private static long seedHw;
    private static long seedHr;
    private static long descriptionSeed;
    private static int slotLv;
    private final boolean flagI;
    private static int slotKd;
    private static int slotAu;
    private static long seedBv;
    private static long seedHp;
    private static long seedJk;
    /**
     * This public static Compound follows the same rules as the other Compound fields: it is
     * shared, reassignable and null by default.
     */
    public static Compound compoundE3;
    private static int slotHz;
    private static long seedDc;
    private static int slotKt;
    private static long seedGl;
    /**
     * This final String can be null unless the code that sets it rules that out. Callers that
     * compare or measure it should allow for null and for the empty string.
     */
    private final String textE4;
    private static long seedCs;
    private static long seedEr;
    private static int slotAq;
    private static int slotKw;
    private static int slotMa;
    private static int slotAy;
    private static int slotKg;
    private static long seedJv;
    private static int slotDm;
    private static int slotHk;
    private static int slotLt;
    private static int slotLw;
    private static int slotKa;
    private final String label;
    private static long maskFl;
    private static long seedAc;
    private static int slotHq;
    private static long seedLy;
    private static int slotEg;
    private final int slotI2;
    private static int slotJr;
    private static int stateIndex;
    private final boolean flagK2;
    private static long seedC4;
    private static int slotLo;
    private static long seedAj;
    private static int slotAk;
    private final int size;
    private static int slotLm;
    private static int slotBa;
    private static long keySeed;
    private static int slotMn;
    private static long maskBp;
    private final String description;
    private static long valueSeed;
    private static long maskFm;
    private static int valueIndex;
    private final boolean compressed;
    private static int slotDr;
    private static long seedMx;
    private static long seedEu;
    private static long seedGa;
    private static long sizeSeed;
    private static int slotFh;
    private static long seedIj;
    private static int slotGb;
    private static long maskBz;
    private static long seedDq;
    private static int slotBy;
    private static long seedDp;
    private static long seedEt;
    /**
     * This is the last of the six public static Compound fields. Like the rest, it has no
     * initializer, so it reads as null until assigned.
     */
    public static Compound compoundD3;
    private static long seedCq;
    private static int slotMo;
    private static long maskFa;
    private static long sideKey;
    private static int slotCy;
    private static long seedGh;
    private final float scale;
    private static int slotNe;
    /**
     * The initializer always evaluates to 0, because both shifted operands are zero. Java's
     * precedence gives ~220 + 1 = -221 + 1 = -220, so the expression is (0 >>> 220) | (0 << -220).
     * An int shift uses only the low five bits of its distance, giving 28 and 4 here, and zero
     * shifted by any distance stays zero, so the result is 0 | 0 = 0.
     */
    private static int siteBase = 0 >>> 220 | 0 << ~220 + 1;
    private static int slotEp;
    private static int slotHs;
    private static int slotJt;
    private static int slotLg;
    private final int count;
    private static long maskFc;
    private static long seedIh;
    private static long seedCz;
    private static long seedJg;
    private static int slotDa;
    private static int slotAv;
    private static long seedDh;
    private static int slotMp;
    private static int slotIu;
    private static int slotHd;
    private static int slotKz;
    private static long seedNg;
    /**
     * The final modifier fixes only which list this object refers to. The list's contents can
     * still be changed through any shared reference to it, and this class does not copy it or wrap
     * it as read-only.
     */
    private final List<Tag> entries;
    private static long seedLx;
    /**
     * This second private static String array also starts as null. Code that indexes it must run
     * after it is assigned, and must stay within the length of whatever array is stored here.
     */
    private static String[] decryptedA7;
    private static long seedIp;
    private static long seedMd;
    private static int slotBd;
    private static long seedId;
    private static int slotJj;
    private static long itemSeed;
    /**
     * The final boolean instance fields default to nothing, because a final field must be set
     * exactly once during construction. Each object therefore carries its own fixed true or false
     * value for the whole of its life.
     */
    private final boolean flagH2;
    private static int slotCm;
    private static long seedMr;
    private static long activeSeed;
    private static int slotLk;
    private static long seedEw;
    private static int slotIc;
    private static long seedAx;
    private static int qualityIndex;
    private static int slotDx;
    private static int slotIn;
    private static int slotKb;
    private static int slotFe;
    private static int slotDu;
    private static int slotCc;
    private static int slotLs;
    private static long seedEk;
    /**
     * This is the last static int field, and like the others it stays at 0 until written from
     * outside this class.
     */
    private static int slotFk;
}

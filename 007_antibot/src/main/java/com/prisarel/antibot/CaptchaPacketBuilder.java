/*
 * Holds the per-instance settings and shared static state for a captcha packet builder. Each
 * instance carries its own fixed settings: on/off flags, counts and limits, two floats, three
 * strings and a list of CaptchaSide entries. Three public static slots can each reference a
 * builder instance, and six public static NbtCompound slots are shared by every instance. The many
 * private static long and int fields have no initializer except strideZeta, so they all start at
 * zero, and the two static String arrays start as null until assigned.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import java.util.List;

public class CaptchaPacketBuilder {
    /**
     * Like every other private static long or int field here, this one is shared by all instances
     * rather than held per object, and it reads as 0 until something assigns it.
     */
    private static long seedAlpha;
    private static long seedBeta;
    private static int shiftAlpha;
    /**
     * Being final, this field must be assigned exactly once while an instance is constructed and
     * cannot be reassigned afterwards, so the prefix stays fixed for the builder's lifetime.
     */
    private final String captchaPrefix;
    private static long seedGamma;
    private static int shiftBeta;
    private static long seedDelta;
    private static int shiftGamma;
    private static int shiftDelta;
    private static int shiftEpsilon;
    private static long seedEpsilon;
    /**
     * This public, non-final static reference is null until some code assigns it, and any code can
     * later replace it, so readers must allow for a null value.
     */
    public static CaptchaPacketBuilder instance;
    private static long seedZeta;
    private static long seedEta;
    private static int shiftZeta;
    private static int shiftEta;
    private static long seedTheta;
    private static long seedIota;
    private static int shiftTheta;
    private static long seedKappa;
    private static long seedLambda;
    private static long seedMu;
    /**
     * This reference is independent of instance and secondaryInstance: all three may point to the
     * same builder, to different builders, or stay null.
     */
    public static CaptchaPacketBuilder activeInstance;
    private static long seedNu;
    private static long seedXi;
    private static int shiftIota;
    private static int shiftKappa;
    /**
     * The final boolean settings, this one included, are fixed at construction, so any change in
     * behaviour needs a new builder object rather than a toggle on an existing one.
     */
    private final boolean hasCaptcha;
    private static long seedOmicron;
    private static int shiftLambda;
    private static long seedPi;
    private static int shiftMu;
    private static int shiftNu;
    private static long seedRho;
    private static int shiftXi;
    private static int shiftOmicron;
    private static long seedSigma;
    private static int shiftPi;
    private static int shiftRho;
    private static long seedTau;
    private static int shiftSigma;
    private static long seedUpsilon;
    private static long seedPhi;
    private static int shiftTau;
    private static int shiftUpsilon;
    private static int shiftPhi;
    private static int shiftChi;
    private static long seedChi;
    private static long seedPsi;
    private final boolean active;
    private static int shiftPsi;
    private static int shiftOmega;
    private static long seedOmega;
    private static int rotationAlpha;
    /**
     * The key is a final String, so the reference cannot be swapped after construction; Java
     * strings are immutable, so its content cannot change either.
     */
    private final String key;
    private static long saltAlpha;
    private static long saltBeta;
    private static int rotationBeta;
    private static int rotationGamma;
    private static int rotationDelta;
    private static long saltGamma;
    private static long saltDelta;
    private static long saltEpsilon;
    private static int rotationEpsilon;
    private static long saltZeta;
    private static long saltEta;
    /**
     * This array is null until assigned, so indexing it before then throws a NullPointerException.
     */
    private static String[] encryptedStrings;
    private static long saltTheta;
    private static long saltIota;
    private static int rotationZeta;
    private static int rotationEta;
    private static int rotationTheta;
    private static long saltKappa;
    private static long saltLambda;
    private static int rotationIota;
    private static long saltMu;
    private static int rotationKappa;
    private static long saltNu;
    private static long saltXi;
    /**
     * As a public static field, this compound is one value shared by every builder instance, and
     * it is null until assigned.
     */
    public static NbtCompound captchaBuffer;
    private static int rotationLambda;
    private static int rotationMu;
    private static int rotationNu;
    private final boolean enabled;
    private static int rotationXi;
    private static int rotationOmicron;
    private static int rotationPi;
    private static long saltOmicron;
    private static int rotationRho;
    private static int rotationSigma;
    /**
     * The final int settings, this one included, default to nothing in particular; each
     * constructor has to give them a value exactly once.
     */
    private final int level;
    private final boolean animated;
    private static int rotationTau;
    private static int rotationUpsilon;
    private static long saltPi;
    private static int rotationPhi;
    private static long saltRho;
    private static int rotationChi;
    private static int rotationPsi;
    private static long saltSigma;
    private static int rotationOmega;
    private static long saltTau;
    private static int slotAlpha;
    private static long saltUpsilon;
    private static long saltPhi;
    private static long saltChi;
    /**
     * This is a separate static slot from captchaBuffer, defaultCaptcha, fallbackCaptcha,
     * extraCaptcha and primaryCaptcha, and each starts as null independently of the others.
     */
    public static NbtCompound captchaCache;
    public static NbtCompound defaultCaptcha;
    private static long saltPsi;
    private static long saltOmega;
    private static int slotBeta;
    private static long maskAlpha;
    private static long maskBeta;
    private static long maskGamma;
    private static long maskDelta;
    private static long maskEpsilon;
    private static int slotGamma;
    private static int slotDelta;
    /**
     * Final fixes only which list this field refers to. Whether the list's contents can still grow
     * or shrink depends on the List implementation that is assigned.
     */
    private final List<CaptchaSide> entries;
    private static int slotEpsilon;
    private static int slotZeta;
    private static int slotEta;
    private static long maskZeta;
    private static long maskEta;
    private static long maskTheta;
    private static int slotTheta;
    private static long maskIota;
    private static int slotIota;
    private static int slotKappa;
    private static int slotLambda;
    private static int slotMu;
    private final String label;
    private static int slotNu;
    private final boolean blinking;
    private static long maskKappa;
    private static long maskLambda;
    private static int slotXi;
    private static long maskMu;
    private static int slotOmicron;
    private static int slotPi;
    private static int slotRho;
    private static int slotSigma;
    private static long maskNu;
    private static long maskXi;
    private static long maskOmicron;
    private final int limit;
    private static long maskPi;
    private static int slotTau;
    private static long maskRho;
    private static int slotUpsilon;
    private static int slotPhi;
    private static int slotChi;
    private static long maskSigma;
    private static int slotPsi;
    private static int slotOmega;
    private static long maskTau;
    private static int strideAlpha;
    private static long maskUpsilon;
    /**
     * This duration is a final int like level, limit and maxValue, so its value is set once per
     * instance and never changes.
     */
    private final int duration;
    private static long maskPhi;
    /**
     * Scale is one of the two float settings, the other being alpha, and both are fixed per
     * instance once set.
     */
    private final float scale;
    private static int strideBeta;
    private static long maskChi;
    private static long maskPsi;
    private static int strideGamma;
    private static long maskOmega;
    private static long mixAlpha;
    private static int strideDelta;
    private static long mixBeta;
    private static int strideEpsilon;
    /**
     * This third public static builder slot follows the same rules as instance and activeInstance:
     * it is null at start and replaceable by any code.
     */
    public static CaptchaPacketBuilder secondaryInstance;
    /**
     * Reversing the bit order of 0 still gives 0, so this initializer leaves strideZeta at the
     * same value as the uninitialized int fields around it.
     */
    private static int strideZeta = Integer.reverse(0);
    private static int strideEta;
    private static int strideTheta;
    private static int strideIota;
    private final int index;
    private static long mixGamma;
    private static long mixDelta;
    private static int strideKappa;
    private static int strideLambda;
    private static int strideMu;
    private static long mixEpsilon;
    private static int strideNu;
    private static long mixZeta;
    /**
     * Because this fallback compound is public and static, a replacement made by any caller is
     * seen by every builder instance that later reads it.
     */
    public static NbtCompound fallbackCaptcha;
    private static long mixEta;
    private static int strideXi;
    private static long mixTheta;
    private static long mixIota;
    public static NbtCompound extraCaptcha;
    private static int strideOmicron;
    private static long mixKappa;
    private static long mixLambda;
    private static int stridePi;
    private static int strideRho;
    private final boolean custom;
    private static int strideSigma;
    private static int strideTau;
    private static long mixMu;
    private static int strideUpsilon;
    private static int stridePhi;
    private static long mixNu;
    private static int strideChi;
    private static int stridePsi;
    private static int strideOmega;
    private static int stepAlpha;
    private static long mixXi;
    private static int stepBeta;
    /**
     * This maximum is stored separately from limit and countValue; no relation between them is
     * enforced by the declarations themselves.
     */
    private final int maxValue;
    private static int stepGamma;
    private static int stepDelta;
    private static long mixOmicron;
    private static long mixPi;
    private static int stepEpsilon;
    private static int stepZeta;
    private static long mixRho;
    private static int stepEta;
    private static int stepTheta;
    private static int stepIota;
    private static long mixSigma;
    private static long mixTau;
    private static int stepKappa;
    private static int stepLambda;
    private static long mixUpsilon;
    private static int stepMu;
    private static int stepNu;
    private static int stepXi;
    private static int stepOmicron;
    private static int stepPi;
    private static int stepRho;
    private static long mixPhi;
    private static int stepSigma;
    private static long mixChi;
    private static int stepTau;
    private static long mixPsi;
    private static int stepUpsilon;
    private static int stepPhi;
    private static int stepChi;
    private static long mixOmega;
    private static int stepPsi;
    private static int stepOmega;
    private static long nonceAlpha;
    private static int biasAlpha;
    private static long nonceBeta;
    private static int biasBeta;
    private static long nonceGamma;
    private static int biasGamma;
    private static long nonceDelta;
    private static int biasDelta;
    private static int biasEpsilon;
    private static long nonceEpsilon;
    private static int biasZeta;
    private static long nonceZeta;
    private final int countValue;
    private static long nonceEta;
    private static int biasEta;
    private static int biasTheta;
    private static int biasIota;
    /**
     * This flag and secondaryEnabled are separate final booleans, and each pairs with its own
     * final count (countValue and secondaryCount) fixed at construction.
     */
    private final boolean extraEnabled;
    private static long nonceTheta;
    private static long nonceIota;
    private static long nonceKappa;
    private static int biasKappa;
    private static int biasLambda;
    private static float floatSeed;
    private static int biasMu;
    private static int biasNu;
    private static int biasXi;
    private static long nonceLambda;
    private static long nonceMu;
    private static int biasOmicron;
    private static long nonceNu;
    /**
     * This cache is its own array, separate from encryptedStrings, and is also null until
     * assigned.
     */
    private static String[] decryptedCache;
    private static int biasPi;
    private static long nonceXi;
    private static long nonceOmicron;
    private static int biasRho;
    private static int biasSigma;
    private static int biasTau;
    private static long noncePi;
    private static int biasUpsilon;
    private static long nonceRho;
    private static long nonceSigma;
    private static int biasPhi;
    private static long nonceTau;
    private static long nonceUpsilon;
    private static int biasChi;
    private static long noncePhi;
    private static int biasPsi;
    private static int biasOmega;
    private static int tagAlpha;
    private static long nonceChi;
    private static long noncePsi;
    private static int tagBeta;
    private static int tagGamma;
    private static long nonceOmega;
    private static long padAlpha;
    private static long padBeta;
    private static long padGamma;
    private static long padDelta;
    private static int tagDelta;
    private final int secondaryCount;
    private static int tagEpsilon;
    private static int tagZeta;
    /**
     * This is one more shared static compound, and it starts as null just like the others.
     */
    public static NbtCompound primaryCaptcha;
    private static int tagEta;
    private static long padEpsilon;
    private static int tagTheta;
    private static long padZeta;
    private static long padEta;
    private static int tagIota;
    private static int tagKappa;
    private static int tagLambda;
    private static int tagMu;
    private static long padTheta;
    private static int tagNu;
    private static int tagXi;
    private static int tagOmicron;
    private static long padIota;
    private static long padKappa;
    private static int tagPi;
    private static long padLambda;
    private static int tagRho;
    private static int tagSigma;
    private static int tagTau;
    private static long padMu;
    private static int tagUpsilon;
    private static int tagPhi;
    private static int tagChi;
    private static int tagPsi;
    private static long padNu;
    private static int tagOmega;
    private static int modulusAlpha;
    private static int modulusBeta;
    private static int modulusGamma;
    private static int modulusDelta;
    private static long padXi;
    private static int modulusEpsilon;
    private static int modulusZeta;
    private static long padOmicron;
    private static int modulusEta;
    private static long padPi;
    private static long padRho;
    private static long padSigma;
    private static int modulusTheta;
    private final boolean secondaryEnabled;
    private static int modulusIota;
    private static int modulusKappa;
    private static long padTau;
    private static int modulusLambda;
    private static int modulusMu;
    private static long padUpsilon;
    private static long padPhi;
    private static long padChi;
    private static long padPsi;
    private static int modulusNu;
    private static long padOmega;
    private static int modulusXi;
    private static int modulusOmicron;
    private static int modulusPi;
    private static int modulusRho;
    /**
     * The factor fields continue the pattern of private static long fields with no initializer, so
     * each one holds 0 until it is assigned.
     */
    private static long factorAlpha;
    private static int modulusSigma;
    private static int modulusTau;
    private static int modulusUpsilon;
    private static int modulusPhi;
    private static long factorBeta;
    private static long factorGamma;
    private static long factorDelta;
    private static int modulusChi;
    private static int modulusPsi;
    private static int modulusOmega;
    /**
     * Alpha is a final float that is set once per instance; the float default of 0.0f only ever
     * appears if a constructor assigns nothing different.
     */
    private final float alpha;
    /**
     * The flag fields are static ints, not per-instance booleans, so every builder shares them,
     * and each starts at 0.
     */
    private static int flagAlpha;
    private static long factorEpsilon;
    private static long factorZeta;
    private static int flagBeta;
    private static int flagGamma;
    private static int flagDelta;
    private static long factorEta;
    private static long factorTheta;
    private static int flagEpsilon;
    private static int flagZeta;
    private static int flagEta;
    private static int flagTheta;
    private static long factorIota;
    private static long factorKappa;
    private static int flagIota;
    private static int flagKappa;
    private static int flagLambda;
    private static long factorLambda;
    private static int flagMu;
    private static int flagNu;
}

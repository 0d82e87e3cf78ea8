/*
 * Counts logins, joins, connections, failures and other events for one service in atomic counters.
 * It turns those counts into a ChallengeInfo verdict and closes finished windows into
 * AuthChallenge records, writing a console report for each. tickWindow moves a byte phase through
 * the 20 slots of three AtomicIntegerArrays, and refreshStrings sums those slots into the header,
 * message and summary texts. Fixed texts come from a static table of 36 Base64 cipher strings that
 * a decrypts on demand. Each decodeSite method reaches a through a MutableCallSite that c builds
 * once and the cells array caches.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The counters are atomic, but state, phase, step, lastWindow, windowStart and the three texts are
 * plain fields. Only switchState, closeWindow, refreshStrings and tickWindow lock the instance, so
 * a maintainer adding a method that changes several of these together should make it synchronized
 * as well.
 */
public class ServiceContext {

    /**
     * Each (x >>> n | x << -n) expression is a right rotation by n mod 32, and & ~0 leaves the
     * result unchanged. Here 199 mod 32 = 7, and 2560 >>> 7 = 20, while 2560 << 25 overflows to 0,
     * so the join history gets 20 slots.
     */
    private static int currentStateSize = (2560 >>> 199 | 2560 << -199) & ~0;
    /**
     * Slot count of the connection history, evaluated in the static block; it must equal
     * currentStateSize because the same phase indexes both.
     */
    private static int connectionSlotsSize;
    private static int failureSlotsSize;
    /**
     * The three initial* groups give the table entry and key for the constructor's header, summary
     * and message; each Key is XORed with its Mask before the call.
     */
    private static int initialHeaderIndex;
    private static long initialHeaderKey;
    private static long initialHeaderMask;
    private static int initialSummaryIndex;
    private static long initialSummaryKey;
    private static long initialSummaryMask;
    private static int initialMessageIndex;
    private static long initialMessageKey;
    private static long initialMessageMask;
    /**
     * Results of isExpiredNow: the static block sets joinCheckSkipped and joinStateSwitched to 1
     * and joinStateKept to 0.
     */
    private static int joinCheckSkipped;
    private static int joinStateSwitched;
    private static int joinStateKept;
    /**
     * The same three results for isExpired, with the same 1, 1, 0 values.
     */
    private static int queryCheckSkipped;
    private static int queryStateSwitched;
    private static int queryStateKept;
    /**
     * isBlocked reads only bit 0 of these two values.
     */
    private static int loginsHighResult;
    private static int loginsLowResult;
    /**
     * isWithinLimit's two results, also read through & 1.
     */
    private static int withinLimitResult;
    private static int outsideLimitResult;
    /**
     * Added to step on each nextPhase call; it evaluates to 1.
     */
    private static int stepIncrement;
    /**
     * Table entries and keys for the five texts nextPhase hands out in turn; some pairs use a Mask
     * and some an IndexMask, and both forms give the same effective key and index.
     */
    private static int earlyStepIndex;
    private static long earlyStepKey;
    private static long earlyStepMask;
    private static int middleStepIndex;
    private static long middleStepKey;
    private static int lateStepIndex;
    private static int lateStepIndexMask;
    private static long lateStepKey;
    private static int finalStepIndex;
    private static long finalStepKey;
    /**
     * nextPhase puts step back to this value, 0, once step passes 7.
     */
    private static int stepResetValue;
    private static int overflowStepIndex;
    private static long overflowStepKey;
    private static long overflowStepMask;
    /**
     * closeWindow clears peakCount to this value, 0.
     */
    private static int peakResetValue;
    /**
     * Index, key, flag and argument-count fields for the seven console lines closeWindow writes.
     */
    private static int reportTitleIndex;
    private static int reportTitleIndexMask;
    private static long reportTitleKey;
    private static int reportTitleFlag;
    private static int reportTitleArgCount;
    private static int reportAttemptsIndex;
    private static int reportAttemptsIndexMask;
    private static long reportAttemptsKey;
    private static int reportAttemptsArgCount;
    private static int reportPeakIndex;
    private static long reportPeakKey;
    private static long reportPeakMask;
    private static int reportPeakSuffixIndex;
    private static long reportPeakSuffixKey;
    private static long reportPeakSuffixMask;
    private static int reportPeakArgCount;
    private static int reportBytesIndex;
    private static long reportBytesKey;
    private static long reportBytesMask;
    private static int reportBytesArgCount;
    private static int reportFailuresIndex;
    private static long reportFailuresKey;
    private static long reportFailuresMask;
    private static int reportFailuresArgCount;
    private static int reportStatsIndex;
    private static long reportStatsKey;
    private static long reportStatsMask;
    private static int reportStatsArgCount;
    private static int reportContextIndex;
    private static long reportContextKey;
    private static long reportContextMask;
    private static int reportContextArgCount;
    /**
     * refreshStrings divides this value, 20, by REFRESH_STEP to get its refresh period.
     */
    private static int refreshDividend;
    private static int refreshDueResult;
    private static int refreshSkippedResult;
    /**
     * phase runs from phaseStartValue, 0, up to phaseLimit, 19; tickWindow then wraps it back.
     */
    private static int phaseLimit;
    private static int phaseStartValue;
    /**
     * Values tickWindow writes into each counter and into slot 0 of each history when it wraps;
     * all are 0.
     */
    private static int joinResetValue;
    private static int hitResetValue;
    private static int connectionResetValue;
    private static int failureResetValue;
    private static int loginResetValue;
    private static int passResetValue;
    private static int rejectResetValue;
    private static int switchResetValue;
    private static int retryResetValue;
    private static int timeoutResetValue;
    private static int currentSlotResetValue;
    private static int connectionSlotResetValue;
    private static int failureSlotResetValue;
    /**
     * windowRolledResult and windowKeptResult are the two values tickWindow returns; the others
     * are the phase step and the values written into a newly entered slot.
     */
    private static int windowRolledResult;
    private static int phaseIncrement;
    private static int nextCurrentSlotValue;
    private static int nextConnectionSlotValue;
    private static int nextFailureSlotValue;
    private static int windowKeptResult;
    /**
     * Paired 1/0 results for the comparisons in computeState; because each High flag is 1 and each
     * Low flag 0, every ternary there reduces to its own comparison.
     */
    private static int connectionsHighFlag;
    private static int connectionsLowFlag;
    private static int failuresHighFlag;
    private static int failuresLowFlag;
    private static int retryThreshold;
    private static int retriesHighFlag;
    private static int retriesLowFlag;
    private static int timeoutThreshold;
    private static int timeoutsHighFlag;
    private static int timeoutsLowFlag;
    private static int passesHighFlag;
    private static int passesLowFlag;
    private static int rejectsHighFlag;
    private static int rejectsLowFlag;
    private static int joinsHighFlag;
    private static int joinsLowFlag;
    /**
     * Share of joins that computeState sets against the switch count to pick between JOINS/HITS
     * and SWITCHES.
     */
    private static double switchRatio;
    /**
     * Index and key fields for the twenty labels toString places in front of each value.
     */
    private static int attemptsLabelIndex;
    private static long attemptsLabelKey;
    private static long attemptsLabelMask;
    private static int bytesLabelIndex;
    private static int bytesLabelIndexMask;
    private static long bytesLabelKey;
    private static int failureTotalLabelIndex;
    private static long failureTotalLabelKey;
    private static int peakLabelIndex;
    private static long peakLabelKey;
    private static long peakLabelMask;
    private static int joinLabelIndex;
    private static int joinLabelIndexMask;
    private static long joinLabelKey;
    private static int passLabelIndex;
    private static int passLabelIndexMask;
    private static long passLabelKey;
    private static int rejectLabelIndex;
    private static long rejectLabelKey;
    private static long rejectLabelMask;
    private static int hitLabelIndex;
    private static long hitLabelKey;
    private static long hitLabelMask;
    private static int connectionLabelIndex;
    private static long connectionLabelKey;
    private static int failureLabelIndex;
    private static int failureLabelIndexMask;
    private static long failureLabelKey;
    private static int loginLabelIndex;
    private static long loginLabelKey;
    private static int switchLabelIndex;
    private static long switchLabelKey;
    private static long switchLabelMask;
    private static int retryLabelIndex;
    private static long retryLabelKey;
    private static long retryLabelMask;
    private static int timeoutLabelIndex;
    private static int timeoutLabelIndexMask;
    private static long timeoutLabelKey;
    private static int headerLabelIndex;
    private static long headerLabelKey;
    private static long headerLabelMask;
    private static int summaryLabelIndex;
    private static int summaryLabelIndexMask;
    private static long summaryLabelKey;
    private static int messageLabelIndex;
    private static long messageLabelKey;
    private static long messageLabelMask;
    private static int lastJoinLabelIndex;
    private static long lastJoinLabelKey;
    private static int lastQueryLabelIndex;
    private static long lastQueryLabelKey;
    private static long lastQueryLabelMask;
    private static int closingLabelIndex;
    private static long closingLabelKey;
    private static long closingLabelMask;
    /**
     * Sizes of the plaintext cache and the cipher-text table; a indexes both with the same index.
     */
    private static int cacheSize;
    private static int encryptedSize;
    /**
     * Set by initStrings and XORed there with the same fixed constant a uses.
     */
    private static long stringKeySeed;
    /**
     * Per-index plaintext cache filled by a; a null entry means the entry has not been decrypted
     * yet.
     */
    private static String[] decryptCache;
    /**
     * Base64 cipher texts written by initStrings and read by a at the same index.
     */
    private static String[] decryptedStrings;

    static {
        // 5242880 is 5 * 2^20. Rotating it right by 210 mod 32 = 18 gives 20, the same slot count
        // as currentStateSize.
        connectionSlotsSize = 5242880 >>> 210 | 5242880 << -210;
        // Integer.reverse moves bit 29 to bit 2 and bit 27 to bit 4, so 671088640 (2^29 + 2^27)
        // becomes 4 + 16 = 20. The three histories must stay equal in size because tickWindow
        // indexes all three with phase.
        failureSlotsSize = Integer.reverse(671088640);
        // Rotating 0 gives 0, so the header text is table entry 0.
        // Integer.reverse(Integer.MIN_VALUE) on the summary line gives 1, and reversing 2^30 on
        // the message line gives 2.
        initialHeaderIndex = (0 >>> 200 | 0 << -200) & ~0;
        // Key constants come in two forms that differ only in bit 60. Long.reverse maps that bit
        // to bit 3, so a masked pair (Key ^ 8) and a bare Key of the other form hand a the same
        // long at every decodeSite.
        initialHeaderKey = Long.reverse(-6231296619997162894L);
        // Long.reverse of 2^60 is 8, so every ...Mask field holds 8.
        initialHeaderMask = Long.reverse(1152921504606846976L);
        initialSummaryIndex = Integer.reverse(Integer.MIN_VALUE);
        initialSummaryKey = Long.reverse(-6231296619997162894L);
        initialSummaryMask = Long.reverse(1152921504606846976L);
        initialMessageIndex = Integer.reverse(1073741824);
        initialMessageKey = Long.reverse(-6231296619997162894L);
        initialMessageMask = Long.reverse(1152921504606846976L);
        // 67108864 is 2^26, and rotating it right by 26 gives 1. The ~26 + 1 is just -26, the
        // left-shift distance of the rotation.
        joinCheckSkipped = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;
        joinStateSwitched = Integer.reverse(Integer.MIN_VALUE);
        joinStateKept = Integer.reverse(0);
        // 4096 is 2^12, and rotating it right by 44 mod 32 = 12 gives 1, so isExpired reports true
        // when it skips its check.
        queryCheckSkipped = 4096 >>> 44 | 4096 << ~44 + 1;
        queryStateSwitched = (262144 >>> 178 | 262144 << ~178 + 1) & ~0;
        queryStateKept = (0 >>> 239 | 0 << ~239 + 1) & ~0;
        // 4 rotated right by 162 mod 32 = 2 gives 1, while the left half 4 << 30 overflows to 0.
        // loginsLowResult on the next line stays 0.
        loginsHighResult = (4 >>> 162 | 4 << ~162 + 1) & ~0;
        loginsLowResult = 0 >>> 140 | 0 << -140;
        withinLimitResult = Integer.reverse(Integer.MIN_VALUE);
        outsideLimitResult = Integer.reverse(0);
        stepIncrement = Integer.reverse(Integer.MIN_VALUE);
        // 24 rotated right by 195 mod 32 = 3 gives 3. The next index fields give 4, 5 and 6, and
        // overflowStepIndex gives 7, so nextPhase uses entries 3 to 7.
        earlyStepIndex = (24 >>> 195 | 24 << ~195 + 1) & ~0;
        earlyStepKey = Long.reverse(-6231296619997162894L);
        earlyStepMask = Long.reverse(1152921504606846976L);
        middleStepIndex = (512 >>> 199 | 512 << -199) & ~0;
        middleStepKey = Long.reverse(-5078375115390315918L);
        lateStepIndex = 80 >>> 36 | 80 << ~36 + 1;
        // -1 has every bit set, so any rotation or reversal of it is still -1, and index & mask
        // leaves the index unchanged. The same holds for every ...IndexMask field.
        lateStepIndexMask = (-1 >>> 136 | -1 << -136) & ~0;
        lateStepKey = Long.reverse(-5078375115390315918L);
        finalStepIndex = 393216 >>> 48 | 393216 << ~48 + 1;
        finalStepKey = Long.reverse(-5078375115390315918L);
        stepResetValue = Integer.reverse(0);
        // 224 mod 32 is 0, so both shifts leave 7 as it is and the OR yields 7.
        overflowStepIndex = 7 >>> 224 | 7 << -224;
        overflowStepKey = Long.reverse(-6231296619997162894L);
        overflowStepMask = Long.reverse(1152921504606846976L);
        peakResetValue = (0 >>> 12 | 0 << -12) & ~0;
        // 65536 is 2^16, and rotating it right by 77 mod 32 = 13 gives 8, so the report title is
        // entry 8.
        reportTitleIndex = (65536 >>> 77 | 65536 << ~77 + 1) & ~0;
        reportTitleIndexMask = Integer.reverse(-1);
        reportTitleKey = Long.reverse(-5078375115390315918L);
        // 0, so TimeText.format receives false in closeWindow.
        reportTitleFlag = Integer.reverse(0);
        // Every ...ArgCount field is 0, so each ConsoleLog.info call receives an empty argument
        // array.
        reportTitleArgCount = Integer.reverse(0);
        // Reversing 0x90000000 sets bits 0 and 3, which gives entry 9 for the attempts line.
        reportAttemptsIndex = Integer.reverse(-1879048192);
        reportAttemptsIndexMask = Integer.reverse(-1);
        reportAttemptsKey = Long.reverse(-5078375115390315918L);
        reportAttemptsArgCount = 0 >>> 136 | 0 << ~136 + 1;
        reportPeakIndex = Integer.reverse(1342177280);
        reportPeakKey = Long.reverse(-6231296619997162894L);
        reportPeakMask = Long.reverse(1152921504606846976L);
        reportPeakSuffixIndex = Integer.reverse(-805306368);
        reportPeakSuffixKey = Long.reverse(-6231296619997162894L);
        reportPeakSuffixMask = Long.reverse(1152921504606846976L);
        reportPeakArgCount = Integer.reverse(0);
        reportBytesIndex = 768 >>> 6 | 768 << ~6 + 1;
        reportBytesKey = Long.reverse(-6231296619997162894L);
        reportBytesMask = Long.reverse(1152921504606846976L);
        reportBytesArgCount = (0 >>> 58 | 0 << -58) & ~0;
        reportFailuresIndex = (52 >>> 194 | 52 << -194) & ~0;
        reportFailuresKey = Long.reverse(-6231296619997162894L);
        reportFailuresMask = Long.reverse(1152921504606846976L);
        reportFailuresArgCount = 0 >>> 233 | 0 << ~233 + 1;
        reportStatsIndex = Integer.reverse(1879048192);
        reportStatsKey = Long.reverse(-6231296619997162894L);
        reportStatsMask = Long.reverse(1152921504606846976L);
        reportStatsArgCount = Integer.reverse(0);
        reportContextIndex = 3840 >>> 72 | 3840 << ~72 + 1;
        reportContextKey = Long.reverse(-6231296619997162894L);
        reportContextMask = Long.reverse(1152921504606846976L);
        reportContextArgCount = Integer.reverse(0);
        // 80 rotated right by 34 mod 32 = 2 gives 20. refreshStrings divides this dividend by
        // REFRESH_STEP.
        refreshDividend = (80 >>> 34 | 80 << -34) & ~0;
        refreshDueResult = 16777216 >>> 248 | 16777216 << ~248 + 1;
        refreshSkippedResult = 0 >>> 172 | 0 << ~172 + 1;
        // 311296 is 19 * 2^14, and rotating it right by 142 mod 32 = 14 leaves 19. That is one
        // less than the slot count, so phase never indexes past slot 19.
        phaseLimit = (311296 >>> 142 | 311296 << -142) & ~0;
        phaseStartValue = Integer.reverse(0);
        // All reset and next-slot values below are 0, so tickWindow clears counters and slots
        // instead of seeding them.
        joinResetValue = (0 >>> 239 | 0 << ~239 + 1) & ~0;
        hitResetValue = Integer.reverse(0);
        connectionResetValue = Integer.reverse(0);
        failureResetValue = 0 >>> 189 | 0 << -189;
        loginResetValue = Integer.reverse(0);
        passResetValue = Integer.reverse(0);
        rejectResetValue = Integer.reverse(0);
        switchResetValue = Integer.reverse(0);
        retryResetValue = Integer.reverse(0);
        timeoutResetValue = Integer.reverse(0);
        currentSlotResetValue = 0 >>> 138 | 0 << -138;
        connectionSlotResetValue = Integer.reverse(0);
        failureSlotResetValue = (0 >>> 214 | 0 << -214) & ~0;
        // windowRolledResult is 1 and windowKeptResult is 0, so tickWindow returns true only when
        // it wraps.
        windowRolledResult = Integer.reverse(Integer.MIN_VALUE);
        phaseIncrement = Integer.reverse(Integer.MIN_VALUE);
        nextCurrentSlotValue = Integer.reverse(0);
        nextConnectionSlotValue = (0 >>> 40 | 0 << -40) & ~0;
        nextFailureSlotValue = 0 >>> 200 | 0 << ~200 + 1;
        windowKeptResult = (0 >>> 193 | 0 << -193) & ~0;
        connectionsHighFlag = Integer.reverse(Integer.MIN_VALUE);
        connectionsLowFlag = Integer.reverse(0);
        failuresHighFlag = 32768 >>> 239 | 32768 << ~239 + 1;
        failuresLowFlag = (0 >>> 89 | 0 << ~89 + 1) & ~0;
        // 0x28000000 reverses to 20, the fixed retry limit computeState compares against;
        // timeoutThreshold gets the same 20.
        retryThreshold = Integer.reverse(671088640);
        retriesHighFlag = Integer.reverse(Integer.MIN_VALUE);
        retriesLowFlag = Integer.reverse(0);
        timeoutThreshold = Integer.reverse(671088640);
        timeoutsHighFlag = 32 >>> 165 | 32 << ~165 + 1;
        timeoutsLowFlag = Integer.reverse(0);
        passesHighFlag = (134217728 >>> 155 | 134217728 << ~155 + 1) & ~0;
        passesLowFlag = Integer.reverse(0);
        rejectsHighFlag = 1048576 >>> 148 | 1048576 << -148;
        rejectsLowFlag = 0 >>> 106 | 0 << ~106 + 1;
        joinsHighFlag = Integer.reverse(Integer.MIN_VALUE);
        joinsLowFlag = 0 >>> 137 | 0 << -137;
        // Reversing the bits gives 0x3FD3333333333333, which longBitsToDouble reads as about 0.3.
        switchRatio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        attemptsLabelIndex = 1048576 >>> 16 | 1048576 << -16;
        attemptsLabelKey = Long.reverse(-6231296619997162894L);
        attemptsLabelMask = Long.reverse(1152921504606846976L);
        bytesLabelIndex = 17 >>> 160 | 17 << ~160 + 1;
        bytesLabelIndexMask = Integer.reverse(-1);
        bytesLabelKey = Long.reverse(-5078375115390315918L);
        failureTotalLabelIndex = 73728 >>> 76 | 73728 << ~76 + 1;
        failureTotalLabelKey = Long.reverse(-5078375115390315918L);
        peakLabelIndex = Integer.reverse(-939524096);
        peakLabelKey = Long.reverse(-6231296619997162894L);
        peakLabelMask = Long.reverse(1152921504606846976L);
        joinLabelIndex = Integer.reverse(671088640);
        joinLabelIndexMask = Integer.reverse(-1);
        joinLabelKey = Long.reverse(-5078375115390315918L);
        passLabelIndex = (1409286144 >>> 186 | 1409286144 << ~186 + 1) & ~0;
        passLabelIndexMask = -1 >>> 182 | -1 << ~182 + 1;
        passLabelKey = Long.reverse(-5078375115390315918L);
        // A negative constant rotates the same way: 0x80000005 rotated right by 222 mod 32 = 30
        // gives 2 | 20 = 22.
        rejectLabelIndex = (-2147483643 >>> 222 | -2147483643 << ~222 + 1) & ~0;
        rejectLabelKey = Long.reverse(-6231296619997162894L);
        rejectLabelMask = Long.reverse(1152921504606846976L);
        hitLabelIndex = (-2147483637 >>> 255 | -2147483637 << -255) & ~0;
        hitLabelKey = Long.reverse(-6231296619997162894L);
        hitLabelMask = Long.reverse(1152921504606846976L);
        connectionLabelIndex = (393216 >>> 206 | 393216 << ~206 + 1) & ~0;
        connectionLabelKey = Long.reverse(-5078375115390315918L);
        failureLabelIndex = 1638400 >>> 144 | 1638400 << ~144 + 1;
        failureLabelIndexMask = Integer.reverse(-1);
        failureLabelKey = Long.reverse(-5078375115390315918L);
        loginLabelIndex = Integer.reverse(1476395008);
        loginLabelKey = Long.reverse(-5078375115390315918L);
        switchLabelIndex = Integer.reverse(-671088640);
        switchLabelKey = Long.reverse(-6231296619997162894L);
        switchLabelMask = Long.reverse(1152921504606846976L);
        retryLabelIndex = 896 >>> 5 | 896 << -5;
        retryLabelKey = Long.reverse(-6231296619997162894L);
        retryLabelMask = Long.reverse(1152921504606846976L);
        timeoutLabelIndex = Integer.reverse(-1207959552);
        timeoutLabelIndexMask = -1 >>> 149 | -1 << ~149 + 1;
        timeoutLabelKey = Long.reverse(-5078375115390315918L);
        headerLabelIndex = Integer.reverse(2013265920);
        headerLabelKey = Long.reverse(-6231296619997162894L);
        headerLabelMask = Long.reverse(1152921504606846976L);
        summaryLabelIndex = 126976 >>> 12 | 126976 << ~12 + 1;
        summaryLabelIndexMask = (-1 >>> 93 | -1 << ~93 + 1) & ~0;
        summaryLabelKey = Long.reverse(-5078375115390315918L);
        messageLabelIndex = 134217728 >>> 246 | 134217728 << -246;
        messageLabelKey = Long.reverse(-6231296619997162894L);
        messageLabelMask = Long.reverse(1152921504606846976L);
        lastJoinLabelIndex = Integer.reverse(-2080374784);
        lastJoinLabelKey = Long.reverse(-5078375115390315918L);
        lastQueryLabelIndex = (557056 >>> 46 | 557056 << -46) & ~0;
        lastQueryLabelKey = Long.reverse(-6231296619997162894L);
        lastQueryLabelMask = Long.reverse(1152921504606846976L);
        closingLabelIndex = Integer.reverse(-1006632960);
        closingLabelKey = Long.reverse(-6231296619997162894L);
        closingLabelMask = Long.reverse(1152921504606846976L);
        // 0x24000000 reverses to 36, the number of entries in each string table and the number of
        // decodeSite methods.
        cacheSize = Integer.reverse(603979776);
        encryptedSize = Integer.reverse(603979776);
        // Both tables are allocated before initStrings runs, because initStrings writes straight
        // into decryptedStrings and a reads decryptCache.
        decryptCache = new String[cacheSize];
        decryptedStrings = new String[encryptedSize];
        initStrings();
    }

    /**
     * Cleared whenever tickWindow wraps phase back to 0; getPageStore exposes it.
     */
    private final CounterReport sink = new CounterReport();
    /**
     * Joins since the last phase wrap. tickWindow folds it into peakCount before clearing it, and
     * computeState compares it with JOIN_LIMIT.
     */
    private final AtomicInteger joinCounter = new AtomicInteger();
    private final AtomicInteger passCounter = new AtomicInteger();
    private final AtomicInteger rejectCounter = new AtomicInteger();
    private final AtomicInteger hitCounter = new AtomicInteger();
    private final AtomicInteger connectionCounter = new AtomicInteger();
    private final AtomicInteger failureCounter = new AtomicInteger();
    /**
     * Attempts since the last wrap; isBlocked compares this count with SECONDARY_LIMIT.
     */
    private final AtomicInteger logins = new AtomicInteger();
    /**
     * Largest per-cycle join count seen since the last closeWindow, which reads it and clears it.
     */
    private final AtomicInteger peakCount = new AtomicInteger();
    /**
     * Switches since the last wrap; computeState weighs this count against joinCounter.
     */
    private final AtomicInteger switchCounter = new AtomicInteger();
    private final AtomicInteger retryCounter = new AtomicInteger();
    private final AtomicInteger timeoutCounter = new AtomicInteger();
    /**
     * Most recent closed window. isWithinLimit measures from its timestamp, and closeWindow merges
     * it into the next record while it is still incomplete.
     */
    private AuthChallenge lastWindow;
    /**
     * Texts set from table entries in the constructor and replaced by refreshStrings with
     * formatted slot sums.
     */
    private String summary;
    private String header;
    private String message;
    /**
     * Window total of joins; switchState and closeWindow's report both clear it.
     */
    private final AtomicLong totalAttempts = new AtomicLong();
    /**
     * Counts recordConnection calls, one per call, for the current window.
     */
    private final AtomicLong bytesCount = new AtomicLong();
    private final AtomicLong failureTotal = new AtomicLong();
    /**
     * Per-phase join counts indexed by phase, so they need phaseLimit + 1 = 20 slots.
     */
    private final AtomicIntegerArray currentState = new AtomicIntegerArray(currentStateSize);
    private final AtomicIntegerArray connectionSlots = new AtomicIntegerArray(connectionSlotsSize);
    private final AtomicIntegerArray failureSlots = new AtomicIntegerArray(failureSlotsSize);
    /**
     * Set to the current time by switchState and back to 0 by closeWindow, so 0 means no window is
     * open.
     */
    private long windowStart;
    /**
     * Current slot index, 0 through 19. Only tickWindow moves it, but the record methods read it
     * without locking.
     */
    private byte phase;
    /**
     * Position in nextPhase's eight-call cycle.
     */
    private byte step;
    /**
     * Starts as NONE; switchState, setState and the two expiry checks replace it, and closeWindow
     * resets it.
     */
    private ChallengeInfo state = ChallengeInfo.NONE;
    /**
     * Time of the last join-side state change; isExpiredNow compares it with JOIN_INTERVAL.
     */
    private long lastJoinTime;
    private long lastQueryTime;

    /**
     * Reads entries 0, 1 and 2 through three separate call sites. The first instance links those
     * sites and decrypts the entries, and later instances reuse the cached plaintext.
     */
    public ServiceContext() {
        header = decodeSite0(initialHeaderIndex, initialHeaderKey ^ initialHeaderMask);
        summary = decodeSite1(initialSummaryIndex, initialSummaryKey ^ initialSummaryMask);
        message = decodeSite2(initialMessageIndex, initialMessageKey ^ initialMessageMask);
    }

    // Fills the encrypted string table; only the first pass runs.
    private static void initStrings() {
        try {
            // The seed XORed with the fixed constant gives the long whose eight bytes become the
            // DES key.
            stringKeySeed = 5640863350838501781L;
            long key = stringKeySeed ^ 0xdc1b2d76876f068eL;
            // The transformation and key-factory names are built from byte values at run time. If
            // the JDK lacks either algorithm, getInstance throws and the class fails to
            // initialise.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (7 + 62),
                    (byte) (25 + 58), (byte) (43 + 4), (byte) (24 + 43), (byte) (26 + 40), (byte) (3 + 64),
                    (byte) (19 + 28), (byte) (10 + 70), (byte) (23 + 52), 67, (byte) (70 + 13), (byte) (48 + 5),
                    (byte) (20 + 60), (byte) (92 + 5), (byte) (78 + 22), (byte) (14 + 86), (byte) (29 + 76),
                    (byte) (104 + 6), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), 83},
                    StandardCharsets.UTF_8));
            // Splits key big-endian. Byte 0 is bits 63 to 56, and for i from 1 to 7 the left shift
            // by 8i drops the higher bytes before >>> 56 keeps byte i. For key 0x0102030405060708
            // the array becomes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the eight-byte IV matches the eight-byte DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    // Case 0 writes all 36 entries, 0 through 35, which is the full range a may
                    // index.
                    case 0:
                        // Each entry comes from a helper applied to a literal, the byte 118 and a
                        // small int. The result must be Base64 text, because a passes it to
                        // Base64.getDecoder().decode.
                        decryptedStrings[0] = TextUnmasker.unmask("\u01af\u01af\u01bc\u01b5\u01b8\u01e8\u01d6\u01b9\u01c8\u01c1\u01ce\u01b3",
                                (byte) 118, 65);
                        decryptedStrings[1] = StringDecoderK.decipher("\u055b\u055b\u0568\u0561\u0564\u0594\u0582\u0565\u0574\u056d\u057a\u055f",
                                (byte) 118, 67);
                        decryptedStrings[2] = CharShifter.unscramble("\u01af\u01af\u01bc\u01b5\u01b8\u01e8\u01d6\u01b9\u01c8\u01c1\u01ce\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[3] = GlyphDecoder.restore("\u05a7\u05a0\u0582\u0597\u057c\u0590\u05b2\u057b\u057c\u058d\u0595\u057a",
                                (byte) 118, 69);
                        decryptedStrings[4] = SymbolDecoder.unscramble("\u01b8\u01c1\u01e3\u01c2\u01b6\u01b4\u01ea\u01dc\u01e1\u01d7\u01e0\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[5] = LiteralDecoder.reveal("\u057f\u0585\u0563\u058d\u0566\u0553\u0568\u058b\u0554\u0582\u057a\u055f",
                                (byte) 118, 68);
                        decryptedStrings[6] = KeyedTextDecoder.unscramble("\u01b0\u01bd\u01bb\u01a6\u01d5\u01e0\u01e5\u01a4\u01d7\u01de\u01c2\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[7] = CipherTextDecoder.decipher("\u055c\u0569\u0567\u0552\u0581\u058c\u0591\u0550\u0583\u058a\u056e\u055f",
                                (byte) 118, 67);
                        decryptedStrings[8] = Base64TextDecoder.restore("\u0569\u0582\u0598\u0576\u059c\u0583\u056e\u0568\u05a7\u0566\u05b6\u059f\u058b\u0594\u058f\u0570\u0590\u0589\u0575\u0577\u05b1\u058a\u05ab\u0582\u0591\u0596\u05a1\u05b4\u0595\u05bf\u0588\u0592",
                                (byte) 118, 69);
                        decryptedStrings[9] = CipherTextDecoder.unmask("\u01d1\u01cf\u01dc\u01dd\u01c3\u01c6\u01d4\u01b5\u01a5\u01e3\u01c0\u01a8\u01de\u01ca\u01c5\u01e8\u01f1\u01e5\u01f6\u01eb\u01d7\u01d1\u01c9\u01f8\u01d9\u01da\u01c7\u01d9\u01e9\u01ec\u01f9\u01ec",
                                (byte) 118, 65);
                        decryptedStrings[10] = StringDecoderK.restore("\u059b\u057d\u0575\u056a\u0599\u0599\u0592\u05a7\u0594\u05a8\u05a2\u0580\u0581\u0592\u05af\u0573\u0594\u058c\u0592\u05bc\u0598\u0594\u05be\u057b\u058b\u0583\u05bf\u057f\u05b3\u05c0\u0596\u05be",
                                (byte) 118, 69);
                        decryptedStrings[11] = XorTextDecoder.unwrap("\u0581\u0567\u059c\u0581\u0577\u0585\u0587\u05a1\u0589\u058b\u05a3\u057a",
                                (byte) 118, 70);
                        decryptedStrings[12] = StringVault.reveal("\u057d\u057b\u0588\u0589\u056f\u0572\u0580\u0561\u0551\u058f\u056a\u0564\u059b\u056f\u057e\u059b\u0588\u056d\u059a\u0571\u056e\u0570\u059f\u059a\u0561\u0579\u059a\u056b\u058a\u05ab\u057e\u05a9",
                                (byte) 118, 68);
                        decryptedStrings[13] = TokenDecoder.reveal("\u057d\u057b\u0588\u0589\u056f\u0572\u0580\u0561\u0551\u058f\u056a\u0589\u0576\u0596\u0589\u058a\u057f\u057e\u0590\u0598\u059e\u0586\u0564\u0571\u0593\u05a6\u0584\u05a7\u057a\u0580\u058b\u056f",
                                (byte) 118, 68);
                        decryptedStrings[14] = MessageDecoder.unmask("\u01b8\u01c0\u01cf\u01d5\u01dd\u01ca\u01b5\u01e7\u01e9\u01bf\u01df\u01bc\u01e4\u01c3\u01bc\u01bd\u01ac\u01f4\u01ea\u01d4\u01e5\u01e7\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[15] = LabelDecoder.unscramble("\u01d1\u019e\u01b6\u01bd\u01b8\u01d6\u01aa\u01a6\u01a8\u01c0\u01e4\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[16] = PhraseDecoder.unwrap("\u058c\u05ac\u0588\u056a\u0585\u0599\u056f\u059c\u05a8\u0595\u05a7\u057f\u05b0\u05b6\u0581\u0589\u05b8\u058f\u05a7\u0578\u058d\u0572\u05c2\u05c2\u05bf\u05bc\u05a4\u058f\u05b2\u05b6\u05a5\u0588\u05ca\u05a1\u05c5\u05cd\u05b9\u05af\u0588\u0590\u05b4\u05bf\u05c3\u059a",
                                (byte) 118, 70);
                        decryptedStrings[17] = LabelDecoder.restore("\u058a\u05ad\u0595\u0587\u05b0\u057b\u056f\u059c\u059d\u0589\u0586\u05b1\u0580\u0591\u05a8\u0591\u0595\u0572\u05bc\u05ac\u059e\u0598\u0585\u0586",
                                (byte) 118, 69);
                        decryptedStrings[18] = WordDecoder.unwrap("\u059c\u0585\u0577\u05a7\u056c\u05a6\u05ac\u0593\u057d\u05ab\u058b\u0593\u0590\u0590\u05b1\u0594\u05a5\u0591\u05aa\u0579\u05a0\u0588\u0585\u0586",
                                (byte) 118, 70);
                        decryptedStrings[19] = CharMapDecoder.unwrap("\u057d\u0577\u0595\u0569\u0581\u0587\u058d\u059b\u0571\u05b0\u056f\u0588\u0574\u0586\u058e\u05a9\u059a\u0572\u057a\u05b4\u05bf\u058e\u059b\u0591\u058f\u05ba\u05b9\u05b9\u059e\u0587\u05bb\u0588",
                                (byte) 118, 70);
                        decryptedStrings[20] = TokenDecoder.unmask("\u0196\u01d8\u01b8\u01e0\u01bc\u01e2\u01aa\u01d6\u01c0\u01cc\u01ca\u01b3",
                                (byte) 118, 65);
                        decryptedStrings[21] = TextRestorer.decipher("\u058c\u057f\u0591\u0571\u057c\u0583\u0573\u0568\u058a\u0574\u0598\u055f",
                                (byte) 118, 67);
                        decryptedStrings[22] = Base64TextDecoder.decode("\u056f\u0569\u057f\u0569\u0585\u058f\u056f\u0577\u0580\u0573\u0566\u055f",
                                (byte) 118, 67);
                        decryptedStrings[23] = ArrayStringDecoder.unscramble("\u01bf\u01ad\u01d3\u01c5\u01d7\u01d5\u01b7\u01e5\u01d7\u01da\u01ce\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[24] = Base64TextDecoder.reveal("\u0542\u054b\u054c\u0561\u0561\u0551\u0563\u0576\u056e\u056e\u0555\u055f",
                                (byte) 118, 68);
                        decryptedStrings[25] = SequenceDecoder.unwrap("\u059b\u058a\u057b\u0586\u05a7\u05a9\u05b1\u0588\u059b\u059e\u0585\u057a",
                                (byte) 118, 70);
                        decryptedStrings[26] = ShuffleDecoder.unwrap("\u0585\u0584\u05a2\u059b\u056f\u05a5\u05a6\u056c\u056b\u0574\u0581\u057a",
                                (byte) 118, 70);
                        decryptedStrings[27] = PhraseDecoder.decipher("\u0570\u055c\u0582\u0561\u0595\u054c\u0562\u0584\u0579\u056b\u058c\u058a\u0573\u057e\u0558\u057d\u057d\u0558\u0560\u058d\u055e\u056d\u056a\u056b",
                                (byte) 118, 67);
                        decryptedStrings[28] = RotatingDecoder.restore("\u0567\u0597\u05a1\u05aa\u0581\u057f\u056b\u059c\u05b0\u05a4\u05a0\u0595\u05ae\u0582\u05b1\u058d\u0574\u0576\u05af\u058b\u0593\u05c0\u05ad\u0595\u05bc\u05bd\u057b\u05c0\u05a2\u05be\u05b4\u05bb",
                                (byte) 118, 69);
                        decryptedStrings[29] = ArrayStringDecoder.unwrap("\u05a6\u0586\u058c\u0579\u0597\u056c\u058b\u059d\u0573\u056f\u0591\u05b2\u05b1\u0575\u0572\u0597\u05ae\u0597\u0597\u0595\u059c\u05be\u0585\u0586",
                                (byte) 118, 70);
                        decryptedStrings[30] = StringVault.unmask("\u01d1\u01a3\u01a2\u01b1\u01c4\u01a9\u01d6\u01d5\u01d4\u01b6\u01ad\u01a6\u01bb\u01e9\u01f3\u01ad\u01f3\u01b2\u01f5\u01e3\u01c0\u01d1\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[31] = KeyedTextDecoder.unmask("\u01b2\u01ce\u01d5\u01a1\u01b9\u01a9\u01df\u01a3\u01d5\u01a6\u01dd\u01bb\u01e7\u01e5\u01a9\u01e9\u01bf\u01f0\u01ac\u01af\u01ef\u01f7\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[32] = RotatingDecoder.restore("\u0579\u0563\u05ac\u05aa\u05ac\u05a2\u056c\u05ae\u0589\u058c\u059e\u0582\u057f\u0577\u0584\u05ab\u05b5\u0576\u056f\u0592\u0578\u05be\u0585\u0586",
                                (byte) 118, 69);
                        decryptedStrings[33] = CharMapDecoder.unwrap("\u05a6\u058d\u058b\u05a3\u0583\u057c\u059d\u05ac\u056f\u056f\u0583\u0576\u05a0\u05a1\u05a9\u0582\u0592\u058f\u05ab\u057e\u058d\u0588\u0585\u0586",
                                (byte) 118, 70);
                        decryptedStrings[34] = TextRestorer.restore("\u0574\u0578\u058e\u058c\u0561\u0590\u057b\u05a2\u0584\u05a9\u05a6\u05b2\u0569\u0582\u05a9\u0598\u05bc\u0592\u0591\u0593\u059f\u05ae\u0585\u0586",
                                (byte) 118, 69);
                        decryptedStrings[35] = LiteralDecoder.decipher("\u058d\u058c\u0584\u0592\u0592\u058f\u057f\u0570\u0583\u0569\u0572\u055f",
                                (byte) 118, 67);
                        break;
                    case 1:
                        decryptedStrings[0] = MessageDecoder.unwrap("\u0566\u059b\u058b\u0579\u0569\u05a9\u05af\u059b\u0590\u057d\u05af\u057a",
                                (byte) 118, 70);
                        decryptedStrings[1] = StreamTextDecoder.restore("\u0585\u0575\u059d\u0580\u0588\u05aa\u05a7\u056a\u0593\u0588\u057d\u057a",
                                (byte) 118, 69);
                        decryptedStrings[2] = StringVault.unwrap("\u0579\u05a4\u0580\u0597\u0578\u057c\u056d\u05a5\u0571\u0593\u0591\u057a",
                                (byte) 118, 70);
                        decryptedStrings[3] = CharShifter.unscramble("\u01b9\u01d1\u01a5\u01d1\u01da\u01dd\u01eb\u01d5\u01ec\u01d6\u01b6\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[4] = ScrambleDecoder.unmask("\u01a0\u01bb\u01bb\u01b1\u01e5\u01b3\u01e5\u01a2\u01d8\u01c1\u01ca\u01b3",
                                (byte) 118, 65);
                        decryptedStrings[5] = OffsetDecoder.decipher("\u0590\u0560\u0552\u0592\u0581\u056f\u055f\u0552\u0587\u0594\u056e\u055f",
                                (byte) 118, 67);
                        decryptedStrings[6] = StringDecoderK.decode("\u01a2\u01bf\u01af\u01a0\u01bc\u01d8\u01df\u01c3\u01c9\u01bb\u01d8\u01b3",
                                (byte) 118, 66);
                        decryptedStrings[7] = ScrambleDecoder.decipher("\u054b\u0571\u056c\u056e\u057e\u0595\u0576\u0593\u056c\u0566\u0559\u055f",
                                (byte) 118, 67);
                        decryptedStrings[8] = LabelDecoder.reveal("\u054e\u0567\u057d\u055b\u0581\u0568\u0553\u054d\u058c\u054b\u059b\u0584\u0570\u0579\u0574\u0555\u0575\u056e\u055a\u055c\u0596\u0579\u0583\u057e\u0586\u0589\u0565\u0568\u0578\u0565\u058e\u0583\u058c\u05b0\u0568\u058d\u0572\u05ad\u0574\u0582\u0570\u05a9\u0571\u057f",
                                (byte) 118, 68);
                        decryptedStrings[9] = ArrayStringDecoder.reveal("\u057d\u057b\u0588\u0589\u056f\u0572\u0580\u0561\u0551\u058f\u056c\u0554\u058a\u0576\u0571\u0594\u059d\u0591\u05a2\u0597\u0583\u0586\u0595\u0574\u055f\u05a9\u0578\u0587\u05a7\u05a6\u0597\u05a5\u059e\u05a0\u05b1\u0593\u0589\u057e\u05af\u05aa\u0590\u05b7\u0571\u057f",
                                (byte) 118, 68);
                        decryptedStrings[10] = RotatingDecoder.decipher("\u0580\u0562\u055a\u054f\u057e\u057e\u0577\u058c\u0579\u058d\u0587\u0565\u0566\u0577\u0594\u0558\u0579\u0571\u0577\u05a1\u057d\u056f\u0572\u0595\u0567\u0594\u0573\u057a\u0589\u0583\u056b\u05a7\u057e\u0589\u0590\u059e\u0585\u056b\u0581\u056d\u05a1\u056b\u05a4\u057f",
                                (byte) 118, 67);
                        decryptedStrings[11] = NameDecoder.decipher("\u054b\u0550\u056f\u0566\u0553\u0595\u056c\u0587\u058f\u058f\u0598\u055f",
                                (byte) 118, 67);
                        decryptedStrings[12] = XorTextDecoder.restore("\u0598\u0596\u05a3\u05a4\u058a\u058d\u059b\u057c\u056c\u05aa\u0585\u057f\u05b6\u058a\u0599\u05b6\u05a3\u0588\u05b5\u058c\u0589\u058a\u057f\u05ae\u058f\u0591\u057b\u05c3\u05c1\u05a7\u05ba\u05a0",
                                (byte) 118, 69);
                        decryptedStrings[13] = CipherTextDecoder.reveal("\u057d\u057b\u0588\u0589\u056f\u0572\u0580\u0561\u0551\u058f\u056a\u0589\u0576\u0596\u0589\u058a\u057f\u057e\u0590\u0598\u059e\u0584\u0573\u0567\u057a\u0588\u05a9\u057e\u058a\u059d\u0584\u05b0",
                                (byte) 118, 68);
                        decryptedStrings[14] = DescriptorDecoder.decipher("\u0564\u056c\u057b\u0581\u0589\u0576\u0561\u0593\u0595\u056b\u058b\u0569\u054e\u0587\u058f\u055d\u056f\u058d\u0594\u0590\u0582\u0584\u0587\u0595\u0573\u055f\u0584\u0589\u0578\u058d\u05ab\u058b",
                                (byte) 118, 67);
                        decryptedStrings[15] = DescriptorDecoder.decipher("\u0565\u0564\u0585\u0583\u0591\u0591\u054f\u0569\u0555\u0552\u0584\u055f",
                                (byte) 118, 67);
                        decryptedStrings[16] = SymbolDecoder.decipher("\u0571\u0591\u056d\u054f\u056a\u057e\u0554\u0581\u058d\u057a\u058c\u0564\u0595\u059b\u0566\u056e\u059d\u0574\u058c\u055d\u0572\u0557\u05a7\u05a7\u05a4\u05a1\u0589\u0574\u0597\u059b\u058a\u056d\u0586\u056e\u059d\u05ad\u05a0\u0567\u05a6\u0594\u05b6\u059a\u059a\u057f",
                                (byte) 118, 67);
                        decryptedStrings[17] = CharShifter.unscramble("\u01c3\u01e6\u01ce\u01c0\u01e9\u01b4\u01a8\u01d5\u01d6\u01c2\u01bf\u01aa\u01e7\u01dd\u01e8\u01c1\u01aa\u01c8\u01cc\u01e0\u01c3\u01e7\u01be\u01bf",
                                (byte) 118, 66);
                        decryptedStrings[18] = KeyedTextDecoder.reveal("\u0581\u056a\u055c\u058c\u0551\u058b\u0591\u0578\u0562\u0590\u0570\u0595\u0579\u0568\u0572\u057e\u0572\u055d\u0574\u0572\u055f\u0593\u056a\u056b",
                                (byte) 118, 68);
                        decryptedStrings[19] = MessageDecoder.decipher("\u0562\u055c\u057a\u054e\u0566\u056c\u0572\u0580\u0556\u0595\u0554\u056d\u0559\u056b\u0573\u058e\u057f\u0557\u055f\u0599\u05a4\u0570\u0576\u05a8\u0598\u0560\u057a\u058c\u05ac\u0576\u05a3\u0568",
                                (byte) 118, 67);
                        decryptedStrings[20] = MessageDecoder.unwrap("\u0565\u0565\u0587\u05a0\u059d\u0588\u0569\u05ac\u0581\u057e\u05b2\u058b\u05b1\u05a1\u056b\u05b8\u05a4\u05b8\u05ba\u0587\u058e\u05ae\u0585\u0586",
                                (byte) 118, 70);
                        decryptedStrings[21] = MessageDecoder.unmask("\u01a4\u019d\u01c4\u01c8\u01e4\u01b8\u01c0\u01e4\u01e9\u01bd\u01d8\u01f0\u01bb\u01dd\u01ec\u01db\u01c5\u01ac\u01ec\u01c4\u01d5\u01f7\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[22] = TextRestorer.reveal("\u0568\u0581\u0592\u0551\u0572\u0572\u0564\u058b\u0592\u0590\u0575\u0572\u058d\u059e\u0594\u055e\u057a\u0570\u057c\u057e\u0585\u05a3\u056a\u056b",
                                (byte) 118, 68);
                        decryptedStrings[23] = DescriptorDecoder.decode("\u054f\u054e\u0561\u056e\u0568\u0593\u054e\u054d\u0592\u0559\u0578\u0566\u0597\u0557\u0586\u059c\u057f\u0576\u055c\u0591\u0556\u0593\u056a\u056b",
                                (byte) 118, 68);
                        decryptedStrings[24] = MessageDecoder.decipher("\u057d\u056b\u0582\u0584\u0561\u0547\u054c\u0555\u0594\u0598\u0557\u0578\u057a\u057d\u0557\u0555\u059f\u057c\u059d\u055a\u059f\u057d\u056a\u056b",
                                (byte) 118, 67);
                        decryptedStrings[25] = TokenDecoder.unmask("\u01ae\u01af\u01a6\u01cf\u01a2\u01b7\u01e4\u01a3\u01d4\u01e4\u01d7\u01f0\u01a8\u01c2\u01db\u01cd\u01b3\u01b5\u01d6\u01ef\u01b4\u01f7\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[26] = KeyedTextDecoder.unscramble("\u01d1\u01b9\u01e3\u01b9\u01bb\u01e5\u01b3\u01b3\u01a8\u01c3\u01a4\u01d0\u01b0\u01cc\u01d1\u01c9\u01ab\u01b5\u01ac\u01b6\u01c0\u01e7\u01be\u01bf",
                                (byte) 118, 66);
                        decryptedStrings[27] = ScrambleDecoder.decipher("\u0570\u055c\u0582\u0561\u0595\u054c\u0562\u0584\u0579\u056b\u058f\u0565\u057b\u0592\u056e\u059f\u055b\u0553\u059a\u0579\u059d\u05a6\u057d\u0567\u0588\u0567\u059c\u05a2\u0582\u057f\u0580\u0585",
                                (byte) 118, 67);
                        decryptedStrings[28] = StringDecoderK.decipher("\u054c\u057c\u0586\u058f\u0566\u0564\u0550\u0581\u0595\u0589\u0585\u057a\u0593\u0567\u0596\u0572\u0559\u055b\u0594\u0570\u0578\u055d\u0566\u057b\u057d\u058a\u05a1\u056b\u05aa\u0568\u0587\u056f",
                                (byte) 118, 67);
                        decryptedStrings[29] = CipherTextDecoder.restore("\u05a6\u0586\u058c\u0579\u0597\u056c\u058b\u059d\u0573\u056f\u0592\u0596\u0580\u05b6\u058e\u0590\u0585\u0585\u059a\u05bb\u05bf\u0592\u057d\u05c1\u05c0\u05c5\u0583\u059b\u0590\u05bb\u05a8\u05c0",
                                (byte) 118, 69);
                        decryptedStrings[30] = LabelDecoder.unmask("\u01d1\u01a3\u01a2\u01b1\u01c4\u01a9\u01d6\u01d5\u01d4\u01b6\u01ad\u01a7\u01ef\u01ab\u01e0\u01a5\u01ec\u01e9\u01b4\u01c8\u01d1\u01f7\u01be\u01bf",
                                (byte) 118, 65);
                        decryptedStrings[31] = TokenDecoder.decipher("\u055e\u057a\u0581\u054d\u0565\u0555\u058b\u054f\u0581\u0552\u0589\u058d\u0554\u0597\u0586\u057a\u058c\u0557\u058d\u0592\u057a\u05a3\u056a\u056b",
                                (byte) 118, 67);
                        decryptedStrings[32] = TokenDecoder.unwrap("\u0579\u0563\u05ac\u05aa\u05ac\u05a2\u056c\u05ae\u0589\u058c\u0595\u0593\u0584\u0593\u05b6\u0576\u05b3\u059a\u05a5\u05b8\u058a\u0598\u0585\u0586",
                                (byte) 118, 70);
                        decryptedStrings[33] = CipherTextDecoder.restore("\u05a6\u058d\u058b\u05a3\u0583\u057c\u059d\u05ac\u056f\u056f\u0584\u0573\u05a8\u0595\u059a\u059a\u0598\u05ba\u059a\u0593\u059e\u05ae\u0585\u0586",
                                (byte) 118, 69);
                        decryptedStrings[34] = StringDecoderK.decipher("\u0559\u055d\u0573\u0571\u0546\u0575\u0560\u0587\u0569\u058e\u0588\u056c\u0572\u0589\u0586\u056b\u0592\u056f\u057d\u0570\u0570\u05a3\u056a\u056b",
                                (byte) 118, 67);
                        decryptedStrings[35] = ValueDecoder.decipher("\u057a\u0579\u0593\u0588\u0562\u0594\u054f\u0565\u0591\u0571\u056e\u055f",
                                (byte) 118, 67);
                        break;
                    case 2:
                        decryptedStrings[0] = EntryDecoder.reveal("\u055b\u055c\u0552\u0580\u0589\u0563\u0554\u0598\u0566\u0574\u0577\u0583\u0576\u0553\u0577\u0597\u0578\u0580\u0583\u0559\u058f\u057d\u056a\u056b",
                                (byte) 118, 68);
                        break;
                    case 4:
                        decryptedStrings[0] = StreamTextDecoder.reveal("\u0590\u056c\u0591\u054b\u054a\u058e\u0565\u0580\u0583\u058c\u056f\u0557\u056e\u0566\u0557\u059f\u0568\u0577\u055f\u058e\u059d\u0586\u05a0\u0561\u059a\u059f\u0580\u0578\u05a9\u0566\u058f\u057d",
                                (byte) 118, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow throws the original Throwable unchanged. A checked exception from
            // getInstance or init therefore leaves the static block as
            // ExceptionInInitializerError, and every later use of the class fails.
            throw rethrow(undeclared);
        }
    }

    // Looked up by name from the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // key arrives as Key ^ Mask or as a bare Key. XORing 8 and then the constant initStrings
        // also uses gives the long whose bytes form the DES key.
        key ^= 8;
        key ^= 0xDC1B2D76876F068EL;
        // Each index is decrypted at most once after a success, and later calls return the cached
        // String. Two threads that miss together both decrypt and store equal strings, so the race
        // only repeats work.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key factory are built anew on every miss, so no Cipher state
                // carries over from one entry to the next.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (63 + 6), 83,
                        (byte) (26 + 21), (byte) (37 + 30), (byte) (55 + 11), (byte) (65 + 2), (byte) (22 + 25),
                        (byte) (3 + 77), (byte) (70 + 5), (byte) (41 + 26), (byte) (10 + 73), 53, (byte) (70 + 10),
                        (byte) (14 + 83), (byte) (49 + 51), (byte) (85 + 15), (byte) (6 + 99), (byte) (46 + 64),
                        (byte) (7 + 96)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (19 + 64)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm surfaces as RuntimeException. Key or padding failures from
                // init and doFinal leave through the declared checked exceptions instead.
                throw new RuntimeException(StringDecoderK.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u04ae\u04a7\u04b6\u04b7\u04b1\u04b8\u0492\u04b1\u04bc\u04a8\u04af\u04b8\u04bc\u048c\u04b7", (byte) 45, 66));
            }
            // Same big-endian byte split as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) ((int) (key << (i1 * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // index must be 0 through 35, the size of both tables. The entry is Base64-decoded,
            // decrypted and read back as UTF-8 before it is cached.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Slot 1 holds the handle for c. Slot 0 and slots 2 through 36 each hold the linked CallSite
     * of one decodeSite method. Because this initializer runs after the static block, no
     * decodeSite may be called from that block, or cells would still be null.
     */
    private static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(37);

    /**
     * Finds a static method of this class by a fixed name and a descriptor decoded at run time,
     * adapts it with asType to the caller's (int, long) -> String type, and wraps it in a
     * MutableCallSite. maker only reaches the error text, so repeated names across sites have no
     * effect.
     */
    private static Object c(MethodHandles.Lookup caller, String maker, MethodType mt) {
        try {
            return new MutableCallSite(caller.findStatic(ServiceContext.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64TextDecoder.decode("\u04BB\u04DD\u04DF\u04BF\u04E3\u0502\u04FA\u0510\u04FC\u04CB\u0509\u04FF\u050D\u0507\u04D0\u04F5\u0517\u0516\u050E\u0514\u050E\u04E3", (byte) 74, 67), ServiceContext.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decode("\u04F6\u0503\u0502\u04C5\u0505\u0501\u04FC\u0505\u0510\u04FF\u04CC\u04FF\u050D\u0514\u050A\u0504\u0512\u0518\u04D4\u0868\u0861\u0870\u0871\u086B\u0872\u084C\u086B\u0876\u0862\u0869\u0872\u0876\u0846\u0871\u04EF", (byte) 74, 68) + maker + ArrayStringDecoder.decode("\u04CD", (byte) 74, 67) + mt.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
     * Throwable escape without a throws clause. The method never returns normally; its return type
     * only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable outcome of one link attempt: either a value or the LinkageError it failed with.
     * Storing one per slot makes a failed link report the same error on every later call.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first finished attempt win. A losing thread drops its
         * own cell and returns the stored one, so all callers share one CallSite per slot.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached link failure is thrown again here each time, instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Other results raise WrongMethodTypeException or
         * ClassCastException, which the Throwable branch wraps in BootstrapMethodError, so callers
         * only need to catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeSite methods to pass a's checked
         * exceptions out unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as it is; IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                e = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(re.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the exception itself, so
            // the trace keeps the original lookup failure.
            e.initCause(re.getCause() == null ? re : re.getCause());
            return e;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }

    /**
     * Resolves c once and caches either its handle or its LinkageError in slot 1. Every decodeSite
     * that links calls this first, and cell.get() rethrows a cached failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ServiceContext.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(re));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match c's signature exactly, because findStatic matches on the full method type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) -> String shape that every decodeSite passes to site and then uses with
     * invokeExact.
     */
    private static MethodType decodeType1() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * The first call links through c and caches the CallSite in slot 0; later calls skip straight
     * to invokeExact. invokeExact needs exactly (int, long) with a String cast, so changing an
     * argument type or dropping the cast throws WrongMethodTypeException. Anything a throws leaves
     * unwrapped through pass.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteCell cell = cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 2 because slot 1 belongs to the bootstrap handle; from here on each decodeSiteN
     * uses slot N + 1.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteCell cell = cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Third constructor text, cached in slot 3.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteCell cell = cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Report title for closeWindow. It reuses decodeSite0's name string but links its own CallSite
     * in slot 4, since the name only reaches c's error text.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteCell cell = cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Attempts line prefix for closeWindow, slot 5; like every site, a failed link is cached and
     * rethrown, not retried.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteCell cell = cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Peak line prefix, paired with decodeSite6, which supplies the text after the number.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteCell cell = cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Peak line suffix, slot 7.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteCell cell = cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Prefix for the line that reports bytesCount, slot 8.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteCell cell = cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Prefix for the failure total line, slot 9.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteCell cell = cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Prefix for the line that prints statistics.getCount(), slot 10.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteCell cell = cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Prefix for the final report line, which appends toString, slot 11.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteCell cell = cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * First of the twenty label sites toString uses, which occupy slots 12 through 31.
     */
    private static String decodeSite11(int index, long key) {
        CallSiteCell cell = cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite12(int index, long key) {
        CallSiteCell cell = cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite13(int index, long key) {
        CallSiteCell cell = cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite14(int index, long key) {
        CallSiteCell cell = cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite15(int index, long key) {
        CallSiteCell cell = cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite16(int index, long key) {
        CallSiteCell cell = cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite17(int index, long key) {
        CallSiteCell cell = cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite18(int index, long key) {
        CallSiteCell cell = cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite19(int index, long key) {
        CallSiteCell cell = cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite20(int index, long key) {
        CallSiteCell cell = cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite21(int index, long key) {
        CallSiteCell cell = cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite22(int index, long key) {
        CallSiteCell cell = cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite23(int index, long key) {
        CallSiteCell cell = cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite24(int index, long key) {
        CallSiteCell cell = cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite25(int index, long key) {
        CallSiteCell cell = cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite26(int index, long key) {
        CallSiteCell cell = cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite27(int index, long key) {
        CallSiteCell cell = cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite28(int index, long key) {
        CallSiteCell cell = cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite29(int index, long key) {
        CallSiteCell cell = cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Closing text toString appends after the last value, slot 31.
     */
    private static String decodeSite30(int index, long key) {
        CallSiteCell cell = cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * First of the five texts nextPhase hands out, which occupy slots 32 through 36.
     */
    private static String decodeSite31(int index, long key) {
        CallSiteCell cell = cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite32(int index, long key) {
        CallSiteCell cell = cells.get(33);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite33(int index, long key) {
        CallSiteCell cell = cells.get(34);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String decodeSite34(int index, long key) {
        CallSiteCell cell = cells.get(35);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 36 is the last index cells can hold, which is why cells has 37 entries.
     */
    private static String decodeSite35(int index, long key) {
        CallSiteCell cell = cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(36, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType1()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    public AtomicInteger getJoinCounter() {
        return joinCounter;
    }

    public void recordAttempt() {
        logins.incrementAndGet();
    }

    /**
     * Updates the per-cycle counter, this phase's slot and the window total together. The slot
     * feeds header through refreshStrings, and the total feeds closeWindow.
     */
    public void recordJoin() {
        joinCounter.incrementAndGet();
        currentState.incrementAndGet(phase);
        totalAttempts.incrementAndGet();
    }

    /**
     * Because loginsHighResult is 1 and loginsLowResult 0, this is true exactly when logins
     * exceeds SECONDARY_LIMIT. With a limit of 10, the eleventh recordAttempt in a cycle turns it
     * on, and tickWindow's wrap turns it off.
     */
    public boolean isBlocked() {
        return logins.get() > ProviderRegistry.SECONDARY_LIMIT.getInt() ? (loginsHighResult & 1) != 0 : (loginsLowResult & 1) != 0;
    }

    /**
     * Failure counts go to the per-cycle counter, this phase's failure slot and the window total,
     * which closeWindow reports and clears.
     */
    public void recordFailure() {
        failureCounter.incrementAndGet();
        failureSlots.incrementAndGet(phase);
        failureTotal.incrementAndGet();
    }

    public void recordRetry() {
        retryCounter.incrementAndGet();
    }

    public ChallengeInfo getState() {
        return state;
    }

    /**
     * Query-side twin of isExpiredNow. It returns true when it skips the check and when it
     * switches state, and false only when computeState finds no query-guarded state after
     * QUERY_INTERVAL has passed.
     */
    public boolean isExpired(long now) {
        // now - lastQueryTime is compared with QUERY_INTERVAL; setState stores currentTimeMillis
        // in lastQueryTime, so callers should pass now in milliseconds too.
        if (state.queryGuarded || (now - lastQueryTime) <= ProviderRegistry.QUERY_INTERVAL.getInt()) {
            return queryCheckSkipped != 0;
        }
        ChallengeInfo current = computeState();
        // A null result or a state without queryGuarded leaves state unchanged.
        if (current != null && current.queryGuarded) {
            state = current;
            // Recording now makes the next check wait a full QUERY_INTERVAL again.
            lastQueryTime = now;
            return queryStateSwitched != 0;
        }
        return queryStateKept != 0;
    }

    /**
     * Query events are counted in timeoutCounter, which computeState compares with
     * timeoutThreshold.
     */
    public void recordQuery() {
        timeoutCounter.incrementAndGet();
    }

    public void recordHit() {
        hitCounter.incrementAndGet();
    }

    public AtomicInteger getRejectCounter() {
        return rejectCounter;
    }

    public AtomicInteger getPassCounter() {
        return passCounter;
    }

    /**
     * Opens a window: stamps windowStart and clears the three window totals that closeWindow later
     * reports. The per-cycle counters are left for tickWindow.
     */
    public synchronized void switchState(ChallengeInfo state) {
        this.state = state;
        windowStart = System.currentTimeMillis();
        totalAttempts.set(0);
        bytesCount.set(0);
        failureTotal.set(0);
    }

    public CounterReport getPageStore() {
        return sink;
    }

    public String getSummary() {
        return summary;
    }

    public AuthChallenge getLastWindow() {
        return lastWindow;
    }

    /**
     * Checks the conditions in a fixed priority: connections and failures, then retries, timeouts,
     * passes and rejects, then joins. The first match wins. For example, with PRIMARY_LIMIT 5 and
     * SECONDARY_LIMIT 3, six connections and two failures give CONNECTIONS even if retries are
     * also high. It returns null when nothing is over its limit.
     */
    @Nullable
    public ChallengeInfo computeState() {
        // Each comparison uses a strict greater-than, so a count equal to its limit never counts
        // as high.
        boolean connectionsHigh = connectionCounter.get() > ProviderRegistry.PRIMARY_LIMIT.getInt() ? connectionsHighFlag != 0 : connectionsLowFlag != 0;
        boolean failuresHigh = failureCounter.get() > ProviderRegistry.SECONDARY_LIMIT.getInt() ? failuresHighFlag != 0 : failuresLowFlag != 0;
        if (connectionsHigh && failuresHigh) {
            return ChallengeInfo.CONNECTIONS_AND_FAILURES;
        }
        if (connectionsHigh) {
            return ChallengeInfo.CONNECTIONS;
        }
        if (failuresHigh) {
            return ChallengeInfo.FAILURES;
        }
        // Retries and timeouts use the fixed threshold of 20 instead of a registry limit.
        boolean retryHigh = retryCounter.get() > retryThreshold ? retriesHighFlag != 0 : retriesLowFlag != 0;
        if (retryHigh) {
            return ChallengeInfo.RETRIES;
        }
        boolean timeoutHigh = timeoutCounter.get() > timeoutThreshold ? timeoutsHighFlag != 0 : timeoutsLowFlag != 0;
        if (timeoutHigh) {
            return ChallengeInfo.TIMEOUTS;
        }
        boolean attemptsHigh = passCounter.get() > ProviderRegistry.PRIMARY_LIMIT.getInt() ? passesHighFlag != 0 : passesLowFlag != 0;
        boolean rejectsHigh = rejectCounter.get() > ProviderRegistry.SECONDARY_LIMIT.getInt() ? rejectsHighFlag != 0 : rejectsLowFlag != 0;
        if (attemptsHigh && rejectsHigh) {
            return ChallengeInfo.PASSES_AND_REJECTS;
        }
        if (attemptsHigh) {
            return ChallengeInfo.PASSES;
        }
        if (rejectsHigh) {
            return ChallengeInfo.REJECTS;
        }
        // Reaches this point only when none of the earlier counts is over its limit.
        long total = joinCounter.get();
        if (total > ProviderRegistry.JOIN_LIMIT.getInt() ? joinsHighFlag != 0 : joinsLowFlag != 0) {
            // With ratio 0.3 and 100 joins, 20 switches give 80 > 30, so the result is HITS or
            // JOINS. 75 switches give 25 > 30, which is false, so the result is SWITCHES.
            double ratio = total * switchRatio;
            if (total - switchCounter.get() > ratio) {
                if (hitCounter.get() > ProviderRegistry.HIT_LIMIT.getInt()) {
                    return ChallengeInfo.HITS;
                }
                return ChallengeInfo.JOINS;
            } else {
                return ChallengeInfo.SWITCHES;
            }
        }
        return null;
    }

    public long getWindowStart() {
        return windowStart;
    }

    /**
     * Blocks are counted in rejectCounter, the same counter getRejectCounter exposes.
     */
    public void recordBlock() {
        rejectCounter.incrementAndGet();
    }

    /**
     * With a last window timestamp of 1000 and window 500, now 1400 gives 400 <= 500 and returns
     * true, while now 1600 returns false. It also returns false before any window has closed.
     */
    public boolean isWithinLimit(long now, long window) {
        if (lastWindow != null && (now - lastWindow.timestamp <= window)) {
            return (withinLimitResult & 1) != 0;
        } else {
            return (outsideLimitResult & 1) != 0;
        }
    }

    /**
     * Locks the instance like switchState and tickWindow, so no window opens or rolls while this
     * one closes.
     */
    public synchronized AuthChallenge closeWindow(AntiBotCore core) {
        ReportTime time = new ReportTime();
        long attempts = totalAttempts.get();
        // Reads the peak and resets it to 0 in one step, so the next window starts its own peak.
        int peak = peakCount.getAndSet(peakResetValue);
        // An unfinished previous window is folded in. For example, 40 attempts now plus 15 from it
        // give 55, and peak becomes the larger of the two peaks.
        if (lastWindow != null && !lastWindow.isComplete()) {
            attempts += lastWindow.getAttempts();
            peak = Math.max(peak, lastWindow.getPeak());
        }
        // Uses windowStart as switchState set it; if no switchState happened since the last close,
        // the start is 0.
        lastWindow = new AuthChallenge(windowStart, System.currentTimeMillis(), attempts, peak, state);
        // Clearing state and windowStart marks that no window is open, which getWindowStart
        // reports as 0.
        state = ChallengeInfo.NONE;
        windowStart = 0L;
        Statistics statistics = core.getStatistics();
        ConsoleLog.info(decodeSite3(reportTitleIndex & reportTitleIndexMask, reportTitleKey)
                + TimeText.format(time, reportTitleFlag != 0), new Object[reportTitleArgCount]);
        // getAndSet reads and clears in one step. This line therefore shows the raw counter (40 in
        // the example above, not the merged 55), and the next window starts from 0.
        ConsoleLog.info(decodeSite4(reportAttemptsIndex & reportAttemptsIndexMask, reportAttemptsKey)
                + NumberText.format(totalAttempts.getAndSet(0L)), new Object[reportAttemptsArgCount]);
        ConsoleLog.info(decodeSite5(reportPeakIndex, reportPeakKey ^ reportPeakMask)
                + NumberText.format(peak) + decodeSite6(reportPeakSuffixIndex, reportPeakSuffixKey ^ reportPeakSuffixMask), new Object[reportPeakArgCount]);
        ConsoleLog.info(decodeSite7(reportBytesIndex, reportBytesKey ^ reportBytesMask)
                + NumberText.format(bytesCount.getAndSet(0L)), new Object[reportBytesArgCount]);
        ConsoleLog.info(decodeSite8(reportFailuresIndex, reportFailuresKey ^ reportFailuresMask)
                + NumberText.format(failureTotal.getAndSet(0L)), new Object[reportFailuresArgCount]);
        ConsoleLog.info(decodeSite9(reportStatsIndex, reportStatsKey ^ reportStatsMask)
                + NumberText.format(statistics.getCount()), new Object[reportStatsArgCount]);
        // Runs last, so toString shows the attempts, bytes, failure and peak counters already
        // cleared above.
        ConsoleLog.info(decodeSite10(reportContextIndex, reportContextKey ^ reportContextMask) + this, new Object[reportContextArgCount]);
        return lastWindow;
    }

    /**
     * Returns true when the state already guards joins or when JOIN_INTERVAL has not yet passed
     * since lastJoinTime. It also returns true after switching to a join-guarded state from
     * computeState, and false only when no such state is found.
     */
    public boolean isExpiredNow(long now) {
        if (state.joinGuarded || (now - lastJoinTime) <= ProviderRegistry.JOIN_INTERVAL.getInt()) {
            return joinCheckSkipped != 0;
        }
        ChallengeInfo current = computeState();
        if (current != null && current.joinGuarded) {
            // Recording now makes the next check wait a full JOIN_INTERVAL again.
            state = current;
            lastJoinTime = now;
            return joinStateSwitched != 0;
        }
        return joinStateKept != 0;
    }

    public AtomicLong getTotalAttempts() {
        return totalAttempts;
    }

    public String getHeader() {
        return header;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Skips are counted in passCounter, which computeState compares with PRIMARY_LIMIT.
     */
    public void recordSkip() {
        passCounter.incrementAndGet();
    }

    /**
     * step cycles through eight calls: calls 1 and 2 return entry 3, calls 3 and 4 entry 4, calls
     * 5 and 6 entry 5, and call 7 entry 6. Call 8 falls through, resets step to 0 and returns
     * entry 7. It is not synchronized.
     */
    public String nextPhase() {
        step += stepIncrement;
        switch (step) {
            case 1:
            case 2:
                return decodeSite31(earlyStepIndex, earlyStepKey ^ earlyStepMask);
            case 3:
            case 4:
                return decodeSite32(middleStepIndex, middleStepKey);
            case 5:
            case 6:
                return decodeSite33(lateStepIndex & lateStepIndexMask, lateStepKey);
            case 7:
                return decodeSite34(finalStepIndex, finalStepKey);
        }
        step = (byte) stepResetValue;
        return decodeSite35(overflowStepIndex, overflowStepKey ^ overflowStepMask);
    }

    public synchronized boolean refreshStrings() {
        // REFRESH_STEP must be between 1 and 20. If it is 0 the division throws, and above 20 the
        // quotient i is 0, so phase % i throws ArithmeticException.
        int i = refreshDividend / ProviderRegistry.REFRESH_STEP.getInt();
        // With REFRESH_STEP 5, i is 4, so the texts refresh at phases 0, 4, 8, 12 and 16.
        int force = (phase % i == 0) ? refreshDueResult : refreshSkippedResult;
        if (force != 0) {
            // header, message and summary come from the join, failure and connection histories
            // respectively, each summed over all 20 slots.
            header = TimeFormatter.decode(TimeFormatter.sumArray(currentState));
            message = TimeFormatter.decode(TimeFormatter.sumArray(failureSlots));
            summary = TimeFormatter.decode(TimeFormatter.sumArray(connectionSlots));
        }
        // Returns true exactly when the texts were rebuilt.
        return (force & 1) != 0;
    }

    /**
     * Unlike switchState, this leaves windowStart and the window totals alone. It only restarts
     * the join or query interval for states that track them, so the expiry checks wait a full
     * interval before they run computeState again.
     */
    public void setState(ChallengeInfo state) {
        this.state = state;
        long now = System.currentTimeMillis();
        if (state.tracksJoins()) {
            lastJoinTime = now;
        }
        if (state.tracksQueries()) {
            lastQueryTime = now;
        }
    }

    public void recordSwitch() {
        switchCounter.incrementAndGet();
    }

    /**
     * Each connection adds one to the per-cycle counter, to this phase's connection slot and to
     * bytesCount.
     */
    public void recordConnection() {
        connectionCounter.incrementAndGet();
        connectionSlots.incrementAndGet(phase);
        bytesCount.incrementAndGet();
    }

    /**
     * Alternates decrypted labels with live values; AtomicInteger and AtomicLong print their
     * current numbers. Each label is decrypted once and cached by a. The reads are not locked, so
     * the values may come from slightly different moments.
     */
    @Override
    public String toString() {
        return decodeSite11(attemptsLabelIndex, attemptsLabelKey ^ attemptsLabelMask) + getTotalAttempts()
                + decodeSite12(bytesLabelIndex & bytesLabelIndexMask, bytesLabelKey) + bytesCount
                + decodeSite13(failureTotalLabelIndex, failureTotalLabelKey) + failureTotal
                + decodeSite14(peakLabelIndex, peakLabelKey ^ peakLabelMask) + peakCount
                + decodeSite15(joinLabelIndex & joinLabelIndexMask, joinLabelKey) + getJoinCounter()
                + decodeSite16(passLabelIndex & passLabelIndexMask, passLabelKey) + getPassCounter()
                + decodeSite17(rejectLabelIndex, rejectLabelKey ^ rejectLabelMask) + getRejectCounter()
                + decodeSite18(hitLabelIndex, hitLabelKey ^ hitLabelMask) + hitCounter
                + decodeSite19(connectionLabelIndex, connectionLabelKey) + connectionCounter
                + decodeSite20(failureLabelIndex & failureLabelIndexMask, failureLabelKey) + failureCounter
                + decodeSite21(loginLabelIndex, loginLabelKey) + logins
                + decodeSite22(switchLabelIndex, switchLabelKey ^ switchLabelMask) + switchCounter
                + decodeSite23(retryLabelIndex, retryLabelKey ^ retryLabelMask) + retryCounter
                + decodeSite24(timeoutLabelIndex & timeoutLabelIndexMask, timeoutLabelKey) + timeoutCounter
                + decodeSite25(headerLabelIndex, headerLabelKey ^ headerLabelMask) + getHeader()
                + decodeSite26(summaryLabelIndex & summaryLabelIndexMask, summaryLabelKey) + getSummary()
                + decodeSite27(messageLabelIndex, messageLabelKey ^ messageLabelMask) + getMessage()
                + decodeSite28(lastJoinLabelIndex, lastJoinLabelKey) + lastJoinTime
                + decodeSite29(lastQueryLabelIndex, lastQueryLabelKey ^ lastQueryLabelMask) + lastQueryTime
                + decodeSite30(closingLabelIndex, closingLabelKey ^ closingLabelMask);
    }

    /**
     * Call once per phase step. Nineteen calls move phase from 0 to 19, and the twentieth wraps it
     * back to 0 and returns true.
     */
    public synchronized boolean tickWindow() {
        boolean switchWindow;
        // phase >= 19 means the last slot has just been filled. The wrap clears every per-cycle
        // counter but only slot 0 of each history, so slots 1 to 19 keep the previous cycle's
        // counts until phase reaches them again.
        if (phase >= phaseLimit) {
            phase = (byte) phaseStartValue;
            switchWindow = windowRolledResult != 0;
            sink.reset();
            long joins = joinCounter.getAndSet(joinResetValue);
            // Keeps the larger of the running peak and this cycle's joins. A peak of 12 and 30
            // joins gives 30, and 8 joins in the next cycle leave it at 30 until closeWindow
            // clears it.
            peakCount.updateAndGet(current -> joins > current ? (int) joins : current);
            hitCounter.set(hitResetValue);
            connectionCounter.set(connectionResetValue);
            failureCounter.set(failureResetValue);
            logins.set(loginResetValue);
            passCounter.set(passResetValue);
            rejectCounter.set(rejectResetValue);
            switchCounter.set(switchResetValue);
            retryCounter.set(retryResetValue);
            timeoutCounter.set(timeoutResetValue);
            // Slot 0 is cleared here because recording resumes there right after the wrap.
            currentState.set(phase, currentSlotResetValue);
            connectionSlots.set(phase, connectionSlotResetValue);
            failureSlots.set(phase, failureSlotResetValue);
        } else {
            switchWindow = windowKeptResult != 0;
            // Advancing first and then zeroing the new slot gives it a fresh count. The slot just
            // left keeps its total, so the histories always hold the current slot plus the 19 most
            // recently left.
            phase += phaseIncrement;
            currentState.set(phase, nextCurrentSlotValue);
            connectionSlots.set(phase, nextConnectionSlotValue);
            failureSlots.set(phase, nextFailureSlotValue);
        }
        return switchWindow;
    }
}

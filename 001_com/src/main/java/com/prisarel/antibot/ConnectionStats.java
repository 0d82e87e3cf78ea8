/*
 * Keeps per-window connection counters for an anti-bot check, sorts them into a VerificationState
 * and rolls them over along a bucketed timeline. The record methods bump atomic counters and, for
 * hits, joins and kicks, the slot of the current bucket in three per-bucket arrays. rotateWindow
 * moves to the next slot, and when it wraps it clears the window's counters and keeps the largest
 * window total in peakHits. computeState compares the counters with Thresholds in a fixed order;
 * checkRate and checkOldState call it only once their interval since the last adopted state has
 * passed. snapshot ends a period: it stores a StatsSnapshot, logs the totals and clears the state.
 * Display texts are decrypted on demand from a static table that class loading fills, so static
 * initialisation must finish before any label is read.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionStats {
    /**
     * Cleared by rotateWindow each time the bucket wraps, and handed out through getRateWindow so
     * callers share the same instance.
     */
    private final RateWindow rateWindow;
    /**
     * Length of hitsByBucket. With joinBucketCount and failBucketCount it sizes the three
     * per-bucket arrays, so every value that bucket can reach before rotateWindow wraps it must be
     * a valid index in all three, or the AtomicIntegerArray calls throw IndexOutOfBoundsException.
     */
    private static int hitBucketCount = (167772160 >>> 247 | 167772160 << ~247 + 1) & ~0;
    private static int peakTextIndex;
    private static int failBucketCount;
    private static long lastCheckALabelKey;
    private static int timeoutLimit;
    private static int phaseOneLabelIndex;
    /**
     * Time of the last adopted primary state. checkRate and applyState set it from the same
     * millisecond clock that checkRate's argument is compared against.
     */
    private long lastCheckA;
    private static long activeCountLabelKey;
    /**
     * Current classification. checkRate, checkOldState, setState and applyState replace it, and
     * snapshot sets it back to NONE after copying it into the new snapshot.
     */
    private VerificationState state = VerificationState.NONE;
    private static long summaryTextKey;
    private static long failsTextKey;
    private static long joinCountLabelKey;
    private static int secondaryStartedResult;
    private static int firstPhase;
    private static int hitTotalLabelIndex;
    /**
     * Raised only by recordBlock and read by isBusy. It goes back to resetActiveCount only when
     * rotateWindow wraps.
     */
    private final AtomicInteger activeCount;
    private static int textTDefaultIndex;
    private static int bucketStep;
    private static int noHitSpikeFlag;
    private static int busyResult;
    private static long defaultLabelKey;
    private static int resetCaptchaCount;
    private static long textTDefaultKey;
    /**
     * Index of the slot that recordHit, recordJoin and recordKick write into. rotateWindow is the
     * only method that moves it, and the value stays a byte, so it is narrowed on every step.
     */
    private byte bucket;
    private static int closingLabelIndexMask;
    private final AtomicInteger joinCount;
    private static int primaryActiveResult;
    /**
     * Raised by recordFail, compared with failLimit in computeState and cleared on wrap. This
     * counter does not feed failsByBucket; recordKick does that.
     */
    private final AtomicInteger failCount;
    private static int resetPeak;
    private static long textSDefaultKey;
    private static long summaryTextKeyMask;
    private static long textRDefaultKeyMask;
    private static int kickSpikeFlag;
    private static int joinBucketCount = (5242880 >>> 178 | 5242880 << -178) & ~0;
    private static int loginCountLabelIndex;
    /**
     * Cache that runs parallel to encodedTexts by index. A null entry means that slot has not been
     * decrypted yet, and a filled entry is returned as it is on later calls.
     */
    private static String[] decryptedTexts;
    private static int peakHitsLabelIndex;
    private static int peakSuffixIndex;
    private static int hitsTextIndex;
    private final AtomicInteger loginCount;
    private final AtomicIntegerArray joinsByBucket;
    private static long pendingCountLabelKey;
    private static int phaseFiveLabelIndexMask;
    private static long failCountLabelKey;
    private static int noFailSpikeFlag;
    private static int skipResult;
    private static long textSLabelKey;
    private static int noKickSpikeFlag;
    /**
     * Result of the latest snapshot call. snapshot reads it to carry over figures, and checkLimit
     * reads it to judge recency. It stays null until the first snapshot.
     */
    private StatsSnapshot lastSnapshot;
    private static long sessionsTextKey;
    private static long phaseSevenLabelKey;
    /**
     * Base64 texts that initTexts writes once. Method a decodes the entry at the requested index
     * on first use.
     */
    private static String[] encodedTexts;
    private static long peakSuffixKey;
    private final AtomicInteger pendingCount;
    private static int noJoinSpikeFlag;
    private static int encodedTextCount;
    private static int timeoutSpikeFlag;
    private static long phaseFiveLabelKey;
    private final AtomicInteger rejectCount;
    private static int rejectCountLabelIndex;
    private static int primaryStartedResult;
    /**
     * Start of the current period. setState stamps it, snapshot copies it into the snapshot and
     * then sets it to 0.
     */
    private long windowStart;
    private static int secondaryIdleResult;
    private static int textSLabelIndex;
    private static double acceptedRatio;
    private static int textRDefaultIndex;
    private static long textSLabelKeyMask;
    private static int defaultLabelIndexMask;
    private static long pendingCountLabelKeyMask;
    private static int durationTextIndex;
    private static long lastCheckBLabelKey;
    private final AtomicLong joinTotal;
    private static int lastCheckALabelIndex;
    private static int failSpikeFlag;
    private static int joinsTextIndex;
    private static int resetLoginCount;
    private static int failCountLabelIndex;
    private static int noCaptchaSpikeFlag;
    private static long closingLabelKey;
    private static int decryptedTextCount;
    private static long totalCountLabelKeyMask;
    private static int primaryIdleResult;
    private static int resetTimeoutCount;
    private static long phaseThreeLabelKey;
    private static long phaseThreeLabelKeyMask;
    private static long failTotalLabelKey;
    private final AtomicInteger totalCount;
    private final AtomicInteger captchaCount;
    private static long textRDefaultKey;
    private static int resetFailCount;
    private static int rejectCountLabelIndexMask;
    private static int resetHitBucket;
    private static int resetActiveCount;
    private static long peakHitsLabelKeyMask;
    private static int textTLabelIndex;
    private static long durationTextKey;
    private static long captchaCountLabelKeyMask;
    /**
     * Cursor for nextLabel. It grows by labelStep on each call and falls back to firstPhase once
     * it leaves the 1 to 7 range.
     */
    private byte phase;
    private static int failsTextIndex;
    private static int durationFlag;
    private static long peakTextKey;
    private static long timeoutCountLabelKey;
    private static long hitsTextKeyMask;
    private static int refreshResult;
    private static int hitSpikeFlag;
    private static int captchaSpikeFlag;
    private static int closingLabelIndex;
    private static long loginCountLabelKeyMask;
    private static int secondaryActiveResult;
    private long lastCheckB;
    private static int clearJoinBucket;
    private static int timeoutCountLabelIndex;
    private static int totalCountLabelIndex;
    private static int pendingCountLabelIndex;
    private static int lastBucket;
    private static int notBusyResult;
    private static long peakHitsLabelKey;
    private static int phaseThreeLabelIndex;
    private static long rejectCountLabelKey;
    private static int lastCheckALabelIndexMask;
    private static long joinsTextKey;
    /**
     * Encoded copy of hitsByBucket. It starts as a default text and refreshText rewrites it; textT
     * and textS do the same for failsByBucket and joinsByBucket.
     */
    private String textR;
    private static int staleResult;
    private static int defaultLabelIndex;
    private static long kickCountLabelKeyMask;
    private static long textTDefaultKeyMask;
    private static int captchaCountLabelIndex;
    private static int activeCountLabelIndex;
    private static long hitTotalLabelKey;
    private static long joinCountLabelKeyMask;
    private static int phaseFiveLabelIndex;
    private static long timeoutCountLabelKeyMask;
    private final AtomicLong failTotal;
    private static long totalCountLabelKey;
    private static long peakTextKeyMask;
    private static int sessionsTextIndex;
    private static int failLimit;
    private static int resetRejectCount;
    private static long textSeed;
    private static long textRLabelKey;
    /**
     * Hits since the last setState or snapshot. rotateWindow never touches it, so unlike
     * totalCount it runs across many bucket wraps.
     */
    private final AtomicLong hitTotal = new AtomicLong();
    private static int phaseSevenLabelIndex;
    private static int resetKickCount;
    private final AtomicInteger kickCount;
    private static long kickCountLabelKey;
    private static long sessionsTextKeyMask;
    private static long joinTotalLabelKey;
    private static int durationTextIndexMask;
    private static long loginCountLabelKey;
    private final AtomicInteger timeoutCount;
    private static int summaryTextIndex;
    private static int clearFailBucket;
    private static int noTimeoutSpikeFlag;
    private static int advancedResult;
    private static long textTLabelKey;
    private static int textSDefaultIndex;
    private String textS;
    private static int firstBucket;
    private static int failTotalLabelIndex;
    private static int bucketSpan;
    private final AtomicIntegerArray hitsByBucket;
    /**
     * Largest per-window totalCount seen. rotateWindow raises it on wrap and snapshot swaps it
     * back to resetPeak when it reads it.
     */
    private final AtomicInteger peakHits;
    private static int loginSpikeFlag;
    private static int resetFailBucket;
    private static int failCountLabelIndexMask;
    private static int joinTotalLabelIndex;
    private final AtomicIntegerArray failsByBucket;
    private String textT;
    private static int clearHitBucket;
    private static long phaseOneLabelKey;
    private static int recentResult;
    private static int kickCountLabelIndex;
    private static long lastCheckBLabelKeyMask;
    private static int labelStep;
    private static int noLoginSpikeFlag;
    private static int joinCountLabelIndex;
    private static int joinTotalLabelIndexMask;
    private static int resetJoinCount;
    private static int textSDefaultIndexMask;
    private static int lastCheckBLabelIndex;
    private static int resetJoinBucket;
    private static int joinSpikeFlag;
    private static int resetTotalCount;
    private static int resetPendingCount;
    private static int wrappedResult;
    private static long captchaCountLabelKey;
    private static long hitsTextKey;
    private static int textRLabelIndex;

    // Constants are stored in scrambled form and unpacked once on class load
    static {
        failBucketCount = Integer.reverse(671088640);
        textRDefaultIndex = Integer.reverse(0);
        textRDefaultKey = Long.reverse(76097157437104766L);
        textRDefaultKeyMask = Long.reverse(8070450532247928832L);
        textSDefaultIndex = Integer.reverse(Integer.MIN_VALUE);
        textSDefaultIndexMask = Integer.reverse(-1);
        textSDefaultKey = Long.reverse(8146547689685033598L);
        textTDefaultIndex = Integer.reverse(1073741824);
        textTDefaultKey = Long.reverse(76097157437104766L);
        textTDefaultKeyMask = Long.reverse(8070450532247928832L);
        primaryActiveResult = 16384 >>> 206 | 16384 << ~206 + 1;
        primaryStartedResult = (33554432 >>> 185 | 33554432 << -185) & ~0;
        primaryIdleResult = Integer.reverse(0);
        secondaryActiveResult = 512 >>> 73 | 512 << -73;
        secondaryStartedResult = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        secondaryIdleResult = Integer.reverse(0);
        busyResult = 536870912 >>> 93 | 536870912 << ~93 + 1;
        notBusyResult = Integer.reverse(0);
        recentResult = Integer.reverse(Integer.MIN_VALUE);
        staleResult = 0 >>> 134 | 0 << ~134 + 1;
        // labelStep is what nextLabel adds to phase on each call, so it decides which phase ranges
        // are visited and how often.
        labelStep = (32 >>> 37 | 32 << ~37 + 1) & ~0;
        phaseOneLabelIndex = Integer.reverse(-1073741824);
        phaseOneLabelKey = Long.reverse(8146547689685033598L);
        phaseThreeLabelIndex = (32 >>> 67 | 32 << -67) & ~0;
        phaseThreeLabelKey = Long.reverse(76097157437104766L);
        phaseThreeLabelKeyMask = Long.reverse(8070450532247928832L);
        phaseFiveLabelIndex = (2621440 >>> 83 | 2621440 << -83) & ~0;
        phaseFiveLabelIndexMask = Integer.reverse(-1);
        phaseFiveLabelKey = Long.reverse(8146547689685033598L);
        phaseSevenLabelIndex = -2147483647 >>> 126 | -2147483647 << ~126 + 1;
        phaseSevenLabelKey = Long.reverse(8146547689685033598L);
        firstPhase = Integer.reverse(0);
        defaultLabelIndex = Integer.reverse(-536870912);
        defaultLabelIndexMask = Integer.reverse(-1);
        defaultLabelKey = Long.reverse(8146547689685033598L);
        resetPeak = Integer.reverse(0);
        durationTextIndex = (Integer.MIN_VALUE >>> 156 | Integer.MIN_VALUE << -156) & ~0;
        durationTextIndexMask = -1 >>> 94 | -1 << -94;
        durationTextKey = Long.reverse(8146547689685033598L);
        durationFlag = (0 >>> 248 | 0 << -248) & ~0;
        hitsTextIndex = Integer.reverse(-1879048192);
        hitsTextKey = Long.reverse(76097157437104766L);
        hitsTextKeyMask = Long.reverse(8070450532247928832L);
        peakTextIndex = 81920 >>> 77 | 81920 << -77;
        peakTextKey = Long.reverse(76097157437104766L);
        peakTextKeyMask = Long.reverse(8070450532247928832L);
        peakSuffixIndex = 180224 >>> 174 | 180224 << ~174 + 1;
        peakSuffixKey = Long.reverse(8146547689685033598L);
        joinsTextIndex = (1610612736 >>> 251 | 1610612736 << -251) & ~0;
        joinsTextKey = Long.reverse(8146547689685033598L);
        failsTextIndex = Integer.reverse(-1342177280);
        failsTextKey = Long.reverse(8146547689685033598L);
        sessionsTextIndex = (3670016 >>> 114 | 3670016 << -114) & ~0;
        sessionsTextKey = Long.reverse(76097157437104766L);
        sessionsTextKeyMask = Long.reverse(8070450532247928832L);
        summaryTextIndex = Integer.reverse(-268435456);
        summaryTextKey = Long.reverse(76097157437104766L);
        summaryTextKeyMask = Long.reverse(8070450532247928832L);
        bucketSpan = (671088640 >>> 57 | 671088640 << -57) & ~0;
        refreshResult = (1024 >>> 202 | 1024 << ~202 + 1) & ~0;
        skipResult = (0 >>> 73 | 0 << ~73 + 1) & ~0;
        lastBucket = 9961472 >>> 179 | 9961472 << -179;
        firstBucket = 0 >>> 52 | 0 << -52;
        resetTotalCount = (0 >>> 60 | 0 << ~60 + 1) & ~0;
        resetPendingCount = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        resetJoinCount = 0 >>> 31 | 0 << ~31 + 1;
        resetKickCount = Integer.reverse(0);
        resetActiveCount = Integer.reverse(0);
        resetLoginCount = Integer.reverse(0);
        resetCaptchaCount = (0 >>> 141 | 0 << -141) & ~0;
        resetRejectCount = Integer.reverse(0);
        resetTimeoutCount = 0 >>> 34 | 0 << ~34 + 1;
        resetFailCount = 0 >>> 228 | 0 << ~228 + 1;
        resetHitBucket = (0 >>> 252 | 0 << ~252 + 1) & ~0;
        resetJoinBucket = 0 >>> 204 | 0 << -204;
        resetFailBucket = 0 >>> 110 | 0 << -110;
        wrappedResult = Integer.reverse(Integer.MIN_VALUE);
        bucketStep = Integer.reverse(Integer.MIN_VALUE);
        clearHitBucket = Integer.reverse(0);
        clearJoinBucket = Integer.reverse(0);
        clearFailBucket = (0 >>> 135 | 0 << -135) & ~0;
        advancedResult = (0 >>> 28 | 0 << -28) & ~0;
        joinSpikeFlag = Integer.reverse(Integer.MIN_VALUE);
        noJoinSpikeFlag = Integer.reverse(0);
        kickSpikeFlag = Integer.reverse(Integer.MIN_VALUE);
        noKickSpikeFlag = 0 >>> 207 | 0 << ~207 + 1;
        timeoutLimit = 327680 >>> 46 | 327680 << -46;
        timeoutSpikeFlag = Integer.reverse(Integer.MIN_VALUE);
        noTimeoutSpikeFlag = Integer.reverse(0);
        failLimit = Integer.reverse(671088640);
        failSpikeFlag = Integer.reverse(Integer.MIN_VALUE);
        noFailSpikeFlag = Integer.reverse(0);
        loginSpikeFlag = Integer.reverse(Integer.MIN_VALUE);
        noLoginSpikeFlag = 0 >>> 29 | 0 << -29;
        captchaSpikeFlag = (2048 >>> 75 | 2048 << ~75 + 1) & ~0;
        noCaptchaSpikeFlag = (0 >>> 163 | 0 << -163) & ~0;
        hitSpikeFlag = (134217728 >>> 187 | 134217728 << ~187 + 1) & ~0;
        noHitSpikeFlag = Integer.reverse(0);
        // Fraction used in computeState's rejection test. The unrejected hits are compared with
        // hits multiplied by this value.
        acceptedRatio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        hitTotalLabelIndex = 524288 >>> 79 | 524288 << -79;
        hitTotalLabelKey = Long.reverse(8146547689685033598L);
        joinTotalLabelIndex = 557056 >>> 239 | 557056 << -239;
        joinTotalLabelIndexMask = -1 >>> 7 | -1 << -7;
        joinTotalLabelKey = Long.reverse(8146547689685033598L);
        failTotalLabelIndex = (576 >>> 69 | 576 << ~69 + 1) & ~0;
        failTotalLabelKey = Long.reverse(8146547689685033598L);
        peakHitsLabelIndex = 637534208 >>> 249 | 637534208 << ~249 + 1;
        peakHitsLabelKey = Long.reverse(76097157437104766L);
        peakHitsLabelKeyMask = Long.reverse(8070450532247928832L);
        totalCountLabelIndex = Integer.reverse(671088640);
        totalCountLabelKey = Long.reverse(76097157437104766L);
        totalCountLabelKeyMask = Long.reverse(8070450532247928832L);
        loginCountLabelIndex = Integer.reverse(-1476395008);
        loginCountLabelKey = Long.reverse(76097157437104766L);
        loginCountLabelKeyMask = Long.reverse(8070450532247928832L);
        captchaCountLabelIndex = (184549376 >>> 119 | 184549376 << ~119 + 1) & ~0;
        captchaCountLabelKey = Long.reverse(76097157437104766L);
        captchaCountLabelKeyMask = Long.reverse(8070450532247928832L);
        pendingCountLabelIndex = Integer.reverse(-402653184);
        pendingCountLabelKey = Long.reverse(76097157437104766L);
        pendingCountLabelKeyMask = Long.reverse(8070450532247928832L);
        joinCountLabelIndex = Integer.reverse(402653184);
        joinCountLabelKey = Long.reverse(76097157437104766L);
        joinCountLabelKeyMask = Long.reverse(8070450532247928832L);
        kickCountLabelIndex = Integer.reverse(-1744830464);
        kickCountLabelKey = Long.reverse(76097157437104766L);
        kickCountLabelKeyMask = Long.reverse(8070450532247928832L);
        activeCountLabelIndex = Integer.reverse(1476395008);
        activeCountLabelKey = Long.reverse(8146547689685033598L);
        rejectCountLabelIndex = (442368 >>> 46 | 442368 << ~46 + 1) & ~0;
        rejectCountLabelIndexMask = Integer.reverse(-1);
        rejectCountLabelKey = Long.reverse(8146547689685033598L);
        timeoutCountLabelIndex = (112 >>> 226 | 112 << -226) & ~0;
        timeoutCountLabelKey = Long.reverse(76097157437104766L);
        timeoutCountLabelKeyMask = Long.reverse(8070450532247928832L);
        failCountLabelIndex = 973078528 >>> 25 | 973078528 << ~25 + 1;
        failCountLabelIndexMask = Integer.reverse(-1);
        failCountLabelKey = Long.reverse(8146547689685033598L);
        textRLabelIndex = 62914560 >>> 245 | 62914560 << -245;
        textRLabelKey = Long.reverse(8146547689685033598L);
        textSLabelIndex = (-134217728 >>> 219 | -134217728 << -219) & ~0;
        textSLabelKey = Long.reverse(76097157437104766L);
        textSLabelKeyMask = Long.reverse(8070450532247928832L);
        textTLabelIndex = 32 >>> 32 | 32 << ~32 + 1;
        textTLabelKey = Long.reverse(8146547689685033598L);
        lastCheckALabelIndex = 34603008 >>> 116 | 34603008 << -116;
        lastCheckALabelIndexMask = (-1 >>> 141 | -1 << ~141 + 1) & ~0;
        lastCheckALabelKey = Long.reverse(8146547689685033598L);
        lastCheckBLabelIndex = Integer.reverse(1140850688);
        lastCheckBLabelKey = Long.reverse(76097157437104766L);
        lastCheckBLabelKeyMask = Long.reverse(8070450532247928832L);
        closingLabelIndex = (18350080 >>> 51 | 18350080 << -51) & ~0;
        closingLabelIndexMask = Integer.reverse(-1);
        closingLabelKey = Long.reverse(8146547689685033598L);
        decryptedTextCount = 603979776 >>> 56 | 603979776 << -56;
        encodedTextCount = (9216 >>> 200 | 9216 << -200) & ~0;
        // Both arrays must exist before initTexts runs, because initTexts writes encodedTexts by
        // index and method a later fills decryptedTexts slot by slot.
        decryptedTexts = new String[decryptedTextCount];
        encodedTexts = new String[encodedTextCount];
        // Runs last so that every count and key above is already set. The constructor calls text,
        // and the JVM finishes this block before any instance is created.
        initTexts();
    }

    /**
     * Hands out the live counter rather than its value, so callers can read or change it directly.
     */
    public AtomicInteger totalCount() {
        return totalCount;
    }

    public AtomicInteger captchaCount() {
        return captchaCount;
    }

    public void recordFail() {
        failCount.incrementAndGet();
    }

    /**
     * Starts a new period: it stamps windowStart and zeroes the three running totals. Unlike
     * applyState it leaves lastCheckA and lastCheckB as they were, and it shares a lock with
     * rotateWindow, refreshText and snapshot.
     */
    public synchronized void setState(VerificationState state) {
        this.state = state;
        windowStart = System.currentTimeMillis();
        hitTotal.set(0L);
        joinTotal.set(0L);
        failTotal.set(0L);
    }

    /**
     * Counts one hit three ways: in the per-window counter that rotateWindow clears, in the
     * current bucket slot, and in the period total that only setState and snapshot clear.
     */
    public void recordHit() {
        totalCount.incrementAndGet();
        hitsByBucket.incrementAndGet(bucket);
        hitTotal.incrementAndGet();
    }

    /**
     * Fills encodedTexts during class loading. Any failure is rethrown through sneakyThrow, and
     * because this runs inside the static initialiser it reaches the first user of the class as an
     * ExceptionInInitializerError.
     */
    private static void initTexts() {
        try {
            textSeed = 9098729905953861760L;
            // The derived seed becomes an 8-byte key in big-endian order: byte 0 takes bits 63 to
            // 56, and byte i is found by shifting left 8*i bits and keeping the top 8. For
            // example, 0x0102030405060708 gives the bytes 01 through 08.
            long seed = textSeed ^ 0x8bb50058b1a7688dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                desKeyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key comes from a DESKeySpec built from the
            // eight bytes above, with an 8-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 the loop makes a single pass, so only the round-0 branch assigns
            // the table.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // This branch writes indexes 0 to 35, so encodedTextCount must be at least
                        // 36 or the assignment throws ArrayIndexOutOfBoundsException.
                        encodedTexts[0] = TextDecoder.unmix("", (byte) 35, 70);
                        encodedTexts[1] = StringUnmasker.unmix("", (byte) 35, 70);
                        encodedTexts[2] = CharShuffler.unscramble("", (byte) 35, 67);
                        encodedTexts[3] = CharShuffler.unmask("", (byte) 35, 66);
                        encodedTexts[4] = ByteMixer.unmix("", (byte) 35, 70);
                        encodedTexts[5] = StringUnmasker.unshift("", (byte) 35, 69);
                        encodedTexts[6] = KeyStream.unmask("", (byte) 35, 66);
                        encodedTexts[7] = XorTable.unwrap("", (byte) 35, 68);
                        encodedTexts[8] = TextMask.decode("", (byte) 35, 65);
                        encodedTexts[9] = StringVault.unshift("", (byte) 35, 69);
                        encodedTexts[10] = CipherPad.unmix("", (byte) 35, 70);
                        encodedTexts[11] = ScrambleTable.unshift("", (byte) 35, 69);
                        encodedTexts[12] = KeyStream.unmix("", (byte) 35, 70);
                        encodedTexts[13] = TextUnpacker.decode("", (byte) 35, 65);
                        encodedTexts[14] = CharRotator.unscramble("", (byte) 35, 67);
                        encodedTexts[15] = StringVault.unmask("", (byte) 35, 66);
                        encodedTexts[16] = TextUnpacker.unscramble("", (byte) 35, 67);
                        encodedTexts[17] = ByteSpinner.decode("", (byte) 35, 65);
                        encodedTexts[18] = TextWeaver.unshift("", (byte) 35, 69);
                        encodedTexts[19] = StringKnot.unmask("", (byte) 35, 66);
                        encodedTexts[20] = GlyphMap.unmix("", (byte) 35, 70);
                        encodedTexts[21] = LetterBox.unwrap("", (byte) 35, 68);
                        encodedTexts[22] = StringVault.unmix("", (byte) 35, 70);
                        encodedTexts[23] = CipherPad.decode("", (byte) 35, 65);
                        encodedTexts[24] = CharShuffler.unscramble("", (byte) 35, 67);
                        encodedTexts[25] = TextWeaver.decode("", (byte) 35, 65);
                        encodedTexts[26] = CodeBook.unmask("", (byte) 35, 66);
                        encodedTexts[27] = LetterBox.decode("", (byte) 35, 65);
                        encodedTexts[28] = KeyStream.unmix("", (byte) 35, 70);
                        encodedTexts[29] = SecretTable.unmask("", (byte) 35, 66);
                        encodedTexts[30] = StringDial.unscramble("", (byte) 35, 67);
                        encodedTexts[31] = ByteMixer.unwrap("", (byte) 35, 68);
                        encodedTexts[32] = StringVault.unwrap("", (byte) 35, 68);
                        encodedTexts[33] = TextWeaver.decode("", (byte) 35, 65);
                        encodedTexts[34] = CharWheel.decode("", (byte) 35, 65);
                        encodedTexts[35] = TextWeaver.unwrap("", (byte) 35, 68);
                        break;
                    case 1:
                        encodedTexts[0] = CipherPad.unmix("", (byte) 35, 70);
                        encodedTexts[1] = TextLock.unmix("", (byte) 35, 70);
                        encodedTexts[2] = ByteLadder.unshift("", (byte) 35, 69);
                        encodedTexts[3] = CharDrift.unmix("", (byte) 35, 70);
                        encodedTexts[4] = StringSieve.unscramble("", (byte) 35, 67);
                        encodedTexts[5] = ByteMixer.unshift("", (byte) 35, 69);
                        encodedTexts[6] = TextLock.unmask("", (byte) 35, 66);
                        encodedTexts[7] = XorTable.unmask("", (byte) 35, 66);
                        encodedTexts[8] = StringSieve.unscramble("", (byte) 35, 67);
                        encodedTexts[9] = CharWheel.unscramble("", (byte) 35, 67);
                        encodedTexts[10] = KeyStream.unmask("", (byte) 35, 66);
                        encodedTexts[11] = LetterBox.unscramble("", (byte) 35, 67);
                        encodedTexts[12] = TextDecoder.decode("", (byte) 35, 65);
                        encodedTexts[13] = XorTable.decode("", (byte) 35, 65);
                        encodedTexts[14] = CharShuffler.unmix("", (byte) 35, 70);
                        encodedTexts[15] = ScrambleTable.unmask("", (byte) 35, 66);
                        encodedTexts[16] = TextUnpacker.decode("", (byte) 35, 65);
                        encodedTexts[17] = TextWeaver.unscramble("", (byte) 35, 67);
                        encodedTexts[18] = KeyStream.unmask("", (byte) 35, 66);
                        encodedTexts[19] = ByteLadder.unshift("", (byte) 35, 69);
                        encodedTexts[20] = CipherPad.unwrap("", (byte) 35, 68);
                        encodedTexts[21] = CharRotator.unshift("", (byte) 35, 69);
                        encodedTexts[22] = TextDecoder.unshift("", (byte) 35, 69);
                        encodedTexts[23] = TextWeaver.unmask("", (byte) 35, 66);
                        encodedTexts[24] = TextWeaver.unmix("", (byte) 35, 70);
                        encodedTexts[25] = TextPrism.decode("", (byte) 35, 65);
                        encodedTexts[26] = GlyphMap.unmix("", (byte) 35, 70);
                        encodedTexts[27] = StringVault.unshift("", (byte) 35, 69);
                        encodedTexts[28] = ScrambleTable.unshift("", (byte) 35, 69);
                        encodedTexts[29] = ByteMixer.decode("", (byte) 35, 65);
                        encodedTexts[30] = KeyStream.unshift("", (byte) 35, 69);
                        encodedTexts[31] = TextDecoder.decode("", (byte) 35, 65);
                        encodedTexts[32] = StringKnot.unmix("", (byte) 35, 70);
                        encodedTexts[33] = ByteMixer.unmask("", (byte) 35, 66);
                        encodedTexts[34] = LetterBox.decode("", (byte) 35, 65);
                        encodedTexts[35] = GlyphShift.unmask("", (byte) 35, 66);
                        break;
                    case 2:
                        encodedTexts[0] = GlyphShift.unscramble("", (byte) 35, 67);
                        break;
                    case 4:
                        encodedTexts[0] = CharShuffler.decode("", (byte) 35, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns a rotating label chosen by which range phase lands in. For example, a step that
     * takes phase to 3 or 4 selects the phase-three text. Anything outside 1 to 7, including 0 or
     * a negative value after byte wrap-around, resets phase and returns the default label.
     */
    public String nextLabel() {
        // Compound assignment narrows the sum back to byte without a cast, so large values wrap
        // negative and then fall into the default branch.
        phase += labelStep;
        switch (phase) {
            case 1:
            case 2:
                return text(phaseOneLabelIndex, phaseOneLabelKey);
            case 3:
            case 4:
                return text(phaseThreeLabelIndex, phaseThreeLabelKey ^ phaseThreeLabelKeyMask);
            case 5:
            case 6:
                return text(phaseFiveLabelIndex & phaseFiveLabelIndexMask, phaseFiveLabelKey);
            case 7:
                return text(phaseSevenLabelIndex, phaseSevenLabelKey);
            default:
                phase = (byte) firstPhase;
                return text(defaultLabelIndex & defaultLabelIndexMask, defaultLabelKey);
        }
    }

    public void recordCaptcha() {
        captchaCount.incrementAndGet();
    }

    public boolean isBusy() {
        // Busy means activeCount is strictly above Thresholds.SECONDARY_LIMIT. The answer comes
        // from the low bit of busyResult or notBusyResult, not from the comparison directly.
        return activeCount.get() > Thresholds.SECONDARY_LIMIT.getInt() ? (busyResult & 1) != 0 : (notBusyResult & 1) != 0;
    }

    public String getTextT() {
        return textT;
    }

    public AtomicInteger getLoginCount() {
        return loginCount;
    }

    public void recordJoin() {
        joinCount.incrementAndGet();
        joinsByBucket.incrementAndGet(bucket);
        joinTotal.incrementAndGet();
    }

    /**
     * Only runs computeState when the current state has no primaryCheck and more than
     * PRIMARY_CHECK_INTERVAL has passed since lastCheckA. For example, with lastCheckA 10000, an
     * interval of 5000 and time 16000, the gap of 6000 allows a check. lastCheckA moves only when
     * a primaryCheck state is adopted, so a check that finds nothing leaves the next call free to
     * check again at once.
     */
    public boolean checkRate(long time) {
        if (!state.primaryCheck && time - lastCheckA > Thresholds.PRIMARY_CHECK_INTERVAL.getInt()) {
            VerificationState verificationState = computeState();
            if (verificationState != null
                    && verificationState.primaryCheck) {
                // Adopting the state also sets state.primaryCheck, so later calls return at the
                // outer test until applyState or another setter installs a state without that
                // flag.
                state = verificationState;
                lastCheckA = time;
                return primaryStartedResult != 0;
            }
            return primaryIdleResult != 0;
        }
        return primaryActiveResult != 0;
    }

    /**
     * Called once per bucket period. Advancing clears the slot being entered in all three arrays
     * before records land there. Reaching lastBucket ends the window instead: bucket returns to
     * firstBucket and every per-window counter is reset. The return value comes from the low bit
     * of wrappedResult or advancedResult.
     */
    public synchronized boolean rotateWindow() {
        if (bucket >= lastBucket) {
            bucket = (byte) firstBucket;
            rateWindow.reset();
            // getAndSet reads the window total and resets it in one step, so a hit recorded in
            // between is not lost. The value read then raises peakHits only if it is larger than
            // the stored peak.
            long total = totalCount.getAndSet(resetTotalCount);
            peakHits.updateAndGet(peak -> total > peak ? (int) total : peak);
            pendingCount.set(resetPendingCount);
            joinCount.set(resetJoinCount);
            kickCount.set(resetKickCount);
            activeCount.set(resetActiveCount);
            loginCount.set(resetLoginCount);
            captchaCount.set(resetCaptchaCount);
            rejectCount.set(resetRejectCount);
            timeoutCount.set(resetTimeoutCount);
            failCount.set(resetFailCount);
            // Only the slot at firstBucket is cleared here. The other slots are each cleared by
            // the advance branch when the bucket reaches them again.
            hitsByBucket.set(bucket, resetHitBucket);
            joinsByBucket.set(bucket, resetJoinBucket);
            failsByBucket.set(bucket, resetFailBucket);
            return wrappedResult != 0;
        }
        bucket += bucketStep;
        hitsByBucket.set(bucket, clearHitBucket);
        joinsByBucket.set(bucket, clearJoinBucket);
        failsByBucket.set(bucket, clearFailBucket);
        return advancedResult != 0;
    }

    public void recordBlock() {
        activeCount.incrementAndGet();
    }

    public synchronized boolean refreshText() {
        // This integer division must not give 0, so HISTORY_STEP has to be between 1 and
        // bucketSpan, or the modulo below throws ArithmeticException. For example, bucketSpan 20
        // and HISTORY_STEP 4 give a step of 5, so the texts are refreshed at buckets 0, 5, 10 and
        // 15.
        int step = bucketSpan / Thresholds.HISTORY_STEP.getInt();
        int refresh = bucket % step == 0 ? refreshResult : skipResult;
        if (refresh != 0) {
            // ArrayEncoder copies each array and encodes the copy. The three texts are rewritten
            // together while the lock is held, so a rotateWindow call cannot move bucket in
            // between.
            textR = ArrayEncoder.encode(ArrayEncoder.toArray(hitsByBucket));
            textT = ArrayEncoder.encode(ArrayEncoder.toArray(failsByBucket));
            textS = ArrayEncoder.encode(ArrayEncoder.toArray(joinsByBucket));
        }
        return (refresh & 1) != 0;
    }

    public String getTextS() {
        return textS;
    }

    public void recordPending() {
        pendingCount.incrementAndGet();
    }

    public long getWindowStart() {
        return windowStart;
    }

    public RateWindow getRateWindow() {
        return rateWindow;
    }

    public AtomicLong getHitTotal() {
        return hitTotal;
    }

    public void recordReject() {
        rejectCount.incrementAndGet();
    }

    /**
     * Works the same way as checkRate, but uses secondaryCheck, lastCheckB and
     * SECONDARY_CHECK_INTERVAL, so the two checks run on separate clocks.
     */
    public boolean checkOldState(long time) {
        if (!state.secondaryCheck && time - lastCheckB > Thresholds.SECONDARY_CHECK_INTERVAL.getInt()) {
            VerificationState verificationState = computeState();
            if (verificationState != null
                    && verificationState.secondaryCheck) {
                state = verificationState;
                lastCheckB = time;
                return secondaryStartedResult != 0;
            }
            return secondaryIdleResult != 0;
        }
        return secondaryActiveResult != 0;
    }

    public VerificationState getState() {
        return state;
    }

    /**
     * A kick counts toward kickCount and also toward the fail-side bucket array and the fail
     * period total. The failures counted by recordFail go only to failCount.
     */
    public void recordKick() {
        kickCount.incrementAndGet();
        failsByBucket.incrementAndGet(bucket);
        failTotal.incrementAndGet();
    }

    /**
     * Ends a period. Hits and peak are read first, and the peak is reset. If the previous snapshot
     * exists and reports not enabled, its getExpiry value is added to the hits and its getVersion
     * value competes for the peak. The new snapshot then takes the current windowStart and state
     * before both are cleared.
     */
    public synchronized StatsSnapshot snapshot(AntiBotPlugin plugin) {
        LocalizedFormatter localizedFormatter = new LocalizedFormatter();
        long hits = hitTotal.get();
        int peak = peakHits.getAndSet(resetPeak);
        if (lastSnapshot != null && !lastSnapshot.isEnabled()) {
            hits += lastSnapshot.getExpiry();
            peak = Math.max(peak, lastSnapshot.getVersion());
        }
        lastSnapshot = new StatsSnapshot(windowStart, System.currentTimeMillis(), hits, peak, state);
        state = VerificationState.NONE;
        windowStart = 0L;
        MessageSink messageSink = plugin.getSession();
        Logger2.info(text(durationTextIndex & durationTextIndexMask, durationTextKey)
                + UnitFormatter.format(localizedFormatter, durationFlag != 0));
        // This line logs hitTotal as it is now, not the hits value with the carried-over figure
        // added, and then zeroes hitTotal. The join and fail lines below zero their totals the
        // same way.
        Logger2.info(text(hitsTextIndex, hitsTextKey ^ hitsTextKeyMask)
                + StringFormatter.format(hitTotal.getAndSet(0L)));
        Logger2.info(text(peakTextIndex, peakTextKey ^ peakTextKeyMask)
                + StringFormatter.format(peak) + text(peakSuffixIndex, peakSuffixKey));
        Logger2.info(text(joinsTextIndex, joinsTextKey)
                + StringFormatter.format(joinTotal.getAndSet(0L)));
        Logger2.info(text(failsTextIndex, failsTextKey)
                + StringFormatter.format(failTotal.getAndSet(0L)));
        Logger2.info(text(sessionsTextIndex, sessionsTextKey ^ sessionsTextKeyMask)
                + StringFormatter.format(messageSink.sessionCount()));
        // toString runs after the three totals were zeroed above, so the summary line shows 0 for
        // them and the live values for every other counter.
        Logger2.info(text(summaryTextIndex, summaryTextKey ^ summaryTextKeyMask) + this);
        return lastSnapshot;
    }

    /**
     * Returns the first match in a fixed order: join and kick spikes, then timeouts, then fails,
     * then login and captcha spikes, then conditions based on hits. A null result means no limit
     * was exceeded, and checkRate and checkOldState take that to mean no change.
     */
    @Nullable
    public VerificationState computeState() {
        int joinSpike = joinCount.get() > Thresholds.PRIMARY_LIMIT.getInt() ? joinSpikeFlag : noJoinSpikeFlag;
        int kickSpike = kickCount.get() > Thresholds.SECONDARY_LIMIT.getInt() ? kickSpikeFlag : noKickSpikeFlag;
        if (joinSpike != 0 && kickSpike != 0) {
            return VerificationState.JOIN_KICK_SPIKE;
        }
        if (joinSpike != 0) {
            return VerificationState.JOIN_SPIKE;
        }
        if (kickSpike != 0) {
            return VerificationState.KICK_SPIKE;
        }
        if ((timeoutCount.get() > timeoutLimit ? timeoutSpikeFlag : noTimeoutSpikeFlag) != 0) {
            return VerificationState.TIMEOUT_SPIKE;
        }
        if ((failCount.get() > failLimit ? failSpikeFlag : noFailSpikeFlag) != 0) {
            return VerificationState.FAIL_SPIKE;
        }
        int loginSpike = loginCount.get() > Thresholds.PRIMARY_LIMIT.getInt() ? loginSpikeFlag : noLoginSpikeFlag;
        int captchaSpike = captchaCount.get() > Thresholds.SECONDARY_LIMIT.getInt() ? captchaSpikeFlag : noCaptchaSpikeFlag;
        if (loginSpike != 0 && captchaSpike != 0) {
            return VerificationState.LOGIN_CAPTCHA_SPIKE;
        }
        if (loginSpike != 0) {
            return VerificationState.LOGIN_SPIKE;
        }
        if (captchaSpike != 0) {
            return VerificationState.CAPTCHA_SPIKE;
        }
        long hits = totalCount.get();
        if ((hits > Thresholds.MIN_HITS.getInt() ? hitSpikeFlag : noHitSpikeFlag) != 0) {
            // For example, with 200 hits and a ratio of 0.1, accepted is 20. With 185 rejects, 15
            // unrejected hits are at or under 20 and give REJECTED_SPIKE. With 150 rejects, 50 is
            // above 20, so pendingCount decides the result.
            double accepted = hits * acceptedRatio;
            // few of the hits were left unrejected
            if (hits - rejectCount.get() <= accepted) {
                return VerificationState.REJECTED_SPIKE;
            }
            return pendingCount.get() > Thresholds.PENDING_LIMIT.getInt()
                    ? VerificationState.PENDING_SPIKE
                    : VerificationState.HIT_SPIKE;
        }
        return null;
    }

    @Override
    public String toString() {
        // Each label is followed by a live value. An atomic counter's toString prints its current
        // number, so the text is a point-in-time reading taken without a lock.
        return text(hitTotalLabelIndex, hitTotalLabelKey) + getHitTotal()
                + text(joinTotalLabelIndex & joinTotalLabelIndexMask, joinTotalLabelKey) + joinTotal
                + text(failTotalLabelIndex, failTotalLabelKey) + failTotal
                + text(peakHitsLabelIndex, peakHitsLabelKey ^ peakHitsLabelKeyMask) + peakHits
                + text(totalCountLabelIndex, totalCountLabelKey ^ totalCountLabelKeyMask) + totalCount()
                + text(loginCountLabelIndex, loginCountLabelKey ^ loginCountLabelKeyMask) + getLoginCount()
                + text(captchaCountLabelIndex, captchaCountLabelKey ^ captchaCountLabelKeyMask) + captchaCount()
                + text(pendingCountLabelIndex, pendingCountLabelKey ^ pendingCountLabelKeyMask) + pendingCount
                + text(joinCountLabelIndex, joinCountLabelKey ^ joinCountLabelKeyMask) + joinCount
                + text(kickCountLabelIndex, kickCountLabelKey ^ kickCountLabelKeyMask) + kickCount
                + text(activeCountLabelIndex, activeCountLabelKey) + activeCount
                + text(rejectCountLabelIndex & rejectCountLabelIndexMask, rejectCountLabelKey) + rejectCount
                + text(timeoutCountLabelIndex, timeoutCountLabelKey ^ timeoutCountLabelKeyMask) + timeoutCount
                + text(failCountLabelIndex & failCountLabelIndexMask, failCountLabelKey) + failCount
                + text(textRLabelIndex, textRLabelKey) + getTextR()
                + text(textSLabelIndex, textSLabelKey ^ textSLabelKeyMask) + getTextS()
                + text(textTLabelIndex, textTLabelKey) + getTextT()
                + text(lastCheckALabelIndex & lastCheckALabelIndexMask, lastCheckALabelKey) + lastCheckA
                + text(lastCheckBLabelIndex, lastCheckBLabelKey ^ lastCheckBLabelKeyMask) + lastCheckB
                + text(closingLabelIndex & closingLabelIndexMask, closingLabelKey);
    }

    public String getTextR() {
        return textR;
    }

    public ConnectionStats() {
        joinTotal = new AtomicLong();
        failTotal = new AtomicLong();
        peakHits = new AtomicInteger();
        // The three arrays have fixed lengths from the static counts, which must stay in step with
        // lastBucket and bucketStep.
        hitsByBucket = new AtomicIntegerArray(hitBucketCount);
        joinsByBucket = new AtomicIntegerArray(joinBucketCount);
        failsByBucket = new AtomicIntegerArray(failBucketCount);
        totalCount = new AtomicInteger();
        loginCount = new AtomicInteger();
        captchaCount = new AtomicInteger();
        pendingCount = new AtomicInteger();
        joinCount = new AtomicInteger();
        kickCount = new AtomicInteger();
        activeCount = new AtomicInteger();
        rejectCount = new AtomicInteger();
        timeoutCount = new AtomicInteger();
        failCount = new AtomicInteger();
        // The encoded texts start from stored defaults, so getTextR, getTextS and getTextT do not
        // return null before the first refreshText.
        textR = text(textRDefaultIndex, textRDefaultKey ^ textRDefaultKeyMask);
        textS = text(textSDefaultIndex & textSDefaultIndexMask, textSDefaultKey);
        textT = text(textTDefaultIndex, textTDefaultKey ^ textTDefaultKeyMask);
        rateWindow = new RateWindow();
    }

    /**
     * Unlike setState, this keeps windowStart and the totals, and stamps only the check clocks
     * that the new state asks to reset. Stamping a clock pushes the next checkRate or
     * checkOldState computation back by a full interval.
     */
    public void applyState(VerificationState state) {
        this.state = state;
        long currentTimeMillis = System.currentTimeMillis();
        if (state.resetsPrimaryCheck()) {
            lastCheckA = currentTimeMillis;
        }
        if (state.resetsSecondaryCheck()) {
            lastCheckB = currentTimeMillis;
        }
    }

    public void recordTimeout() {
        timeoutCount.incrementAndGet();
    }

    // Looked up by name from the bootstrap below; decrypts and caches one stored text
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site passes its own key, and it is folded here with two fixed values before
        // becoming the DES key bytes, built the same big-endian way as in initTexts.
        long textKey = key ^ 0xeL ^ 0x8bb50058b1a7688dL;
        if (decryptedTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CodeBook.unshift("", (byte) 88, 69));
            }
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (int) (textKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                desKeyBytes[byteIndex] = (byte) (int) (textKey << byteIndex * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding undoes the stored form, and the decrypted bytes are read as UTF-8.
            // The result is cached, so each index is decrypted only once.
            decryptedTexts[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decryptedTexts[index];
    }

    // Decrypts a stored text; checked failures are rethrown unchanged
    private static String text(int index, long key) {
        try {
            return a(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void recordLogin() {
        loginCount.incrementAndGet();
    }

    public boolean checkLimit(long time, long window) {
        // Recent means the last snapshot exists and time minus its sessionId field is at most
        // window. For example, with a value of 1000, window 500 and time 1400, the gap is 400, so
        // the recentResult bit is returned. With no snapshot the staleResult bit is returned.
        return lastSnapshot != null && time - lastSnapshot.sessionId <= window ? (recentResult & 1) != 0 : (staleResult & 1) != 0;
    }

    public StatsSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    // Links a call site to the text decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Has the shape of an invokedynamic bootstrap: it finds a static method of this class by
        // name and descriptor, adapts it to the call site's type with asType, and wraps it in a
        // MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionStats.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharShuffler.unscramble("",
                    (byte) 115, 67),
                    ConnectionStats.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // If lookup or adaptation fails, the error message includes the requested name and
            // type, and the cause is kept.
            throw new RuntimeException(StringVault.unshift("",
                    (byte) 115, 69) + name + TextWeaver.unmix("", (byte) 115, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Type erasure turns the cast into a no-op, so a checked exception is thrown without being
     * declared. The RuntimeException return type only lets callers write throw sneakyThrow(x),
     * which tells the compiler that control ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

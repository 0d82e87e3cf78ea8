/*
 * Collects connection-event counts for an anti-bot check and turns them into a Verdict. Event
 * methods such as onHit and onMiss bump three kinds of counter: window counters cleared on each
 * full rotation, per-slot atomic arrays indexed by the current slot, and cumulative totals cleared
 * by setVerdict and snapshot. pickVerdict compares the window counters with BotPunisher limits in
 * a fixed priority order. evaluate and checkSecondary adopt its choice once a delay has passed.
 * snapshot packs the totals into a CipherSession and logs a report. Every display text comes from
 * a string table decrypted on first use through cached method-handle call sites.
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
 * Instances share the static text table and constants, but each holds its own counters, slot
 * position and verdict state. rotate, refreshSummaries, setVerdict and snapshot synchronize on the
 * instance. The event methods and evaluate do not.
 */
public class BungeeContext {
    /**
     * These counts set the lengths of the three per-slot arrays. The values rotate moves slot
     * through must stay below them, or AtomicIntegerArray.set throws IndexOutOfBoundsException.
     */
    static int hitSlotCount = Integer.reverse(671088640);
    static int missSlotCount = (10240 >>> 9 | 10240 << ~9 + 1) & ~0;
    static int attemptSlotCount = Integer.reverse(671088640);

    /**
     * Both tables are indexed alike. encodedStrings holds Base64 ciphertext filled once by
     * initEncodedStrings, and decodedStrings caches the plaintext a() produces, with null meaning
     * that index has not been decrypted yet.
     */
    static String[] decodedStrings;
    static String[] encodedStrings;
    static int decodedStringCount;
    static int encodedStringCount;
    /**
     * keySeed is set inside initEncodedStrings and mixed with a fixed constant there to form the
     * table key.
     */
    static long keySeed;

    /**
     * Each Index/Key pair picks one text table entry and the key handed to a string site. A
     * matching Mask field is combined before the call: with & for an index, with ^ for a key.
     */
    static int initialHitSummaryIndex;
    static long initialHitSummaryKey;
    static int initialMissSummaryIndex;
    static int initialMissSummaryIndexMask;
    static long initialMissSummaryKey;
    static int initialAttemptSummaryIndex;
    static long initialAttemptSummaryKey;
    static long initialAttemptSummaryKeyMask;

    /**
     * evaluate and checkSecondary return one of these values tested against zero. They tell a
     * caller whether the check was skipped, switched the verdict or kept it.
     */
    static int primarySkipped;
    static int primarySwitched;
    static int primaryKept;
    static int secondarySkipped;
    static int secondarySwitched;
    static int secondaryKept;
    static int limitedResult;
    static int notLimitedResult;
    static int withinResult;
    static int outsideResult;

    /**
     * statusText uses these. The increment is added to statusStep on each call, each index/key
     * pair picks the text for a band of steps, and statusStepReset is written back once the steps
     * run past the last case.
     */
    static int statusStepIncrement;
    static int firstStatusIndex;
    static long firstStatusKey;
    static long firstStatusKeyMask;
    static int secondStatusIndex;
    static int secondStatusIndexMask;
    static long secondStatusKey;
    static int thirdStatusIndex;
    static long thirdStatusKey;
    static int fourthStatusIndex;
    static int fourthStatusIndexMask;
    static long fourthStatusKey;
    static int statusStepReset;
    static int fallbackStatusIndex;
    static int fallbackStatusIndexMask;
    static long fallbackStatusKey;

    /**
     * snapshot uses these. peakReset is what peakHitCount is swapped to, reportElapsedDetailed
     * chooses the detailed elapsed-time format, and the pairs pick the label for each logged
     * report line.
     */
    static int peakReset;
    static int reportElapsedIndex;
    static long reportElapsedKey;
    static int reportElapsedDetailed;
    static int reportHitsIndex;
    static long reportHitsKey;
    static int reportPeakIndex;
    static long reportPeakKey;
    static long reportPeakKeyMask;
    static int reportPeakSuffixIndex;
    static long reportPeakSuffixKey;
    static long reportPeakSuffixKeyMask;
    static int reportMissesIndex;
    static long reportMissesKey;
    static long reportMissesKeyMask;
    static int reportAttemptsIndex;
    static long reportAttemptsKey;
    static long reportAttemptsKeyMask;
    static int reportCacheIndex;
    static long reportCacheKey;
    static long reportCacheKeyMask;
    static int reportStateIndex;
    static long reportStateKey;
    static long reportStateKeyMask;

    /**
     * refreshSummaries divides summarySlotSpan by the configured interval to get how many slots
     * lie between summary refreshes. It returns summaryDue or summaryNotDue, tested on the low
     * bit.
     */
    static int summarySlotSpan;
    static int summaryDue;
    static int summaryNotDue;

    /**
     * These drive rotate. lastSlot is the wrap point, firstSlot the restart index and slotStep the
     * advance per call. The Reset fields are written into the window counters and slot entries on
     * wrap, and the Start fields clear a newly entered slot.
     */
    static int lastSlot;
    static int firstSlot;
    static int hitReset;
    static int leftReset;
    static int missReset;
    static int attemptReset;
    static int limitReset;
    static int joinReset;
    static int retryReset;
    static int pendingReset;
    static int flagReset;
    static int requestReset;
    static int hitSlotReset;
    static int missSlotReset;
    static int attemptSlotReset;
    static int rotatedResult;
    static int slotStep;
    static int hitSlotStart;
    static int missSlotStart;
    static int attemptSlotStart;
    static int advancedResult;

    /**
     * pickVerdict picks the Over or Under value for each comparison and treats any nonzero value
     * as the condition holding. flagLimit and requestLimit are the only thresholds kept here; the
     * others come from BotPunisher.
     */
    static int missesOver;
    static int missesUnder;
    static int attemptsOver;
    static int attemptsUnder;
    static int flagLimit;
    static int flagsOver;
    static int flagsUnder;
    static int requestLimit;
    static int requestsOver;
    static int requestsUnder;
    static int joinsOver;
    static int joinsUnder;
    static int retriesOver;
    static int retriesUnder;
    static int hitsOver;
    static int hitsUnder;
    /**
     * pickVerdict multiplies the window hit count by this ratio to get the non-pending threshold
     * that selects MOSTLY_PENDING.
     */
    static double pendingRatio;

    /**
     * toString uses these. Each pair picks the label text placed before one counter in the state
     * dump, and closingTextIndex picks the trailing text.
     */
    static int hitsTextIndex;
    static long hitsTextKey;
    static long hitsTextKeyMask;
    static int missesTextIndex;
    static long missesTextKey;
    static long missesTextKeyMask;
    static int attemptsTextIndex;
    static long attemptsTextKey;
    static long attemptsTextKeyMask;
    static int peakTextIndex;
    static int peakTextIndexMask;
    static long peakTextKey;
    static int hitCountTextIndex;
    static long hitCountTextKey;
    static long hitCountTextKeyMask;
    static int joinCountTextIndex;
    static long joinCountTextKey;
    static long joinCountTextKeyMask;
    static int retryCountTextIndex;
    static int retryCountTextIndexMask;
    static long retryCountTextKey;
    static int leftCountTextIndex;
    static long leftCountTextKey;
    static long leftCountTextKeyMask;
    static int missCountTextIndex;
    static long missCountTextKey;
    static long missCountTextKeyMask;
    static int attemptCountTextIndex;
    static long attemptCountTextKey;
    static long attemptCountTextKeyMask;
    static int limitCountTextIndex;
    static long limitCountTextKey;
    static long limitCountTextKeyMask;
    static int pendingCountTextIndex;
    static long pendingCountTextKey;
    static long pendingCountTextKeyMask;
    static int flagCountTextIndex;
    static long flagCountTextKey;
    static long flagCountTextKeyMask;
    static int requestCountTextIndex;
    static long requestCountTextKey;
    static long requestCountTextKeyMask;
    static int hitSummaryTextIndex;
    static long hitSummaryTextKey;
    static int missSummaryTextIndex;
    static long missSummaryTextKey;
    static long missSummaryTextKeyMask;
    static int attemptSummaryTextIndex;
    static long attemptSummaryTextKey;
    static long attemptSummaryTextKeyMask;
    static int primaryChangedTextIndex;
    static long primaryChangedTextKey;
    static int secondaryChangedTextIndex;
    static long secondaryChangedTextKey;
    static int closingTextIndex;
    static long closingTextKey;

    static {
        // The initializer sets every constant before it sizes the two text tables and fills them.
        // Each value is computed with Integer.reverse, Long.reverse or a rotate idiom. An
        // exception here escapes as ExceptionInInitializerError, and every later use of the class
        // then fails with NoClassDefFoundError.
        initialHitSummaryIndex = (0 >>> 25 | 0 << ~25 + 1) & ~0;
        initialHitSummaryKey = Long.reverse(4536927565331688399L);
        initialMissSummaryIndex = Integer.reverse(Integer.MIN_VALUE);
        // x >>> n | x << -n is Integer.rotateRight(x, n), because int shift counts are taken mod
        // 32. ~n + 1 equals -n, and & ~0 changes nothing. For example, 0x30 >>> 4 | 0x30 << -4
        // rotates right by 4 and gives 3.
        initialMissSummaryIndexMask = -1 >>> 188 | -1 << -188;
        initialMissSummaryKey = Long.reverse(4536927565331688399L);
        initialAttemptSummaryIndex = Integer.reverse(1073741824);
        initialAttemptSummaryKey = Long.reverse(2951660496497273807L);
        initialAttemptSummaryKeyMask = Long.reverse(1585267068834414592L);
        primarySkipped = Integer.reverse(Integer.MIN_VALUE);
        primarySwitched = Integer.reverse(Integer.MIN_VALUE);
        primaryKept = Integer.reverse(0);
        secondarySkipped = 256 >>> 168 | 256 << ~168 + 1;
        secondarySwitched = 64 >>> 70 | 64 << ~70 + 1;
        secondaryKept = 0 >>> 100 | 0 << -100;
        limitedResult = 4096 >>> 76 | 4096 << -76;
        notLimitedResult = 0 >>> 155 | 0 << ~155 + 1;
        withinResult = Integer.reverse(Integer.MIN_VALUE);
        outsideResult = Integer.reverse(0);
        statusStepIncrement = Integer.reverse(Integer.MIN_VALUE);
        firstStatusIndex = Integer.reverse(-1073741824);
        firstStatusKey = Long.reverse(2951660496497273807L);
        firstStatusKeyMask = Long.reverse(1585267068834414592L);
        secondStatusIndex = Integer.reverse(536870912);
        secondStatusIndexMask = Integer.reverse(-1);
        secondStatusKey = Long.reverse(4536927565331688399L);
        thirdStatusIndex = 1073741825 >>> 158 | 1073741825 << -158;
        thirdStatusKey = Long.reverse(4536927565331688399L);
        fourthStatusIndex = Integer.reverse(1610612736);
        fourthStatusIndexMask = Integer.reverse(-1);
        fourthStatusKey = Long.reverse(4536927565331688399L);
        statusStepReset = Integer.reverse(0);
        fallbackStatusIndex = -536870912 >>> 61 | -536870912 << ~61 + 1;
        fallbackStatusIndexMask = -1 >>> 113 | -1 << ~113 + 1;
        fallbackStatusKey = Long.reverse(4536927565331688399L);
        peakReset = 0 >>> 228 | 0 << -228;
        reportElapsedIndex = Integer.reverse(268435456);
        reportElapsedKey = Long.reverse(4536927565331688399L);
        reportElapsedDetailed = Integer.reverse(0);
        reportHitsIndex = Integer.reverse(-1879048192);
        reportHitsKey = Long.reverse(4536927565331688399L);
        reportPeakIndex = 671088640 >>> 186 | 671088640 << -186;
        reportPeakKey = Long.reverse(2951660496497273807L);
        reportPeakKeyMask = Long.reverse(1585267068834414592L);
        reportPeakSuffixIndex = 45056 >>> 140 | 45056 << ~140 + 1;
        reportPeakSuffixKey = Long.reverse(2951660496497273807L);
        reportPeakSuffixKeyMask = Long.reverse(1585267068834414592L);
        reportMissesIndex = (50331648 >>> 118 | 50331648 << ~118 + 1) & ~0;
        reportMissesKey = Long.reverse(2951660496497273807L);
        reportMissesKeyMask = Long.reverse(1585267068834414592L);
        reportAttemptsIndex = Integer.reverse(-1342177280);
        reportAttemptsKey = Long.reverse(2951660496497273807L);
        reportAttemptsKeyMask = Long.reverse(1585267068834414592L);
        reportCacheIndex = Integer.reverse(1879048192);
        reportCacheKey = Long.reverse(2951660496497273807L);
        reportCacheKeyMask = Long.reverse(1585267068834414592L);
        reportStateIndex = 15 >>> 96 | 15 << -96;
        reportStateKey = Long.reverse(2951660496497273807L);
        reportStateKeyMask = Long.reverse(1585267068834414592L);
        summarySlotSpan = Integer.reverse(671088640);
        summaryDue = Integer.reverse(Integer.MIN_VALUE);
        summaryNotDue = (0 >>> 77 | 0 << ~77 + 1) & ~0;
        lastSlot = Integer.reverse(-939524096);
        firstSlot = Integer.reverse(0);
        hitReset = Integer.reverse(0);
        leftReset = Integer.reverse(0);
        missReset = Integer.reverse(0);
        attemptReset = 0 >>> 95 | 0 << -95;
        limitReset = 0 >>> 174 | 0 << -174;
        joinReset = (0 >>> 101 | 0 << ~101 + 1) & ~0;
        retryReset = 0 >>> 238 | 0 << -238;
        pendingReset = 0 >>> 83 | 0 << -83;
        flagReset = Integer.reverse(0);
        requestReset = (0 >>> 128 | 0 << -128) & ~0;
        hitSlotReset = (0 >>> 229 | 0 << -229) & ~0;
        missSlotReset = (0 >>> 101 | 0 << ~101 + 1) & ~0;
        attemptSlotReset = Integer.reverse(0);
        rotatedResult = Integer.reverse(Integer.MIN_VALUE);
        slotStep = (256 >>> 200 | 256 << -200) & ~0;
        hitSlotStart = Integer.reverse(0);
        missSlotStart = 0 >>> 57 | 0 << ~57 + 1;
        attemptSlotStart = (0 >>> 218 | 0 << -218) & ~0;
        advancedResult = Integer.reverse(0);
        missesOver = 32 >>> 5 | 32 << ~5 + 1;
        missesUnder = 0 >>> 194 | 0 << ~194 + 1;
        attemptsOver = Integer.reverse(Integer.MIN_VALUE);
        attemptsUnder = Integer.reverse(0);
        flagLimit = (320 >>> 100 | 320 << ~100 + 1) & ~0;
        flagsOver = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
        flagsUnder = Integer.reverse(0);
        requestLimit = (640 >>> 165 | 640 << -165) & ~0;
        requestsOver = (64 >>> 102 | 64 << ~102 + 1) & ~0;
        requestsUnder = Integer.reverse(0);
        joinsOver = 8388608 >>> 247 | 8388608 << -247;
        joinsUnder = (0 >>> 235 | 0 << ~235 + 1) & ~0;
        retriesOver = (65536 >>> 16 | 65536 << ~16 + 1) & ~0;
        retriesUnder = Integer.reverse(0);
        hitsOver = (8 >>> 163 | 8 << -163) & ~0;
        hitsUnder = (0 >>> 158 | 0 << -158) & ~0;
        // The long is bit-reversed and then read as IEEE-754 double bits, so pendingRatio can hold
        // a fraction that no int constant could.
        pendingRatio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        hitsTextIndex = 1048576 >>> 80 | 1048576 << -80;
        hitsTextKey = Long.reverse(2951660496497273807L);
        hitsTextKeyMask = Long.reverse(1585267068834414592L);
        missesTextIndex = 536870914 >>> 253 | 536870914 << -253;
        missesTextKey = Long.reverse(2951660496497273807L);
        missesTextKeyMask = Long.reverse(1585267068834414592L);
        attemptsTextIndex = Integer.reverse(1207959552);
        attemptsTextKey = Long.reverse(2951660496497273807L);
        attemptsTextKeyMask = Long.reverse(1585267068834414592L);
        peakTextIndex = Integer.reverse(-939524096);
        peakTextIndexMask = Integer.reverse(-1);
        peakTextKey = Long.reverse(4536927565331688399L);
        hitCountTextIndex = (655360 >>> 175 | 655360 << -175) & ~0;
        hitCountTextKey = Long.reverse(2951660496497273807L);
        hitCountTextKeyMask = Long.reverse(1585267068834414592L);
        joinCountTextIndex = Integer.reverse(-1476395008);
        joinCountTextKey = Long.reverse(2951660496497273807L);
        joinCountTextKeyMask = Long.reverse(1585267068834414592L);
        retryCountTextIndex = Integer.reverse(1744830464);
        retryCountTextIndexMask = -1 >>> 21 | -1 << ~21 + 1;
        retryCountTextKey = Long.reverse(4536927565331688399L);
        leftCountTextIndex = 3014656 >>> 113 | 3014656 << -113;
        leftCountTextKey = Long.reverse(2951660496497273807L);
        leftCountTextKeyMask = Long.reverse(1585267068834414592L);
        missCountTextIndex = Integer.reverse(402653184);
        missCountTextKey = Long.reverse(2951660496497273807L);
        missCountTextKeyMask = Long.reverse(1585267068834414592L);
        attemptCountTextIndex = Integer.reverse(-1744830464);
        attemptCountTextKey = Long.reverse(2951660496497273807L);
        attemptCountTextKeyMask = Long.reverse(1585267068834414592L);
        limitCountTextIndex = 218103808 >>> 87 | 218103808 << -87;
        limitCountTextKey = Long.reverse(2951660496497273807L);
        limitCountTextKeyMask = Long.reverse(1585267068834414592L);
        pendingCountTextIndex = -1342177279 >>> 156 | -1342177279 << -156;
        pendingCountTextKey = Long.reverse(2951660496497273807L);
        pendingCountTextKeyMask = Long.reverse(1585267068834414592L);
        flagCountTextIndex = 14680064 >>> 179 | 14680064 << ~179 + 1;
        flagCountTextKey = Long.reverse(2951660496497273807L);
        flagCountTextKeyMask = Long.reverse(1585267068834414592L);
        requestCountTextIndex = Integer.reverse(-1207959552);
        requestCountTextKey = Long.reverse(2951660496497273807L);
        requestCountTextKeyMask = Long.reverse(1585267068834414592L);
        hitSummaryTextIndex = Integer.reverse(2013265920);
        hitSummaryTextKey = Long.reverse(4536927565331688399L);
        missSummaryTextIndex = Integer.reverse(-134217728);
        missSummaryTextKey = Long.reverse(2951660496497273807L);
        missSummaryTextKeyMask = Long.reverse(1585267068834414592L);
        attemptSummaryTextIndex = Integer.reverse(67108864);
        attemptSummaryTextKey = Long.reverse(2951660496497273807L);
        attemptSummaryTextKeyMask = Long.reverse(1585267068834414592L);
        primaryChangedTextIndex = 34603008 >>> 52 | 34603008 << -52;
        primaryChangedTextKey = Long.reverse(4536927565331688399L);
        secondaryChangedTextIndex = Integer.reverse(1140850688);
        secondaryChangedTextKey = Long.reverse(4536927565331688399L);
        closingTextIndex = (36700160 >>> 20 | 36700160 << -20) & ~0;
        closingTextKey = Long.reverse(4536927565331688399L);
        // initEncodedStrings writes indices 0 through 35 of encodedStrings, so encodedStringCount
        // must be at least 36. decodedStringCount must cover every index a string site asks for.
        decodedStringCount = (150994944 >>> 246 | 150994944 << ~246 + 1) & ~0;
        encodedStringCount = 589824 >>> 174 | 589824 << -174;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // This must come after both arrays are allocated, because it writes straight into
        // encodedStrings.
        initEncodedStrings();
    }

    /**
     * These totals build up across rotations. setVerdict clears them, and snapshot reads and then
     * clears them through getAndSet(0).
     */
    final AtomicLong totalHits = new AtomicLong();
    final AtomicLong totalMisses = new AtomicLong();
    final AtomicLong totalAttempts = new AtomicLong();
    /**
     * peakHitCount holds the largest window hit count seen at each wrap in rotate. snapshot swaps
     * it back to peakReset.
     */
    final AtomicInteger peakHitCount = new AtomicInteger();
    /**
     * Each array entry counts events that fell in one slot. rotate clears an entry when it moves
     * onto that slot, so after a full cycle an entry holds only the latest pass.
     */
    final AtomicIntegerArray hitSlots = new AtomicIntegerArray(hitSlotCount);
    final AtomicIntegerArray missSlots = new AtomicIntegerArray(missSlotCount);
    final AtomicIntegerArray attemptSlots = new AtomicIntegerArray(attemptSlotCount);
    /**
     * Window counters are read by pickVerdict and isLimited and cleared to their Reset values when
     * rotate wraps. hitCount is drained with getAndSet so its value can feed the peak.
     */
    final AtomicInteger hitCount = new AtomicInteger();
    final AtomicInteger joinCount = new AtomicInteger();
    final AtomicInteger retryCount = new AtomicInteger();
    final AtomicInteger leftCount = new AtomicInteger();
    final AtomicInteger missCount = new AtomicInteger();
    final AtomicInteger attemptCount = new AtomicInteger();
    final AtomicInteger limitCount = new AtomicInteger();
    final AtomicInteger pendingCount = new AtomicInteger();
    final AtomicInteger flagCount = new AtomicInteger();
    final AtomicInteger requestCount = new AtomicInteger();
    final MetricsTracker metrics;
    /**
     * The constructor sets these three texts, refreshSummaries replaces them, and toString and the
     * getters read them.
     */
    String hitSummary;
    String missSummary;
    String attemptSummary;

    /**
     * statusStep is a byte, so statusText's compound add narrows silently. slot is the current
     * index into the per-slot arrays and is written only by rotate.
     */
    byte statusStep;
    byte slot;
    /**
     * verdict starts at NONE. session keeps the last CipherSession built by snapshot, and snapshot
     * folds it into the next one if it is no longer active.
     */
    Verdict verdict = Verdict.NONE;
    CipherSession session;
    /**
     * verdictSince is stamped by setVerdict and cleared by snapshot. The two ChangedAt stamps
     * start at 0, so the first delay check in evaluate or checkSecondary measures from the epoch.
     */
    long verdictSince;
    long primaryChangedAt;
    long secondaryChangedAt;

    public AtomicLong hits() {
        return totalHits;
    }

    /**
     * The static initializer has already filled encodedStrings, so these three site calls can
     * decrypt the starting summary texts right away, before the MetricsTracker exists.
     */
    public BungeeContext() {
        this.hitSummary = stringSite0(initialHitSummaryIndex, initialHitSummaryKey);
        this.missSummary = stringSite1(initialMissSummaryIndex & initialMissSummaryIndexMask, initialMissSummaryKey);
        this.attemptSummary = stringSite2(initialAttemptSummaryIndex, initialAttemptSummaryKey ^ initialAttemptSummaryKeyMask);
        this.metrics = new MetricsTracker();
    }

    public void onJoin() {
        joinCount.incrementAndGet();
    }

    public void onLeft() {
        leftCount.incrementAndGet();
    }

    public Verdict verdict() {
        return verdict;
    }

    /**
     * The primary verdict changes only when the current verdict is not primary-active and more
     * than PRIMARY_DELAY has passed since primaryChangedAt. For example, with a delay of 5000, a
     * last change at 10000 and now equal to 14000, the gap of 4000 is not greater, so
     * primarySkipped is returned. A candidate that is null or not primary-active leaves the
     * verdict alone and yields primaryKept.
     */
    public boolean evaluate(long now) {
        if (!verdict.primaryActive && now - primaryChangedAt > BotPunisher.PRIMARY_DELAY.asInt()) {
            Verdict candidate = pickVerdict();
            if (candidate != null && candidate.primaryActive) {
                verdict = candidate;
                primaryChangedAt = now;
                return primarySwitched != 0;
            }
            return primaryKept != 0;
        }
        return primarySkipped != 0;
    }

    /**
     * The byte compound add narrows the sum, so values past 127 wrap negative and fall to the
     * fallback. With an increment of 1 starting from 0, calls return the first text twice, the
     * second twice, the third twice, the fourth once, then the fallback, which also rewrites
     * statusStep so the cycle starts over.
     */
    public String statusText() {
        byte tempStatus = statusStep += statusStepIncrement;
        switch (tempStatus) {
            case 1:
            case 2:
                return stringSite3(firstStatusIndex, firstStatusKey ^ firstStatusKeyMask);
            case 3:
            case 4:
                return stringSite4(secondStatusIndex & secondStatusIndexMask, secondStatusKey);
            case 5:
            case 6:
                return stringSite5(thirdStatusIndex, thirdStatusKey);
            case 7:
                return stringSite6(fourthStatusIndex & fourthStatusIndexMask, fourthStatusKey);
        }
        statusStep = (byte) statusStepReset;
        return stringSite7(fallbackStatusIndex & fallbackStatusIndexMask, fallbackStatusKey);
    }

    /**
     * Builds an 8-byte DES key from keySeed, initializes a decrypting cipher and fills
     * encodedStrings. Each entry must be Base64 text, because a() Base64-decodes it before
     * decrypting.
     */
    static void initEncodedStrings() {
        try {
            keySeed = -876052396434362604L;
            long key = keySeed ^ 0x3059086fe2ec4532L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // DES key bytes taken from the key, most significant byte first
            byte[] keyBytes = new byte[8];
            // Key bytes are split most significant first. For a key of 0x0102030405060708,
            // keyBytes becomes 01 through 08. When j is 3, key << 24 >>> 56 leaves the fourth
            // byte, 04.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With rounds set to 1 the loop runs once, with round 0, so only the case 0 block
            // fills the table. The other cases run only if rounds is raised.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Entry order matters: a string site's index selects the entry by
                        // position, and a() later reads the same slot.
                        encodedStrings[0] = AlphaStrings.decode("", (byte) 8, 70);
                        encodedStrings[1] = BetaStrings.decode("", (byte) 8, 70);
                        encodedStrings[2] = GammaStrings.decode("", (byte) 8, 70);
                        encodedStrings[3] = DeltaStrings.decode("", (byte) 8, 70);
                        encodedStrings[4] = BetaStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[5] = DeltaStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[6] = EpsilonStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[7] = ZetaStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[8] = GammaStrings.unmask("", (byte) 8, 67);
                        encodedStrings[9] = EtaStrings.restore("", (byte) 8, 65);
                        encodedStrings[10] = ThetaStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[11] = BetaStrings.unmask("", (byte) 8, 67);
                        encodedStrings[12] = IotaStrings.unmask("", (byte) 8, 67);
                        encodedStrings[13] = KappaStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[14] = LambdaStrings.restore("", (byte) 8, 65);
                        encodedStrings[15] = MuStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[16] = NuStrings.decode("", (byte) 8, 70);
                        encodedStrings[17] = XiStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[18] = OmicronStrings.restore("", (byte) 8, 65);
                        encodedStrings[19] = NuStrings.restore("", (byte) 8, 65);
                        encodedStrings[20] = PiStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[21] = GammaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[22] = GammaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[23] = IotaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[24] = XiStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[25] = RhoStrings.decode("", (byte) 8, 70);
                        encodedStrings[26] = SigmaStrings.decode("", (byte) 8, 70);
                        encodedStrings[27] = TauStrings.unmask("", (byte) 8, 67);
                        encodedStrings[28] = UpsilonStrings.decode("", (byte) 8, 70);
                        encodedStrings[29] = PhiStrings.restore("", (byte) 8, 65);
                        encodedStrings[30] = EpsilonStrings.decode("", (byte) 8, 70);
                        encodedStrings[31] = EpsilonStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[32] = BetaStrings.decode("", (byte) 8, 70);
                        encodedStrings[33] = EtaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[34] = ChiStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[35] = GammaStrings.decrypt("", (byte) 8, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TauStrings.unmask("", (byte) 8, 67);
                        encodedStrings[1] = PsiStrings.unmask("", (byte) 8, 67);
                        encodedStrings[2] = PhiStrings.restore("", (byte) 8, 65);
                        encodedStrings[3] = UpsilonStrings.decode("", (byte) 8, 70);
                        encodedStrings[4] = OmegaStrings.restore("", (byte) 8, 65);
                        encodedStrings[5] = ChiStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[6] = SigmaStrings.decode("", (byte) 8, 70);
                        encodedStrings[7] = PiStrings.decode("", (byte) 8, 70);
                        encodedStrings[8] = DigammaStrings.decode("", (byte) 8, 70);
                        encodedStrings[9] = PhiStrings.restore("", (byte) 8, 65);
                        encodedStrings[10] = BetaStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[11] = AlphaStrings.restore("", (byte) 8, 65);
                        encodedStrings[12] = ChiStrings.restore("", (byte) 8, 65);
                        encodedStrings[13] = PiStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[14] = BetaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[15] = NuStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[16] = PiStrings.restore("", (byte) 8, 65);
                        encodedStrings[17] = KoppaStrings.restore("", (byte) 8, 65);
                        encodedStrings[18] = SampiStrings.decode("", (byte) 8, 70);
                        encodedStrings[19] = RhoStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[20] = KappaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[21] = TauStrings.decode("", (byte) 8, 70);
                        encodedStrings[22] = EpsilonStrings.restore("", (byte) 8, 65);
                        encodedStrings[23] = StigmaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[24] = PhiStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[25] = XiStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[26] = UpsilonStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[27] = SigmaStrings.decrypt("", (byte) 8, 69);
                        encodedStrings[28] = BetaStrings.restore("", (byte) 8, 65);
                        encodedStrings[29] = KappaStrings.decode("", (byte) 8, 70);
                        encodedStrings[30] = AlphaStrings.unmask("", (byte) 8, 67);
                        encodedStrings[31] = DeltaStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[32] = SigmaStrings.unmask("", (byte) 8, 67);
                        encodedStrings[33] = AlphaStrings.unscramble("", (byte) 8, 68);
                        encodedStrings[34] = DigammaStrings.unwrap("", (byte) 8, 66);
                        encodedStrings[35] = BetaStrings.unmask("", (byte) 8, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ZetaStrings.unscramble("", (byte) 8, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StigmaStrings.decrypt("", (byte) 8, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow sends the original throwable on unchanged, checked or not, so a lookup or
            // key failure becomes the static initializer's failure with no wrapper in between.
            throw rethrow(thrown);
        }
    }

    // Resolved by name from bootstrap(); decrypts encodedStrings[index] once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's key, not from keySeed. Results are cached by index
        // alone, so whichever key first decrypts an index fixes the cached text, and later calls
        // with a different key still get that text.
        long seed = key ^ 0x68L ^ 0x3059086fe2ec4532L;
        // Two threads that both see null here each decrypt and write the slot. After that, reads
        // come from the cache with no further cipher work.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failure to obtain the cipher or key factory is wrapped here. Key, padding
                // and block-size failures further down leave through the checked exceptions
                // declared on the method.
                throw new RuntimeException(EpsilonStrings.unmask("", (byte) 73, 67));
            }
            byte[] keyBytes = new byte[8];
            // This is the same most-significant-first split as in initEncodedStrings, applied to
            // the per-call seed.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (seed << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8. A null
            // entry would make the Base64 decoder throw NullPointerException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Moves to the next slot, or wraps once slot reaches lastSlot. With lastSlot at 19 and
     * slotStep at 1, slots 1 through 19 are entered in turn, clearing the entries on entry; the
     * call at 19 wraps to firstSlot, drains every window counter and clears that slot. The return
     * value tells a caller which branch ran.
     */
    public synchronized boolean rotate() {
        if (slot >= lastSlot) {
            slot = (byte) firstSlot;
            metrics.reset();

            // The window hit count is taken and cleared in one atomic step, so hits arriving after
            // this line count toward the next window, not this peak.
            long hits = hitCount.getAndSet(hitReset);
            // updateAndGet retries the max under contention. maxInt narrows the long back to int.
            peakHitCount.updateAndGet(current -> maxInt(hits, current));

            leftCount.set(leftReset);
            missCount.set(missReset);
            attemptCount.set(attemptReset);
            limitCount.set(limitReset);
            joinCount.set(joinReset);
            retryCount.set(retryReset);
            pendingCount.set(pendingReset);
            flagCount.set(flagReset);
            requestCount.set(requestReset);

            // Clearing the restart slot here matches the clearing the advance branch does, so the
            // slot starts its new pass at zero.
            hitSlots.set((int) slot, hitSlotReset);
            missSlots.set((int) slot, missSlotReset);
            attemptSlots.set((int) slot, attemptSlotReset);

            return rotatedResult != 0;
        }

        // slot is a byte, so lastSlot plus slotStep must stay within byte range and below the
        // array lengths.
        slot = (byte) (slot + slotStep);
        hitSlots.set((int) slot, hitSlotStart);
        missSlots.set((int) slot, missSlotStart);
        attemptSlots.set((int) slot, attemptSlotStart);
        return advancedResult != 0;
    }

    /**
     * The limit counter is compared with ATTEMPT_LIMIT from BotPunisher. Only the low bit of the
     * chosen result field decides the boolean.
     */
    public boolean isLimited() {
        if (limitCount.get() > BotPunisher.ATTEMPT_LIMIT.asInt()) {
            return (limitedResult & 1) != 0;
        }
        return (notLimitedResult & 1) != 0;
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class. The method's name
     * comes from a byte array and its descriptor is parsed with this class's loader. asType adapts
     * the target to the requested type. Any lookup or parse failure becomes a RuntimeException
     * whose message includes the requested name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeContext.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PhiStrings.unwrap("", (byte) 60, 66),
                            BungeeContext.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DigammaStrings.decode("", (byte) 60, 70) + name
                    + ChiStrings.decode("", (byte) 60, 70) + type.toString(), e);
        }
    }

    public MetricsTracker metrics() {
        return metrics;
    }

    /**
     * slot is read without the lock rotate holds, so an attempt racing a rotation lands in
     * whichever slot is current at the read. The byte widens to the int index.
     */
    public void onAttempt() {
        attemptCount.incrementAndGet();
        attemptSlots.incrementAndGet(slot);
        totalAttempts.incrementAndGet();
    }

    /**
     * This mirrors evaluate for the secondary side. It uses SECONDARY_DELAY and
     * secondaryChangedAt, needs a secondary-active candidate, and returns the secondary result
     * fields.
     */
    public boolean checkSecondary(long now) {
        if (!verdict.secondaryActive && now - secondaryChangedAt > BotPunisher.SECONDARY_DELAY.asInt()) {
            Verdict candidate = pickVerdict();
            if (candidate != null && candidate.secondaryActive) {
                verdict = candidate;
                secondaryChangedAt = now;
                return secondarySwitched != 0;
            }
            return secondaryKept != 0;
        }
        return secondarySkipped != 0;
    }

    public void onRequest() {
        requestCount.incrementAndGet();
    }

    /**
     * Checks run in a fixed priority: misses and attempts together, then each alone, then flags,
     * requests, joins with retries, and finally hits. The first match wins, and null means nothing
     * crossed a limit. Raising one counter can change the result only if nothing of higher
     * priority already matches.
     */
    @Nullable
    public Verdict pickVerdict() {
        boolean c = (missCount.get() > BotPunisher.MISS_LIMIT.asInt()) ? missesOver != 0 : missesUnder != 0;
        boolean d = (attemptCount.get() > BotPunisher.ATTEMPT_LIMIT.asInt()) ? attemptsOver != 0 : attemptsUnder != 0;

        if (c & d) return Verdict.MISSES_AND_ATTEMPTS;
        if (c) return Verdict.MISSES;
        if (d) return Verdict.ATTEMPTS;
        boolean p = (flagCount.get() > flagLimit) ? flagsOver != 0 : flagsUnder != 0;
        if (p) {
            return Verdict.FLAGS;
        }
        boolean z = (requestCount.get()) > requestLimit ? requestsOver != 0 : requestsUnder != 0;
        if (z) return Verdict.REQUESTS;
        boolean a = (joinCount.get() > BotPunisher.MISS_LIMIT.asInt()) ? joinsOver != 0 : joinsUnder != 0;
        boolean b = (retryCount.get() > BotPunisher.ATTEMPT_LIMIT.asInt()) ? retriesOver != 0 : retriesUnder != 0;

        if (a & b) return Verdict.JOINS_AND_RETRIES;
        if (a) return Verdict.JOINS;
        if (b) return Verdict.RETRIES;
        // hits is read once, so both the threshold test and the pending comparison below use the
        // same value even if onHit runs at the same time.
        long hits = hitCount.get();
        boolean j = hits > BotPunisher.HIT_LIMIT.asInt() ? hitsOver != 0 : hitsUnder != 0;
        if (j) {
            // For example, with a ratio of 0.2 and 100 hits, expected is 20.0. With 85 pending, sf
            // is 15 and MOSTLY_PENDING is returned. With 50 pending, sf is 50, so the leave count
            // decides between HITS_AND_LEAVES and HITS.
            double expected = (double) hits * pendingRatio;
            long sf = hits - pendingCount.get();
            if (sf <= expected) return Verdict.MOSTLY_PENDING;
            if (leftCount.get() > BotPunisher.LEAVE_LIMIT.asInt()) return Verdict.HITS_AND_LEAVES;
            return Verdict.HITS;
        }
        return null;
    }

    /**
     * Returns the larger of the two as an int. A value beyond int range is narrowed by the cast
     * and keeps only its low 32 bits.
     */
    private static int maxInt(long value, int max) {
        return value > max ? (int) value : max;
    }

    public String missSummary() {
        return missSummary;
    }

    public void onRetry() {
        retryCount.incrementAndGet();
    }

    public void onMiss() {
        missCount.incrementAndGet();
        missSlots.incrementAndGet(slot);
        totalMisses.incrementAndGet();
    }

    /**
     * Returns the time setVerdict last stamped, or 0 after snapshot clears it.
     */
    public long lastChecked() {
        return verdictSince;
    }

    public void onHit() {
        hitCount.incrementAndGet();
        hitSlots.incrementAndGet(slot);
        totalHits.incrementAndGet();
    }

    /**
     * && binds tighter than ?:, so the test is "session exists and its nonce is no more than value
     * behind now". A null session always yields the outside result, and only the low bit of the
     * chosen field counts.
     */
    public boolean withinWindow(long now, long value) {
        return session != null && now - session.nonce <= value ? (withinResult & 1) != 0 : (outsideResult & 1) != 0;
    }

    public AtomicInteger hitCounter() {
        return hitCount;
    }

    public AtomicInteger retryCounter() {
        return retryCount;
    }

    public AtomicInteger joinCounter() {
        return joinCount;
    }

    public CipherSession session() {
        return session;
    }

    public void onPending() {
        pendingCount.incrementAndGet();
    }

    /**
     * Rebuilds all three summaries when slot is a multiple of the span. With a span of 20 and an
     * interval of 5, slots 0, 4, 8, 12 and 16 are due. An interval larger than summarySlotSpan
     * gives a span of 0, and the % then throws ArithmeticException. The lock shared with rotate
     * keeps slot still during the check.
     */
    public synchronized boolean refreshSummaries() {
        int span = summarySlotSpan / BotPunisher.SUMMARY_INTERVAL.asInt();
        int due = slot % span == 0 ? summaryDue : summaryNotDue;
        if (due != 0) {
            // Each summary sums every slot of its array, so it covers the whole ring, not just the
            // current slot.
            hitSummary = ValueFormatter.formatValue(ValueFormatter.sumValues(hitSlots));
            attemptSummary = ValueFormatter.formatValue(ValueFormatter.sumValues(attemptSlots));
            missSummary = ValueFormatter.formatValue(ValueFormatter.sumValues(missSlots));
        }
        return (due & 1) != 0;
    }

    public String attemptSummary() {
        return attemptSummary;
    }

    public void onFlag() {
        flagCount.incrementAndGet();
    }

    public String hitSummary() {
        return hitSummary;
    }

    public void onLimit() {
        limitCount.incrementAndGet();
    }

    /**
     * Replaces the verdict, stamps verdictSince with wall-clock time and clears the cumulative
     * totals under the lock snapshot also uses. The window counters and slot arrays are left
     * untouched.
     */
    public synchronized void setVerdict(Verdict verdict) {
        this.verdict = verdict;
        this.verdictSince = System.currentTimeMillis();
        totalHits.set(0);
        totalMisses.set(0);
        totalAttempts.set(0);
    }

    @Override
    public String toString() {
        // Builds a one-line state dump that alternates decrypted labels with live values. Each
        // Atomic counter is appended through its own toString, which reads the current value at
        // that moment, so values taken during updates need not match each other.
        return stringSite8(hitsTextIndex, hitsTextKey ^ hitsTextKeyMask) + hits() + stringSite9(missesTextIndex, missesTextKey ^ missesTextKeyMask) + totalMisses + stringSite10(attemptsTextIndex, attemptsTextKey ^ attemptsTextKeyMask) + totalAttempts + stringSite11(peakTextIndex & peakTextIndexMask, peakTextKey)
                + peakHitCount + stringSite12(hitCountTextIndex, hitCountTextKey ^ hitCountTextKeyMask) + hitCounter() + stringSite13(joinCountTextIndex, joinCountTextKey ^ joinCountTextKeyMask) + joinCounter() + stringSite14(retryCountTextIndex & retryCountTextIndexMask, retryCountTextKey) + retryCounter()
                + stringSite15(leftCountTextIndex, leftCountTextKey ^ leftCountTextKeyMask) + leftCount + stringSite16(missCountTextIndex, missCountTextKey ^ missCountTextKeyMask) + missCount + stringSite17(attemptCountTextIndex, attemptCountTextKey ^ attemptCountTextKeyMask) + attemptCount
                + stringSite18(limitCountTextIndex, limitCountTextKey ^ limitCountTextKeyMask) + limitCount + stringSite19(pendingCountTextIndex, pendingCountTextKey ^ pendingCountTextKeyMask) + pendingCount + stringSite20(flagCountTextIndex, flagCountTextKey ^ flagCountTextKeyMask) + flagCount
                + stringSite21(requestCountTextIndex, requestCountTextKey ^ requestCountTextKeyMask) + requestCount + stringSite22(hitSummaryTextIndex, hitSummaryTextKey) + hitSummary() + stringSite23(missSummaryTextIndex, missSummaryTextKey ^ missSummaryTextKeyMask) + missSummary() + stringSite24(attemptSummaryTextIndex, attemptSummaryTextKey ^ attemptSummaryTextKeyMask)
                + attemptSummary() + stringSite25(primaryChangedTextIndex, primaryChangedTextKey) + primaryChangedAt + stringSite26(secondaryChangedTextIndex, secondaryChangedTextKey) + secondaryChangedAt + stringSite27(closingTextIndex, closingTextKey);
    }

    /**
     * Unlike setVerdict, this takes no lock and leaves verdictSince and the totals alone. It only
     * restamps the change times the new verdict's flags ask for, which holds off the matching
     * evaluate or checkSecondary for its delay.
     */
    public void update(Verdict verdict) {
        this.verdict = verdict;
        long current = System.currentTimeMillis();
        if (verdict.touchesPrimary())
            primaryChangedAt = current;
        if (verdict.touchesSecondary())
            secondaryChangedAt = current;
    }

    /**
     * Under the lock, this reads the totals and drains the peak, merges in a previous session that
     * is no longer active, builds the new session, resets the verdict, then logs the report. The
     * final state line prints toString after the earlier log lines have zeroed the totals and the
     * peak has been reset, so those values show their reset state unless events arrive in between.
     */
    public synchronized CipherSession snapshot(AntiBotPlugin plugin) {
        PacketFactory timeFormats = new PacketFactory();
        long hits = totalHits.get();
        int peak = peakHitCount.getAndSet(peakReset);
        // An inactive previous session adds its timestamp value to hits and can raise the peak
        // through its algorithm value before the new session replaces it.
        if (session != null && !session.isActive()) {
            hits += session.getTimestamp();
            peak = Math.max(peak, session.getAlgorithm());
        }
        session = new CipherSession(verdictSince, System.currentTimeMillis(), hits, peak, verdict);
        verdict = Verdict.NONE;
        verdictSince = 0;
        ConnectionCache captchaCache = plugin.getCaptchaCache();
        Logger2.log(stringSite28(reportElapsedIndex, reportElapsedKey) + StringDecoder7.formatDetailed(timeFormats, reportElapsedDetailed != 0));
        // getAndSet reads totalHits again, so the logged count can include hits that arrived after
        // the value stored in the session.
        Logger2.log(stringSite29(reportHitsIndex, reportHitsKey) + TextConstants.formatLong(totalHits.getAndSet(0)));
        Logger2.log(stringSite30(reportPeakIndex, reportPeakKey ^ reportPeakKeyMask) + TextConstants.formatLong(peak) + stringSite31(reportPeakSuffixIndex, reportPeakSuffixKey ^ reportPeakSuffixKeyMask));
        Logger2.log(stringSite32(reportMissesIndex, reportMissesKey ^ reportMissesKeyMask) + TextConstants.formatLong(totalMisses.getAndSet(0)));
        Logger2.log(stringSite33(reportAttemptsIndex, reportAttemptsKey ^ reportAttemptsKeyMask) + TextConstants.formatLong(totalAttempts.getAndSet(0)));
        Logger2.log(stringSite34(reportCacheIndex, reportCacheKey ^ reportCacheKeyMask) + TextConstants.formatLong(captchaCache.sessionCount()));
        Logger2.log(stringSite35(reportStateIndex, reportStateKey ^ reportStateKeyMask) + this);
        return session;
    }

    /**
     * Because of erasure, the cast to T is unchecked and does nothing at runtime, so the original
     * throwable is thrown as is. The RuntimeException return type lets callers write throw
     * rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links lazily through cell 0 and later reuses what that cell holds, whether a call site or a
     * stored LinkageError. invokeExact needs the (int, long)String shape exactly, which is why the
     * result is cast to String and the arguments keep their declared types. The constructor uses
     * this site for the first summary text.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(0, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * The bootstrap handle is cached in cell 1. A reflective lookup failure is turned into the
     * matching LinkageError and stored, so every later call rethrows that error without retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeeContext.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException mim) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(mim));
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(1, null, l);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This (Lookup, String, MethodType)Object shape must match bootstrap's declared signature, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] puntShare = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, puntShare);
    }

    /**
     * This (int, long)String shape must match a()'s signature and the invokeExact calls in every
     * site method. CallSiteLinkage.site rejects a target of any other type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] sleeve = {int.class, long.class};
        return MethodType.methodType(String.class, sleeve);
    }

    /**
     * Same pattern in cell 2. Cells are numbered one above the site number from here on, because
     * cell 1 is taken by the bootstrap handle. The constructor uses this site for the miss
     * summary.
     */
    private static String stringSite1(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(2, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 3. The constructor uses it for the attempt summary, passing a masked key.
     */
    private static String stringSite2(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(3, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 4. statusText uses it for steps 1 and 2.
     */
    private static String stringSite3(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(4, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 5. statusText uses it for steps 3 and 4, with a masked index.
     */
    private static String stringSite4(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(5, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 6. statusText uses it for steps 5 and 6.
     */
    private static String stringSite5(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(6, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 7. statusText uses it for step 7.
     */
    private static String stringSite6(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(7, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 8. statusText uses it for the fallback text on steps that run past the cases.
     */
    private static String stringSite7(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(8, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 9. toString uses it for the label before the total hit count.
     */
    private static String stringSite8(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(9, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 10. toString uses it for the total misses label.
     */
    private static String stringSite9(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(10, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 11. toString uses it for the total attempts label.
     */
    private static String stringSite10(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(11, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 12. toString uses it for the peak label.
     */
    private static String stringSite11(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(12, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 13. toString uses it for the window hit count label.
     */
    private static String stringSite12(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(13, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 14. toString uses it for the join count label.
     */
    private static String stringSite13(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(14, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 15. toString uses it for the retry count label.
     */
    private static String stringSite14(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(15, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 16. toString uses it for the left count label.
     */
    private static String stringSite15(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(16, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 17. toString uses it for the miss count label.
     */
    private static String stringSite16(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(17, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 18. toString uses it for the attempt count label.
     */
    private static String stringSite17(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(18, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 19. toString uses it for the limit count label.
     */
    private static String stringSite18(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(19, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 20. toString uses it for the pending count label.
     */
    private static String stringSite19(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(20, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 21. toString uses it for the flag count label.
     */
    private static String stringSite20(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(21, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 22. toString uses it for the request count label.
     */
    private static String stringSite21(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(22, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 23. toString uses it for the hit summary label.
     */
    private static String stringSite22(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(23, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 24. toString uses it for the miss summary label.
     */
    private static String stringSite23(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(24, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 25. toString uses it for the attempt summary label.
     */
    private static String stringSite24(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(25, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 26. toString uses it for the primary change time label.
     */
    private static String stringSite25(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(26, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 27. toString uses it for the secondary change time label.
     */
    private static String stringSite26(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(27, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 28. toString uses it for the closing text.
     */
    private static String stringSite27(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(28, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 29. snapshot uses it for the elapsed-time report line.
     */
    private static String stringSite28(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(29, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 30. snapshot uses it for the total hits report line.
     */
    private static String stringSite29(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(30, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 31. snapshot uses it for the peak report line's prefix.
     */
    private static String stringSite30(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(31, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 32. snapshot uses it for the text after the peak value.
     */
    private static String stringSite31(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(32, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 33. snapshot uses it for the misses report line.
     */
    private static String stringSite32(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(33, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 34. snapshot uses it for the attempts report line.
     */
    private static String stringSite33(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(34, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 35. snapshot uses it for the cache session count line.
     */
    private static String stringSite34(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(35, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Cell 36 is the last one, so a new site would need a larger cells array.
     */
    private static String stringSite35(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkage) {
                linked = CallSiteLinkage.keep(36, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable link) {
            throw CallSiteLinkage.pass(link);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never both in the shown
     * callers. Once a cell is set it is never replaced, so one failed link fails that site for the
     * life of the class.
     */
    private static final class CallSiteLinkage {
        /**
         * There are 37 cells: 36 string sites plus the bootstrap handle in cell 1.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first thread store a result. Reading the cell again
         * afterwards hands every racing thread that same winner, even one whose own attempt turned
         * out differently.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }
        /**
         * A stored error is thrown again on every access, not just the first.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Calls the bootstrap with (lookup, name, type), then checks that the result is a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup, and treats
         * args[2] as a Class. Routing the result through MethodHandles.identity of that class
         * casts it, so a mismatched result ends up as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
         * by default. The cause is set to the underlying cause if there is one, else to the
         * reflective exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) linkage = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) linkage = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) linkage = new NoSuchFieldError(reflective.getMessage());
            linkage.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkage;
        }
        /**
         * Throws the given throwable unchanged, the same way rethrow does, so invokeExact's
         * checked Throwable can leave the site methods without a declared throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable link) throws T {
            throw (T) link;
        }
    }

}

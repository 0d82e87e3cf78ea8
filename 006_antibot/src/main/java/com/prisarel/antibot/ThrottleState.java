/*
 * Counts connection events in atomic counters and in three 20-slot arrays indexed by the current
 * step, and turns those counts into a FilterMode once a limit is passed. Callers bump counters
 * through the increment methods and call advanceStep to move to the next slot; once the last slot
 * wraps, it zeroes every counter. isBlocked and checkIdle re-run currentState only when the
 * matching mode is not active and its interval has passed since the last switch. rotateWindow
 * closes the window into a StringCipher record, resets the window totals and logs a summary.
 * Display texts come from static helpers that lazily link call sites into a shared table.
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
 * One instance holds one set of live counters and window state; the static fields, string tables
 * and call-site cells are shared by all instances.
 */
public class ThrottleState {

    /**
     * Each Id/Key/Mask group below feeds one text helper. The id is passed as is, or ANDed with
     * its IdMask where one exists. The long argument is Key ^ Mask, or Key alone when the group
     * has no Mask.
     */
    private static int defaultNameId;
    private static long defaultNameKey;
    private static long defaultNameMask;
    private static int defaultLabelId;
    private static long defaultLabelKey;
    private static long defaultLabelMask;
    private static int defaultTokenId;
    /**
     * The static block sets this to -1, because rotating -1 leaves every bit set, so ANDing it
     * into defaultTokenId changes nothing.
     */
    private static int defaultTokenIdMask;
    private static long defaultTokenKey;
    /**
     * isBlocked turns these ints into booleans with != 0. The static block sets blockNotDue and
     * blockSwitched to 1 and blockKept to 0.
     */
    private static int blockNotDue;
    private static int blockSwitched;
    private static int blockKept;
    /**
     * checkIdle turns these into booleans with != 0. idleNotDue and idleSwitched are 1, and
     * idleKept is 0.
     */
    private static int idleNotDue;
    private static int idleSwitched;
    private static int idleKept;
    /**
     * overloadedTrue is 1 and overloadedFalse is 0, and isOverloaded tests only their lowest bit.
     * recentTrue and recentFalse below work the same way for isRecent.
     */
    private static int overloadedTrue;
    private static int overloadedFalse;
    private static int recentTrue;
    private static int recentFalse;
    /**
     * phaseStep is 1, so nextMessage advances phase by one on each call. phaseReset further down
     * is the 0 it restarts from.
     */
    private static int phaseStep;
    private static int firstMessageId;
    private static long firstMessageKey;
    private static long firstMessageMask;
    private static int secondMessageId;
    private static int secondMessageIdMask;
    private static long secondMessageKey;
    private static int thirdMessageId;
    private static long thirdMessageKey;
    private static long thirdMessageMask;
    private static int fourthMessageId;
    private static long fourthMessageKey;
    private static long fourthMessageMask;
    private static int phaseReset;
    private static int lastMessageId;
    private static long lastMessageKey;
    private static long lastMessageMask;
    /**
     * rotateWindow writes this value into peakRate as it takes the peak. The static block sets it
     * to 0.
     */
    private static int peakReset;
    private static int elapsedLogId;
    private static long elapsedLogKey;
    private static long elapsedLogMask;
    /**
     * Set to 0, so rotateWindow passes false as the second argument to NumberFormatter.format.
     */
    private static int elapsedLogFlag;
    private static int attemptsLogId;
    private static long attemptsLogKey;
    private static long attemptsLogMask;
    private static int peakLogId;
    private static int peakLogIdMask;
    private static long peakLogKey;
    private static int peakSuffixId;
    private static long peakSuffixKey;
    private static int bytesInLogId;
    private static long bytesInLogKey;
    private static long bytesInLogMask;
    private static int bytesOutLogId;
    private static long bytesOutLogKey;
    private static long bytesOutLogMask;
    private static int ruleLogId;
    private static long ruleLogKey;
    private static long ruleLogMask;
    private static int summaryLogId;
    private static int summaryLogIdMask;
    private static long summaryLogKey;
    /**
     * snapshotSpan is 20, the slot count, and checkAndUpdate divides it by SNAPSHOT_RATE to get
     * the snapshot spacing in steps. snapshotDue is 1 and snapshotNotDue is 0.
     */
    private static int snapshotSpan;
    private static int snapshotDue;
    private static int snapshotNotDue;
    /**
     * stepLimit is 19, the last valid index of the 20-entry slot arrays, so advanceStep wraps once
     * step reaches it. stepReset is the 0 it wraps to.
     */
    private static int stepLimit;
    private static int stepReset;
    /**
     * These zero values are what advanceStep writes into each event counter when it wraps.
     */
    private static int joinsReset;
    private static int dropsReset;
    private static int loginsReset;
    private static int handshakesReset;
    private static int timeoutsReset;
    private static int failuresReset;
    private static int successesReset;
    private static int pingsReset;
    private static int quitsReset;
    private static int errorsReset;
    /**
     * These zeros clear the three per-slot arrays at slot 0 on a wrap. wrappedResult is 1, so a
     * wrap reports true.
     */
    private static int totalSlotReset;
    private static int bucketSlotReset;
    private static int slotSlotReset;
    private static int wrappedResult;
    /**
     * stepIncrement is 1. The three *SlotClear values are 0 and clear the slot that step moves
     * onto. advancedResult is 0, so a plain advance reports false.
     */
    private static int stepIncrement;
    private static int totalSlotClear;
    private static int bucketSlotClear;
    private static int slotSlotClear;
    private static int advancedResult;
    /**
     * Each Over/Under pair holds 1 and 0. currentState picks one of them with a strict
     * greater-than test and treats a non-zero result as exceeded.
     */
    private static int loginsOver;
    private static int loginsUnder;
    private static int handshakesOver;
    private static int handshakesUnder;
    /**
     * quitsLimit and errorsLimit both evaluate to 20. They are fixed thresholds, unlike the other
     * limits, which come from GuardSettings.
     */
    private static int quitsLimit;
    private static int quitsOver;
    private static int quitsUnder;
    private static int errorsLimit;
    private static int errorsOver;
    private static int errorsUnder;
    private static int failuresOver;
    private static int failuresUnder;
    private static int successesOver;
    private static int successesUnder;
    private static int joinsOver;
    private static int joinsUnder;
    /**
     * Fraction of joins that may go unpinged in currentState before the count no longer counts as
     * a pinged join flood.
     */
    private static double rateFactor;
    /**
     * These title groups supply the labels that toString places between the counter values.
     */
    private static int attemptsTitleId;
    private static long attemptsTitleKey;
    private static int bytesInTitleId;
    private static long bytesInTitleKey;
    private static int bytesOutTitleId;
    private static long bytesOutTitleKey;
    private static int peakRateTitleId;
    private static long peakRateTitleKey;
    private static int joinsTitleId;
    private static long joinsTitleKey;
    private static long joinsTitleMask;
    private static int failuresTitleId;
    private static long failuresTitleKey;
    private static long failuresTitleMask;
    private static int successesTitleId;
    private static long successesTitleKey;
    private static int dropsTitleId;
    private static long dropsTitleKey;
    private static long dropsTitleMask;
    private static int loginsTitleId;
    private static long loginsTitleKey;
    private static long loginsTitleMask;
    private static int handshakesTitleId;
    private static long handshakesTitleKey;
    private static long handshakesTitleMask;
    private static int timeoutsTitleId;
    private static long timeoutsTitleKey;
    private static int pingsTitleId;
    private static long pingsTitleKey;
    private static long pingsTitleMask;
    private static int quitsTitleId;
    private static long quitsTitleKey;
    private static int errorsTitleId;
    private static long errorsTitleKey;
    private static long errorsTitleMask;
    private static int nameTitleId;
    private static long nameTitleKey;
    private static long nameTitleMask;
    private static int labelTitleId;
    private static long labelTitleKey;
    private static long labelTitleMask;
    private static int tokenTitleId;
    private static long tokenTitleKey;
    private static long tokenTitleMask;
    private static int lastCheckTitleId;
    private static long lastCheckTitleKey;
    private static long lastCheckTitleMask;
    private static int lastIdleCheckTitleId;
    private static long lastIdleCheckTitleKey;
    private static long lastIdleCheckTitleMask;
    private static int closingTitleId;
    private static long closingTitleKey;
    private static long closingTitleMask;
    /**
     * cacheSize and encodedCount both evaluate to 36. That matches indices 0 to 35, which
     * initStrings fills and a() reads.
     */
    private static int cacheSize;
    private static int encodedCount;
    private static long stringKeySeed;
    /**
     * Holds decrypted texts under the same index as encodedStrings. a() fills an entry on its
     * first request for it.
     */
    private static String[] cache;
    private static String[] encodedStrings;
    /**
     * Each of the three sizes evaluates to 20. For example, 20480 >>> 42 shifts by 42 & 31 = 10
     * and gives 20, while 20480 << -42 shifts by 22, overflows to 0, and the OR leaves 20.
     */
    private static int totalSize = 20480 >>> 42 | 20480 << -42;
    private static int bucketSize = 1310720 >>> 16 | 1310720 << ~16 + 1;
    private static int cellSize = 10485760 >>> 243 | 10485760 << ~243 + 1;

    /**
     * Starts as the default name text. checkAndUpdate later replaces it with an encoding of
     * totalCounts, the per-slot join counts.
     */
    private String nameText;
    /**
     * Starts as the default label text. checkAndUpdate replaces it with an encoding of
     * bucketCounts, the per-slot login counts.
     */
    private String label;
    /**
     * Starts as the default token text. checkAndUpdate replaces it with an encoding of slotCounts,
     * the per-slot handshake counts.
     */
    private String token;
    /**
     * Current slot, from 0 to 19. It indexes all three per-slot arrays and changes only inside the
     * synchronized advanceStep.
     */
    private byte step;
    /**
     * Position in nextMessage's eight-call cycle. It is 0 after construction and after each eighth
     * call.
     */
    private byte phase;
    /**
     * Time of the last switch into a blocking mode, set by updateState and by isBlocked. isBlocked
     * measures BLOCK_INTERVAL from it.
     */
    private long lastCheck;
    /**
     * Time of the last switch into an idle mode, set by updateState and by checkIdle. checkIdle
     * measures IDLE_INTERVAL from it.
     */
    private long lastIdleCheck;
    /**
     * Set by startTracking and stored by rotateWindow as the closed window's start, after which
     * rotateWindow clears it to 0.
     */
    private long startTime;
    private final AtomicInteger pings;
    /**
     * Counts incrementHandshakes calls since the last startTracking or rotateWindow. Both of those
     * reset it.
     */
    private final AtomicLong bytesOut;
    private final AtomicInteger joins;
    private final TrafficCounters stats;
    private final AtomicInteger quits;
    /**
     * Largest joins count seen at any wrap of advanceStep. rotateWindow takes it and sets it back
     * to 0.
     */
    private final AtomicInteger peakRate;
    private final AtomicInteger errors;
    /**
     * Per-slot login counts, 20 entries, indexed by step.
     */
    private final AtomicIntegerArray bucketCounts;
    /**
     * Per-slot handshake counts, 20 entries, indexed by step.
     */
    private final AtomicIntegerArray slotCounts;
    /**
     * Per-slot join counts, 20 entries, indexed by step.
     */
    private final AtomicIntegerArray totalCounts;
    private final AtomicInteger successes;
    /**
     * Last record built by rotateWindow, and null until that method first runs. isRecent,
     * getWindow and the next rotateWindow read it.
     */
    private StringCipher window;
    private final AtomicInteger timeouts;
    /**
     * Counts incrementLogins calls since the last startTracking or rotateWindow, which both reset
     * it.
     */
    private final AtomicLong bytesIn;
    /**
     * Starts as NORMAL, and rotateWindow sets it back to NORMAL. updateState, startTracking,
     * isBlocked and checkIdle also set it.
     */
    private FilterMode state = FilterMode.NORMAL;
    /**
     * Counts joins since startTracking. rotateWindow adds it to the closed window and then zeroes
     * it.
     */
    private final AtomicLong attempts = new AtomicLong();
    private final AtomicInteger handshakes;
    private final AtomicInteger failures;
    private final AtomicInteger drops;
    private final AtomicInteger logins;

    static {
        // Integer.reverse mirrors the 32 bits. So reverse(0) is 0, reverse(Integer.MIN_VALUE) is 1
        // and reverse(1073741824) is 2.
        defaultNameId = Integer.reverse(0);
        defaultNameKey = Long.reverse(-6454807570555530279L);
        defaultNameMask = Long.reverse(7926335344172072960L);
        defaultLabelId = Integer.reverse(Integer.MIN_VALUE);
        defaultLabelKey = Long.reverse(-6454807570555530279L);
        defaultLabelMask = Long.reverse(7926335344172072960L);
        defaultTokenId = Integer.reverse(1073741824);
        // x >>> k | x << -k rotates x right by k mod 32, and the ~k + 1 form equals -k. Rotating
        // -1 gives -1, and a trailing & ~0 changes nothing.
        defaultTokenIdMask = -1 >>> 128 | -1 << ~128 + 1;
        defaultTokenKey = Long.reverse(-4004849373265980455L);
        // 1024 is 2^10, and 170 mod 32 is 10, so blockNotDue is 1.
        blockNotDue = (1024 >>> 170 | 1024 << ~170 + 1) & ~0;
        blockSwitched = Integer.reverse(Integer.MIN_VALUE);
        blockKept = 0 >>> 60 | 0 << -60;
        idleNotDue = 134217728 >>> 155 | 134217728 << -155;
        idleSwitched = 65536 >>> 176 | 65536 << ~176 + 1;
        idleKept = (0 >>> 17 | 0 << ~17 + 1) & ~0;
        overloadedTrue = Integer.reverse(Integer.MIN_VALUE);
        overloadedFalse = Integer.reverse(0);
        recentTrue = Integer.reverse(Integer.MIN_VALUE);
        recentFalse = (0 >>> 181 | 0 << ~181 + 1) & ~0;
        // 2^30 rotated right by 30 gives phaseStep = 1.
        phaseStep = (1073741824 >>> 30 | 1073741824 << ~30 + 1) & ~0;
        firstMessageId = 402653184 >>> 91 | 402653184 << ~91 + 1;
        firstMessageKey = Long.reverse(-6454807570555530279L);
        firstMessageMask = Long.reverse(7926335344172072960L);
        secondMessageId = 524288 >>> 145 | 524288 << ~145 + 1;
        secondMessageIdMask = Integer.reverse(-1);
        secondMessageKey = Long.reverse(-4004849373265980455L);
        thirdMessageId = (5242880 >>> 116 | 5242880 << -116) & ~0;
        thirdMessageKey = Long.reverse(-6454807570555530279L);
        thirdMessageMask = Long.reverse(7926335344172072960L);
        fourthMessageId = 393216 >>> 112 | 393216 << -112;
        fourthMessageKey = Long.reverse(-6454807570555530279L);
        fourthMessageMask = Long.reverse(7926335344172072960L);
        phaseReset = (0 >>> 149 | 0 << -149) & ~0;
        lastMessageId = Integer.reverse(-536870912);
        lastMessageKey = Long.reverse(-6454807570555530279L);
        lastMessageMask = Long.reverse(7926335344172072960L);
        peakReset = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        elapsedLogId = Integer.reverse(268435456);
        elapsedLogKey = Long.reverse(-6454807570555530279L);
        elapsedLogMask = Long.reverse(7926335344172072960L);
        elapsedLogFlag = (0 >>> 57 | 0 << ~57 + 1) & ~0;
        attemptsLogId = (603979776 >>> 218 | 603979776 << -218) & ~0;
        attemptsLogKey = Long.reverse(-6454807570555530279L);
        attemptsLogMask = Long.reverse(7926335344172072960L);
        peakLogId = (83886080 >>> 215 | 83886080 << -215) & ~0;
        peakLogIdMask = Integer.reverse(-1);
        peakLogKey = Long.reverse(-4004849373265980455L);
        peakSuffixId = (92274688 >>> 119 | 92274688 << -119) & ~0;
        peakSuffixKey = Long.reverse(-4004849373265980455L);
        bytesInLogId = Integer.reverse(805306368);
        bytesInLogKey = Long.reverse(-6454807570555530279L);
        bytesInLogMask = Long.reverse(7926335344172072960L);
        bytesOutLogId = Integer.reverse(-1342177280);
        bytesOutLogKey = Long.reverse(-6454807570555530279L);
        bytesOutLogMask = Long.reverse(7926335344172072960L);
        ruleLogId = Integer.reverse(1879048192);
        ruleLogKey = Long.reverse(-6454807570555530279L);
        ruleLogMask = Long.reverse(7926335344172072960L);
        summaryLogId = Integer.reverse(-268435456);
        summaryLogIdMask = Integer.reverse(-1);
        summaryLogKey = Long.reverse(-4004849373265980455L);
        // 671088640 has bits 27 and 29 set. Reversing moves them to bits 4 and 2, so snapshotSpan
        // is 16 + 4 = 20.
        snapshotSpan = Integer.reverse(671088640);
        snapshotDue = Integer.reverse(Integer.MIN_VALUE);
        snapshotNotDue = 0 >>> 92 | 0 << -92;
        // 9728 is 19 × 512. Rotating right by 41 mod 32 = 9 gives stepLimit = 19.
        stepLimit = (9728 >>> 41 | 9728 << ~41 + 1) & ~0;
        stepReset = 0 >>> 155 | 0 << -155;
        joinsReset = (0 >>> 106 | 0 << -106) & ~0;
        dropsReset = Integer.reverse(0);
        loginsReset = Integer.reverse(0);
        handshakesReset = (0 >>> 191 | 0 << -191) & ~0;
        timeoutsReset = Integer.reverse(0);
        failuresReset = Integer.reverse(0);
        successesReset = Integer.reverse(0);
        pingsReset = Integer.reverse(0);
        quitsReset = (0 >>> 129 | 0 << -129) & ~0;
        errorsReset = 0 >>> 239 | 0 << ~239 + 1;
        totalSlotReset = Integer.reverse(0);
        bucketSlotReset = 0 >>> 102 | 0 << ~102 + 1;
        slotSlotReset = Integer.reverse(0);
        wrappedResult = Integer.reverse(Integer.MIN_VALUE);
        stepIncrement = Integer.reverse(Integer.MIN_VALUE);
        totalSlotClear = 0 >>> 178 | 0 << -178;
        bucketSlotClear = Integer.reverse(0);
        slotSlotClear = 0 >>> 111 | 0 << -111;
        advancedResult = (0 >>> 79 | 0 << -79) & ~0;
        loginsOver = Integer.reverse(Integer.MIN_VALUE);
        loginsUnder = (0 >>> 183 | 0 << ~183 + 1) & ~0;
        handshakesOver = 1 >>> 192 | 1 << ~192 + 1;
        handshakesUnder = (0 >>> 92 | 0 << ~92 + 1) & ~0;
        // 83886080 is 5 × 2^24, and rotating it right by 22 gives quitsLimit = 20. errorsLimit
        // below works out to 20 the same way, rotating by 186 mod 32 = 26.
        quitsLimit = (83886080 >>> 22 | 83886080 << -22) & ~0;
        quitsOver = 1024 >>> 10 | 1024 << ~10 + 1;
        quitsUnder = Integer.reverse(0);
        errorsLimit = 1342177280 >>> 186 | 1342177280 << -186;
        errorsOver = 8 >>> 195 | 8 << ~195 + 1;
        errorsUnder = Integer.reverse(0);
        failuresOver = (4096 >>> 108 | 4096 << ~108 + 1) & ~0;
        failuresUnder = Integer.reverse(0);
        successesOver = 2097152 >>> 85 | 2097152 << -85;
        successesUnder = Integer.reverse(0);
        joinsOver = 32768 >>> 79 | 32768 << ~79 + 1;
        joinsUnder = Integer.reverse(0);
        // Reversing the 64-bit pattern gives the IEEE bits 0x3FD3333333333333, so rateFactor is
        // 0.3.
        rateFactor = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        attemptsTitleId = (65536 >>> 12 | 65536 << -12) & ~0;
        attemptsTitleKey = Long.reverse(-4004849373265980455L);
        bytesInTitleId = (-2147483640 >>> 223 | -2147483640 << ~223 + 1) & ~0;
        bytesInTitleKey = Long.reverse(-4004849373265980455L);
        bytesOutTitleId = Integer.reverse(1207959552);
        bytesOutTitleKey = Long.reverse(-4004849373265980455L);
        peakRateTitleId = (-1744830464 >>> 251 | -1744830464 << ~251 + 1) & ~0;
        peakRateTitleKey = Long.reverse(-4004849373265980455L);
        joinsTitleId = (5120 >>> 232 | 5120 << ~232 + 1) & ~0;
        joinsTitleKey = Long.reverse(-6454807570555530279L);
        joinsTitleMask = Long.reverse(7926335344172072960L);
        failuresTitleId = (44040192 >>> 245 | 44040192 << ~245 + 1) & ~0;
        failuresTitleKey = Long.reverse(-6454807570555530279L);
        failuresTitleMask = Long.reverse(7926335344172072960L);
        successesTitleId = (2816 >>> 135 | 2816 << ~135 + 1) & ~0;
        successesTitleKey = Long.reverse(-4004849373265980455L);
        dropsTitleId = 2944 >>> 103 | 2944 << ~103 + 1;
        dropsTitleKey = Long.reverse(-6454807570555530279L);
        dropsTitleMask = Long.reverse(7926335344172072960L);
        loginsTitleId = 384 >>> 132 | 384 << ~132 + 1;
        loginsTitleKey = Long.reverse(-6454807570555530279L);
        loginsTitleMask = Long.reverse(7926335344172072960L);
        handshakesTitleId = Integer.reverse(-1744830464);
        handshakesTitleKey = Long.reverse(-6454807570555530279L);
        handshakesTitleMask = Long.reverse(7926335344172072960L);
        timeoutsTitleId = (218103808 >>> 119 | 218103808 << -119) & ~0;
        timeoutsTitleKey = Long.reverse(-4004849373265980455L);
        pingsTitleId = 1728 >>> 6 | 1728 << ~6 + 1;
        pingsTitleKey = Long.reverse(-6454807570555530279L);
        pingsTitleMask = Long.reverse(7926335344172072960L);
        quitsTitleId = -2147483645 >>> 61 | -2147483645 << -61;
        quitsTitleKey = Long.reverse(-4004849373265980455L);
        errorsTitleId = (973078528 >>> 25 | 973078528 << ~25 + 1) & ~0;
        errorsTitleKey = Long.reverse(-6454807570555530279L);
        errorsTitleMask = Long.reverse(7926335344172072960L);
        nameTitleId = (983040 >>> 143 | 983040 << ~143 + 1) & ~0;
        nameTitleKey = Long.reverse(-6454807570555530279L);
        nameTitleMask = Long.reverse(7926335344172072960L);
        labelTitleId = 16252928 >>> 83 | 16252928 << ~83 + 1;
        labelTitleKey = Long.reverse(-6454807570555530279L);
        labelTitleMask = Long.reverse(7926335344172072960L);
        tokenTitleId = (2048 >>> 70 | 2048 << ~70 + 1) & ~0;
        tokenTitleKey = Long.reverse(-6454807570555530279L);
        tokenTitleMask = Long.reverse(7926335344172072960L);
        lastCheckTitleId = Integer.reverse(-2080374784);
        lastCheckTitleKey = Long.reverse(-6454807570555530279L);
        lastCheckTitleMask = Long.reverse(7926335344172072960L);
        lastIdleCheckTitleId = Integer.reverse(1140850688);
        lastIdleCheckTitleKey = Long.reverse(-6454807570555530279L);
        lastIdleCheckTitleMask = Long.reverse(7926335344172072960L);
        closingTitleId = Integer.reverse(-1006632960);
        closingTitleKey = Long.reverse(-6454807570555530279L);
        closingTitleMask = Long.reverse(7926335344172072960L);
        // 603979776 has bits 26 and 29 set. Reversed, these become bits 5 and 2, so cacheSize is
        // 36.
        cacheSize = Integer.reverse(603979776);
        encodedCount = (1152 >>> 69 | 1152 << -69) & ~0;
        // Both tables must exist before initStrings writes into encodedStrings, which is why these
        // allocations come first.
        cache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Each slot array gets 20 entries from the static sizes. The default name, label and token
     * texts come from call-site helpers, so the first construction also links their slots 34 to 36
     * and the shared bootstrap handle in slot 1.
     */
    public ThrottleState() {
        this.bytesIn = new AtomicLong();
        this.bytesOut = new AtomicLong();
        this.peakRate = new AtomicInteger();
        this.totalCounts = new AtomicIntegerArray(ThrottleState.totalSize);
        this.bucketCounts = new AtomicIntegerArray(ThrottleState.bucketSize);
        this.slotCounts = new AtomicIntegerArray(ThrottleState.cellSize);
        this.joins = new AtomicInteger();
        this.failures = new AtomicInteger();
        this.successes = new AtomicInteger();
        this.drops = new AtomicInteger();
        this.logins = new AtomicInteger();
        this.handshakes = new AtomicInteger();
        this.timeouts = new AtomicInteger();
        this.pings = new AtomicInteger();
        this.quits = new AtomicInteger();
        this.errors = new AtomicInteger();
        this.nameText = defaultNameText(ThrottleState.defaultNameId, ThrottleState.defaultNameKey ^ ThrottleState.defaultNameMask);
        this.label = defaultLabelText(ThrottleState.defaultLabelId, ThrottleState.defaultLabelKey ^ ThrottleState.defaultLabelMask);
        this.token = defaultTokenText(ThrottleState.defaultTokenId & ThrottleState.defaultTokenIdMask, ThrottleState.defaultTokenKey);
        this.stats = new TrafficCounters();
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Returns the live counter rather than a copy, so callers can read it or change it directly.
     */
    public AtomicInteger getSuccesses() {
        return this.successes;
    }

    // Decrypts and caches an encoded string; looked up by the name "a" from the call-site bootstrap.
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants. The eight bytes of n3, most significant
        // first, then become the DES key.
        final long n3 = n2 ^ 0x76L ^ 0x26A65D47F24C993CL;
        // Decryption runs only the first time index n is requested; later calls return the cached
        // text. Two threads that miss together both decrypt the same input and store the same
        // text.
        if (ThrottleState.cache[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                // Both lookups use algorithm names built at run time. Any failure here becomes a
                // RuntimeException.
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC.reveal("", (byte) 16, 69));
            }
            final byte[] array = new byte[8];
            // Byte 0 takes the top 8 bits. Each later byte i shifts the wanted byte to the top and
            // keeps it. For example, n3 = 0x0102030405060708 yields bytes 01 through 08.
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8 before caching.
            ThrottleState.cache[n] = new String(instance.doFinal(Base64.getDecoder().decode(ThrottleState.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return ThrottleState.cache[n];
    }

    public void updateState(final FilterMode state) {
        // The time stamps let isBlocked and checkIdle skip re-evaluation for BLOCK_INTERVAL or
        // IDLE_INTERVAL after a mode is entered. A mode that starts both blocking and idle stamps
        // both.
        this.state = state;
        final long currentTimeMillis = System.currentTimeMillis();
        if (state.startsBlocking()) {
            this.lastCheck = currentTimeMillis;
        }
        if (state.startsIdle()) {
            this.lastIdleCheck = currentTimeMillis;
        }
    }

    public synchronized void startTracking(final FilterMode state) {
        // Synchronized like rotateWindow, so a window close cannot interleave with this reset of
        // startTime and the three window totals.
        this.state = state;
        this.startTime = System.currentTimeMillis();
        this.attempts.set(0L);
        this.bytesIn.set(0L);
        this.bytesOut.set(0L);
    }

    public AtomicLong getAttempts() {
        return this.attempts;
    }

    public TrafficCounters getStats() {
        return this.stats;
    }

    public void incrementDrops() {
        this.drops.incrementAndGet();
    }

    public long getStartTime() {
        return this.startTime;
    }

    // Derives the mode the current counters point to, or null when no limit is exceeded.
    @Nullable
    public FilterMode currentState() {
        // Logins are tested against INBOUND_LIMIT and handshakes against OUTBOUND_LIMIT, both with
        // strict greater-than. For example, with INBOUND_LIMIT 100, 101 logins set n to 1, while
        // 100 logins leave it 0.
        final int n = (this.logins.get() > GuardSettings.INBOUND_LIMIT.asInt()) ? loginsOver : loginsUnder;
        final int n2 = (this.handshakes.get() > GuardSettings.OUTBOUND_LIMIT.asInt()) ? handshakesOver : handshakesUnder;
        // The order of the tests sets precedence: logins and handshakes first, then quits, errors,
        // failures and successes, and joins last. So a login flood hides a join flood happening at
        // the same time.
        if (n != 0 && n2 != 0) {
            return FilterMode.LOGIN_AND_HANDSHAKE_FLOOD;
        }
        if (n != 0) {
            return FilterMode.LOGIN_FLOOD;
        }
        if (n2 != 0) {
            return FilterMode.HANDSHAKE_FLOOD;
        }
        // Quits and errors use the fixed limit of 20 from the static block, not a GuardSettings
        // value.
        if (((this.quits.get() > quitsLimit) ? quitsOver : quitsUnder) != 0) {
            return FilterMode.QUIT_FLOOD;
        }
        if (((this.errors.get() > errorsLimit) ? errorsOver : errorsUnder) != 0) {
            return FilterMode.ERROR_FLOOD;
        }
        // Failures reuse INBOUND_LIMIT and successes reuse OUTBOUND_LIMIT, the same limits as
        // logins and handshakes.
        final int n3 = (this.failures.get() > GuardSettings.INBOUND_LIMIT.asInt()) ? failuresOver : failuresUnder;
        final int n4 = (this.successes.get() > GuardSettings.OUTBOUND_LIMIT.asInt()) ? successesOver : successesUnder;
        if (n3 != 0 && n4 != 0) {
            return FilterMode.FAILURE_AND_SUCCESS_FLOOD;
        }
        if (n3 != 0) {
            return FilterMode.FAILURE_FLOOD;
        }
        if (n4 != 0) {
            return FilterMode.SUCCESS_FLOOD;
        }
        // Counters are read one at a time without a lock, so an increment from another thread can
        // fall between two reads.
        final long j = this.joins.get();
        if (((j > GuardSettings.JOIN_LIMIT.asInt()) ? joinsOver : joinsUnder) != 0) {
            // With rateFactor 0.3, 200 joins and 150 pings leave 50 unpinged, against a bound of
            // 60.0, so the result is PINGED_JOIN_FLOOD. With 100 pings, 100 unpinged exceeds 60.0,
            // so the drop count decides.
            final double n5 = j * ThrottleState.rateFactor;
            if (j - this.pings.get() <= n5) {
                return FilterMode.PINGED_JOIN_FLOOD;
            }
            // Drops above DROP_LIMIT mark the join flood as dropping; otherwise it is a plain
            // JOIN_FLOOD.
            return (this.drops.get() > GuardSettings.DROP_LIMIT.asInt()) ? FilterMode.DROPPING_JOIN_FLOOD : FilterMode.JOIN_FLOOD;
        }
        // No limit is exceeded. isBlocked and checkIdle treat null as no mode to switch to.
        return null;
    }

    public void incrementSuccesses() {
        this.successes.incrementAndGet();
    }

    public void incrementLogins() {
        this.logins.incrementAndGet();
        // The per-slot array is indexed by the current step. bytesIn then counts the same login
        // for the window total.
        this.bucketCounts.incrementAndGet(this.step);
        this.bytesIn.incrementAndGet();
    }

    public void incrementPings() {
        this.pings.incrementAndGet();
    }

    public void incrementJoins() {
        this.joins.incrementAndGet();
        // Each join is counted three times: in the running total, in the current step's slot, and
        // in the window's attempts.
        this.totalCounts.incrementAndGet(this.step);
        this.attempts.incrementAndGet();
    }

    public synchronized StringCipher rotateWindow(final AntiBotConfig antiBotConfig) {
        final ElapsedTimeFormatter elapsedTimeFormatter = new ElapsedTimeFormatter();
        // attempts is read here but not reset; the attempts log line zeroes it. Joins counted in
        // between show in the log but not in the window.
        long current = this.attempts.get();
        // Takes the peak and resets it in one step. For example, a peak of 120 plus an open
        // previous window with 300 attempts and size 150 gives the new window current + 300
        // attempts and a peak of 150.
        int getAndSet = this.peakRate.getAndSet(peakReset);
        // An open previous window is merged into the new record. A closed or missing one
        // contributes nothing.
        if (this.window != null && !this.window.isClosed()) {
            current += this.window.getAttempts();
            getAndSet = Math.max(getAndSet, this.window.getSize());
        }
        // The new record spans startTime to now and replaces the old one. State and start time
        // then return to NORMAL and 0 until the next startTracking.
        this.window = new StringCipher(this.startTime, System.currentTimeMillis(), current, getAndSet, this.state);
        this.state = FilterMode.NORMAL;
        this.startTime = 0L;
        final RuleSource captchaConfig = antiBotConfig.getCaptchaConfig();
        // Seven log lines follow. attempts, bytesIn and bytesOut are each zeroed as they are
        // logged.
        ErrorLogger0.log(elapsedLogText(elapsedLogId, elapsedLogKey ^ elapsedLogMask) + NumberFormatter.format(elapsedTimeFormatter, elapsedLogFlag != 0));
        ErrorLogger0.log(attemptsLogText(attemptsLogId, attemptsLogKey ^ attemptsLogMask) + TextFormatter.format(this.attempts.getAndSet(0L)));
        ErrorLogger0.log(peakLogText(peakLogId & peakLogIdMask, peakLogKey) + TextFormatter.format(getAndSet) + peakSuffixText(peakSuffixId, peakSuffixKey));
        ErrorLogger0.log(bytesInLogText(bytesInLogId, bytesInLogKey ^ bytesInLogMask) + TextFormatter.format(this.bytesIn.getAndSet(0L)));
        ErrorLogger0.log(bytesOutLogText(bytesOutLogId, bytesOutLogKey ^ bytesOutLogMask) + TextFormatter.format(this.bytesOut.getAndSet(0L)));
        ErrorLogger0.log(ruleLogText(ruleLogId, ruleLogKey ^ ruleLogMask) + TextFormatter.format(captchaConfig.getTotal()));
        // toString runs after the resets above, so the summary shows attempts, bytesIn, bytesOut
        // and peakRate as 0.
        ErrorLogger0.log(summaryLogText(summaryLogId & summaryLogIdMask, summaryLogKey) + this);
        return this.window;
    }

    public void incrementErrors() {
        this.errors.incrementAndGet();
    }

    public boolean isRecent(final long n, final long n2) {
        // True when a window exists and n is at most n2 past its sequence. For example, sequence
        // 1000, n 1500 and n2 600 give 500 <= 600, which is true. With no window the result is
        // false.
        return this.window != null && n - this.window.sequence <= n2 ? (ThrottleState.recentTrue & 1) != 0 : (ThrottleState.recentFalse & 1) != 0;
    }

    public boolean checkIdle(final long n) {
        // Returns true without evaluating while the state is already idle, or while n is within
        // IDLE_INTERVAL of lastIdleCheck. n must be on the System.currentTimeMillis clock that
        // updateState uses. For example, stamp 10000, interval 5000 and n 14000 give 4000 <= 5000,
        // which is true.
        if (this.state.idle || n - this.lastIdleCheck <= GuardSettings.IDLE_INTERVAL.asInt()) {
            return ThrottleState.idleNotDue != 0;
        }
        final FilterMode currentState = this.currentState();
        // No idle mode is derived, so state and stamp stay unchanged and the next call evaluates
        // again.
        if (currentState == null || !currentState.idle) {
            return ThrottleState.idleKept != 0;
        }
        // Switching stores the derived mode and stamps n, which starts a fresh IDLE_INTERVAL of
        // early true returns.
        this.state = currentState;
        this.lastIdleCheck = n;
        return ThrottleState.idleSwitched != 0;
    }

    // Moves to the next step slot; after the last slot all counters are reset.
    public synchronized boolean advanceStep() {
        // step runs from 0 to 19. At 19 it wraps to 0 and resets every counter; otherwise it moves
        // up by one.
        if (this.step >= ThrottleState.stepLimit) {
            this.step = (byte)ThrottleState.stepReset;
            this.stats.reset();
            // joins is swapped to 0 and folded into peakRate as a running maximum. A peak of 120
            // with 200 joins becomes 200; with 90 joins it stays 120.
            final long andSet = this.joins.getAndSet(ThrottleState.joinsReset);
            this.peakRate.updateAndGet(n -> ((andSet > n) ? (int)andSet : n));
            this.drops.set(ThrottleState.dropsReset);
            this.logins.set(ThrottleState.loginsReset);
            this.handshakes.set(ThrottleState.handshakesReset);
            this.timeouts.set(ThrottleState.timeoutsReset);
            this.failures.set(ThrottleState.failuresReset);
            this.successes.set(ThrottleState.successesReset);
            this.pings.set(ThrottleState.pingsReset);
            this.quits.set(ThrottleState.quitsReset);
            this.errors.set(ThrottleState.errorsReset);
            // Only slot 0 is cleared on a wrap. Slots 1 to 19 are cleared one at a time below, as
            // step moves onto each of them and before new counts land there.
            this.totalCounts.set(this.step, ThrottleState.totalSlotReset);
            this.bucketCounts.set(this.step, ThrottleState.bucketSlotReset);
            this.slotCounts.set(this.step, ThrottleState.slotSlotReset);
            return ThrottleState.wrappedResult != 0;
        }
        // For example, step 18 becomes 19, slot 19 is cleared in all three arrays, and the call
        // returns false.
        this.step += ThrottleState.stepIncrement;
        this.totalCounts.set(this.step, ThrottleState.totalSlotClear);
        this.bucketCounts.set(this.step, ThrottleState.bucketSlotClear);
        this.slotCounts.set(this.step, ThrottleState.slotSlotClear);
        return ThrottleState.advancedResult != 0;
    }

    public void incrementFailures() {
        this.failures.incrementAndGet();
    }

    public void incrementTimeouts() {
        this.timeouts.incrementAndGet();
    }

    public String getName() {
        return this.nameText;
    }

    public FilterMode getState() {
        return this.state;
    }

    public boolean isOverloaded() {
        // True when timeouts exceed OUTBOUND_LIMIT. Only the lowest bit of the 1 and 0 constants
        // is tested.
        return this.timeouts.get() > GuardSettings.OUTBOUND_LIMIT.asInt() ? (ThrottleState.overloadedTrue & 1) != 0 : (ThrottleState.overloadedFalse & 1) != 0;
    }

    public String nextMessage() {
        // phase counts calls. Calls 1 and 2 give the first text, 3 and 4 the second, 5 and 6 the
        // third, and 7 the fourth. Call 8 hits default, returns the last text and resets phase, so
        // the cycle repeats every eight calls.
        this.phase += ThrottleState.phaseStep;
        switch (this.phase) {
            case 1:
            case 2: {
                return firstMessageText(ThrottleState.firstMessageId, ThrottleState.firstMessageKey ^ ThrottleState.firstMessageMask);
            }
            case 3:
            case 4: {
                return secondMessageText(ThrottleState.secondMessageId & ThrottleState.secondMessageIdMask, ThrottleState.secondMessageKey);
            }
            case 5:
            case 6: {
                return thirdMessageText(ThrottleState.thirdMessageId, ThrottleState.thirdMessageKey ^ ThrottleState.thirdMessageMask);
            }
            case 7: {
                return fourthMessageText(ThrottleState.fourthMessageId, ThrottleState.fourthMessageKey ^ ThrottleState.fourthMessageMask);
            }
            default: {
                this.phase = (byte)ThrottleState.phaseReset;
                return lastMessageText(ThrottleState.lastMessageId, ThrottleState.lastMessageKey ^ ThrottleState.lastMessageMask);
            }
        }
    }

    // Fills the encoded string table; only the first case runs.
    private static void initStrings() {
        try {
            // The seed is stored in its static field, and the key below is derived from it through
            // the same constant that a() uses.
            ThrottleState.stringKeySeed = -7221361519201102235L;
            final long n = ThrottleState.stringKeySeed ^ 0x26A65D47F24C993CL;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int j = 0; j < count; ++j) {
                switch (j) {
                    default: {
                        continue;
                    }
                    case 0: {
                        // Fills all 36 entries, indices 0 to 35, to match encodedCount, from
                        // decoder calls in other classes. a() reads these entries when it
                        // decrypts.
                        ThrottleState.encodedStrings[0] = StringDecoderE2.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[1] = StringDecoder27.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[2] = StringDecoderI.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[3] = BlacklistTexts.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[4] = ConfigStringDecoder.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[5] = StringDecoderC4.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[6] = StringDecoderA.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[7] = StringDecoderN.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[8] = BlacklistTexts.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[9] = MessageStrings.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[10] = XorStringDecoder.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[11] = StringDecoderN.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[12] = StringDecoderE2.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[13] = BlacklistTexts.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[14] = StringCipherM.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[15] = ResourceStrings.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[16] = StringCipherG.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[17] = StringDecoderC.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[18] = StringDecryptorH.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[19] = StringDecoderC4.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[20] = ErrorMessages.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[21] = StringDecoderC3.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[22] = StringCipherM.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[23] = StringDecoderD.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[24] = StringDecoderE.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[25] = StringDecoderBeta.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[26] = StringCipherM.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[27] = StringDecoderD.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[28] = StringDecoderJ.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[29] = StringCipherG.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[30] = StringDecoderC2.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[31] = MessageStrings.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[32] = ConfigStringDecoder.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[33] = StringDecoderE.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[34] = StringDecoderD.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[35] = StringDecoderC4.unwrap("", (byte) 2, 68);
                        continue;
                    }
                    case 1: {
                        ThrottleState.encodedStrings[0] = StringDecoderSeven.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[1] = StringDecoderJ.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[2] = CipherStringsSix.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[3] = BlacklistTexts.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[4] = CipherStringsSix.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[5] = StringCipherM.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[6] = StringCipherG.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[7] = StringCipherE.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[8] = ErrorMessages.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[9] = StringDecoderC4.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[10] = StringDecoder2.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[11] = StringDecoderI.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[12] = StringDecoderC3.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[13] = MessageStrings.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[14] = XorStringDecoder.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[15] = StringDecoderC2.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[16] = StringDecoder2.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[17] = ErrorMessages.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[18] = ResourceStrings.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[19] = StringDecoderE.unwrap("", (byte) 2, 68);
                        ThrottleState.encodedStrings[20] = ErrorMessages2.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[21] = StringDecoder27.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[22] = StringDecoderC.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[23] = StringDecoderN.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[24] = StringDecoderN.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[25] = XorStringDecoder.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[26] = StringDecryptorH.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[27] = StringDecoderI.restore("", (byte) 2, 70);
                        ThrottleState.encodedStrings[28] = StringDecryptorH.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[29] = ConfigStringDecoder.unscramble("", (byte) 2, 66);
                        ThrottleState.encodedStrings[30] = StringCipherE.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[31] = StringDecoderE2.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[32] = BlacklistTexts.decode("", (byte) 2, 65);
                        ThrottleState.encodedStrings[33] = CipherStringsSix.unmask("", (byte) 2, 67);
                        ThrottleState.encodedStrings[34] = CaptchaStringDecoder.reveal("", (byte) 2, 69);
                        ThrottleState.encodedStrings[35] = StringDecoder2.reveal("", (byte) 2, 69);
                        continue;
                    }
                    case 2: {
                        ThrottleState.encodedStrings[0] = StringDecoderA.decode("", (byte) 2, 65);
                        continue;
                    }
                    case 4: {
                        ThrottleState.encodedStrings[0] = StringCipherE.unmask("", (byte) 2, 67);
                        continue;
                    }
                }
            }
        }
        catch (final Throwable exception) {
            // Any failure, checked or not, leaves through rethrow unchanged. During class
            // initialization, a non-Error failure then surfaces as ExceptionInInitializerError.
            throw rethrow(exception);
        }
    }

    @Override
    public String toString() {
        // Title texts alternate with live values. Atomic counters print their current numbers, and
        // the getters used here return those same counters. Each title helper links its own call
        // site on first use.
        return attemptsTitle(ThrottleState.attemptsTitleId, ThrottleState.attemptsTitleKey) + this.getAttempts() + bytesInTitle(ThrottleState.bytesInTitleId, ThrottleState.bytesInTitleKey) + this.bytesIn + bytesOutTitle(ThrottleState.bytesOutTitleId, ThrottleState.bytesOutTitleKey) + this.bytesOut + peakRateTitle(ThrottleState.peakRateTitleId, ThrottleState.peakRateTitleKey) + this.peakRate + joinsTitle(ThrottleState.joinsTitleId, ThrottleState.joinsTitleKey ^ ThrottleState.joinsTitleMask) + this.getJoins() + failuresTitle(ThrottleState.failuresTitleId, ThrottleState.failuresTitleKey ^ ThrottleState.failuresTitleMask) + this.getFailures() + successesTitle(ThrottleState.successesTitleId, ThrottleState.successesTitleKey) + this.getSuccesses() + dropsTitle(ThrottleState.dropsTitleId, ThrottleState.dropsTitleKey ^ ThrottleState.dropsTitleMask) + this.drops + loginsTitle(ThrottleState.loginsTitleId, ThrottleState.loginsTitleKey ^ ThrottleState.loginsTitleMask) + this.logins + handshakesTitle(ThrottleState.handshakesTitleId, ThrottleState.handshakesTitleKey ^ ThrottleState.handshakesTitleMask) + this.handshakes + timeoutsTitle(ThrottleState.timeoutsTitleId, ThrottleState.timeoutsTitleKey) + this.timeouts + pingsTitle(ThrottleState.pingsTitleId, ThrottleState.pingsTitleKey ^ ThrottleState.pingsTitleMask) + this.pings + quitsTitle(ThrottleState.quitsTitleId, ThrottleState.quitsTitleKey) + this.quits + errorsTitle(ThrottleState.errorsTitleId, ThrottleState.errorsTitleKey ^ ThrottleState.errorsTitleMask) + this.errors + nameTitle(ThrottleState.nameTitleId, ThrottleState.nameTitleKey ^ ThrottleState.nameTitleMask) + this.getName() + labelTitle(ThrottleState.labelTitleId, ThrottleState.labelTitleKey ^ ThrottleState.labelTitleMask) + this.getLabel() + tokenTitle(ThrottleState.tokenTitleId, ThrottleState.tokenTitleKey ^ ThrottleState.tokenTitleMask) + this.getToken() + lastCheckTitle(ThrottleState.lastCheckTitleId, ThrottleState.lastCheckTitleKey ^ ThrottleState.lastCheckTitleMask) + this.lastCheck + lastIdleCheckTitle(ThrottleState.lastIdleCheckTitleId, ThrottleState.lastIdleCheckTitleKey ^ ThrottleState.lastIdleCheckTitleMask) + this.lastIdleCheck + closingTitle(ThrottleState.closingTitleId, ThrottleState.closingTitleKey ^ ThrottleState.closingTitleMask);
    }

    // Rebuilds the encoded name, token and label snapshots every few steps.
    public synchronized boolean checkAndUpdate() {
        // With SNAPSHOT_RATE 4, n is 20 / 4 = 5, so snapshots are taken at steps 0, 5, 10 and 15.
        // A rate of 0 throws ArithmeticException here, and a rate above 20 makes n 0 so the modulo
        // below throws.
        final int n = ThrottleState.snapshotSpan / GuardSettings.SNAPSHOT_RATE.asInt();
        final int n2 = (this.step % n == 0) ? ThrottleState.snapshotDue : ThrottleState.snapshotNotDue;
        if (n2 != 0) {
            // nameText encodes per-slot joins, token encodes per-slot handshakes, and label
            // encodes per-slot logins.
            this.nameText = EncodedStrings.encode(EncodedStrings.snapshot(this.totalCounts));
            this.token = EncodedStrings.encode(EncodedStrings.snapshot(this.slotCounts));
            this.label = EncodedStrings.encode(EncodedStrings.snapshot(this.bucketCounts));
        }
        // Reports whether the snapshot was taken on this call.
        return (n2 & 1) != 0;
    }

    private static Object bootstrap(final MethodHandles.Lookup methodHandles$Lookup, final String s, final MethodType methodType) {
        try {
            // Finds a static method of this class by a fixed name and a descriptor read from
            // ConfigStringDecoder. It adapts that method to the requested type with asType and
            // wraps it in a MutableCallSite.
            return new MutableCallSite(methodHandles$Lookup.findStatic(ThrottleState.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStringDecoder.unwrap("", (byte) 78, 68), ThrottleState.class.getClassLoader())).asType(methodType));
        }
        catch (Exception az) {
            // A lookup or adaptation failure becomes a RuntimeException whose message carries the
            // requested name and type.
            throw new RuntimeException(StringDecoder2.reveal("", (byte) 78, 69) + s + XorStringDecoder.unscramble("", (byte) 78, 66) + methodType.toString(), az);
        }
    }

    /**
     * Null until rotateWindow first runs.
     */
    public StringCipher getWindow() {
        return this.window;
    }

    public boolean isBlocked(final long n) {
        // Works like checkIdle, for blocking modes and BLOCK_INTERVAL. It returns true while
        // already blocking or inside the interval, and false when no blocking mode is derived. On
        // a switch it updates state and lastCheck and returns true.
        if (this.state.blocking || n - this.lastCheck <= GuardSettings.BLOCK_INTERVAL.asInt()) {
            return ThrottleState.blockNotDue != 0;
        }
        final FilterMode currentState = this.currentState();
        if (currentState == null || !currentState.blocking) {
            return ThrottleState.blockKept != 0;
        }
        this.state = currentState;
        this.lastCheck = n;
        return ThrottleState.blockSwitched != 0;
    }

    public void incrementHandshakes() {
        this.handshakes.incrementAndGet();
        this.slotCounts.incrementAndGet(this.step);
        this.bytesOut.incrementAndGet();
    }

    public void incrementQuits() {
        this.quits.incrementAndGet();
    }

    public AtomicInteger getJoins() {
        return this.joins;
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The generic cast lets a checked Throwable leave without being declared. The
        // RuntimeException return type lets callers write throw rethrow(e) as a statement that
        // ends the path.
        throw (T)t;
    }

    private static String elapsedLogText(final int n, final long n2) {
        // Slot 0 of the shared cell table caches this helper's linked call site or its linking
        // error. On a miss, it asks the bootstrap handle for a call site typed (int, long) String,
        // and keep returns whichever result reached the slot first.
        CallSiteLinker call = CallSiteLinker.cells.get(0);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows it from get
                // instead of linking again.
                call = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which site checked while
            // linking. Exceptions from the target pass through unchanged via pass.
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle of the static method with the bootstrapType shape. Reflective
        // failures are converted by failure into LinkageErrors and cached like any other error.
        CallSiteLinker call = CallSiteLinker.cells.get(1);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ThrottleState.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                call = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(1, null, error);
            }
        }
        // get rethrows a cached error, so after a failed lookup every text helper that still needs
        // linking fails the same way.
        return (MethodHandle)call.get();
    }

    private static MethodType bootstrapType() {
        // Builds the (Lookup, String, MethodType) Object shape, the same signature as bootstrap.
        final Class<?>[] arr = new Class<?>[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(Object.class, arr);
    }

    private static MethodType decryptType() {
        // Builds the (int, long) String shape shared by a() and every text helper. site compares
        // the linked target's type against it.
        final Class<?>[] arr = new Class<?>[2];
        arr[0] = Integer.TYPE;
        arr[1] = Long.TYPE;
        return MethodType.methodType(String.class, arr);
    }

    private static String attemptsLogText(final int n, final long n2) {
        // Slot 2 is linked the same way as slot 0. rotateWindow prefixes the attempts count with
        // this text.
        CallSiteLinker call = CallSiteLinker.cells.get(2);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String peakLogText(final int n, final long n2) {
        // Slot 3 supplies the prefix of rotateWindow's peak line, whose id is ANDed with
        // peakLogIdMask.
        CallSiteLinker call = CallSiteLinker.cells.get(3);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String peakSuffixText(final int n, final long n2) {
        // Slot 4 supplies the text that follows the peak number on the same log line.
        CallSiteLinker call = CallSiteLinker.cells.get(4);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String bytesInLogText(final int n, final long n2) {
        // Slot 5 labels the bytesIn total that rotateWindow logs and zeroes.
        CallSiteLinker call = CallSiteLinker.cells.get(5);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String bytesOutLogText(final int n, final long n2) {
        // Slot 6 labels the bytesOut total that rotateWindow logs and zeroes.
        CallSiteLinker call = CallSiteLinker.cells.get(6);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String ruleLogText(final int n, final long n2) {
        // Slot 7 labels the captcha total read from the RuleSource of the AntiBotConfig.
        CallSiteLinker call = CallSiteLinker.cells.get(7);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String summaryLogText(final int n, final long n2) {
        // Slot 8 starts the summary line, which ends with the full toString output.
        CallSiteLinker call = CallSiteLinker.cells.get(8);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String attemptsTitle(final int n, final long n2) {
        // Slot 9 supplies the first label in toString, placed before the attempts count.
        CallSiteLinker call = CallSiteLinker.cells.get(9);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String bytesInTitle(final int n, final long n2) {
        // Slot 10 labels bytesIn in toString. It is linked on the first toString call.
        CallSiteLinker call = CallSiteLinker.cells.get(10);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String bytesOutTitle(final int n, final long n2) {
        // Slot 11 labels bytesOut in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(11);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String peakRateTitle(final int n, final long n2) {
        // Slot 12 labels peakRate in toString. After a rotateWindow, that value reads 0.
        CallSiteLinker call = CallSiteLinker.cells.get(12);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String joinsTitle(final int n, final long n2) {
        // Slot 13 labels the joins counter, with its key built as Key ^ Mask.
        CallSiteLinker call = CallSiteLinker.cells.get(13);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String failuresTitle(final int n, final long n2) {
        // Slot 14 labels the failures counter in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(14);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String successesTitle(final int n, final long n2) {
        // Slot 15 labels the successes counter; its key has no mask.
        CallSiteLinker call = CallSiteLinker.cells.get(15);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String dropsTitle(final int n, final long n2) {
        // Slot 16 labels the drops counter in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(16);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String loginsTitle(final int n, final long n2) {
        // Slot 17 labels the logins counter in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(17);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String handshakesTitle(final int n, final long n2) {
        // Slot 18 labels the handshakes counter in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(18);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String timeoutsTitle(final int n, final long n2) {
        // Slot 19 labels the timeouts counter, which isOverloaded compares with OUTBOUND_LIMIT.
        CallSiteLinker call = CallSiteLinker.cells.get(19);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String pingsTitle(final int n, final long n2) {
        // Slot 20 labels the pings counter that currentState uses in the join-flood split.
        CallSiteLinker call = CallSiteLinker.cells.get(20);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String quitsTitle(final int n, final long n2) {
        // Slot 21 labels the quits counter, measured against the fixed limit of 20.
        CallSiteLinker call = CallSiteLinker.cells.get(21);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String errorsTitle(final int n, final long n2) {
        // Slot 22 labels the errors counter, also measured against 20.
        CallSiteLinker call = CallSiteLinker.cells.get(22);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String nameTitle(final int n, final long n2) {
        // Slot 23 labels nameText in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(23);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String labelTitle(final int n, final long n2) {
        // Slot 24 labels label in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(24);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String tokenTitle(final int n, final long n2) {
        // Slot 25 labels token in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(25);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String lastCheckTitle(final int n, final long n2) {
        // Slot 26 labels the raw lastCheck time stamp.
        CallSiteLinker call = CallSiteLinker.cells.get(26);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String lastIdleCheckTitle(final int n, final long n2) {
        // Slot 27 labels the raw lastIdleCheck time stamp.
        CallSiteLinker call = CallSiteLinker.cells.get(27);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String closingTitle(final int n, final long n2) {
        // Slot 28 supplies the closing text appended after every other field in toString.
        CallSiteLinker call = CallSiteLinker.cells.get(28);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String firstMessageText(final int n, final long n2) {
        // Slot 29 returns the text for nextMessage calls 1 and 2 of each cycle.
        CallSiteLinker call = CallSiteLinker.cells.get(29);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String secondMessageText(final int n, final long n2) {
        // Slot 30 returns the text for calls 3 and 4 of each cycle. Its id is ANDed with
        // secondMessageIdMask.
        CallSiteLinker call = CallSiteLinker.cells.get(30);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String thirdMessageText(final int n, final long n2) {
        // Slot 31 returns the text for calls 5 and 6 of each cycle.
        CallSiteLinker call = CallSiteLinker.cells.get(31);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(31, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String fourthMessageText(final int n, final long n2) {
        // Slot 32 returns the text for call 7 of each cycle.
        CallSiteLinker call = CallSiteLinker.cells.get(32);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(32, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String lastMessageText(final int n, final long n2) {
        // Slot 33 returns the text for call 8, the call that also resets phase.
        CallSiteLinker call = CallSiteLinker.cells.get(33);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(33, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String defaultNameText(final int n, final long n2) {
        // Slot 34 supplies the constructor's default nameText, which is kept until checkAndUpdate
        // takes its first snapshot.
        CallSiteLinker call = CallSiteLinker.cells.get(34);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(34, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String defaultLabelText(final int n, final long n2) {
        // Slot 35 supplies the constructor's default label, which is kept until the first
        // snapshot.
        CallSiteLinker call = CallSiteLinker.cells.get(35);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(35, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String defaultTokenText(final int n, final long n2) {
        // Slot 36 supplies the constructor's default token. Its id is ANDed with
        // defaultTokenIdMask.
        CallSiteLinker call = CallSiteLinker.cells.get(36);
        if (call == null) {
            try {
                call = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                call = CallSiteLinker.keep(36, null, error);
            }
        }
        try {
            return (String)((CallSite)call.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Returns the default token until checkAndUpdate first replaces it.
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Returns the live failures counter, so changes made through it affect currentState.
     */
    public AtomicInteger getFailures() {
        return this.failures;
    }

    /**
     * Holds one linking outcome: either a value or the LinkageError raised while producing it. The
     * static cells give each helper its own slot.
     */
    private static final class CallSiteLinker {
        /**
         * 37 cells, one for each slot 0 to 36. Slot 1 holds the bootstrap handle and the others
         * hold call sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet stores only into an empty slot. When two threads link at once, both
            // return the cell stored first and the other result is dropped.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            // A cached error is rethrown on every access, so a failed link never yields a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // array holds the lookup, name and requested type, in that order. The bootstrap's
                // result must be a CallSite whose target type equals array[2]. Errors pass
                // through, and any other throwable becomes a BootstrapMethodError.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first. The bootstrap's result
                // then passes through identity for the class in array[2], which casts it or
                // throws.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Performs the same unchecked rethrow as the outer rethrow, so a text helper's caller
            // receives the target's exception exactly as it was thrown.
            throw (T)t;
        }

        static {
            // A size of 37 covers slots 0 to 36, and each slot is used by exactly one helper.
            cells = new AtomicReferenceArray<CallSiteLinker>(37);
        }
    }
}

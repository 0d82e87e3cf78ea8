/*
 * Tracks connection activity over a ring of time slots, derives a SessionInfo verdict from the
 * counts, and produces report and log text. Callers bump atomic counters through the record
 * methods. advanceWindow steps the current slot and, once the slot reaches slotLimit, wraps it
 * back and clears the per-window counters. updateMetrics periodically sums the per-slot arrays
 * into three display strings. classify ranks the counters against limits, and the join and ping
 * limit checks use it to adopt a new verdict; rollWindow freezes the totals into a ClientSession
 * and logs a summary. All fixed text is fetched lazily through call sites cached in Linkage cells,
 * and the method a decrypts and caches each entry of the string tables that the static initializer
 * fills.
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
 * Instances hold the per-window counters, slot arrays and verdict. Every static field is a
 * setting, key or string table assigned once during class initialization, so all instances share
 * the same thresholds, flags and texts.
 */
public class ConnectionState {
    /**
     * Last ClientSession built by rollWindow. It is null until the first roll; isWithinWindow
     * treats null as outside the window, and rollWindow merges nothing from it.
     */
    private ClientSession snapshot;
    private static int successSlotReset;
    private static int peakReset;
    private static int joinDeniedFlag;
    private static int labelCaptionIndex;
    private static int disconnectReset;
    private static int loginHighFlag;
    private static int firstFrameIndex;
    private static long counterLineKey;
    private static int secondaryInfoDefaultIndexMask;
    private static int timeoutReset;
    private static long failuresLineKey;
    private static long primaryInfoCaptionKeyMask;
    /**
     * Position in the nextFrame cycle. Because it is a byte, the compound addition in nextFrame
     * narrows the sum to eight bits.
     */
    private byte stateIndex;
    private static long successCountCaptionKey;
    private static int failureCountCaptionIndex;
    private static long stateLineKeyMask;
    private static long labelCaptionKeyMask;
    private static int stateLineIndex;
    private final AtomicInteger loginCount;
    private static long recentJoinsCaptionKey;
    /**
     * Base64 ciphertexts stored by loadStrings, using the same indexes as decryptedStrings; a
     * reads an entry the first time that index is requested.
     */
    private static String[] encodedStrings;
    private static int kickHighFlag;
    private static long failuresLineKeyMask;
    private static int successReset;
    private static long timeoutCountCaptionKey;
    private static long joinsLineKey;
    private static int blockReset;
    private static int kickCountCaptionIndex;
    private static long successTotalCaptionKeyMask;
    private static long loginCountCaptionKey;
    private static long stateLineKey;
    /**
     * Millisecond timestamp stored by reset and cleared to zero by rollWindow, which first copies
     * it into the snapshot as the window's start.
     */
    private long windowStart;
    private static int primaryInfoCaptionIndex;
    private static int closingCaptionIndex;
    private static long successTotalCaptionKey;
    private static double ratio;
    private static long closingCaptionKey;
    private static int slotStart;
    private static int peakLineSuffixIndex;
    private static int loginLowFlag;
    /**
     * Owned by this instance and rotated each time advanceWindow wraps the slot back to slotStart.
     */
    private final PenaltyScheduler scheduler;
    /**
     * Lengths of the three per-slot arrays, read by the constructor; class initialization sets
     * them before any instance exists. Every slot value advanceWindow can reach must be a valid
     * index in all three arrays.
     */
    private static int ACCEPTED_SLOT_COUNT = Integer.reverse(671088640);
    private final AtomicIntegerArray failureBySlot;
    private static long secondaryInfoDefaultKey;
    private static long primaryInfoDefaultKeyMask;
    private final AtomicLong failureTotal;
    private final AtomicInteger failureCount;
    private static int keepResult;
    private static long timeoutCountCaptionKeyMask;
    private final AtomicLong joinTotal;
    private static long failureTotalCaptionKeyMask;
    private static int lastPingTimeCaptionIndex;
    private static int disconnectLowFlag;
    private final AtomicInteger timeoutCount;
    private static long secondFrameKey;
    private static int failureHighFlag;
    private final AtomicIntegerArray successBySlot;
    private static int reportCompact;
    private static int timeoutCountCaptionIndex;
    private static int failureReset;
    private static int successCountCaptionIndex;
    private static int labelDefaultIndexMask;
    private static int counterLineIndex;
    private static int successLowFlag;
    private static int SUCCESS_SLOT_COUNT;
    private final AtomicInteger handshakeCount;
    /**
     * Millisecond stamp updated by setVerdict when the verdict tracks pings and by
     * isAbovePingLimit when it adopts a ping-limiting verdict; toString reports it.
     */
    private long lastPingTime;
    private static int joinTotalCaptionIndexMask;
    private static int FAILURE_SLOT_COUNT = Integer.reverse(671088640);
    private static int blockCountCaptionIndex;
    private static int failureSlotInit;
    private static int pingAllowedFlag;
    private static long lastJoinTimeCaptionKeyMask;
    private static int loginCountCaptionIndexMask;
    private static long successesLineKey;
    private static long disconnectCountCaptionKeyMask;
    private static int pingGateOff;
    private static int frameReset;
    private static long labelCaptionKey;
    private static long decryptSeed;
    private static long blockCountCaptionKey;
    private static int joinAllowedFlag;
    private static int blockHighFlag;
    private final AtomicInteger kickCount;
    private static long disconnectCountCaptionKey;
    private static int thirdFrameIndexMask;
    private static int kickThreshold;
    private static long closingCaptionKeyMask;
    private static int pingDefaultFlag;
    private static long peakLineKey;
    private static long labelDefaultKey;
    private static int loginCountCaptionIndex;
    private static long peakLineSuffixKeyMask;
    private static int refreshFlag;
    private static int blockThreshold;
    private static long firstFrameKey;
    private static int successesLineIndex;
    private static long recentJoinsCaptionKeyMask;
    private static int thirdFrameIndex;
    private final AtomicLong successTotal;
    private static long peakLineSuffixKey;
    private static int pingDeniedFlag;
    private static int recentJoinsCaptionIndex;
    private static int failuresLineIndex;
    private static int joinTotalCaptionIndex;
    private String label;
    /**
     * Cache of plain texts, null until a decrypts the matching entry of encodedStrings. Once an
     * entry is filled, it is returned without touching the cipher again.
     */
    private static String[] decryptedStrings;
    private static long peakJoinsCaptionKey;
    private static int failureCountCaptionIndexMask;
    private static long thirdFrameKey;
    private static int successHighFlag;
    private static long secondaryInfoCaptionKey;
    private static long defaultFrameKeyMask;
    private static int labelDefaultIndex;
    private static int windowSlotCount;
    private static long uptimeLineKeyMask;
    private static int primaryInfoDefaultIndex;
    private static int secondaryInfoCaptionIndexMask;
    private static int joinsLineIndex;
    private static long joinsLineKeyMask;
    private static int kickReset;
    private static int handshakeCountCaptionIndex;
    private static long primaryInfoCaptionKey;
    private static long primaryInfoDefaultKey;
    private static int disconnectHighFlag;
    /**
     * Per-slot accept counts: recordAccepted adds to the current cell, advanceWindow zeroes a cell
     * before reusing it, and updateMetrics sums all cells into primaryInfo. failureBySlot and
     * successBySlot work the same way for secondaryInfo and label.
     */
    private final AtomicIntegerArray acceptedBySlot;
    private static int inWindowFlag;
    private static int frameStep;
    private static int peakLineIndexMask;
    /**
     * Index of the current cell in the three per-slot arrays. advanceWindow moves it, and
     * recordAccepted, recordFailure and recordSuccess write at it. Every value it can reach must
     * fit in a byte and within each array's length.
     */
    private byte slot;
    private static int defaultFrameIndex;
    private static int kickCountCaptionIndexMask;
    private static int connectReset;
    private static int fourthFrameIndex;
    /**
     * Highest connectCount seen at a window wrap: advanceWindow raises it, and rollWindow reads it
     * and resets it.
     */
    private final AtomicInteger peakJoins;
    private static int disconnectCountCaptionIndex;
    private static int secondFrameIndex;
    private final AtomicInteger blockCount;
    private static int underAttackLowFlag;
    /**
     * Current classification. It starts as NONE and is replaced by setVerdict, by reset, or by the
     * limit checks when classify returns a limiting result; rollWindow sets it back to NONE.
     */
    private SessionInfo verdict = SessionInfo.NONE;
    private static long uptimeLineKey;
    private static int uptimeLineIndex;
    private final AtomicInteger successCount;
    private static int failureSlotReset;
    private static long connectCountCaptionKeyMask;
    private static long lastJoinTimeCaptionKey;
    private static int advanceResult;
    private final AtomicInteger connectCount;
    private static int encodedCount;
    private static int handshakeReset;
    private static long lastPingTimeCaptionKey;
    /**
     * Millisecond stamp updated by setVerdict when the verdict tracks joins and by
     * isAboveJoinLimit when it adopts a join-limiting verdict; it restarts the JOIN_DELAY wait.
     */
    private long lastJoinTime;
    private static long connectCountCaptionKey;
    private static int slotStep;
    private static int acceptedSlotReset;
    private static long joinTotalCaptionKey;
    private static int peakLineIndex;
    private static int lastJoinTimeCaptionIndex;
    private static long failureCountCaptionKey;
    private static int skipFlag;
    private static long failureTotalCaptionKey;
    private static int slotLimit;
    private static long kickCountCaptionKey;
    private static int pingGateOn;
    private static int secondaryInfoCaptionIndex;
    private static long blockCountCaptionKeyMask;
    private static int successCountCaptionIndexMask;
    private static int acceptedSlotInit;
    private static int failureTotalCaptionIndex;
    /**
     * Incremented only by recordLogin, compared with SUCCESS_LIMIT in isUnderAttack, and cleared
     * by advanceWindow on a wrap.
     */
    private final AtomicInteger recentJoins;
    private static int outWindowFlag;
    private static int peakJoinsCaptionIndex;
    private static int failureLowFlag;
    private static int connectCountCaptionIndex;
    private static long fourthFrameKeyMask;
    private static int kickLowFlag;
    private static int blockLowFlag;
    private static int successSlotInit;
    private static int loginReset;
    private static int successTotalCaptionIndex;
    private final AtomicInteger disconnectCount;
    private static long defaultFrameKey;
    private static int decryptedCount;
    private static long handshakeCountCaptionKey;
    private static int joinDefaultFlag;
    private static long fourthFrameKey;
    private String primaryInfo;
    private static int secondaryInfoDefaultIndex;
    private static int recentJoinsReset;
    private String secondaryInfo;
    private static long counterLineKeyMask;
    private static long lastPingTimeCaptionKeyMask;
    private static int underAttackHighFlag;

    static {
        // Each `x >>> n | x << ~n + 1` below rotates x right by n bits: ~n + 1 equals -n, and Java
        // uses only the low five bits of an int shift count. A trailing `& ~0` leaves the value
        // unchanged. Integer.reverse and Long.reverse flip bit order, so every value here is fixed
        // at class load and none is read from outside.
        SUCCESS_SLOT_COUNT = (83886080 >>> 22 | 83886080 << ~22 + 1) & ~0;
        // The Index, Key and KeyMask groups are passed to the string accessors, combined first as
        // index AND mask or key XOR mask. Changing any member alters the arguments the linked
        // target receives and so the text returned.
        primaryInfoDefaultIndex = Integer.reverse(0);
        primaryInfoDefaultKey = Long.reverse(8957673337030916380L);
        primaryInfoDefaultKeyMask = Long.reverse(3458764513820540928L);
        secondaryInfoDefaultIndex = Integer.reverse(Integer.MIN_VALUE);
        secondaryInfoDefaultIndexMask = Integer.reverse(-1);
        secondaryInfoDefaultKey = Long.reverse(5498908823210375452L);
        labelDefaultIndex = Integer.reverse(1073741824);
        labelDefaultIndexMask = Integer.reverse(-1);
        labelDefaultKey = Long.reverse(5498908823210375452L);
        // The Flag values fix boolean answers elsewhere. The limit checks and classify compare
        // them with zero, while isUnderAttack and isWithinWindow test their lowest bit, so they
        // act as constant outcomes rather than counts.
        joinDefaultFlag = Integer.reverse(Integer.MIN_VALUE);
        joinAllowedFlag = Integer.reverse(Integer.MIN_VALUE);
        joinDeniedFlag = 0 >>> 247 | 0 << -247;
        pingDefaultFlag = Integer.reverse(Integer.MIN_VALUE);
        pingAllowedFlag = Integer.reverse(Integer.MIN_VALUE);
        pingDeniedFlag = 0 >>> 131 | 0 << -131;
        underAttackHighFlag = Integer.reverse(Integer.MIN_VALUE);
        underAttackLowFlag = Integer.reverse(0);
        inWindowFlag = 33554432 >>> 89 | 33554432 << ~89 + 1;
        outWindowFlag = Integer.reverse(0);
        frameStep = (1048576 >>> 116 | 1048576 << -116) & ~0;
        firstFrameIndex = Integer.reverse(-1073741824);
        firstFrameKey = Long.reverse(5498908823210375452L);
        secondFrameIndex = Integer.reverse(536870912);
        secondFrameKey = Long.reverse(5498908823210375452L);
        thirdFrameIndex = Integer.reverse(-1610612736);
        thirdFrameIndexMask = (-1 >>> 220 | -1 << ~220 + 1) & ~0;
        thirdFrameKey = Long.reverse(5498908823210375452L);
        fourthFrameIndex = Integer.reverse(1610612736);
        fourthFrameKey = Long.reverse(8957673337030916380L);
        fourthFrameKeyMask = Long.reverse(3458764513820540928L);
        frameReset = 0 >>> 154 | 0 << ~154 + 1;
        defaultFrameIndex = 1879048192 >>> 124 | 1879048192 << -124;
        defaultFrameKey = Long.reverse(8957673337030916380L);
        defaultFrameKeyMask = Long.reverse(3458764513820540928L);
        peakReset = (0 >>> 2 | 0 << -2) & ~0;
        uptimeLineIndex = Integer.reverse(268435456);
        uptimeLineKey = Long.reverse(8957673337030916380L);
        uptimeLineKeyMask = Long.reverse(3458764513820540928L);
        reportCompact = Integer.reverse(0);
        joinsLineIndex = 1179648 >>> 241 | 1179648 << -241;
        joinsLineKey = Long.reverse(8957673337030916380L);
        joinsLineKeyMask = Long.reverse(3458764513820540928L);
        peakLineIndex = Integer.reverse(1342177280);
        peakLineIndexMask = -1 >>> 92 | -1 << -92;
        peakLineKey = Long.reverse(5498908823210375452L);
        peakLineSuffixIndex = (1610612737 >>> 61 | 1610612737 << ~61 + 1) & ~0;
        peakLineSuffixKey = Long.reverse(8957673337030916380L);
        peakLineSuffixKeyMask = Long.reverse(3458764513820540928L);
        failuresLineIndex = 48 >>> 194 | 48 << ~194 + 1;
        failuresLineKey = Long.reverse(8957673337030916380L);
        failuresLineKeyMask = Long.reverse(3458764513820540928L);
        successesLineIndex = 104 >>> 35 | 104 << -35;
        successesLineKey = Long.reverse(5498908823210375452L);
        counterLineIndex = Integer.reverse(1879048192);
        counterLineKey = Long.reverse(8957673337030916380L);
        counterLineKeyMask = Long.reverse(3458764513820540928L);
        stateLineIndex = Integer.reverse(-268435456);
        stateLineKey = Long.reverse(8957673337030916380L);
        stateLineKeyMask = Long.reverse(3458764513820540928L);
        windowSlotCount = (1280 >>> 230 | 1280 << ~230 + 1) & ~0;
        refreshFlag = Integer.reverse(Integer.MIN_VALUE);
        skipFlag = (0 >>> 6 | 0 << ~6 + 1) & ~0;
        slotLimit = Integer.reverse(-939524096);
        slotStart = 0 >>> 210 | 0 << -210;
        connectReset = Integer.reverse(0);
        handshakeReset = Integer.reverse(0);
        failureReset = 0 >>> 175 | 0 << ~175 + 1;
        successReset = Integer.reverse(0);
        recentJoinsReset = (0 >>> 163 | 0 << ~163 + 1) & ~0;
        loginReset = Integer.reverse(0);
        disconnectReset = 0 >>> 16 | 0 << -16;
        timeoutReset = Integer.reverse(0);
        blockReset = 0 >>> 142 | 0 << -142;
        kickReset = 0 >>> 136 | 0 << -136;
        acceptedSlotReset = Integer.reverse(0);
        failureSlotReset = Integer.reverse(0);
        successSlotReset = (0 >>> 207 | 0 << -207) & ~0;
        // advanceResult and keepResult are what advanceWindow reports for a wrap and for an
        // ordinary step. The Reset and Init values are what counters and slot cells are set to.
        advanceResult = Integer.reverse(Integer.MIN_VALUE);
        slotStep = Integer.reverse(Integer.MIN_VALUE);
        acceptedSlotInit = (0 >>> 12 | 0 << ~12 + 1) & ~0;
        failureSlotInit = 0 >>> 160 | 0 << ~160 + 1;
        successSlotInit = 0 >>> 31 | 0 << ~31 + 1;
        keepResult = Integer.reverse(0);
        failureHighFlag = Integer.reverse(Integer.MIN_VALUE);
        failureLowFlag = Integer.reverse(0);
        successHighFlag = Integer.reverse(Integer.MIN_VALUE);
        successLowFlag = Integer.reverse(0);
        // blockThreshold and kickThreshold are the only classify limits held in this class; every
        // other limit is read from AddressChecks at call time.
        blockThreshold = (-1610612736 >>> 251 | -1610612736 << -251) & ~0;
        blockHighFlag = 16777216 >>> 56 | 16777216 << -56;
        blockLowFlag = Integer.reverse(0);
        kickThreshold = 671088640 >>> 25 | 671088640 << ~25 + 1;
        kickHighFlag = Integer.reverse(Integer.MIN_VALUE);
        kickLowFlag = Integer.reverse(0);
        loginHighFlag = Integer.reverse(Integer.MIN_VALUE);
        loginLowFlag = 0 >>> 19 | 0 << -19;
        disconnectHighFlag = Integer.reverse(Integer.MIN_VALUE);
        disconnectLowFlag = 0 >>> 180 | 0 << ~180 + 1;
        pingGateOn = (256 >>> 72 | 256 << -72) & ~0;
        pingGateOff = (0 >>> 7 | 0 << ~7 + 1) & ~0;
        // The fraction classify multiplies the connect count by when testing for TIMEOUT. It is
        // built from a raw IEEE-754 bit pattern.
        ratio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        joinTotalCaptionIndex = Integer.reverse(134217728);
        joinTotalCaptionIndexMask = -1 >>> 40 | -1 << -40;
        joinTotalCaptionKey = Long.reverse(5498908823210375452L);
        failureTotalCaptionIndex = 272 >>> 164 | 272 << -164;
        failureTotalCaptionKey = Long.reverse(8957673337030916380L);
        failureTotalCaptionKeyMask = Long.reverse(3458764513820540928L);
        successTotalCaptionIndex = (1152 >>> 198 | 1152 << -198) & ~0;
        successTotalCaptionKey = Long.reverse(8957673337030916380L);
        successTotalCaptionKeyMask = Long.reverse(3458764513820540928L);
        peakJoinsCaptionIndex = Integer.reverse(-939524096);
        peakJoinsCaptionKey = Long.reverse(5498908823210375452L);
        connectCountCaptionIndex = Integer.reverse(671088640);
        connectCountCaptionKey = Long.reverse(8957673337030916380L);
        connectCountCaptionKeyMask = Long.reverse(3458764513820540928L);
        loginCountCaptionIndex = (672 >>> 165 | 672 << ~165 + 1) & ~0;
        loginCountCaptionIndexMask = Integer.reverse(-1);
        loginCountCaptionKey = Long.reverse(5498908823210375452L);
        disconnectCountCaptionIndex = (1441792 >>> 48 | 1441792 << ~48 + 1) & ~0;
        disconnectCountCaptionKey = Long.reverse(8957673337030916380L);
        disconnectCountCaptionKeyMask = Long.reverse(3458764513820540928L);
        handshakeCountCaptionIndex = (-1207959552 >>> 91 | -1207959552 << -91) & ~0;
        handshakeCountCaptionKey = Long.reverse(5498908823210375452L);
        failureCountCaptionIndex = 1536 >>> 166 | 1536 << ~166 + 1;
        failureCountCaptionIndexMask = -1 >>> 75 | -1 << ~75 + 1;
        failureCountCaptionKey = Long.reverse(5498908823210375452L);
        successCountCaptionIndex = Integer.reverse(-1744830464);
        successCountCaptionIndexMask = (-1 >>> 152 | -1 << ~152 + 1) & ~0;
        successCountCaptionKey = Long.reverse(5498908823210375452L);
        recentJoinsCaptionIndex = 13 >>> 191 | 13 << -191;
        recentJoinsCaptionKey = Long.reverse(8957673337030916380L);
        recentJoinsCaptionKeyMask = Long.reverse(3458764513820540928L);
        timeoutCountCaptionIndex = 216 >>> 227 | 216 << -227;
        timeoutCountCaptionKey = Long.reverse(8957673337030916380L);
        timeoutCountCaptionKeyMask = Long.reverse(3458764513820540928L);
        blockCountCaptionIndex = Integer.reverse(939524096);
        blockCountCaptionKey = Long.reverse(8957673337030916380L);
        blockCountCaptionKeyMask = Long.reverse(3458764513820540928L);
        kickCountCaptionIndex = Integer.reverse(-1207959552);
        kickCountCaptionIndexMask = (-1 >>> 154 | -1 << ~154 + 1) & ~0;
        kickCountCaptionKey = Long.reverse(5498908823210375452L);
        primaryInfoCaptionIndex = Integer.reverse(2013265920);
        primaryInfoCaptionKey = Long.reverse(8957673337030916380L);
        primaryInfoCaptionKeyMask = Long.reverse(3458764513820540928L);
        secondaryInfoCaptionIndex = Integer.reverse(-134217728);
        secondaryInfoCaptionIndexMask = Integer.reverse(-1);
        secondaryInfoCaptionKey = Long.reverse(5498908823210375452L);
        labelCaptionIndex = Integer.reverse(67108864);
        labelCaptionKey = Long.reverse(8957673337030916380L);
        labelCaptionKeyMask = Long.reverse(3458764513820540928L);
        lastJoinTimeCaptionIndex = (8448 >>> 72 | 8448 << -72) & ~0;
        lastJoinTimeCaptionKey = Long.reverse(8957673337030916380L);
        lastJoinTimeCaptionKeyMask = Long.reverse(3458764513820540928L);
        lastPingTimeCaptionIndex = 17 >>> 95 | 17 << -95;
        lastPingTimeCaptionKey = Long.reverse(8957673337030916380L);
        lastPingTimeCaptionKeyMask = Long.reverse(3458764513820540928L);
        closingCaptionIndex = Integer.reverse(-1006632960);
        closingCaptionKey = Long.reverse(8957673337030916380L);
        closingCaptionKeyMask = Long.reverse(3458764513820540928L);
        // Both tables are allocated here, before loadStrings runs, because loadStrings stores into
        // encodedStrings and a stores into decryptedStrings. Any index a is called with must be
        // below these sizes.
        decryptedCount = 36 >>> 96 | 36 << ~96 + 1;
        encodedCount = 18432 >>> 233 | 18432 << ~233 + 1;
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        // Runs last so every key and table above is in place. An exception thrown here fails class
        // initialization, after which every use of ConnectionState fails with
        // NoClassDefFoundError.
        loadStrings();
    }

    public long getWindowStart() {
        return windowStart;
    }

    /**
     * handshakeCount decides between HANDSHAKE and CONNECT in classify once the connect gate has
     * opened.
     */
    public void recordHandshake() {
        handshakeCount.incrementAndGet();
    }

    /**
     * Counts into recentJoins, not loginCount; recentJoins feeds isUnderAttack, and recordJoin is
     * the method that advances loginCount.
     */
    public void recordLogin() {
        recentJoins.incrementAndGet();
    }

    /**
     * disconnectCount is compared against SUCCESS_LIMIT in classify and cleared on every window
     * wrap.
     */
    public void recordDisconnect() {
        disconnectCount.incrementAndGet();
    }

    /**
     * Starts every counter at zero and sizes the per-slot arrays from the static counts. The three
     * display strings start as default texts, resolved through Linkage cells 0, 2 and 3, until
     * updateMetrics first refreshes them.
     */
    public ConnectionState() {
        joinTotal = new AtomicLong();
        failureTotal = new AtomicLong();
        successTotal = new AtomicLong();
        peakJoins = new AtomicInteger();
        acceptedBySlot = new AtomicIntegerArray(ACCEPTED_SLOT_COUNT);
        failureBySlot = new AtomicIntegerArray(FAILURE_SLOT_COUNT);
        successBySlot = new AtomicIntegerArray(SUCCESS_SLOT_COUNT);
        connectCount = new AtomicInteger();
        loginCount = new AtomicInteger();
        disconnectCount = new AtomicInteger();
        handshakeCount = new AtomicInteger();
        failureCount = new AtomicInteger();
        successCount = new AtomicInteger();
        recentJoins = new AtomicInteger();
        timeoutCount = new AtomicInteger();
        blockCount = new AtomicInteger();
        kickCount = new AtomicInteger();
        primaryInfo = primaryInfoDefault(primaryInfoDefaultIndex, primaryInfoDefaultKey ^ primaryInfoDefaultKeyMask);
        secondaryInfo = secondaryInfoDefault(secondaryInfoDefaultIndex & secondaryInfoDefaultIndexMask,
                secondaryInfoDefaultKey);
        label = labelDefault(labelDefaultIndex & labelDefaultIndexMask, labelDefaultKey);
        scheduler = new PenaltyScheduler();
    }

    /**
     * Returns one of five texts per call, advancing a position each time. With a frameStep of one
     * starting from zero, calls see positions 1 and 2 (first frame), 3 and 4 (second), 5 and 6
     * (third), 7 (fourth). Position 8 then takes the default branch, which resets the position and
     * restarts the cycle.
     */
    public String nextFrame() {
        // Compound assignment on a byte narrows the sum, so a large step wraps around. Any
        // position outside 1 to 7 takes the default branch.
        stateIndex += frameStep;
        switch (stateIndex) {
            case 1:
            case 2:
                return firstFrame(firstFrameIndex, firstFrameKey);
            case 3:
            case 4:
                return secondFrame(secondFrameIndex, secondFrameKey);
            case 5:
            case 6:
                return thirdFrame(thirdFrameIndex & thirdFrameIndexMask, thirdFrameKey);
            case 7:
                return fourthFrame(fourthFrameIndex, fourthFrameKey ^ fourthFrameKeyMask);
            default:
                // Resetting here closes the cycle; without it the position would keep growing and
                // only return to the listed cases after wrapping past the byte range.
                stateIndex = (byte) frameReset;
                return defaultFrame(defaultFrameIndex, defaultFrameKey ^ defaultFrameKeyMask);
        }
    }

    /**
     * Records one accepted connection in three places. connectCount is the per-window count read
     * by classify and folded into peakJoins. The current slot cell is summed by updateMetrics.
     * joinTotal is the running total reported by rollWindow and toString.
     */
    public void recordAccepted() {
        connectCount.incrementAndGet();
        acceptedBySlot.incrementAndGet(slot);
        joinTotal.incrementAndGet();
    }

    /**
     * Advances loginCount, which classify tests against FAILURE_LIMIT for the LOGIN verdicts.
     */
    public void recordJoin() {
        loginCount.incrementAndGet();
    }

    /**
     * Builds one report line by alternating a resolved caption with a live value. Each atomic
     * counter prints its current number and is read separately, so the line is not a consistent
     * point-in-time view. rollWindow appends this text to its last log line.
     */
    @Override
    public String toString() {
        return joinTotalCaption(joinTotalCaptionIndex & joinTotalCaptionIndexMask, joinTotalCaptionKey)
                + getJoinTotal()
                + failureTotalCaption(failureTotalCaptionIndex, failureTotalCaptionKey ^ failureTotalCaptionKeyMask)
                + failureTotal
                + successTotalCaption(successTotalCaptionIndex, successTotalCaptionKey ^ successTotalCaptionKeyMask)
                + successTotal + peakJoinsCaption(peakJoinsCaptionIndex, peakJoinsCaptionKey)
                + peakJoins
                + connectCountCaption(connectCountCaptionIndex, connectCountCaptionKey ^ connectCountCaptionKeyMask)
                + getConnectCount()
                + loginCountCaption(loginCountCaptionIndex & loginCountCaptionIndexMask, loginCountCaptionKey)
                + getLoginCount()
                + disconnectCountCaption(disconnectCountCaptionIndex,
                        disconnectCountCaptionKey ^ disconnectCountCaptionKeyMask)
                + getDisconnectCount()
                + handshakeCountCaption(handshakeCountCaptionIndex, handshakeCountCaptionKey) + handshakeCount
                + failureCountCaption(failureCountCaptionIndex & failureCountCaptionIndexMask, failureCountCaptionKey)
                + failureCount
                + successCountCaption(successCountCaptionIndex & successCountCaptionIndexMask, successCountCaptionKey)
                + successCount
                + recentJoinsCaption(recentJoinsCaptionIndex, recentJoinsCaptionKey ^ recentJoinsCaptionKeyMask)
                + recentJoins
                + timeoutCountCaption(timeoutCountCaptionIndex, timeoutCountCaptionKey ^ timeoutCountCaptionKeyMask)
                + timeoutCount
                + blockCountCaption(blockCountCaptionIndex, blockCountCaptionKey ^ blockCountCaptionKeyMask)
                + blockCount
                + kickCountCaption(kickCountCaptionIndex & kickCountCaptionIndexMask, kickCountCaptionKey)
                + kickCount
                + primaryInfoCaption(primaryInfoCaptionIndex, primaryInfoCaptionKey ^ primaryInfoCaptionKeyMask)
                + getPrimaryInfo()
                + secondaryInfoCaption(secondaryInfoCaptionIndex & secondaryInfoCaptionIndexMask,
                        secondaryInfoCaptionKey)
                + getSecondaryInfo()
                + labelCaption(labelCaptionIndex, labelCaptionKey ^ labelCaptionKeyMask) + getLabel()
                + lastJoinTimeCaption(lastJoinTimeCaptionIndex, lastJoinTimeCaptionKey ^ lastJoinTimeCaptionKeyMask)
                + lastJoinTime
                + lastPingTimeCaption(lastPingTimeCaptionIndex, lastPingTimeCaptionKey ^ lastPingTimeCaptionKeyMask)
                + lastPingTime
                + closingCaption(closingCaptionIndex, closingCaptionKey ^ closingCaptionKeyMask);
    }

    /**
     * Moves the window one step; it is synchronized, so it never overlaps rollWindow,
     * updateMetrics or reset on the same instance. If the slot has reached slotLimit, it wraps to
     * slotStart, rotates the scheduler, offers the connect count as a new peak, zeroes the
     * per-window counters and the cells at the new slot, and returns advanceResult. Otherwise it
     * steps by slotStep, clears the cells it moves onto and returns keepResult.
     */
    public synchronized boolean advanceWindow() {
        if (slot >= slotLimit) {
            slot = (byte) slotStart;
            scheduler.rotate();
            // getAndSet reads and clears in one atomic step. An accept recorded at the same moment
            // is therefore counted either in this window's peak candidate or in the next window,
            // never dropped.
            long connects = connectCount.getAndSet(connectReset);
            // Keeps the larger of the stored peak and this window's connects. For example, a peak
            // of 40 with 55 connects becomes 55, and a peak of 60 with 55 connects stays 60. The
            // cast narrows a value that started as an int, so nothing is lost.
            peakJoins.updateAndGet(peak -> connects > peak ? (int) connects : peak);
            handshakeCount.set(handshakeReset);
            failureCount.set(failureReset);
            successCount.set(successReset);
            recentJoins.set(recentJoinsReset);
            loginCount.set(loginReset);
            disconnectCount.set(disconnectReset);
            timeoutCount.set(timeoutReset);
            blockCount.set(blockReset);
            kickCount.set(kickReset);
            // These cells are cleared at the position slot was just reset to, so counts left from
            // the previous pass through that cell are not summed again by updateMetrics.
            acceptedBySlot.set(slot, acceptedSlotReset);
            failureBySlot.set(slot, failureSlotReset);
            successBySlot.set(slot, successSlotReset);
            return advanceResult != 0;
        }
        // Clearing the cell it moves onto means each slot starts empty, and the recorders fill it
        // until the next step.
        slot += slotStep;
        acceptedBySlot.set(slot, acceptedSlotInit);
        failureBySlot.set(slot, failureSlotInit);
        successBySlot.set(slot, successSlotInit);
        return keepResult != 0;
    }

    /**
     * Returns the live counter itself, so a caller that changes it changes what classify and
     * advanceWindow see.
     */
    public AtomicInteger getConnectCount() {
        return connectCount;
    }

    /**
     * Fills encodedStrings with the Base64 ciphertexts that a later decrypts; the static
     * initializer calls it once. Any failure, checked or not, leaves through sneakyThrow unchanged
     * and aborts class initialization.
     */
    private static void loadStrings() {
        try {
            decryptSeed = 4079396827452934718L;
            // The working key is the stored seed XORed with a fixed constant; a derives its own
            // key from its seed argument with one further XOR.
            long key = decryptSeed ^ 0xe5f225f32d174266L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: shifting left by i*8
            // and then unsigned right by 56 isolates byte i. For a key of 0x0102030405060708 this
            // gives 01, 02, and so on up to 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of the array,
            // which is why exactly eight are produced.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // rounds is one, so only case 0 runs, storing into every slot from 0 to 35.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = ByteScrambler.unpack("",
                                (byte) 62, 68);
                        encodedStrings[1] = CharTable.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[2] = TextMask.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[3] = KeyStream.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[4] = ShiftTable.unpack("",
                                (byte) 62, 68);
                        encodedStrings[5] = XorTable.unpack("",
                                (byte) 62, 68);
                        encodedStrings[6] = CharRotor.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[7] = ByteRotor.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[8] = StringMixer.unpack("",
                                (byte) 62, 68);
                        encodedStrings[9] = StringShuffle.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[10] = StringMixer.decode("",
                                (byte) 62, 65);
                        encodedStrings[11] = CharPermuter.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[12] = TextMask.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[13] = StringShuffle.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[14] = ByteSwapper.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[15] = SeedTable.decode("",
                                (byte) 62, 65);
                        encodedStrings[16] = SeedTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[17] = StringMixer.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[18] = SaltTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[19] = StringShuffle.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[20] = ByteShuffle.unpack("",
                                (byte) 62, 68);
                        encodedStrings[21] = CharMixer.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[22] = BlockMixer.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[23] = SaltTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[24] = BlockShuffle.decipher("",
                                (byte) 62, 67);
                        encodedStrings[25] = CodeTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[26] = CharPermuter.unpack("",
                                (byte) 62, 68);
                        encodedStrings[27] = CharTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[28] = StringMixer.decode("",
                                (byte) 62, 65);
                        encodedStrings[29] = StringShuffle.decode("",
                                (byte) 62, 65);
                        encodedStrings[30] = ShiftTable.unpack("",
                                (byte) 62, 68);
                        encodedStrings[31] = StringShuffle.decode("",
                                (byte) 62, 65);
                        encodedStrings[32] = ByteSwapper.decipher("",
                                (byte) 62, 67);
                        encodedStrings[33] = NibbleMixer.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[34] = KeyStream.decipher("",
                                (byte) 62, 67);
                        encodedStrings[35] = CharPermuter.decrypt("",
                                (byte) 62, 66);
                        break;
                    case 1:
                        encodedStrings[0] = KeyStream.unpack("",
                                (byte) 62, 68);
                        encodedStrings[1] = BlockMixer.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[2] = SaltTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[3] = WordMixer.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[4] = WordShuffle.decipher("",
                                (byte) 62, 67);
                        encodedStrings[5] = ByteShuffle.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[6] = LineMixer.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[7] = StringMixer.decipher("",
                                (byte) 62, 67);
                        encodedStrings[8] = KeyStream.decipher("",
                                (byte) 62, 67);
                        encodedStrings[9] = PadTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[10] = PadTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[11] = GlyphTable.decode("",
                                (byte) 62, 65);
                        encodedStrings[12] = ByteShuffle.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[13] = CharRotor.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[14] = ShiftTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[15] = XorTable.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[16] = WordShuffle.decode("",
                                (byte) 62, 65);
                        encodedStrings[17] = LineMixer.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[18] = ByteRotor.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[19] = WordShuffle.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[20] = WordMixer.decipher("",
                                (byte) 62, 67);
                        encodedStrings[21] = SaltTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[22] = WordMixer.decode("",
                                (byte) 62, 65);
                        encodedStrings[23] = CodeTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[24] = XorTable.unpack("",
                                (byte) 62, 68);
                        encodedStrings[25] = RuneTable.decode("",
                                (byte) 62, 65);
                        encodedStrings[26] = CharRotor.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[27] = SaltTable.decipher("",
                                (byte) 62, 67);
                        encodedStrings[28] = SaltTable.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[29] = XorTable.unwrap("",
                                (byte) 62, 69);
                        encodedStrings[30] = ByteSwapper.unscramble("",
                                (byte) 62, 70);
                        encodedStrings[31] = BlockShuffle.unpack("",
                                (byte) 62, 68);
                        encodedStrings[32] = ShiftTable.decrypt("",
                                (byte) 62, 66);
                        encodedStrings[33] = ByteRotor.decipher("",
                                (byte) 62, 67);
                        encodedStrings[34] = WordShuffle.decode("",
                                (byte) 62, 65);
                        encodedStrings[35] = SeedTable.decipher("",
                                (byte) 62, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ByteSwapper.unpack("",
                                (byte) 62, 68);
                        break;
                    case 4:
                        encodedStrings[0] = CharPermuter.unwrap("",
                                (byte) 62, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions from the cipher setup leave a method that
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closes the current window into a ClientSession, logs a summary and returns the new snapshot.
     * The snapshot takes joinTotal before the log lines clear it, folds in the previous snapshot
     * when that one is no longer active, and carries the current verdict. The verdict is then
     * reset to NONE and windowStart is cleared. It is synchronized with advanceWindow,
     * updateMetrics and reset.
     */
    public synchronized ClientSession rollWindow(ConnectionGate connectionGate) {
        Uptime uptime = new Uptime();
        long joins = joinTotal.get();
        // Reading and resetting the peak in one step means wraps after this point build a fresh
        // peak for the next roll.
        int peak = peakJoins.getAndSet(peakReset);
        // An inactive previous snapshot is merged: its getEndTime() value is added to joins, and
        // its getCount() competes for the peak. A null snapshot, as on the first roll, or an
        // active one adds nothing.
        if (snapshot != null && !snapshot.isActive()) {
            joins += snapshot.getEndTime();
            peak = Math.max(peak, snapshot.getCount());
        }
        // windowStart is whatever reset last stored, or zero if reset has not run since the
        // previous roll cleared it.
        snapshot = new ClientSession(windowStart, System.currentTimeMillis(), joins, peak, verdict);
        verdict = SessionInfo.NONE;
        windowStart = 0L;
        ConnectionCountB counter = connectionGate.getConnectionCount();
        ErrorLogger.log(uptimeLine(uptimeLineIndex, uptimeLineKey ^ uptimeLineKeyMask)
                + MessageFormatter.describe(uptime, reportCompact != 0));
        // joinTotal is cleared only here, after the snapshot was built from an earlier read. Joins
        // recorded between the two reads therefore appear in this log line but not in the
        // snapshot.
        ErrorLogger.log(joinsLine(joinsLineIndex, joinsLineKey ^ joinsLineKeyMask)
                + StringDecryptor.format(joinTotal.getAndSet(0L)));
        ErrorLogger.log(peakLine(peakLineIndex & peakLineIndexMask, peakLineKey)
                + StringDecryptor.format(peak)
                + peakLineSuffix(peakLineSuffixIndex, peakLineSuffixKey ^ peakLineSuffixKeyMask));
        ErrorLogger.log(failuresLine(failuresLineIndex, failuresLineKey ^ failuresLineKeyMask)
                + StringDecryptor.format(failureTotal.getAndSet(0L)));
        ErrorLogger.log(successesLine(successesLineIndex, successesLineKey)
                + StringDecryptor.format(successTotal.getAndSet(0L)));
        ErrorLogger.log(counterLine(counterLineIndex, counterLineKey ^ counterLineKeyMask)
                + StringDecryptor.format(counter.getCount()));
        // Concatenating this calls toString, which by now sees the three totals already cleared by
        // the lines above.
        ErrorLogger.log(stateLine(stateLineIndex, stateLineKey ^ stateLineKeyMask) + this);
        return snapshot;
    }

    /**
     * Stores the verdict and stamps the current time into lastJoinTime, lastPingTime or both,
     * depending on what the verdict tracks. These stamps restart the delays the two limit checks
     * wait out before classifying again. A null verdict is stored and then throws
     * NullPointerException at tracksJoins.
     */
    public void setVerdict(SessionInfo verdict) {
        this.verdict = verdict;
        long now = System.currentTimeMillis();
        if (verdict.tracksJoins()) {
            lastJoinTime = now;
        }
        if (verdict.tracksPings()) {
            lastPingTime = now;
        }
    }

    public void recordBlock() {
        blockCount.incrementAndGet();
    }

    public String getLabel() {
        return label;
    }

    public PenaltyScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Re-classifies only when the current verdict does not limit joins and more than JOIN_DELAY
     * milliseconds have passed since lastJoinTime. A join-limiting result from classify is
     * adopted, the clock restarts, and joinAllowedFlag gives the answer. A null or non-limiting
     * result answers from joinDeniedFlag without changing state. Otherwise joinDefaultFlag
     * decides. For example, with lastJoinTime 1000 and now 1500, classify runs only if
     * JOIN_DELAY.getValue() is below 500.
     */
    public boolean isAboveJoinLimit(long now) {
        if (!verdict.limitsJoins && now - this.lastJoinTime > AddressChecks.JOIN_DELAY.getValue()) {
            SessionInfo result = classify();
            // classify returns null when no test passes; the null check keeps that from reaching
            // the limitsJoins read.
            if (result != null && result.limitsJoins) {
                verdict = result;
                this.lastJoinTime = now;
                return joinAllowedFlag != 0;
            }
            return joinDeniedFlag != 0;
        }
        return joinDefaultFlag != 0;
    }

    public AtomicInteger getLoginCount() {
        return loginCount;
    }

    /**
     * On every interval-th slot, recomputes the three display strings from the per-slot arrays,
     * where interval is windowSlotCount integer-divided by REFRESH_DIVISOR. If interval works out
     * to 4, slots 0, 4, 8 and so on refresh and the rest skip. A zero divisor, or one larger than
     * windowSlotCount (giving interval zero), raises ArithmeticException.
     */
    public synchronized boolean updateMetrics() {
        int interval = windowSlotCount / AddressChecks.REFRESH_DIVISOR.getValue();
        int refresh = slot % interval == 0 ? refreshFlag : skipFlag;
        if (refresh != 0) {
            // Each string is the formatted sum over all cells, so it covers the whole ring of
            // slots, not just the current one: accepts for primaryInfo, successes for label and
            // failures for secondaryInfo.
            primaryInfo = StringDecryptor5.formatValue(StringDecryptor5.sumCounts(acceptedBySlot));
            label = StringDecryptor5.formatValue(StringDecryptor5.sumCounts(successBySlot));
            secondaryInfo = StringDecryptor5.formatValue(StringDecryptor5.sumCounts(failureBySlot));
        }
        // Reports whether a refresh happened, using the low bit of the chosen flag.
        return (refresh & 1) != 0;
    }

    /**
     * timeoutCount feeds the TIMEOUT ratio test in classify and is cleared on each wrap.
     */
    public void recordTimeout() {
        timeoutCount.incrementAndGet();
    }

    public String getPrimaryInfo() {
        return primaryInfo;
    }

    public String getSecondaryInfo() {
        return secondaryInfo;
    }

    /**
     * Applies the isAboveJoinLimit gate to pings, with PING_DELAY, lastPingTime, limitsPings and
     * the three ping flags in place of their join counterparts. Both checks share one verdict
     * field, so a verdict adopted here is also what the join check sees next.
     */
    public boolean isAbovePingLimit(long now) {
        if (!verdict.limitsPings && now - this.lastPingTime > AddressChecks.PING_DELAY.getValue()) {
            SessionInfo result = classify();
            if (result != null && result.limitsPings) {
                verdict = result;
                this.lastPingTime = now;
                return pingAllowedFlag != 0;
            }
            return pingDeniedFlag != 0;
        }
        return pingDefaultFlag != 0;
    }

    /**
     * Compares recentJoins, which only recordLogin raises, with SUCCESS_LIMIT, and answers from
     * the low bit of the high or low flag.
     */
    public boolean isUnderAttack() {
        return recentJoins.get() > AddressChecks.SUCCESS_LIMIT.getValue()
                ? (underAttackHighFlag & 1) != 0
                : (underAttackLowFlag & 1) != 0;
    }

    public AtomicInteger getDisconnectCount() {
        return disconnectCount;
    }

    /**
     * Starts a new window. It stores the given verdict, stamps windowStart for the next rollWindow
     * snapshot and zeroes the three running totals. The per-window counters and slot arrays are
     * left to advanceWindow.
     */
    public synchronized void reset(SessionInfo verdict) {
        this.verdict = verdict;
        windowStart = System.currentTimeMillis();
        joinTotal.set(0L);
        failureTotal.set(0L);
        successTotal.set(0L);
    }

    /**
     * Tests the per-window counters in a fixed order and returns the first verdict whose test
     * passes, or null if none does. Combined failure and success outranks either alone; both
     * outrank block and kick; those outrank the login and disconnect group; the connect-based
     * TIMEOUT, HANDSHAKE and CONNECT come last. Each counter is a separate atomic read, so
     * concurrent updates can mix values from different instants.
     */
    @Nullable
    public SessionInfo classify() {
        // Each test chooses a flag by comparing a counter with its limit, then compares the flag
        // with zero, so a zero flag disables that test whatever the count.
        int failureHigh = failureCount.get() > AddressChecks.FAILURE_LIMIT.getValue() ? failureHighFlag : failureLowFlag;
        int successHigh = successCount.get() > AddressChecks.SUCCESS_LIMIT.getValue() ? successHighFlag : successLowFlag;
        if (failureHigh != 0 && successHigh != 0) {
            return SessionInfo.FAILURE_AND_SUCCESS;
        }
        if (failureHigh != 0) {
            return SessionInfo.FAILURE;
        }
        if (successHigh != 0) {
            return SessionInfo.SUCCESS;
        }
        if ((blockCount.get() > blockThreshold ? blockHighFlag : blockLowFlag) != 0) {
            return SessionInfo.BLOCK;
        }
        if ((kickCount.get() > kickThreshold ? kickHighFlag : kickLowFlag) != 0) {
            return SessionInfo.KICK;
        }
        // loginCount is measured against FAILURE_LIMIT and disconnectCount against SUCCESS_LIMIT,
        // the same limits used by the first two tests.
        int loginHigh = loginCount.get() > AddressChecks.FAILURE_LIMIT.getValue() ? loginHighFlag : loginLowFlag;
        int disconnectHigh = disconnectCount.get() > AddressChecks.SUCCESS_LIMIT.getValue()
                ? disconnectHighFlag
                : disconnectLowFlag;
        if (loginHigh != 0 && disconnectHigh != 0) {
            return SessionInfo.LOGIN_AND_DISCONNECT;
        }
        if (loginHigh != 0) {
            return SessionInfo.LOGIN;
        }
        if (disconnectHigh != 0) {
            return SessionInfo.DISCONNECT;
        }
        // Connect counts produce a verdict only past CONNECT_LIMIT, and only when pingGateOn is
        // non-zero.
        long connects = connectCount.get();
        if ((connects > AddressChecks.CONNECT_LIMIT.getValue() ? pingGateOn : pingGateOff) != 0) {
            // TIMEOUT applies when the connections that did not time out number at most ratio
            // times all connects. For example, 100 connects with 97 timeouts leave 3, giving
            // TIMEOUT whenever 100 * ratio is at least 3. Otherwise the handshake count chooses
            // between HANDSHAKE and CONNECT.
            double threshold = connects * ratio;
            if (connects - timeoutCount.get() <= threshold) {
                return SessionInfo.TIMEOUT;
            }
            return handshakeCount.get() > AddressChecks.HANDSHAKE_LIMIT.getValue()
                    ? SessionInfo.HANDSHAKE
                    : SessionInfo.CONNECT;
        }
        // Both limit checks treat null as "no new verdict" and answer from their denied flag.
        return null;
    }

    public ClientSession getSnapshot() {
        return snapshot;
    }

    public AtomicLong getJoinTotal() {
        return joinTotal;
    }

    /**
     * kickCount is compared with kickThreshold in classify and cleared on each wrap.
     */
    public void recordKick() {
        kickCount.incrementAndGet();
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the seed argument with two constants to get the key, then splits it into bytes as
        // loadStrings does.
        long key = seed ^ 0xcL ^ 0xe5f225f32d174266L;
        // A null entry means this index has not been decrypted yet; later calls return the cached
        // text directly. Nothing locks this check, so two threads can each decrypt the same index
        // and store the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(SeedTable.unscramble("",
                        (byte) 117, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in loadStrings.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8. A null
            // entry in encodedStrings fails here with NullPointerException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public SessionInfo getVerdict() {
        return verdict;
    }

    /**
     * Records a failure the way recordAccepted records an accept: failureCount for classify, the
     * current slot cell for secondaryInfo, and failureTotal for the reports.
     */
    public void recordFailure() {
        failureCount.incrementAndGet();
        failureBySlot.incrementAndGet(slot);
        failureTotal.incrementAndGet();
    }

    /**
     * Takes the in-window branch, the low bit of inWindowFlag, when a snapshot exists and now is
     * at most window milliseconds after its startTime. Otherwise, including when there is no
     * snapshot yet, it answers from outWindowFlag. For example, startTime 10000, now 12000 and
     * window 5000 give 2000, which is within 5000, so the in-window branch applies.
     */
    public boolean isWithinWindow(long now, long window) {
        return snapshot != null && now - snapshot.startTime <= window ? (inWindowFlag & 1) != 0 : (outWindowFlag & 1) != 0;
    }

    /**
     * Records a success: successCount for classify, the current slot cell for label, and
     * successTotal for the reports.
     */
    public void recordSuccess() {
        successCount.incrementAndGet();
        successBySlot.incrementAndGet(slot);
        successTotal.incrementAndGet();
    }

    /**
     * Creates the call site behind each string accessor. It finds a static method of this class
     * from a name and descriptor built at run time, adapts the handle with asType so that
     * Linkage.site's type check passes, and wraps it in a MutableCallSite. If the lookup fails, it
     * throws a RuntimeException whose message includes the requested name and type, with the
     * original exception as cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionState.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CodeTable.unpack("",
                    (byte) 75, 68), ConnectionState.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PadTable.unpack("",
                    (byte) 75, 68) + name + CharRotor.unscramble("", (byte) 75, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Erasure makes the cast a no-op, so any Throwable, checked ones included, is thrown as it is.
     * The RuntimeException return type lets callers write throw sneakyThrow(t), which satisfies
     * the compiler's flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the constructor's initial primaryInfo text through cell 0. On first use it links a
     * call site through bootstrapHandle and Linkage.site, and caches a LinkageError in the cell
     * too, so later calls rethrow that error instead of retrying. Every accessor below follows
     * this same pattern with its own cell.
     */
    private static String primaryInfoDefault(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.keep stores only into an empty cell. If threads race, the first stored
                // Linkage wins and every caller uses it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) returning String,
            // which the parameters and the cast supply; Linkage.site checked the target against
            // decryptType when it linked the site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target throws without wrapping, so checked
            // exceptions reach callers of a method that declares none.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle every accessor uses to create call sites, so it is looked up once
     * and reused. Reflective failures are converted by Linkage.failure into the matching
     * LinkageError and cached, so get() rethrows them on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ConnectionState.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape findStatic uses to locate the bootstrap method: Lookup, String and MethodType
     * parameters returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) returning String shape that every accessor invokes and that Linkage.site
     * requires of each linked target.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Initial secondaryInfo text for the constructor, resolved through cell 2.
     */
    private static String secondaryInfoDefault(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Initial label text for the constructor, resolved through cell 3.
     */
    private static String labelDefault(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text nextFrame returns at positions 1 and 2, resolved through cell 4.
     */
    private static String firstFrame(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text nextFrame returns at positions 3 and 4, resolved through cell 5.
     */
    private static String secondFrame(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text nextFrame returns at positions 5 and 6, resolved through cell 6.
     */
    private static String thirdFrame(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text nextFrame returns at position 7, resolved through cell 7.
     */
    private static String fourthFrame(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text nextFrame returns at any other position, just after resetting it, resolved through cell
     * 8.
     */
    private static String defaultFrame(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Opening caption of toString, placed before the join total; cell 9.
     */
    private static String joinTotalCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before failureTotal; cell 10.
     */
    private static String failureTotalCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before successTotal; cell 11.
     */
    private static String successTotalCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before peakJoins; cell 12.
     */
    private static String peakJoinsCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before the connect count; cell 13.
     */
    private static String connectCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before the login count; cell 14.
     */
    private static String loginCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before the disconnect count; cell 15.
     */
    private static String disconnectCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before handshakeCount; cell 16.
     */
    private static String handshakeCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before failureCount; cell 17.
     */
    private static String failureCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before successCount; cell 18.
     */
    private static String successCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before recentJoins; cell 19.
     */
    private static String recentJoinsCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before timeoutCount; cell 20.
     */
    private static String timeoutCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before blockCount; cell 21.
     */
    private static String blockCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before kickCount; cell 22.
     */
    private static String kickCountCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before primaryInfo; cell 23.
     */
    private static String primaryInfoCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before secondaryInfo; cell 24.
     */
    private static String secondaryInfoCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before label; cell 25.
     */
    private static String labelCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before lastJoinTime; cell 26.
     */
    private static String lastJoinTimeCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * toString caption placed before lastPingTime; cell 27.
     */
    private static String lastPingTimeCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Closing text of toString, with no value after it; cell 28.
     */
    private static String closingCaption(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of rollWindow's first log line, followed by MessageFormatter's description of the
     * Uptime instance; cell 29.
     */
    private static String uptimeLine(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of the rollWindow log line that reports joinTotal and clears it; cell 30.
     */
    private static String joinsLine(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of the rollWindow log line that reports the peak, which peakLineSuffix then follows;
     * cell 31.
     */
    private static String peakLine(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed after the peak number in rollWindow's peak log line; cell 32.
     */
    private static String peakLineSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of the rollWindow log line that reports failureTotal and clears it; cell 33.
     */
    private static String failuresLine(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of the rollWindow log line that reports successTotal and clears it; cell 34.
     */
    private static String successesLine(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of the rollWindow log line that reports the gate's connection count; cell 35.
     */
    private static String counterLine(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Prefix of rollWindow's last log line, placed before the toString dump. It uses cell 36, the
     * highest index, which the 37-cell array covers.
     */
    private static String stateLine(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * Thirty-seven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 36 hold call
         * sites for string accessors. Any index outside 0 to 36 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        /**
         * In every keep call shown, one of value and error is null: a failed link stores a null
         * value together with its error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first store final. The read afterwards returns that
         * winner, which is not the Linkage just built if another thread stored first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached linkage failure on every call, so callers never receive a value from a
         * cell whose linking failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments and checks the result the way a
         * dynamic call site is checked: it must be a CallSite whose target type equals the
         * MethodType passed third. Errors propagate unchanged. Any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle for the class given third, which casts
         * it to that type. Failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError, keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the exception's own cause, or to the exception itself when it
            // has none. initCause runs only on a freshly built error whose cause was never set, so
            // it does not throw.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow; the accessors use it to pass on whatever the
         * linked target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

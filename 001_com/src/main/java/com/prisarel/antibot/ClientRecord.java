/*
 * Keeps the mutable per-client state that the surrounding checks read and update. That state is
 * the last reported name with a score of how quickly it changes, a key plus mode byte that moves
 * the challenge state to KEYED, and an attachment (info and expiry) that is announced to
 * registered sessions when none was live. It also has two counters that restart after a quiet gap
 * and a flag that hands out a single true per reset. Callers pass their own time readings to the
 * time-based methods, except touch, which reads the system clock. The static initializer runs
 * first: it computes the constants these methods compare against and fills the ciphertext table
 * from which toString's labels are decrypted, on demand and cached, through lazily linked call
 * sites kept in Linkage.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClientRecord {
    private String name;
    /**
     * Starts as -1 (all bits set) in the constructor and is set back to -1 whenever updateName
     * records a new name.
     */
    private byte flagsByte;
    private String key;
    private long lastTime;
    /**
     * Counts name changes that arrive within 60000 of the previous one; updateName restarts it at
     * 1 after a longer gap.
     */
    private int scoreA;
    /**
     * Value returned by nextLevel: calls closer together than the LEVEL_RESET threshold raise it
     * by one, and a longer gap sets it back to 1.
     */
    private int levelCounter;
    /**
     * Written only together with key, by setKey.
     */
    private byte modeByte;
    /**
     * Time, on the callers' clock, until which the attachment counts as live; 0 means no
     * attachment, which both attach and isActive test for.
     */
    private long expiry;
    private ClientInfo info;
    /**
     * Created by the first addListener; add and remove hold the instance lock while changing it.
     */
    @Nullable
    private Set<VerificationSession> listeners;
    private boolean enabled;
    /**
     * Starts INITIAL; setKey always forces KEYED, while setState can set any value.
     */
    private ChallengeState state;
    /**
     * Time passed to the previous nextLevel call, against which the next gap is measured.
     */
    private long lastA;
    private volatile long lastB;
    /**
     * Running total for nextCount, restarted at 1 after a quiet gap.
     */
    private final AtomicInteger counter;
    @Nullable
    private BoundedStringSet stringSet;
    /**
     * Written by touch with the system clock and by markSeen with -1.
     */
    private volatile long lastSeen;
    private long bootTime;
    /**
     * An AtomicBoolean starts false, so the first check on a new record returns true.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private static int allOnesInt = Integer.reverse(-1);
    /**
     * Long.reverse of this constant is 60000; updateName uses it as the gap, in the units of the
     * times it is given, beyond which the score restarts.
     */
    private static long window = Long.reverse(456833887201394688L);
    /**
     * Rotating 16 right by 228 mod 32 = 4 places gives 1, the score a name change gets after a
     * long gap.
     */
    private static int scoreReset = 16 >>> 228 | 16 << ~228 + 1;
    private static final int FINAL_A;
    public static final byte MODE_A;
    public static final byte MODE_B;
    public static final byte MODE_C;
    public static final byte MODE_D;
    public static final byte ENCODED_A;
    public static final byte ENCODED_B;
    /**
     * Computed below as 151 + min(-1, 0) * -1 = 152.
     */
    public static final int TOTAL_SIZE;
    private static long cipherSeed;
    private static int firstMask;
    private static int encodeMode;
    private static int firstSize;
    private static int zeroA;
    private static int stepC;
    private static int stepA;
    private static int maskJ;
    private static int resetValue;
    private static int emptySize;
    private static int flagCount;
    private static int bitMask;
    private static int maskK;
    private static int flagsB;
    private static int flagsC;
    private static int zeroB;
    private static long defaultTime;
    private static int lastSeenLabelIndex;
    private static long lastSeenLabelKey;
    private static int pendingLabelIndex;
    private static long pendingLabelKey;
    private static int nameLabelIndex;
    private static long nameLabelKey;
    private static long nameLabelKeyMask;
    private static int lastTimeLabelIndex;
    private static int lastTimeLabelIndexMask;
    private static long lastTimeLabelKey;
    private static int flagsLabelIndex;
    private static long flagsLabelKey;
    private static long flagsLabelKeyMask;
    private static int scoreLabelIndex;
    private static long scoreLabelKey;
    private static long scoreLabelKeyMask;
    private static int modeLabelIndex;
    private static long modeLabelKey;
    private static long modeLabelKeyMask;
    private static int keyLabelIndex;
    private static long keyLabelKey;
    private static int infoLabelIndex;
    private static int infoLabelIndexMask;
    private static long infoLabelKey;
    private static int expiryLabelIndex;
    private static long expiryLabelKey;
    private static int enabledLabelIndex;
    private static long enabledLabelKey;
    private static int stateLabelIndex;
    private static int stateLabelIndexMask;
    private static long stateLabelKey;
    private static int listenersLabelIndex;
    private static int listenersLabelIndexMask;
    private static long listenersLabelKey;
    private static int stringSetLabelIndex;
    private static long stringSetLabelKey;
    private static long stringSetLabelKeyMask;
    private static int bootTimeLabelIndex;
    private static long bootTimeLabelKey;
    private static long bootTimeLabelKeyMask;
    private static int lastALabelIndex;
    private static long lastALabelKey;
    private static long lastALabelKeyMask;
    private static int levelLabelIndex;
    private static long levelLabelKey;
    private static long levelLabelKeyMask;
    private static int lastBLabelIndex;
    private static long lastBLabelKey;
    private static long lastBLabelKeyMask;
    private static int counterLabelIndex;
    private static long counterLabelKey;
    private static long counterLabelKeyMask;
    private static int closingLabelIndex;
    private static long closingLabelKey;
    private static long closingLabelKeyMask;
    private static int messageArgCount;
    private static int messageArgIndex;
    private static int cacheLength;
    private static int encryptedCount;
    private static int modeBCode;
    private static int modeCCode;
    private static int tableLength;
    private static int encodedACode;
    private static int encodedBCode;
    private static int totalBase;
    private static int totalLeft;
    private static int totalRight;
    private static int totalFactor;
    /**
     * Plaintext cache with 20 slots, one per label index; a slot stays null until a decrypts it
     * the first time.
     */
    private static String[] cache;
    /**
     * Base64 ciphertexts, 20 slots, filled by initTable and read by a at the same index.
     */
    private static String[] decodedStrings;

    static {
        // Each x >>> n | x << -n below rotates x right by n mod 32 places (~n + 1 equals -n), and
        // Integer.reverse mirrors the bits. Most results are 0 or 1; for example, 524288 = 2^19
        // rotated right by 243 mod 32 = 19 gives firstMask = 1.
        firstMask = (524288 >>> 243 | 524288 << ~243 + 1) & ~0;
        encodeMode = -1 >>> 228 | -1 << -228;
        firstSize = Integer.reverse(Integer.MIN_VALUE);
        zeroA = (0 >>> 148 | 0 << -148) & ~0;
        stepC = Integer.reverse(Integer.MIN_VALUE);
        stepA = 8192 >>> 205 | 8192 << -205;
        maskJ = Integer.reverse(Integer.MIN_VALUE);
        resetValue = 134217728 >>> 219 | 134217728 << ~219 + 1;
        emptySize = Integer.reverse(0);
        flagCount = 1048576 >>> 52 | 1048576 << -52;
        bitMask = (4 >>> 66 | 4 << ~66 + 1) & ~0;
        maskK = (0 >>> 245 | 0 << ~245 + 1) & ~0;
        flagsB = (0 >>> 212 | 0 << -212) & ~0;
        flagsC = 4194304 >>> 246 | 4194304 << ~246 + 1;
        zeroB = Integer.reverse(0);
        // Long.reverse(-1L) is still -1, the value markSeen stores as lastSeen.
        defaultTime = Long.reverse(-1L);
        // The label indices set from here down work out to 0 through 19 in toString order; for
        // example, Integer.reverse(1073741824) moves bit 30 to bit 1, giving nameLabelIndex = 2.
        // The index masks are -1, which leave the indices unchanged.
        lastSeenLabelIndex = (0 >>> 211 | 0 << ~211 + 1) & ~0;
        lastSeenLabelKey = Long.reverse(-1050229456749233153L);
        pendingLabelIndex = 256 >>> 8 | 256 << ~8 + 1;
        pendingLabelKey = Long.reverse(-1050229456749233153L);
        nameLabelIndex = Integer.reverse(1073741824);
        nameLabelKey = Long.reverse(-2347266149431936001L);
        nameLabelKeyMask = Long.reverse(3314649325744685056L);
        lastTimeLabelIndex = Integer.reverse(-1073741824);
        lastTimeLabelIndexMask = Integer.reverse(-1);
        lastTimeLabelKey = Long.reverse(-1050229456749233153L);
        flagsLabelIndex = Integer.reverse(536870912);
        flagsLabelKey = Long.reverse(-2347266149431936001L);
        flagsLabelKeyMask = Long.reverse(3314649325744685056L);
        scoreLabelIndex = (1310720 >>> 178 | 1310720 << ~178 + 1) & ~0;
        scoreLabelKey = Long.reverse(-2347266149431936001L);
        scoreLabelKeyMask = Long.reverse(3314649325744685056L);
        modeLabelIndex = 1572864 >>> 82 | 1572864 << -82;
        modeLabelKey = Long.reverse(-2347266149431936001L);
        modeLabelKeyMask = Long.reverse(3314649325744685056L);
        keyLabelIndex = (117440512 >>> 152 | 117440512 << -152) & ~0;
        keyLabelKey = Long.reverse(-1050229456749233153L);
        infoLabelIndex = Integer.reverse(268435456);
        infoLabelIndexMask = Integer.reverse(-1);
        infoLabelKey = Long.reverse(-1050229456749233153L);
        expiryLabelIndex = Integer.reverse(-1879048192);
        expiryLabelKey = Long.reverse(-1050229456749233153L);
        enabledLabelIndex = (2560 >>> 168 | 2560 << ~168 + 1) & ~0;
        enabledLabelKey = Long.reverse(-1050229456749233153L);
        stateLabelIndex = 360448 >>> 239 | 360448 << -239;
        stateLabelIndexMask = -1 >>> 205 | -1 << ~205 + 1;
        stateLabelKey = Long.reverse(-1050229456749233153L);
        listenersLabelIndex = Integer.reverse(805306368);
        listenersLabelIndexMask = Integer.reverse(-1);
        listenersLabelKey = Long.reverse(-1050229456749233153L);
        stringSetLabelIndex = Integer.reverse(-1342177280);
        stringSetLabelKey = Long.reverse(-2347266149431936001L);
        stringSetLabelKeyMask = Long.reverse(3314649325744685056L);
        bootTimeLabelIndex = Integer.reverse(1879048192);
        bootTimeLabelKey = Long.reverse(-2347266149431936001L);
        bootTimeLabelKeyMask = Long.reverse(3314649325744685056L);
        lastALabelIndex = Integer.reverse(-268435456);
        lastALabelKey = Long.reverse(-2347266149431936001L);
        lastALabelKeyMask = Long.reverse(3314649325744685056L);
        levelLabelIndex = Integer.reverse(134217728);
        levelLabelKey = Long.reverse(-2347266149431936001L);
        levelLabelKeyMask = Long.reverse(3314649325744685056L);
        lastBLabelIndex = Integer.reverse(-2013265920);
        lastBLabelKey = Long.reverse(-2347266149431936001L);
        lastBLabelKeyMask = Long.reverse(3314649325744685056L);
        counterLabelIndex = Integer.reverse(1207959552);
        counterLabelKey = Long.reverse(-2347266149431936001L);
        counterLabelKeyMask = Long.reverse(3314649325744685056L);
        closingLabelIndex = Integer.reverse(-939524096);
        closingLabelKey = Long.reverse(-2347266149431936001L);
        closingLabelKeyMask = Long.reverse(3314649325744685056L);
        messageArgCount = (33554432 >>> 89 | 33554432 << -89) & ~0;
        messageArgIndex = 0 >>> 231 | 0 << -231;
        // 1073741825 is 2^30 + 1; rotating right by 28 gives 2^2 + 2^4 = 20, the cache size.
        cacheLength = 1073741825 >>> 28 | 1073741825 << -28;
        // 40960 is 2^15 + 2^13; rotating right by 107 mod 32 = 11 gives 2^4 + 2^2 = 20, so both
        // tables have one slot per label.
        encryptedCount = 40960 >>> 107 | 40960 << -107;
        modeBCode = Integer.reverse(0);
        modeCCode = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0;
        // 4832 is 151 * 32, so rotating right by 133 mod 32 = 5 gives 151, which becomes FINAL_A.
        tableLength = 4832 >>> 133 | 4832 << -133;
        encodedACode = 0 >>> 55 | 0 << -55;
        encodedBCode = 4194304 >>> 53 | 4194304 << ~53 + 1;
        // Integer.reverse of 0xE9000000 (bits 31, 30, 29, 27, 24) sets bits 0, 1, 2, 4 and 7,
        // giving 151.
        totalBase = Integer.reverse(-385875968);
        totalLeft = (-1 >>> 132 | -1 << -132) & ~0;
        totalRight = Integer.reverse(0);
        totalFactor = Integer.reverse(-1);
        // Both arrays must exist before initTable runs, because it writes into decodedStrings.
        cache = new String[cacheLength];
        decodedStrings = new String[encryptedCount];
        initTable();
        // These bytes come out as MODE_B = 0, MODE_C = 1, ENCODED_A = 0 and ENCODED_B = 2.
        MODE_B = (byte) modeBCode;
        MODE_C = (byte) modeCCode;
        FINAL_A = tableLength;
        ENCODED_A = (byte) encodedACode;
        ENCODED_B = (byte) encodedBCode;
        // MODE_A and MODE_D follow the enum's declaration order, so reordering Mode changes their
        // values.
        MODE_A = (byte) Mode.PRIMARY.ordinal();
        MODE_D = (byte) Mode.SECONDARY.ordinal();
        TOTAL_SIZE = totalBase + Math.min(totalLeft, totalRight) * totalFactor;
    }

    public ClientRecord() {
        // allOnesInt is Integer.reverse(-1) = -1, so a new record starts with every flag bit set.
        this.flagsByte = (byte) allOnesInt;
        this.state = ChallengeState.INITIAL;
        this.counter = new AtomicInteger();
    }

    public int getScore() {
        return scoreA;
    }

    public void markSeen() {
        // Stores -1, which is smaller than any time touch can record, instead of reading the
        // clock.
        lastSeen = defaultTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void attach(ClientInfo info, long expiry) {
        // Only a record whose expiry is 0, as after construction or clear, announces the
        // attachment; any nonzero expiry, even a past one, skips the announcement. Each session
        // gets a CLIENT_ATTACHED message with one argument (messageArgCount is 1, messageArgIndex
        // is 0) built from info.describe(), and this happens before the new fields are stored.
        if (this.expiry == 0L && listeners != null) {
            listeners.forEach(session -> {
                Messages message = Messages.CLIENT_ATTACHED;
                Object[] args = new Object[messageArgCount];
                args[messageArgIndex] = info.describe();
                session.send(message.format(args));
            });
        }
        // The caller's time plus the ATTACH_EXPIRY threshold; isActive compares against this
        // value.
        this.expiry = expiry + Thresholds.ATTACH_EXPIRY.asLong();
        this.info = info;
    }


    public void setKey(String key, byte modeByte) {
        this.key = key;
        this.modeByte = modeByte;
        this.state = ChallengeState.KEYED;
    }

    public void resetPending() {
        // flagsB is 0, so this clears the flag and lets the next check return true again.
        pending.set(flagsB != 0);
    }

    public byte getFlags() {
        return flagsByte;
    }

    public void setFlags(byte flagsByte) {
        this.flagsByte = flagsByte;
    }

    public void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    public byte getMode() {
        return modeByte;
    }

    public void setState(ChallengeState state) {
        this.state = state;
    }

    public ChallengeState getState() {
        return state;
    }

    public int nextLevel(long lastAttempt) {
        // A gap of at least LEVEL_RESET since the previous call restarts at stepC = 1; otherwise
        // the call adds stepA = 1. The gap is measured from the previous call, not from the reset,
        // so closely spaced calls return 3, 4, 5 and one long gap drops the next result to 1.
        if (lastAttempt - this.lastA >= Thresholds.LEVEL_RESET.asLong()) {
            this.levelCounter = stepC;
        } else {
            this.levelCounter += stepA;
        }
        this.lastA = lastAttempt;
        return levelCounter;
    }

    public int nextCount(long currentTimeMillis) {
        // Uses the same scheme as nextLevel with COUNT_RESET: after a long enough gap the counter
        // restarts at maskJ = 1 and resetValue = 1 is returned; otherwise it is incremented
        // atomically. With a threshold of 50, calls at 0, 10 and 20 return 1, 2 and 3, and a call
        // at 100 returns 1.
        if (currentTimeMillis - lastB >= Thresholds.COUNT_RESET.asLong()) {
            lastB = currentTimeMillis;
            counter.set(maskJ);
            return resetValue;
        }
        lastB = currentTimeMillis;
        return counter.incrementAndGet();
    }

    public ClientInfo getInfo() {
        return info;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public boolean check() {
        // Atomically sets the flag and reports whether it was clear. bitMask & 1 is 1, so the
        // first caller after a reset or construction gets true; maskK & 1 is 0, so every later
        // caller gets false until resetPending.
        return !pending.getAndSet(flagCount != 0) ? (bitMask & 1) != 0 : (maskK & 1) != 0;
    }

    public void touch() {
        lastSeen = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public boolean updateName(String name, long currentTimeMillis) {
        // A null name throws NullPointerException here; an unchanged name returns false (zeroA is
        // 0) and changes nothing.
        if (!name.equals(this.name)) {
            // A gap strictly over 60000 restarts the score at 1, and anything up to it adds
            // firstMask = 1. After lastTime 0, changes at 100000, 130000 and 200000 give scores 1,
            // 2 and then 1 again.
            if (currentTimeMillis - this.lastTime > window)
                scoreA = scoreReset;
            else
                scoreA += firstMask;
            this.name = name;
            lastTime = currentTimeMillis;
            // encodeMode is -1, so a name change sets every flag bit, as the constructor does.
            flagsByte = (byte) encodeMode;
            // firstSize is 1, so a recorded change returns true.
            return firstSize != 0;
        }
        return zeroA != 0;
    }

    public String getName() {
        return name;
    }

    public long getBootTime() {
        return bootTime;
    }

    synchronized void addListener(VerificationSession session) {
        // Created on first use, so a record that never gains a session holds no set; HashSet
        // ignores a session added twice.
        if (listeners == null) listeners = new HashSet<>();
        listeners.add(session);
    }

    synchronized void removeListener(VerificationSession session) {
        if (listeners != null) listeners.remove(session);
    }

    public void clear() {
        // A zero expiry and null info make isActive return false and let the next attach announce
        // itself again.
        expiry = 0L;
        info = null;
    }

    public boolean isActive(long currentTimeMillis) {
        // With expiry 5000, the record is still active at time 5000 and inactive at 5001. zeroB &
        // 1 is 0, so this branch returns false; flagsC & 1 is 1, so the line below returns true.
        if (expiry == 0L || expiry - currentTimeMillis < 0L || info == null)
            return (zeroB & 1) != 0;
        return (flagsC & 1) != 0;
    }

    public synchronized BoundedStringSet getStringSet() {
        // Synchronized so that concurrent first calls share one instance.
        if (stringSet == null)
            stringSet = new BoundedStringSet();

        return stringSet;
    }

    public int getListenerCount() {
        if (listeners != null) return listeners.size();
        // emptySize is 0.
        return emptySize;
    }

    /**
     * Derives a DES key from cipherSeed and initializes a cipher for decryption, then stores the
     * 20 Base64 ciphertexts that a later decrypts one at a time.
     */
    private static void initTable() {
        try {
            cipherSeed = -9302306530314501L;
            // The key is the eight bytes of this seed, most significant first, derived the same
            // way as the per-label key in a.
            long keySeed = cipherSeed ^ 0xB2D0A42113CDDD2FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only i = 0 is taken, so case 0 fills all 20 ciphertext slots.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0 -> {
                        decodedStrings[0] = StringDecrypterC.decodeZeta("", (byte) 103, 70);
                        decodedStrings[1] = DescriptorStrings.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[2] = MessageBundleEight.decodeGamma("", (byte) 103, 67);
                        decodedStrings[3] = ErrorTextTable.decodeBeta("", (byte) 103, 66);
                        decodedStrings[4] = EncodedTextA.decodeDelta("", (byte) 103, 68);
                        decodedStrings[5] = HintText.decodeDelta("", (byte) 103, 68);
                        decodedStrings[6] = MessageBundleFour.decodeAlpha("", (byte) 103, 65);
                        decodedStrings[7] = EncodedTextI.decodeGamma("", (byte) 103, 67);
                        decodedStrings[8] = EncodedTextP.decodeDelta("", (byte) 103, 68);
                        decodedStrings[9] = StringDecrypterC.decodeBeta("", (byte) 103, 66);
                        decodedStrings[10] = EncodedTextN.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[11] = CaptionText.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[12] = StringDecoderAlpha.decodeAlpha("", (byte) 103, 65);
                        decodedStrings[13] = CaptionText.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[14] = EncodedTextD.decodeDelta("", (byte) 103, 68);
                        decodedStrings[15] = EncodedTextN.decodeBeta("", (byte) 103, 66);
                        decodedStrings[16] = EncodedTextM.decodeGamma("", (byte) 103, 67);
                        decodedStrings[17] = StringDecoderAlpha.decodeBeta("", (byte) 103, 66);
                        decodedStrings[18] = CaptionText.decodeAlpha("", (byte) 103, 65);
                        decodedStrings[19] = EncodedTextP.decodeAlpha("", (byte) 103, 65);
                    }
                    case 1 -> {
                        decodedStrings[0] = CipherStrings.decodeGamma("", (byte) 103, 67);
                        decodedStrings[1] = EncodedTextA.decodeAlpha("", (byte) 103, 65);
                        decodedStrings[2] = EncodedTextL.decodeBeta("", (byte) 103, 66);
                        decodedStrings[3] = EncodedTextE.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[4] = EncodedTextE.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[5] = EncodedTextF.decodeDelta("", (byte) 103, 68);
                        decodedStrings[6] = CaptionText.decodeGamma("", (byte) 103, 67);
                        decodedStrings[7] = EncodedTextN.decodeBeta("", (byte) 103, 66);
                        decodedStrings[8] = StringDecrypterC.decodeBeta("", (byte) 103, 66);
                        decodedStrings[9] = ErrorText.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[10] = ErrorTextTable.decodeBeta("", (byte) 103, 66);
                        decodedStrings[11] = ErrorTextTable.decodeGamma("", (byte) 103, 67);
                        decodedStrings[12] = EncodedTextD.decodeGamma("", (byte) 103, 67);
                        decodedStrings[13] = CipherMessages.decodeZeta("", (byte) 103, 70);
                        decodedStrings[14] = DetailText.decodeEpsilon("", (byte) 103, 69);
                        decodedStrings[15] = CipherStrings.decodeZeta("", (byte) 103, 70);
                        decodedStrings[16] = HintText.decodeZeta("", (byte) 103, 70);
                        decodedStrings[17] = EncodedTextJ.decodeBeta("", (byte) 103, 66);
                        decodedStrings[18] = AlertText.decodeGamma("", (byte) 103, 67);
                        decodedStrings[19] = MessageBundleEight.decodeZeta("", (byte) 103, 70);
                    }
                    case 2 -> decodedStrings[0] = StringDecrypterC.decodeEpsilon("", (byte) 103, 69);
                    case 4 -> decodedStrings[0] = DescriptorStrings.decodeGamma("", (byte) 103, 67);
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure out unchanged; because this runs in the static initializer, the
            // class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the toString label call sites: binds them to the string decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Adapts the found target to the type the site requests with asType; Linkage.site then
            // checks that type.
            return new MutableCallSite(lookup.findStatic(ClientRecord.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecrypterC.decodeZeta("", (byte) 115, 70),
                            ClientRecord.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Only Exception is caught, so an Error from the lookup propagates as it is.
            throw new RuntimeException(StringDecoderAlpha.decodeZeta("", (byte) 115, 70) + s
                    + EncodedTextF.decodeGamma("", (byte) 115, 67) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap method's handle: the first caller looks it up and later
        // callers reuse it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A lookup failure is turned into a LinkageError and cached as well, so later
                // calls rethrow the same error without retrying.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ClientRecord.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Returns the cached handle or throws the cached error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Signature (Lookup, String, MethodType) -> Object, which the bootstrap lookup must match.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Type (int, long) -> String, the shape of a; invokeExact in each linkString method needs
        // exactly this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString0(int index, long seed) {
        // Cell 0 belongs to this first label; cell 1 holds the bootstrap handle, so linkStringN
        // for N of 1 or more uses cell N + 1, up to cell 20.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A BootstrapMethodError or other LinkageError raised while building the site is
                // cached in place of the site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // linked.get() runs inside the try, so pass rethrows a cached link error, and any
            // checked exception from a, without wrapping.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString1(int index, long seed) {
        // Same steps as linkString0, using its own cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString10(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString11(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString12(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString13(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString14(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString15(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString16(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString17(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString18(int index, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString19(int index, long seed) {
        // The last label uses cell 20, the highest slot in Linkage.cells.
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public String toString() {
        // Alternates each decrypted label with the value it labels: label indices 0 to 18 follow
        // field order and index 19 is the closing label. Some label seeds are XORed with a mask
        // first. After the first call, each label is served from cache. The atomic fields print
        // their current values, and a null listener set or string set prints as null.
        return linkString0(lastSeenLabelIndex, lastSeenLabelKey) + getLastSeen() +
                linkString1(pendingLabelIndex, pendingLabelKey) + pending +
                linkString2(nameLabelIndex, nameLabelKey ^ nameLabelKeyMask) + getName() +
                linkString3(lastTimeLabelIndex & lastTimeLabelIndexMask, lastTimeLabelKey) + lastTime +
                linkString4(flagsLabelIndex, flagsLabelKey ^ flagsLabelKeyMask) + getFlags() +
                linkString5(scoreLabelIndex, scoreLabelKey ^ scoreLabelKeyMask) + getScore() +
                linkString6(modeLabelIndex, modeLabelKey ^ modeLabelKeyMask) + getMode() +
                linkString7(keyLabelIndex, keyLabelKey) + getKey() +
                linkString8(infoLabelIndex & infoLabelIndexMask, infoLabelKey) + getInfo() +
                linkString9(expiryLabelIndex, expiryLabelKey) + expiry +
                linkString10(enabledLabelIndex, enabledLabelKey) + isEnabled() +
                linkString11(stateLabelIndex & stateLabelIndexMask, stateLabelKey) + getState() +
                linkString12(listenersLabelIndex & listenersLabelIndexMask, listenersLabelKey) + listeners +
                linkString13(stringSetLabelIndex, stringSetLabelKey ^ stringSetLabelKeyMask) + stringSet +
                linkString14(bootTimeLabelIndex, bootTimeLabelKey ^ bootTimeLabelKeyMask) + getBootTime() +
                linkString15(lastALabelIndex, lastALabelKey ^ lastALabelKeyMask) + lastA +
                linkString16(levelLabelIndex, levelLabelKey ^ levelLabelKeyMask) + levelCounter +
                linkString17(lastBLabelIndex, lastBLabelKey ^ lastBLabelKeyMask) + lastB +
                linkString18(counterLabelIndex, counterLabelKey ^ counterLabelKeyMask) + counter +
                linkString19(closingLabelIndex, closingLabelKey ^ closingLabelKeyMask);
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with fixed constants before its bytes become the DES key, so an index
        // must always be given the same seed to decrypt its ciphertext correctly.
        long keySeed = seed ^ 0x74L ^ 0xB2D0A42113CDDD2FL;
        // Not synchronized: concurrent first calls for one index may both decrypt it, and each
        // stores the same text.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextI.decodeZeta("", (byte) 90, 70));
            }

            byte[] keyBytes = new byte[8];
            // Big-endian split: byte i holds bits 63-8i down to 56-8i of keySeed.
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8; a padding or
            // block-size failure escapes as a checked exception, which the call site passes on.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return cache[index];
    }

    /**
     * The cast to T is unchecked because of erasure, so any Throwable, checked or not, is thrown
     * as it is. The RuntimeException return type only lets callers write throw rethrow(x); the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily links and caches the bootstrap handle and the call sites used by toString.
    private static final class Linkage {
        /**
         * Slots 0 and 2 to 20 hold the toString call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        /**
         * A successful link stores its object here and a null error; a failed one stores null here
         * and keeps the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first keep for a cell wins; a losing caller returns the winner's entry, so
            // racing threads all use the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failure entry rethrows the same stored LinkageError on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type) as the linkString methods pass them, so
                // arguments[2] is the expected call-site type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, since
                // invokeExact would fail on it later.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap that takes at least two parameters and whose first
                // parameter is a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] casts the bootstrap's result to that type,
                // so a value of the wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
            // the fallback, replaced by the closer match for access, method or field failures.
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
            // The new error's cause is the original's cause if it has one, otherwise the original
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked-throw method as rethrow to rethrow whatever the call site
         * raised, without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Tracks one connecting player's join-check state: the name and flags set by initialize, a
 * ConnectionState, and nickname-change history with a backoff level. It also holds a timed check
 * window bound to an attached PlayerView, a lazily created set of pending BotSessionData, and
 * windowed counters for attempts and backoff that callers advance by passing the current time.
 * toString builds a labelled dump whose label text is decrypted on demand. Each concatPart method
 * links a MutableCallSite once through bootstrap, and that site's target is the static method a,
 * which decrypts and caches entries of encodedTable. The static initializer fills that table
 * before any label can be requested.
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

/**
 * Fields use different concurrency tools: blocked and attempts are atomic, stamp and lastAttempt
 * are volatile, addPending, removePending and getChallenge synchronize on the instance, and the
 * remaining fields are plain.
 */
public class JoinSession {
    /**
     * The public byte constants are assigned at the end of the static block, after the table fill,
     * from int values computed there.
     */
    public static final byte MODE_INITIAL;
    public static final byte MODE_PENDING;
    private static final int BASE_LIMIT;
    public static final byte MODE_IDLE;
    public static final byte MODE_COMPLETE;
    public static final byte PRIMARY_DETAILS;
    public static final byte SECONDARY_DETAILS;
    /**
     * Computed as limitBase + min(limitLower, limitUpper) * limitFactor; for example a base of 10,
     * bounds of 3 and 5 and a factor of 2 would give 10 + 3 * 2 = 16.
     */
    public static final int LIMIT;

    /**
     * Initial mode of every new session. The constructor narrows it to a byte, so only its low
     * eight bits matter. As a static field initializer placed before the static block, it runs
     * first.
     */
    private static int defaultMode = Integer.reverse(-1);

    // encrypted label strings and their decrypted cache
    private static String[] encodedStrings;
    /**
     * Holds the Base64 text of the encrypted labels, one slot per index, sized by encodedCount and
     * filled by initEncodedStrings. a() reads a slot only when the matching encodedStrings slot is
     * still null.
     */
    private static String[] encodedTable;
    /**
     * Seed for the key that initEncodedStrings derives; it is assigned inside that method rather
     * than here.
     */
    private static long encodedTableLong;

    /**
     * Behaviour constants read by recordAttempt, updateBackoff, countAttempt, pendingCount,
     * stampNow, shouldBlock, resetBlocked and isBlocked. Each is computed once in the static block
     * and is not written afterwards.
     */
    private static long nickResetWindow;
    private static int backoffLevelReset;
    private static int backoffLevelStep;
    private static int modeOnNickChange;
    private static int nickChangedResult;
    private static int sameNickResult;
    private static int backoffReset;
    private static int backoffStep;
    private static int attemptReset;
    private static int firstAttemptCount;
    private static int emptyPendingCount;
    private static int blockedFlag;
    private static int firstBlockResult;
    private static int repeatBlockResult;
    private static int unblockedFlag;
    private static int activeResult;
    private static int inactiveResult;
    private static long stampReset;

    /**
     * Per-label arguments for toString: an index into encodedStrings and a seed for a(). Where a
     * Mask field exists, toString XORs it into the key, and where an IndexMask exists, it ANDs
     * that mask with the index before passing both to the concatPart method.
     */
    private static int stampLabelIndex;
    private static long stampLabelKey;
    private static int blockedLabelIndex;
    private static long blockedLabelKey;
    private static long blockedLabelMask;
    private static int nickLabelIndex;
    private static long nickLabelKey;
    private static long nickLabelMask;
    private static int joinTimeLabelIndex;
    private static int joinTimeLabelIndexMask;
    private static long joinTimeLabelKey;
    private static int modeLabelIndex;
    private static long modeLabelKey;
    private static long modeLabelMask;
    private static int backoffLevelLabelIndex;
    private static long backoffLevelLabelKey;
    private static long backoffLevelLabelMask;
    private static int flagsLabelIndex;
    private static long flagsLabelKey;
    private static long flagsLabelMask;
    private static int nameLabelIndex;
    private static long nameLabelKey;
    private static int viewLabelIndex;
    private static int viewLabelIndexMask;
    private static long viewLabelKey;
    private static int checkUntilLabelIndex;
    private static long checkUntilLabelKey;
    private static long checkUntilLabelMask;
    private static int verifiedLabelIndex;
    private static int verifiedLabelIndexMask;
    private static long verifiedLabelKey;
    private static int stateLabelIndex;
    private static long stateLabelKey;
    private static long stateLabelMask;
    private static int pendingLabelIndex;
    private static long pendingLabelKey;
    private static long pendingLabelMask;
    private static int challengeLabelIndex;
    private static long challengeLabelKey;
    private static long challengeLabelMask;
    private static int deadlineLabelIndex;
    private static long deadlineLabelKey;
    private static long deadlineLabelMask;
    private static int backoffTimeLabelIndex;
    private static int backoffTimeLabelIndexMask;
    private static long backoffTimeLabelKey;
    private static int backoffLabelIndex;
    private static long backoffLabelKey;
    private static int attemptTimeLabelIndex;
    private static long attemptTimeLabelKey;
    private static long attemptTimeLabelMask;
    private static int attemptsLabelIndex;
    private static long attemptsLabelKey;
    private static long attemptsLabelMask;
    private static int endLabelIndex;
    private static int endLabelIndexMask;
    private static long endLabelKey;

    /**
     * viewArgCount and viewArgIndex size and fill the argument array in attachView, and
     * decodedCount and encodedCount size the two string arrays. The remaining values feed the
     * public constants and LIMIT.
     */
    private static int viewArgCount;
    private static int viewArgIndex;
    private static int decodedCount;
    private static int encodedCount;
    private static int modeInitialValue;
    private static int modePendingValue;
    private static int baseLimitValue;
    private static int modeIdleValue;
    private static int modeCompleteValue;
    private static int limitBase;
    private static int limitLower;
    private static int limitUpper;
    private static int limitFactor;

    /**
     * Latched by shouldBlock and reset by resetBlocked; it is atomic so that concurrent callers
     * agree on which one saw the earlier value.
     */
    private final AtomicBoolean blocked = new AtomicBoolean();

    private byte flags;
    private String playerName;
    /**
     * End of the current check window on the caller's clock. Zero means no window: attachView uses
     * that to decide whether to notify pending checks, and isBlocked treats it as inactive.
     */
    private long checkUntil;
    private PlayerView view;
    /**
     * Set to defaultMode by the constructor, to modeOnNickChange by recordAttempt when the
     * nickname changes, and to any value by setMode.
     */
    private byte mode;
    private ConnectionState state;

    /**
     * Null until the first addPending. Adding and removing synchronize on this session, and
     * pendingCount reports emptyPendingCount while the set is null.
     */
    @Nullable
    private Set<BotSessionData> pendingChecks;

    /**
     * nickname, lastJoinTime and backoffLevel are written together by recordAttempt and read back
     * through getNick, toString and getBackoff.
     */
    private String nickname;
    private long lastJoinTime;
    private int backoffLevel;

    /**
     * Volatile, so a value written by stampNow or stampNowValue on one thread is seen by getStamp
     * on another.
     */
    private volatile long stamp;

    /**
     * Created on the first getChallenge under the instance lock and reused afterwards. toString
     * prints it directly, so the dump may show null.
     */
    @Nullable
    private BoundedStringSet cachedConfigSource;

    /**
     * Time of the most recent countAttempt, volatile for cross-thread visibility; it pairs with
     * the attempts counter declared further down.
     */
    private volatile long lastAttempt;

    /**
     * Windowed counter owned by updateBackoff. getBackoff does not return it; that getter returns
     * backoffLevel.
     */
    private int backoff;
    private long lastBackoffTime;

    /**
     * Only stored by setDeadline and returned by getDeadline; this class never interprets the
     * value.
     */
    private long deadline;
    private boolean verified;

    static {
        // Each constant is computed with Integer.reverse, Long.reverse or a right/left shift pair
        // forming a rotation. Java uses only the low five bits of an int shift count, so a count
        // such as 162 acts as a rotation by 162 modulo 32.
        nickResetWindow = Long.reverse(456833887201394688L);
        backoffLevelReset = Integer.reverse(Integer.MIN_VALUE);
        backoffLevelStep = 4 >>> 162 | 4 << -162;
        modeOnNickChange = Integer.reverse(-1);
        nickChangedResult = Integer.reverse(Integer.MIN_VALUE);
        sameNickResult = Integer.reverse(0);
        backoffReset = (2048 >>> 75 | 2048 << ~75 + 1) & ~0;
        backoffStep = (16777216 >>> 248 | 16777216 << ~248 + 1) & ~0;
        attemptReset = 8192 >>> 13 | 8192 << -13;
        firstAttemptCount = 1 >>> 192 | 1 << ~192 + 1;
        emptyPendingCount = 0 >>> 30 | 0 << ~30 + 1;
        blockedFlag = 8 >>> 67 | 8 << ~67 + 1;
        firstBlockResult = (32768 >>> 143 | 32768 << ~143 + 1) & ~0;
        repeatBlockResult = Integer.reverse(0);
        unblockedFlag = 0 >>> 86 | 0 << -86;
        activeResult = Integer.reverse(Integer.MIN_VALUE);
        inactiveResult = (0 >>> 181 | 0 << -181) & ~0;
        stampReset = Long.reverse(-1L);
        stampLabelIndex = Integer.reverse(0);
        stampLabelKey = Long.reverse(-3686981686980610148L);
        blockedLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        blockedLabelKey = Long.reverse(8851039675618850716L);
        blockedLabelMask = Long.reverse(-5332261958806667264L);
        nickLabelIndex = Integer.reverse(1073741824);
        nickLabelKey = Long.reverse(8851039675618850716L);
        nickLabelMask = Long.reverse(-5332261958806667264L);
        joinTimeLabelIndex = Integer.reverse(-1073741824);
        joinTimeLabelIndexMask = Integer.reverse(-1);
        joinTimeLabelKey = Long.reverse(-3686981686980610148L);
        modeLabelIndex = Integer.reverse(536870912);
        modeLabelKey = Long.reverse(8851039675618850716L);
        modeLabelMask = Long.reverse(-5332261958806667264L);
        backoffLevelLabelIndex = Integer.reverse(-1610612736);
        backoffLevelLabelKey = Long.reverse(8851039675618850716L);
        backoffLevelLabelMask = Long.reverse(-5332261958806667264L);
        flagsLabelIndex = Integer.reverse(1610612736);
        flagsLabelKey = Long.reverse(8851039675618850716L);
        flagsLabelMask = Long.reverse(-5332261958806667264L);
        nameLabelIndex = Integer.reverse(-536870912);
        nameLabelKey = Long.reverse(-3686981686980610148L);
        viewLabelIndex = (4096 >>> 137 | 4096 << ~137 + 1) & ~0;
        viewLabelIndexMask = -1 >>> 184 | -1 << ~184 + 1;
        viewLabelKey = Long.reverse(-3686981686980610148L);
        checkUntilLabelIndex = 18432 >>> 235 | 18432 << -235;
        checkUntilLabelKey = Long.reverse(8851039675618850716L);
        checkUntilLabelMask = Long.reverse(-5332261958806667264L);
        verifiedLabelIndex = Integer.reverse(1342177280);
        verifiedLabelIndexMask = (-1 >>> 197 | -1 << -197) & ~0;
        verifiedLabelKey = Long.reverse(-3686981686980610148L);
        stateLabelIndex = Integer.reverse(-805306368);
        stateLabelKey = Long.reverse(8851039675618850716L);
        stateLabelMask = Long.reverse(-5332261958806667264L);
        pendingLabelIndex = Integer.reverse(805306368);
        pendingLabelKey = Long.reverse(8851039675618850716L);
        pendingLabelMask = Long.reverse(-5332261958806667264L);
        challengeLabelIndex = 106496 >>> 237 | 106496 << -237;
        challengeLabelKey = Long.reverse(8851039675618850716L);
        challengeLabelMask = Long.reverse(-5332261958806667264L);
        deadlineLabelIndex = Integer.reverse(1879048192);
        deadlineLabelKey = Long.reverse(8851039675618850716L);
        deadlineLabelMask = Long.reverse(-5332261958806667264L);
        backoffTimeLabelIndex = -536870911 >>> 29 | -536870911 << -29;
        backoffTimeLabelIndexMask = Integer.reverse(-1);
        backoffTimeLabelKey = Long.reverse(-3686981686980610148L);
        backoffLabelIndex = Integer.reverse(134217728);
        backoffLabelKey = Long.reverse(-3686981686980610148L);
        attemptTimeLabelIndex = 272 >>> 100 | 272 << -100;
        attemptTimeLabelKey = Long.reverse(8851039675618850716L);
        attemptTimeLabelMask = Long.reverse(-5332261958806667264L);
        attemptsLabelIndex = 18874368 >>> 212 | 18874368 << -212;
        attemptsLabelKey = Long.reverse(8851039675618850716L);
        attemptsLabelMask = Long.reverse(-5332261958806667264L);
        endLabelIndex = 19 >>> 192 | 19 << ~192 + 1;
        endLabelIndexMask = (-1 >>> 134 | -1 << ~134 + 1) & ~0;
        endLabelKey = Long.reverse(-3686981686980610148L);
        viewArgCount = 1024 >>> 234 | 1024 << ~234 + 1;
        viewArgIndex = (0 >>> 124 | 0 << -124) & ~0;
        decodedCount = 1073741825 >>> 28 | 1073741825 << -28;
        encodedCount = Integer.reverse(671088640);
        modeInitialValue = Integer.reverse(0);
        modePendingValue = 16777216 >>> 152 | 16777216 << ~152 + 1;
        baseLimitValue = Integer.reverse(-385875968);
        modeIdleValue = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        modeCompleteValue = Integer.reverse(1073741824);
        limitBase = Integer.reverse(-385875968);
        limitLower = -1 >>> 247 | -1 << -247;
        limitUpper = 0 >>> 188 | 0 << ~188 + 1;
        limitFactor = Integer.reverse(-1);
        // Both arrays must exist before initEncodedStrings writes into encodedTable and before any
        // label lookup uses the cache. Moving these lines below the call would throw a
        // NullPointerException during class initialization.
        encodedStrings = new String[decodedCount];
        encodedTable = new String[encodedCount];
        initEncodedStrings();
        // These are assigned only after the table fill, so a failure there leaves the class
        // uninitialized and these constants never set.
        MODE_INITIAL = (byte) modeInitialValue;
        MODE_PENDING = (byte) modePendingValue;
        BASE_LIMIT = baseLimitValue;
        MODE_IDLE = (byte) modeIdleValue;
        MODE_COMPLETE = (byte) modeCompleteValue;
        // PRIMARY_DETAILS and SECONDARY_DETAILS copy CheckDetails ordinals, so reordering that
        // enum changes these bytes.
        PRIMARY_DETAILS = (byte) CheckDetails.PRIMARY.ordinal();
        SECONDARY_DETAILS = (byte) CheckDetails.SECONDARY.ordinal();
        LIMIT = limitBase + Math.min(limitLower, limitUpper) * limitFactor;
    }

    public String getName() {
        return playerName;
    }

    /**
     * Reads the set without the instance lock that addPending and removePending take, and returns
     * emptyPendingCount when no set has been created yet.
     */
    public int pendingCount() {
        if (pendingChecks != null) {
            return pendingChecks.size();
        }
        return emptyPendingCount;
    }

    // labels are encrypted and resolved through the linked call sites
    @Override
    public String toString() {
        // Alternates a decrypted label with a field value, twenty labels in all, each fetched by
        // its own concatPart method and cache cell. Some values come through getters and others
        // straight from fields; the value after the backoff label is backoffLevel, via getBackoff.
        // The first call links every site, and a linkage failure is cached and rethrown on each
        // later call.
        return concatPart0(stampLabelIndex, stampLabelKey) + getStamp() + concatPart1(blockedLabelIndex, blockedLabelKey ^ blockedLabelMask) + blocked + concatPart2(nickLabelIndex, nickLabelKey ^ nickLabelMask) + getNick() + concatPart3(joinTimeLabelIndex & joinTimeLabelIndexMask, joinTimeLabelKey) + lastJoinTime + concatPart4(modeLabelIndex, modeLabelKey ^ modeLabelMask) + getMode() + concatPart5(backoffLevelLabelIndex, backoffLevelLabelKey ^ backoffLevelLabelMask) + getBackoff() + concatPart6(flagsLabelIndex, flagsLabelKey ^ flagsLabelMask) + getFlags() + concatPart7(nameLabelIndex, nameLabelKey) + getName() + concatPart8(viewLabelIndex & viewLabelIndexMask, viewLabelKey) + getView() + concatPart9(checkUntilLabelIndex, checkUntilLabelKey ^ checkUntilLabelMask) + checkUntil + concatPart10(verifiedLabelIndex & verifiedLabelIndexMask, verifiedLabelKey) + isVerified() + concatPart11(stateLabelIndex, stateLabelKey ^ stateLabelMask) + getState() + concatPart12(pendingLabelIndex, pendingLabelKey ^ pendingLabelMask) + pendingChecks + concatPart13(challengeLabelIndex, challengeLabelKey ^ challengeLabelMask) + cachedConfigSource + concatPart14(deadlineLabelIndex, deadlineLabelKey ^ deadlineLabelMask) + getDeadline() + concatPart15(backoffTimeLabelIndex & backoffTimeLabelIndexMask, backoffTimeLabelKey) + lastBackoffTime + concatPart16(backoffLabelIndex, backoffLabelKey) + backoff + concatPart17(attemptTimeLabelIndex, attemptTimeLabelKey ^ attemptTimeLabelMask) + lastAttempt + concatPart18(attemptsLabelIndex, attemptsLabelKey ^ attemptsLabelMask) + attempts + concatPart19(endLabelIndex & endLabelIndexMask, endLabelKey);
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective key mixes the caller's seed with two fixed values. It is used only on a
        // cache miss, so a different seed for an index that is already decoded still returns the
        // cached text.
        long key = seed ^ 0x6DL ^ 0xF1B3E21C09518744L;
        // Each index is decrypted once; later calls return the cached string without touching the
        // cipher.
        if (encodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any provider failure becomes an unchecked RuntimeException, which propagates out
                // of the call site into toString.
                throw new RuntimeException(StringDecoder9.decode("", (byte) 7, 65));
            }
            // Spreads the key big-endian over eight bytes, with byte i taken from the i-th most
            // significant octet. For example, key 0x0102030405060708 yields the bytes 01 02 03 04
            // 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            encodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return encodedStrings[index];
    }

    /**
     * Opens or extends the check window for a view. Pending checks are notified only when
     * checkUntil is zero, that is, on the first attach after construction or clearView. An expired
     * window still counts as recorded, so a later attach only moves checkUntil forward. Example:
     * now 1000 and a CHECK_DURATION of 500 give a checkUntil of 1500.
     */
    public void attachView(PlayerView view, long now) {
        if (checkUntil == 0 && pendingChecks != null) {
            pendingChecks.forEach(data -> {
                CheckType type = CheckType.VIEW_ATTACHED;
                // The array length and slot come from viewArgCount and viewArgIndex, so they have
                // to stay in step with the arguments that CheckType.VIEW_ATTACHED.format reads.
                Object[] args = new Object[viewArgCount];
                args[viewArgIndex] = view.getName();
                data.sendMessage(type.format(args));
            });
        }
        // Assigned after the notifications, so the checkUntil == 0 test above sees the state from
        // before this call.
        this.checkUntil = now + CheckState.CHECK_DURATION.asLong();
        this.view = view;
    }

    /**
     * Moves the session to IDENTIFIED without checking the prior state, so a repeated call
     * overwrites the name and flags.
     */
    public void initialize(String name, byte flags) {
        this.playerName = name;
        this.flags = flags;
        this.state = ConnectionState.IDENTIFIED;
    }

    /**
     * Synchronized so that two threads racing on the first call share one BoundedStringSet instead
     * of each creating its own.
     */
    public synchronized BoundedStringSet getChallenge() {
        if (cachedConfigSource == null) {
            cachedConfigSource = new BoundedStringSet();
        }
        return cachedConfigSource;
    }

    /**
     * Writes the fixed stampReset value, whereas stampNowValue writes the wall-clock time;
     * getStamp returns whichever ran last.
     */
    public void stampNow() {
        this.stamp = stampReset;
    }

    public PlayerView getView() {
        return view;
    }

    /**
     * Although declared among the methods, it is initialized before the constructor body runs,
     * like every instance field initializer.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    /**
     * Starts with the default mode and INITIAL state; all other fields keep their Java defaults
     * until initialize, attachView or the other mutators run.
     */
    public JoinSession() {
        super();
        this.mode = (byte) defaultMode;
        this.state = ConnectionState.INITIAL;
    }

    /**
     * Atomically stores blockedFlag != 0 and branches on the value it replaced. It returns the low
     * bit of firstBlockResult when that value was false, and of repeatBlockResult otherwise. When
     * the stored value is true, the first caller after resetBlocked takes the first branch and
     * every later caller takes the second, even under concurrent calls.
     */
    public boolean shouldBlock() {
        return !blocked.getAndSet(blockedFlag != 0) ? (firstBlockResult & 1) != 0 : (repeatBlockResult & 1) != 0;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * Returns early, without changing state, when the name equals the stored nickname. A null name
     * throws NullPointerException, while the initial null nickname simply never matches. Otherwise
     * the backoff level restarts if the gap since lastJoinTime exceeds nickResetWindow, and grows
     * by backoffLevelStep if it does not. Example: lastJoinTime 10000 and currentBlockedMax 12000
     * give a gap of 2000. On the first change, lastJoinTime is 0, so the gap is the whole time
     * value.
     */
    public boolean recordAttempt(String name, long currentBlockedMax) {
        if (name.equals(nickname)) {
            return sameNickResult != 0;
        }
        if (currentBlockedMax - lastJoinTime > nickResetWindow) {
            backoffLevel = backoffLevelReset;
        } else {
            backoffLevel += backoffLevelStep;
        }
        // Stored only after the gap test, which needs the previous lastJoinTime.
        nickname = name;
        lastJoinTime = currentBlockedMax;
        mode = (byte) modeOnNickChange;
        return nickChangedResult != 0;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public String getNick() {
        return nickname;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Does nothing while the set is null.
     */
    synchronized void removePending(BotSessionData data) {
        if (pendingChecks != null) {
            pendingChecks.remove(data);
        }
    }

    /**
     * Creates the set lazily under the same lock as removePending. Adding an element equal to one
     * already present leaves the set unchanged.
     */
    synchronized void addPending(BotSessionData data) {
        if (pendingChecks == null) {
            pendingChecks = new HashSet<>();
        }
        pendingChecks.add(data);
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public long getDeadline() {
        return deadline;
    }

    /**
     * Resetting checkUntil to zero re-arms the pending-check notification in attachView and sends
     * isBlocked down its inactive branch.
     */
    public void clearView() {
        checkUntil = 0;
        view = null;
    }

    /**
     * Stores unblockedFlag != 0, so the next shouldBlock sees that as the earlier value.
     */
    public void resetBlocked() {
        blocked.set(unblockedFlag != 0);
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Counts attempts within ATTEMPT_WINDOW, measured from the previous attempt rather than the
     * first. When the gap reaches the window, the counter restarts at attemptReset and
     * firstAttemptCount is returned; otherwise the counter is incremented and its new value
     * returned. Example: with lastAttempt 0 and a window of 1000, calls at 5000, 5100 and 5200
     * reset, then increment twice. Every call moves lastAttempt, so calls spaced under the window
     * never reset.
     */
    public int countAttempt(long now) {
        if (now - lastAttempt >= CheckState.ATTEMPT_WINDOW.asLong()) {
            lastAttempt = now;
            attempts.set(attemptReset);
            return firstAttemptCount;
        }
        lastAttempt = now;
        return attempts.incrementAndGet();
    }

    public ConnectionState getState() {
        return state;
    }

    public long getStamp() {
        return stamp;
    }

    public void stampNowValue() {
        stamp = System.currentTimeMillis();
    }

    public void setDeadline(long deadlineNanos) {
        deadline = deadlineNanos;
    }

    /**
     * Takes the inactive result when there is no window, no view, or the window has passed. The
     * test uses checkUntil - now < 0, which stays correct across long wraparound while the two
     * times are within 2^63 of each other. Example: checkUntil 1500 is active at now 1500 and
     * inactive at 1501.
     */
    public boolean isBlocked(long now) {
        return (checkUntil == 0 || checkUntil - now < 0 || view == null) ? (inactiveResult & 1) != 0 : (activeResult & 1) != 0;
    }

    /**
     * Follows the same window pattern as countAttempt over BACKOFF_WINDOW: the counter restarts at
     * backoffReset when the gap reaches the window, and otherwise backoffStep is added. Example:
     * with lastBackoffTime 0 and a window of 1000, calls at 5000 and 5100 give backoffReset, then
     * backoffReset plus backoffStep.
     */
    public int updateBackoff(long now) {
        if (now - lastBackoffTime >= CheckState.BACKOFF_WINDOW.asLong()) {
            backoff = backoffReset;
        } else {
            backoff += backoffStep;
        }
        lastBackoffTime = now;
        return backoff;
    }

    /**
     * Runs once from the static block, after encodedTable is allocated, and fills its slots with
     * the Base64 text that a() later decrypts. Key derivation and cipher setup follow the same
     * steps as in a().
     */
    private static void initEncodedStrings() {
        try {
            encodedTableLong = 4174384358522399582L;
            long key = encodedTableLong ^ 0xF1B3E21C09518744L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0x00000000:
                        encodedTable[0x00000000] = StringDecoderC3.unmask("", (byte) 98, 67);
                        encodedTable[0x00000001] = StringDecoderD2.unscramble("", (byte) 98, 68);
                        encodedTable[0x00000002] = StringDecoderC.unmask("", (byte) 98, 67);
                        encodedTable[0x00000003] = StringDecoderQ.decrypt("", (byte) 98, 66);
                        encodedTable[0x00000004] = ErrorMessageDecoder.unscramble("", (byte) 98, 68);
                        encodedTable[0x00000005] = ReflectionUtil.unscramble("", (byte) 98, 68);
                        encodedTable[0x00000006] = StringDecoderG.decode("", (byte) 98, 65);
                        encodedTable[0x00000007] = StringDecoderF.decode("", (byte) 98, 65);
                        encodedTable[0x00000008] = StringDecoderI2.reveal("", (byte) 98, 70);
                        encodedTable[0x00000009] = StringDecoder9.decrypt("", (byte) 98, 66);
                        encodedTable[0x0000000A] = DescriptorDecoder2.reveal("", (byte) 98, 70);
                        encodedTable[0x0000000B] = StringDecoderG.unscramble("", (byte) 98, 68);
                        encodedTable[0x0000000C] = StringDecoder10.unmask("", (byte) 98, 67);
                        encodedTable[0x0000000D] = StringDecoderD.reveal("", (byte) 98, 70);
                        encodedTable[0x0000000E] = StringDecoderD.reveal("", (byte) 98, 70);
                        encodedTable[0x0000000F] = StringVault.unmask("", (byte) 98, 67);
                        encodedTable[0x00000010] = StringTableA.decode("", (byte) 98, 65);
                        encodedTable[0x00000011] = ErrorMessages.unmask("", (byte) 98, 67);
                        encodedTable[0x00000012] = StringDecoderA.unwrap("", (byte) 98, 69);
                        encodedTable[0x00000013] = DescriptorDecryptor.unscramble("", (byte) 98, 68);
                        break;
                    case 0x00000001:
                        encodedTable[0x00000000] = StringDecoderI2.decode("", (byte) 98, 65);
                        encodedTable[0x00000001] = StringDecoderA.unscramble("", (byte) 98, 68);
                        encodedTable[0x00000002] = ReflectionUtil.unmask("", (byte) 98, 67);
                        encodedTable[0x00000003] = StringTableA.reveal("", (byte) 98, 70);
                        encodedTable[0x00000004] = ErrorMessages.unwrap("", (byte) 98, 69);
                        encodedTable[0x00000005] = CipherStringDecryptor.decode("", (byte) 98, 65);
                        encodedTable[0x00000006] = DescriptorDecoder2.decrypt("", (byte) 98, 66);
                        encodedTable[0x00000007] = EncodedStrings01.unwrap("", (byte) 98, 69);
                        encodedTable[0x00000008] = StringDecoderC.decode("", (byte) 98, 65);
                        encodedTable[0x00000009] = DescriptorDecryptor.decode("", (byte) 98, 65);
                        encodedTable[0x0000000A] = StringDecoder10.unmask("", (byte) 98, 67);
                        encodedTable[0x0000000B] = DescriptorDecryptor.decode("", (byte) 98, 65);
                        encodedTable[0x0000000C] = StringDecoderC.decode("", (byte) 98, 65);
                        encodedTable[0x0000000D] = StringDecoderB.reveal("", (byte) 98, 70);
                        encodedTable[0x0000000E] = ReflectionUtil.unscramble("", (byte) 98, 68);
                        encodedTable[0x0000000F] = StringDecoderB.unscramble("", (byte) 98, 68);
                        encodedTable[0x00000010] = StringDecoderH.reveal("", (byte) 98, 70);
                        encodedTable[0x00000011] = StringCipher.unmask("", (byte) 98, 67);
                        encodedTable[0x00000012] = StringDecoderC.unwrap("", (byte) 98, 69);
                        encodedTable[0x00000013] = EncodedStrings03.unmask("", (byte) 98, 67);
                        break;
                    case 0x00000002:
                        encodedTable[0x00000000] = TextDecoder.decrypt("", (byte) 98, 66);
                        break;
                    case 0x00000004:
                        encodedTable[0x00000000] = CipherStringDecoderE.reveal("", (byte) 98, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, checked ones included, escapes through rethrow and aborts class
            // initialization.
            throw rethrow(t);
        }
    }

    /**
     * Returns backoffLevel from recordAttempt, not the backoff counter maintained by
     * updateBackoff.
     */
    public int getBackoff() {
        return backoffLevel;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * Throws t unchanged. The cast to the type variable is erased, so checked exceptions pass
     * without a throws clause, and the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links a call site to the string decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the decryptor using a method type parsed from a descriptor string returned by
            // CipherStringDecoderE.decrypt. It then adapts that method with asType to the type the
            // call site requested, which is (int, long) returning String for every concatPart.
            return new MutableCallSite(lookup.findStatic(JoinSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecoderE.decrypt("", (byte) 6, 66), JoinSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderC2.unmask("", (byte) 6, 67) + name + StringDecoderF.unwrap("", (byte) 6, 69) + type.toString(), e);
        }
    }

    // Lazily linked call sites, one cell per site.
    private static final class CallSiteCache {

        /**
         * Twenty-one cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 20 hold the
         * call sites for concatPart0 to concatPart19.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(21);
        /**
         * A cell carries either a linked value or the LinkageError raised while linking it.
         */
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes only if the cell is still empty, then returns whatever the cell holds. Threads
         * that link at the same time therefore all continue with the first stored result, and
         * later results are discarded.
         */
        static CallSiteCache keep(int index, Object result, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(result, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type, args[2]. Errors propagate unchanged, and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError. A LinkageError
         * cause is returned as it is; IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts; anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original cause when one exists and the exception itself otherwise,
            // so the stack trace keeps the root failure.
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        /**
         * The same unchecked rethrow as rethrow. The concatPart methods use it so that a Throwable
         * from invokeExact needs no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1. A ReflectiveOperationException
     * is turned into a LinkageError by failure and cached, so every later lookup rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(JoinSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Must match the parameter and return types of bootstrap, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Shared by all twenty sites. The concatPart methods call invokeExact with (int, long) and
     * cast the result to String, so this type must match that call shape exactly; site() rejects
     * any target whose type differs.
     */
    private static MethodType concatType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links cell 0 on first use, then invokes its target with the label index and key and returns
     * the decrypted label. A LinkageError during linking is cached so later calls rethrow it,
     * while throwables from the invocation pass through unchanged via pass. Two threads may link
     * at once, but keep makes both use the same site.
     */
    private static String concatPart0(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Same pattern as concatPart0, but over cell 2, because cell 1 belongs to the bootstrap
     * handle; it supplies the label before the blocked flag.
     */
    private static String concatPart1(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 3, with the same lazy link and cached failure; it yields the label before the nickname.
     */
    private static String concatPart2(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 4; yields the label before lastJoinTime.
     */
    private static String concatPart3(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 5; yields the label before the mode.
     */
    private static String concatPart4(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 6; yields the label before the value from getBackoff, which is backoffLevel.
     */
    private static String concatPart5(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 7; yields the label before the flags byte.
     */
    private static String concatPart6(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 8; yields the label before the player name.
     */
    private static String concatPart7(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 9; yields the label before the attached view.
     */
    private static String concatPart8(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 10; yields the label before checkUntil.
     */
    private static String concatPart9(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 11; yields the label before the verified flag.
     */
    private static String concatPart10(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 12; yields the label before the connection state.
     */
    private static String concatPart11(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 13; yields the label before the pending set, which may print as null.
     */
    private static String concatPart12(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 14; yields the label before cachedConfigSource.
     */
    private static String concatPart13(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 15; yields the label before the deadline.
     */
    private static String concatPart14(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 16; yields the label before lastBackoffTime.
     */
    private static String concatPart15(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 17; yields the label before the backoff counter.
     */
    private static String concatPart16(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 18; yields the label before lastAttempt.
     */
    private static String concatPart17(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 19; yields the label before the attempts counter.
     */
    private static String concatPart18(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 20, the last one; yields the text that closes the dump after the attempts value.
     */
    private static String concatPart19(int index, long pivot) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, pivot);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

}

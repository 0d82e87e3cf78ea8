/*
 * Tracks one connection's join activity for an anti-bot check. It keeps counters for join bursts
 * (updateBurst), rapid repeat calls (nextHit) and address changes (record), a one-shot latch
 * (isBlocked and applyFlag), and a pending target with an expiry (setTarget, checkFlag and
 * clearPending). Listener sessions sit in a set created on first use, and setTarget forwards a
 * message to them when a new target appears. The behaviour constants are computed by bit rotations
 * and reversals in the static initializer, which also fills the encrypted string table. toString
 * builds its labels through twenty callSite helpers, each linking one call site per CallSiteCache
 * cell and invoking it with an index and a salt.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;

public class JoinTracker {

    /**
     * Integer.reverse(-1) is -1, so every new tracker's mode starts at -1.
     */
    private static final int defaultMode = Integer.reverse(-1);
    /**
     * These behaviour constants are assigned in the static block below, and the methods above read
     * them instead of literals. Changing an expression there changes the counters' start values
     * and step sizes.
     */
    private static final int scoreReset;
    private static final int scoreStep;
    private static final int modeE;
    private static final int changedResult;
    private static final int sameResult;
    private static final int burstBase;
    private static final int burstStep;
    private static final int resetCount;
    private static final int resetReturn;
    private static final int defaultCount;
    private static final int blockMask;
    private static final int blockedYes;
    private static final int unblockedResult;
    private static final int applyValue;
    private static final int flagQ;
    private static final int flagR;
    private static final long resetMarker;
    private static final int startIndex;
    private static final long maxGap;

    /**
     * Seeds used only as arguments to the callSite helpers in toString. The long seeds are
     * combined in pairs by XOR and the int seeds by AND.
     */
    private static final long seedZ;
    private static final long seedAa2;
    private static final int seedAb;
    private static final long seedAc;
    private static final long seedAd;
    private static final int seedAe;
    private static final long seedAf;
    private static final int seedAg;
    private static final int seedAh;
    private static final long seedAi;
    private static final int seedAj;
    private static final long seedAk;
    private static final long seedAl;
    private static final int seedAm;
    private static final long seedAn;
    private static final long seedAo;
    private static final int seedAp;
    private static final long seedAq;
    private static final int seedAr;
    private static final int seedAs;
    private static final long seedAt;
    private static final int seedAu;
    private static final int seedAv;
    private static final long seedAw;
    private static final int seedAx;
    private static final long seedAy;
    private static final long seedAz;
    private static final int seedBb;
    private static final long seedBc;
    private static final long seedBd;
    private static final int seedBe;
    private static final long seedBf;
    private static final int seedBg;
    private static final long seedBh;
    private static final int seedBi;
    private static final long seedBj;
    private static final long seedBk;
    private static final int seedBl;
    private static final int seedBm;
    private static final long seedBn;
    private static final int seedBo;
    private static final long seedBp;
    private static final int seedBq;
    private static final long seedBr;
    private static final long seedBs;
    private static final int seedBt;
    private static final int seedBu;
    private static final long seedBv;
    private static final int seedBw;
    private static final int seedBx;
    private static final long seedBy;
    private static final int seedBz;
    private static final long seedCa;
    private static final long seedCb;
    private static final int seedCc;
    private static final int seedCd;
    private static final int seedCe;
    private static final int seedCf;
    private static final int seedCg;
    private static final int seedCh;
    private static final int seedCi;
    private static final int seedCj;
    private static final int seedCk;
    private static final int seedCl;
    private static final int minCm;
    private static final int maxCn;
    private static final int seedCo;

    /**
     * One-shot latch that isBlocked reads and sets atomically and applyFlag clears. It starts
     * false, so the first isBlocked call on a new tracker returns true.
     */
    private final AtomicBoolean flag = new AtomicBoolean();
    /**
     * Volatile, so a value written by markTime is visible to other threads calling getLastTime. It
     * holds -1 after resetTime and a System.currentTimeMillis value after markTime.
     */
    @Getter private volatile long lastTime;

    @Getter @Setter private long timestamp;
    /**
     * Starts at -1 from defaultMode. record also writes modeE, which is -1, so apart from the
     * Lombok setter the shown code only stores -1.
     */
    @Getter @Setter private byte mode;
    public static final byte markerM;

    @Getter private String name;
    @Getter private byte tag;

    public static final byte markerK;
    public static final byte markerL;
    private static final int fixedAx;
    /**
     * Time passed to the previous updateBurst call. It is 0 until the first call, so the first gap
     * is measured from 0.
     */
    private long lastJoin;
    @Getter @Setter private ConnectionState state;
    @Getter private SessionTarget target;
    @Getter @Setter private boolean enabled;
    @Getter private String address;
    /**
     * Time of the last address change seen by record, compared with maxGap to decide whether score
     * restarts.
     */
    private long lastStamp;
    /**
     * Counts address changes that follow each other closely. It is set to 1 after a gap larger
     * than maxGap and incremented otherwise.
     */
    @Getter private int score;
    /**
     * 0 means no target is pending. Otherwise it is the time at which the target stored by
     * setTarget lapses for checkFlag.
     */
    private long expiry;
    /**
     * Running count of closely spaced joins kept by updateBurst.
     */
    private int burst;
    /**
     * Time of the previous nextHit call. Volatile, so concurrent callers see the latest value.
     */
    private volatile long lastCall;
    /**
     * Counter for nextHit. It is restarted at 1 after a quiet gap and incremented atomically
     * otherwise.
     */
    private final AtomicInteger hits;
    @Nullable
    private BoundedStringSet cache;
    @Nullable
    private Set<ClientSession3> listeners;
    public static final byte markerH;

    public static final byte kindC;
    public static final byte kindD;
    public static final int sumAy;

    /**
     * Sets mode to -1 and state to ConnectionState.b. hits is the only counter that needs an
     * object, so it is created here, and the other counters start at their Java defaults of 0.
     */
    public JoinTracker() {
        mode = (byte) defaultMode;
        state = ConnectionState.b;
        hits = new AtomicInteger();
    }

    /**
     * applyValue is 0, so this clears the latch and makes the next isBlocked call return true
     * again.
     */
    public void applyFlag() {
        flag.set(applyValue != 0);
    }

    /**
     * resetMarker is Long.reverse(-1L), which is -1, so lastTime becomes -1 rather than a clock
     * value.
     */
    public void resetTime() {
        lastTime = resetMarker;
    }

    public void markTime() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Returns defaultCount, which is 0, when no listener has ever been added.
     */
    public int countListeners() {
        return listeners != null ? listeners.size() : defaultCount;
    }

    /**
     * Counts joins that arrive within the value of Settings.u.Y() of the previous join. A gap at
     * or beyond that value restarts the count at burstBase (1), and a shorter gap adds burstStep
     * (1). Example with that value at 1000: calls at 5000, 5400 and 5900 return 1, 2 and 3, and a
     * call at 7000 returns 1. lastJoin is updated on both paths, so each gap is measured from the
     * latest call.
     */
    public int updateBurst(long now) {
        boolean incorrect = (now - lastJoin) >= Settings.u.Y();
        if (!incorrect) {
            burst += burstStep;
        } else {
            burst = burstBase;
        }
        lastJoin = now;
        return burst;
    }

    /**
     * Stores the name and tag and moves state to ConnectionState.d, even when the name and tag are
     * unchanged.
     */
    public void setInfo(String name, byte tag) {
        this.name = name;
        this.tag = tag;
        state = ConnectionState.d;
    }

    /**
     * Synchronized on this object, like removeListener and getCache, so the set is created only
     * once. HashSet ignores a session that is already present.
     */
    synchronized void addListener(ClientSession3 session) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(session);
    }

    /**
     * Returns true only while a target is pending: expiry is nonzero, has not passed, and target
     * is non-null. flagR is 0 and flagQ is 1. The test compares by difference: with expiry 1000,
     * now 999 gives 1, so the result is true, while now 1001 gives -1, so the result is false.
     */
    public boolean checkFlag(long now) {
        boolean correct = expiry == 0L || expiry - now < 0L || target == null;
        return correct ? (flagR & 1) != 0 : (flagQ & 1) != 0;
    }

    /**
     * Creates the set on first call and returns the same instance afterwards. The lock stops two
     * threads from each creating one.
     */
    public synchronized BoundedStringSet getCache() {
        if (cache == null) {
            cache = new BoundedStringSet();
        }
        return cache;
    }

    /**
     * Listeners are told only when no target is pending (expiry is 0). Each receives
     * ListenerMessages.F built from a one-element array holding target.O(). A repeat call while a
     * target is pending only moves expiry to now plus Settings.D.Y() and replaces the target, with
     * no notification. clearPending sets expiry back to 0 and re-enables the notification. A
     * lapsed but nonzero expiry does not re-enable it.
     */
    public void setTarget(SessionTarget target, long now) {
        if (expiry == 0L && listeners != null) {
            listeners.forEach(session -> {
                ListenerMessages message = ListenerMessages.F;
                // seedCc rotates 2^24 right by 24 (120 & 31), so it is 1, and seedCd is 0. That
                // gives a one-slot array filled at index 0.
                Object[] args = new Object[seedCc];
                args[seedCd] = target.O();
                session.forward(message.a(args));
            });
        }
        // Set after the notification, so the expiry == 0 test above sees the state from before
        // this call.
        expiry = now + Settings.D.Y();
        this.target = target;
    }

    /**
     * Counts calls that come within the value of Settings.v.Y() of the previous call. After a gap
     * at or beyond that value, the counter restarts at resetCount (1) and resetReturn (1) is
     * returned. Otherwise the counter is incremented and the new count returned. Example with that
     * value at 100: calls at 1000, 1050 and 1080 return 1, 2 and 3, because 1000 - 0 triggers the
     * reset, and a call at 1300 returns 1 again.
     */
    public int nextHit(long now) {
        if (now - lastCall >= Settings.v.Y()) {
            lastCall = now;
            hits.set(resetCount);
            return resetReturn;
        }
        lastCall = now;
        return hits.incrementAndGet();
    }

    /**
     * Setting expiry to 0 makes checkFlag report nothing pending and lets the next setTarget
     * notify listeners again.
     */
    public void clearPending() {
        expiry = 0L;
        target = null;
    }

    /**
     * blockMask is 1, so the latch is always set to true here, and the result depends on its
     * previous value. A false latch (new tracker, or after applyFlag) returns blockedYes (1),
     * which is true. A true latch returns unblockedResult (0), which is false. Example: three
     * calls give true, false, false, and after applyFlag the next call gives true. getAndSet
     * ensures only one concurrent caller sees true.
     */
    public boolean isBlocked() {
        boolean correct = blockMask == 0;
        boolean updated = flag.getAndSet(!correct);
        return updated ? (unblockedResult & 1) != 0 : (blockedYes & 1) != 0;
    }

    /**
     * Only a new address counts. addr is compared with equals, so a null addr throws
     * NullPointerException, while the initial null address always differs from a real one. On a
     * change, score restarts at 1 if more than maxGap has passed since lastStamp and otherwise
     * grows by 1. The method then updates address, lastStamp and mode (-1) and returns true. A
     * repeated address changes nothing and returns false.
     */
    public boolean record(String addr, long now) {
        if (!addr.equals(address)) {
            if (now - lastStamp > maxGap) {
                score = scoreReset;
            } else {
                score += scoreStep;
            }
            address = addr;
            lastStamp = now;
            mode = (byte) modeE;
            return changedResult != 0;
        }
        return sameResult != 0;
    }

    /**
     * Does nothing if no listener was ever added. The set is kept even when it becomes empty.
     */
    synchronized void removeListener(ClientSession3 session) {
        if (listeners != null) {
            listeners.remove(session);
        }
    }

    @Override
    public String toString() {
        // Joins every field with a label from callSite0 to callSite19 in order. Each helper gets
        // an int index and a long salt, some built by XOR or AND of two seeds. Labels are resolved
        // lazily, so the first call links the call sites and later calls reuse the ones cached in
        // CallSiteCache.
        return callSite0(startIndex, seedZ ^ seedAa2) + getLastTime() + callSite1(seedAb, seedAc ^ seedAd) + flag + callSite2(seedAe, seedAf) + getAddress() + callSite3(seedAg & seedAh, seedAi) + lastStamp + callSite4(seedAj, seedAk ^ seedAl) + getMode() + callSite5(seedAm, seedAn ^ seedAo) + getScore() + callSite6(seedAp, seedAq) + getTag() + callSite7(seedAr & seedAs, seedAt) + getName() + callSite8(seedAu & seedAv, seedAw) + getTarget() + callSite9(seedAx, seedAy ^ seedAz) + expiry + callSite10(seedBb, seedBc ^ seedBd) + isEnabled() + callSite11(seedBe, seedBf) + getState() + callSite12(seedBg, seedBh) + listeners + callSite13(seedBi, seedBj ^ seedBk) + cache + callSite14(seedBl & seedBm, seedBn) + getTimestamp() + callSite15(seedBo, seedBp) + lastJoin + callSite16(seedBq, seedBr ^ seedBs) + burst + callSite17(seedBt & seedBu, seedBv) + lastCall + callSite18(seedBw & seedBx, seedBy) + hits + callSite19(seedBz, seedCa ^ seedCb);
    }

    /**
     * Per-index cache filled by a on first use, where a null slot means the entry has not been
     * produced yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text for each index, filled once by initStrings during class initialization.
     */
    private static String[] encryptedStrings;

    /**
     * XORed with keyMask in initStrings to form the 64-bit value that is split into 8 key bytes.
     */
    private static final long cipherKey = -3152987890935216435L;
    private static final long keyMask = 0xcc43b84ee00d7b26L;

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) returning Object. It resolves a static
     * method of this class, taking the name from a byte array and the descriptor from
     * StringDecoderC.B. It adapts that method with asType to the requested call-site type and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException that carries the
     * requested name and type, with the original exception as cause.
     */
    private static Object bootstrap$0(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(JoinTracker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.B("", (byte) 119, 66), JoinTracker.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecryptor.B("", (byte) 119, 66) + name + DescriptorDecoder2.A("", (byte) 119, 65) + methodType.toString(), exception);
        }
    }

    static {
        // Each x >>> n | x << -n (or << ~n + 1) is a 32-bit right rotation that uses only the low
        // five bits of n. Here 177 & 31 is 17, so 131072 (2^17) >>> 17 is 1, and 131072 << 15
        // overflows to 0. scoreReset is therefore 1.
        scoreReset = 131072 >>> 177 | 131072 << ~177 + 1;
        // Rotating MIN_VALUE right by 31 moves its top bit to bit 0, so scoreStep is 1. The & ~0
        // leaves the value unchanged.
        scoreStep = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1) & ~0;
        // Rotating -1 by any distance gives -1, so modeE is -1, the same as the constructor's
        // default mode.
        modeE = (-1 >>> 51 | -1 << ~51 + 1) & ~0;
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so a changed address
        // makes record return true.
        changedResult = Integer.reverse(Integer.MIN_VALUE);
        // Rotating 0 gives 0, so a repeated address makes record return false.
        sameResult = 0 >>> 6 | 0 << ~6 + 1;
        // 128 (2^7) rotated right by 7 is 1, so a burst restarts at 1.
        burstBase = 128 >>> 7 | 128 << -7;
        burstStep = Integer.reverse(Integer.MIN_VALUE);
        // 262144 (2^18) rotated right by 18 (82 & 31) is 1, so nextHit restarts its counter at 1.
        resetCount = (262144 >>> 82 | 262144 << -82) & ~0;
        resetReturn = Integer.reverse(Integer.MIN_VALUE);
        // 0 rotated stays 0, so countListeners returns 0 with no listener set.
        defaultCount = (0 >>> 101 | 0 << -101) & ~0;
        // 2^28 rotated right by 28 (124 & 31) is 1, so the blockMask == 0 test in isBlocked is
        // false.
        blockMask = 268435456 >>> 124 | 268435456 << ~124 + 1;
        blockedYes = Integer.reverse(Integer.MIN_VALUE);
        // Integer.reverse(0) is 0, so isBlocked returns false once the latch is already set.
        unblockedResult = Integer.reverse(0);
        // 0, so applyFlag stores false.
        applyValue = 0 >>> 193 | 0 << ~193 + 1;
        flagQ = Integer.reverse(Integer.MIN_VALUE);
        // 0, so checkFlag returns false when nothing is pending.
        flagR = 0 >>> 130 | 0 << -130;
        // Long.reverse(-1L) is -1, the value resetTime stores.
        resetMarker = Long.reverse(-1L);
        startIndex = (0 >>> 219 | 0 << -219) & ~0;
        maxGap = Long.reverse(456833887201394688L);
        seedZ = Long.reverse(-5520483128446387157L);
        seedAa2 = Long.reverse(-1585267068834414592L);
        seedAb = Integer.reverse(Integer.MIN_VALUE);
        seedAc = Long.reverse(-5520483128446387157L);
        seedAd = Long.reverse(-1585267068834414592L);
        seedAe = Integer.reverse(1073741824);
        seedAf = Long.reverse(6441077481849650219L);
        seedAg = (25165824 >>> 151 | 25165824 << ~151 + 1) & ~0;
        seedAh = Integer.reverse(-1);
        seedAi = Long.reverse(6441077481849650219L);
        seedAj = Integer.reverse(536870912);
        seedAk = Long.reverse(-5520483128446387157L);
        seedAl = Long.reverse(-1585267068834414592L);
        seedAm = (5 >>> 128 | 5 << ~128 + 1) & ~0;
        seedAn = Long.reverse(-5520483128446387157L);
        seedAo = Long.reverse(-1585267068834414592L);
        seedAp = Integer.reverse(1610612736);
        seedAq = Long.reverse(6441077481849650219L);
        seedAr = (14 >>> 193 | 14 << ~193 + 1) & ~0;
        seedAs = (-1 >>> 8 | -1 << ~8 + 1) & ~0;
        seedAt = Long.reverse(6441077481849650219L);
        seedAu = (524288 >>> 176 | 524288 << -176) & ~0;
        seedAv = -1 >>> 50 | -1 << ~50 + 1;
        seedAw = Long.reverse(6441077481849650219L);
        seedAx = -2147483644 >>> 159 | -2147483644 << -159;
        seedAy = Long.reverse(-5520483128446387157L);
        seedAz = Long.reverse(-1585267068834414592L);
        seedBb = (1310720 >>> 209 | 1310720 << ~209 + 1) & ~0;
        seedBc = Long.reverse(-5520483128446387157L);
        seedBd = Long.reverse(-1585267068834414592L);
        seedBe = Integer.reverse(-805306368);
        seedBf = Long.reverse(6441077481849650219L);
        seedBg = 402653184 >>> 57 | 402653184 << ~57 + 1;
        seedBh = Long.reverse(6441077481849650219L);
        seedBi = Integer.reverse(-1342177280);
        seedBj = Long.reverse(-5520483128446387157L);
        seedBk = Long.reverse(-1585267068834414592L);
        seedBl = (1879048192 >>> 155 | 1879048192 << ~155 + 1) & ~0;
        seedBm = -1 >>> 116 | -1 << -116;
        seedBn = Long.reverse(6441077481849650219L);
        seedBo = 31457280 >>> 149 | 31457280 << ~149 + 1;
        seedBp = Long.reverse(6441077481849650219L);
        seedBq = Integer.reverse(134217728);
        seedBr = Long.reverse(-5520483128446387157L);
        seedBs = Long.reverse(-1585267068834414592L);
        seedBt = 1073741828 >>> 30 | 1073741828 << -30;
        seedBu = (-1 >>> 172 | -1 << -172) & ~0;
        seedBv = Long.reverse(6441077481849650219L);
        seedBw = Integer.reverse(1207959552);
        seedBx = -1 >>> 67 | -1 << ~67 + 1;
        seedBy = Long.reverse(6441077481849650219L);
        seedBz = (1245184 >>> 16 | 1245184 << ~16 + 1) & ~0;
        seedCa = Long.reverse(-5520483128446387157L);
        seedCb = Long.reverse(-1585267068834414592L);
        // 2^24 rotated right by 24 (120 & 31) is 1, the size of the array that setTarget sends.
        seedCc = 16777216 >>> 120 | 16777216 << -120;
        seedCd = (0 >>> 56 | 0 << ~56 + 1) & ~0;
        seedCe = (2560 >>> 231 | 2560 << ~231 + 1) & ~0;
        seedCf = Integer.reverse(671088640);
        seedCg = 0 >>> 237 | 0 << -237;
        seedCh = Integer.reverse(1073741824);
        seedCi = (0 >>> 38 | 0 << ~38 + 1) & ~0;
        seedCj = 38656 >>> 232 | 38656 << ~232 + 1;
        seedCk = 131072 >>> 49 | 131072 << -49;
        seedCl = Integer.reverse(-385875968);
        minCm = Integer.reverse(-1);
        maxCn = Integer.reverse(0);
        seedCo = (-1 >>> 183 | -1 << -183) & ~0;
        // seedCe rotates 2560 right by 7 to give 20, and seedCf reverses bits 29 and 27 into bits
        // 2 and 4 to give 20. Both tables therefore have twenty slots.
        decryptedStrings = new String[seedCe];
        encryptedStrings = new String[seedCf];
        // Must run after both arrays exist, because it writes into encryptedStrings.
        initStrings();
        // markerH and markerK are 0, markerM is 2 (the reverse of 2^30), and markerL is 1 (2^17
        // rotated right by 17).
        markerH = (byte) seedCg;
        markerM = (byte) seedCh;
        markerK = (byte) seedCi;
        // 38656 is 151 × 256, so rotating it right by 8 (232 & 31) gives 151.
        fixedAx = seedCj;
        markerL = (byte) seedCk;
        // These take AlertLevel ordinals, so reordering that enum's constants changes these bytes.
        kindC = (byte) AlertLevel.c.ordinal();
        kindD = (byte) AlertLevel.d.ordinal();
        // seedCl reverses 0xE9000000 into 151, min(-1, 0) is -1, and seedCo is -1, so sumAy is 151
        // + (-1 × -1) = 152.
        sumAy = seedCl + Math.min(minCm, maxCn) * seedCo;
    }

    // Looked up by name from bootstrap$0; decrypts and caches one string of the table.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the salt with 87 and the same mask as keyMask, so the salt passed by each call
        // site determines the key for its entry. The index must be below 20, or the array access
        // throws.
        long combined = salt ^ 87L ^ 0xcc43b84ee00d7b26L;
        int cnt = index;
        // A filled slot is returned without creating a cipher, so each entry is decrypted at most
        // once in the normal case.
        if (decryptedStrings[cnt] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // whose message comes from StringDecoderB3.F.
                throw new RuntimeException(StringDecoderB3.F("", (byte) 107, 70));
            }
            // Splits the 64-bit value big-endian into 8 bytes: byte 0 is the top 8 bits, and
            // (combined << i*8) >>> 56 extracts byte i. Example: 0x0102030405060708 gives the
            // bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] buf = new byte[8];
            buf[0] = (byte) (combined >>> 56);
            for (int i = 1; i < 8; i++) {
                buf[i] = (byte) ((combined << i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(buf);
            SecretKey key = factory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, iv);
            // The table entry is Base64 text. It is decoded to bytes, decrypted, read as UTF-8,
            // and then cached.
            decryptedStrings[cnt] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cnt])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[cnt];
    }

    /**
     * Runs during static initialization. Any failure, checked or not, goes through rethrow
     * unchanged, so class initialization fails with the original exception. The JVM wraps it in
     * ExceptionInInitializerError when it is not an Error.
     */
    private static void initStrings() {
        try {
            long effective = cipherKey ^ keyMask;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] buffer = new byte[8];
            buffer[0] = (byte) (effective >>> 56);
            for (int i = 1; i < 8; i++) {
                buffer[i] = (byte) ((effective << i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(buffer);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The loop runs once with idx 0, so case 0 supplies all twenty entries of the table.
            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA4.F("", (byte) 52, 70);
                        encryptedStrings[1] = StringDecoderC.C("", (byte) 52, 67);
                        encryptedStrings[2] = CipherErrorDecoder.A("", (byte) 52, 65);
                        encryptedStrings[3] = StringDecoderH.D("", (byte) 52, 68);
                        encryptedStrings[4] = StringDecryptorF.A("", (byte) 52, 65);
                        encryptedStrings[5] = StringDecoderC2.D("", (byte) 52, 68);
                        encryptedStrings[6] = StringDecoderA.E("", (byte) 52, 69);
                        encryptedStrings[7] = StringDecoder42.C("", (byte) 52, 67);
                        encryptedStrings[8] = StringDecryptorI.D("", (byte) 52, 68);
                        encryptedStrings[9] = StringDecoderH.B("", (byte) 52, 66);
                        encryptedStrings[10] = ErrorMessageDecoder.E("", (byte) 52, 69);
                        encryptedStrings[11] = StringDecoderB3.A("", (byte) 52, 65);
                        encryptedStrings[12] = ChatStringsB.B("", (byte) 52, 66);
                        encryptedStrings[13] = StringDecoderD.D("", (byte) 52, 68);
                        encryptedStrings[14] = StringCipherA.B("", (byte) 52, 66);
                        encryptedStrings[15] = StringDecryptorF.C("", (byte) 52, 67);
                        encryptedStrings[16] = StringDecoderB2.A("", (byte) 52, 65);
                        encryptedStrings[17] = ErrorMessageDecoder.C("", (byte) 52, 67);
                        encryptedStrings[18] = StringDecoderC2.A("", (byte) 52, 65);
                        encryptedStrings[19] = StringDecoderG.E("", (byte) 52, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA3.B("", (byte) 52, 66);
                        encryptedStrings[1] = StringDecoderA2.E("", (byte) 52, 69);
                        encryptedStrings[2] = StringDecoderA2.B("", (byte) 52, 66);
                        encryptedStrings[3] = DescriptorDecoder2.F("", (byte) 52, 70);
                        encryptedStrings[4] = ByteStringDecoder.A("", (byte) 52, 65);
                        encryptedStrings[5] = StringDecoderJ.A("", (byte) 52, 65);
                        encryptedStrings[6] = StringDecoderA4.C("", (byte) 52, 67);
                        encryptedStrings[7] = ChatStringsB.B("", (byte) 52, 66);
                        encryptedStrings[8] = ChatStringsB.C("", (byte) 52, 67);
                        encryptedStrings[9] = StringDecoder06.F("", (byte) 52, 70);
                        encryptedStrings[10] = StringDecoderD.F("", (byte) 52, 70);
                        encryptedStrings[11] = ByteStringDecoder.F("", (byte) 52, 70);
                        encryptedStrings[12] = StringDecryptorF.A("", (byte) 52, 65);
                        encryptedStrings[13] = ChatStringsB.F("", (byte) 52, 70);
                        encryptedStrings[14] = StringDecoder11.C("", (byte) 52, 67);
                        encryptedStrings[15] = DescriptorDecoder2.C("", (byte) 52, 67);
                        encryptedStrings[16] = StringDecoderC.F("", (byte) 52, 70);
                        encryptedStrings[17] = StringCipherA.E("", (byte) 52, 69);
                        encryptedStrings[18] = StringDecoderJ.B("", (byte) 52, 66);
                        encryptedStrings[19] = StringDecoderJ.A("", (byte) 52, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB2.B("", (byte) 52, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherA.A("", (byte) 52, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow never returns normally. Writing throw here only satisfies the compiler's
            // flow checks.
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown as it is, even if it
     * is checked. The RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily linked call sites and bootstrap handles, one cell per site.
    private static final class CallSiteCache {

        /**
         * Twenty-one cells. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 20 hold the
         * call sites of callSite0 to callSite19. A null cell has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(21);

        /**
         * A cell holds either a linked value or the LinkageError from linking. Storing the error
         * makes every later use rethrow it instead of linking again.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so when threads race the first result wins. Every
         * caller gets back whatever the cell holds, even if its own result was discarded.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored linkage failure on each use, so a failed link fails consistently.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals the requested type. Errors pass through unchanged, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, Object... args) {
            Object object;
            try {
                object = handle.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) object;
                MethodHandle target = site.getTarget();
                // args[2] is the MethodType the helpers pass (callSiteType()). Rejecting a
                // mismatch here keeps the later invokeExact from failing on type.
                Object wanted = args[2];
                if (!(target.type().equals(wanted))) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the handle takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle on the class in args[2], which converts
         * it to that type. Failures are mapped as in site.
         */
        static Object constant(final MethodHandle handle, Object... args) {
            Object object;
            try {
                MethodHandle boot = handle;
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle getter = MethodHandles.identity((Class<?>) args[2]);
                object = boot.invokeWithArguments(args);
                return getter.invoke(object);
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Uses the underlying cause when there is one, so the stack trace points at the real
            // failure.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged, checked or not. The callSite helpers use it so
         * exceptions from the target are not wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Resolves the bootstrap method once and keeps it in cell 1. On failure the mapped
     * LinkageError is stored instead, so every later call throws that same error. Racing threads
     * may each look it up, but keep retains only the first result.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle direct = MethodHandles.lookup().findStatic(JoinTracker.class, "", bootstrapType());
                cached = CallSiteCache.keep(1, direct, null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The standard bootstrap shape: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Gives (int, long) returning String, the exact type every callSite helper invokes. The
     * helpers' argument types and String cast must match it, or invokeExact throws
     * WrongMethodTypeException.
     */
    private static MethodType callSiteType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * Links cell 0 on first use by running the bootstrap handle with this class's lookup and
     * callSiteType, then caches either the CallSite or the LinkageError. It then calls the site's
     * current target with the index and salt. Anything the target throws is rethrown unchanged
     * through pass. toString uses the result as the label before lastTime.
     */
    private static String callSite0(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(0, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // get rethrows a stored linkage error. getTarget is read on every call, so retargeting
            // the MutableCallSite takes effect immediately.
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps through cell 2, because cell 1 holds the bootstrap handle. From here on callSiteN
     * uses cell N + 1. Its result labels flag.
     */
    private static String callSite1(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(2, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3, and its result labels address in toString.
     */
    private static String callSite2(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(3, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4, labelling lastStamp.
     */
    private static String callSite3(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(4, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5, labelling mode.
     */
    private static String callSite4(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(5, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6, labelling score.
     */
    private static String callSite5(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(6, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7, labelling tag.
     */
    private static String callSite6(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(7, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8, labelling name.
     */
    private static String callSite7(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(8, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9, labelling target.
     */
    private static String callSite8(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(9, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10, labelling expiry.
     */
    private static String callSite9(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(10, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11, labelling enabled.
     */
    private static String callSite10(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(11, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 12, labelling state.
     */
    private static String callSite11(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(12);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(12, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 13, labelling listeners.
     */
    private static String callSite12(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(13);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(13, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 14, labelling cache.
     */
    private static String callSite13(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(14);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(14, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 15, labelling timestamp.
     */
    private static String callSite14(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(15);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(15, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 16, labelling lastJoin.
     */
    private static String callSite15(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(16);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(16, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 17, labelling burst.
     */
    private static String callSite16(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(17);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(17, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 18, labelling lastCall.
     */
    private static String callSite17(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(18);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(18, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 19, labelling hits.
     */
    private static String callSite18(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(19);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(19, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 20, the last of the 21 cells. Its result ends the toString output after hits.
     */
    private static String callSite19(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(20);
        if (cached == null) {
            try {
                Object bootstrapSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
                cached = CallSiteCache.keep(20, bootstrapSite, null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cached.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

}

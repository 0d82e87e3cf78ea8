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

import lombok.Generated;

public class AntiBotManager {

    private static long seedDi;
    private static int seedCc;
    private static int decodedCacheSize;
    private static int seedBy;
    private static long seedBj;
    private static int seedBg;
    private static int keyE;
    private static int seedCx;
    private static long seedY;
    private static int seedCb;
    private static int seedFe;
    private static long decryptKey;
    private static int seedEc;
    private static int seedBl;
    private static int seedCy;
    private String footerText;
    private static int seedAx;
    private static long seedDn;
    private static long seedDx;
    private static int seedEv;
    private static int encodedCount;
    private static long seedDp;
    private static long seedFd;
    private static long seedAk;
    private static int seedAf;
    private static int seedDd;
    private static long seedEp;
    private static long seedBf;
    private static int seedW;
    private static int keyD;
    private static long seedBm;
    private static long seedDy;
    private static int active;
    private static int seedEs;
    private static int seedCv;
    private static int seedDw;
    private static int seedCs;
    private static long seedEd;
    private static int seedAm;
    private static int seedR;
    private static long maskF;
    private static int seedEy;
    private static int keyJ;
    private static long seedDe;
    private static int seedCu;
    private static int seedDu;
    private static int seedEf;
    private DesStringCache cache;
    private static int seedN;
    private static int seedAz;
    private static int seedCo;
    private static int seedCp;
    private static long seedEx;
    private final AtomicInteger peakCount;
    private static int seedCh;
    private static long seedEj;
    private final AtomicIntegerArray slotFlags;
    private static int seedBs;
    private final AtomicInteger joinTotal;
    private static int seedEt;
    private static int flagS;
    private long lastFastTime;
    private static int seedAr;
    private String headerText;
    private final StatsCounter counter;
    private static long seedAo;
    private final AtomicInteger windowHits;
    private static int seedCk;
    private static int seedEk;
    private static int seedBd;
    private static int seedBw;
    private long windowStart;
    private static int seedAq;
    private byte cycle;
    private static long seedDv;
    private static int countsLength = Integer.reverse(671088640);
    private static long seedEi;
    private final AtomicLong windowJoins;
    private static int seedBu;
    private static int flagsLength = (327680 >>> 78 | 327680 << -78) & ~0;
    private static int seedCr;
    private long lastSlowTime;
    private static int seedBp;
    private static long seedAt;
    private static int seedBz;
    private static int flagQ;
    private static long seedK;
    private static int seedAn;
    private static int seedCg;
    private static int seedDj;
    private final AtomicInteger burstHits;
    private static int seedBo;
    private static long seedEu;
    private static int seedDg;
    private static int seedBr;
    private static int seedM3;
    private static long seedAe;
    private static int seedCl;
    private static int seedAu;
    private final AtomicInteger sustainedHits;
    private final AtomicIntegerArray slotCounts;
    private static long seedH2;
    private static long seedZ;
    private static long seedAw;
    private static int seedBx;
    private String titleText;
    private static long seedEe;
    private static int seedDb;
    private static int seedDz;
    private static long seedFa;
    private static int seedDo;
    private static long seedDh;
    private byte phase;
    private ConnectionMode state = ConnectionMode.NORMAL;
    private static int seedCa;
    private static String[] decodedCache;
    private final AtomicLong rollingJoins;
    private static long seedEl;
    private static long seedEb;
    private final AtomicLong totalJoins = new AtomicLong();
    private static int seedAa;
    private static int limitsLength = Integer.reverse(671088640);
    private static int flagT;
    private static long seedEw;
    private static int seedCw;
    private static int seedCm;
    private static int seedBn;
    private static int seedEn;
    private final AtomicIntegerArray slotLimits;
    private final AtomicInteger failedCount;
    private static long seedAy;
    private final AtomicInteger verifiedCount;
    private static long seedDf;
    private static String[] encodedStrings;
    private static int seedFb;
    private static int seedCq;
    private static int flagU;
    private static int seedCd;
    private static int seedAj;
    private static int seedBh;
    private static int seedBa;
    private static int seedBq;
    private static long seedEr;
    private static long seedDq;
    private static long seedBb;
    private final AtomicInteger deniedCount;
    private static int seedEz;
    private static int seedCf;
    private static int seedBe;
    private static long seedI2;
    private static int seedDa;
    private static int seedAl;
    private static long seedDl;
    private static long seedAg;
    private static long seedEg;
    private static int seedEo;
    private static int seedEq;
    private static int flagX;
    private static int seedDt;
    private final AtomicInteger slowJoins;
    private static int seedCe;
    private static int seedDr;
    private static int seedEa;
    private static long seedDs;
    private static int seedBi;
    private static long seedFc;
    private static int seedCn;
    private static int seedBv;
    private static int seedCt;
    private static int seedAp;
    private static long seedEm;
    private static int seedCi;
    private static long seedAh;
    private final AtomicInteger blockedCount;
    private static int seedCj;
    private static int seedBk;
    private final AtomicInteger fastJoins;
    private static long seedAs;
    private static int encodedStringCount;
    private static int seedDk;
    private static int flagV;
    private static long seedAd;
    private static int seedAi;
    private static int maskG;
    private static long seedBc;
    private static int seedO3;
    private static long seedFf;
    private static long seedAb;
    private static long seedL2;
    private static int seedAv2;
    private static int seedDm;
    private static int seedBt;
    private static double thresholdRatio;
    private static int seedEh;
    private static int seedCz;

    static {
        keyD = Integer.reverse(0);
        keyE = (-1 >>> 102 | -1 << ~102 + 1) & ~0;
        maskF = Long.reverse(798809564202538198L);
        maskG = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
        seedH2 = Long.reverse(-4821682770755840810L);
        seedI2 = Long.reverse(-5332261958806667264L);
        keyJ = Integer.reverse(1073741824);
        seedK = Long.reverse(-4821682770755840810L);
        seedL2 = Long.reverse(-5332261958806667264L);
        seedM3 = Integer.reverse(Integer.MIN_VALUE);
        seedN = Integer.reverse(Integer.MIN_VALUE);
        seedO3 = Integer.reverse(0);
        encodedCount = 8388608 >>> 23 | 8388608 << ~23 + 1;
        flagQ = Integer.reverse(Integer.MIN_VALUE);
        seedR = Integer.reverse(0);
        flagS = Integer.reverse(Integer.MIN_VALUE);
        flagT = (0 >>> 223 | 0 << ~223 + 1) & ~0;
        flagU = 8 >>> 35 | 8 << -35;
        flagV = Integer.reverse(0);
        seedW = 256 >>> 200 | 256 << ~200 + 1;
        flagX = Integer.reverse(-1073741824);
        seedY = Long.reverse(-4821682770755840810L);
        seedZ = Long.reverse(-5332261958806667264L);
        seedAa = (16384 >>> 76 | 16384 << ~76 + 1) & ~0;
        seedAb = Long.reverse(798809564202538198L);
        active = Integer.reverse(-1610612736);
        seedAd = Long.reverse(-4821682770755840810L);
        seedAe = Long.reverse(-5332261958806667264L);
        seedAf = Integer.reverse(1610612736);
        seedAg = Long.reverse(-4821682770755840810L);
        seedAh = Long.reverse(-5332261958806667264L);
        seedAi = (0 >>> 207 | 0 << ~207 + 1) & ~0;
        seedAj = Integer.reverse(-536870912);
        seedAk = Long.reverse(798809564202538198L);
        seedAl = Integer.reverse(0);
        seedAm = 2 >>> 30 | 2 << ~30 + 1;
        seedAn = -1 >>> 31 | -1 << -31;
        seedAo = Long.reverse(798809564202538198L);
        seedAp = (0 >>> 99 | 0 << -99) & ~0;
        seedAq = (0 >>> 33 | 0 << ~33 + 1) & ~0;
        seedAr = Integer.reverse(-1879048192);
        seedAs = Long.reverse(-4821682770755840810L);
        seedAt = Long.reverse(-5332261958806667264L);
        seedAu = Integer.reverse(0);
        seedAv2 = 320 >>> 133 | 320 << ~133 + 1;
        seedAw = Long.reverse(798809564202538198L);
        seedAx = Integer.reverse(-805306368);
        seedAy = Long.reverse(798809564202538198L);
        seedAz = Integer.reverse(0);
        seedBa = (12582912 >>> 116 | 12582912 << ~116 + 1) & ~0;
        seedBb = Long.reverse(-4821682770755840810L);
        seedBc = Long.reverse(-5332261958806667264L);
        seedBd = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        seedBe = (212992 >>> 238 | 212992 << -238) & ~0;
        seedBf = Long.reverse(798809564202538198L);
        seedBg = Integer.reverse(0);
        seedBh = 28672 >>> 107 | 28672 << ~107 + 1;
        seedBi = (-1 >>> 212 | -1 << ~212 + 1) & ~0;
        seedBj = Long.reverse(798809564202538198L);
        seedBk = Integer.reverse(0);
        seedBl = Integer.reverse(-268435456);
        seedBm = Long.reverse(798809564202538198L);
        seedBn = (0 >>> 190 | 0 << ~190 + 1) & ~0;
        seedBo = Integer.reverse(671088640);
        seedBp = Integer.reverse(Integer.MIN_VALUE);
        seedBq = Integer.reverse(0);
        seedBr = 4980736 >>> 114 | 4980736 << -114;
        seedBs = Integer.reverse(0);
        seedBt = (0 >>> 93 | 0 << ~93 + 1) & ~0;
        seedBu = (0 >>> 218 | 0 << ~218 + 1) & ~0;
        seedBv = (0 >>> 168 | 0 << -168) & ~0;
        seedBw = Integer.reverse(0);
        seedBx = Integer.reverse(0);
        seedBy = Integer.reverse(0);
        seedBz = Integer.reverse(0);
        seedCa = 0 >>> 79 | 0 << ~79 + 1;
        seedCb = (0 >>> 204 | 0 << -204) & ~0;
        seedCc = Integer.reverse(0);
        seedCd = Integer.reverse(0);
        seedCe = 0 >>> 163 | 0 << -163;
        seedCf = Integer.reverse(0);
        seedCg = Integer.reverse(Integer.MIN_VALUE);
        seedCh = 64 >>> 230 | 64 << -230;
        seedCi = 0 >>> 163 | 0 << ~163 + 1;
        seedCj = (0 >>> 85 | 0 << ~85 + 1) & ~0;
        seedCk = 0 >>> 230 | 0 << ~230 + 1;
        seedCl = (0 >>> 102 | 0 << -102) & ~0;
        seedCm = Integer.reverse(Integer.MIN_VALUE);
        seedCn = Integer.reverse(0);
        seedCo = Integer.reverse(Integer.MIN_VALUE);
        seedCp = 0 >>> 7 | 0 << -7;
        seedCq = 1280 >>> 102 | 1280 << ~102 + 1;
        seedCr = Integer.reverse(Integer.MIN_VALUE);
        seedCs = Integer.reverse(0);
        seedCt = (10 >>> 95 | 10 << -95) & ~0;
        seedCu = Integer.reverse(Integer.MIN_VALUE);
        seedCv = (0 >>> 233 | 0 << -233) & ~0;
        seedCw = Integer.reverse(Integer.MIN_VALUE);
        seedCx = (0 >>> 223 | 0 << -223) & ~0;
        seedCy = (64 >>> 198 | 64 << ~198 + 1) & ~0;
        seedCz = 0 >>> 213 | 0 << -213;
        seedDa = 1048576 >>> 212 | 1048576 << -212;
        seedDb = Integer.reverse(0);
        thresholdRatio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        seedDd = (2097152 >>> 209 | 2097152 << -209) & ~0;
        seedDe = Long.reverse(-4821682770755840810L);
        seedDf = Long.reverse(-5332261958806667264L);
        seedDg = 557056 >>> 79 | 557056 << ~79 + 1;
        seedDh = Long.reverse(-4821682770755840810L);
        seedDi = Long.reverse(-5332261958806667264L);
        seedDj = 2304 >>> 231 | 2304 << -231;
        seedDk = Integer.reverse(-1);
        seedDl = Long.reverse(798809564202538198L);
        seedDm = Integer.reverse(-939524096);
        seedDn = Long.reverse(798809564202538198L);
        seedDo = (40 >>> 193 | 40 << -193) & ~0;
        seedDp = Long.reverse(-4821682770755840810L);
        seedDq = Long.reverse(-5332261958806667264L);
        seedDr = (-2147483638 >>> 95 | -2147483638 << ~95 + 1) & ~0;
        seedDs = Long.reverse(798809564202538198L);
        seedDt = 1610612737 >>> 124 | 1610612737 << ~124 + 1;
        seedDu = -1 >>> 84 | -1 << -84;
        seedDv = Long.reverse(798809564202538198L);
        seedDw = -1207959552 >>> 155 | -1207959552 << -155;
        seedDx = Long.reverse(-4821682770755840810L);
        seedDy = Long.reverse(-5332261958806667264L);
        seedDz = (3072 >>> 7 | 3072 << -7) & ~0;
        seedEa = (-1 >>> 252 | -1 << ~252 + 1) & ~0;
        seedEb = Long.reverse(798809564202538198L);
        seedEc = Integer.reverse(-1744830464);
        seedEd = Long.reverse(-4821682770755840810L);
        seedEe = Long.reverse(-5332261958806667264L);
        seedEf = Integer.reverse(1476395008);
        seedEg = Long.reverse(798809564202538198L);
        seedEh = (6912 >>> 136 | 6912 << -136) & ~0;
        seedEi = Long.reverse(-4821682770755840810L);
        seedEj = Long.reverse(-5332261958806667264L);
        seedEk = 114688 >>> 108 | 114688 << -108;
        seedEl = Long.reverse(-4821682770755840810L);
        seedEm = Long.reverse(-5332261958806667264L);
        seedEn = Integer.reverse(-1207959552);
        seedEo = -1 >>> 26 | -1 << ~26 + 1;
        seedEp = Long.reverse(798809564202538198L);
        seedEq = Integer.reverse(2013265920);
        seedEr = Long.reverse(798809564202538198L);
        seedEs = Integer.reverse(-134217728);
        seedEt = Integer.reverse(-1);
        seedEu = Long.reverse(798809564202538198L);
        seedEv = (33554432 >>> 212 | 33554432 << ~212 + 1) & ~0;
        seedEw = Long.reverse(-4821682770755840810L);
        seedEx = Long.reverse(-5332261958806667264L);
        seedEy = Integer.reverse(-2080374784);
        seedEz = Integer.reverse(-1);
        seedFa = Long.reverse(798809564202538198L);
        seedFb = 8704 >>> 136 | 8704 << -136;
        seedFc = Long.reverse(-4821682770755840810L);
        seedFd = Long.reverse(-5332261958806667264L);
        seedFe = Integer.reverse(-1006632960);
        seedFf = Long.reverse(798809564202538198L);
        decodedCacheSize = (9216 >>> 40 | 9216 << -40) & ~0;
        encodedStringCount = (4718592 >>> 113 | 4718592 << -113) & ~0;
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    public void recordJoin() {
        this.windowHits.incrementAndGet();
        this.slotFlags.incrementAndGet(this.cycle);
        this.windowJoins.incrementAndGet();
    }

    // Picks a mode from the current counters, or null when none of the limits is reached.
    @Nullable
    public ConnectionMode computeState() {
        int joinsFlag = this.windowHits.get() > GuardThresholds.PRIMARY_LIMIT.value() ? seedCm : seedCn;
        int burstFlag = this.burstHits.get() > GuardThresholds.SECONDARY_LIMIT.value() ? seedCo : seedCp;
        if (joinsFlag != 0 && burstFlag != 0) {
            return ConnectionMode.HITS_AND_BURST;
        }
        if (joinsFlag != 0) {
            return ConnectionMode.HITS;
        }
        if (burstFlag != 0) {
            return ConnectionMode.BURST;
        }
        if ((this.failedCount.get() > seedCq ? seedCr : seedCs) != 0) {
            return ConnectionMode.FAILED;
        }
        if ((this.deniedCount.get() > seedCt ? seedCu : seedCv) != 0) {
            return ConnectionMode.DENIED;
        }

        int fastFlag = this.fastJoins.get() > GuardThresholds.PRIMARY_LIMIT.value() ? seedCw : seedCx;
        int slowFlag = this.slowJoins.get() > GuardThresholds.SECONDARY_LIMIT.value() ? seedCy : seedCz;
        if (fastFlag != 0 && slowFlag != 0) {
            return ConnectionMode.FAST_AND_SLOW;
        }
        if (fastFlag != 0) {
            return ConnectionMode.FAST;
        }
        if (slowFlag != 0) {
            return ConnectionMode.SLOW;
        }

        long total = this.joinTotal.get();
        if ((total > GuardThresholds.MIN_TOTAL.value() ? seedDa : seedDb) != 0) {
            double limit = total * thresholdRatio;
            if (total - this.verifiedCount.get() <= limit) {
                return ConnectionMode.MOSTLY_VERIFIED;
            } else {
                return this.blockedCount.get() > GuardThresholds.BLOCKED_LIMIT.value() ? ConnectionMode.BLOCKED : ConnectionMode.UNVERIFIED;
            }
        }
        return null;
    }

    @Generated
    public StatsCounter getCounter() {
        return this.counter;
    }

    /**
     * Closes the current window into a new snapshot, logs its figures and returns it.
     */
    public synchronized DesStringCache takeSnapshot(AntiBotContext context) {
        Stopwatch stopwatch = new Stopwatch();
        long joins = this.totalJoins.get();
        int peak = this.peakCount.getAndSet(seedAl);
        if (this.cache != null && !this.cache.isFinished()) {
            joins += this.cache.getTotalJoins();
            peak = Math.max(peak, this.cache.getPeak());
        }
        this.cache = new DesStringCache(this.windowStart, System.currentTimeMillis(), joins, peak, this.state);
        this.state = ConnectionMode.NORMAL;
        this.windowStart = 0L;
        EntryRegistry registry = context.getRegistry();
        ConsoleLogger.log(decodeLinked0(seedAm & seedAn, seedAo)
                + TimeFormatter.format(stopwatch, seedAp != 0), new Object[seedAq]);
        ConsoleLogger.log(decodeLinked1(seedAr, seedAs ^ seedAt)
                + NumberFormatter.format(this.totalJoins.getAndSet(0L)), new Object[seedAu]);
        ConsoleLogger.log(decodeLinked2(seedAv2, seedAw)
                + NumberFormatter.format(peak) + decodeLinked3(seedAx, seedAy), new Object[seedAz]);
        ConsoleLogger.log(decodeLinked4(seedBa, seedBb ^ seedBc)
                + NumberFormatter.format(this.windowJoins.getAndSet(0L)), new Object[seedBd]);
        ConsoleLogger.log(decodeLinked5(seedBe, seedBf)
                + NumberFormatter.format(this.rollingJoins.getAndSet(0L)), new Object[seedBg]);
        ConsoleLogger.log(decodeLinked6(seedBh & seedBi, seedBj)
                + NumberFormatter.format(registry.count()), new Object[seedBk]);
        ConsoleLogger.log(decodeLinked7(seedBl, seedBm) + this, new Object[seedBn]);
        return this.cache;
    }

    /**
     * Moves to the next slot; after the last slot it wraps around and clears the counters.
     */
    public synchronized boolean advanceCycle() {
        boolean boosted;
        if (this.cycle >= seedBr) {
            this.cycle = (byte) seedBs;
            this.counter.reset();
            long total = this.joinTotal.getAndSet(seedBt);
            this.peakCount.updateAndGet(current -> (int) (total > current ? total : current));
            this.blockedCount.set(seedBu);
            this.windowHits.set(seedBv);
            this.burstHits.set(seedBw);
            this.sustainedHits.set(seedBx);
            this.fastJoins.set(seedBy);
            this.slowJoins.set(seedBz);
            this.verifiedCount.set(seedCa);
            this.failedCount.set(seedCb);
            this.deniedCount.set(seedCc);
            this.slotCounts.set(this.cycle, seedCd);
            this.slotFlags.set(this.cycle, seedCe);
            this.slotLimits.set(this.cycle, seedCf);
            boosted = seedCg != 0;
        } else {
            this.cycle += seedCh;
            this.slotCounts.set(this.cycle, seedCi);
            this.slotFlags.set(this.cycle, seedCj);
            this.slotLimits.set(this.cycle, seedCk);
            boosted = seedCl != 0;
        }
        return boosted;
    }

    /**
     * Whether the last snapshot ended no longer than {@code windowMs} before {@code now}.
     */
    public boolean evaluateWindow(long now, long windowMs) {
        return this.cache != null && now - this.cache.secondary <= windowMs ? (flagU & 1) != 0 : (flagV & 1) != 0;
    }

    /**
     * Adopts the computed mode when it is a slow trigger and the slow interval has passed.
     */
    public boolean checkFastPath(long now) {
        if (this.state.slowTrigger || now - this.lastSlowTime <= GuardThresholds.SLOW_INTERVAL.value()) {
            return encodedCount != 0;
        }
        ConnectionMode candidate = computeState();
        if (candidate == null || !candidate.slowTrigger) {
            return seedR != 0;
        }
        this.state = candidate;
        this.lastSlowTime = now;
        return flagQ != 0;
    }

    /**
     * Adopts the computed mode when it is a fast trigger and the fast interval has passed.
     */
    public boolean checkSlowPath(long now) {
        if (this.state.fastTrigger || now - this.lastFastTime <= GuardThresholds.FAST_INTERVAL.value()) {
            return seedM3 != 0;
        }
        ConnectionMode candidate = computeState();
        if (candidate == null || !candidate.fastTrigger) {
            return seedO3 != 0;
        }
        this.state = candidate;
        this.lastFastTime = now;
        return seedN != 0;
    }

    @Generated
    public DesStringCache getCache() {
        return this.cache;
    }

    /**
     * Rebuilds the label strings from the slot arrays every few cycles.
     *
     * @return whether the strings were rebuilt this cycle
     */
    public synchronized boolean rotateLabels() {
        int period = seedBo / GuardThresholds.LABEL_INTERVAL.value();
        int flag = this.cycle % period == 0 ? seedBp : seedBq;
        if (flag != 0) {
            this.headerText = StringDecryptor3.formatCount(StringDecryptor3.sumCounts(this.slotCounts));
            this.footerText = StringDecryptor3.formatCount(StringDecryptor3.sumCounts(this.slotLimits));
            this.titleText = StringDecryptor3.formatCount(StringDecryptor3.sumCounts(this.slotFlags));
        }
        return (flag & 1) != 0;
    }

    public boolean isSustained() {
        return this.sustainedHits.get() > GuardThresholds.SECONDARY_LIMIT.value() ? (flagS & 1) != 0 : (flagT & 1) != 0;
    }

    public void recordBlocked() {
        this.blockedCount.incrementAndGet();
    }

    public void recordFastJoin() {
        this.fastJoins.incrementAndGet();
    }

    public void recordBurst() {
        this.burstHits.incrementAndGet();
        this.slotLimits.incrementAndGet(this.cycle);
        this.rollingJoins.incrementAndGet();
    }

    public void recordFailure() {
        this.failedCount.incrementAndGet();
    }

    public void recordDenial() {
        this.slowJoins.incrementAndGet();
    }

    public void recordSuccess() {
        this.sustainedHits.incrementAndGet();
    }

    /**
     * Starts a new window in the given state and clears the join totals.
     *
     * @param nextState the state to adopt
     */
    public synchronized void resetWith(ConnectionMode nextState) {
        this.state = nextState;
        this.windowStart = System.currentTimeMillis();
        this.totalJoins.set(0);
        this.windowJoins.set(0);
        this.rollingJoins.set(0);
    }

    public void recordVerified() {
        this.verifiedCount.incrementAndGet();
    }

    public void recordTotal() {
        this.joinTotal.incrementAndGet();
        this.slotCounts.incrementAndGet(this.cycle);
        this.totalJoins.incrementAndGet();
    }

    public void updateState(ConnectionMode mode) {
        this.state = mode;
        long now = System.currentTimeMillis();
        if (mode.marksFast()) {
            this.lastFastTime = now;
        }
        if (mode.marksSlow()) {
            this.lastSlowTime = now;
        }
    }

    public void recordRejection() {
        this.deniedCount.incrementAndGet();
    }

    /**
     * Steps the phase counter and returns the text for the new phase.
     */
    public String describePhase() {
        this.phase = (byte) (this.phase + seedW);
        switch (this.phase) {
            case 0x01:
            case 0x02:
                return decodeLinked31(flagX, seedY ^ seedZ);
            case 0x03:
            case 0x04:
                return decodeLinked32(seedAa, seedAb);
            case 0x05:
            case 0x06:
                return decodeLinked33(active, seedAd ^ seedAe);
            case 0x07:
                return decodeLinked34(seedAf, seedAg ^ seedAh);
            default:
                this.phase = (byte) seedAi;
                return decodeLinked35(seedAj, seedAk);
        }
    }

    // Keeps the name "a": the call-site bootstrap looks this method up by that name.
    private static String a(int idx, long keyVal) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyVal ^ 0x6dL ^ 0x15b599e2d0614122L;
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ArrayStringHelper.decodeC("", (byte) 124, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    @Generated
    public AtomicLong getTotalJoins() {
        return this.totalJoins;
    }

    @Generated
    public AtomicInteger getJoinTotal() {
        return this.joinTotal;
    }

    @Generated
    public AtomicInteger getFastJoins() {
        return this.fastJoins;
    }

    @Generated
    public AtomicInteger getSlowJoins() {
        return this.slowJoins;
    }

    @Generated
    public ConnectionMode getState() {
        return this.state;
    }

    @Generated
    public long getWindowStart() {
        return this.windowStart;
    }

    @Generated
    public String getHeaderText() {
        return this.headerText;
    }

    @Generated
    public String getTitleText() {
        return this.titleText;
    }

    @Generated
    public String getFooterText() {
        return this.footerText;
    }

    @Override
    @Generated
    public String toString() {
        return decodeLinked8(seedDd, seedDe ^ seedDf) + getTotalJoins() + decodeLinked9(seedDg, seedDh ^ seedDi)
                + this.windowJoins + decodeLinked10(seedDj & seedDk, seedDl) + this.rollingJoins + decodeLinked11(seedDm, seedDn)
                + this.peakCount + decodeLinked12(seedDo, seedDp ^ seedDq) + getJoinTotal() + decodeLinked13(seedDr, seedDs)
                + getFastJoins() + decodeLinked14(seedDt & seedDu, seedDv) + getSlowJoins() + decodeLinked15(seedDw, seedDx ^ seedDy)
                + this.blockedCount + decodeLinked16(seedDz & seedEa, seedEb) + this.windowHits + decodeLinked17(seedEc, seedEd ^ seedEe)
                + this.burstHits + decodeLinked18(seedEf, seedEg) + this.sustainedHits + decodeLinked19(seedEh, seedEi ^ seedEj)
                + this.verifiedCount + decodeLinked20(seedEk, seedEl ^ seedEm) + this.failedCount
                + decodeLinked21(seedEn & seedEo, seedEp) + this.deniedCount + decodeLinked22(seedEq, seedEr)
                + getHeaderText() + decodeLinked23(seedEs & seedEt, seedEu) + getTitleText() + decodeLinked24(seedEv, seedEw ^ seedEx)
                + getFooterText() + decodeLinked25(seedEy & seedEz, seedFa) + this.lastFastTime + decodeLinked26(seedFb, seedFc ^ seedFd)
                + this.lastSlowTime + decodeLinked27(seedFe, seedFf);
    }

    public AntiBotManager() {
        this.windowJoins = new AtomicLong();
        this.rollingJoins = new AtomicLong();
        this.peakCount = new AtomicInteger();
        this.slotCounts = new AtomicIntegerArray(countsLength);
        this.slotFlags = new AtomicIntegerArray(flagsLength);
        this.slotLimits = new AtomicIntegerArray(limitsLength);
        this.joinTotal = new AtomicInteger();
        this.fastJoins = new AtomicInteger();
        this.slowJoins = new AtomicInteger();
        this.blockedCount = new AtomicInteger();
        this.windowHits = new AtomicInteger();
        this.burstHits = new AtomicInteger();
        this.sustainedHits = new AtomicInteger();
        this.verifiedCount = new AtomicInteger();
        this.failedCount = new AtomicInteger();
        this.deniedCount = new AtomicInteger();
        this.headerText = decodeLinked28(keyD & keyE, maskF);
        this.titleText = decodeLinked29(maskG, seedH2 ^ seedI2);
        this.footerText = decodeLinked30(keyJ, seedK ^ seedL2);
        this.counter = new StatsCounter();
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static void initEncodedStrings() {
        try {
            decryptKey = 7721525735702112445L;
            long decryptMask = decryptKey ^ 0x15b599e2d0614122L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptMask >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (decryptMask << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder22.decodeA("", (byte) 27, 65);
                        encodedStrings[1] = StringDecoder14.decodeA("", (byte) 27, 65);
                        encodedStrings[2] = StringDecoderL.decodeF("", (byte) 27, 70);
                        encodedStrings[3] = DescriptorDecoder.decodeA("", (byte) 27, 65);
                        encodedStrings[4] = DescriptorStrings.decodeC("", (byte) 27, 67);
                        encodedStrings[5] = StringDecoder14.decodeA("", (byte) 27, 65);
                        encodedStrings[6] = StringDecoder3.decodeA("", (byte) 27, 65);
                        encodedStrings[7] = ErrorMessages.decodeC("", (byte) 27, 67);
                        encodedStrings[8] = StringDecoderNine.decodeF("", (byte) 27, 70);
                        encodedStrings[9] = StringDecoder4.decodeB("", (byte) 27, 66);
                        encodedStrings[10] = DigestStringHelper.decodeC("", (byte) 27, 67);
                        encodedStrings[11] = DescriptorDecoder.decodeB("", (byte) 27, 66);
                        encodedStrings[12] = CipherStringHelper.decodeA("", (byte) 27, 65);
                        encodedStrings[13] = CipherStringHelper.decodeF("", (byte) 27, 70);
                        encodedStrings[14] = StringCrypt.decodeD("", (byte) 27, 68);
                        encodedStrings[15] = StringDecoder13.decodeD("", (byte) 27, 68);
                        encodedStrings[16] = DescriptorStrings.decodeE("", (byte) 27, 69);
                        encodedStrings[17] = DecryptionErrors.decodeB("", (byte) 27, 66);
                        encodedStrings[18] = StringDecoderNine.decodeE("", (byte) 27, 69);
                        encodedStrings[19] = DescriptorStrings.decodeA("", (byte) 27, 65);
                        encodedStrings[20] = CipherErrorStrings.decodeB("", (byte) 27, 66);
                        encodedStrings[21] = StringDecoder19.decodeD("", (byte) 27, 68);
                        encodedStrings[22] = StringDecoder14.decodeE("", (byte) 27, 69);
                        encodedStrings[23] = ExceptionMessages.decodeB("", (byte) 27, 66);
                        encodedStrings[24] = ChunkStringHelper.decodeD("", (byte) 27, 68);
                        encodedStrings[25] = ErrorMessages.decodeD("", (byte) 27, 68);
                        encodedStrings[26] = StringCrypt.decodeC("", (byte) 27, 67);
                        encodedStrings[27] = StringDecoderL.decodeB("", (byte) 27, 66);
                        encodedStrings[28] = CipherErrorStrings.decodeB("", (byte) 27, 66);
                        encodedStrings[29] = StringDecoder10.decodeB("", (byte) 27, 66);
                        encodedStrings[30] = ExceptionMessageDecoder1.decodeB("", (byte) 27, 66);
                        encodedStrings[31] = ExceptionMessages.decodeD("", (byte) 27, 68);
                        encodedStrings[32] = DigestStringHelper.decodeB("", (byte) 27, 66);
                        encodedStrings[33] = CipherErrorStrings.decodeF("", (byte) 27, 70);
                        encodedStrings[34] = StringDecoder19.decodeB("", (byte) 27, 66);
                        encodedStrings[35] = DigestStringHelper.decodeD("", (byte) 27, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder2.decodeB("", (byte) 27, 66);
                        encodedStrings[1] = ParameterStrings.decodeC("", (byte) 27, 67);
                        encodedStrings[2] = StringDecryptorB.decodeB("", (byte) 27, 66);
                        encodedStrings[3] = DecryptionErrors.decodeC("", (byte) 27, 67);
                        encodedStrings[4] = CipherErrorStrings.decodeB("", (byte) 27, 66);
                        encodedStrings[5] = StringDecoder22.decodeF("", (byte) 27, 70);
                        encodedStrings[6] = StringDecoder14.decodeE("", (byte) 27, 69);
                        encodedStrings[7] = DigestStringHelper.decodeC("", (byte) 27, 67);
                        encodedStrings[8] = ArrayStringHelper.decodeB("", (byte) 27, 66);
                        encodedStrings[9] = ArrayStringHelper.decodeB("", (byte) 27, 66);
                        encodedStrings[10] = ErrorMessages.decodeD("", (byte) 27, 68);
                        encodedStrings[11] = ExceptionMessageDecoder2.decodeD("", (byte) 27, 68);
                        encodedStrings[12] = DecryptionErrors.decodeB("", (byte) 27, 66);
                        encodedStrings[13] = StringDecoder3.decodeD("", (byte) 27, 68);
                        encodedStrings[14] = StringDecoder10.decodeB("", (byte) 27, 66);
                        encodedStrings[15] = ExceptionMessageDecoder1.decodeA("", (byte) 27, 65);
                        encodedStrings[16] = CipherStringHelper.decodeB("", (byte) 27, 66);
                        encodedStrings[17] = MethodDescriptorParser.decodeA("", (byte) 27, 65);
                        encodedStrings[18] = DescriptorDecoder.decodeC("", (byte) 27, 67);
                        encodedStrings[19] = StringDecoder13.decodeF("", (byte) 27, 70);
                        encodedStrings[20] = ArrayStringHelper.decodeE("", (byte) 27, 69);
                        encodedStrings[21] = StringDecoder10.decodeF("", (byte) 27, 70);
                        encodedStrings[22] = StringDecoder14.decodeF("", (byte) 27, 70);
                        encodedStrings[23] = CipherStringHelper.decodeD("", (byte) 27, 68);
                        encodedStrings[24] = ChunkStringHelper.decodeA("", (byte) 27, 65);
                        encodedStrings[25] = DigestStringHelper.decodeC("", (byte) 27, 67);
                        encodedStrings[26] = StringDecoder22.decodeE("", (byte) 27, 69);
                        encodedStrings[27] = MethodDescriptorParser.decodeF("", (byte) 27, 70);
                        encodedStrings[28] = StringDecoderL.decodeE("", (byte) 27, 69);
                        encodedStrings[29] = ChunkStringHelper.decodeE("", (byte) 27, 69);
                        encodedStrings[30] = ExceptionMessageDecoder1.decodeE("", (byte) 27, 69);
                        encodedStrings[31] = StringDecoder13.decodeF("", (byte) 27, 70);
                        encodedStrings[32] = ExceptionMessageDecoder2.decodeD("", (byte) 27, 68);
                        encodedStrings[33] = ExceptionMessages.decodeA("", (byte) 27, 65);
                        encodedStrings[34] = ExceptionMessageDecoder1.decodeC("", (byte) 27, 67);
                        encodedStrings[35] = StringDecryptorB.decodeC("", (byte) 27, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ExceptionMessageDecoder1.decodeF("", (byte) 27, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder3.decodeA("", (byte) 27, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    // Bootstrap for the string call sites: binds them to the decoder method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotManager.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecryptionErrors.decodeE("", (byte) 40, 69),
                            AntiBotManager.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder13.decodeA("", (byte) 40, 65) + name
                    + ChunkStringHelper.decodeC("", (byte) 40, 67) + type.toString(), e);
        }
    }

    private static String decodeLinked0(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(0, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle =
                        MethodHandles
                                .lookup()
                                .findStatic(AntiBotManager.class, "", bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decodeType() {
        Class<?>[] classes = new Class<?>[]{
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, classes);
    }

    private static String decodeLinked1(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(2, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked2(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(3, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked3(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(4, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked4(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(5, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked5(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(6, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked6(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(7, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked7(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(8, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked8(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(9, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked9(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(10, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked10(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(11, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked11(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(12, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked12(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(13, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked13(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(14, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked14(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(15, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked15(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(16, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked16(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(17, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(17, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked17(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(18, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(18, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked18(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(19, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked19(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(20, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked20(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(21, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked21(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(22, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked22(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(23, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(23, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked23(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(24, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked24(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(25, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked25(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(26, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(26, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked26(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(27, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(27, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked27(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(28, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(28, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked28(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(29, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(29, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked29(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(30, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(30, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeLinked30(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(31, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(31, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked31(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(32, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(32, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked32(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(33, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(33, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked33(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(34, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(34, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked34(int v1, long v2) {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(35, callSite, null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(35, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(v1, v2);
        }
        catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String decodeLinked35(int methodToCall, long p1) {
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = Linkage.keep(36, callSite, null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(36, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(methodToCall, p1);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(37);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object v, LinkageError e) {
            Linkage linkage = new Linkage(v, e);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType target = ((CallSite) result).getTarget().type();
                Object expected = args[2];
                if (!target.equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                else if (handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                else {
                    Object result = handle.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(result);
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            x.initCause(e.getCause() == null ? e : e.getCause());
            return x;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            @SuppressWarnings("unchecked")
            T t = (T) thrown;
            throw t;
        }
    }
}

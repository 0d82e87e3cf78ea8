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

public class PlayerGuard {

    private final AtomicInteger totalCounter = new AtomicInteger();
    private final AtomicInteger kickCounter = new AtomicInteger();
    private final AtomicInteger fullCounter = new AtomicInteger();
    private final AtomicInteger hitCounter = new AtomicInteger();
    private final AtomicInteger failCounter = new AtomicInteger();
    private final AtomicInteger pendingCounter = new AtomicInteger();
    private final AtomicInteger otherCounter = new AtomicInteger();
    private final AtomicInteger maxSeen = new AtomicInteger();
    private final AtomicInteger requestCounter = new AtomicInteger();
    private final AtomicInteger retryCounter = new AtomicInteger();
    private final AtomicInteger extraCounter = new AtomicInteger();
    private final AtomicLong overflowCounter = new AtomicLong();
    private final AtomicLong resetCounter = new AtomicLong();
    private final AtomicLong byteTotal = new AtomicLong();
    private final AtomicIntegerArray lastBuckets = new AtomicIntegerArray(flagA);
    private final AtomicIntegerArray bucketsA = new AtomicIntegerArray(bucketSize);
    private final AtomicIntegerArray phaseBuckets = new AtomicIntegerArray(bucketSizeB);
    private String label;
    private final Throttle throttle;
    private static int bucketSize = (-1610612736 >>> 27 | -1610612736 << -27) & ~0;
    private static int bucketSizeB = 671088640 >>> 57 | 671088640 << ~57 + 1;
    private static int flagA = Integer.reverse(671088640);
    private static int flagAa = Integer.reverse(-1);
    private static int flagAc = (5 >>> 192 | 5 << -192) & ~0;
    private static int flagAf = Integer.reverse(1610612736);
    private static int flagAh = (0 >>> 122 | 0 << -122) & ~0;
    private static int flagAi = Integer.reverse(-536870912);
    private static int flagAj = -1 >>> 218 | -1 << -218;
    private static int flagAl = 0 >>> 243 | 0 << ~243 + 1;
    private static int flagAm = Integer.reverse(268435456);
    private static int flagAp = Integer.reverse(0);
    private static int flagAq = Integer.reverse(0);
    private static int retries = Integer.reverse(-1879048192);
    private static int flagAs = (-1 >>> 215 | -1 << -215) & ~0;
    private static int flagAu = Integer.reverse(0);
    private static int flagAv = Integer.reverse(1342177280);
    private static int flagAw = (-1 >>> 224 | -1 << ~224 + 1) & ~0;
    private static int flagAy = Integer.reverse(-805306368);
    private static int flagBb = (0 >>> 77 | 0 << ~77 + 1) & ~0;
    private static int flagBc = (384 >>> 133 | 384 << ~133 + 1) & ~0;
    private static int flagBd = -1 >>> 141 | -1 << ~141 + 1;
    private static int flagBf = (0 >>> 245 | 0 << -245) & ~0;
    private static int flagBg = (218103808 >>> 152 | 218103808 << -152) & ~0;
    private static int flagBj = 0 >>> 64 | 0 << -64;
    private static int flagBk = Integer.reverse(1879048192);
    private static int flagBm = Integer.reverse(0);
    private static int flagBn = Integer.reverse(-268435456);
    private static int flagBq = Integer.reverse(0);
    private static int flagBr = (40960 >>> 11 | 40960 << ~11 + 1) & ~0;
    private static int flagBs = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
    private static int flagBt = 0 >>> 142 | 0 << -142;
    private static int flagBu = Integer.reverse(-939524096);
    private static int flagBv = (0 >>> 134 | 0 << ~134 + 1) & ~0;
    private static int flagBw = Integer.reverse(0);
    private static int flagBx = (0 >>> 199 | 0 << ~199 + 1) & ~0;
    private static int flagBy = 0 >>> 173 | 0 << ~173 + 1;
    private static int flagBz = Integer.reverse(0);
    private static int flagCa = 0 >>> 64 | 0 << ~64 + 1;
    private static int flagCb = 0 >>> 24 | 0 << -24;
    private static int flagCc = (0 >>> 151 | 0 << ~151 + 1) & ~0;
    private static int flagCd = 0 >>> 60 | 0 << -60;
    private static int flagCe = (0 >>> 113 | 0 << ~113 + 1) & ~0;
    private static int flagCf = 0 >>> 94 | 0 << ~94 + 1;
    private static int flagCg = Integer.reverse(0);
    private static int flagCh = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    private static int flagCi = Integer.reverse(0);
    private static int flagCk = 67108864 >>> 58 | 67108864 << ~58 + 1;
    private static int flagCl = Integer.reverse(0);
    private static int flagCm = 0 >>> 174 | 0 << -174;
    private static int flagCn = 0 >>> 121 | 0 << ~121 + 1;
    private static int flagCo = 0 >>> 212 | 0 << ~212 + 1;
    private static int flagCp = 4194304 >>> 150 | 4194304 << ~150 + 1;
    private static int flagCq = Integer.reverse(0);
    private static int flagCr = Integer.reverse(Integer.MIN_VALUE);
    private static int flagCs = Integer.reverse(0);
    private static int flagCu = Integer.reverse(Integer.MIN_VALUE);
    private static int flagCv = Integer.reverse(0);
    private static int flagCw = 20 >>> 32 | 20 << -32;
    private static int flagCx = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
    private static int flagCy = 0 >>> 82 | 0 << -82;
    private static int flagCz = (536870912 >>> 93 | 536870912 << ~93 + 1) & ~0;
    private static int flagDa = (0 >>> 194 | 0 << ~194 + 1) & ~0;
    private static int flagDb = Integer.reverse(Integer.MIN_VALUE);
    private static int flagDc = 0 >>> 106 | 0 << ~106 + 1;
    private static int flagDe = (0 >>> 180 | 0 << ~180 + 1) & ~0;
    private static double ratioDf = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
    private static int flagDg = Integer.reverse(134217728);
    private static int flagDi = (570425344 >>> 153 | 570425344 << -153) & ~0;
    private static int flagDl = Integer.reverse(1207959552);
    private static int flagDm = -1 >>> 21 | -1 << ~21 + 1;
    private static int flagDo = 318767104 >>> 56 | 318767104 << ~56 + 1;
    private static int flagDp = Integer.reverse(-1);
    private static int flagDr = Integer.reverse(671088640);
    private static int flagDt = 2752512 >>> 145 | 2752512 << ~145 + 1;
    private static int flagDw = (11264 >>> 9 | 11264 << ~9 + 1) & ~0;
    private static int flagDz = Integer.reverse(-402653184);
    private static int flagEa = (-1 >>> 204 | -1 << ~204 + 1) & ~0;
    private static int flagEc = Integer.reverse(402653184);
    private static int flagEe = (400 >>> 132 | 400 << -132) & ~0;
    private static int flagEh = 212992 >>> 205 | 212992 << -205;
    private static int flagEi = (-1 >>> 56 | -1 << ~56 + 1) & ~0;
    private static int flagEk = Integer.reverse(-671088640);
    private static int flagEm = Integer.reverse(939524096);
    private static int flagEp = Integer.reverse(-1207959552);
    private static int flagEq = -1 >>> 109 | -1 << ~109 + 1;
    private static int flagEs = Integer.reverse(2013265920);
    private static int flagEv = (-268435455 >>> 124 | -268435455 << -124) & ~0;
    private static int flagEx = 4096 >>> 231 | 4096 << ~231 + 1;
    private static int flagEy = Integer.reverse(-1);
    private static int flagFa = (528 >>> 228 | 528 << -228) & ~0;
    private static int flagFd = Integer.reverse(1140850688);
    private static int flagFg = 1146880 >>> 79 | 1146880 << -79;
    private static int flagFh = (-1 >>> 149 | -1 << -149) & ~0;
    private static int bucketSizeFj = (150994944 >>> 246 | 150994944 << ~246 + 1) & ~0;
    private static int bucketSizeFk = 301989888 >>> 151 | 301989888 << ~151 + 1;
    private static String[] decodedCache = new String[bucketSizeFj];
    private static String[] decodedStrings = new String[bucketSizeFk];
    private static int flagD = (0 >>> 50 | 0 << -50) & ~0;
    private static long flagE = Long.reverse(-3342530028057021712L);
    private static long flagF = Long.reverse(8646911284551352320L);
    private static int flagG = Integer.reverse(Integer.MIN_VALUE);
    private static int flagH = -1 >>> 113 | -1 << -113;
    private static long flagI = Long.reverse(-6224833789574139152L);
    private static int flagJ = Integer.reverse(1073741824);
    private static long flagK = Long.reverse(-3342530028057021712L);
    private static long flagL = Long.reverse(8646911284551352320L);
    private static int flagM = (268435456 >>> 124 | 268435456 << -124) & ~0;
    private static int flagN = (536870912 >>> 125 | 536870912 << -125) & ~0;
    private static int flagO = 0 >>> 57 | 0 << ~57 + 1;
    private static int flagP = 8 >>> 227 | 8 << -227;
    private static int flagQ2 = Integer.reverse(Integer.MIN_VALUE);
    private static int flagR = Integer.reverse(0);
    private static int flagS = Integer.reverse(Integer.MIN_VALUE);
    private static int flagT = 0 >>> 105 | 0 << -105;
    private static int flagU = Integer.reverse(Integer.MIN_VALUE);
    private static int flagV = Integer.reverse(0);
    private static int stepW = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
    private static int flagX = Integer.reverse(-1073741824);
    private static long flagY = Long.reverse(-6224833789574139152L);
    private static int flagZ = 33554432 >>> 55 | 33554432 << ~55 + 1;
    private static long flagAb = Long.reverse(-6224833789574139152L);
    private static long flagAd = Long.reverse(-3342530028057021712L);
    private static long flagAe = Long.reverse(8646911284551352320L);
    private static long flagAg = Long.reverse(-6224833789574139152L);
    private static long flagAk = Long.reverse(-6224833789574139152L);
    private static long flagAn = Long.reverse(-3342530028057021712L);
    private static long flagAo = Long.reverse(8646911284551352320L);
    private static long flagAt = Long.reverse(-6224833789574139152L);
    private static long flagAx = Long.reverse(-6224833789574139152L);
    private static long flagAz = Long.reverse(-3342530028057021712L);
    private static long flagBa = Long.reverse(8646911284551352320L);
    private static long flagBe = Long.reverse(-6224833789574139152L);
    private static long flagBh = Long.reverse(-3342530028057021712L);
    private static long flagBi = Long.reverse(8646911284551352320L);
    private static long flagBl = Long.reverse(-6224833789574139152L);
    private static long flagBo = Long.reverse(-3342530028057021712L);
    private static long flagBp = Long.reverse(8646911284551352320L);
    private static int flagCj = Integer.reverse(Integer.MIN_VALUE);
    private static int flagDd = Integer.reverse(Integer.MIN_VALUE);
    private static long flagDh = Long.reverse(-6224833789574139152L);
    private static long flagDj = Long.reverse(-3342530028057021712L);
    private static long flagDk = Long.reverse(8646911284551352320L);
    private static long flagDn = Long.reverse(-6224833789574139152L);
    private static long flagDq = Long.reverse(-6224833789574139152L);
    private static long flagDs = Long.reverse(-6224833789574139152L);
    private static long flagDu = Long.reverse(-3342530028057021712L);
    private static long flagDv = Long.reverse(8646911284551352320L);
    private static long flagDx = Long.reverse(-3342530028057021712L);
    private static long flagDy = Long.reverse(8646911284551352320L);
    private static long flagEb = Long.reverse(-6224833789574139152L);
    private static long flagEd = Long.reverse(-6224833789574139152L);
    private static long flagEf = Long.reverse(-3342530028057021712L);
    private static long flagEg = Long.reverse(8646911284551352320L);
    private static long flagEj = Long.reverse(-6224833789574139152L);
    private static long flagEl = Long.reverse(-6224833789574139152L);
    private static long flagEn = Long.reverse(-3342530028057021712L);
    private static long flagEo = Long.reverse(8646911284551352320L);
    private static long flagEr = Long.reverse(-6224833789574139152L);
    private static long flagEt = Long.reverse(-3342530028057021712L);
    private static long flagEu = Long.reverse(8646911284551352320L);
    private static long flagEw = Long.reverse(-6224833789574139152L);
    private static long flagEz = Long.reverse(-6224833789574139152L);
    private static long flagFb = Long.reverse(-3342530028057021712L);
    private static long flagFc = Long.reverse(8646911284551352320L);
    private static long flagFe = Long.reverse(-3342530028057021712L);
    private static long maskFf = Long.reverse(8646911284551352320L);
    private static long flagFi = Long.reverse(-6224833789574139152L);
    private static long key;
    private static int flagCt = Integer.reverse(671088640);
    private long lastCheckTime;
    private byte stage;
    private byte messageIndex;
    private String details;
    private long lastOTime;
    private String status;
    private long resetTime;
    private ThreatState state = ThreatState.NONE;
    private Snapshot lastSnapshot;

    static {
        initDecoder();
    }

    public PlayerGuard() {
        label = initialLabelText(flagD, flagE ^ flagF);
        status = initialStatusText(flagG & flagH, flagI);
        details = initialDetailsText(flagJ, flagK ^ flagL);
        throttle = new Throttle();
    }

    public void recordHit() {
        fullCounter.incrementAndGet();
        phaseBuckets.incrementAndGet(stage);
        overflowCounter.incrementAndGet();
    }

    // Links the string call sites to the decryption method below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextRecord.decode("", (byte) 74, 68), PlayerGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCase.decode("", (byte) 74, 68) + name + TextChest.unpack("", (byte) 74, 70) + type.toString(), e);
        }
    }

    @Generated
    public String getLabel() {
        return this.label;
    }

    public void countRequest() {
        requestCounter.incrementAndGet();
    }

    public boolean isThrottled(long now) {
        if (!state.throttles && now - lastCheckTime > Threshold.THROTTLE_INTERVAL.value()) {
            ThreatState candidate = computeState();
            if (candidate != null && candidate.throttles) {
                state = candidate;
                lastCheckTime = now;
                return flagN != 0;
            } else {
                return flagO != 0;
            }
        } else {
            return flagM != 0;
        }
    }

    @Generated
    public String getStatus() {
        return this.status;
    }


    public void countRetry() {
        retryCounter.incrementAndGet();
    }

    @Generated
    public AtomicLong getByteTotal() {
        return this.byteTotal;
    }

    public void setState(ThreatState state) {
        this.state = state;
        long ts = System.currentTimeMillis();
        if (state.startsThrottle()) {
            lastCheckTime = ts;
        }

        if (state.startsBlock()) {
            lastOTime = ts;
        }
    }

    @Generated
    public AtomicInteger getPendingCounter() {
        return this.pendingCounter;
    }

    public boolean isBlocked(long now) {
        if (!state.blocks && now - lastOTime > Threshold.BLOCK_INTERVAL.value()) {
            ThreatState tmp = computeState();
            if (tmp != null && tmp.blocks) {
                state = tmp;
                lastOTime = now;
                return flagQ2 != 0;
            } else {
                return flagR != 0;
            }
        } else {
            return flagP != 0;
        }
    }

    @Generated
    public Throttle getThrottle() {
        return this.throttle;
    }

    public void recordFullHit() {
        totalCounter.incrementAndGet();
        bucketsA.incrementAndGet(stage);
        byteTotal.incrementAndGet();
    }

    public synchronized boolean resetIfDue() {
        if (stage >= flagBu) {
            stage = (byte) flagBv;
            throttle.reset();
            long total = totalCounter.getAndSet(flagBw);

            maxSeen.updateAndGet((old) -> {
                return total > old ? (int) total : old;
            });
            failCounter.set(flagBx);
            fullCounter.set(flagBy);
            hitCounter.set(flagBz);
            otherCounter.set(flagCa);
            pendingCounter.set(flagCb);
            kickCounter.set(flagCc);
            extraCounter.set(flagCd);
            requestCounter.set(flagCe);
            retryCounter.set(flagCf);
            bucketsA.set(stage, flagCg);
            phaseBuckets.set(stage, flagCh);
            lastBuckets.set(stage, flagCi);
            return flagCj != 0;
        } else {
            stage = (byte) (stage + flagCk);
            bucketsA.set(stage, flagCl);
            phaseBuckets.set(stage, flagCm);
            lastBuckets.set(stage, flagCn);
            return flagCo != 0;
        }
    }

    public synchronized void resetWithState(ThreatState state) {
        this.state = state;
        this.resetTime = System.currentTimeMillis();
        this.byteTotal.set(0L);
        this.overflowCounter.set(0L);
        this.resetCounter.set(0L);
    }

    public boolean isLegacyMode() {
        return otherCounter.get() > Threshold.HIT_LIMIT.value() ? (flagS & 1) != 0 : (flagT & 1) != 0;
    }

    public synchronized Snapshot captureSnapshot(AntiBotContext context) {
        StatsRecord stats = new StatsRecord();
        long total = byteTotal.get();
        int peak = maxSeen.getAndSet(flagAl);
        if (lastSnapshot != null && !lastSnapshot.isActive()) {
            total += lastSnapshot.getInterval();
            peak = Math.max(peak, lastSnapshot.getRetries());
        }

        lastSnapshot = new Snapshot(resetTime, System.currentTimeMillis(), total, peak, state);
        state = ThreatState.NONE;
        resetTime = 0L;
        AddressCache cache = context.getCaptchaContext();
        ErrorLogger.log(snapshotStatsText(flagAm, flagAn ^ flagAo) + MessageFormatter.formatStyled(stats, flagAp != 0), new Object[flagAq]);
        ErrorLogger.log(snapshotBytesText(retries & flagAs, flagAt) + NumberFormatter.formatLong(byteTotal.getAndSet(0L)), new Object[flagAu]);
        ErrorLogger.log(snapshotPeakText(flagAv & flagAw, flagAx) + NumberFormatter.formatLong(peak) + snapshotPeakSuffix(flagAy, flagAz ^ flagBa), new Object[flagBb]);
        ErrorLogger.log(snapshotOverflowText(flagBc & flagBd, flagBe) + NumberFormatter.formatLong(overflowCounter.getAndSet(0L)), new Object[flagBf]);
        ErrorLogger.log(snapshotResetText(flagBg, flagBh ^ flagBi) + NumberFormatter.formatLong(resetCounter.getAndSet(0L)), new Object[flagBj]);
        ErrorLogger.log(snapshotCacheText(flagBk, flagBl) + NumberFormatter.formatLong(cache.entryCount()), new Object[flagBm]);
        ErrorLogger.log(snapshotSelfText(flagBn, flagBo ^ flagBp) + this, new Object[flagBq]);
        return lastSnapshot;
    }

    public void recordLastHit() {
        hitCounter.incrementAndGet();
        lastBuckets.incrementAndGet(stage);
        resetCounter.incrementAndGet();
    }

    public void countOther() {
        otherCounter.incrementAndGet();
    }

    @Generated
    public ThreatState getState() {
        return this.state;
    }

    private static void initDecoder() {
        try {
            key = 1102723594998200715L;
            long keyValue = key ^ 0x88474857cf619902L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        decodedStrings[0] = TextPool.decipher("", (byte) 93, 67);
                        decodedStrings[1] = TextStore.unscramble("", (byte) 93, 66);
                        decodedStrings[2] = TextBank.decrypt("", (byte) 93, 69);
                        decodedStrings[3] = TextTable.decode("", (byte) 93, 68);
                        decodedStrings[4] = TextTable.unpack("", (byte) 93, 70);
                        decodedStrings[5] = TextVault.decode("", (byte) 93, 68);
                        decodedStrings[6] = TextRegistry.unpack("", (byte) 93, 70);
                        decodedStrings[7] = TextArchive.unpack("", (byte) 93, 70);
                        decodedStrings[8] = TextCatalog.unpack("", (byte) 93, 70);
                        decodedStrings[9] = TextLedger.decode("", (byte) 93, 68);
                        decodedStrings[10] = TextIndex.unmask("", (byte) 93, 65);
                        decodedStrings[11] = TextRegistry.decipher("", (byte) 93, 67);
                        decodedStrings[12] = TextSheet.unmask("", (byte) 93, 65);
                        decodedStrings[13] = TextBundle.decipher("", (byte) 93, 67);
                        decodedStrings[14] = TextCatalog.decipher("", (byte) 93, 67);
                        decodedStrings[15] = TextCrate.unmask("", (byte) 93, 65);
                        decodedStrings[16] = TextRecord.unscramble("", (byte) 93, 66);
                        decodedStrings[17] = TextBank.unmask("", (byte) 93, 65);
                        decodedStrings[18] = TextBox.unmask("", (byte) 93, 65);
                        decodedStrings[19] = TextSlot.decode("", (byte) 93, 68);
                        decodedStrings[20] = TextBox.unmask("", (byte) 93, 65);
                        decodedStrings[21] = TextShelf.unscramble("", (byte) 93, 66);
                        decodedStrings[22] = TextRecord.decrypt("", (byte) 93, 69);
                        decodedStrings[23] = TextCache.decrypt("", (byte) 93, 69);
                        decodedStrings[24] = TextStack.decipher("", (byte) 93, 67);
                        decodedStrings[25] = TextRegistry.unmask("", (byte) 93, 65);
                        decodedStrings[26] = TextStore.decode("", (byte) 93, 68);
                        decodedStrings[27] = TextDeck.decrypt("", (byte) 93, 69);
                        decodedStrings[28] = TextChest.decode("", (byte) 93, 68);
                        decodedStrings[29] = TextRack.unscramble("", (byte) 93, 66);
                        decodedStrings[30] = TextIndex.decode("", (byte) 93, 68);
                        decodedStrings[31] = TextBundle.unmask("", (byte) 93, 65);
                        decodedStrings[32] = TextChest.unscramble("", (byte) 93, 66);
                        decodedStrings[33] = TextRack.decode("", (byte) 93, 68);
                        decodedStrings[34] = TextCache.unmask("", (byte) 93, 65);
                        decodedStrings[35] = TextLedger.decipher("", (byte) 93, 67);
                        break;
                    case 1:
                        decodedStrings[0] = TextRegistry.unscramble("", (byte) 93, 66);
                        decodedStrings[1] = TextChest.unmask("", (byte) 93, 65);
                        decodedStrings[2] = TextRecord.decipher("", (byte) 93, 67);
                        decodedStrings[3] = TextBundle.decode("", (byte) 93, 68);
                        decodedStrings[4] = TextRecord.decrypt("", (byte) 93, 69);
                        decodedStrings[5] = TextArchive.unmask("", (byte) 93, 65);
                        decodedStrings[6] = TextBin.unpack("", (byte) 93, 70);
                        decodedStrings[7] = TextSheet.unmask("", (byte) 93, 65);
                        decodedStrings[8] = TextList.unmask("", (byte) 93, 65);
                        decodedStrings[9] = TextRecord.decipher("", (byte) 93, 67);
                        decodedStrings[10] = TextBin.unpack("", (byte) 93, 70);
                        decodedStrings[11] = TextLedger.unmask("", (byte) 93, 65);
                        decodedStrings[12] = TextArchive.decode("", (byte) 93, 68);
                        decodedStrings[13] = TextShelf.unscramble("", (byte) 93, 66);
                        decodedStrings[14] = TextVault.unmask("", (byte) 93, 65);
                        decodedStrings[15] = TextBox.decode("", (byte) 93, 68);
                        decodedStrings[16] = TextGroup.decrypt("", (byte) 93, 69);
                        decodedStrings[17] = TextDeck.unpack("", (byte) 93, 70);
                        decodedStrings[18] = TextArchive.unmask("", (byte) 93, 65);
                        decodedStrings[19] = TextLedger.decode("", (byte) 93, 68);
                        decodedStrings[20] = TextPool.unmask("", (byte) 93, 65);
                        decodedStrings[21] = TextChest.unmask("", (byte) 93, 65);
                        decodedStrings[22] = TextDeck.unmask("", (byte) 93, 65);
                        decodedStrings[23] = TextSet.unpack("", (byte) 93, 70);
                        decodedStrings[24] = TextMap.decrypt("", (byte) 93, 69);
                        decodedStrings[25] = TextGroup.unmask("", (byte) 93, 65);
                        decodedStrings[26] = TextShelf.unmask("", (byte) 93, 65);
                        decodedStrings[27] = TextVault.unscramble("", (byte) 93, 66);
                        decodedStrings[28] = TextVault.unmask("", (byte) 93, 65);
                        decodedStrings[29] = TextBox.decipher("", (byte) 93, 67);
                        decodedStrings[30] = TextLedger.decrypt("", (byte) 93, 69);
                        decodedStrings[31] = TextSheet.decipher("", (byte) 93, 67);
                        decodedStrings[32] = TextSheet.decipher("", (byte) 93, 67);
                        decodedStrings[33] = TextChest.decode("", (byte) 93, 68);
                        decodedStrings[34] = TextStore.unpack("", (byte) 93, 70);
                        decodedStrings[35] = TextLedger.unpack("", (byte) 93, 70);
                        break;
                    case 2:
                        decodedStrings[0] = TextBox.unscramble("", (byte) 93, 66);
                        break;
                    case 4:
                        decodedStrings[0] = TextGroup.decrypt("", (byte) 93, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public AtomicInteger getKickCounter() {
        return this.kickCounter;
    }

    @Generated
    public AtomicInteger getTotalCounter() {
        return this.totalCounter;
    }

    @Nullable
    public ThreatState computeState() {
        int fullExceeded = fullCounter.get() > Threshold.FULL_LIMIT.value() ? flagCp : flagCq;
        int hitExceeded = hitCounter.get() > Threshold.HIT_LIMIT.value() ? flagCr : flagCs;
        if (fullExceeded != 0 && hitExceeded != 0) {
            return ThreatState.FULL_AND_HIT;
        }
        if (fullExceeded != 0) {
            return ThreatState.FULL;
        }
        if (hitExceeded != 0) {
            return ThreatState.HIT;
        }
        if ((requestCounter.get() > flagCt ? flagCu : flagCv) != 0) {
            return ThreatState.REQUEST;
        }
        if ((retryCounter.get() > flagCw ? flagCx : flagCy) != 0) {
            return ThreatState.RETRY;
        }
        int pendingExceeded = pendingCounter.get() > Threshold.FULL_LIMIT.value() ? flagCz : flagDa;
        int kickExceeded = kickCounter.get() > Threshold.HIT_LIMIT.value() ? flagDb : flagDc;
        if (pendingExceeded != 0 && kickExceeded != 0) {
            return ThreatState.PENDING_AND_KICK;
        }
        if (pendingExceeded != 0) {
            return ThreatState.PENDING;
        }
        if (kickExceeded != 0) {
            return ThreatState.KICK;
        }
        long total = totalCounter.get();
        if ((total > Threshold.TOTAL_LIMIT.value() ? flagDd : flagDe) != 0) {
            double threshold = total * ratioDf;
            if (total - extraCounter.get() <= threshold) {
                return ThreatState.EXTRA;
            }
            return failCounter.get() > Threshold.FAIL_LIMIT.value()
                    ? ThreatState.FAIL
                    : ThreatState.TOTAL;
        }
        return null;
    }

    public void countExtra() {
        extraCounter.incrementAndGet();
    }

    public String nextMessage() {
        messageIndex += stepW;
        switch (messageIndex) {
            case 1:
            case 2:
                return firstMessageText(flagX, flagY);
            case 3:
            case 4:
                return secondMessageText(flagZ & flagAa, flagAb);
            case 5:
            case 6:
                return thirdMessageText(flagAc, flagAd ^ flagAe);
            case 7:
                return fourthMessageText(flagAf, flagAg);
            default:
                messageIndex = (byte) flagAh;
                return fallbackMessageText(flagAi & flagAj, flagAk);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = seed ^ 0x1eL ^ 0x88474857cf619902L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextBox.unpack("", (byte) 79, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    @Generated
    public String toString() {
        return byteTotalText(flagDg, flagDh) + getByteTotal() + overflowText(flagDi, flagDj ^ flagDk) + overflowCounter
                + resetText(flagDl & flagDm, flagDn) + resetCounter + maxSeenText(flagDo & flagDp, flagDq)
                + maxSeen + totalText(flagDr, flagDs) + getTotalCounter() + pendingText(flagDt, flagDu ^ flagDv)
                + getPendingCounter() + kickText(flagDw, flagDx ^ flagDy) + getKickCounter()
                + failText(flagDz & flagEa, flagEb) + failCounter + fullText(flagEc, flagEd) + fullCounter
                + hitText(flagEe, flagEf ^ flagEg) + hitCounter + otherText(flagEh & flagEi, flagEj) + otherCounter
                + extraText(flagEk, flagEl) + extraCounter + requestText(flagEm, flagEn ^ flagEo) + requestCounter
                + retryText(flagEp & flagEq, flagEr) + retryCounter + labelText(flagEs, flagEt ^ flagEu)
                + getLabel() + statusText(flagEv, flagEw) + getStatus() + detailsText(flagEx & flagEy, flagEz)
                + getDetails() + lastCheckText(flagFa, flagFb ^ flagFc) + lastCheckTime
                + lastOTimeText(flagFd, flagFe ^ maskFf) + lastOTime + closingText(flagFg & flagFh, flagFi);
    }

    public boolean isRecentSnapshot(long now, long maxAge) {
        return lastSnapshot != null && now - lastSnapshot.timestamp <= maxAge ? (flagU & 1) != 0 : (flagV & 1) != 0;
    }

    @Generated
    public Snapshot getLastSnapshot() {
        return this.lastSnapshot;
    }

    @Generated
    public long getResetTime() {
        return this.resetTime;
    }

    public synchronized boolean refreshSummaries() {
        int divisor = flagBr / Threshold.SUMMARY_DIVISOR.value();
        int due = stage % divisor == 0 ? flagBs : flagBt;
        if (due != 0) {
            label = ArrayFormat.format(ArrayFormat.copy(bucketsA));
            details = ArrayFormat.format(ArrayFormat.copy(lastBuckets));
            status = ArrayFormat.format(ArrayFormat.copy(phaseBuckets));
        }
        return (due & 1) != 0;
    }

    public void countPending() {
        pendingCounter.incrementAndGet();
    }

    @Generated
    public String getDetails() {
        return this.details;
    }

    public void countFail() {
        failCounter.incrementAndGet();
    }

    public void countKick() {
        kickCounter.incrementAndGet();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String snapshotStatsText(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerGuard.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String snapshotBytesText(int index, long seed) {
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

    private static String snapshotPeakText(int index, long seed) {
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

    private static String snapshotPeakSuffix(int index, long seed) {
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

    private static String snapshotOverflowText(int index, long seed) {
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

    private static String snapshotResetText(int index, long seed) {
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

    private static String snapshotCacheText(int index, long seed) {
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

    private static String snapshotSelfText(int index, long seed) {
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

    private static String initialLabelText(int index, long seed) {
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

    private static String initialStatusText(int index, long seed) {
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

    private static String initialDetailsText(int index, long seed) {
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

    private static String firstMessageText(int index, long seed) {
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

    private static String secondMessageText(int index, long seed) {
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

    private static String thirdMessageText(int index, long seed) {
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

    private static String fourthMessageText(int index, long seed) {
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

    private static String fallbackMessageText(int index, long seed) {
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

    private static String byteTotalText(int index, long seed) {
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

    private static String overflowText(int index, long seed) {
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

    private static String resetText(int index, long seed) {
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

    private static String maxSeenText(int index, long seed) {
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

    private static String totalText(int index, long seed) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String pendingText(int index, long seed) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String kickText(int index, long seed) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String failText(int index, long seed) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fullText(int index, long seed) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String hitText(int index, long seed) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String otherText(int index, long seed) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String extraText(int index, long seed) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String requestText(int index, long seed) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String retryText(int index, long seed) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String labelText(int index, long seed) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String statusText(int index, long seed) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String detailsText(int index, long seed) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lastCheckText(int index, long seed) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lastOTimeText(int index, long seed) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingText(int index, long seed) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and the bootstrap handle, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

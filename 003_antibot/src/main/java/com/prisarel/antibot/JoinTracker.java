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

public class JoinTracker {

    private final AtomicLong longCounterA = new AtomicLong();
    private final AtomicLong longCounterB = new AtomicLong();
    private final AtomicLong longCounterC = new AtomicLong();
    private final AtomicInteger counterH = new AtomicInteger(); // counterMax

    private static int arraySizeA = Integer.reverse(671088640);
    private final AtomicIntegerArray counterArrayA = new AtomicIntegerArray(arraySizeA);

    private static int arraySizeB = Integer.reverse(671088640);
    private final AtomicIntegerArray counterArrayB = new AtomicIntegerArray(arraySizeB);

    private static int arraySizeC = Integer.reverse(671088640);
    private final AtomicIntegerArray counterArrayC = new AtomicIntegerArray(arraySizeC);

    private final AtomicInteger totalCounter = new AtomicInteger();
    private final AtomicInteger counterJ = new AtomicInteger();
    private final AtomicInteger counterK = new AtomicInteger();
    private final AtomicInteger counterL = new AtomicInteger();
    private final AtomicInteger counterM = new AtomicInteger();
    private final AtomicInteger counterN = new AtomicInteger();
    private final AtomicInteger counterO = new AtomicInteger();
    private final AtomicInteger counterP = new AtomicInteger();
    private final AtomicInteger counterQ = new AtomicInteger();
    private final AtomicInteger counterR = new AtomicInteger();

    private static int keyPartD = Integer.reverse(0);
    private static int maskE = -1 >>> 137 | -1 << -137;
    private String textA = decryptSite5(keyPartD & maskE, stringSeedF);

    private static int flagG = 4194304 >>> 246 | 4194304 << ~246 + 1;
    private static long longKeyH2 = Long.reverse(7847198128195659164L);
    private static long longKeyI2 = Long.reverse(-8502796096475496448L);
    private String textB = decryptSite6(flagG, longKeyH2 ^ longKeyI2);

    private static int keyJ2 = 32768 >>> 14 | 32768 << -14;
    private static long longKeyK2 = Long.reverse(-1808519472886684260L);
    private String textC = decryptSite7(keyJ2, longKeyK2);

    private static long stringSeedF = Long.reverse(-1808519472886684260L);

    private final TrafficCounter traffic = new TrafficCounter();

    private BotProfile profile = BotProfile.NONE;

    private long startMillis;
    private byte stateByte;
    private byte stepByte;
    private long lastDownloadTime;
    private long lastUploadTime;
    private StringVault2 lastSnapshot;

    private static int flagL2 = Integer.reverse(Integer.MIN_VALUE);
    private static int flagM2 = (256 >>> 40 | 256 << ~40 + 1) & ~0;
    private static int flagN = Integer.reverse(0);
    private static int flagO = Integer.reverse(Integer.MIN_VALUE);
    private static int flagP2 = (268435456 >>> 124 | 268435456 << -124) & ~0;
    private static int flagQ = (0 >>> 132 | 0 << ~132 + 1) & ~0;

    private static int flagR = Integer.reverse(Integer.MIN_VALUE);
    private static int flagS = Integer.reverse(0);

    private static int sharedFlagT = 512 >>> 201 | 512 << -201;
    private static int flagU = Integer.reverse(0);

    private static int flagV = Integer.reverse(Integer.MIN_VALUE);
    private static int flagW = (12582912 >>> 246 | 12582912 << ~246 + 1) & ~0;
    private static long longKeyX = Long.reverse(-1808519472886684260L);

    private static int keyAa = Integer.reverse(-1610612736);
    private static long longKeyAc = Long.reverse(-1808519472886684260L);

    public String nextText() {
        stateByte += flagV;
        switch (stateByte) {
            case 1:
            case 2:
                return decryptSite0(flagW, longKeyX);
            case 3:
            case 4:
                return decryptSite1(limitY, longKeyZ);
            case 5:
            case 6:
                return decryptSite2(keyAa & keyAb, longKeyAc);
            case 7:
                return decryptSite3(keyAd, longKeyAe ^ longKeyAf);
            default:
                stateByte = (byte) stateAg;
                return decryptSite4(keyAh, longKeyAi ^ longKeyAj);
        }
    } // nextText

    private static int limitY = (1048576 >>> 114 | 1048576 << -114) & ~0;
    private static long longKeyZ = Long.reverse(-1808519472886684260L);

    public void setProfile(BotProfile newProfile) {
        profile = newProfile;
        long now = System.currentTimeMillis();
        if (newProfile.tracksDownload()) {
            lastDownloadTime = now;
        }
        if (newProfile.tracksUpload()) {
            lastUploadTime = now;
        }
    } // setProfile

    public synchronized boolean refreshTexts() {
        boolean ret = false;
        int countTimes = keyBp / AntiBotConfig.REFRESH_STEPS.asInt();
        int flag = stepByte % countTimes == 0 ? flagBq : flagBr;
        if (flag != 0) {
            textA = StringDecoder24.format(StringDecoder24.sum(counterArrayA));
            textC = StringDecoder24.format(StringDecoder24.sum(counterArrayC));
            textB = StringDecoder24.format(StringDecoder24.sum(counterArrayB));
            ret = (flag & 1) != 0;
        }
        return ret;
    } // refreshTexts

    private static int flagAo = (0 >>> 225 | 0 << ~225 + 1) & ~0;
    private static int countAp = 0 >>> 16 | 0 << ~16 + 1;
    private static long longKeyAn = Long.reverse(-1808519472886684260L);

    public boolean isFlagged() {
        boolean ret = counterO.get() > AntiBotConfig.SECONDARY_LIMIT.asInt() ? (flagR & 1) != 0 : (flagS & 1) != 0;
        return ret;
    } // isFlagged

    @Nullable
    public BotProfile resolveProfile() {
        BotProfile profile = null;
        int flagA = counterM.get() > AntiBotConfig.PRIMARY_LIMIT.asInt() ? flagCn : flagCo;
        int flagB = counterN.get() > AntiBotConfig.SECONDARY_LIMIT.asInt() ? keyCp : flagCq;
        if (flagA != 0 && flagB != 0) {
            profile = BotProfile.M_AND_N;
        } else if (flagA != 0) {
            profile = BotProfile.M_ONLY;
        } else if (flagB != 0) {
            profile = BotProfile.N_ONLY;
        } else {
            int flagC = counterQ.get() > flagCr ? flagCs : flagCt;
            if (flagC != 0) {
                profile = BotProfile.Q_LIMIT;
            } else {
                int flagD = counterR.get() > keyCu ? keyCv : flagCw;
                if (flagD != 0) {
                    profile = BotProfile.R_LIMIT;
                } else {
                    flagA = counterJ.get() > AntiBotConfig.PRIMARY_LIMIT.asInt() ? flagCx : flagCy;
                    flagB = counterK.get() > AntiBotConfig.SECONDARY_LIMIT.asInt() ? thresholdA : flagDa;
                    if (flagA != 0 && flagB != 0) {
                        profile = BotProfile.J_AND_K;
                    } else if (flagA != 0) {
                        profile = BotProfile.J_ONLY;
                    } else if (flagB != 0) {
                        profile = BotProfile.K_ONLY;
                    } else {
                        long count = totalCounter.get();
                        int flagTotal = count > AntiBotConfig.TOTAL_LIMIT.asInt() ? flagDb : flagDc;
                        if (flagTotal != 0) {
                            double ratio = ratioDd * count;
                            if (count - counterP.get() <= ratio) {
                                profile = BotProfile.P_RATIO;
                            } else {
                                profile = counterL.get() > AntiBotConfig.THIRD_LIMIT.asInt() ? BotProfile.L_LIMIT
                                        : BotProfile.TOTAL_LIMIT;
                            }
                        }
                    }
                }
            }
        }
        return profile;
    }

    private static int flagCn = (65536 >>> 208 | 65536 << ~208 + 1) & ~0;
    private static int flagCo = (0 >>> 28 | 0 << -28) & ~0;
    private static int keyCp = Integer.reverse(Integer.MIN_VALUE);
    private static int flagCq = 0 >>> 243 | 0 << -243;
    private static int flagCr = 1342177280 >>> 218 | 1342177280 << -218;
    private static int flagCs = (128 >>> 231 | 128 << -231) & ~0;
    private static int flagCt = Integer.reverse(0);
    private static int keyCu = 10 >>> 127 | 10 << -127;
    private static int keyCv = Integer.reverse(Integer.MIN_VALUE);
    private static int flagCw = 0 >>> 81 | 0 << ~81 + 1;
    private static int flagCx = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
    private static int flagCy = (0 >>> 96 | 0 << -96) & ~0;
    private static int thresholdA = Integer.reverse(Integer.MIN_VALUE);
    private static int flagDa = Integer.reverse(0);
    private static int flagDb = 4096 >>> 12 | 4096 << -12;
    private static int flagDc = 0 >>> 249 | 0 << -249;

    private static double ratioDd = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));

    private static int flagBs = (1610612738 >>> 157 | 1610612738 << -157) & ~0;
    private static int flagBt = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    private static int keyBu = (0 >>> 99 | 0 << -99) & ~0;
    private static int resetValueBv = 0 >>> 191 | 0 << ~191 + 1;
    private static int flagBw = Integer.reverse(0);
    private static int keyBx = Integer.reverse(0);
    private static int keyBy = (0 >>> 82 | 0 << -82) & ~0;
    private static int keyBz = (0 >>> 41 | 0 << ~41 + 1) & ~0;
    private static int keyCa = (0 >>> 129 | 0 << ~129 + 1) & ~0;
    private static int keyCb = Integer.reverse(0);
    private static int clearMask = Integer.reverse(0);
    private static int keyCd = Integer.reverse(0);
    private static int indexCe = 0 >>> 15 | 0 << -15;
    private static int keyCf = Integer.reverse(0);
    private static int keyCg = Integer.reverse(0);
    private static int flagCh = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;

    /**
     * Advances the sampling slot.
     *
     * @return true when the slot index wrapped around and the counters were reset
     */
    public synchronized boolean tickWindow() {
        boolean ret = false;
        if (stepByte >= flagBs) {
            stepByte = (byte) flagBt;
            traffic.reset();
            long count = totalCounter.getAndSet(keyBu);
            counterH.updateAndGet(curr -> count > curr ? (int) count : curr);
            counterL.set(resetValueBv);
            counterM.set(flagBw);
            counterN.set(keyBx);
            counterO.set(keyBy);
            counterJ.set(keyBz);
            counterK.set(keyCa);
            counterP.set(keyCb);
            counterQ.set(clearMask);
            counterR.set(keyCd);
            counterArrayA.set(stepByte, indexCe);
            counterArrayB.set(stepByte, keyCf);
            counterArrayC.set(stepByte, keyCg);
            ret = flagCh != 0;
        } else {
            stepByte += keyCi;
            counterArrayA.set(stepByte, maskCj);
            counterArrayB.set(stepByte, slotResetValue);
            counterArrayC.set(stepByte, keyCl);
            ret = flagCm != 0;
        }
        return ret;
    } // tickWindow

    private static int keyCi = (128 >>> 39 | 128 << -39) & ~0;
    private static int maskCj = Integer.reverse(0);
    private static int slotResetValue = Integer.reverse(0);
    private static int keyCl = Integer.reverse(0);

    public void countI() {
        totalCounter.incrementAndGet();
        counterArrayA.incrementAndGet(stepByte);
        longCounterA.incrementAndGet();
    } // countI

    public void countJ() {
        counterJ.incrementAndGet();
    } // countJ

    public void countK() {
        counterK.incrementAndGet();
    } // countK

    public void countL() {
        counterL.incrementAndGet();
    } // countL

    private static int flagCm = Integer.reverse(0);

    public void countM() {
        counterM.incrementAndGet();
        counterArrayB.incrementAndGet(stepByte);
        longCounterB.incrementAndGet();
    } // countM

    public void countN() {
        counterN.incrementAndGet();
        counterArrayC.incrementAndGet(stepByte);
        longCounterC.incrementAndGet();
    } // countN

    public void countO() {
        counterO.incrementAndGet();
    } // countO

    public void countP() {
        counterP.incrementAndGet();
    } // countP

    public void countQ() {
        counterQ.incrementAndGet();
    } // countQ

    public void countR() {
        counterR.incrementAndGet();
    } // countR

    @Generated
    public TrafficCounter getTraffic() {
        return traffic;
    }

    @Generated
    public BotProfile getProfile() {
        return profile;
    }

    @Generated
    public StringVault2 getLastSnapshot() {
        return lastSnapshot;
    }

    @Generated
    public long getStartMillis() {
        return startMillis;
    }

    @Generated
    public AtomicLong getLongCounterA() {
        return longCounterA;
    }

    @Generated
    public AtomicInteger getCounterI() {
        return totalCounter;
    }

    @Generated
    public AtomicInteger getCounterJ() {
        return counterJ;
    }

    @Generated
    public AtomicInteger getCounterK() {
        return counterK;
    }

    @Generated
    public String getTextA() {
        return textA;
    }

    @Generated
    public String getTextB() {
        return textB;
    }

    @Generated
    public String getTextC() {
        return textC;
    }

    public boolean checkUpload(long now) {
        boolean ret = false;
        if (!profile.upload && now - lastUploadTime > AntiBotConfig.UPLOAD_INTERVAL.asInt()) {
            BotProfile newProfile = resolveProfile();
            if (newProfile != null && newProfile.upload) {
                profile = newProfile;
                lastUploadTime = now;
                ret = flagP2 != 0;
            } else {
                ret = flagQ != 0;
            }
        } else {
            ret = flagO != 0;
        }
        return ret;
    } // checkUpload

    public boolean checkDownload(long now) {
        boolean ret = false;
        if (!profile.download && now - lastDownloadTime > AntiBotConfig.DOWNLOAD_INTERVAL.asInt()) {
            BotProfile newProfile = resolveProfile();
            if (newProfile != null && newProfile.download) {
                profile = newProfile;
                lastDownloadTime = now;
                ret = flagM2 != 0;
            } else {
                ret = flagN != 0;
            }
        } else {
            ret = flagL2 != 0;
        }
        return ret;
    } // checkDownload

    public boolean isRecent(long now, long range) {
        boolean ret = false;
        if (lastSnapshot == null || now - lastSnapshot.endMillis > range) {
            ret = (flagU & 1) != 0;
        } else {
            ret = (sharedFlagT & 1) != 0;
        }
        return ret;
    } // isRecent

    public synchronized void resetWithProfile(BotProfile profile) {
        this.profile = profile;
        startMillis = System.currentTimeMillis();
        longCounterA.set(0);
        longCounterB.set(0);
        longCounterC.set(0);
    } // resetWithProfile

    private static int maskAl = (1024 >>> 7 | 1024 << ~7 + 1) & ~0;
    private static int maskAm = (-1 >>> 196 | -1 << ~196 + 1) & ~0;
    private static int keyAk = Integer.reverse(0);
    private static int maskAq = (37748736 >>> 182 | 37748736 << -182) & ~0;
    private static long longKeyAr = Long.reverse(7847198128195659164L);
    private static long longKeyAs = Long.reverse(-8502796096475496448L);
    private static int countAt = Integer.reverse(0);
    private static int keyAu = Integer.reverse(1342177280);
    private static int maskAv = Integer.reverse(-1);
    private static long longKeyAw2 = Long.reverse(-1808519472886684260L);
    private static int keyAx2 = 369098752 >>> 185 | 369098752 << -185;
    private static long longKeyAy = Long.reverse(7847198128195659164L);
    private static long longKeyAz = Long.reverse(-8502796096475496448L);
    private static int keyBa = (0 >>> 120 | 0 << -120) & ~0;
    private static long longKeyB = Long.reverse(7847198128195659164L);
    private static long longKeyBd = Long.reverse(-8502796096475496448L);
    private static int countBe = Integer.reverse(0);
    private static int keyBf = Integer.reverse(-1342177280);
    private static long longKeyBg = Long.reverse(-1808519472886684260L);
    private static int keyBh = 0 >>> 27 | 0 << -27;
    private static int keyBi = Integer.reverse(1879048192);
    private static long longKeyBj = Long.reverse(-1808519472886684260L);
    private static int zeroMaskB = (0 >>> 95 | 0 << -95) & ~0;
    private static int keyBl = 960 >>> 70 | 960 << ~70 + 1;

    public synchronized StringVault2 createSnapshot(AntiBotContext antiBotContext) {
        DurationFormatter fmt = new DurationFormatter();
        long aTotal = longCounterA.get();
        int countMax = counterH.getAndSet(keyAk);
        if (lastSnapshot != null && !lastSnapshot.isClosed()) {
            aTotal += lastSnapshot.getTotal();
            countMax = Math.max(countMax, lastSnapshot.getPeak());
        }
        lastSnapshot = new StringVault2(startMillis, System.currentTimeMillis(), aTotal, countMax, profile);

        profile = BotProfile.NONE;
        startMillis = 0;

        var sessionRegistry = antiBotContext.getSessionRegistry();

        Logger2.log(decryptSite28(maskAl & maskAm, longKeyAn) + SizeFormatter.formatFull(fmt, flagAo != 0), new Object[countAp]);
        Logger2.log(decryptSite29(maskAq, longKeyAr ^ longKeyAs) + TextFormatter.formatLong(longCounterA.getAndSet(0)), new Object[countAt]);
        Logger2.log(decryptSite30(keyAu & maskAv, longKeyAw2) + TextFormatter.formatLong(countMax) + decryptSite31(keyAx2, longKeyAy ^ longKeyAz), new Object[keyBa]);
        Logger2.log(decryptSite32(bitMaskBb, longKeyB ^ longKeyBd) + TextFormatter.formatLong(longCounterB.getAndSet(0)), new Object[countBe]);
        Logger2.log(decryptSite33(keyBf, longKeyBg) + TextFormatter.formatLong(longCounterC.getAndSet(0)), new Object[keyBh]);
        Logger2.log(decryptSite34(keyBi, longKeyBj) + TextFormatter.formatLong(sessionRegistry.sessionCount()), new Object[zeroMaskB]);
        Logger2.log(decryptSite35(keyBl, longKeyBm ^ longKeyBn) + this, new Object[keyBo]);

        return lastSnapshot;
    } // createSnapshot

    private static int bitMaskBb = 192 >>> 228 | 192 << -228;

    @Override
    @Generated
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(decryptSite8(keyDe & keyDf, timeSeedA))
                .append(getLongCounterA())
                .append(decryptSite9(keyDh, longKeyH))
                .append(longCounterB)
                .append(decryptSite10(keyDj, longKeyF ^ longKeyI))
                .append(longCounterC)
                .append(decryptSite11(keyDm, longKeyN ^ longKeyDo))
                .append(counterH) // counterMax
                .append(decryptSite12(keyDp, longKeyDq))
                .append(getCounterI())
                .append(decryptSite13(keyDr, longKeyD ^ longKeyDt))
                .append(getCounterJ())
                .append(decryptSite14(keyDu & maskDv, longKeyDw))
                .append(getCounterK())
                .append(decryptSite15(maskDx, longKeyY))
                .append(counterL)
                .append(decryptSite16(keyDz, longKeyEa ^ longKeyG))
                .append(counterM)
                .append(decryptSite17(keyEc, longKeyEd ^ longKeyEe))
                .append(counterN)
                .append(decryptSite18(cipherMaskA & keyEg, longKeyEh))
                .append(counterO)
                .append(decryptSite19(modeFlag, longKeyJ ^ longKeyEk))
                .append(counterP)
                .append(decryptSite20(maskEl, longKeyEm))
                .append(counterQ)
                .append(decryptSite21(keyEn, longKeyEo ^ longKeyEp))
                .append(counterR)
                .append(decryptSite22(keyEq & maskEr, longKeyEs))
                .append(getTextA())
                .append(decryptSite23(keyEt, longKeyEu))
                .append(getTextB())
                .append(decryptSite24(decoderSeedA, longKeyC ^ longKeyE))
                .append(getTextC())
                .append(decryptSite25(maskEy, longKeyEz))
                .append(lastDownloadTime)
                .append(decryptSite26(keyFa, longKeyFb ^ longKeyFc))
                .append(lastUploadTime)
                .append(decryptSite27(keyFd, longKeyFe ^ longKeyFf));
        return sb.toString();
    } // toString

    private static int keyDe = Integer.reverse(134217728);
    private static int keyDf = -1 >>> 63 | -1 << ~63 + 1;
    private static long timeSeedA = Long.reverse(-1808519472886684260L);
    private static int keyDh = Integer.reverse(-2013265920);
    private static long longKeyH = Long.reverse(-1808519472886684260L);
    private static int keyDj = (603979776 >>> 249 | 603979776 << ~249 + 1) & ~0;
    private static long longKeyF = Long.reverse(7847198128195659164L);
    private static long longKeyI = Long.reverse(-8502796096475496448L);
    private static int keyDm = Integer.reverse(-939524096);
    private static long longKeyN = Long.reverse(7847198128195659164L);
    private static long longKeyDo = Long.reverse(-8502796096475496448L);
    private static int keyDp = Integer.reverse(671088640);
    private static long longKeyDq = Long.reverse(-1808519472886684260L);
    private static int keyDr = Integer.reverse(-1476395008);
    private static long longKeyD = Long.reverse(7847198128195659164L);
    private static long longKeyDt = Long.reverse(-8502796096475496448L);

    private static int keyDu = (720896 >>> 239 | 720896 << -239) & ~0;
    private static int maskDv = Integer.reverse(-1);
    private static long longKeyDw = Long.reverse(-1808519472886684260L);
    private static int maskDx = Integer.reverse(-402653184);
    private static long longKeyY = Long.reverse(-1808519472886684260L);
    private static int keyDz = Integer.reverse(402653184);
    private static long longKeyEa = Long.reverse(7847198128195659164L);
    private static long longKeyG = Long.reverse(-8502796096475496448L);
    private static int keyEc = -939524096 >>> 123 | -939524096 << ~123 + 1;
    private static long longKeyEd = Long.reverse(7847198128195659164L);
    private static long longKeyEe = Long.reverse(-8502796096475496448L);

    private static int cipherMaskA = (-805306368 >>> 155 | -805306368 << ~155 + 1) & ~0;
    private static int keyEg = Integer.reverse(-1);
    private static long longKeyEh = Long.reverse(-1808519472886684260L);
    private static int modeFlag = 1769472 >>> 112 | 1769472 << ~112 + 1;
    private static long longKeyJ = Long.reverse(7847198128195659164L);
    private static long longKeyEk = Long.reverse(-8502796096475496448L);
    private static int maskEl = Integer.reverse(939524096);
    private static long longKeyEm = Long.reverse(-1808519472886684260L);
    private static int keyEn = 1073741831 >>> 158 | 1073741831 << -158;
    private static long longKeyEo = Long.reverse(7847198128195659164L);
    private static long longKeyEp = Long.reverse(-8502796096475496448L);

    private static int keyEq = Integer.reverse(2013265920);
    private static int maskEr = -1 >>> 61 | -1 << -61;
    private static long longKeyEs = Long.reverse(-1808519472886684260L);
    private static int keyEt = 1984 >>> 166 | 1984 << ~166 + 1;
    private static long longKeyEu = Long.reverse(-1808519472886684260L);
    private static int decoderSeedA = Integer.reverse(67108864);
    private static long longKeyC = Long.reverse(7847198128195659164L);
    private static long longKeyE = Long.reverse(-8502796096475496448L);
    private static int maskEy = (135168 >>> 140 | 135168 << -140) & ~0;
    private static long longKeyEz = Long.reverse(-1808519472886684260L);

    private static int keyFa = Integer.reverse(1140850688);

    private static long longKeyFb = Long.reverse(7847198128195659164L);
    private static long longKeyFc = Long.reverse(-8502796096475496448L);
    private static int keyFd = 4587520 >>> 17 | 4587520 << ~17 + 1;
    private static long longKeyFe = Long.reverse(7847198128195659164L);
    private static long longKeyFf = Long.reverse(-8502796096475496448L);

    private static long cipherSeedLong = 0;

    private static long longKeyBm = Long.reverse(7847198128195659164L);
    private static long longKeyBn = Long.reverse(-8502796096475496448L);
    private static int keyBo = Integer.reverse(0);
    private static int keyBp = Integer.reverse(671088640);
    private static int flagBq = Integer.reverse(Integer.MIN_VALUE);
    private static int flagBr = Integer.reverse(0);
    private static int keyAb = (-1 >>> 180 | -1 << ~180 + 1) & ~0;
    private static int keyAd = Integer.reverse(1610612736);
    private static long longKeyAe = Long.reverse(7847198128195659164L);
    private static long longKeyAf = Long.reverse(-8502796096475496448L);
    private static int stateAg = 0 >>> 199 | 0 << ~199 + 1;
    private static int keyAh = Integer.reverse(-536870912);
    private static long longKeyAi = Long.reverse(7847198128195659164L);
    private static long longKeyAj = Long.reverse(-8502796096475496448L);

    private static String[] encodedStrings;
    private static String[] decodedStrings;

    private static int sizeFg = (1207959552 >>> 153 | 1207959552 << -153) & ~0;
    private static int sizeFh = Integer.reverse(603979776);

    static {
        decodedStrings = new String[sizeFg];
        encodedStrings = new String[sizeFh];

        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            cipherSeedLong = 4154127041838147382L;
            long cipherKey = cipherSeedLong ^ 0xdaf2606387726ed0L;
            int index = 0;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int ref = 1; index < ref; index++) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = StringDecoderAlder.unmask("", (byte) 85, 66);
                        encodedStrings[1] = StringDecoderBirch.restore("", (byte) 85, 69);
                        encodedStrings[2] = StringDecoderAlder.unscramble("", (byte) 85, 67);
                        encodedStrings[3] = StringDecoderCedar.reveal("", (byte) 85, 68);
                        encodedStrings[4] = StringDecoderDogwood.reveal("", (byte) 85, 68);
                        encodedStrings[5] = StringDecoderElm.unwrap("", (byte) 85, 70);
                        encodedStrings[6] = StringDecoderFir.unscramble("", (byte) 85, 67);
                        encodedStrings[7] = StringDecoderHazel.unwrap("", (byte) 85, 70);
                        encodedStrings[8] = StringDecoderHolly.reveal("", (byte) 85, 68);
                        encodedStrings[9] = StringDecoderB3.unscramble("", (byte) 85, 67);
                        encodedStrings[10] = StringDecoderBirch.reveal("", (byte) 85, 68);
                        encodedStrings[11] = StringDecoderB3.unwrap("", (byte) 85, 70);
                        encodedStrings[12] = CommandStrings.decode("", (byte) 85, 65);
                        encodedStrings[13] = StringDecoderJuniper.unscramble("", (byte) 85, 67);
                        encodedStrings[14] = StringDecoderLarch.unwrap("", (byte) 85, 70);
                        encodedStrings[15] = StringDecoderLinden.decode("", (byte) 85, 65);
                        encodedStrings[16] = StringDecoderMaple.restore("", (byte) 85, 69);
                        encodedStrings[17] = StringDecoderOak.decode("", (byte) 85, 65);
                        encodedStrings[18] = StringDecoderPine.decode("", (byte) 85, 65);
                        encodedStrings[19] = StringDecoderJuniper.decode("", (byte) 85, 65);
                        encodedStrings[20] = StringDecoderBirch.restore("", (byte) 85, 69);
                        encodedStrings[21] = StringDecoderPoplar.restore("", (byte) 85, 69);
                        encodedStrings[22] = StringDecoderRowan.decode("", (byte) 85, 65);
                        encodedStrings[23] = StringDecoderOak.unmask("", (byte) 85, 66);
                        encodedStrings[24] = StringDecoderSpruce.reveal("", (byte) 85, 68);
                        encodedStrings[25] = StringDecoderSycamore.unscramble("", (byte) 85, 67);
                        encodedStrings[26] = StringDecoderSpruce.restore("", (byte) 85, 69);
                        encodedStrings[27] = StringDecoderCedar.restore("", (byte) 85, 69);
                        encodedStrings[28] = StringDecoderC3.unmask("", (byte) 85, 66);
                        encodedStrings[29] = StringDecoderElm.reveal("", (byte) 85, 68);
                        encodedStrings[30] = StringDecoderSycamore.reveal("", (byte) 85, 68);
                        encodedStrings[31] = StringDecoderTamarack.restore("", (byte) 85, 69);
                        encodedStrings[32] = StringDecoderDogwood.reveal("", (byte) 85, 68);
                        encodedStrings[33] = StringDecoderLinden.unscramble("", (byte) 85, 67);
                        encodedStrings[34] = StringDecoderB3.unmask("", (byte) 85, 66);
                        encodedStrings[35] = StringDecoderB3.restore("", (byte) 85, 69);
                        break;
                    }

                    case 1: {
                        encodedStrings[0] = StringDecoderSpruce.restore("", (byte) 85, 69);
                        encodedStrings[1] = StringDecoderJuniper.unmask("", (byte) 85, 66);
                        encodedStrings[2] = StringDecoderLinden.unwrap("", (byte) 85, 70);
                        encodedStrings[3] = StringDecoderPoplar.decode("", (byte) 85, 65);
                        encodedStrings[4] = StringDecoderC3.decode("", (byte) 85, 65);
                        encodedStrings[5] = StringDecoderWalnut.unscramble("", (byte) 85, 67);
                        encodedStrings[6] = StringDecoderDogwood.unscramble("", (byte) 85, 67);
                        encodedStrings[7] = StringDecoderC3.unmask("", (byte) 85, 66);
                        encodedStrings[8] = StringDecoderWillow.reveal("", (byte) 85, 68);
                        encodedStrings[9] = StringDecoderOak.unmask("", (byte) 85, 66);
                        encodedStrings[10] = StringDecoderLinden.unmask("", (byte) 85, 66);
                        encodedStrings[11] = StringDecoderWalnut.restore("", (byte) 85, 69);
                        encodedStrings[12] = StringDecoderHazel.unwrap("", (byte) 85, 70);
                        encodedStrings[13] = StringDecoderBirch.restore("", (byte) 85, 69);
                        encodedStrings[14] = StringDecoderB4.unscramble("", (byte) 85, 67);
                        encodedStrings[15] = StringDecoderCedar.unmask("", (byte) 85, 66);
                        encodedStrings[16] = StringDecoderYew.unscramble("", (byte) 85, 67);
                        encodedStrings[17] = StringDecoderSpruce.unmask("", (byte) 85, 66);
                        encodedStrings[18] = StringDecoderAlder.decode("", (byte) 85, 65);
                        encodedStrings[19] = StringDecoderCedar.unmask("", (byte) 85, 66);
                        encodedStrings[20] = StringDecoderAspen.unmask("", (byte) 85, 66);
                        encodedStrings[21] = StringDecoderLarch.decode("", (byte) 85, 65);
                        encodedStrings[22] = StringDecoderHazel.unmask("", (byte) 85, 66);
                        encodedStrings[23] = StringDecoderSpruce.restore("", (byte) 85, 69);
                        encodedStrings[24] = StringDecoderBeech.reveal("", (byte) 85, 68);
                        encodedStrings[25] = StringDecoderDogwood.unmask("", (byte) 85, 66);
                        encodedStrings[26] = StringDecoderB4.restore("", (byte) 85, 69);
                        encodedStrings[27] = StringDecoderOak.decode("", (byte) 85, 65);
                        encodedStrings[28] = StringDecoderFir.unmask("", (byte) 85, 66);
                        encodedStrings[29] = StringDecoderSpruce.unscramble("", (byte) 85, 67);
                        encodedStrings[30] = StringDecoderAlder.unmask("", (byte) 85, 66);
                        encodedStrings[31] = StringDecoderAspen.unscramble("", (byte) 85, 67);
                        encodedStrings[32] = StringDecoderLarch.unmask("", (byte) 85, 66);
                        encodedStrings[33] = StringDecoderAspen.unscramble("", (byte) 85, 67);
                        encodedStrings[34] = StringDecoderAlder.reveal("", (byte) 85, 68);
                        encodedStrings[35] = StringDecoderRowan.restore("", (byte) 85, 69);
                        break;
                    }

                    case 2: {
                        encodedStrings[0] = StringDecoderPoplar.unwrap("", (byte) 85, 70);
                        break;
                    }

                    case 4: {
                        encodedStrings[0] = StringDecoderRowan.restore("", (byte) 85, 69);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    } // initEncodedStrings

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap method for the decryptSite call sites.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JoinTracker.class, new String(new byte[]{97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.reveal("",
                            (byte) 4, 68), JoinTracker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB3.unwrap("",
                    (byte) 4, 70) + name + StringDecoderB4.reveal("", (byte) 4, 68) + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x51L ^ 0xdaf2606387726ed0L;
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CommandStrings.decode("", (byte) 77, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    } // a

    private static String decryptSite0(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(0);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage value = CallSiteLinkage.cells.get(1);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JoinTracker.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                value = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptSite_Type() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decryptSite1(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(2);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite2(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(3);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite3(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(4);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite4(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(5);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite5(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(6);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite6(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(7);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite7(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(8);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite8(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(9);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite9(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(10);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite10(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(11);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite11(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(12);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite12(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(13);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite13(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(14);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite14(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(15);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite15(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(16);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite16(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(17);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite17(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(18);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite18(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(19);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite19(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(20);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite20(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(21);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite21(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(22);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite22(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(23);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite23(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(24);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite24(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(25);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite25(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(26);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite26(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(27);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite27(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(28);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(28, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite28(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(29);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(29, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite29(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(30);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(30, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite30(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(31);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(31, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite31(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(32);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(32, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite32(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(33);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(33, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite33(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(34);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(34, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite34(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(35);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(35, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite35(final int n, final long n2) {
        CallSiteLinkage value = CallSiteLinkage.cells.get(36);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSite_Type()), null);
            } catch (final LinkageError linkageError) {
                value = CallSiteLinkage.keep(36, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle target, final Object... args) {
            try {
                final Object invokeWithArguments = target.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException obj) {
            if (obj.getCause() instanceof LinkageError) {
                return (LinkageError)obj.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(obj.getMessage());
            if (obj instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(obj.getMessage());
            }
            if (obj instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(obj.getMessage());
            }
            if (obj instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(obj.getMessage());
            }
            initCause.initCause((obj.getCause() == null) ? obj : obj.getCause());
            return initCause;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(37);
        }
    }
}

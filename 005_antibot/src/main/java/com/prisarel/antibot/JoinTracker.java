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
    private static int packetsInMessageIndex;
    private static int bytesInHistorySize = 671088640 >>> 249 | 671088640 << -249;
    private static long secondaryCheckLabelKey;
    private final AtomicInteger joinCount;
    private static int secondaryCheckLabelIndex;
    private byte slot;
    private static int secondLabelIndex;
    private static int secondaryIdleResult;
    private static int moveFlagged;
    private static long respawnLabelKey;
    private static int loginLabelIndex;
    private static long secondLabelMask;
    private final AtomicInteger flags;
    private static int bytesOutLabelIndex;
    private final AtomicInteger loginCount;
    private static int bytesOutSlotClear;
    private static long thirdLabelKey;
    private static int bytesInSummaryLabelMask;
    private static int bytesOutSummaryLabelMask;
    private static int bytesInMessageIndex;
    private static int thirdLabelIndex;
    private static int bytesOutMessageIndex;
    private static int flagsSuffixIndex;
    private final AtomicIntegerArray bytesInHistory;
    private static long secondLabelKey;
    private final AtomicIntegerArray packetsInHistory;
    private static long rotateLabelMask;
    private static int trackerArgCount;
    private static int flagsMessageMask;
    private static long bytesInMessageKey;
    private static long trackerMessageMask;
    private static int secondaryUnflaggedResult;
    private static int primaryFlaggedResult;
    private static int bytesOutSlotReset;
    private static int bytesInSlotReset;
    private static int stateChangeLimit;
    private static int stateChangeResetValue;
    private static String[] textCache;
    private static int bytesOutArgCount;
    private final AtomicInteger chatCount;
    private static long packetLabelKey;
    private static long secondaryCheckLabelMask;
    private static int primaryIdleResult;
    private static int packetsInHistorySize;
    private static long closingLabelKey;
    private final AtomicInteger respawnCount;
    private static int packetsInSlotClear;
    private static int summaryMessageIndex;
    private static int chatClear;
    private static long fourthLabelKey;
    private static int packetsInArgCount;
    private static long closingLabelMask;
    private final AtomicIntegerArray bytesOutHistory;
    private static long loginLabelKey;
    private static long joinLabelKey;
    private static int packetClear;
    private static long cipherSeed;
    private final AtomicInteger failCount;
    private static int wrappedResult;
    private long timestamp;
    private static int summaryDueResult;
    private static int flagsMessageIndex;
    private static int elapsedArgCount;
    private static int flagsArgCount;
    private static int primaryCheckLabelMask;
    private static long rotateLabelKey;
    private static long packetsInMessageKey;
    private static int packetResetValue;
    private String bytesInSummary;
    private static int flagsResetValue;
    private static long packetsInSummaryLabelMask;
    private static int labelStep;
    private static long bytesOutSummaryLabelKey;
    private static int pingFlagged;
    private BotSession state = BotSession.NONE;
    private static int respawnClear;
    private static int closingLabelIndex;
    private static int cipherTextCount;
    private static long fallbackLabelKey;
    private static int elapsedFormatFlag;
    private static int spikeResult;
    private static int bytesOutSummaryLabelIndex;
    private static int bytesInSummaryIndex;
    private static int pingClear;
    private static long moveLabelKey;
    private static long packetsInSummaryLabelKey;
    private static int bytesInArgCount;
    private static long trackerMessageKey;
    private static int stateChangeClear;
    private static int firstSlot;
    private byte labelIndex;
    private static int firstLabelIndex;
    private static long elapsedMessageMask;
    private static int stateChangeFlagged;
    private static long pingLabelMask;
    private static int elapsedMessageIndex;
    private static long stateChangeLabelKey;
    private static int joinResetValue;
    private static long summaryMessageKey;
    private static long pingLabelKey;
    private static long elapsedMessageKey;
    private static int primaryUnflaggedResult;
    private static int loginResetValue;
    private static int failLabelMask;
    private static int moveResetValue;
    private long primaryCheckedAt;
    private static int bytesInSummaryLabelIndex;
    private static int rotateLabelIndex;
    private final AtomicInteger stateChangeCount;
    private static int pingLabelIndex;
    private final RequestCounter actionLog;
    private static int respawnResetValue;
    private static long bytesInSummaryMask;
    private static double joinRatio;
    private static int failLabelIndex;
    private final AtomicInteger moveCount;
    private static int advancedResult;
    private final AtomicInteger rotateCount;
    private static int packetsInMessageMask;
    private static int failResetValue;
    private static long flagsMessageKey;
    private static int rotateResetValue;
    private static int summaryArgCount;
    private static int packetsInSummaryIndex;
    private static int trackerMessageIndex;
    private static long flagsLabelKey;
    private static long failLabelKey;
    private static int packetsInLabelIndex;
    private static long packetsInLabelKey;
    private String packetsInSummary;
    private static int flagsLabelMask;
    private static int rotateClear;
    private static int textCacheSize;
    private final AtomicLong bytesOut;
    private static long bytesInLabelKey;
    private static long chatLabelMask;
    private static long bytesOutSummaryKey;
    private static long bytesInSummaryKey;
    private static int bytesOutHistorySize = Integer.reverse(671088640);
    private static long respawnLabelMask;
    private static long bytesOutMessageKey;
    private static int stateChangeLabelIndex;
    private static int fourthLabelMask;
    private final AtomicInteger packetCount;
    private static int respawnLimit;
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicInteger pingCount;
    private static long flagsSuffixKey;
    private static int chatResetValue;
    private static int chatFlagged;
    private static int withinResult;
    private static int chatLabelIndex;
    private static int bytesOutMessageMask;
    private static String[] cipherTexts;
    private static int bytesOutSummaryIndex;
    private static int pingResetValue;
    private static long bytesOutLabelKey;
    private static long firstLabelMask;
    private static int packetsInSlotReset;
    private static int fallbackLabelMask;
    private static int summaryBase;
    private static int labelResetValue;
    private static int flagsLabelIndex;
    private static int summaryIdleResult;
    private Snapshot snapshot;
    private static long packetLabelMask;
    private static int respawnLabelIndex;
    private static long moveLabelMask;
    private long secondaryCheckedAt;
    private static int bytesInLabelIndex;
    private static long packetsInSummaryKey;
    private final AtomicLong packetsIn;
    private static int fourthLabelIndex;
    private String bytesOutSummary;
    private static int packetsInSummaryLabelIndex;
    private static int rotateFlagged;
    private static int noSpikeResult;
    private static long chatLabelKey;
    private static int secondaryFlaggedResult;
    private static int packetLabelIndex;
    private static long firstLabelKey;
    private static int bytesInSlotClear;
    private static long bytesInSummaryLabelKey;
    private static int moveLabelIndex;
    private static int primaryCheckLabelIndex;
    private static int outsideResult;
    private static int slotStep;
    private static int bytesOutLabelMask;
    private static int lastSlot;
    private static long primaryCheckLabelKey;
    private static int packetFlagged;
    private static long summaryMessageMask;
    private static int respawnFlagged;
    private static int moveClear;
    private static int fallbackLabelIndex;
    private static int joinLabelIndex;

    static {
        packetsInHistorySize = Integer.reverse(671088640);
        bytesInSummaryIndex = 0 >>> 87 | 0 << ~87 + 1;
        bytesInSummaryKey = Long.reverse(477328730817553229L);
        bytesInSummaryMask = Long.reverse(-4323455642275676160L);
        bytesOutSummaryIndex = 2097152 >>> 213 | 2097152 << -213;
        bytesOutSummaryKey = Long.reverse(-4422587663761546419L);
        packetsInSummaryIndex = Integer.reverse(1073741824);
        packetsInSummaryKey = Long.reverse(-4422587663761546419L);
        primaryIdleResult = 2097152 >>> 213 | 2097152 << ~213 + 1;
        primaryFlaggedResult = Integer.reverse(Integer.MIN_VALUE);
        primaryUnflaggedResult = Integer.reverse(0);
        secondaryIdleResult = Integer.reverse(Integer.MIN_VALUE);
        secondaryFlaggedResult = Integer.reverse(Integer.MIN_VALUE);
        secondaryUnflaggedResult = Integer.reverse(0);
        spikeResult = Integer.reverse(Integer.MIN_VALUE);
        noSpikeResult = Integer.reverse(0);
        withinResult = Integer.reverse(Integer.MIN_VALUE);
        outsideResult = (0 >>> 106 | 0 << -106) & ~0;
        labelStep = 16 >>> 100 | 16 << ~100 + 1;
        firstLabelIndex = Integer.reverse(-1073741824);
        firstLabelKey = Long.reverse(477328730817553229L);
        firstLabelMask = Long.reverse(-4323455642275676160L);
        secondLabelIndex = 1048576 >>> 18 | 1048576 << -18;
        secondLabelKey = Long.reverse(477328730817553229L);
        secondLabelMask = Long.reverse(-4323455642275676160L);
        thirdLabelIndex = 163840 >>> 207 | 163840 << -207;
        thirdLabelKey = Long.reverse(-4422587663761546419L);
        fourthLabelIndex = Integer.reverse(1610612736);
        fourthLabelMask = (-1 >>> 204 | -1 << -204) & ~0;
        fourthLabelKey = Long.reverse(-4422587663761546419L);
        labelResetValue = Integer.reverse(0);
        fallbackLabelIndex = 917504 >>> 113 | 917504 << ~113 + 1;
        fallbackLabelMask = -1 >>> 102 | -1 << -102;
        fallbackLabelKey = Long.reverse(-4422587663761546419L);
        flagsResetValue = Integer.reverse(0);
        elapsedMessageIndex = Integer.reverse(268435456);
        elapsedMessageKey = Long.reverse(477328730817553229L);
        elapsedMessageMask = Long.reverse(-4323455642275676160L);
        elapsedFormatFlag = (0 >>> 175 | 0 << -175) & ~0;
        elapsedArgCount = Integer.reverse(0);
        bytesInMessageIndex = Integer.reverse(-1879048192);
        bytesInMessageKey = Long.reverse(-4422587663761546419L);
        bytesInArgCount = (0 >>> 200 | 0 << -200) & ~0;
        flagsMessageIndex = 320 >>> 37 | 320 << -37;
        flagsMessageMask = -1 >>> 153 | -1 << ~153 + 1;
        flagsMessageKey = Long.reverse(-4422587663761546419L);
        flagsSuffixIndex = Integer.reverse(-805306368);
        flagsSuffixKey = Long.reverse(-4422587663761546419L);
        flagsArgCount = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        bytesOutMessageIndex = Integer.reverse(805306368);
        bytesOutMessageMask = (-1 >>> 75 | -1 << -75) & ~0;
        bytesOutMessageKey = Long.reverse(-4422587663761546419L);
        bytesOutArgCount = 0 >>> 229 | 0 << -229;
        packetsInMessageIndex = (832 >>> 134 | 832 << ~134 + 1) & ~0;
        packetsInMessageMask = Integer.reverse(-1);
        packetsInMessageKey = Long.reverse(-4422587663761546419L);
        packetsInArgCount = Integer.reverse(0);
        trackerMessageIndex = 1879048192 >>> 59 | 1879048192 << -59;
        trackerMessageKey = Long.reverse(477328730817553229L);
        trackerMessageMask = Long.reverse(-4323455642275676160L);
        trackerArgCount = (0 >>> 178 | 0 << ~178 + 1) & ~0;
        summaryMessageIndex = 15728640 >>> 180 | 15728640 << ~180 + 1;
        summaryMessageKey = Long.reverse(477328730817553229L);
        summaryMessageMask = Long.reverse(-4323455642275676160L);
        summaryArgCount = (0 >>> 72 | 0 << -72) & ~0;
        summaryBase = Integer.reverse(671088640);
        summaryDueResult = (2 >>> 161 | 2 << ~161 + 1) & ~0;
        summaryIdleResult = 0 >>> 38 | 0 << ~38 + 1;
        lastSlot = 622592 >>> 207 | 622592 << ~207 + 1;
        firstSlot = Integer.reverse(0);
        moveResetValue = Integer.reverse(0);
        loginResetValue = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        rotateResetValue = Integer.reverse(0);
        packetResetValue = Integer.reverse(0);
        failResetValue = 0 >>> 169 | 0 << -169;
        chatResetValue = Integer.reverse(0);
        pingResetValue = 0 >>> 97 | 0 << -97;
        joinResetValue = Integer.reverse(0);
        respawnResetValue = Integer.reverse(0);
        stateChangeResetValue = Integer.reverse(0);
        bytesInSlotReset = Integer.reverse(0);
        bytesOutSlotReset = (0 >>> 59 | 0 << -59) & ~0;
        packetsInSlotReset = Integer.reverse(0);
        wrappedResult = Integer.reverse(Integer.MIN_VALUE);
        slotStep = Integer.reverse(Integer.MIN_VALUE);
        bytesInSlotClear = (0 >>> 171 | 0 << ~171 + 1) & ~0;
        bytesOutSlotClear = Integer.reverse(0);
        packetsInSlotClear = (0 >>> 59 | 0 << -59) & ~0;
        advancedResult = 0 >>> 118 | 0 << ~118 + 1;
        rotateFlagged = (16384 >>> 174 | 16384 << -174) & ~0;
        rotateClear = Integer.reverse(0);
        packetFlagged = 1048576 >>> 148 | 1048576 << -148;
        packetClear = 0 >>> 99 | 0 << -99;
        respawnLimit = 80 >>> 66 | 80 << -66;
        respawnFlagged = Integer.reverse(Integer.MIN_VALUE);
        respawnClear = Integer.reverse(0);
        stateChangeLimit = (163840 >>> 141 | 163840 << -141) & ~0;
        stateChangeFlagged = (256 >>> 104 | 256 << ~104 + 1) & ~0;
        stateChangeClear = (0 >>> 224 | 0 << ~224 + 1) & ~0;
        chatFlagged = 16 >>> 100 | 16 << -100;
        chatClear = (0 >>> 217 | 0 << -217) & ~0;
        pingFlagged = Integer.reverse(Integer.MIN_VALUE);
        pingClear = Integer.reverse(0);
        moveFlagged = Integer.reverse(Integer.MIN_VALUE);
        moveClear = 0 >>> 211 | 0 << -211;
        joinRatio = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        bytesInLabelIndex = Integer.reverse(134217728);
        bytesInLabelKey = Long.reverse(-4422587663761546419L);
        bytesOutLabelIndex = Integer.reverse(-2013265920);
        bytesOutLabelMask = -1 >>> 174 | -1 << -174;
        bytesOutLabelKey = Long.reverse(-4422587663761546419L);
        packetsInLabelIndex = Integer.reverse(1207959552);
        packetsInLabelKey = Long.reverse(-4422587663761546419L);
        flagsLabelIndex = Integer.reverse(-939524096);
        flagsLabelMask = (-1 >>> 81 | -1 << -81) & ~0;
        flagsLabelKey = Long.reverse(-4422587663761546419L);
        moveLabelIndex = Integer.reverse(671088640);
        moveLabelKey = Long.reverse(477328730817553229L);
        moveLabelMask = Long.reverse(-4323455642275676160L);
        chatLabelIndex = 43008 >>> 11 | 43008 << -11;
        chatLabelKey = Long.reverse(477328730817553229L);
        chatLabelMask = Long.reverse(-4323455642275676160L);
        pingLabelIndex = Integer.reverse(1744830464);
        pingLabelKey = Long.reverse(477328730817553229L);
        pingLabelMask = Long.reverse(-4323455642275676160L);
        loginLabelIndex = Integer.reverse(-402653184);
        loginLabelKey = Long.reverse(-4422587663761546419L);
        rotateLabelIndex = Integer.reverse(402653184);
        rotateLabelKey = Long.reverse(477328730817553229L);
        rotateLabelMask = Long.reverse(-4323455642275676160L);
        packetLabelIndex = Integer.reverse(-1744830464);
        packetLabelKey = Long.reverse(477328730817553229L);
        packetLabelMask = Long.reverse(-4323455642275676160L);
        failLabelIndex = (212992 >>> 77 | 212992 << ~77 + 1) & ~0;
        failLabelMask = Integer.reverse(-1);
        failLabelKey = Long.reverse(-4422587663761546419L);
        joinLabelIndex = (54 >>> 193 | 54 << -193) & ~0;
        joinLabelKey = Long.reverse(-4422587663761546419L);
        respawnLabelIndex = Integer.reverse(939524096);
        respawnLabelKey = Long.reverse(477328730817553229L);
        respawnLabelMask = Long.reverse(-4323455642275676160L);
        stateChangeLabelIndex = Integer.reverse(-1207959552);
        stateChangeLabelKey = Long.reverse(-4422587663761546419L);
        bytesInSummaryLabelIndex = Integer.reverse(2013265920);
        bytesInSummaryLabelMask = (-1 >>> 161 | -1 << ~161 + 1) & ~0;
        bytesInSummaryLabelKey = Long.reverse(-4422587663761546419L);
        bytesOutSummaryLabelIndex = (4063232 >>> 81 | 4063232 << -81) & ~0;
        bytesOutSummaryLabelMask = Integer.reverse(-1);
        bytesOutSummaryLabelKey = Long.reverse(-4422587663761546419L);
        packetsInSummaryLabelIndex = Integer.reverse(67108864);
        packetsInSummaryLabelKey = Long.reverse(477328730817553229L);
        packetsInSummaryLabelMask = Long.reverse(-4323455642275676160L);
        primaryCheckLabelIndex = 8650752 >>> 82 | 8650752 << -82;
        primaryCheckLabelMask = Integer.reverse(-1);
        primaryCheckLabelKey = Long.reverse(-4422587663761546419L);
        secondaryCheckLabelIndex = Integer.reverse(1140850688);
        secondaryCheckLabelKey = Long.reverse(477328730817553229L);
        secondaryCheckLabelMask = Long.reverse(-4323455642275676160L);
        closingLabelIndex = (70 >>> 129 | 70 << ~129 + 1) & ~0;
        closingLabelKey = Long.reverse(477328730817553229L);
        closingLabelMask = Long.reverse(-4323455642275676160L);
        textCacheSize = (75497472 >>> 53 | 75497472 << ~53 + 1) & ~0;
        cipherTextCount = -2147483644 >>> 253 | -2147483644 << ~253 + 1;
        textCache = new String[textCacheSize];
        cipherTexts = new String[cipherTextCount];
        loadCipherTexts();
    }

    // Fills the encrypted text table that a(int, long) decrypts on demand.
    private static void loadCipherTexts() {
        try {
            cipherSeed = -5564216556106024608L;
            long key = cipherSeed ^ 0x7c77d106730d3705L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        cipherTexts[0] = TextCipherAlpha.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[1] = TextCipherBeta.unmask("",
                                (byte) 24, 66);
                        cipherTexts[2] = TextCipherGamma.unmask("",
                                (byte) 24, 66);
                        cipherTexts[3] = TextCipherDelta.reveal("",
                                (byte) 24, 65);
                        cipherTexts[4] = TextCipherEpsilon.decipher("",
                                (byte) 24, 69);
                        cipherTexts[5] = TextCipherZeta.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[6] = TextCipherEta.decode("",
                                (byte) 24, 70);
                        cipherTexts[7] = TextCipherZeta.decipher("",
                                (byte) 24, 69);
                        cipherTexts[8] = TextCipherTheta.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[9] = TextCipherEpsilon.decipher("",
                                (byte) 24, 69);
                        cipherTexts[10] = TextCipherIota.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[11] = TextCipherKappa.decode("",
                                (byte) 24, 70);
                        cipherTexts[12] = TextCipherLambda.unmask("",
                                (byte) 24, 66);
                        cipherTexts[13] = TextCipherMu.reveal("",
                                (byte) 24, 65);
                        cipherTexts[14] = TextCipherNu.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[15] = TextCipherXi.decode("",
                                (byte) 24, 70);
                        cipherTexts[16] = TextCipherZeta.reveal("",
                                (byte) 24, 65);
                        cipherTexts[17] = TextCipherOmicron.decode("",
                                (byte) 24, 70);
                        cipherTexts[18] = TextCipherBeta.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[19] = TextCipherMu.reveal("",
                                (byte) 24, 65);
                        cipherTexts[20] = TextCipherPi.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[21] = TextCipherRho.unmask("",
                                (byte) 24, 66);
                        cipherTexts[22] = TextCipherMu.decipher("",
                                (byte) 24, 69);
                        cipherTexts[23] = TextCipherSigma.decode("",
                                (byte) 24, 70);
                        cipherTexts[24] = TextCipherTau.decode("",
                                (byte) 24, 70);
                        cipherTexts[25] = TextCipherIota.decipher("",
                                (byte) 24, 69);
                        cipherTexts[26] = TextCipherUpsilon.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[27] = TextCipherPhi.reveal("",
                                (byte) 24, 65);
                        cipherTexts[28] = TextCipherXi.decipher("",
                                (byte) 24, 69);
                        cipherTexts[29] = TextCipherEta.reveal("",
                                (byte) 24, 65);
                        cipherTexts[30] = TextCipherZeta.unmask("",
                                (byte) 24, 66);
                        cipherTexts[31] = TextCipherUpsilon.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[32] = TextCipherNu.decipher("",
                                (byte) 24, 69);
                        cipherTexts[33] = TextCipherGamma.reveal("",
                                (byte) 24, 65);
                        cipherTexts[34] = TextCipherDelta.reveal("",
                                (byte) 24, 65);
                        cipherTexts[35] = TextCipherDelta.decode("",
                                (byte) 24, 70);
                        break;
                    case 1:
                        cipherTexts[0] = TextCipherChi.decode("",
                                (byte) 24, 70);
                        cipherTexts[1] = TextCipherPhi.decode("",
                                (byte) 24, 70);
                        cipherTexts[2] = TextCipherXi.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[3] = TextCipherGamma.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[4] = TextCipherPsi.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[5] = TextCipherNu.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[6] = TextCipherSigma.decipher("",
                                (byte) 24, 69);
                        cipherTexts[7] = TextCipherOmega.decipher("",
                                (byte) 24, 69);
                        cipherTexts[8] = TextCipherMu.decipher("",
                                (byte) 24, 69);
                        cipherTexts[9] = TextCipherTau.unmask("",
                                (byte) 24, 66);
                        cipherTexts[10] = TextCipherUpsilon.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[11] = TextCipherChi.decode("",
                                (byte) 24, 70);
                        cipherTexts[12] = TextCipherDigamma.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[13] = TextCipherAlpha.unmask("",
                                (byte) 24, 66);
                        cipherTexts[14] = TextCipherGamma.unmask("",
                                (byte) 24, 66);
                        cipherTexts[15] = TextCipherXi.unmask("",
                                (byte) 24, 66);
                        cipherTexts[16] = TextCipherTheta.decode("",
                                (byte) 24, 70);
                        cipherTexts[17] = TextCipherPhi.decipher("",
                                (byte) 24, 69);
                        cipherTexts[18] = TextCipherXi.decipher("",
                                (byte) 24, 69);
                        cipherTexts[19] = TextCipherAlpha.reveal("",
                                (byte) 24, 65);
                        cipherTexts[20] = TextCipherTau.decode("",
                                (byte) 24, 70);
                        cipherTexts[21] = TextCipherPsi.reveal("",
                                (byte) 24, 65);
                        cipherTexts[22] = TextCipherNu.decipher("",
                                (byte) 24, 69);
                        cipherTexts[23] = TextCipherBeta.reveal("",
                                (byte) 24, 65);
                        cipherTexts[24] = TextCipherLambda.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[25] = TextCipherOmega.decipher("",
                                (byte) 24, 69);
                        cipherTexts[26] = TextCipherAlpha.decode("",
                                (byte) 24, 70);
                        cipherTexts[27] = TextCipherStigma.reveal("",
                                (byte) 24, 65);
                        cipherTexts[28] = TextCipherMu.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[29] = TextCipherLambda.decipher("",
                                (byte) 24, 69);
                        cipherTexts[30] = TextCipherNu.unmask("",
                                (byte) 24, 66);
                        cipherTexts[31] = TextCipherMu.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[32] = TextCipherLambda.unwrap("",
                                (byte) 24, 68);
                        cipherTexts[33] = TextCipherEta.decipher("",
                                (byte) 24, 69);
                        cipherTexts[34] = TextCipherXi.unscramble("",
                                (byte) 24, 67);
                        cipherTexts[35] = TextCipherSigma.decode("",
                                (byte) 24, 70);
                        break;
                    case 2:
                        cipherTexts[0] = TextCipherSampi.reveal("",
                                (byte) 24, 65);
                        break;
                    case 4:
                        cipherTexts[0] = TextCipherXi.reveal("",
                                (byte) 24, 65);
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
    public String getBytesOutSummary() {
        return bytesOutSummary;
    }

    public void onJoin() {
        joinCount.incrementAndGet();
    }

    public boolean isTimedOut(long now) {
        if (!state.secondary && now - this.secondaryCheckedAt > BotConfig.SECONDARY_INTERVAL.getValue()) {
            BotSession detected = computeState();
            if (detected != null
                    && detected.secondary) {
                state = detected;
                this.secondaryCheckedAt = now;
                return secondaryFlaggedResult != 0;
            }
            return secondaryUnflaggedResult != 0;
        }
        return secondaryIdleResult != 0;
    }

    public void onStateChange() {
        stateChangeCount.incrementAndGet();
    }

    public void onFail() {
        failCount.incrementAndGet();
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JoinTracker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCipherOmicron.unmask("",
                    (byte) 25, 66), JoinTracker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCipherOmicron.decode("",
                    (byte) 25, 70) + s + TextCipherXi.decode("", (byte) 25, 70)
                    + type.toString(), e);
        }
    }

    @Generated
    public AtomicInteger getChatCount() {
        return chatCount;
    }

    public void onPacket() {
        packetCount.incrementAndGet();
        packetsInHistory.incrementAndGet(slot);
        packetsIn.incrementAndGet();
    }

    public JoinTracker() {
        bytesOut = new AtomicLong();
        packetsIn = new AtomicLong();
        flags = new AtomicInteger();
        bytesInHistory = new AtomicIntegerArray(bytesInHistorySize);
        bytesOutHistory = new AtomicIntegerArray(bytesOutHistorySize);
        packetsInHistory = new AtomicIntegerArray(packetsInHistorySize);
        moveCount = new AtomicInteger();
        chatCount = new AtomicInteger();
        pingCount = new AtomicInteger();
        loginCount = new AtomicInteger();
        rotateCount = new AtomicInteger();
        packetCount = new AtomicInteger();
        failCount = new AtomicInteger();
        joinCount = new AtomicInteger();
        respawnCount = new AtomicInteger();
        stateChangeCount = new AtomicInteger();
        bytesInSummary = stringSite0(bytesInSummaryIndex, bytesInSummaryKey ^ bytesInSummaryMask);
        bytesOutSummary = stringSite1(bytesOutSummaryIndex, bytesOutSummaryKey);
        packetsInSummary = stringSite2(packetsInSummaryIndex, packetsInSummaryKey);
        actionLog = new RequestCounter();
    }

    public void onMove() {
        moveCount.incrementAndGet();
        bytesInHistory.incrementAndGet(slot);
        bytesIn.incrementAndGet();
    }

    @Generated
    public BotSession getState() {
        return state;
    }

    public void onRotate() {
        rotateCount.incrementAndGet();
        bytesOutHistory.incrementAndGet(slot);
        bytesOut.incrementAndGet();
    }

    public boolean isWithin(long now, long withinMillis) {
        return snapshot != null && now - snapshot.expiresAt <= withinMillis ? (withinResult & 1) != 0 : (outsideResult & 1) != 0;
    }

    @Generated
    public String getPacketsInSummary() {
        return packetsInSummary;
    }

    @Generated
    public AtomicInteger getMoveCount() {
        return moveCount;
    }

    public void onPing() {
        pingCount.incrementAndGet();
    }

    @Generated
    public String getBytesInSummary() {
        return bytesInSummary;
    }

    @Generated
    public AtomicLong getBytesIn() {
        return bytesIn;
    }

    @Generated
    public long getTimestamp() {
        return timestamp;
    }

    public void onRespawn() {
        respawnCount.incrementAndGet();
    }

    @Generated
    public RequestCounter getActionLog() {
        return actionLog;
    }

    @Nullable
    public BotSession computeState() {
        int rotateFlag = rotateCount.get() > BotConfig.RATE_LIMIT.getValue() ? rotateFlagged : rotateClear;
        int packetFlag = packetCount.get() > BotConfig.BURST_LIMIT.getValue() ? packetFlagged : packetClear;
        if (rotateFlag != 0 && packetFlag != 0) {
            return BotSession.ROTATE_AND_PACKET;
        }
        if (rotateFlag != 0) {
            return BotSession.ROTATE;
        }
        if (packetFlag != 0) {
            return BotSession.PACKET;
        }
        if ((respawnCount.get() > respawnLimit ? respawnFlagged : respawnClear) != 0) {
            return BotSession.RESPAWN;
        }
        if ((stateChangeCount.get() > stateChangeLimit ? stateChangeFlagged : stateChangeClear) != 0) {
            return BotSession.STATE_CHANGE;
        }
        int chatFlag = chatCount.get() > BotConfig.RATE_LIMIT.getValue() ? chatFlagged : chatClear;
        int pingFlag = pingCount.get() > BotConfig.BURST_LIMIT.getValue() ? pingFlagged : pingClear;
        if (chatFlag != 0 && pingFlag != 0) {
            return BotSession.CHAT_AND_PING;
        }
        if (chatFlag != 0) {
            return BotSession.CHAT;
        }
        if (pingFlag != 0) {
            return BotSession.PING;
        }
        long moves = this.moveCount.get();
        if ((moves > BotConfig.MOVE_LIMIT.getValue() ? moveFlagged : moveClear) != 0) {
            double threshold = moves * joinRatio;
            if (moves - joinCount.get() <= threshold) {
                return BotSession.JOIN_RATIO;
            }
            return this.loginCount.get() > BotConfig.LOGIN_LIMIT.getValue()
                    ? BotSession.LOGIN
                    : BotSession.MOVE;
        }
        return null;
    }

    public boolean hasPendingSpike() {
        return failCount.get() > BotConfig.BURST_LIMIT.getValue() ? (spikeResult & 1) != 0
                : (noSpikeResult & 1) != 0;
    }

    @Generated
    public Snapshot getSnapshot() {
        return snapshot;
    }

    public synchronized Snapshot swapState(AntiBotPlugin plugin) {
        TimeFormatter formatter = new TimeFormatter();
        long score = bytesIn.get();
        int peakFlags = flags.getAndSet(flagsResetValue);
        if (snapshot != null && !snapshot.isEnabled()) {
            score += snapshot.getLastSeen();
            peakFlags = Math.max(peakFlags, snapshot.getFlags());
        }
        snapshot = new Snapshot(timestamp, System.currentTimeMillis(), score, peakFlags, state);
        state = BotSession.NONE;
        timestamp = 0L;
        ConnectionTracker tracker = plugin.getConnectionTracker();
        ConsoleLogger.info(stringSite3(elapsedMessageIndex, elapsedMessageKey ^ elapsedMessageMask)
                + ElapsedTimeFormatter.formatParts(formatter,
                elapsedFormatFlag != 0), new Object[elapsedArgCount]);
        ConsoleLogger.info(stringSite4(bytesInMessageIndex, bytesInMessageKey)
                + MessageFormatter.formatLong(bytesIn.getAndSet(0L)), new Object[bytesInArgCount]);
        ConsoleLogger.info(stringSite5(flagsMessageIndex & flagsMessageMask, flagsMessageKey)
                + MessageFormatter.formatLong(peakFlags) + stringSite6(flagsSuffixIndex, flagsSuffixKey),
                new Object[flagsArgCount]);
        ConsoleLogger.info(stringSite7(bytesOutMessageIndex & bytesOutMessageMask, bytesOutMessageKey)
                + MessageFormatter.formatLong(bytesOut.getAndSet(0L)), new Object[bytesOutArgCount]);
        ConsoleLogger.info(stringSite8(packetsInMessageIndex & packetsInMessageMask, packetsInMessageKey)
                + MessageFormatter.formatLong(packetsIn.getAndSet(0L)), new Object[packetsInArgCount]);
        ConsoleLogger.info(stringSite9(trackerMessageIndex, trackerMessageKey ^ trackerMessageMask)
                + MessageFormatter.formatLong(tracker.entryCount()),
                new Object[trackerArgCount]);
        ConsoleLogger.info(stringSite10(summaryMessageIndex, summaryMessageKey ^ summaryMessageMask) + this, new Object[summaryArgCount]);
        return snapshot;
    }

    public void onLogin() {
        loginCount.incrementAndGet();
    }

    public synchronized boolean resetWindow() {
        int period = summaryBase / BotConfig.SUMMARY_INTERVAL.getValue();
        int due = slot % period == 0 ? summaryDueResult : summaryIdleResult;
        if (due != 0) {
            bytesInSummary = ByteSizeFormatter.format(ByteSizeFormatter.toValues(bytesInHistory));
            packetsInSummary = ByteSizeFormatter.format(ByteSizeFormatter.toValues(packetsInHistory));
            bytesOutSummary = ByteSizeFormatter.format(ByteSizeFormatter.toValues(bytesOutHistory));
        }
        return (due & 1) != 0;
    }

    public boolean isPrimaryTimedOut(long now) {
        if (!state.primary && now - this.primaryCheckedAt > BotConfig.PRIMARY_INTERVAL.getValue()) {
            BotSession detected = computeState();
            if (detected != null
                    && detected.primary) {
                state = detected;
                this.primaryCheckedAt = now;
                return primaryFlaggedResult != 0;
            }
            return primaryUnflaggedResult != 0;
        }
        return primaryIdleResult != 0;
    }

    public void onChat() {
        chatCount.incrementAndGet();
    }

    @Generated
    public AtomicInteger getPingCount() {
        return pingCount;
    }

    public void setState(BotSession state) {
        this.state = state;
        long now = System.currentTimeMillis();
        if (state.isPrimary()) {
            primaryCheckedAt = now;
        }
        if (state.isSecondary()) {
            secondaryCheckedAt = now;
        }
    }

    @Override
    @Generated
    public String toString() {
        return stringSite11(bytesInLabelIndex, bytesInLabelKey) + getBytesIn()
                + stringSite12(bytesOutLabelIndex & bytesOutLabelMask, bytesOutLabelKey) + bytesOut
                + stringSite13(packetsInLabelIndex, packetsInLabelKey) + packetsIn
                + stringSite14(flagsLabelIndex & flagsLabelMask, flagsLabelKey) + flags
                + stringSite15(moveLabelIndex, moveLabelKey ^ moveLabelMask) + getMoveCount()
                + stringSite16(chatLabelIndex, chatLabelKey ^ chatLabelMask) + getChatCount()
                + stringSite17(pingLabelIndex, pingLabelKey ^ pingLabelMask) + getPingCount()
                + stringSite18(loginLabelIndex, loginLabelKey) + loginCount
                + stringSite19(rotateLabelIndex, rotateLabelKey ^ rotateLabelMask) + rotateCount
                + stringSite20(packetLabelIndex, packetLabelKey ^ packetLabelMask) + packetCount
                + stringSite21(failLabelIndex & failLabelMask, failLabelKey) + failCount
                + stringSite22(joinLabelIndex, joinLabelKey) + joinCount
                + stringSite23(respawnLabelIndex, respawnLabelKey ^ respawnLabelMask) + respawnCount
                + stringSite24(stateChangeLabelIndex, stateChangeLabelKey) + stateChangeCount
                + stringSite25(bytesInSummaryLabelIndex & bytesInSummaryLabelMask, bytesInSummaryLabelKey) + getBytesInSummary()
                + stringSite26(bytesOutSummaryLabelIndex & bytesOutSummaryLabelMask, bytesOutSummaryLabelKey) + getBytesOutSummary()
                + stringSite27(packetsInSummaryLabelIndex, packetsInSummaryLabelKey ^ packetsInSummaryLabelMask) + getPacketsInSummary()
                + stringSite28(primaryCheckLabelIndex & primaryCheckLabelMask, primaryCheckLabelKey) + primaryCheckedAt
                + stringSite29(secondaryCheckLabelIndex, secondaryCheckLabelKey ^ secondaryCheckLabelMask) + secondaryCheckedAt
                + stringSite30(closingLabelIndex, closingLabelKey ^ closingLabelMask);
    }

    // Decrypts the text at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x23L ^ 0x7c77d106730d3705L;
        if (textCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextCipherZeta.unscramble("",
                        (byte) 39, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            textCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return textCache[index];
    }

    public synchronized boolean advanceTick() {
        if (slot >= lastSlot) {
            slot = (byte) firstSlot;
            actionLog.reset();
            long moves = moveCount.getAndSet(moveResetValue);
            flags.updateAndGet(current -> moves > current ? (int) moves : current);
            this.loginCount.set(loginResetValue);
            rotateCount.set(rotateResetValue);
            packetCount.set(packetResetValue);
            failCount.set(failResetValue);
            chatCount.set(chatResetValue);
            pingCount.set(pingResetValue);
            joinCount.set(joinResetValue);
            respawnCount.set(respawnResetValue);
            stateChangeCount.set(stateChangeResetValue);
            bytesInHistory.set(slot, bytesInSlotReset);
            bytesOutHistory.set(slot, bytesOutSlotReset);
            packetsInHistory.set(slot, packetsInSlotReset);
            return wrappedResult != 0;
        }
        slot += slotStep;
        bytesInHistory.set(slot, bytesInSlotClear);
        bytesOutHistory.set(slot, bytesOutSlotClear);
        packetsInHistory.set(slot, packetsInSlotClear);
        return advancedResult != 0;
    }

    public synchronized void setStateSync(BotSession state) {
        this.state = state;
        timestamp = System.currentTimeMillis();
        bytesIn.set(0L);
        bytesOut.set(0L);
        packetsIn.set(0L);
    }

    public String nextLabel() {
        labelIndex += labelStep;
        switch (labelIndex) {
            case 1:
            case 2:
                return stringSite31(firstLabelIndex, firstLabelKey ^ firstLabelMask);
            case 3:
            case 4:
                return stringSite32(secondLabelIndex, secondLabelKey ^ secondLabelMask);
            case 5:
            case 6:
                return stringSite33(thirdLabelIndex, thirdLabelKey);
            case 7:
                return stringSite34(fourthLabelIndex & fourthLabelMask, fourthLabelKey);
            default:
                labelIndex = (byte) labelResetValue;
                return stringSite35(fallbackLabelIndex & fallbackLabelMask, fallbackLabelKey);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        JoinTracker.class, "", bootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE});
    }

    private static String stringSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        10,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        11,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        12,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        13,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        14,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        15,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        16,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        17,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        18,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        19,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        20,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        21,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        22,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        23,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        24,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        25,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        26,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        27,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        28,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite28(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        29,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite29(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        30,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite30(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        31,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite31(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        32,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite32(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        33,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite33(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        34,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite34(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        35,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite35(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        36,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(37);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }

                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionChecker implements PacketHandler2, PlayerLookup {

    private final LoginThrottle maskA = new LoginThrottle();

    private final AntiBotManager firewallState;
    private final ConnectionTracker addressTracker;
    private final ConnectionManager blacklist;
    private final ServerContext settings;
    private final ProxyEventListener proxyDetector;
    private final MessageWriter sessionStore;

    private CompositeHandler messageHandler;
    private CompositeHandler blockedHandler;
    private CompositeHandler cooldown;
    private CompositeHandler throttled;
    private CompositeHandler slowDown;
    private CompositeHandler ipLimited;
    private CompositeHandler rateLimited;
    private CompositeHandler allowed;
    private CompositeHandler serverUnsupported;
    private CompositeHandler proxyBlocked;
    private CompositeHandler waiting;
    private static final CompositeHandler defaultDenied;
    private CompositeHandler nameBlocked;
    private CompositeHandler defaultHandler;

    private static int seedLow;
    private static int maskC;
    private static int guardFlagB;
    private static int keyE;
    private static int cipherRange;
    private static int maskG;
    private static int seedH;
    private static int maskI;
    private static int keyJ;
    private static int keyK;
    private static int codeLimitA;
    private static int maskM;
    private static int seedN;
    private static int strictFlagOff;
    private static int errorIndexA;
    private static long longKeyA;
    private static long longKeyB;
    private static int errorIndexB;
    private static long longKeyC;
    private static int codeLimitB;
    private static int lengthLimit;
    private static int codeSoft;
    private static int codeHard;
    private static int codeTemp;
    private static long guardCutoff;
    private static int denyFlagA;
    private static int denyFlagB;
    private static int argCountDn;
    private static int argIndexD2;
    private static int startDepth;
    private static int thresholdLow;
    private static int thresholdMid;
    private static int thresholdHigh;
    private static int stringIndexA;
    private static long stringKeyA;
    private static long stringKeyB;
    private static int acceptFlagA;
    private static int acceptFlagB;
    private static int acceptFlagC;
    private static int allowFlagA;
    private static int blockFlagA;
    private static int allowFlagB;
    private static int emptyArgsA;
    private static int scaleThreshold;
    private static double scaleDivisor;
    private static int formatDecimals;
    private static int secondsDivisor;
    private static int argCountA;
    private static int argIndexA0;
    private static int argIndexA1;
    private static int argCountB;
    private static int argIndexB0;
    private static int argIndexB1;
    private static int argCountC;
    private static int argIndexC0;
    private static int argIndexC1;
    private static int emptyArgsB;
    private static int emptyArgsC;
    private static int emptyArgsD;
    private static int emptyArgsE;
    private static int emptyArgsF;
    private static int emptyArgsG;
    private static int emptyArgsH;
    private static int argCountD;
    private static int argIndexD0;
    private static int emptyArgsI;
    private static int argIndexD1;
    private static int mask192;
    private static int allBitsMask;
    private static long longSeedA;
    private static int emptyArgsJ;
    private static int skipFlagB;
    private static long timeoutMs;
    private static int captchaModeA;
    private static int captchaModeB;
    private static int cipherOffset;
    private static int keyOffset;
    private static int arraySize;
    private static int arraySizeB;
    private static int fastLimitA;
    private static int slowLimitA;
    private static final int fastLimitFinal;
    private static final int slowLimit;
    private static long fallbackWindow = Long.reverse(1281274093986906112L);
    private static long cipherKey;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        seedLow = 33554432 >>> 89 | 33554432 << ~89 + 1;
        maskC = Integer.reverse(1073741824);
        guardFlagB = Integer.reverse(Integer.MIN_VALUE);
        keyE = Integer.reverse(0);
        cipherRange = 131072000 >>> 82 | 131072000 << ~82 + 1;
        maskG = (1879048215 >>> 58 | 1879048215 << -58) & ~0;
        seedH = Integer.reverse(Integer.MIN_VALUE);
        maskI = (0 >>> 209 | 0 << ~209 + 1) & ~0;
        keyJ = Integer.reverse(Integer.MIN_VALUE);
        keyK = Integer.reverse(1000341504);
        codeLimitA = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
        maskM = (134217728 >>> 218 | 134217728 << ~218 + 1) & ~0;
        seedN = Integer.reverse(Integer.MIN_VALUE);
        strictFlagOff = Integer.reverse(0);
        errorIndexA = Integer.reverse(0);
        longKeyA = Long.reverse(-56415548263790127L);
        longKeyB = Long.reverse(6052837899185946624L);
        errorIndexB = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
        longKeyC = Long.reverse(-6109253447449736751L);
        codeLimitB = Integer.reverse(-1073741824);
        lengthLimit = Integer.reverse(402653184);
        codeSoft = Integer.reverse(Integer.MIN_VALUE);
        codeHard = (1024 >>> 137 | 1024 << -137) & ~0;
        codeTemp = (0 >>> 188 | 0 << -188) & ~0;
        guardCutoff = Long.reverse(1281274093986906112L);
        denyFlagA = (67108864 >>> 218 | 67108864 << ~218 + 1) & ~0;
        denyFlagB = Integer.reverse(0);
        argCountDn = (256 >>> 40 | 256 << -40) & ~0;
        argIndexD2 = Integer.reverse(0);
        startDepth = 0 >>> 214 | 0 << -214;
        thresholdLow = (805306368 >>> 60 | 805306368 << ~60 + 1) & ~0;
        thresholdMid = Integer.reverse(-1610612736);
        thresholdHigh = 128 >>> 196 | 128 << -196;
        stringIndexA = Integer.reverse(1073741824);
        stringKeyA = Long.reverse(-56415548263790127L);
        stringKeyB = Long.reverse(6052837899185946624L);
        acceptFlagA = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63;
        acceptFlagB = 128 >>> 167 | 128 << -167;
        acceptFlagC = (0 >>> 97 | 0 << ~97 + 1) & ~0;
        allowFlagA = Integer.reverse(Integer.MIN_VALUE);
        blockFlagA = Integer.reverse(Integer.MIN_VALUE);
        allowFlagB = Integer.reverse(0);
        emptyArgsA = (0 >>> 213 | 0 << -213) & ~0;
        scaleThreshold = 256000 >>> 200 | 256000 << ~200 + 1;
        scaleDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        formatDecimals = (64 >>> 70 | 64 << ~70 + 1) & ~0;
        secondsDivisor = Integer.reverse(398458880);
        argCountA = Integer.reverse(1073741824);
        argIndexA0 = (0 >>> 170 | 0 << ~170 + 1) & ~0;
        argIndexA1 = Integer.reverse(Integer.MIN_VALUE);
        argCountB = Integer.reverse(1073741824);
        argIndexB0 = Integer.reverse(0);
        argIndexB1 = (32 >>> 101 | 32 << -101) & ~0;
        argCountC = 67108864 >>> 249 | 67108864 << ~249 + 1;
        argIndexC0 = Integer.reverse(0);
        argIndexC1 = Integer.reverse(Integer.MIN_VALUE);
        emptyArgsB = 0 >>> 119 | 0 << -119;
        emptyArgsC = Integer.reverse(0);
        emptyArgsD = 0 >>> 137 | 0 << -137;
        emptyArgsE = 0 >>> 203 | 0 << -203;
        emptyArgsF = 0 >>> 148 | 0 << -148;
        emptyArgsG = Integer.reverse(0);
        emptyArgsH = Integer.reverse(0);
        argCountD = (67108864 >>> 249 | 67108864 << ~249 + 1) & ~0;
        argIndexD0 = Integer.reverse(0);
        emptyArgsI = Integer.reverse(0);
        argIndexD1 = Integer.reverse(Integer.MIN_VALUE);
        mask192 = 192 >>> 6 | 192 << -6;
        allBitsMask = (-1 >>> 89 | -1 << ~89 + 1) & ~0;
        longSeedA = Long.reverse(-6109253447449736751L);
        emptyArgsJ = Integer.reverse(0);
        skipFlagB = 32 >>> 229 | 32 << -229;
        timeoutMs = Long.reverse(1074108511127863296L);
        captchaModeA = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
        captchaModeB = 4 >>> 225 | 4 << ~225 + 1;
        cipherOffset = Integer.reverse(Integer.MIN_VALUE);
        keyOffset = Integer.reverse(0);
        arraySize = 256 >>> 6 | 256 << ~6 + 1;
        arraySizeB = (4 >>> 128 | 4 << -128) & ~0;
        fastLimitA = (768000 >>> 199 | 768000 << -199) & ~0;
        slowLimitA = Integer.reverse(1000341504);
        decryptedCache = new String[arraySize];
        encryptedStrings = new String[arraySizeB];
        initEncryptedStrings();
        fastLimitFinal = fastLimitA;
        slowLimit = slowLimitA;
        defaultDenied = new CompositeHandler(null, null, null);
    }

    @Override
    public ConnectionHandle checkJoinRequest(ProxyConnection connection, int duration, String mx, int segments, ConnectionOptions z) {
        this.firewallState.recordBlocked();
        if (AntiBotGuard.isAttackDetected()) {
            if (!AntiBotGuard.isBlockedAddress(connection.getRemoteAddress().getAddress())) {
                return ConnectionHandle.ALLOWED;
            }
            return mx.contains(ConnectionChecker.decodeFirst(stringIndexA, stringKeyA ^ stringKeyB)) ? ConnectionHandle.BLOCKED : ConnectionHandle.ALLOWED;
        }
        return ConnectionHandle.ALLOWED;
    }

    /**
     * Rebuilds the cached kick messages from the current settings.
     */
    @Override
    public void handle(ProxyConfig session) {
        messageHandler = this.applyWithSession(messageHandler, Messages.BLOCKED_JOIN.format(new Object[emptyArgsA]));
        String value = GuardSettings.RATE_VALUE.getValue() < scaleThreshold
                ? TextFormatter2.formatFixed(GuardSettings.RATE_VALUE.getValue() / scaleDivisor, formatDecimals)
                : Integer.toString(GuardSettings.RATE_VALUE.getValue() / secondsDivisor);
        Object[] blockedArgs = new Object[argCountA];
        blockedArgs[argIndexA0] = value;
        blockedArgs[argIndexA1] = JoinPenalty.INVALID_NAME.getWeight();
        blockedHandler = this.applyWithSession(blockedHandler, Messages.DELAYED_JOIN.format(blockedArgs));
        Object[] slowDownArgs = new Object[argCountB];
        slowDownArgs[argIndexB0] = value;
        slowDownArgs[argIndexB1] = JoinPenalty.REJOIN.getWeight();
        slowDown = this.applyWithSession(slowDown, Messages.DELAYED_JOIN.format(slowDownArgs));
        Object[] ipLimitedArgs = new Object[argCountC];
        ipLimitedArgs[argIndexC0] = value;
        ipLimitedArgs[argIndexC1] = JoinPenalty.LOGIN_BURST.getWeight();
        ipLimited = this.applyWithSession(ipLimited, Messages.DELAYED_JOIN.format(ipLimitedArgs));
        cooldown = this.applyWithSession(cooldown, Messages.JOIN_NOTICE.format(new Object[emptyArgsB]));
        throttled = this.applyWithSession(throttled, Messages.JOIN_WARNING.format(new Object[emptyArgsC]));
        rateLimited = this.applyWithSession(rateLimited, Messages.JOIN_ALERT.format(new Object[emptyArgsD]));
        serverUnsupported = this.applyWithSession(serverUnsupported, Messages.KICK_REASON.format(new Object[emptyArgsE]));
        proxyBlocked = this.applyWithSession(proxyBlocked, Messages.KICK_DETAIL.format(new Object[emptyArgsF]));
        defaultHandler = this.applyWithSession(defaultHandler, Messages.CHECK_NOTICE.format(new Object[emptyArgsG]));
        nameBlocked = this.applyWithSession(nameBlocked, Messages.PLAIN_NOTE.format(new Object[emptyArgsH]));
        PlayerInfo sessionHolder = settings.getPlayerInfo();
        Object[] waitingArgs = new Object[argCountD];
        waitingArgs[argIndexD0] = GuardSettings.DETAIL_FORMAT.format(new Object[emptyArgsI]);
        waitingArgs[argIndexD1] = sessionHolder == null ? ConnectionChecker.decodeSecond(mask192 & allBitsMask, longSeedA) : sessionHolder.getFirst();
        waiting = this.applyWithSession(waiting, Messages.STATUS_LINE.format(waitingArgs));
        allowed = this.applyWithSession(allowed, Messages.ERROR_NOTE.format(new Object[emptyArgsJ]));
    }

    @Override
    public ConnectionState2 verifyConnection(ProxyConnection connection) {
        firewallState.recordVerify();
        if (AntiBotGuard.isFilterActive() && AntiBotGuard.isBlocked(connection.getRemoteAddress().getAddress())) {
            return ConnectionState2.DENIED;
        }
        String nameKey = connection.getDescription();
        if (GuardSettings.isWhitelisted(connection.getRemoteAddress().getAddress(), nameKey)) {
            return ConnectionState2.DENIED;
        }
        long now = System.currentTimeMillis();
        JoinTracker strength = addressTracker.getTracker(nameKey);
        int result = strength.classifyTiming(now);
        if (result <= thresholdLow) {
            if (firewallState.isThrottling() && !strength.isFinished()) {
                return ConnectionState2.PENDING;
            }
            firewallState.recordAllowed();
            return ConnectionState2.DENIED;
        } else {
            if (result >= thresholdMid) {
                if (firewallState.checkBurst(now)) {
                    if (result >= thresholdHigh) {
                        blacklist.block(nameKey);
                    } else {
                        strength.applyPenalty(JoinPenalty.FAST_JOIN, now);
                    }
                }
            }
        }
        return ConnectionState2.PENDING;
    }

    @Override
    public boolean isTrustedSession(ProxyConnection connection) {
        firewallState.recordTrustCheck();
        if (GuardSettings.isWhitelisted(connection.getRemoteAddress().getAddress(), connection.getDescription())) {
            return allowFlagA != 0;
        }
        return firewallState.getTrustCounter().get() <= GuardSettings.TRUST_LIMIT.getValue() ? (blockFlagA & 1) != 0 : (allowFlagB & 1) != 0;
    }

    @Override
    @Nullable
    public Indexable resolveAction(ProxyConnection connection, String nameKey) {
        this.firewallState.recordAction();
        InetAddress address = connection.getRemoteAddress().getAddress();
        String nameLabel = connection.getDescription();
        if (GuardSettings.isWhitelisted(address, nameLabel)) {
            return null;
        }
        long now = System.currentTimeMillis();
        JoinTracker strength = this.addressTracker.getTracker(nameLabel);
        if (!connection.isLinked(strength)) {
            switch (strength.getPhase(now)) {
                case 1:
                case 2:
                case 3: {
                    return this.cooldown;
                }
                case 4: {
                    strength.applyPenalty(JoinPenalty.REJOIN, now);
                    return this.slowDown;
                }
            }
            this.blacklist.block(nameLabel);
            return defaultDenied;
        }
        if (nameKey.isEmpty()) {
            strength.applyPenalty(JoinPenalty.INVALID_NAME, now);
            if (this.firewallState.isUnderAttack(now)) {
                this.blacklist.block(nameLabel);
                return defaultDenied;
            }
            return this.blockedHandler;
        }
        if (strength.tryRecord(nameKey, now) && this.firewallState.isUnderAttack(now)) {
            int action = strength.nextStep();
            if (action >= codeLimitB) {
                switch (action) {
                    case 3: {
                        return this.throttled;
                    }
                    case 4: {
                        strength.applyPenalty(JoinPenalty.LOGIN_BURST, now);
                        return this.ipLimited;
                    }
                }
                this.blacklist.block(nameLabel);
                return defaultDenied;
            }
        }
        switch (strength.getCode()) {
            case -1: {
                boolean underAttack = this.firewallState.isUnderAttack(now);
                if (nameKey.length() < lengthLimit && GuardSettings.getNamePattern().matcher(nameKey).matches()) {
                    if (GuardSettings.getStrictPattern().matcher(nameKey).matches()) {
                        strength.setCode((byte) codeHard);
                        strength.applyPenalty(JoinPenalty.INVALID_NAME, now);
                        if (underAttack) {
                            this.blacklist.block(nameLabel);
                            return defaultDenied;
                        }
                        return this.blockedHandler;
                    }
                    strength.setCode((byte) codeTemp);
                } else {
                    strength.setCode((byte) codeSoft);
                    if (underAttack) {
                        this.blacklist.block(nameLabel);
                        return defaultDenied;
                    }
                    return this.messageHandler;
                }
                break;
            }
            case 1: {
                return this.messageHandler;
            }
            case 2: {
                return this.blockedHandler;
            }
        }
        long lastMessage = strength.getLastTime();
        strength.markAttempt(now);
        if (now - lastMessage <= GuardSettings.WINDOW_MS.getValue()) {
            switch (strength.getPhase(now)) {
                case 1:
                case 2:
                case 3: {
                    return this.cooldown;
                }
                case 4:
                case 5: {
                    return this.throttled;
                }
            }
            strength.applyPenalty(JoinPenalty.REJOIN, now);
            if (this.firewallState.isUnderAttack(now)) {
                this.blacklist.block(nameLabel);
                return defaultDenied;
            }
            return this.slowDown;
        }
        if (strength.isCooldownOver(now)) {
            // notify while the firewall is or recently was active
            JoinPenalty calculator = strength.getCounter();
            int d = this.firewallState.getSnapshot().isActive() || this.firewallState.wasAttackedWithin(now, guardCutoff) ? denyFlagA : denyFlagB;
            if (d != 0) {
                Messages taskCategory = Messages.LIMITED_JOIN;
                Object[] args = new Object[argCountDn];
                args[argIndexD2] = calculator.getWeight();
                String pumpAction = taskCategory.format(args);

                return this.sessionStore.createNotice(connection.getChannel(), connection.getStatus(), pumpAction);
            }
        }
        if (strength.getTotalJoins() >= GuardSettings.BURST_LIMIT.getValue()) {
            return this.rateLimited;
        }
        if (!this.settings.isAvailable() && strength.getAction() != ActionMode.DENY) {
            return this.serverUnsupported;
        }
        if (!this.proxyDetector.getDelay()) {
            return this.proxyBlocked;
        }
        if (!GuardSettings.CAPTCHA_ON.isEnabled()) {
            String p = strength.getStoredName();
            if (p != null && GuardSettings.isAllowedName(p)) {
                return this.nameBlocked;
            }
        }
        return this.applyAction(connection, strength, startDepth);
    }

    private Indexable applyAction(ProxyConnection connection, JoinTracker tracker, int index) {
        ActionMode mode = tracker.getAction();
        check: {
            switch (mode) {
                case ALLOW: {
                    this.addressTracker.addPending(connection.getRemoteAddress().getAddress(), tracker.getSessionKey(), connection.getStatus().getProtocol());
                    tracker.setAction(ActionMode.ALLOW);
                    break check;
                }
                case NONE: {
                    break check;
                }
                case DELAY: {
                    if (!GuardSettings.CAPTCHA_ON.isEnabled()) {
                        if (GuardSettings.isAllowedName(tracker.getStoredName())) {
                            return this.nameBlocked;
                        }
                    } else if ((!GuardSettings.FALLBACK_ON.isEnabled() || this.firewallState.getSnapshot().isActive() || this.firewallState.wasAttackedWithin(System.currentTimeMillis(), fallbackWindow)) && GuardSettings.isAllowedName(tracker.getStoredName())) {
                        tracker.setAction(ActionMode.CHALLENGE);
                        return this.waiting;
                    }

                    if (this.firewallState.getSnapshot().isActive()) {
                        tracker.setAction(ActionMode.WAIT);
                        break;
                    }
                    int mask = GuardSettings.MODE_VALUE.getValue();
                    byte code = tracker.getByteCode();
                    if (mask != seedLow && (mask != maskC || code == 0)) {
                        tracker.setAction(ActionMode.BLOCK);
                    } else {
                        tracker.setAction((code != JoinTracker.CODE_BLOCKED && GuardSettings.STRICT_ON.isEnabled() && this.proxyDetector.getDelayValue() < GuardSettings.LATENCY_LIMIT.getValue() && connection.getStatus().hasFlag(PacketFlag.TRUSTED) ? guardFlagB : keyE) != 0 ? ActionMode.CAPTCHA : ActionMode.CHALLENGE);
                    }
                    return this.applyAction(connection, tracker, index);
                }
                case CAPTCHA: {
                    break;
                }
                case BLOCK: {
                    return this.waiting;
                }
                case CHALLENGE: {
                    if ((connection.getStatus().hasFlag(PacketFlag.TRUSTED) && connection.getStatus().acceptsFlag(PacketFlag.SECURE) ? seedH : maskI) != 0) {
                        if (GuardSettings.RECHECK_ON.isEnabled() && this.firewallState.isUnderAttack(System.currentTimeMillis())) {
                            tracker.setAction(ActionMode.CHALLENGE);
                        }
                        return this.maskA;
                    }
                    tracker.setAction(ActionMode.CHALLENGE);
                    return this.waiting;
                }
                case WAIT:
                case PASS: {
                    tracker.setAction(ActionMode.BLOCK);
                    tracker.setFlag(keyJ != 0);
                    tracker.getPendingStore().markPending(tracker.getSessionKey());
                    // falls through
                }
                case DENY: {
                    if (!tracker.isFinished()) {
                        String p4 = tracker.getSessionKey();
                        ValueSupplier<Indexable> task = () -> {
                            FirewallSnapshot gui = this.firewallState.getSnapshot();
                            tracker.setFlag(skipFlagB != 0);
                            tracker.getPendingStore().markPending(p4);
                            if (!gui.isActive() || System.currentTimeMillis() - this.firewallState.getLastAttackTime() > timeoutMs) {
                                return null;
                            }

                            if (tracker.getStoredName() == null) {
                                this.addressTracker.addPending(connection.getRemoteAddress().getAddress(), tracker.getSessionKey(), connection.getStatus().getProtocol());
                            }
                            tracker.setAction(ActionMode.ALLOW);
                            return this.allowed;
                        };
                        int offset = keyK - index;
                        if (offset > 0) {
                            return new IndexedKey(task::call, offset);
                        }
                        return task.call();
                    }

                    if (GuardSettings.STRICT_ON.isEnabled() && connection.getStatus().hasFlag(PacketFlag.TRUSTED) && !tracker.getPendingStore().isPending(tracker.getSessionKey())) {
                        int token = GuardSettings.MODE_VALUE.getValue();
                        if ((token != codeLimitA && !this.firewallState.getSnapshot().isActive() && (token != maskM || tracker.getByteCode() == 0) ? strictFlagOff : seedN) != 0) {
                            return this.maskA;
                        }
                    }
                    return null;
                }
                default: {
                    throw new IllegalStateException(ConnectionChecker.decodeThird(errorIndexA, longKeyA ^ longKeyB) + connection.getRemoteAddress() + ConnectionChecker.decodeFourth(errorIndexB, longKeyC) + mode);
                }
            }
            return new CipherStrings(this.defaultHandler, token -> {
                if (token) {
                    tracker.setAction(ActionMode.CHALLENGE);
                    return;
                }
                int mask = GuardSettings.MODE_VALUE.getValue();
                byte code = tracker.getByteCode();
                if (mask != captchaModeA && !this.firewallState.getSnapshot().isActive() && (mask != captchaModeB || code == 0)) {
                    tracker.setAction(ActionMode.BLOCK);
                    return;
                }
                tracker.setAction((code != JoinTracker.CODE_BLOCKED && GuardSettings.STRICT_ON.isEnabled() && this.proxyDetector.getDelayValue() < GuardSettings.LATENCY_LIMIT.getValue() && connection.getStatus().hasFlag(PacketFlag.TRUSTED) ? cipherOffset : keyOffset) != 0 ? ActionMode.CAPTCHA : ActionMode.CHALLENGE);
            }, cipherRange, maskG);
        }
        if (tracker.getStoredName() != null) {
            tracker.setAction(ActionMode.DENY);
            return this.applyAction(connection, tracker, index);
        }
        if (index == 0 && !this.firewallState.isUnderAttack(System.currentTimeMillis()) && this.addressTracker.getPendingCount() <= GuardSettings.PENDING_LIMIT.getValue()) {
            int q = GuardSettings.BURST_COUNT.getValue();
            if (q > 0) {
                return new IndexedKey(() -> this.applyAction(connection, tracker, index + q), q);
            }
        }
        return this.defaultHandler;
    }

    private static void initEncryptedStrings() {
        try {
            ConnectionChecker.cipherKey = -8389722690674889473L;
            long k = ConnectionChecker.cipherKey ^ 0xb6e82fb08b309088L;
            Cipher cp = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kd = new byte[8];
            kd[0] = (byte) (int) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kd[i] = (byte) (int) (k << i * 8 >>> 56);
            }
            cp.init(2, sf.generateSecret(new DESKeySpec(kd)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ChunkStringHelper.reveal("", (byte) 30, 69);
                        encryptedStrings[1] = StringDecoder1.reveal("", (byte) 30, 69);
                        encryptedStrings[2] = StringDecoderG.unmask("", (byte) 30, 70);
                        encryptedStrings[3] = CipherErrorStrings.reveal("", (byte) 30, 69);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderB3.decode("", (byte) 30, 67);
                        encryptedStrings[1] = ChunkStringHelper.unscramble("", (byte) 30, 68);
                        encryptedStrings[2] = StringDecoder2.unmask("", (byte) 30, 70);
                        encryptedStrings[3] = CipherErrorStrings.decrypt("", (byte) 30, 66);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder3.unscramble("", (byte) 30, 68);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = ExceptionMessageDecoder1.decrypt("", (byte) 30, 66);
                        continue;
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // looked up by name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = key ^ 42L ^ 0xb6e82fb08b309088L;
        if (decryptedCache[index] == null) {
            Cipher cp;
            SecretKeyFactory sf;
            try {
                cp = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.unmask("", (byte) 40, 70));
            }
            byte[] kd = new byte[8];
            kd[0] = (byte) (int) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                kd[i] = (byte) (int) (k << i * 8 >>> 56);
            }
            cp.init(2, sf.generateSecret(new DESKeySpec(kd)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cp.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public boolean isAcceptedSession(ProxyConnection connection) {
        firewallState.recordAcceptCheck();
        if (GuardSettings.isWhitelisted(connection.getRemoteAddress().getAddress(), connection.getDescription())) {
            return acceptFlagA != 0;
        }
        return firewallState.getJoinCounter().get() <= GuardSettings.SLOW_LIMIT.getValue() ? (acceptFlagB & 1) != 0 : (acceptFlagC & 1) != 0;
    }

    // bootstrap for the string decoding call sites
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionChecker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChunkStringHelper.unmask("", (byte) 37, 70),
                            ConnectionChecker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder4.decode("", (byte) 37, 67) + name + StringDecoder5.decrypt("", (byte) 37, 66)
                    + type.toString(), e);
        }
    }

    @Generated
    public ConnectionChecker(AntiBotManager firewallState,
                             ConnectionTracker addressTracker,
                             ConnectionManager blacklist,
                             ServerContext settings,
                             ProxyEventListener proxyDetector,
                             MessageWriter sessionStore) {
        this.firewallState = firewallState;
        this.addressTracker = addressTracker;
        this.blacklist = blacklist;
        this.settings = settings;
        this.proxyDetector = proxyDetector;
        this.sessionStore = sessionStore;
    }

    private CompositeHandler applyWithSession(@Nullable CompositeHandler firewall, String str) {
        if (firewall != null) {
            firewall.reset();
        }
        return this.sessionStore.buildMessages(str);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    private static String decodeFirst(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }

        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle lookupHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConnectionChecker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }

        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSecond(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }

        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeThird(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }

        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decodeFourth(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);

        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }

        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object site, LinkageError linkage) {
            this.value = site;
            this.error = linkage;
        }

        static CallSiteCache keep(int index, Object site, LinkageError linkage) {
            cells.compareAndSet(index, null, new CallSiteCache(site, linkage));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);

                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveCause) {
            if (reflectiveCause.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveCause.getCause();
            }

            LinkageError linkage = new IncompatibleClassChangeError(reflectiveCause.getMessage());

            if (reflectiveCause instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(reflectiveCause.getMessage());
            }

            if (reflectiveCause instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(reflectiveCause.getMessage());
            }

            if (reflectiveCause instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(reflectiveCause.getMessage());
            }

            linkage.initCause(reflectiveCause.getCause() == null ? reflectiveCause : reflectiveCause.getCause());

            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

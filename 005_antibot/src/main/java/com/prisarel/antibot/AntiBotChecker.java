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

public class AntiBotChecker implements Callback, AccessChecker {

    private static int rejectArgCount;
    private static int checkSuspiciousMode;
    private static int checkNoCaptchaFlag;
    private static int trustedAllowFlag;
    private static int punishmentKeyIndex;
    private static int secondaryActionIndex;
    private static int warnFlag;
    private HandlerTriple blockedHandler;
    private HandlerTriple rejectHandler;
    private static int serverNameArgCount;
    private static long keySeed;
    private static int finalCaptchaFlag;
    private final NoOpPacket2 noOpPacket = new NoOpPacket2();
    private static int strictNameStatus;
    private static int retryArgCount;
    private final FallbackSettings configuration;
    private static int bypassTrustFlag;
    private static int maxWait;
    private HandlerTriple acceptHandler;
    private static long stateErrorSuffixKey;
    private static int lowThreshold;
    private static double ratio;
    private static int midThreshold;
    private static long windowMillis;
    private static int timeoutArgCount;
    private static long stateErrorSuffixMask;
    private HandlerTriple timeoutHandler;
    private static int delayArgCount;
    private static int finalPassFlag;
    private static int encodedCount;
    private static int stateErrorSuffixIndex;
    private static int spareTimeoutValue;
    private static int acceptArgCount;
    private static int deferredDelay;
    private static long warningWindow;
    private static int overLimitPermissionFlag;
    private static int quietFlag;
    private final ServerPinger proxyDetector;
    private static int queueArgCount;
    private static int spareDelayValue;
    private static int precision;
    private static int initialAttempt;
    private HandlerTriple secondaryHandler;
    private static int invalidNameStatus;
    private static int blockedArgCount;
    private static int secondaryArgCount;
    private static int highWaterMark;
    private static int captchaUnsupportedFlag;
    private static int secondaryDelayIndex;
    private static int hostMarkerMask;
    private static final int SPARE_DELAY;
    private static int checkAlwaysMode;
    private static int deferredTimeout;
    private static String[] encodedStrings;
    private static int finalAlwaysMode;
    private static long missingNameKey;
    private static int captchaSupportedFlag;
    private static int deferredAlwaysMode;
    private final AddressFilter2 blockManager;
    private static int minStrikeLevel;
    private static int trustedPermissionFlag;
    private static int rejectServerIndex;
    private static int overLimitAllowFlag;
    private static int deferredSuspiciousMode;
    private HandlerTriple cachedHandler;
    private static int underLimitAllowFlag;
    private static int cachedArgCount;
    private HandlerTriple tertiaryHandler;
    private static int cachedActionIndex;
    private static int tertiaryDelayIndex;
    private static int throttleArgCount;
    private static int underLimitPermissionFlag;
    private static int decodedCount;
    private HandlerTriple waitHandler;
    private HandlerTriple retryHandler;
    private static int rejectNameIndex;
    private static int tertiaryArgCount;
    private static int tertiaryActionIndex;
    private static long timeoutSeed = Long.reverse(1281274093986906112L);
    private static int waitArgCount;
    private static final HandlerTriple BLOCKED_RESULT;
    private static int punishmentArgCount;
    private final ConnectionState connectionState;
    private static int finalSuspiciousMode;
    private HandlerTriple nameHandler;
    private HandlerTriple throttleHandler;
    private static int checkCaptchaFlag;
    private HandlerTriple delayHandler;
    private static int waitTrustFlag;
    private static String[] decodedStrings;
    private static long stateErrorKey;
    private static int stateErrorIndex;
    private final AddressTracker addressTracker;
    private static int deferredNoCaptchaFlag;
    private static int maxLength;
    private HandlerTriple queueHandler;
    private static int missingNameMask;
    private static int unitThreshold;
    private final PacketEncoder2 entryCache;
    private static int cachedDelayIndex;
    private static int validNameStatus;
    private static int hostMarkerIndex;
    private static int missingNameIndex;
    private static final int SPARE_TIMEOUT;
    private static int divisor;
    private static int deferredCaptchaFlag;
    private static int nameArgCount;
    private static long hostMarkerKey;

    static {
        checkAlwaysMode = 32 >>> 101 | 32 << -101;
        checkSuspiciousMode = Integer.reverse(1073741824);
        checkCaptchaFlag = Integer.reverse(Integer.MIN_VALUE);
        checkNoCaptchaFlag = 0 >>> 76 | 0 << -76;
        deferredDelay = Integer.reverse(796917760);
        deferredTimeout = Integer.reverse(1000341504);
        captchaSupportedFlag = (65536 >>> 80 | 65536 << -80) & ~0;
        captchaUnsupportedFlag = Integer.reverse(0);
        bypassTrustFlag = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
        maxWait = -1149239296 >>> 21 | -1149239296 << -21;
        finalAlwaysMode = 134217728 >>> 91 | 134217728 << -91;
        finalSuspiciousMode = 134217728 >>> 26 | 134217728 << -26;
        finalCaptchaFlag = Integer.reverse(Integer.MIN_VALUE);
        finalPassFlag = (0 >>> 206 | 0 << -206) & ~0;
        stateErrorIndex = Integer.reverse(0);
        stateErrorKey = Long.reverse(-675901979472882754L);
        stateErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        stateErrorSuffixKey = Long.reverse(-820017167548738626L);
        stateErrorSuffixMask = Long.reverse(144115188075855872L);
        minStrikeLevel = Integer.reverse(-1073741824);
        maxLength = (192 >>> 35 | 192 << ~35 + 1) & ~0;
        invalidNameStatus = Integer.reverse(Integer.MIN_VALUE);
        strictNameStatus = (128 >>> 230 | 128 << -230) & ~0;
        validNameStatus = Integer.reverse(0);
        warningWindow = Long.reverse(1281274093986906112L);
        warnFlag = Integer.reverse(Integer.MIN_VALUE);
        quietFlag = Integer.reverse(0);
        punishmentArgCount = (512 >>> 73 | 512 << ~73 + 1) & ~0;
        punishmentKeyIndex = Integer.reverse(0);
        initialAttempt = Integer.reverse(0);
        lowThreshold = Integer.reverse(-1073741824);
        midThreshold = Integer.reverse(-1610612736);
        highWaterMark = Integer.reverse(268435456);
        hostMarkerIndex = Integer.reverse(1073741824);
        hostMarkerMask = Integer.reverse(-1);
        hostMarkerKey = Long.reverse(-675901979472882754L);
        trustedPermissionFlag = Integer.reverse(Integer.MIN_VALUE);
        underLimitPermissionFlag = (1024 >>> 10 | 1024 << ~10 + 1) & ~0;
        overLimitPermissionFlag = (0 >>> 67 | 0 << -67) & ~0;
        trustedAllowFlag = 67108864 >>> 122 | 67108864 << -122;
        underLimitAllowFlag = (16 >>> 100 | 16 << ~100 + 1) & ~0;
        overLimitAllowFlag = (0 >>> 170 | 0 << -170) & ~0;
        retryArgCount = Integer.reverse(0);
        unitThreshold = (-402653181 >>> 56 | -402653181 << -56) & ~0;
        ratio = Double.longBitsToDouble(Long.reverse(192770L));
        precision = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        divisor = Integer.reverse(398458880);
        cachedArgCount = Integer.reverse(1073741824);
        cachedDelayIndex = Integer.reverse(0);
        cachedActionIndex = Integer.reverse(Integer.MIN_VALUE);
        secondaryArgCount = (1024 >>> 73 | 1024 << -73) & ~0;
        secondaryDelayIndex = Integer.reverse(0);
        secondaryActionIndex = Integer.reverse(Integer.MIN_VALUE);
        tertiaryArgCount = Integer.reverse(1073741824);
        tertiaryDelayIndex = Integer.reverse(0);
        tertiaryActionIndex = Integer.reverse(Integer.MIN_VALUE);
        acceptArgCount = Integer.reverse(0);
        queueArgCount = Integer.reverse(0);
        throttleArgCount = Integer.reverse(0);
        delayArgCount = Integer.reverse(0);
        blockedArgCount = 0 >>> 181 | 0 << -181;
        waitArgCount = Integer.reverse(0);
        nameArgCount = (0 >>> 106 | 0 << ~106 + 1) & ~0;
        rejectArgCount = Integer.reverse(1073741824);
        rejectServerIndex = (0 >>> 210 | 0 << -210) & ~0;
        serverNameArgCount = Integer.reverse(0);
        rejectNameIndex = Integer.reverse(Integer.MIN_VALUE);
        missingNameIndex = Integer.reverse(-1073741824);
        missingNameMask = (-1 >>> 153 | -1 << ~153 + 1) & ~0;
        missingNameKey = Long.reverse(-675901979472882754L);
        timeoutArgCount = Integer.reverse(0);
        waitTrustFlag = Integer.reverse(Integer.MIN_VALUE);
        windowMillis = Long.reverse(1074108511127863296L);
        deferredAlwaysMode = 65536 >>> 144 | 65536 << ~144 + 1;
        deferredSuspiciousMode = Integer.reverse(1073741824);
        deferredCaptchaFlag = Integer.reverse(Integer.MIN_VALUE);
        deferredNoCaptchaFlag = Integer.reverse(0);
        decodedCount = Integer.reverse(536870912);
        encodedCount = 16777216 >>> 150 | 16777216 << ~150 + 1;
        spareDelayValue = Integer.reverse(1000341504);
        spareTimeoutValue = Integer.reverse(250085376);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        SPARE_DELAY = spareDelayValue;
        SPARE_TIMEOUT = spareTimeoutValue;
        BLOCKED_RESULT = new HandlerTriple(null, null, null);
    }

    @Override
    public ToggleKind lookupProfile(ClientConnection connection) {
        connectionState.countProfileLookup();
        if (AddressRules.isAllowListEnabled() && AddressRules.isAllowListed(connection.getRemoteAddress().getAddress())) {
            return ToggleKind.PASS;
        }
        String name = connection.getRemoteName();
        if (BotConfig.isTrusted(connection.getRemoteAddress().getAddress(), name)) {
            return ToggleKind.PASS;
        }
        long timestamp = System.currentTimeMillis();
        CacheEntry entry = addressTracker.getOrCreateEntry(name);
        int ips = entry.countRecentPings(timestamp);
        if (ips <= lowThreshold) {
            if (!connectionState.isStrict() || entry.isVerified()) {
                connectionState.countAccepted();
                return ToggleKind.PASS;
            }
        } else if (ips >= midThreshold && connectionState.isPingFlood(timestamp)) {
            if (ips >= highWaterMark) {
                blockManager.block(name);
            } else {
                entry.apply(SessionAction.PING_FLOOD, timestamp);
            }
        }
        return ToggleKind.CHECK;
    }

    private HandlerTriple resolveEntry(@Nullable HandlerTriple prev, String msg) {
        if (prev != null) {
            prev.release();
        }
        return entryCache.encodeString(msg);
    }

    private static void initStrings() {
        try {
            keySeed = 9063653992221735215L;
            long realSeed = keySeed ^ 0x561e9ec13d3728e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] realKeyBytes = new byte[8];
            realKeyBytes[0] = (byte) (realSeed >>> 56);
            for (int index = 1; index < 8; index++) {
                realKeyBytes[index] = (byte) (realSeed << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(realKeyBytes)), new IvParameterSpec(new byte[8]));
            int loopLimit = 1;
            for (int i = 0; i < loopLimit; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder06.decode("", (byte) 50, 70);
                        encodedStrings[1] = StringDecoder1.unscramble("", (byte) 50, 66);
                        encodedStrings[2] = StringCipherGamma.decode("", (byte) 50, 69);
                        encodedStrings[3] = StringDecoder1.unscramble("", (byte) 50, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder1.unscramble("", (byte) 50, 66);
                        encodedStrings[1] = StringDecoder7.unscramble("", (byte) 50, 66);
                        encodedStrings[2] = StringDecoder1.decode("", (byte) 50, 70);
                        encodedStrings[3] = ErrorMessageDecoder.reveal("", (byte) 50, 68);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoder10.decode("", (byte) 50, 70);
                        break;
                    case 4:
                        encodedStrings[0] = DecoderEleven.restore("", (byte) 50, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    // Links the call sites to the string table lookup "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AntiBotChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderSix.restore("", (byte) 116, 67),
                            AntiBotChecker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.reveal("", (byte) 116, 68) + name
                    + StringDecoder3.restore("", (byte) 116, 67) + type.toString(), e);
        }
    }

    @Override
    public boolean isAllowed(ClientConnection connection) {
        connectionState.countAllowCheck();
        if (BotConfig.isTrusted(connection.getRemoteAddress().getAddress(), connection.getRemoteName())) {
            return trustedAllowFlag != 0;
        }
        return connectionState.getAllowCounter().get() <= BotConfig.ALLOW_LIMIT.intValue() ? (underLimitAllowFlag & 1) != 0
                : (overLimitAllowFlag & 1) != 0;
    }

    @Override
    public boolean hasPermission(ClientConnection connection) {
        connectionState.countPermissionCheck();
        if (BotConfig.isTrusted(connection.getRemoteAddress().getAddress(), connection.getRemoteName())) {
            return trustedPermissionFlag != 0;
        }
        return connectionState.getPermissionCounter().get() <= BotConfig.PERMISSION_LIMIT.intValue() ? (underLimitPermissionFlag & 1) != 0
                : (overLimitPermissionFlag & 1) != 0;
    }

    @Override
    @Nullable
    public Tag authenticate(ClientConnection connection, String message) {
        connectionState.countAuthentication();
        InetAddress address = connection.getRemoteAddress().getAddress();
        String iphash = connection.getRemoteName();
        if (BotConfig.isTrusted(address, iphash)) {
            return null;
        }
        long timestamp = System.currentTimeMillis();
        CacheEntry entry = addressTracker.getOrCreateEntry(iphash);
        if (!connection.isAllowed(entry)) {
            switch (entry.recordAttempt(timestamp)) {
                case 1:
                case 2:
                case 3:
                    return acceptHandler;

                case 4:
                    entry.apply(SessionAction.FAST_RECONNECT, timestamp);
                    return secondaryHandler;

                default:
                    blockManager.block(iphash);
                    return BLOCKED_RESULT;

            }
        }
        if (message.isEmpty()) {
            entry.apply(SessionAction.INVALID_NAME, timestamp);
            if (connectionState.isOverloaded(timestamp)) {
                blockManager.block(iphash);
                return BLOCKED_RESULT;
            }
            return cachedHandler;
        }
        boolean ipIsOkay = entry.checkName(message, timestamp) && connectionState.isOverloaded(timestamp);
        if (ipIsOkay) {
            int delay = entry.getStrikeLevel();
            if (delay >= minStrikeLevel) {
                switch (delay) {
                    case 3:
                        return queueHandler;

                    case 4:
                        entry.apply(SessionAction.NAME_CHANGE, timestamp);
                        return tertiaryHandler;

                    default:
                        blockManager.block(iphash);
                        return BLOCKED_RESULT;

                }
            }
        }
        switch (entry.getNameStatus()) {
            case -1:
                boolean accountIsDisabled = connectionState.isOverloaded(timestamp);
                if (message.length() < maxLength && BotConfig.getNamePattern().matcher(message).matches()) {
                    if (BotConfig.getStrictNamePattern().matcher(message).matches()) {
                        entry.setNameStatus((byte) strictNameStatus);
                        entry.apply(SessionAction.INVALID_NAME, timestamp);
                        if (accountIsDisabled) {
                            blockManager.block(iphash);
                            return BLOCKED_RESULT;
                        }
                        return cachedHandler;
                    } else {
                        entry.setNameStatus((byte) validNameStatus);
                    }
                } else {
                    entry.setNameStatus((byte) invalidNameStatus);
                    if (accountIsDisabled) {
                        blockManager.block(iphash);
                        return BLOCKED_RESULT;
                    }
                    return retryHandler;
                }
                break;

            case 1:
                return retryHandler;

            case 2:
                return cachedHandler;

            default:
                break;
        }
        long lastSeen = entry.getLastJoin();
        entry.setLastJoin(timestamp);
        if (timestamp - lastSeen <= BotConfig.REJOIN_DELAY.intValue()) {
            switch (entry.recordAttempt(timestamp)) {
                case 1:
                case 2:
                case 3:
                    return acceptHandler;

                case 4:
                case 5:
                    return queueHandler;

                default:
                    entry.apply(SessionAction.FAST_RECONNECT, timestamp);
                    if (connectionState.isOverloaded(timestamp)) {
                        blockManager.block(iphash);
                        return BLOCKED_RESULT;
                    }
                    return secondaryHandler;

            }
        } else if (entry.isPunished(timestamp)) {
            SessionAction action = entry.getPunishment();
            if ((!connectionState.getPhase().isActive() && !connectionState.isOverloadedWithin(timestamp, warningWindow)
                    ? quietFlag : warnFlag) != 0) {
                MessageTemplates template = MessageTemplates.PUNISHED;
                Object[] args = new Object[punishmentArgCount];
                args[punishmentKeyIndex] = action.key();
                String formattedString = template.format(args);
                return entryCache.encodeChannel(connection.getChannel(), connection.getState(), formattedString);
            }
        }
        if (entry.getFailures() >= BotConfig.MAX_FAILURES.intValue()) {
            return throttleHandler;
        } else if (!proxyDetector.isOnline() && entry.getCheckType() != CheckType.CHECKING) {
            return delayHandler;
        } else if (!configuration.isAvailable()) {
            return blockedHandler;
        } else if (!BotConfig.REJECT_BLOCKED_NAMES.isEnabled()) {
            String lastNick = entry.getLinkedName();
            if (lastNick != null && BotConfig.isBlockedName(lastNick)) {
                return nameHandler;
            }
        }
        return resolveAccess(connection, entry, initialAttempt);
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long realSeed = seed ^ 0x40L ^ 0x561e9ec13d3728e8L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder10.reveal("", (byte) 71, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (realSeed >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (realSeed << position * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    public PhaseKind createSession(ClientConnection connection, int protocol, String host, int port, SessionContext context) {
        connectionState.countSessionCreation();

        if (AddressRules.isHostRuleEnabled() && AddressRules.matchesHostRule(connection.getRemoteAddress().getAddress())
                && host.contains(decodeString(hostMarkerIndex & hostMarkerMask, hostMarkerKey))) {
            return PhaseKind.BYPASS;
        }
        return PhaseKind.CONTINUE;
    }

    private Tag resolveAccess(ClientConnection connection, CacheEntry entry, int attempt) {
        CheckType type = entry.getCheckType();

        // Fresh and tracked entries leave this block and are handled below it.
        tracking: {
            switch (type) {
                case FRESH:
                    addressTracker.register(connection.getRemoteAddress().getAddress(), entry.getName(),
                            connection.getState().getVersion());
                    entry.setCheckType(CheckType.TRACKED);
                    break tracking;

                case TRACKED:
                    break tracking;

                case CHECKING: {
                    if (!BotConfig.REJECT_BLOCKED_NAMES.isEnabled()) {
                        if (BotConfig.isBlockedName(entry.getLinkedName())) {
                            return nameHandler;
                        }
                    } else if ((!BotConfig.REJECT_ONLY_UNDER_ATTACK.isEnabled() || connectionState.getPhase().isActive()
                            || connectionState.isOverloadedWithin(System.currentTimeMillis(), timeoutSeed))
                            && BotConfig.isBlockedName(entry.getLinkedName())) {
                        entry.setCheckType(CheckType.REJECTED);
                        return rejectHandler;
                    }
                    if (connectionState.getPhase().isActive()) {
                        entry.setCheckType(CheckType.WAITING);
                        break;
                    }
                    int proxyAction = BotConfig.CHECK_MODE.intValue();
                    byte proxyState = entry.getProxyState();
                    if (proxyAction != checkAlwaysMode && (proxyAction != checkSuspiciousMode || proxyState == 0)) {
                        entry.setCheckType(CheckType.COMPLETED);
                    } else {
                        entry.setCheckType((proxyState != CacheEntry.PROXY_DETECTED
                                && BotConfig.CAPTCHA_ENABLED.isEnabled()
                                && configuration.getCaptchaCount() < BotConfig.CAPTCHA_LIMIT.intValue()
                                && connection.getState().hasFlag(PacketType.PRIMARY_CAPTCHA)
                                ? checkCaptchaFlag : checkNoCaptchaFlag) != 0 ? CheckType.CAPTCHA : CheckType.REJECTED);
                    }
                    return resolveAccess(connection, entry, attempt);
                }

                case WAITING:
                    break;

                case REJECTED:
                    return rejectHandler;

                case CAPTCHA:
                    if ((connection.getState().hasFlag(PacketType.PRIMARY_CAPTCHA)
                            && connection.getState().hasFeature(PacketType.SECONDARY_CAPTCHA)
                            ? captchaSupportedFlag : captchaUnsupportedFlag) != 0) {
                        if (BotConfig.REJECT_CAPTCHA_ON_FLOOD.isEnabled()
                                && connectionState.isOverloaded(System.currentTimeMillis())) {
                            entry.setCheckType(CheckType.REJECTED);
                        }
                        return noOpPacket;
                    }
                    entry.setCheckType(CheckType.REJECTED);
                    return rejectHandler;

                case PASSED:
                case SKIPPED:
                    entry.setCheckType(CheckType.COMPLETED);
                    entry.setTrusted(bypassTrustFlag != 0);
                    entry.getHistory().track(entry.getName());
                    // fall through

                case COMPLETED:
                    if (!entry.isVerified()) {
                        String requestedHost = entry.getName();
                        ResultSupplier result = () -> {
                            CheckPhase currentPhase = connectionState.getPhase();
                            entry.setTrusted(waitTrustFlag != 0);
                            entry.getHistory().track(requestedHost);
                            if (currentPhase.isActive()
                                    && System.currentTimeMillis() - connectionState.getPhaseStart() <= windowMillis) {
                                if (entry.getLinkedName() == null) {
                                    addressTracker.register(connection.getRemoteAddress().getAddress(), entry.getName(),
                                            connection.getState().getVersion());
                                }
                                entry.setCheckType(CheckType.TRACKED);
                                return timeoutHandler;
                            }
                            return null;
                        };
                        int missingMs = maxWait - attempt;
                        if (missingMs > 0) {
                            return new CachedValue(result::call, missingMs);
                        }
                        return (Tag) result.call();
                    }
                    if (BotConfig.CAPTCHA_ENABLED.isEnabled() && connection.getState().hasFlag(PacketType.PRIMARY_CAPTCHA)
                            && !entry.getHistory().contains(entry.getName())) {
                        int captchaAction = BotConfig.CHECK_MODE.intValue();
                        if ((captchaAction != finalAlwaysMode && !connectionState.getPhase().isActive()
                                && (captchaAction != finalSuspiciousMode || entry.getProxyState() == 0)
                                ? finalPassFlag : finalCaptchaFlag) != 0) {
                            return noOpPacket;
                        }
                    }
                    return null;

                default:
                    throw new IllegalStateException(decodeErrorPrefix(stateErrorIndex, stateErrorKey)
                            + connection.getRemoteAddress()
                            + decodeErrorInfix(stateErrorSuffixIndex, stateErrorSuffixKey ^ stateErrorSuffixMask)
                            + type);
            }
            return new DeferredResolver(waitHandler, failed -> {
                if (failed) {
                    entry.setCheckType(CheckType.REJECTED);
                } else {
                    int proxyAction = BotConfig.CHECK_MODE.intValue();
                    byte proxyState = entry.getProxyState();
                    if (proxyAction != deferredAlwaysMode && !connectionState.getPhase().isActive()
                            && (proxyAction != deferredSuspiciousMode || proxyState == 0)) {
                        entry.setCheckType(CheckType.COMPLETED);
                    } else {
                        entry.setCheckType((proxyState != CacheEntry.PROXY_DETECTED
                                && BotConfig.CAPTCHA_ENABLED.isEnabled()
                                && configuration.getCaptchaCount() < BotConfig.CAPTCHA_LIMIT.intValue()
                                && connection.getState().hasFlag(PacketType.PRIMARY_CAPTCHA)
                                ? deferredCaptchaFlag : deferredNoCaptchaFlag) != 0 ? CheckType.CAPTCHA : CheckType.REJECTED);
                    }
                }
            }, deferredDelay, deferredTimeout);
        }
        if (entry.getLinkedName() != null) {
            entry.setCheckType(CheckType.CHECKING);
            return resolveAccess(connection, entry, attempt);
        }
        if (attempt == 0 && !connectionState.isOverloaded(System.currentTimeMillis())
                && addressTracker.countEntries() <= BotConfig.QUEUE_LIMIT.intValue()) {
            int delay = BotConfig.QUEUE_DELAY.intValue();
            if (delay > 0) {
                return new CachedValue(() -> resolveAccess(connection, entry, attempt + delay), delay);
            }
        }
        return waitHandler;
    }

    @Override
    public void handle(AntiBotPlugin plugin) {
        retryHandler = resolveEntry(retryHandler, MessageTemplates.BAD_NAME.format(new Object[retryArgCount]));
        String delay = BotConfig.PUNISH_TIME.intValue() < unitThreshold
                ? MessageFormatter.formatDecimal(BotConfig.PUNISH_TIME.intValue() / ratio, precision)
                : Integer.toString(BotConfig.PUNISH_TIME.intValue() / divisor);
        HandlerTriple previousCached = this.cachedHandler;
        MessageTemplates cachedTemplate = MessageTemplates.TEMP_BLOCK;
        Object[] cachedArgs = new Object[cachedArgCount];
        cachedArgs[cachedDelayIndex] = delay;
        cachedArgs[cachedActionIndex] = SessionAction.INVALID_NAME.key();
        this.cachedHandler = resolveEntry(previousCached, cachedTemplate.format(cachedArgs));
        HandlerTriple previousSecondary = this.secondaryHandler;
        MessageTemplates secondaryTemplate = MessageTemplates.TEMP_BLOCK;
        Object[] secondaryArgs = new Object[secondaryArgCount];
        secondaryArgs[secondaryDelayIndex] = delay;
        secondaryArgs[secondaryActionIndex] = SessionAction.FAST_RECONNECT.key();
        this.secondaryHandler = resolveEntry(previousSecondary, secondaryTemplate.format(secondaryArgs));
        HandlerTriple previousTertiary = this.tertiaryHandler;
        MessageTemplates tertiaryTemplate = MessageTemplates.TEMP_BLOCK;
        Object[] tertiaryArgs = new Object[tertiaryArgCount];
        tertiaryArgs[tertiaryDelayIndex] = delay;
        tertiaryArgs[tertiaryActionIndex] = SessionAction.NAME_CHANGE.key();
        this.tertiaryHandler = resolveEntry(previousTertiary, tertiaryTemplate.format(tertiaryArgs));
        acceptHandler = resolveEntry(acceptHandler, MessageTemplates.RECONNECT.format(new Object[acceptArgCount]));
        queueHandler = resolveEntry(queueHandler, MessageTemplates.QUEUED.format(new Object[queueArgCount]));
        throttleHandler = resolveEntry(throttleHandler, MessageTemplates.TOO_MANY_FAILURES.format(new Object[throttleArgCount]));
        delayHandler = resolveEntry(delayHandler, MessageTemplates.SERVER_OFFLINE.format(new Object[delayArgCount]));
        blockedHandler = resolveEntry(blockedHandler, MessageTemplates.UNAVAILABLE.format(new Object[blockedArgCount]));
        waitHandler = resolveEntry(waitHandler, MessageTemplates.WAIT.format(new Object[waitArgCount]));
        nameHandler = resolveEntry(nameHandler, MessageTemplates.BLOCKED_NAME.format(new Object[nameArgCount]));
        EncodedName name = proxyDetector.getResponse();
        HandlerTriple previousReject = this.rejectHandler;
        MessageTemplates rejectTemplate = MessageTemplates.REJECTED;
        Object[] rejectArgs = new Object[rejectArgCount];
        rejectArgs[rejectServerIndex] = BotConfig.SERVER_NAME.format(new Object[serverNameArgCount]);
        rejectArgs[rejectNameIndex] = name == null ? decodeLabel(missingNameIndex & missingNameMask, missingNameKey)
                : name.getName();
        this.rejectHandler = resolveEntry(previousReject, rejectTemplate.format(rejectArgs));
        timeoutHandler = resolveEntry(timeoutHandler, MessageTemplates.TIMEOUT.format(new Object[timeoutArgCount]));
    }

    @Generated
    public AntiBotChecker(ConnectionState connectionState, AddressTracker addressTracker, AddressFilter2 blockManager,
            ServerPinger proxyDetector, FallbackSettings configuration, PacketEncoder2 entryCache) {
        this.connectionState = connectionState;
        this.addressTracker = addressTracker;
        this.blockManager = blockManager;
        this.proxyDetector = proxyDetector;
        this.configuration = configuration;
        this.entryCache = entryCache;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeString(int r0, long r1) {
        CallSiteLinkage w = CallSiteLinkage.cells.get(0);
        if (w == null) {
            try {
                w = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                w = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) w.get()).getTarget().invokeExact(r0, r1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage w = CallSiteLinkage.cells.get(1);
        if (w == null) {
            try {
                w = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotChecker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                w = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                w = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) w.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType decodeType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    private static String decodeErrorPrefix(int r0, long r1) {
        CallSiteLinkage w = CallSiteLinkage.cells.get(2);
        if (w == null) {
            try {
                w = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                w = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) w.get()).getTarget().invokeExact(r0, r1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeErrorInfix(int r0, long r1) {
        CallSiteLinkage w = CallSiteLinkage.cells.get(3);
        if (w == null) {
            try {
                w = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                w = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) w.get()).getTarget().invokeExact(r0, r1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeLabel(int r0, long r1) {
        CallSiteLinkage w = CallSiteLinkage.cells.get(4);
        if (w == null) {
            try {
                w = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                w = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) w.get()).getTarget().invokeExact(r0, r1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
            return cells.get(key);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object r = handle.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError v = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) v = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) v = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) v = new NoSuchFieldError(e.getMessage());
            v.initCause(e.getCause() == null ? e : e.getCause());
            return v;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

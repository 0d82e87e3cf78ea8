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

public class TrafficTracker implements AddressRegistry, PacketHandler {
    private static int kickWhenQuiet;
    private static int kickWhenAttack;
    private static int kickArgCount;
    private FallbackPacketSelector tooManyAttemptsMessage;
    private static int blockStateLimit;
    private static int queueAboveLimitResult;
    private static int spareSeed;
    private static int queueBypassResult;
    private static int verifyDelay;
    private static int changeCooldownTimeSlot;
    private static int inputChangeThreshold;
    private static int modeAlways;
    private static int maxInputLength;
    private static int finalModeAlways;
    private static double decimalDivisor;
    private static int invalidCooldownReasonSlot;
    private static int decimalThreshold;
    private static int joinBypassResult;
    private static int errorPrefixMask;
    private final MessageCodec codec;
    private final PendingResponse pendingResponse = new PendingResponse();
    private static int joinBelowLimitResult;
    private static int retryVersionCheckOff;
    private FallbackPacketSelector notReadyMessage;
    private final AntiBotConnectionFilter connectionFilter;
    private static int notReadyArgCount;
    private static long keySeed;
    private final ThrottleHandler throttleHandler;
    private static int pendingWhenChecked;
    private static int inputValid;
    private static int blockedNameArgCount;
    private static int kickReasonSlot;
    private static int verifiedArgCount;
    private static int confirmationHintArgCount;
    private static int invalidCooldownArgCount;
    private static long attackWindow;
    private static long errorInfixKeyHigh;
    private static int pendingWhenUnchecked;
    private static int verifyingArgCount;
    private static int encodedCacheSize;
    private static int confirmationDataSlot;
    private static int joinAboveLimitResult;
    private static int versionRangeMiss;
    private static int errorInfixIndex;
    private static int safeStateLimit;
    private static int promptDelay;
    private static int errorPrefixIndex;
    private static int modeFlagged;
    private FallbackPacketSelector rateLimitedMessage;
    private static long recentAttackAge;
    private static long missingDataKey;
    private final PluginHost pluginHost;
    private static int inputInvalid;
    private static int decodedCacheSize;
    private static int changeCooldownArgCount;
    private static int changeCooldownReasonSlot;
    private static int initialAttempt;
    private static int inputChangedArgCount;
    private static int invalidInputArgCount;
    private static int decimalPlaces;
    private static int invalidCooldownTimeSlot;
    private FallbackPacketSelector blockedNameMessage;
    private static int retryVersionCheckOn;
    private FallbackPacketSelector inputChangeCooldown;
    private static int queueUnavailableArgCount;
    private FallbackPacketSelector fastReconnectCooldown;
    private static int markerIndex;
    private static long markerKey;
    private static int secondDivisor;
    private static int verifiedFlag;
    private FallbackPacketSelector verifiedMessage;
    private static long errorInfixKeyLow;
    private static int finalModeFlagged;
    private static int queueBelowLimitResult;
    private static String[] encodedStrings;
    private final SessionRegistry3 sessionRegistry;
    private static int retryModeFlagged;
    private static int reconnectCooldownArgCount;
    private FallbackPacketSelector queueUnavailableMessage;
    private static int spareMask;
    private static int retryModeAlways;
    private static int versionCheckOn;
    private static final FallbackPacketSelector blockedResponse;
    private static int markerMask;
    private final JoinTracker joinTracker;
    private static int missingDataIndex;
    private static int tooManyAttemptsArgCount;
    private FallbackPacketSelector invalidInputCooldown;
    private static int reconnectCooldownTimeSlot;
    private static String[] decodedStrings;
    private static int versionCheckOff;
    private static int promptTimeout;
    private static int suspiciousStateLimit;
    private FallbackPacketSelector invalidInputMessage;
    private static int versionRangeMatch;
    private static int rateLimitedArgCount;
    private static int confirmationArgCount;
    private static long errorPrefixKey;
    private FallbackPacketSelector confirmationMessage;
    private static final int spareLimit;
    private FallbackPacketSelector verifyingMessage;
    private static long recentAttackWindow = Long.reverse(1281274093986906112L);
    private FallbackPacketSelector inputChangedMessage;
    private static int inputAddress;
    private static int confirmationHintSlot;
    private static final int spareValue;
    private static int delayedVerifiedFlag;
    private static int reconnectCooldownReasonSlot;

    // Constants are kept in encoded form and decoded once when the class loads.
    static {
        modeAlways = (131072 >>> 241 | 131072 << ~241 + 1) & ~0;
        modeFlagged = Integer.reverse(1073741824);
        versionCheckOn = (256 >>> 232 | 256 << -232) & ~0;
        versionCheckOff = Integer.reverse(0);
        promptDelay = (500 >>> 192 | 500 << -192) & ~0;
        promptTimeout = (-603979771 >>> 88 | -603979771 << ~88 + 1) & ~0;
        versionRangeMatch = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
        versionRangeMiss = (0 >>> 100 | 0 << -100) & ~0;
        verifiedFlag = (1 >>> 0 | 1 << -0) & ~0;
        verifyDelay = (384000 >>> 232 | 384000 << ~232 + 1) & ~0;
        finalModeAlways = Integer.reverse(Integer.MIN_VALUE);
        finalModeFlagged = 128 >>> 70 | 128 << ~70 + 1;
        pendingWhenChecked = Integer.reverse(Integer.MIN_VALUE);
        pendingWhenUnchecked = Integer.reverse(0);
        errorPrefixIndex = Integer.reverse(0);
        errorPrefixMask = (-1 >>> 126 | -1 << ~126 + 1) & ~0;
        errorPrefixKey = Long.reverse(3999228562425775083L);
        errorInfixIndex = 2048 >>> 235 | 2048 << ~235 + 1;
        errorInfixKeyHigh = Long.reverse(1261039988984513515L);
        errorInfixKeyLow = Long.reverse(2738188573441261568L);
        inputChangeThreshold = Integer.reverse(-1073741824);
        maxInputLength = (786432 >>> 175 | 786432 << ~175 + 1) & ~0;
        inputInvalid = (1024 >>> 74 | 1024 << -74) & ~0;
        inputAddress = Integer.reverse(1073741824);
        inputValid = 0 >>> 142 | 0 << -142;
        attackWindow = Long.reverse(1281274093986906112L);
        kickWhenAttack = (32 >>> 229 | 32 << -229) & ~0;
        kickWhenQuiet = Integer.reverse(0);
        kickArgCount = Integer.reverse(Integer.MIN_VALUE);
        kickReasonSlot = Integer.reverse(0);
        initialAttempt = (0 >>> 34 | 0 << ~34 + 1) & ~0;
        safeStateLimit = Integer.reverse(-1073741824);
        suspiciousStateLimit = Integer.reverse(-1610612736);
        blockStateLimit = Integer.reverse(268435456);
        markerIndex = Integer.reverse(1073741824);
        markerMask = Integer.reverse(-1);
        markerKey = Long.reverse(3999228562425775083L);
        queueBypassResult = Integer.reverse(Integer.MIN_VALUE);
        queueBelowLimitResult = 16777216 >>> 120 | 16777216 << ~120 + 1;
        queueAboveLimitResult = Integer.reverse(0);
        joinBypassResult = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
        joinBelowLimitResult = 16384 >>> 78 | 16384 << ~78 + 1;
        joinAboveLimitResult = (0 >>> 36 | 0 << ~36 + 1) & ~0;
        invalidInputArgCount = 0 >>> 55 | 0 << -55;
        decimalThreshold = Integer.reverse(398458880);
        decimalDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        decimalPlaces = 2048 >>> 203 | 2048 << ~203 + 1;
        secondDivisor = Integer.reverse(398458880);
        invalidCooldownArgCount = (65536 >>> 111 | 65536 << -111) & ~0;
        invalidCooldownTimeSlot = (0 >>> 194 | 0 << -194) & ~0;
        invalidCooldownReasonSlot = 524288 >>> 19 | 524288 << ~19 + 1;
        reconnectCooldownArgCount = 8 >>> 162 | 8 << -162;
        reconnectCooldownTimeSlot = (0 >>> 199 | 0 << ~199 + 1) & ~0;
        reconnectCooldownReasonSlot = Integer.reverse(Integer.MIN_VALUE);
        changeCooldownArgCount = (Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << ~126 + 1) & ~0;
        changeCooldownTimeSlot = (0 >>> 199 | 0 << ~199 + 1) & ~0;
        changeCooldownReasonSlot = 262144 >>> 50 | 262144 << ~50 + 1;
        rateLimitedArgCount = (0 >>> 198 | 0 << -198) & ~0;
        inputChangedArgCount = 0 >>> 152 | 0 << -152;
        tooManyAttemptsArgCount = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        notReadyArgCount = (0 >>> 197 | 0 << ~197 + 1) & ~0;
        queueUnavailableArgCount = (0 >>> 218 | 0 << ~218 + 1) & ~0;
        verifyingArgCount = Integer.reverse(0);
        blockedNameArgCount = 0 >>> 35 | 0 << -35;
        confirmationArgCount = Integer.reverse(1073741824);
        confirmationHintSlot = 0 >>> 196 | 0 << -196;
        confirmationHintArgCount = Integer.reverse(0);
        confirmationDataSlot = Integer.reverse(Integer.MIN_VALUE);
        missingDataIndex = Integer.reverse(-1073741824);
        missingDataKey = Long.reverse(3999228562425775083L);
        verifiedArgCount = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        delayedVerifiedFlag = (131072 >>> 209 | 131072 << -209) & ~0;
        recentAttackAge = Long.reverse(1074108511127863296L);
        retryModeAlways = (262144 >>> 114 | 262144 << ~114 + 1) & ~0;
        retryModeFlagged = 1048576 >>> 211 | 1048576 << ~211 + 1;
        retryVersionCheckOn = Integer.reverse(Integer.MIN_VALUE);
        retryVersionCheckOff = (0 >>> 135 | 0 << -135) & ~0;
        decodedCacheSize = Integer.reverse(536870912);
        encodedCacheSize = Integer.reverse(536870912);
        spareSeed = 1996488705 >>> 246 | 1996488705 << ~246 + 1;
        spareMask = -603979771 >>> 86 | -603979771 << ~86 + 1;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        loadEncodedStrings();
        spareValue = spareSeed;
        spareLimit = spareMask;
        blockedResponse = new FallbackPacketSelector(null, null, null);
    }

    @Override
    public boolean isAllowed(PlayerConnection connection) {
        this.joinTracker.countJoinCheck();
        if (AntiBotConfig.isBypassed(connection.getRemoteAddress().getAddress(), connection.getName())) {
            return joinBypassResult != 0;
        }
        return this.joinTracker.getJoinCounter().get() <= AntiBotConfig.joinLimit.value() ? (joinBelowLimitResult & 1) != 0 : (joinAboveLimitResult & 1) != 0;
    }

    @Generated
    public TrafficTracker(JoinTracker joinTracker, SessionRegistry3 sessionRegistry, AntiBotConnectionFilter connectionFilter, PluginHost pluginHost, ThrottleHandler throttleHandler, MessageCodec codec) {
        this.joinTracker = joinTracker;
        this.sessionRegistry = sessionRegistry;
        this.connectionFilter = connectionFilter;
        this.pluginHost = pluginHost;
        this.throttleHandler = throttleHandler;
        this.codec = codec;
    }

    @Override
    public void handle(AntiBotPlugin antiBotPlugin) {
        this.invalidInputMessage = this.recreate(this.invalidInputMessage, MessageFormatter.INVALID_INPUT.format(new Object[invalidInputArgCount]));
        String duration = AntiBotConfig.cooldownTime.value() < decimalThreshold
                ? MessageFormatterB.formatDecimal(AntiBotConfig.cooldownTime.value() / decimalDivisor, decimalPlaces)
                : Integer.toString(AntiBotConfig.cooldownTime.value() / secondDivisor);
        FallbackPacketSelector invalidInputCooldown = this.invalidInputCooldown;
        MessageFormatter invalidCooldownFormat = MessageFormatter.COOLDOWN;
        Object[] invalidCooldownArgs = new Object[invalidCooldownArgCount];
        invalidCooldownArgs[invalidCooldownTimeSlot] = duration;
        invalidCooldownArgs[invalidCooldownReasonSlot] = ConnectionTracker.INVALID_INPUT.getLabel();
        this.invalidInputCooldown = this.recreate(invalidInputCooldown, invalidCooldownFormat.format(invalidCooldownArgs));
        FallbackPacketSelector fastReconnectCooldown = this.fastReconnectCooldown;
        MessageFormatter reconnectCooldownFormat = MessageFormatter.COOLDOWN;
        Object[] reconnectCooldownArgs = new Object[reconnectCooldownArgCount];
        reconnectCooldownArgs[reconnectCooldownTimeSlot] = duration;
        reconnectCooldownArgs[reconnectCooldownReasonSlot] = ConnectionTracker.FAST_RECONNECT.getLabel();
        this.fastReconnectCooldown = this.recreate(fastReconnectCooldown, reconnectCooldownFormat.format(reconnectCooldownArgs));
        FallbackPacketSelector inputChangeCooldown = this.inputChangeCooldown;
        MessageFormatter changeCooldownFormat = MessageFormatter.COOLDOWN;
        Object[] changeCooldownArgs = new Object[changeCooldownArgCount];
        changeCooldownArgs[changeCooldownTimeSlot] = duration;
        changeCooldownArgs[changeCooldownReasonSlot] = ConnectionTracker.INPUT_CHANGED.getLabel();
        this.inputChangeCooldown = this.recreate(inputChangeCooldown, changeCooldownFormat.format(changeCooldownArgs));
        this.rateLimitedMessage = this.recreate(this.rateLimitedMessage, MessageFormatter.RATE_LIMITED.format(new Object[rateLimitedArgCount]));
        this.inputChangedMessage = this.recreate(this.inputChangedMessage, MessageFormatter.INPUT_CHANGED.format(new Object[inputChangedArgCount]));
        this.tooManyAttemptsMessage = this.recreate(this.tooManyAttemptsMessage, MessageFormatter.TOO_MANY_ATTEMPTS.format(new Object[tooManyAttemptsArgCount]));
        this.notReadyMessage = this.recreate(this.notReadyMessage, MessageFormatter.NOT_READY.format(new Object[notReadyArgCount]));
        this.queueUnavailableMessage = this.recreate(this.queueUnavailableMessage, MessageFormatter.QUEUE_UNAVAILABLE.format(new Object[queueUnavailableArgCount]));
        this.verifyingMessage = this.recreate(this.verifyingMessage, MessageFormatter.VERIFYING.format(new Object[verifyingArgCount]));
        this.blockedNameMessage = this.recreate(this.blockedNameMessage, MessageFormatter.BLOCKED_NAME.format(new Object[blockedNameArgCount]));
        PlayerConfirmationData confirmationData = this.pluginHost.getConfirmationData();
        FallbackPacketSelector confirmationMessage = this.confirmationMessage;
        MessageFormatter confirmationFormat = MessageFormatter.CONFIRMATION;
        Object[] confirmationArgs = new Object[confirmationArgCount];
        confirmationArgs[confirmationHintSlot] = AntiBotConfig.confirmationHint.format(new Object[confirmationHintArgCount]);
        confirmationArgs[confirmationDataSlot] = confirmationData == null ? missingDataText(missingDataIndex, missingDataKey)
                : confirmationData.getDisplayText();
        this.confirmationMessage = this.recreate(confirmationMessage, confirmationFormat.format(confirmationArgs));
        this.verifiedMessage = this.recreate(this.verifiedMessage, MessageFormatter.VERIFIED.format(new Object[verifiedArgCount]));
    }

    // Decrypts and caches the string at the given index; the call site bootstrap looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x64L ^ 0x1a6c4006f6c1270eL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(WrappedText.reveal("", (byte) 104, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public FlagKind lookup(PlayerConnection connection) {
        this.joinTracker.countLookup();
        if (AntiBotGuard2.isLookupFilterEnabled() && AntiBotGuard2.isLookupFiltered(connection.getRemoteAddress().getAddress())) {
            return FlagKind.SKIP;
        }
        String name = connection.getName();
        if (AntiBotConfig.isBypassed(connection.getRemoteAddress().getAddress(), name)) {
            return FlagKind.SKIP;
        }
        long now = System.currentTimeMillis();
        ConnectionRecord record = this.sessionRegistry.getRecord(name);
        int state = record.computeState(now);
        if (state <= safeStateLimit) {
            if (!this.joinTracker.isChecking() || record.isClosed()) {
                this.joinTracker.countSkipped();
                return FlagKind.SKIP;
            }
        } else if (state >= suspiciousStateLimit && this.joinTracker.isRateExceeded(now)) {
            if (state >= blockStateLimit) {
                this.connectionFilter.block(name);
            } else {
                record.mark(ConnectionTracker.CONNECTION_FLOOD, now);
            }
        }
        return FlagKind.CHECK;
    }

    @Override
    public CipherMode create(PlayerConnection connection, int protocol, String host, int port, HandshakeInfo handshakeInfo) {
        this.joinTracker.countHandshake();
        if (AntiBotGuard2.isHandshakeFilterEnabled() && AntiBotGuard2.isHandshakeFiltered(connection.getRemoteAddress().getAddress())
                && host.contains(handshakeMarker(markerIndex & markerMask, markerKey))) {
            return CipherMode.FLAGGED;
        }
        return CipherMode.DEFAULT;
    }

    private FallbackPacketSelector recreate(@Nullable FallbackPacketSelector previous, String text) {
        if (previous != null) {
            previous.release();
        }
        return this.codec.encodeText(text);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TrafficTracker.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MaskedText.revealDescriptor("", (byte) 89, 65), TrafficTracker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(GuardedText.reveal("", (byte) 89, 68) + name + CloakedText.revealSeparator("", (byte) 89, 65)
                    + type.toString(), exception);
        }
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = -2900248400954392184L;
            long key = keySeed ^ 0x1a6c4006f6c1270eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int sections = 1;
            for (int section = 0; section < sections; section++) {
                switch (section) {
                    case 0:
                        encodedStrings[0] = SealedText.reveal("", (byte) 9, 70);
                        encodedStrings[1] = MaskedText.reveal("", (byte) 9, 66);
                        encodedStrings[2] = HiddenText.reveal("", (byte) 9, 68);
                        encodedStrings[3] = CodedText.reveal("", (byte) 9, 69);
                        break;
                    case 1:
                        encodedStrings[0] = PackedText.reveal("", (byte) 9, 65);
                        encodedStrings[1] = CodedText.revealPart("", (byte) 9, 67);
                        encodedStrings[2] = ScrambledText.reveal("", (byte) 9, 70);
                        encodedStrings[3] = VeiledText.reveal("", (byte) 9, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ShroudedText.reveal("", (byte) 9, 70);
                        break;
                    case 4:
                        encodedStrings[0] = CloakedText.reveal("", (byte) 9, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Advances the verification state of a connection and picks the response to send.
    private LoginAction processState(PlayerConnection connection, ConnectionRecord record, int elapsed) {
        CodeType codeType = record.getState();
        prompt: {
            switch (codeType) {
                case INITIAL:
                    this.sessionRegistry.register(connection.getRemoteAddress().getAddress(), record.getName());
                    record.setState(CodeType.REGISTERED);
                    break prompt;
                case REGISTERED:
                    break prompt;
                case NAME_ASSIGNED:
                    {
                        if (!AntiBotConfig.nameCheck.isSet()) {
                            if (AntiBotConfig.isBlockedName(record.getAssignedName())) {
                                return this.blockedNameMessage;
                            }
                        } else if ((!AntiBotConfig.nameCheckDuringAttack.isSet() || this.joinTracker.getBotProfile().isActive()
                                || this.joinTracker.wasAttackedWithin(System.currentTimeMillis(), recentAttackWindow))
                                && AntiBotConfig.isBlockedName(record.getAssignedName())) {
                            record.setState(CodeType.CONFIRMATION);
                            return this.confirmationMessage;
                        }
                        if (this.joinTracker.getBotProfile().isActive()) {
                            record.setState(CodeType.UNDER_ATTACK);
                            break;
                        }
                        int mode = AntiBotConfig.verifyMode.value();
                        byte flag = record.getFlag();
                        if (mode != modeAlways && (mode != modeFlagged || flag == 0)) {
                            record.setState(CodeType.FINAL);
                        } else {
                            record.setState((flag != ConnectionRecord.EXCLUDED_FLAG
                                    && AntiBotConfig.versionCheck.isSet()
                                    && this.throttleHandler.getQueueSize() < AntiBotConfig.queueLimit.value()
                                    && connection.getVersion().isAtLeast(ProtocolVersion.RANGE_START) ? versionCheckOn : versionCheckOff) != 0
                                    ? CodeType.VERSION_CHECK
                                    : CodeType.CONFIRMATION);
                        }
                        return this.processState(connection, record, elapsed);
                    }
                case UNDER_ATTACK:
                    break;
                case CONFIRMATION:
                    return this.confirmationMessage;
                case VERSION_CHECK:
                    if ((connection.getVersion().isAtLeast(ProtocolVersion.RANGE_START)
                            && connection.getVersion().isBefore(ProtocolVersion.RANGE_END) ? versionRangeMatch : versionRangeMiss) != 0) {
                        if (AntiBotConfig.confirmDuringAttack.isSet() && this.joinTracker.isUnderAttack(System.currentTimeMillis())) {
                            record.setState(CodeType.CONFIRMATION);
                        }
                        return this.pendingResponse;
                    }
                    record.setState(CodeType.CONFIRMATION);
                    return this.confirmationMessage;
                case RESET_PENDING:
                case RESET:
                    record.setState(CodeType.FINAL);
                    record.setVerified(verifiedFlag != 0);
                    record.getHistory().add(record.getName());
                case FINAL:
                    if (!record.isClosed()) {
                        String name = record.getName();
                        CallableAction delayedCheck = () -> {
                            BotProfile botProfile = this.joinTracker.getBotProfile();
                            record.setVerified(delayedVerifiedFlag != 0);
                            record.getHistory().add(name);
                            if (botProfile.isActive() && System.currentTimeMillis() - this.joinTracker.getLastAttackTime() <= recentAttackAge) {
                                if (record.getAssignedName() == null) {
                                    this.sessionRegistry.register(connection.getRemoteAddress().getAddress(), record.getName());
                                }
                                record.setState(CodeType.REGISTERED);
                                return this.verifiedMessage;
                            }
                            return null;
                        };
                        int remaining = verifyDelay - elapsed;
                        if (remaining > 0) {
                            return new SizedHolder(delayedCheck::call, remaining);
                        }
                        return (LoginAction) delayedCheck.call();
                    }
                    if (AntiBotConfig.versionCheck.isSet()
                            && connection.getVersion().isAtLeast(ProtocolVersion.RANGE_START)
                            && !record.getHistory().contains(record.getName())) {
                        int mode = AntiBotConfig.verifyMode.value();
                        if ((mode != finalModeAlways && !this.joinTracker.getBotProfile().isActive()
                                && (mode != finalModeFlagged || record.getFlag() == 0) ? pendingWhenUnchecked : pendingWhenChecked) != 0) {
                            return this.pendingResponse;
                        }
                    }
                    return null;
                default:
                    throw new IllegalStateException(stateErrorPrefix(errorPrefixIndex & errorPrefixMask, errorPrefixKey)
                            + connection.getRemoteAddress()
                            + stateErrorInfix(errorInfixIndex, errorInfixKeyHigh ^ errorInfixKeyLow)
                            + codeType);
            }
            return new EncryptedStringTable(this.verifyingMessage, confirmed -> {
                if (confirmed) {
                    record.setState(CodeType.CONFIRMATION);
                } else {
                    int mode = AntiBotConfig.verifyMode.value();
                    byte flag = record.getFlag();
                    if (mode != retryModeAlways && !this.joinTracker.getBotProfile().isActive() && (mode != retryModeFlagged || flag == 0)) {
                        record.setState(CodeType.FINAL);
                    } else {
                        record.setState((flag != ConnectionRecord.EXCLUDED_FLAG
                                && AntiBotConfig.versionCheck.isSet()
                                && this.throttleHandler.getQueueSize() < AntiBotConfig.queueLimit.value()
                                && connection.getVersion().isAtLeast(ProtocolVersion.RANGE_START) ? retryVersionCheckOn : retryVersionCheckOff) != 0
                                ? CodeType.VERSION_CHECK
                                : CodeType.CONFIRMATION);
                    }
                }
            }, promptDelay, promptTimeout);
        }
        if (record.getAssignedName() != null) {
            record.setState(CodeType.NAME_ASSIGNED);
            return this.processState(connection, record, elapsed);
        }
        if (elapsed == 0 && !this.joinTracker.isUnderAttack(System.currentTimeMillis()) && this.sessionRegistry.getPendingCount() <= AntiBotConfig.pendingLimit.value()) {
            int retryDelay = AntiBotConfig.retryDelay.value();
            if (retryDelay > 0) {
                return new SizedHolder(() -> this.processState(connection, record, elapsed + retryDelay), retryDelay);
            }
        }
        return this.verifyingMessage;
    }

    @Override
    @Nullable
    public LoginAction findEntry(PlayerConnection connection, String input) {
        this.joinTracker.countLogin();
        InetAddress address = connection.getRemoteAddress().getAddress();
        String name = connection.getName();
        if (AntiBotConfig.isBypassed(address, name)) {
            return null;
        }
        long now = System.currentTimeMillis();
        ConnectionRecord record = this.sessionRegistry.getRecord(name);
        if (!connection.hasRecord(record)) {
            switch (record.getLevel(now)) {
                case 1:
                case 2:
                case 3:
                    return this.rateLimitedMessage;
                case 4:
                    record.mark(ConnectionTracker.FAST_RECONNECT, now);
                    return this.fastReconnectCooldown;
                default:
                    this.connectionFilter.block(name);
                    return blockedResponse;
            }
        }
        if (input.isEmpty()) {
            record.mark(ConnectionTracker.INVALID_INPUT, now);
            if (this.joinTracker.isUnderAttack(now)) {
                this.connectionFilter.block(name);
                return blockedResponse;
            }
            return this.invalidInputCooldown;
        }
        if (record.updateInput(input, now) && this.joinTracker.isUnderAttack(now)) {
            int changes = record.getInputChanges();
            if (changes >= inputChangeThreshold) {
                switch (changes) {
                    case 3:
                        return this.inputChangedMessage;
                    case 4:
                        record.mark(ConnectionTracker.INPUT_CHANGED, now);
                        return this.inputChangeCooldown;
                    default:
                        this.connectionFilter.block(name);
                        return blockedResponse;
                }
            }
        }
        switch (record.getInputState()) {
            case -1:
                {
                    boolean underAttack = this.joinTracker.isUnderAttack(now);
                    if (input.length() < maxInputLength && AntiBotConfig.namePattern().matcher(input).matches()) {
                        if (AntiBotConfig.addressPattern().matcher(input).matches()) {
                            record.setInputState((byte) inputAddress);
                            record.mark(ConnectionTracker.INVALID_INPUT, now);
                            if (underAttack) {
                                this.connectionFilter.block(name);
                                return blockedResponse;
                            }
                            return this.invalidInputCooldown;
                        }
                        record.setInputState((byte) inputValid);
                        break;
                    }
                    record.setInputState((byte) inputInvalid);
                    if (underAttack) {
                        this.connectionFilter.block(name);
                        return blockedResponse;
                    }
                    return this.invalidInputMessage;
                }
            case 1:
                return this.invalidInputMessage;
            case 2:
                return this.invalidInputCooldown;
            default:
                break;
        }
        long lastSeen = record.getLastSeen();
        record.setLastSeen(now);
        if (now - lastSeen <= AntiBotConfig.reconnectDelay.value()) {
            switch (record.getLevel(now)) {
                case 1:
                case 2:
                case 3:
                    return this.rateLimitedMessage;
                case 4:
                case 5:
                    return this.inputChangedMessage;
                default:
                    record.mark(ConnectionTracker.FAST_RECONNECT, now);
                    if (this.joinTracker.isUnderAttack(now)) {
                        this.connectionFilter.block(name);
                        return blockedResponse;
                    }
                    return this.fastReconnectCooldown;
            }
        }
        if (record.hasActiveReason(now)) {
            ConnectionTracker reason = record.getReason();
            if ((!this.joinTracker.getBotProfile().isActive() && !this.joinTracker.wasAttackedWithin(now, attackWindow) ? kickWhenQuiet : kickWhenAttack) != 0) {
                MessageFormatter kickFormat = MessageFormatter.KICK;
                Object[] kickArgs = new Object[kickArgCount];
                kickArgs[kickReasonSlot] = reason.getLabel();
                String kickText = kickFormat.format(kickArgs);
                return this.codec.encodeWith(connection.getChannel(), connection.getVersion(), kickText);
            }
        }
        if (record.getAttempts() >= AntiBotConfig.attemptLimit.value()) {
            return this.tooManyAttemptsMessage;
        }
        if (!this.pluginHost.isReady() && record.getState() != CodeType.NAME_ASSIGNED) {
            return this.notReadyMessage;
        }
        if (!this.throttleHandler.isEnabled()) {
            return this.queueUnavailableMessage;
        }
        if (!AntiBotConfig.nameCheck.isSet()) {
            String assignedName = record.getAssignedName();
            if (assignedName != null && AntiBotConfig.isBlockedName(assignedName)) {
                return this.blockedNameMessage;
            }
        }
        return this.processState(connection, record, initialAttempt);
    }

    @Override
    public boolean isConnectionAllowed(PlayerConnection connection) {
        this.joinTracker.countConnectionCheck();
        if (AntiBotConfig.isBypassed(connection.getRemoteAddress().getAddress(), connection.getName())) {
            return queueBypassResult != 0;
        }
        return this.joinTracker.getConnectionCounter().get() <= AntiBotConfig.connectionLimit.value() ? (queueBelowLimitResult & 1) != 0 : (queueAboveLimitResult & 1) != 0;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String missingDataText(int index, long key) {
        LinkedSite linked = LinkedSite.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkedSite.keep(0, LinkedSite.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkedSite.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkedSite linked = LinkedSite.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkedSite.keep(1,
                        MethodHandles.lookup()
                        .findStatic(TrafficTracker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkedSite.keep(1, null, LinkedSite.failure(error));
            } catch (LinkageError error) {
                linked = LinkedSite.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String handshakeMarker(int index, long key) {
        LinkedSite linked = LinkedSite.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkedSite.keep(2, LinkedSite.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkedSite.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static String stateErrorPrefix(int index, long key) {
        LinkedSite linked = LinkedSite.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkedSite.keep(3, LinkedSite.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkedSite.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    private static String stateErrorInfix(int index, long key) {
        LinkedSite linked = LinkedSite.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkedSite.keep(4, LinkedSite.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkedSite.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkedSite.pass(thrown);
        }
    }

    // Lazily links the call sites that resolve the encrypted strings.
    private static final class LinkedSite {
        static final AtomicReferenceArray<LinkedSite> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkedSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkedSite keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkedSite(value, error));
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

/*
 * Decides how each incoming connection is treated by an anti-bot layer: checkHandshake filters
 * handshakes, evaluate scores a name before login, and lookup walks a per-name record through
 * cooldowns, name checks, reconnect timing and then the verification state machine in decide.
 * Responses are HandlerChain objects pre-encoded from message templates in onEvent, so those
 * handler fields stay null until onEvent has run at least once. State is shared through the
 * statistics counters, the AttemptStore records keyed by player name, and the blacklist. Numeric
 * settings live in static fields filled by the static initializer, and a few message strings are
 * stored encrypted and decrypted lazily through call sites cached in CallLinkage cells.
 */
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

/**
 * Serves both BotChecker and AddressCheck; per-instance state is only the six collaborators passed
 * to the constructor plus the response handlers rebuilt by onEvent.
 */
public class SessionValidator implements BotChecker,
                                         AddressCheck {

    /**
     * Verification-mode values compared against BotConfig.VERIFICATION_MODE in decide, and the
     * flags that pick EXTRA_CHECK over VERIFIED there; all are assigned once in the static
     * initializer.
     */
    private static int alwaysMode;
    private static int flaggedMode;
    private static int chooseExtraCheck;
    private static int chooseDirectVerify;
    /**
     * Interval and timeout handed to each DesStringTable built at the end of decide's pending
     * block.
     */
    private static int checkIntervalMillis;
    private static int checkTimeoutMillis;
    /**
     * joinedOnPass is the flag stored with setJoined when a record passes or skips, and joinDelay
     * is the iteration budget that the JOIN_CHECK branch subtracts the current iteration count
     * from.
     */
    private static int joinedOnPass;
    private static int joinDelay;
    /**
     * Counterparts of the mode values used in the JOIN_CHECK recheck, where recheckRun and
     * recheckSkip choose whether defaultResponse is returned.
     */
    private static int recheckAlwaysMode;
    private static int recheckFlaggedMode;
    private static int recheckRun;
    private static int recheckSkip;
    /**
     * Index and key pairs fed to the linked decrypt calls to build the IllegalStateException text
     * for an unknown state; the suffix key is XORed with its mask before use.
     */
    private static int stateErrorIndex;
    private static long stateErrorKey;
    private static int stateErrorSuffixIndex;
    private static long stateErrorSuffixKey;
    private static long stateErrorSuffixMask;
    /**
     * Thresholds used by lookup: the change count at which name switching is acted on, and the
     * exclusive upper bound on host length for the name pattern check.
     */
    private static int minRepeatedChanges;
    private static int maxNameLength;
    /**
     * Byte values stored through setNameKind once a host has been classified.
     */
    private static int invalidNameKind;
    private static int suspiciousNameKind;
    private static int validNameKind;
    /**
     * Window passed with the current time to wasUnderAttackWithin when deciding whether a block
     * notice is shown.
     */
    private static long noticeAttackWindow;
    private static int noticeShown;
    private static int noticeHidden;
    private static int noticeArgCount;
    private static int noticeReasonIndex;
    /**
     * Iteration count that lookup passes to the first decide call.
     */
    private static int initialWait;
    /**
     * Score thresholds in evaluate: at or below the low limit a name may pass, at or above the
     * high limit a burst can block it, and at or above blacklistScore it is blacklisted instead.
     */
    private static int lowScoreLimit;
    private static int highScoreLimit;
    private static int blacklistScore;
    /**
     * Index, mask and key whose masked index selects the encrypted marker string that
     * checkHandshake searches for in the host.
     */
    private static int handshakeMarkerIndex;
    private static int handshakeMarkerMask;
    private static long handshakeMarkerKey;
    /**
     * Values returned by isTrusted and isBot; only the low bit of the below/above-limit values is
     * read.
     */
    private static int whitelistedTrusted;
    private static int trustedBelowLimit;
    private static int trustedAboveLimit;
    private static int whitelistedBot;
    private static int botBelowLimit;
    private static int botAboveLimit;
    /**
     * Array sizes and slot positions for the arguments of each MessageTemplates.format call in
     * onEvent and in the block notice.
     */
    private static int invalidNameArgCount;
    private static int subSecondTimeout;
    private static double millisPerSecondDecimal;
    private static int timeoutDecimals;
    private static int millisPerSecond;
    private static int cooldownArgCount;
    private static int cooldownTimeIndex;
    private static int cooldownReasonIndex;
    private static int reconnectArgCount;
    private static int reconnectTimeIndex;
    private static int reconnectReasonIndex;
    private static int changeArgCount;
    private static int changeTimeIndex;
    private static int changeReasonIndex;
    private static int pendingArgCount;
    private static int repeatedArgCount;
    private static int failuresArgCount;
    private static int challengeArgCount;
    private static int rateLimitArgCount;
    private static int verificationArgCount;
    private static int blockedNameArgCount;
    private static int verifiedArgCount;
    private static int verifiedDetailIndex;
    private static int verifiedDetailArgCount;
    private static int verifiedChallengeIndex;
    private static int challengeFallbackIndex;
    private static int challengeFallbackMask;
    private static long challengeFallbackKey;
    private static int rejoinArgCount;
    /**
     * Joined flag stored by the delayed JOIN_CHECK sample task, and the window within which recent
     * activity sends the player back to AWAITING_REJOIN.
     */
    private static int sampleJoinedFlag;
    private static long rejoinWindow;
    /**
     * Mode values and choice flags used by the DesStringTable completion callback, which repeats
     * the CHECKING state selection.
     */
    private static int callbackAlwaysMode;
    private static int callbackFlaggedMode;
    private static int callbackChooseExtra;
    private static int callbackChooseDirect;
    /**
     * Sizes of the two string arrays; decryptedStrings is a lazily filled cache parallel to
     * encryptedStrings.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int reservedValue;
    private static int defaultJoinDelayValue;
    private static final int RESERVED;
    private static final int DEFAULT_JOIN_DELAY;
    /**
     * Window passed to wasUnderAttackWithin in the CHECKING branch when NAME_CHECK_ON_ATTACK is
     * enabled.
     */
    private static long attackWindow = Long.reverse(1281274093986906112L);
    /**
     * Seed from which loadEncryptedStrings derives its key bytes.
     */
    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * One shared response for every path in lookup that blacklists the name; it is built with
     * three null arguments and onEvent never replaces or closes it.
     */
    private static final HandlerChain BLACKLISTED_HANDLER;

    private final DelegatingProxy statistics;
    private final AttemptStore attempts;
    private final BlacklistManager blacklist;
    private final ChallengeQueue challenges;
    private final RateLimiter2 rateLimiter;
    private final PacketEncoder encoder;

    /**
     * Per-reason responses; each is null until the first onEvent, and every onEvent closes the old
     * chain before storing the new one.
     */
    private HandlerChain invalidNameHandler;
    private HandlerChain cooldownHandler;
    private HandlerChain reconnectCooldownHandler;
    private HandlerChain switchCooldownHandler;
    private HandlerChain pendingHandler;
    private HandlerChain repeatedHandler;
    private HandlerChain tooManyFailuresHandler;
    private HandlerChain challengeUnavailableHandler;
    private HandlerChain rateLimitedHandler;
    private HandlerChain verificationHandler;
    private HandlerChain blockedNameHandler;
    private HandlerChain verifiedHandler;
    private HandlerChain rejoinHandler;

    /**
     * Single instance returned whenever the extra check is to run, both from EXTRA_CHECK and from
     * the JOIN_CHECK recheck.
     */
    private final DefaultResponse defaultResponse = new DefaultResponse();

    static {
        // Each value comes from a pair of shifts or from Integer.reverse and Long.reverse on a
        // literal, so the effective value has to be read from the expression and not from the
        // literal; any change must be made together with every comparison that uses the field.
        alwaysMode = 1048576 >>> 116 | 1048576 << -116;
        flaggedMode = Integer.reverse(1073741824);
        chooseExtraCheck = 32 >>> 197 | 32 << ~197 + 1;
        chooseDirectVerify = Integer.reverse(0);
        checkIntervalMillis = 1073741855 >>> 60 | 1073741855 << -60;
        checkTimeoutMillis = (375 >>> 94 | 375 << -94) & ~0;
        joinedOnPass = Integer.reverse(Integer.MIN_VALUE);
        joinDelay = Integer.reverse(1000341504);
        recheckAlwaysMode = Integer.reverse(Integer.MIN_VALUE);
        recheckFlaggedMode = (512 >>> 72 | 512 << ~72 + 1) & ~0;
        recheckRun = (16384 >>> 174 | 16384 << -174) & ~0;
        recheckSkip = 0 >>> 159 | 0 << -159;
        stateErrorIndex = Integer.reverse(0);
        stateErrorKey = Long.reverse(-5210466878981231555L);
        stateErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        stateErrorSuffixKey = Long.reverse(-5498697255132943299L);
        stateErrorSuffixMask = Long.reverse(288230376151711744L);
        minRepeatedChanges = Integer.reverse(-1073741824);
        maxNameLength = Integer.reverse(402653184);
        invalidNameKind = 8388608 >>> 215 | 8388608 << -215;
        suspiciousNameKind = (1048576 >>> 115 | 1048576 << -115) & ~0;
        validNameKind = 0 >>> 52 | 0 << -52;
        noticeAttackWindow = Long.reverse(1281274093986906112L);
        noticeShown = (512 >>> 169 | 512 << -169) & ~0;
        noticeHidden = (0 >>> 194 | 0 << -194) & ~0;
        noticeArgCount = 1073741824 >>> 254 | 1073741824 << -254;
        noticeReasonIndex = 0 >>> 101 | 0 << ~101 + 1;
        initialWait = 0 >>> 117 | 0 << ~117 + 1;
        lowScoreLimit = (50331648 >>> 88 | 50331648 << -88) & ~0;
        highScoreLimit = Integer.reverse(-1610612736);
        blacklistScore = Integer.reverse(268435456);
        handshakeMarkerIndex = Integer.reverse(1073741824);
        handshakeMarkerMask = -1 >>> 11 | -1 << ~11 + 1;
        handshakeMarkerKey = Long.reverse(-5210466878981231555L);
        whitelistedTrusted = Integer.reverse(Integer.MIN_VALUE);
        trustedBelowLimit = 1073741824 >>> 190 | 1073741824 << ~190 + 1;
        trustedAboveLimit = Integer.reverse(0);
        whitelistedBot = 8 >>> 3 | 8 << ~3 + 1;
        botBelowLimit = Integer.reverse(Integer.MIN_VALUE);
        botAboveLimit = (0 >>> 96 | 0 << -96) & ~0;
        invalidNameArgCount = (0 >>> 118 | 0 << -118) & ~0;
        subSecondTimeout = -805306361 >>> 217 | -805306361 << ~217 + 1;
        millisPerSecondDecimal = Double.longBitsToDouble(Long.reverse(192770L));
        timeoutDecimals = (16384 >>> 238 | 16384 << ~238 + 1) & ~0;
        millisPerSecond = (512000 >>> 105 | 512000 << ~105 + 1) & ~0;
        cooldownArgCount = (8 >>> 130 | 8 << ~130 + 1) & ~0;
        cooldownTimeIndex = 0 >>> 94 | 0 << -94;
        cooldownReasonIndex = Integer.reverse(Integer.MIN_VALUE);
        reconnectArgCount = (256 >>> 199 | 256 << -199) & ~0;
        reconnectTimeIndex = 0 >>> 51 | 0 << ~51 + 1;
        reconnectReasonIndex = (512 >>> 73 | 512 << ~73 + 1) & ~0;
        changeArgCount = Integer.reverse(1073741824);
        changeTimeIndex = 0 >>> 145 | 0 << ~145 + 1;
        changeReasonIndex = (262144 >>> 146 | 262144 << ~146 + 1) & ~0;
        pendingArgCount = (0 >>> 204 | 0 << -204) & ~0;
        repeatedArgCount = Integer.reverse(0);
        failuresArgCount = 0 >>> 233 | 0 << ~233 + 1;
        challengeArgCount = Integer.reverse(0);
        rateLimitArgCount = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        verificationArgCount = 0 >>> 98 | 0 << ~98 + 1;
        blockedNameArgCount = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        verifiedArgCount = Integer.reverse(1073741824);
        verifiedDetailIndex = Integer.reverse(0);
        verifiedDetailArgCount = Integer.reverse(0);
        verifiedChallengeIndex = Integer.reverse(Integer.MIN_VALUE);
        challengeFallbackIndex = Integer.reverse(-1073741824);
        challengeFallbackMask = (-1 >>> 29 | -1 << -29) & ~0;
        challengeFallbackKey = Long.reverse(-5210466878981231555L);
        rejoinArgCount = 0 >>> 102 | 0 << ~102 + 1;
        sampleJoinedFlag = Integer.reverse(Integer.MIN_VALUE);
        rejoinWindow = Long.reverse(1074108511127863296L);
        callbackAlwaysMode = (2097152 >>> 21 | 2097152 << -21) & ~0;
        callbackFlaggedMode = (268435456 >>> 91 | 268435456 << ~91 + 1) & ~0;
        callbackChooseExtra = Integer.reverse(Integer.MIN_VALUE);
        callbackChooseDirect = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        reservedValue = Integer.reverse(250085376);
        defaultJoinDelayValue = Integer.reverse(1000341504);
        // The arrays have to exist before loadEncryptedStrings writes into encryptedStrings, and
        // that load has to finish before any linked decrypt call reads them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
        RESERVED = reservedValue;
        DEFAULT_JOIN_DELAY = defaultJoinDelayValue;
        // Created after the string tables, so building it cannot depend on a string that is not
        // loaded yet.
        BLACKLISTED_HANDLER = new HandlerChain(null, null, null);
    }

    /**
     * Only stores the collaborators; no response handler exists until onEvent is called.
     */
    public SessionValidator(DelegatingProxy statistics,
                            AttemptStore attempts,
                            BlacklistManager blacklist,
                            ChallengeQueue challenges,
                            RateLimiter2 rateLimiter,
                            PacketEncoder encoder) {
        this.statistics = statistics;
        this.attempts = attempts;
        this.blacklist = blacklist;
        this.challenges = challenges;
        this.rateLimiter = rateLimiter;
        this.encoder = encoder;
    }

    // Bootstrap for the linked decryption call sites; binds them to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class from a name and a descriptor and adapts it with
        // asType to the requested call-site type, so the linkedDecrypt methods can call it with
        // invokeExact as (int, long) returning String.
        try {
            return new MutableCallSite(lookup.findStatic(SessionValidator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStrings.descriptor("",
                    (byte) 82, 66), SessionValidator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped in a RuntimeException whose message
            // carries the requested name and type.
            throw new RuntimeException(LinkErrorStrings.prefix("",
                    (byte) 82, 69) + name + LinkErrorSeparators.separator("", (byte) 82, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES seed from the caller's key by two XORs, so each call site supplies its
        // own key for its own index.
        long seed = key ^ 0x20L ^ 0x4e5010907a1765edL;
        // Only the first request for an index decrypts; later calls return the cached string
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory are looked up by name; a lookup failure turns into a
                // RuntimeException, so a missing provider surfaces as an unchecked error on the
                // first use of that index.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.message("",
                        (byte) 12, 70));
            }
            // Splits the 64-bit seed into eight big-endian bytes: byte 0 is the top 8 bits, and
            // position i shifts left by i*8 before taking the top 8 bits, so a seed of
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (seed << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DESKeySpec takes the eight derived key bytes, and
            // the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded, decrypted and read as UTF-8 before
            // being cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public HandshakeResult checkHandshake(BotConnection player, int protocol, String host, int port,
                                          HandshakeIntent intent) {
        // Each handshake is counted before any filtering, so rejected handshakes are included in
        // the total.
        statistics.incrementHandshakes();
        // Rejection needs all three conditions; because of short-circuit evaluation, the marker
        // string is only decrypted when the filter is enabled and the address is filtered.
        if (AntiBotGuard.isHandshakeFilterEnabled()
                && AntiBotGuard.isHandshakeFiltered(player.socketAddress().getAddress())
                && host.contains(linkedDecrypt0(handshakeMarkerIndex & handshakeMarkerMask, handshakeMarkerKey))) {
            return HandshakeResult.REJECTED;
        }
        return HandshakeResult.ALLOWED;
    }

    /**
     * Fills encryptedStrings with the stored cipher texts; they stay encoded there, and method a
     * decrypts each one on demand.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -4884921068708622899L;
            long key = keySeed ^ 0x4e5010907a1765edL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0:
                        // Fills slots 0 to 3, so encryptedCount must give an array of at least
                        // four entries or this throws ArrayIndexOutOfBoundsException during class
                        // initialization.
                        encryptedStrings[0] = PrimaryCipherTexts.firstEntry("",
                                (byte) 54, 68);
                        encryptedStrings[1] = SecondaryCipherTexts.secondEntry("",
                                (byte) 54, 66);
                        encryptedStrings[2] = SharedCipherTexts.thirdEntry("",
                                (byte) 54, 65);
                        encryptedStrings[3] = SharedCipherTexts.fourthEntry("",
                                (byte) 54, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareCipherTexts.firstEntry("",
                                (byte) 54, 68);
                        encryptedStrings[1] = BackupCipherTexts.secondEntry("",
                                (byte) 54, 66);
                        encryptedStrings[2] = ReserveCipherTexts.thirdEntry("",
                                (byte) 54, 65);
                        encryptedStrings[3] = ExtraCipherTexts.fourthEntry("",
                                (byte) 54, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = AlternateCipherTexts.firstEntry("",
                                (byte) 54, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackCipherTexts.firstEntry("",
                                (byte) 54, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, escapes unchanged through rethrow and makes class
            // initialization fail.
            throw rethrow(undeclared);
        }
    }

    /**
     * Closes the previous chain, if there is one, before the replacement is built; on the first
     * onEvent every current value is null, so nothing is closed.
     */
    private HandlerChain replaceHandler(@Nullable HandlerChain current, String text) {
        if (current != null) {
            current.close();
        }
        return encoder.encodeAll(text);
    }

    @Override
    public boolean isBot(BotConnection player) {
        // Counted before the whitelist test, so whitelisted players also raise the running total
        // that later calls compare against.
        statistics.incrementBotChecks();
        if (BotConfig.isWhitelisted(player.socketAddress().getAddress(), player.getName())) {
            return whitelistedBot != 0;
        }
        // The counter already includes this call; with a BOT_CHECK_LIMIT of 3, the first three
        // calls take the below-limit value and the fourth takes the above-limit value.
        boolean debounced = statistics.botChecks().get() <= BotConfig.BOT_CHECK_LIMIT.intValue();
        return debounced ? (botBelowLimit & 1) != 0 : (botAboveLimit & 1) != 0;
    }

    @Override
    public boolean isTrusted(BotConnection player) {
        // Same scheme as isBot but with the trust counter and TRUST_CHECK_LIMIT.
        statistics.incrementTrustChecks();
        if (BotConfig.isWhitelisted(player.socketAddress().getAddress(), player.getName())) {
            return whitelistedTrusted != 0;
        }
        boolean debounced = statistics.trustChecks().get() <= BotConfig.TRUST_CHECK_LIMIT.intValue();
        return debounced ? (trustedBelowLimit & 1) != 0 : (trustedAboveLimit & 1) != 0;
    }

    @Override
    public CheckResult evaluate(BotConnection player) {
        // Counts every evaluation, including those that the pre-login filter or the whitelist
        // answer early.
        statistics.incrementEvaluations();
        if (AntiBotGuard.isPreLoginFilterEnabled()
                && AntiBotGuard.isPreLoginFiltered(player.socketAddress().getAddress())) {
            // A filtered address returns ALLOW here without scoring; incrementAllowed is not
            // called on this path or on the whitelist path.
            return CheckResult.ALLOW;
        }

        String name = player.getName();
        if (BotConfig.isWhitelisted(player.socketAddress().getAddress(), name)) {
            return CheckResult.ALLOW;
        }
        long now = System.currentTimeMillis();
        AddressRecordFactory record = attempts.getRecord(name);
        // The score is computed for the current time from the name's record; it decides between
        // the low and high branches below.
        int limit = record.score(now);
        // A low score still returns CHECK while protection is active and the record is not yet
        // verified; otherwise it is counted as allowed.
        if (limit <= lowScoreLimit) {
            if (statistics.isProtectionActive() && !record.isVerified()) {
                return CheckResult.CHECK;
            }
            statistics.incrementAllowed();
            return CheckResult.ALLOW;
        }
        // A high score acts only if checkBurst also reports a burst at this moment; a score at or
        // above blacklistScore blacklists the name, and a lower one records a CONNECTION_FLOOD
        // block. Every path that reaches this point returns CHECK.
        if (limit >= highScoreLimit
                && statistics.checkBurst(now)) {
            if (limit >= blacklistScore) {
                blacklist.add(name);
            } else {
                record.block(CallbackSlot.CONNECTION_FLOOD, now);
            }
        }
        return CheckResult.CHECK;
    }

    @Override
    @Nullable
    public BotCheck lookup(BotConnection player, String host) {
        // Returns null when there is no response to send, as for whitelisted players; any other
        // value is the response to send.
        statistics.incrementLookups();
        InetAddress address = player.socketAddress().getAddress();
        String name = player.getName();
        if (BotConfig.isWhitelisted(address, name)) return null;

        long now = System.currentTimeMillis();
        AddressRecordFactory record = attempts.getRecord(name);
        // When the connection does not match its stored record, pending states 1 to 3 get the
        // pending response, state 4 is blocked for fast reconnect, and any other state is
        // blacklisted.
        if (!player.matchesRecord(record)) {
            switch (record.pendingState(now)) {
                case 1:
                case 2:
                case 3:
                    return pendingHandler;
                case 4: {
                    record.block(CallbackSlot.FAST_RECONNECT, now);
                    return reconnectCooldownHandler;
                }
                default: {
                    blacklist.add(name);
                    return BLACKLISTED_HANDLER;
                }
            }
        }

        // An empty host is blocked as a name check; under attack the name is blacklisted straight
        // away.
        if (host.isEmpty()) {
            record.block(CallbackSlot.NAME_CHECK, now);
            if (statistics.isUnderAttack(now)) {
                blacklist.add(name);
                return BLACKLISTED_HANDLER;
            }
            return cooldownHandler;
        }

        // trackChange runs first and may update the record even when no attack is active; the
        // change count is only acted on when it returned true and an attack is active. A count of
        // 3 gets the repeated response, 4 a switch cooldown, and any other count at or above the
        // minimum is blacklisted.
        if (record.trackChange(host, now)
                && statistics.isUnderAttack(now)) {
            int changes = record.changeCount();
            if (changes >= minRepeatedChanges) {
                switch (changes) {
                    case 3: {
                        return repeatedHandler;
                    }
                    case 4: {
                        record.block(CallbackSlot.NAME_CHANGE, now);
                        return switchCooldownHandler;
                    }
                    default: {
                        blacklist.add(name);
                        return BLACKLISTED_HANDLER;
                    }
                }
            }
        }

        // Kind -1 means the host has not been classified; it is classified once here, and later
        // lookups read the stored kind instead of running the patterns again.
        switch (record.nameKind()) {
            case -1: {
                boolean under = statistics.isUnderAttack(now);
                // A host passes only if it is shorter than maxNameLength and matches namePattern;
                // a match on suspiciousNamePattern after that still marks it as suspicious and
                // blocks it.
                if (host.length() < maxNameLength
                        && BotConfig.namePattern().matcher(host).matches()) {
                    if (BotConfig.suspiciousNamePattern().matcher(host).matches()) {
                        record.setNameKind((byte) suspiciousNameKind);
                        record.block(CallbackSlot.NAME_CHECK, now);
                        if (under) {
                            blacklist.add(name);
                            return BLACKLISTED_HANDLER;
                        }
                        return cooldownHandler;
                    }
                    record.setNameKind((byte) validNameKind);
                    break;
                }
                record.setNameKind((byte) invalidNameKind);
                if (under) {
                    blacklist.add(name);
                    return BLACKLISTED_HANDLER;
                }
                return invalidNameHandler;
            }
            // Stored kinds from earlier calls: 1 answers with invalidNameHandler and 2 with
            // cooldownHandler; any other stored kind continues to the reconnect checks.
            case 1: {
                return invalidNameHandler;
            }
            case 2: {
                return cooldownHandler;
            }
            default:
                break;
        }

        // lastJoin is overwritten before the comparison, so the next call measures from this join;
        // with prev 1000, now 1500 and a RECONNECT_INTERVAL of 2000, the gap of 500 counts as a
        // fast reconnect.
        long prev = record.lastJoin();
        record.setLastJoin(now);
        if (now - prev <= BotConfig.RECONNECT_INTERVAL.intValue()) {
            switch (record.pendingState(now)) {
                case 1:
                case 2:
                case 3:
                    return pendingHandler;
                case 4:
                case 5:
                    return repeatedHandler;
                default:
                    // Fast reconnect outside a pending or repeated state records a FAST_RECONNECT
                    // block and, under attack, blacklists the name.
                    record.block(CallbackSlot.FAST_RECONNECT, now);
                    if (statistics.isUnderAttack(now)) {
                        blacklist.add(name);
                        return BLACKLISTED_HANDLER;
                    }
                    return reconnectCooldownHandler;
            }
        }

        // A blocked record gets a notice naming its block reason, encoded for this player's
        // channel and version on each call; when the chosen flag is zero, the lookup continues to
        // the checks below.
        if (record.isBlocked(now)) {
            CallbackSlot slot = record.blockReason();
            // "behind" is true only when there is no active connection and no attack within
            // noticeAttackWindow; it selects the hidden flag instead of the shown one.
            boolean behind = (!statistics.activeConnection().isActive()
                    && !statistics.wasUnderAttackWithin(now, noticeAttackWindow));
            if ((behind ? noticeHidden : noticeShown) != 0) {
                MessageTemplates template = MessageTemplates.BLOCKED_NOTICE;
                Object[] args = new Object[noticeArgCount];
                args[noticeReasonIndex] = slot.displayName();
                String text = template.format(args);
                return encoder.encodeWithPair(player.channel(), player.version(), text);
            }
        }
        if (record.failures()
                >= BotConfig.MAX_FAILURES.intValue()) {
            return tooManyFailuresHandler;
        }
        // When the challenge queue is not ready, only a record already in CHECKING may continue.
        if (!challenges.isReady()
                && record.state() != ConnectionState.CHECKING) {
            return challengeUnavailableHandler;
        }
        if (!rateLimiter.hasCapacity()) {
            return rateLimitedHandler;
        }
        // With the strict check disabled, a stored name on the blocked list is refused here,
        // before any state is changed.
        if (!BotConfig.STRICT_NAME_CHECK.isEnabled()) {
            String blockedNick = record.storedName();
            if (blockedNick != null
                    && BotConfig.isBlockedName(blockedNick)) {
                return blockedNameHandler;
            }
        }
        // Enters the state machine with the starting iteration count; decide may recurse or defer
        // itself through CountedOwner.
        return decide(player, record, initialWait);
    }

    // Advances the verification state of the record and picks the response for it.
    private BotCheck decide(BotConnection player, AddressRecordFactory record, int iterations) {
        ConnectionState state = record.state();
        // "break pending" leaves this whole block and goes to the stored-name and join-delay logic
        // after it, while a plain "break" only leaves the switch and reaches the DesStringTable
        // return, so the two kinds of break lead to different responses.
        pending: {
            switch (state) {
                // The first contact records the address with the current name and waits for a
                // rejoin; the code after the block then decides between CHECKING, a delayed retry,
                // and the verification response.
                case INITIAL:
                    attempts.remember(player.socketAddress().getAddress(), record.currentName());
                    record.setState(ConnectionState.AWAITING_REJOIN);
                    break pending;
                case AWAITING_REJOIN:
                    break pending;
                // With strict checking disabled, a blocked stored name is refused; with it
                // enabled, a blocked stored name is marked VERIFIED when the attack condition
                // allows it.
                case CHECKING: {
                    if (!BotConfig.STRICT_NAME_CHECK.isEnabled()) {
                        if (BotConfig.isBlockedName(record.storedName())) {
                            return blockedNameHandler;
                        }
                    } else if ((!BotConfig.NAME_CHECK_ON_ATTACK.isEnabled()
                            || statistics.activeConnection().isActive()
                            || statistics.wasUnderAttackWithin(System.currentTimeMillis(), attackWindow))
                            && BotConfig.isBlockedName(record.storedName())) {
                        record.setState(ConnectionState.VERIFIED);
                        return verifiedHandler;
                    }
                    // During an active connection the record goes to VERIFYING and leaves the
                    // switch, so it gets the DesStringTable verification response.
                    if (statistics.activeConnection().isActive()) {
                        record.setState(ConnectionState.VERIFYING);
                        break;
                    }
                    int phase = BotConfig.VERIFICATION_MODE.intValue();
                    byte lastKind = record.reputation();
                    // JOIN_CHECK is chosen unless the mode is alwaysMode, or flaggedMode with a
                    // nonzero reputation; otherwise EXTRA_CHECK needs a reputation other than
                    // trusted, the extra check enabled, the rate counter below EXTRA_CHECK_LIMIT
                    // and a new enough protocol, and anything else becomes VERIFIED.
                    if (phase != alwaysMode && (phase != flaggedMode || lastKind == 0)) {
                        record.setState(ConnectionState.JOIN_CHECK);
                    } else {
                        record.setState((lastKind != AddressRecordFactory.TRUSTED_REPUTATION
                                && BotConfig.EXTRA_CHECK_ENABLED.isEnabled()
                                && rateLimiter.count() < BotConfig.EXTRA_CHECK_LIMIT.intValue()
                                && player.version().isAtLeast(ProtocolVersion.EXTRA_CHECK_VERSION)
                                ? chooseExtraCheck : chooseDirectVerify) != 0
                                ? ConnectionState.EXTRA_CHECK
                                : ConnectionState.VERIFIED);
                    }
                    // The recursion ends after one step, because JOIN_CHECK, EXTRA_CHECK and
                    // VERIFIED each return without calling decide again.
                    return decide(player, record, iterations);
                }
                case VERIFYING:
                    break;
                case VERIFIED:
                    return verifiedHandler;
                case EXTRA_CHECK:
                    // Clients new enough get the extra check; if the on-attack option is set and
                    // an attack is active, the record is marked VERIFIED first, so the next lookup
                    // returns verifiedHandler.
                    if (player.version().isAtLeast(ProtocolVersion.EXTRA_CHECK_VERSION)) {
                        if (BotConfig.EXTRA_CHECK_ON_ATTACK.isEnabled()
                                && statistics.isUnderAttack(System.currentTimeMillis())) {
                            record.setState(ConnectionState.VERIFIED);
                        }
                        return defaultResponse;
                    }
                    record.setState(ConnectionState.VERIFIED);
                    return verifiedHandler;
                // Has no break: after moving to JOIN_CHECK, marking the record joined and adding
                // the name to the limiter, control falls through into the JOIN_CHECK case.
                case PASSED:
                case SKIPPED:
                    record.setState(ConnectionState.JOIN_CHECK);
                    record.setJoined(joinedOnPass != 0);
                    record.limiter().add(record.currentName());
                case JOIN_CHECK:
                    if (!record.isVerified()) {
                        // The name is captured when the task is created, so the limiter entry uses
                        // the name from scheduling time even if the record's name changes before
                        // the task runs.
                        String key = record.currentName();
                        CallableTask sample = () -> {
                            ActiveConnection subject = statistics.activeConnection();
                            record.setJoined(sampleJoinedFlag != 0);
                            record.limiter().add(key);
                            // A recent active connection sends the player back to AWAITING_REJOIN
                            // with the rejoin response; the address is remembered only if no name
                            // is stored yet. Otherwise the task yields null, meaning no response.
                            if (subject.isActive()
                                    && System.currentTimeMillis() - statistics.lastActivityTime() <= rejoinWindow) {
                                if (record.storedName() == null) {
                                    attempts.remember(player.socketAddress().getAddress(), record.currentName());
                                }
                                record.setState(ConnectionState.AWAITING_REJOIN);
                                return rejoinHandler;
                            }
                            return null;
                        };
                        // Runs the sample only after joinDelay iterations in total: for example,
                        // with a joinDelay of 5 and 2 iterations already spent, the task is
                        // wrapped to run after 3 more, and with 5 or more spent it runs at once.
                        int remaining = joinDelay - iterations;
                        if (remaining > 0) {
                            return new CountedOwner(sample::call, remaining);
                        }
                        return (BotCheck) sample.call();
                    }
                    // A verified record reruns the extra check only if it is enabled, the client
                    // supports it, and the limiter does not hold the current name; the recheck
                    // flags then choose defaultResponse or null.
                    if (BotConfig.EXTRA_CHECK_ENABLED.isEnabled()
                            && player.version().isAtLeast(ProtocolVersion.EXTRA_CHECK_VERSION)
                            && !record.limiter().contains(record.currentName())) {
                        int phase = BotConfig.VERIFICATION_MODE.intValue();
                        if ((phase != recheckAlwaysMode && !statistics.activeConnection().isActive()
                                && (phase != recheckFlaggedMode || record.reputation() == 0) ? recheckSkip
                                : recheckRun) != 0) {
                            return defaultResponse;
                        }
                    }
                    return null;
                default:
                    // Any state not handled above is an error; the message is built from two
                    // decrypted fragments, the socket address and the state.
                    throw new IllegalStateException(linkedDecrypt1(stateErrorIndex, stateErrorKey)
                            + player.socketAddress()
                            + linkedDecrypt2(stateErrorSuffixIndex, stateErrorSuffixKey ^ stateErrorSuffixMask)
                            + state);
            }
            // Wraps the verification response with a completion callback: success marks VERIFIED,
            // and failure repeats the CHECKING selection, except that JOIN_CHECK here also needs
            // no active connection.
            return new DesStringTable(verificationHandler, completed -> {
                if (completed) {
                    record.setState(ConnectionState.VERIFIED);
                } else {
                    int phase = BotConfig.VERIFICATION_MODE.intValue();
                    byte lastKind = record.reputation();
                    if (phase != callbackAlwaysMode
                            && !statistics.activeConnection().isActive()
                            && (phase != callbackFlaggedMode || lastKind == 0)) {
                        record.setState(ConnectionState.JOIN_CHECK);
                    } else {
                        record.setState((lastKind != AddressRecordFactory.TRUSTED_REPUTATION
                                && BotConfig.EXTRA_CHECK_ENABLED.isEnabled()
                                && rateLimiter.count() < BotConfig.EXTRA_CHECK_LIMIT.intValue()
                                && player.version().isAtLeast(ProtocolVersion.EXTRA_CHECK_VERSION)
                                ? callbackChooseExtra : callbackChooseDirect) != 0
                                ? ConnectionState.EXTRA_CHECK
                                : ConnectionState.VERIFIED);
                    }
                }
            }, checkIntervalMillis, checkTimeoutMillis);
        }
        // A stored name moves the record to CHECKING, and the recursive call handles it in that
        // case.
        if (record.storedName() != null) {
            record.setState(ConnectionState.CHECKING);
            return decide(player, record, iterations);
        }
        // The delay is taken only on the first pass and only when there is no attack and the
        // pending count is within MAX_PENDING; the retry runs with iterations raised by a positive
        // amount, so it cannot be deferred a second time.
        if (iterations == 0
                && !statistics.isUnderAttack(System.currentTimeMillis())
                && attempts.pendingCount() <= BotConfig.MAX_PENDING.intValue()) {
            int waitIterations = BotConfig.JOIN_DELAY.intValue();
            if (waitIterations > 0) {
                return new CountedOwner(() -> decide(player, record, iterations + waitIterations), waitIterations);
            }
        }
        return verificationHandler;
    }

    @Override
    public void onEvent(AntiBotLauncher event) {
        // Rebuilds every message response from the current templates and config; each
        // replaceHandler call closes the chain it replaces.
        invalidNameHandler = replaceHandler(invalidNameHandler,
                MessageTemplates.INVALID_NAME.format(new Object[invalidNameArgCount]));

        // Timeouts below subSecondTimeout are divided as doubles and formatted with
        // timeoutDecimals; longer ones use integer division by millisPerSecond, which drops the
        // remainder.
        String timeout = BotConfig.TIMEOUT.intValue() < subSecondTimeout
                ? TextFormatter.formatDecimals(BotConfig.TIMEOUT.intValue() / millisPerSecondDecimal, timeoutDecimals)
                : Integer.toString(BotConfig.TIMEOUT.intValue() / millisPerSecond);

        // The three cooldown responses share one template and one timeout text and differ only in
        // the reason written into their reason slot.
        HandlerChain cooldown = this.cooldownHandler;
        MessageTemplates cooldownTemplate = MessageTemplates.COOLDOWN;
        Object[] cooldownArgs = new Object[cooldownArgCount];
        cooldownArgs[cooldownTimeIndex] = timeout;
        cooldownArgs[cooldownReasonIndex] = CallbackSlot.NAME_CHECK.displayName();
        this.cooldownHandler = replaceHandler(cooldown, cooldownTemplate.format(cooldownArgs));

        HandlerChain reconnectCooldown = this.reconnectCooldownHandler;
        MessageTemplates reconnectTemplate = MessageTemplates.COOLDOWN;
        Object[] reconnectArgs = new Object[reconnectArgCount];
        reconnectArgs[reconnectTimeIndex] = timeout;
        reconnectArgs[reconnectReasonIndex] = CallbackSlot.FAST_RECONNECT.displayName();
        this.reconnectCooldownHandler = replaceHandler(reconnectCooldown, reconnectTemplate.format(reconnectArgs));

        HandlerChain switchCooldown = this.switchCooldownHandler;
        MessageTemplates changeTemplate = MessageTemplates.COOLDOWN;
        Object[] changeArgs = new Object[changeArgCount];
        changeArgs[changeTimeIndex] = timeout;
        changeArgs[changeReasonIndex] = CallbackSlot.NAME_CHANGE.displayName();
        this.switchCooldownHandler = replaceHandler(switchCooldown, changeTemplate.format(changeArgs));

        pendingHandler = replaceHandler(pendingHandler, MessageTemplates.PENDING.format(new Object[pendingArgCount]));
        repeatedHandler = replaceHandler(repeatedHandler,
                MessageTemplates.REPEATED.format(new Object[repeatedArgCount]));
        tooManyFailuresHandler = replaceHandler(tooManyFailuresHandler,
                MessageTemplates.TOO_MANY_FAILURES.format(new Object[failuresArgCount]));
        challengeUnavailableHandler = replaceHandler(challengeUnavailableHandler,
                MessageTemplates.CHALLENGE_UNAVAILABLE.format(new Object[challengeArgCount]));
        rateLimitedHandler = replaceHandler(rateLimitedHandler,
                MessageTemplates.RATE_LIMITED.format(new Object[rateLimitArgCount]));

        verificationHandler = replaceHandler(verificationHandler,
                MessageTemplates.VERIFICATION.format(new Object[verificationArgCount]));
        blockedNameHandler = replaceHandler(blockedNameHandler,
                MessageTemplates.BLOCKED_NAME.format(new Object[blockedNameArgCount]));

        // The verified message carries the current challenge value, or a decrypted fallback text
        // when currentChallenge returns null.
        StringPair pair = challenges.currentChallenge();
        HandlerChain verified = this.verifiedHandler;
        MessageTemplates verifiedTemplate = MessageTemplates.VERIFIED;
        Object[] verifiedArgs = new Object[verifiedArgCount];
        verifiedArgs[verifiedDetailIndex] = BotConfig.VERIFIED_DETAIL.format(new Object[verifiedDetailArgCount]);
        verifiedArgs[verifiedChallengeIndex] = pair == null
                ? linkedDecrypt3(challengeFallbackIndex & challengeFallbackMask, challengeFallbackKey)
                : pair.value();
        this.verifiedHandler = replaceHandler(verified, verifiedTemplate.format(verifiedArgs));
        rejoinHandler = replaceHandler(rejoinHandler, MessageTemplates.REJOIN.format(new Object[rejoinArgCount]));
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception passes through
     * without being declared; the return type lets callers write "throw rethrow(x)" and end the
     * path for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and caches either the call site or the LinkageError, so a failed
     * link throws that same error on every later call; invokeExact needs the (int, long) returning
     * String type that the bootstrap's asType provides.
     */
    private static String linkedDecrypt0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions thrown by the decrypt target, checked ones included, reach the caller
            // unchanged.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method; a reflective failure is converted by
     * failure into the matching LinkageError and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(SessionValidator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type of every linked decrypt: an int index and a long key, returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as linkedDecrypt0, cached in cell 2.
     */
    private static String linkedDecrypt1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, cached in cell 3.
     */
    private static String linkedDecrypt2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, cached in cell 4.
     */
    private static String linkedDecrypt3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds the five lazily linked values: cells 0, 2, 3 and 4 hold decrypt call sites and cell 1
     * holds the bootstrap handle, each stored either as a value or as the error from linking it.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; the stored entry is read back, so threads that
         * race to link a cell all use the same outcome.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on each access instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]; errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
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

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other type, and the cause is set to the original
         * cause or, if there is none, to the exception itself.
         */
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

        /**
         * Works like rethrow: it lets checked throwables from an invoked handle leave without
         * being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

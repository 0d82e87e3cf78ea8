/*
 * Screens game-server connections at several points: handshake rejects filtered addresses whose
 * host string carries a marker, preLogin scores the player name, allowStatus and allowJoin cap
 * counters against configured limits, and handleMessage runs a chain of chat-message checks before
 * handing the player's ConnectionState2 to the evaluate state machine. The kick and prompt
 * responses are HandlerChain fields that stay null until reload builds them from MessageTemplates,
 * so reload must run before the message path is used. Static tuning values and lookup keys are
 * computed once in the static initializer. Some message text comes from encrypted strings reached
 * through lazily linked call sites cached in Linkage.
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

public class ConnectionGuard2 implements PlayerStateStore, ClientCallback {
    /**
     * Index in the reconnect cooldown argument array where reload puts the cooldown text;
     * reconnectChannelSlot holds the index for the FAST_RECONNECT label.
     */
    private static int reconnectTimeSlot;
    private static int initialDelay;
    /**
     * XORed with stateErrorKeyB to form the key passed to stateErrorText when evaluate meets a
     * stage it does not handle.
     */
    private static long stateErrorKeyA;
    /**
     * Returned by evaluate's deferred verification when it confirms a player; rebuilt on every
     * reload.
     */
    private HandlerChain acceptedResponse;
    private static int missingTimerIndex;
    /**
     * Only its lowest bit is read, in allowJoin, when the join counter exceeds the limit.
     */
    private static int joinDeniedResult;
    private HandlerChain checkerResponse;
    private static int clientTrueFlag;
    private static int reconnectChannelSlot;
    private static int slowDownArgCount;
    private static int joinAllowedResult;
    private static int primaryReservedSource;
    private HandlerChain reconnectResponse;
    private static int channelArgCount;
    private static int resendFalseFlag;
    private static long missingTimerKey;
    /**
     * Holds the decrypted text for each index after a() first decodes it; an index is decoded only
     * while its slot is null.
     */
    private static String[] decryptedCache;
    /**
     * Created once in the constructor and returned by evaluate as the session for clients that get
     * a captcha or resend.
     */
    private final PendingStore pendingStore;
    /**
     * Copied from primaryReservedSource at the end of the static initializer, so it is fixed once
     * the class is loaded.
     */
    private static final int PRIMARY_RESERVED;
    private static int flaggedStage;
    private HandlerChain limitResponse;
    private static long stateErrorKeyB;
    private static int waitPromptSlot;
    private static int passedStage;
    /**
     * Receives block(name) whenever a check escalates past its last warning.
     */
    private final AddressFilter recordStore;
    private static int calmFlag;
    private static int cacheSize;
    private HandlerChain waitResponse;
    private static int highScoreThreshold;
    /**
     * Holds per-name ConnectionState2 records; handleMessage and preLogin read them through
     * getState, and evaluate registers addresses and compares size() with cacheLimit.
     */
    private final ClientCache cleaner;
    private static int fractionDigits;
    private static int hostMarkerIndex;
    private static final int SECONDARY_RESERVED;
    private static int verifyDelay;
    private final ServiceContext context;
    private final ConnectionLimiter limiter;
    private HandlerChain emptyMessageResponse;
    private static int reconnectArgCount;
    private static int emptyChannelSlot;
    private static long stateSuffixKeyA;
    private static int blockedNameArgCount;
    private HandlerChain throttleResponse;
    private static int acceptedArgCount;
    private final ConnectionChecker checker;
    private static long verifyWindow;
    private final ComponentWriter writer;
    private static int secondaryReservedSource;
    private static int promptOptionalMode;
    private static int markFlag;
    private static int throttleArgCount;
    private static int captchaOptionalMode;
    private static int waitTimerSlot;
    private HandlerChain slowDownResponse;
    private static int deferredMarkFlag;
    private static int statusAllowedResult;
    private static int resendOptionalMode;
    private static int joinExemptResult;
    private static int mediumScoreThreshold;
    /**
     * One shared chain built from three nulls and returned right after a name is blocked; reload
     * never replaces it.
     */
    private static final HandlerChain EMPTY_RESPONSE;
    private HandlerChain verifyResponse;
    private static int maxMessageLength;
    private static int statusDeniedResult;
    private static int stateErrorIndex;
    private HandlerChain repeatResponse;
    private static int repeatStageThreshold;
    private static long keySeed;
    private static int captchaFalseFlag;
    private static int challengeRetries;
    private static int rejectedStage;
    private static int resendTrueFlag;
    private static int emptyTimeSlot;
    private HandlerChain invalidNameResponse;
    /**
     * ANDed with hostMarkerIndex to pick the string index that hostMarkerText looks up.
     */
    private static int hostMarkerMask;
    private static int formatThreshold;
    private static int resendAlwaysMode;
    private static int clientFalseFlag;
    private static int repeatArgCount;
    private static int captchaTrueFlag;
    private static int promptAlwaysMode;
    private static int captchaAlwaysMode;
    private static int stateSuffixIndex;
    private static int missingTimerMask;
    private static int promptFalseFlag;
    private static int verifyArgCount;
    /**
     * Cooldowns below formatThreshold are divided by this value and printed with fractionDigits
     * decimals.
     */
    private static double fractionDivisor;
    private static int promptTrueFlag;
    private static int encodedSize;
    private static int limitArgCount;
    private static int promptArgCount;
    private static int emptyArgCount;
    /**
     * Base64 ciphertexts filled by loadStrings and decoded on demand by a(); each index a() reads
     * must exist in both this array and decryptedCache.
     */
    private static String[] encodedStrings;
    private static int waitArgCount;
    private static long hostMarkerKey;
    private static int channelSlot;
    private static int limiterArgCount;
    private static int repeatChannelSlot;
    private HandlerChain limiterResponse;
    private static long stateSuffixKeyB;
    private static long recentAttackWindow;
    private static int attackFlag;
    private static int statusExemptResult;
    /**
     * Time span in milliseconds handed to wasAttackedWithin when evaluate decides whether a
     * blocked record should be parked in WAITING.
     */
    private static long attackWindow = Long.reverse(1281274093986906112L);
    private static int invalidNameArgCount;
    private static int wholeDivisor;
    private static int repeatTimeSlot;
    private HandlerChain blockedNameResponse;
    private static int challengeDuration;
    private static int checkerArgCount;
    private static int lowScoreThreshold;

    /**
     * Increments the status counter before the exemption test, so exempt requests still add to it;
     * exempt callers get statusExemptResult regardless of the count.
     */
    @Override
    public boolean allowStatus(ConnectionHandler2 session) {
        this.context.incrementStatus();

        if (ProviderRegistry.isExempt(session.getRemoteAddress().getAddress(), session.getUsername())) {
            return statusExemptResult != 0;
        }

        // At or below statusLimit the low bit of statusAllowedResult decides; above it the low bit
        // of statusDeniedResult does, e.g. limit 10 with a counter of 11 takes the denied branch.
        return this.context.getStatusCounter().get() <= ProviderRegistry.statusLimit.getInt() ? (statusAllowedResult & 1) != 0 : (statusDeniedResult & 1) != 0;
    }

    /**
     * Advances a player's stage and returns the response for it: a HandlerChain, the pending
     * store, a BotMode that re-runs work after a delay, or an EncryptedStrings2 challenge.
     * recursiveDelay counts milliseconds already waited, so deferred passes shorten later delays.
     * A labeled "break stages" jumps past the challenge to the record and join-delay tail, while a
     * plain "break" leaves only the switch and returns the challenge.
     */
    private PlayerSession evaluate(ConnectionHandler2 session, ConnectionState2 state, int recursiveDelay) {
        ConnectionState stage = state.getStage();
        stages: {
            // Case numbers come from StageSwitchMap indexed by the stage ordinal, so reordering
            // ConnectionState needs that map to stay in step.
            switch (StageSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[stage.ordinal()]) {
                case 1:
                    // Registers the address and name with the cache before confirming, then goes
                    // to the tail, where a known record moves the player to RETURNING.
                    this.cleaner.register(session.getRemoteAddress().getAddress(), state.getName());
                    state.setStage(ConnectionState.CONFIRMED);
                    break stages;
                case 2:
                    break stages;
                case 3: {
                    // With delayedBlockCheck off a blocked record is refused at once; with it on,
                    // the block only applies when attackOnlyCheck is off or an attack is active or
                    // recent within attackWindow, and it parks the player in WAITING instead of
                    // refusing.
                    if (!ProviderRegistry.delayedBlockCheck.getBoolean()) {
                        if (ProviderRegistry.isBlocked(state.getRecord())) {
                            return this.blockedNameResponse;
                        }
                    } else if ((!ProviderRegistry.attackOnlyCheck.getBoolean() || this.context.getAttackState().isActive()
                            || this.context.wasAttackedWithin(System.currentTimeMillis(), attackWindow))
                            && ProviderRegistry.isBlocked(state.getRecord())) {
                        state.setStage(ConnectionState.WAITING);
                        return this.waitResponse;
                    }
                    // During an active attack the stage becomes ATTACK and the plain break sends
                    // the player straight to the challenge.
                    if (this.context.getAttackState().isActive()) {
                        state.setStage(ConnectionState.ATTACK);
                        break;
                    }
                    int mode = ProviderRegistry.captchaMode.getInt();
                    byte result = state.getResult();
                    // VERIFY is chosen unless the mode equals captchaAlwaysMode, or
                    // captchaOptionalMode with a nonzero result; otherwise CAPTCHA is used only
                    // when a result exists, captcha is on, the limiter is below captchaLimit and
                    // the client is new enough, and WAITING is used in every other case.
                    if (mode != captchaAlwaysMode && (mode != captchaOptionalMode || result == 0)) {
                        state.setStage(ConnectionState.VERIFY);
                    } else {
                        state.setStage((result != ConnectionState2.NO_RESULT
                                && ProviderRegistry.captchaEnabled.getBoolean()
                                && this.limiter.getCount() < ProviderRegistry.captchaLimit.getInt()
                                && session.getVersion().isAtLeast(ProtocolVersion.CAPTCHA_MINIMUM) ? captchaTrueFlag : captchaFalseFlag) != 0
                                ? ConnectionState.CAPTCHA
                                : ConnectionState.WAITING);
                    }
                    // Re-enters with the stage just set, so the caller gets that stage's response
                    // in the same call, with the same recursiveDelay.
                    return this.evaluate(session, state, recursiveDelay);
                }
                case 4:
                    break;
                case 5:
                    // Waiting players keep getting the wait message and their stage stays as it
                    // is.
                    return this.waitResponse;
                case 6:
                    // Clients from CAPTCHA_MINIMUM up to, but not including, CLIENT_MAXIMUM get
                    // the pending store; in strict attack mode under attack they are also moved to
                    // WAITING, which applies from their next evaluation.
                    if ((session.getVersion().isAtLeast(ProtocolVersion.CAPTCHA_MINIMUM)
                            && session.getVersion().isBelow(ProtocolVersion.CLIENT_MAXIMUM) ? clientTrueFlag : clientFalseFlag) != 0) {
                        if (ProviderRegistry.strictAttackMode.getBoolean() && this.context.isUnderAttack(System.currentTimeMillis())) {
                            state.setStage(ConnectionState.WAITING);
                        }
                        return this.pendingStore;
                    }
                    state.setStage(ConnectionState.WAITING);
                    return this.waitResponse;
                // Both cases set VERIFY, mark pending and record the name in the tracker, then
                // fall through into the verification logic below.
                case 7:
                case 8:
                    state.setStage(ConnectionState.VERIFY);
                    state.setPending(markFlag != 0);
                    state.getTracker().add(state.getName());
                case 9:
                    if (!state.isVerified()) {
                        String name = state.getName();
                        // Runs now or after the remaining delay; it confirms the player only if an
                        // attack is active and began no more than verifyWindow milliseconds ago,
                        // registering the address first when there is no record, and otherwise
                        // yields null.
                        Callable1 verification = () -> {
                            PlayerState attackState = this.context.getAttackState();
                            state.setPending(deferredMarkFlag != 0);
                            state.getTracker().add(name);
                            if (attackState.isActive() && System.currentTimeMillis() - this.context.getAttackStart() <= verifyWindow) {
                                if (state.getRecord() == null) {
                                    this.cleaner.register(session.getRemoteAddress().getAddress(), state.getName());
                                }
                                state.setStage(ConnectionState.CONFIRMED);
                                return this.acceptedResponse;
                            }
                            return null;
                        };

                        // Time already spent in the join delay counts against verifyDelay; for
                        // example, with verifyDelay 3000 and recursiveDelay 1000 the closure is
                        // scheduled 2000 later, and at zero or below it runs synchronously.
                        int delay = verifyDelay - recursiveDelay;
                        if (delay > 0) {
                            return new BotMode(verification::call, delay);
                        }
                        return (PlayerSession) verification.call();
                    }
                    // A verified player whose name is not yet in the tracker may be sent to the
                    // pending store again: this happens when the mode is resendAlwaysMode, an
                    // attack is active, or the mode is resendOptionalMode with a nonzero result.
                    if (ProviderRegistry.captchaEnabled.getBoolean() && session.getVersion().isAtLeast(ProtocolVersion.CAPTCHA_MINIMUM)
                            && !state.getTracker().contains(state.getName())) {
                        int mode = ProviderRegistry.captchaMode.getInt();
                        if ((mode != resendAlwaysMode && !this.context.getAttackState().isActive()
                                && (mode != resendOptionalMode || state.getResult() == 0) ? resendFalseFlag : resendTrueFlag) != 0) {
                            return this.pendingStore;
                        }
                    }
                    return null;
                default:
                    // Any stage without a case fails loudly, with a message built from two
                    // looked-up text parts, the remote address and the stage.
                    throw new IllegalStateException(stateErrorText(stateErrorIndex, stateErrorKeyA ^ stateErrorKeyB) + session.getRemoteAddress()
                            + stateSuffixText(stateSuffixIndex, stateSuffixKeyA ^ stateSuffixKeyB) + stage);
            }

            // Reached by a plain break; it sends verifyResponse as a timed challenge with
            // challengeDuration and challengeRetries. Success moves the player to WAITING, and
            // failure repeats the captcha-mode choice from the first-evaluation case, except that
            // an active attack also forces the CAPTCHA-or-WAITING branch.
            return new EncryptedStrings2(this.verifyResponse, success -> {
                if (success) {
                    state.setStage(ConnectionState.WAITING);
                } else {
                    int mode = ProviderRegistry.captchaMode.getInt();
                    byte result = state.getResult();
                    if (mode != promptAlwaysMode && !this.context.getAttackState().isActive() && (mode != promptOptionalMode || result == 0)) {
                        state.setStage(ConnectionState.VERIFY);
                    } else {
                        state.setStage((result != ConnectionState2.NO_RESULT
                                && ProviderRegistry.captchaEnabled.getBoolean()
                                && this.limiter.getCount() < ProviderRegistry.captchaLimit.getInt()
                                && session.getVersion().isAtLeast(ProtocolVersion.CAPTCHA_MINIMUM) ? promptTrueFlag : promptFalseFlag) != 0
                                ? ConnectionState.CAPTCHA
                                : ConnectionState.WAITING);
                    }
                }
            }, challengeDuration, challengeRetries);
        }

        // A player with a stored record is treated as returning and re-evaluated under that stage.
        if (state.getRecord() != null) {
            state.setStage(ConnectionState.RETURNING);
            return this.evaluate(session, state, recursiveDelay);
        }
        // Only on the first pass, outside an attack and with the cache within cacheLimit, a
        // positive joinDelay defers the whole evaluation; the re-entry carries recursiveDelay +
        // delay, which is above zero, so this branch cannot repeat, and the later verify wait is
        // shortened by that amount.
        if (recursiveDelay == 0 && !this.context.isUnderAttack(System.currentTimeMillis()) && this.cleaner.size() <= ProviderRegistry.cacheLimit.getInt()) {
            int delay = ProviderRegistry.joinDelay.getInt();
            if (delay > 0) {
                return new BotMode(() -> {
                    return evaluate(session, state, recursiveDelay + delay);
                }, delay);
            }
        }

        return this.verifyResponse;
    }

    /**
     * Releases the previous chain before building its replacement so each reload frees the old
     * response; on the first reload current is null and nothing is released.
     */
    private HandlerChain replace(@Nullable HandlerChain current, String kickMessage) {
        if (current != null) {
            current.release();
        }

        return this.writer.createResponse(kickMessage);
    }

    // Decrypts the string stored at the given index and caches the result.
    private static String a(int place, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller passes an XOR of two stored keys as salt; folding in two more constants gives
        // the 64-bit seed that the DES key is cut from.
        long seed = salt ^ 0x6dL ^ 0x57400e1dea048d2fL;
        if (decryptedCache[place] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A new cipher and key factory are made on every cache miss; failing to obtain
                // either becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ByteStringDecoder.unscramble("", (byte) 75, 70));
            }

            // Splits the seed into bytes from the most significant first, e.g. seed
            // 0x0102030405060708 gives key bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) ((int) (seed << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8, then
            // keeps it so later calls skip the cipher work.
            decryptedCache[place] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[place])), StandardCharsets.UTF_8);
        }

        return decryptedCache[place];
    }

    // Bootstrap that links the string call sites to the lookup method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the found static handle in a MutableCallSite after adapting it with asType to the
        // requested type; any lookup or adaptation failure becomes a RuntimeException naming the
        // site and its type.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuard2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringDecoder.decode("", (byte) 84, 69),
                            ConnectionGuard2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 84, 69) + name + StringDecoderK.decode("", (byte) 84, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Counts the attempt, lets bypassed or exempt players through, then scores the name; low
     * scores pass only when protection is off or the player is already verified, and everything
     * else is marked CHECKED for later checks.
     */
    @Override
    public PreLoginResult preLogin(ConnectionHandler2 session) {
        this.context.incrementPreLogin();
        if (ConnectionFilter.isBypassEnabled() && ConnectionFilter.isBypassed(session.getRemoteAddress().getAddress())) {
            return PreLoginResult.ALLOWED;
        }

        String name = session.getUsername();
        if (ProviderRegistry.isExempt(session.getRemoteAddress().getAddress(), name)) {
            return PreLoginResult.ALLOWED;
        }

        long now = System.currentTimeMillis();
        ConnectionState2 state = this.cleaner.getState(name);
        int score = state.getScore(now);
        // A low-scoring, unverified player under protection falls out of this branch and is only
        // CHECKED, not allowed.
        if (score <= lowScoreThreshold) {
            if (!this.context.isProtectionEnabled() || state.isVerified()) {
                this.context.countAllowed();
                return PreLoginResult.ALLOWED;
            }
        } else if (score >= mediumScoreThreshold && this.context.isSuspicious(now)) {
            if (score >= highScoreThreshold) {
                this.recordStore.block(name);
            } else {
                state.flag(ChallengeInfo.SUSPICIOUS_SCORE, now);
            }
        }
        return PreLoginResult.CHECKED;
    }

    /**
     * Same pattern as allowStatus, using the join counter, joinLimit and the join result flags.
     */
    @Override
    public boolean allowJoin(ConnectionHandler2 session) {
        this.context.incrementJoin();

        if (ProviderRegistry.isExempt(session.getRemoteAddress().getAddress(), session.getUsername())) {
            return joinExemptResult != 0;
        }

        return this.context.getJoinCounter().get() <= ProviderRegistry.joinLimit.getInt() ? (joinAllowedResult & 1) != 0 : (joinDeniedResult & 1) != 0;
    }

    @Override
    public void reload(ChangeListener listener) {
        this.invalidNameResponse = this.replace(this.invalidNameResponse, MessageTemplates.INVALID_NAME.format(new Object[invalidNameArgCount]));

        // Short cooldowns are shown with fractional digits, longer ones as a whole number by
        // integer division; formatThreshold and wholeDivisor come from the same expression and so
        // are equal. For example, if both were 1000, 2500 would be formatted from 2.5 while 15500
        // would give "15".
        String cooldown = ProviderRegistry.cooldownTime.getInt() < formatThreshold
                ? ComponentFormatter.format(ProviderRegistry.cooldownTime.getInt() / fractionDivisor, fractionDigits)
                : Integer.toString(ProviderRegistry.cooldownTime.getInt() / wholeDivisor);

        // Each cooldown message fills the same COOLDOWN template; only the ChallengeInfo label
        // placed at its channel slot differs.
        Object[] emptyArgs = new Object[emptyArgCount];
        emptyArgs[emptyTimeSlot] = cooldown;
        emptyArgs[emptyChannelSlot] = ChallengeInfo.EMPTY_MESSAGE.getLabel();
        this.emptyMessageResponse = this.replace(this.emptyMessageResponse, MessageTemplates.COOLDOWN.format(emptyArgs));

        Object[] reconnectArgs = new Object[reconnectArgCount];
        reconnectArgs[reconnectTimeSlot] = cooldown;
        reconnectArgs[reconnectChannelSlot] = ChallengeInfo.FAST_RECONNECT.getLabel();
        this.reconnectResponse = this.replace(this.reconnectResponse, MessageTemplates.COOLDOWN.format(reconnectArgs));

        Object[] repeatArgs = new Object[repeatArgCount];
        repeatArgs[repeatTimeSlot] = cooldown;
        repeatArgs[repeatChannelSlot] = ChallengeInfo.REPEATED_MESSAGE.getLabel();
        this.repeatResponse = this.replace(this.repeatResponse, MessageTemplates.COOLDOWN.format(repeatArgs));

        // Templates without placeholders are given arrays of null entries, sized by their argument
        // counts.
        this.throttleResponse = this.replace(this.throttleResponse, MessageTemplates.THROTTLE.format(new Object[throttleArgCount]));
        this.slowDownResponse = this.replace(this.slowDownResponse, MessageTemplates.SLOW_DOWN.format(new Object[slowDownArgCount]));
        this.limitResponse = this.replace(this.limitResponse, MessageTemplates.TOO_MANY_FAILURES.format(new Object[limitArgCount]));
        this.checkerResponse = this.replace(this.checkerResponse, MessageTemplates.CHECK_FAILED.format(new Object[checkerArgCount]));
        this.limiterResponse = this.replace(this.limiterResponse, MessageTemplates.LIMIT_REACHED.format(new Object[limiterArgCount]));
        this.verifyResponse = this.replace(this.verifyResponse, MessageTemplates.VERIFY.format(new Object[verifyArgCount]));
        this.blockedNameResponse = this.replace(this.blockedNameResponse, MessageTemplates.BLOCKED_NAME.format(new Object[blockedNameArgCount]));
        CheckTimer checkTimer = this.checker.getTimer();
        Object[] waitArgs = new Object[waitArgCount];
        waitArgs[waitPromptSlot] = ProviderRegistry.waitPrompt.format(new Object[promptArgCount]);
        // When the checker has no timer, fallback text from the string lookup fills the timer slot
        // instead of a timer description.
        waitArgs[waitTimerSlot] = checkTimer == null ? missingTimerText(missingTimerIndex & missingTimerMask, missingTimerKey) : checkTimer.describe();
        this.waitResponse = this.replace(this.waitResponse, MessageTemplates.WAIT.format(waitArgs));
        this.acceptedResponse = this.replace(this.acceptedResponse, MessageTemplates.ACCEPTED.format(new Object[acceptedArgCount]));
    }

    /**
     * Runs the checks on a chat message in a fixed order, from cheapest to most costly, and the
     * first check that answers ends the call: session consistency, empty text, repeats during an
     * attack, the name test, the reconnect window, flags, the failure limit, checker readiness,
     * limiter capacity and the block list, ending in evaluate. A null return means exempt and no
     * response.
     */
    @Override
    @Nullable
    public PlayerSession handleMessage(ConnectionHandler2 session, String message) {
        this.context.incrementChat();
        InetAddress inetAddress = session.getRemoteAddress().getAddress();
        String name = session.getUsername();
        if (ProviderRegistry.isExempt(inetAddress, name)) {
            return null;
        }

        long now = System.currentTimeMillis();
        ConnectionState2 cl = this.cleaner.getState(name);
        // When the session does not match the stored state, the connection count escalates: 1 to 3
        // throttle, 4 flags a fast reconnect, and any other count, including 0, blocks the name.
        if (!session.checkState(cl)) {
            switch (cl.getConnectionCount(now)) {
                case 1:
                case 2:
                case 3:
                    return this.throttleResponse;

                case 4:
                    cl.flag(ChallengeInfo.FAST_RECONNECT, now);
                    return this.reconnectResponse;

                default:
                    this.recordStore.block(name);
                    return EMPTY_RESPONSE;
            }
        }

        // An empty message is always flagged; outside an attack it earns the cooldown message,
        // during one the name is blocked.
        if (message.isEmpty()) {
            cl.flag(ChallengeInfo.EMPTY_MESSAGE, now);
            if (!this.context.isUnderAttack(now)) {
                return this.emptyMessageResponse;
            } else {
                this.recordStore.block(name);
                return EMPTY_RESPONSE;
            }
        }

        // Repeats only count during an attack and from repeatStageThreshold up: a count of 3 slows
        // the player down, 4 flags and gives the cooldown message, and any other count blocks the
        // name.
        if (cl.isRepeated(message, now) && this.context.isUnderAttack(now)) {
            int currentScope = cl.getRepeatCount();
            if (currentScope >= repeatStageThreshold) {
                switch (currentScope) {
                    case 3:
                        return this.slowDownResponse;

                    case 4:
                        cl.flag(ChallengeInfo.REPEATED_MESSAGE, now);
                        return this.repeatResponse;

                    default:
                        this.recordStore.block(name);
                        return EMPTY_RESPONSE;
                }
            }
        }

        // The first message is tested once against the name patterns and the result stored.
        // rejectedStage and flaggedStage evaluate to 1 and 2, so later messages hit the matching
        // cases below, while passedStage evaluates to 0 and falls through to the remaining checks.
        int challengeStage = cl.getNameStage();
        switch (challengeStage) {
            case -1:
                boolean kick = this.context.isUnderAttack(now);
                // The message must be shorter than maxMessageLength and match namePattern; a match
                // that also fits suspiciousNamePattern is treated like an empty message.
                if (!(message.length() >= maxMessageLength) && ProviderRegistry.namePattern().matcher(message).matches()) {
                    if (ProviderRegistry.suspiciousNamePattern().matcher(message).matches()) {
                        cl.setNameStage((byte) flaggedStage);
                        cl.flag(ChallengeInfo.EMPTY_MESSAGE, now);
                        if (!kick) {
                            return this.emptyMessageResponse;
                        } else {
                            this.recordStore.block(name);
                            return EMPTY_RESPONSE;
                        }
                    }

                    cl.setNameStage((byte) passedStage);
                    break;
                } else {
                    cl.setNameStage((byte) rejectedStage);
                    if (!kick) {
                        return this.invalidNameResponse;
                    } else {
                        this.recordStore.block(name);
                        return EMPTY_RESPONSE;
                    }
                }
            case 1:
                return this.invalidNameResponse;

            case 2:
                return this.emptyMessageResponse;
        }

        // The previous timestamp is read before being overwritten; for example, with a previous
        // value of 1000, now at 1400 and a window of 500, the gap of 400 is inside the window and
        // the count switch applies.
        long firstConnection = cl.getLastConnection();
        cl.setLastConnection(now);
        if (now - firstConnection <= ProviderRegistry.reconnectWindow.getInt()) {
            // Inside the window, counts 1 to 3 throttle and 4 to 5 slow down; any other count
            // flags a fast reconnect, then gives the cooldown message outside an attack or blocks
            // the name during one.
            switch (cl.getConnectionCount(now)) {
                case 1:
                case 2:
                case 3:
                    return this.throttleResponse;

                case 4:
                case 5:
                    return this.slowDownResponse;

                default:
                    cl.flag(ChallengeInfo.FAST_RECONNECT, now);
                    if (!this.context.isUnderAttack(now)) {
                        return this.reconnectResponse;
                    }
                    this.recordStore.block(name);
                    return EMPTY_RESPONSE;
            }
        }

        if (cl.isFlagged(now)) {
            ChallengeInfo flag = cl.getFlag();
            // calmFlag evaluates to 0 and attackFlag to 1, so a flagged player is kicked with the
            // flag's label only while an attack is active or happened within recentAttackWindow.
            if ((!this.context.getAttackState().isActive() && !this.context.wasAttackedWithin(now, recentAttackWindow) ? calmFlag : attackFlag) != 0) {
                Object[] flagArgs = new Object[channelArgCount];
                flagArgs[channelSlot] = flag.getLabel();
                String s = MessageTemplates.FLAGGED.format(flagArgs);
                return this.writer.createKick(session.getConnection(), session.getVersion(), s);
            }
        }

        if (cl.getFailures() >= ProviderRegistry.maxFailures.getInt()) {
            return this.limitResponse;
        }

        boolean allow = this.checker.isReady();
        // A checker that is not ready refuses newcomers but still lets RETURNING players through
        // to the limiter check.
        if (!allow && cl.getStage() != ConnectionState.RETURNING) {
            return this.checkerResponse;
        } else if (!this.limiter.hasCapacity()) {
            return this.limiterResponse;
        } else {
            if (!ProviderRegistry.delayedBlockCheck.getBoolean()) {
                String nickname = cl.getRecord();
                if (nickname != null && ProviderRegistry.isBlocked(nickname)) {
                    return this.blockedNameResponse;
                }
            }

            // initialDelay evaluates to 0, so evaluate starts on its first pass and the join-delay
            // branch can apply.
            return this.evaluate(session, cl, initialDelay);
        }
    }

    /**
     * Only stores the collaborators and creates the pending store; every response field stays null
     * until reload runs.
     */
    public ConnectionGuard2(ServiceContext context, ClientCache cache, AddressFilter filter, ConnectionChecker checker, ConnectionLimiter limiter, ComponentWriter writer) {
        this.pendingStore = new PendingStore();
        this.context = context;
        this.cleaner = cache;
        this.recordStore = filter;
        this.checker = checker;
        this.limiter = limiter;
        this.writer = writer;
    }

    /**
     * Counts the handshake and blocks it only when host filtering is on, the address is filtered
     * and the host string contains the looked-up marker; every other handshake is allowed.
     */
    @Override
    public ConnectionEntry handshake(ConnectionHandler2 session, int protocol, String host, int port, HandshakeIntent intent) {
        this.context.incrementHandshake();
        if (ConnectionFilter.isHostFilterEnabled() && ConnectionFilter.isFiltered(session.getRemoteAddress().getAddress())
                && host.contains(hostMarkerText(hostMarkerIndex & hostMarkerMask, hostMarkerKey))) {
            return ConnectionEntry.BLOCKED;
        } else {
            return ConnectionEntry.ALLOWED;
        }
    }

    /**
     * Fills encodedStrings from the decoder classes; it must run after encodedStrings is
     * allocated, and any failure is rethrown unchanged through sneakyThrow.
     */
    private static void loadStrings() {
        try {
            keySeed = 2235577991526170226L;
            long kp = keySeed ^ 0x57400e1dea048d2fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (kp >>> 56));

            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) ((int) (kp << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0:
                        encodedStrings[0] = ErrorStrings.decode("", (byte) 37, 69);
                        encodedStrings[1] = TextDecoder.unpack("", (byte) 37, 68);
                        encodedStrings[2] = StringDecoderH.unscramble("", (byte) 37, 70);
                        encodedStrings[3] = ErrorStringDecoder.unmask("", (byte) 37, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorStringDecoder.unscramble("", (byte) 37, 70);
                        encodedStrings[1] = ErrorTextDecoder.unwrap("", (byte) 37, 65);
                        encodedStrings[2] = StringDecoderK.unscramble("", (byte) 37, 70);
                        encodedStrings[3] = HostTextDecoder.unwrap("", (byte) 37, 65);
                        break;
                    case 2:
                        encodedStrings[0] = CommandTextDecoder.unpack("", (byte) 37, 68);
                        break;
                    case 4:
                        encodedStrings[0] = CipherStringDecoder.unpack("", (byte) 37, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Thrown inside the static initializer, a non-Error surfaces as
            // ExceptionInInitializerError and the class cannot be used afterwards.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions pass through unwrapped; the return type only
     * lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use by running the bootstrap handle with this class's lookup and
     * siteType; a LinkageError is cached, so every later call rethrows it. invokeExact needs
     * exactly (int, long) returning String, which is why siteType and Linkage.site both pin that
     * type.
     */
    private static String stateErrorText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; reflective lookup failures are turned into the
     * matching LinkageError so they can be stored and rethrown like any other linkage failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ConnectionGuard2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of a call-site bootstrap: lookup, name and type in, site object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every string lookup site: an index and a long key in, the text out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as stateErrorText, using cell 2.
     */
    private static String stateSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stateErrorText, using cell 3; handshake calls it for the host marker.
     */
    private static String hostMarkerText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as stateErrorText, using cell 4; reload calls it when no check timer
     * exists.
     */
    private static String missingTimerText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites used to look up the encrypted strings.
    private static final class Linkage {
        /**
         * One cell for each lazily linked value, indices 0 to 4, each written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a value; racing threads then all read
         * back that same Linkage, whether it holds a value or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored linkage failure is rethrown on every access, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
         * requested type at arguments[2]; Errors pass through and any other throwable is wrapped
         * in BootstrapMethodError.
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

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle of the class at arguments[2], which fails if the value
         * cannot be cast to that class.
         */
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
         * Reuses a LinkageError cause when present; otherwise the later checks override the
         * default IncompatibleClassChangeError, so for example a NoSuchMethodException becomes
         * NoSuchMethodError, with the original cause attached.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Each value is computed from a literal by bit reversal or by the pattern (x >>> n | x <<
        // -n), a rotate right by n mod 32; for example, captchaAlwaysMode reverses
        // Integer.MIN_VALUE to 1, and markFlag rotates 256 right by 232 mod 32 = 8, giving 1.
        captchaAlwaysMode = Integer.reverse(Integer.MIN_VALUE);
        captchaOptionalMode = Integer.reverse(1073741824);
        captchaTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        captchaFalseFlag = 0 >>> 231 | 0 << ~231 + 1;
        challengeDuration = (-1610612721 >>> 91 | -1610612721 << -91) & ~0;
        challengeRetries = Integer.reverse(1000341504);
        clientTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        clientFalseFlag = (0 >>> 114 | 0 << -114) & ~0;
        markFlag = (256 >>> 232 | 256 << -232) & ~0;
        verifyDelay = (96000 >>> 166 | 96000 << ~166 + 1) & ~0;
        resendAlwaysMode = Integer.reverse(Integer.MIN_VALUE);
        resendOptionalMode = (256 >>> 231 | 256 << -231) & ~0;
        resendTrueFlag = 32768 >>> 207 | 32768 << -207;
        resendFalseFlag = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        stateErrorIndex = Integer.reverse(0);
        stateErrorKeyA = Long.reverse(5655563652409483512L);
        stateErrorKeyB = Long.reverse(-5332261958806667264L);
        stateSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        stateSuffixKeyA = Long.reverse(5655563652409483512L);
        stateSuffixKeyB = Long.reverse(-5332261958806667264L);
        repeatStageThreshold = Integer.reverse(-1073741824);
        maxMessageLength = Integer.reverse(402653184);
        rejectedStage = Integer.reverse(Integer.MIN_VALUE);
        flaggedStage = Integer.reverse(1073741824);
        passedStage = 0 >>> 5 | 0 << ~5 + 1;
        recentAttackWindow = Long.reverse(1281274093986906112L);
        attackFlag = Integer.reverse(Integer.MIN_VALUE);
        calmFlag = 0 >>> 39 | 0 << ~39 + 1;
        channelArgCount = (536870912 >>> 221 | 536870912 << ~221 + 1) & ~0;
        channelSlot = Integer.reverse(0);
        initialDelay = Integer.reverse(0);
        lowScoreThreshold = Integer.reverse(-1073741824);
        mediumScoreThreshold = Integer.reverse(-1610612736);
        highScoreThreshold = Integer.reverse(268435456);
        hostMarkerIndex = (4194304 >>> 181 | 4194304 << -181) & ~0;
        hostMarkerMask = (-1 >>> 204 | -1 << -204) & ~0;
        hostMarkerKey = Long.reverse(-541389434852318984L);
        joinExemptResult = Integer.reverse(Integer.MIN_VALUE);
        joinAllowedResult = 1 >>> 0 | 1 << ~0 + 1;
        joinDeniedResult = Integer.reverse(0);
        statusExemptResult = Integer.reverse(Integer.MIN_VALUE);
        statusAllowedResult = Integer.reverse(Integer.MIN_VALUE);
        statusDeniedResult = (0 >>> 98 | 0 << ~98 + 1) & ~0;
        invalidNameArgCount = Integer.reverse(0);
        formatThreshold = Integer.reverse(398458880);
        fractionDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        fractionDigits = (8192 >>> 205 | 8192 << -205) & ~0;
        wholeDivisor = Integer.reverse(398458880);
        emptyArgCount = 67108864 >>> 217 | 67108864 << -217;
        emptyTimeSlot = (0 >>> 77 | 0 << -77) & ~0;
        emptyChannelSlot = Integer.reverse(Integer.MIN_VALUE);
        reconnectArgCount = (4 >>> 161 | 4 << ~161 + 1) & ~0;
        reconnectTimeSlot = Integer.reverse(0);
        reconnectChannelSlot = 4 >>> 226 | 4 << -226;
        repeatArgCount = Integer.reverse(1073741824);
        repeatTimeSlot = Integer.reverse(0);
        repeatChannelSlot = 1073741824 >>> 190 | 1073741824 << ~190 + 1;
        throttleArgCount = 0 >>> 230 | 0 << -230;
        slowDownArgCount = Integer.reverse(0);
        limitArgCount = Integer.reverse(0);
        checkerArgCount = Integer.reverse(0);
        limiterArgCount = Integer.reverse(0);
        verifyArgCount = Integer.reverse(0);
        blockedNameArgCount = Integer.reverse(0);
        waitArgCount = (134217728 >>> 250 | 134217728 << ~250 + 1) & ~0;
        waitPromptSlot = Integer.reverse(0);
        promptArgCount = (0 >>> 191 | 0 << ~191 + 1) & ~0;
        waitTimerSlot = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
        missingTimerIndex = -2147483647 >>> 63 | -2147483647 << -63;
        missingTimerMask = Integer.reverse(-1);
        missingTimerKey = Long.reverse(-541389434852318984L);
        acceptedArgCount = (0 >>> 253 | 0 << ~253 + 1) & ~0;
        deferredMarkFlag = 64 >>> 6 | 64 << ~6 + 1;
        verifyWindow = Long.reverse(1074108511127863296L);
        promptAlwaysMode = (2097152 >>> 117 | 2097152 << -117) & ~0;
        promptOptionalMode = Integer.reverse(1073741824);
        promptTrueFlag = 8192 >>> 109 | 8192 << -109;
        promptFalseFlag = 0 >>> 142 | 0 << ~142 + 1;
        cacheSize = (262144 >>> 176 | 262144 << -176) & ~0;
        encodedSize = (1073741824 >>> 124 | 1073741824 << -124) & ~0;
        primaryReservedSource = (1572864000 >>> 244 | 1572864000 << -244) & ~0;
        secondaryReservedSource = Integer.reverse(250085376);
        // The arrays must exist before loadStrings fills encodedStrings, and both are sized from
        // the values computed just above, so this order cannot change.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        loadStrings();
        PRIMARY_RESERVED = primaryReservedSource;
        SECONDARY_RESERVED = secondaryReservedSource;
        // Built last, after the string tables are loaded, as the shared response used whenever a
        // name is blocked.
        EMPTY_RESPONSE = new HandlerChain(null, null, null);
    }

}

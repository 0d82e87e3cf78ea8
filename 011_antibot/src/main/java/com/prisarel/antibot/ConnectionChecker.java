/*
 * Screens game-client connections through three entry points: getStatus for status pings, classify
 * for handshakes, and decide for logins, which then walks each player's stage through resolve. A
 * per-name session from sessionCache carries attempt counts, host checks, stage and verification
 * between joins, and guard.block is the hard-block outcome. The kick and notice handlers returned
 * to callers are prebuilt by reload, so reload must run before decide. Tuning values and a string
 * table are set up by the static initializer, and some message text is fetched through call sites
 * cached in Linkage.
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
 * The checker and listener roles share one instance. The handler fields are per-instance, so each
 * instance needs its own reload call.
 */
public class ConnectionChecker implements PlayerChecker, ChannelListener {

    /**
     * Prebuilt message handlers, one per outcome of decide or resolve. Each stays null until
     * reload assigns it, and reload releases the previous one before replacing it.
     */
    private StateHandlers blockHandler;
    private StateHandlers pendingHandler;
    private StateHandlers retryHandler;
    private StateHandlers limitHandler;
    private StateHandlers closedHandler;
    private StateHandlers delayHandler;
    private StateHandlers kickHandler;
    private StateHandlers slowHandler;
    private StateHandlers overloadHandler;
    private StateHandlers fallbackHandler;
    private StateHandlers errorHandler;
    private StateHandlers challengeHandler;
    private StateHandlers waitHandler;
    /**
     * Shared counters and attack state. Every entry point bumps one of its counters first, and its
     * attack and flood queries drive most branches.
     */
    private final ConnectionState connectionState;
    /**
     * Supplies the per-name session used by getStatus and decide, links addresses to names, and
     * reports the queue length that resolve compares against QUEUE_LIMIT.
     */
    private final ConnectionCount sessionCache;
    /**
     * Target of every hard block. Callers that block return emptyHandler instead of a message
     * handler.
     */
    private final ConnectionGuard guard;
    private final AntiBotService service;
    private final CaptchaSource captchaSource;
    private final PacketChatWriter writer;
    /**
     * Returned while an advanced check is pending or a recheck is needed. One instance is created
     * per checker and reused, unlike the handlers that reload rebuilds.
     */
    private final NoopHandler noopHandler = new NoopHandler();

    public ConnectionChecker(ConnectionState connectionState, ConnectionCount sessionCache, ConnectionGuard guard,
                             AntiBotService service, CaptchaSource captchaSource,
                             PacketChatWriter writer) {
        this.connectionState = connectionState;
        this.sessionCache = sessionCache;
        this.guard = guard;
        this.service = service;
        this.captchaSource = captchaSource;
        this.writer = writer;
    }

    /**
     * Answers a status ping. Exempt or whitelisted addresses pass at once, and everyone else is
     * judged by the session's status score at the current time.
     */
    @Override
    public JoinStatus getStatus(ClientConnection client) {
        // Counted before any filter so the count covers exempt and whitelisted requests as well.
        connectionState.countStatusRequest();

        // Both conditions must hold: the filter must be enabled and the address must be exempt. An
        // exempt address with the filter off goes on to the whitelist and score checks.
        if (AntiBotGuard.isStatusFilterEnabled()
                && AntiBotGuard.isStatusExempt(client.remoteAddress().getAddress())) {
            return JoinStatus.ALLOW;
        }

        String n = client.getName();

        // whitelist
        if (AddressChecks.isWhitelisted(client.remoteAddress().getAddress(), n)) {
            return JoinStatus.ALLOW;
        }

        // One timestamp is read once and used for the score, the flood check and the mark, so all
        // three judge the same instant.
        long time = System.currentTimeMillis();
        TuningConstants session = sessionCache.getSession(n);
        // The score has three bands. At or below lowStatusScore the request can pass. At or above
        // mediumStatusScore, during a flood, it is penalised. Between the two bands it is denied
        // with no penalty.
        int flags = session.statusScore(time);
        // A low score alone is not enough while status protection is on: the session must also be
        // verified, or the request falls through to DENY.
        if (flags <= lowStatusScore) {
            if (!connectionState.isStatusProtectionEnabled() || session.isVerified()) {
                connectionState.countStatusAllowed();
                return JoinStatus.ALLOW;
            }
        } else if (flags >= mediumStatusScore && connectionState.isStatusFlood(time)) {
            if (flags >= highStatusScore) {
                guard.block(n);
            } else {
                session.mark(ActionType.STATUS, time);
            }
        }

        // Reached by every request that is neither exempt, whitelisted nor allowed by a low score,
        // whether or not it was penalised above.
        return JoinStatus.DENY;
    }

    /**
     * Whitelisted clients get a fixed configured answer. Everyone else gets one of two configured
     * answers, depending on whether the secondary counter is at or below SECONDARY_LIMIT.
     */
    @Override
    public boolean passesSecondaryLimit(ClientConnection client) {
        connectionState.countSecondaryCheck();

        // The whitelist result is tested against zero as a whole, while the two limit results
        // below are tested on their lowest bit only.
        if (AddressChecks.isWhitelisted(client.remoteAddress().getAddress(), client.getName())) {
            return whitelistedSecondaryResult != 0;
        }

        // The comparison is inclusive. A counter equal to SECONDARY_LIMIT takes the below-limit
        // answer.
        return connectionState.secondaryCounter().get() <= AddressChecks.SECONDARY_LIMIT.intValue() ?
                (belowSecondaryResult & 1) != 0 : (aboveSecondaryResult & 1) != 0;
    }

    /**
     * Mirrors passesSecondaryLimit, using the primary counter, PRIMARY_LIMIT and the three primary
     * result fields.
     */
    @Override
    public boolean passesPrimaryLimit(ClientConnection client) {
        connectionState.countPrimaryCheck();

        if (AddressChecks.isWhitelisted(client.remoteAddress().getAddress(), client.getName())) {
            return whitelistedPrimaryResult != 0;
        }

        // The comparison is inclusive, and only the lowest bit of the chosen result decides the
        // answer.
        return connectionState.primaryCounter().get() <= AddressChecks.PRIMARY_LIMIT.intValue() ?
                (belowPrimaryResult & 1) != 0 : (abovePrimaryResult & 1) != 0;
    }

    /**
     * Rebuilds every message handler from the current templates and settings. decide and resolve
     * return these fields directly, so this must run before the first login, and again after
     * settings change for new text to take effect.
     */
    @Override
    public void reload(ConnectionGate gate) {
        // Each replacement releases the old handler before creating the new one. A second reload
        // therefore frees the first set instead of leaking it.
        blockHandler = replaceHandler(
                blockHandler, EncryptedStrings_enabled.BLOCK.format(new Object[blockMessageArgCount])
        );

        // A RETRY_DELAY below decimalThreshold is divided by a double and formatted to
        // decimalPlaces, so it keeps its fraction. Larger delays use integer division, which drops
        // any remainder.
        String percentage = AddressChecks.RETRY_DELAY.intValue() < decimalThreshold
                ? TextFormatter.format(AddressChecks.RETRY_DELAY.intValue() / millisPerSecond, decimalPlaces) :
                Integer.toString(AddressChecks.RETRY_DELAY.intValue() / millisPerWholeSecond);

        // The pending, retry and limit notices share the RECONNECT template and the same delay
        // text. They differ only in the action code placed at their own argument index.
        Object[] pendingArgs = new Object[pendingMessageArgCount];
        pendingArgs[pendingDelayIndex] = percentage;
        pendingArgs[pendingActionIndex] = ActionType.PENDING.code();
        pendingHandler = replaceHandler(
                pendingHandler, EncryptedStrings_enabled.RECONNECT.format(pendingArgs)
        );

        // The argument array size and both slot indices come from static fields. An index at or
        // beyond the array size would throw while building the array.
        Object[] retryArgs = new Object[retryMessageArgCount];
        retryArgs[retryDelayIndex] = percentage;
        retryArgs[retryActionIndex] = ActionType.RETRY.code();
        retryHandler = replaceHandler(
                retryHandler, EncryptedStrings_enabled.RECONNECT.format(retryArgs)
        );

        Object[] limitArgs = new Object[limitMessageArgCount];
        limitArgs[limitDelayIndex] = percentage;
        limitArgs[limitActionIndex] = ActionType.LIMIT.code();
        limitHandler = replaceHandler(
                limitHandler, EncryptedStrings_enabled.RECONNECT.format(limitArgs)
        );

        closedHandler = replaceHandler(
                closedHandler, EncryptedStrings_enabled.CLOSED.format(new Object[closedMessageArgCount])
        );
        delayHandler = replaceHandler(
                delayHandler, EncryptedStrings_enabled.DELAY.format(new Object[delayMessageArgCount])
        );
        kickHandler = replaceHandler(
                kickHandler, EncryptedStrings_enabled.KICK.format(new Object[kickMessageArgCount])
        );
        slowHandler = replaceHandler(
                slowHandler, EncryptedStrings_enabled.SLOW.format(new Object[slowMessageArgCount])
        );
        overloadHandler = replaceHandler(
                overloadHandler, EncryptedStrings_enabled.OVERLOAD.format(new Object[overloadMessageArgCount])
        );
        fallbackHandler = replaceHandler(
                fallbackHandler, EncryptedStrings_enabled.FALLBACK.format(new Object[fallbackMessageArgCount])
        );
        errorHandler = replaceHandler(
                errorHandler, EncryptedStrings_enabled.ERROR.format(new Object[errorMessageArgCount])
        );

        // Read once, so the null check and the code() call see the same value.
        PacketData packetData = service.packetData();
        Object[] challengeArgs = new Object[challengeMessageArgCount];
        challengeArgs[challengeTitleIndex] = AddressChecks.CHALLENGE_TITLE.format(new Object[challengeTitleArgCount]);
        // When the service has no packet data yet, the challenge code slot is filled from
        // fallbackCodeText, which goes through cached call site slot 0.
        challengeArgs[challengeCodeIndex] = packetData == null ? fallbackCodeText(missingCodeKey, missingCodeSeed)
                : packetData.code();
        challengeHandler = replaceHandler(
                challengeHandler, EncryptedStrings_enabled.CHALLENGE.format(challengeArgs)
        );
        waitHandler = replaceHandler(
                waitHandler, EncryptedStrings_enabled.WAIT.format(new Object[waitMessageArgCount])
        );
    }

    /**
     * Shared by every assignment in reload. A null old handler, as on the first reload, is simply
     * replaced.
     */
    private StateHandlers replaceHandler(@Nullable StateHandlers old, String formattedMessage) {
        if (old != null) {
            old.release();
        }
        return writer.createHandler(formattedMessage);
    }

    /**
     * Decides one login attempt. Returning null lets the player through, as for whitelisted
     * players. Any other value is a handler whose message or packet is sent instead. The checks
     * run in a fixed order, so an earlier reason always wins over a later one.
     */
    @Override
    @Nullable
    public StringProvider decide(ClientConnection client, String hostname) {
        connectionState.countLoginAttempt();

        // Note that a handler field still null because reload has not run is also returned as
        // null, which looks the same as the whitelist result.
        InetAddress address = client.remoteAddress().getAddress();
        String username = client.getName();

        // whitelist
        if (AddressChecks.isWhitelisted(address, username)) {
            return null;
        }

        // Reads the clock once. This value feeds every attempt count, mark and attack check in
        // this call.
        long time = System.currentTimeMillis();
        TuningConstants session = sessionCache.getSession(username);
        // When the session cannot be bound to this client, the session's attempt count picks the
        // answer. For example, the fourth attempt marks RETRY and gets the retry notice. Counts
        // one to three only get the closed notice.
        if (!client.bindSession(session)) {
            switch (session.attemptCount(time)) {
                case 1:
                case 2:
                case 3:
                    return closedHandler;

                case 4:
                    session.mark(ActionType.RETRY, time);
                    return retryHandler;

                // Covers counts above four and also any count of zero or below, so those block the
                // name as well.
                default:
                    guard.block(username);
                    return emptyHandler;
            }
        }

        // An empty hostname is always marked PENDING. Under attack the name is blocked, and
        // otherwise the player is asked to reconnect.
        if (hostname.isEmpty()) {
            session.mark(ActionType.PENDING, time);
            if (connectionState.isUnderAttack(time)) {
                guard.block(username);
                return emptyHandler;
            }

            return pendingHandler;
        }

        // Host changes are judged only when recordHost reports true and an attack is under way.
        // Below minHostChanges nothing happens here. At three changes the player gets the delay
        // notice, at four a LIMIT mark, and above that a block.
        if (session.recordHost(hostname, time) && connectionState.isUnderAttack(time)) {
            int action = session.hostChanges();
            if (action >= minHostChanges) {
                switch (action) {
                    case 3:
                        return delayHandler;
                    case 4:
                        session.mark(ActionType.LIMIT, time);
                        return limitHandler;
                    default:
                        guard.block(username);
                        return emptyHandler;
                }
            }
        }

        // The session's host state caches the hostname verdict. Minus one means not yet checked.
        // After the first check, later joins take the cached case without matching patterns again.
        switch (session.getHostState()) {
            // The attack state is read before matching, so the block-or-notice choice below uses
            // the state from before the pattern checks.
            case -1: {
                boolean underAttack = connectionState.isUnderAttack(time);
                // A hostname passes only if it is shorter than maxHostnameLength and fully matches
                // hostnamePattern. Either failure marks the host invalid below.
                if (hostname.length() < maxHostnameLength &&
                        AddressChecks.hostnamePattern().matcher(hostname).matches()) {
                    // A valid host that also matches the pending pattern is stored as pending. It
                    // then gets the same PENDING mark, and block-under-attack treatment, as an
                    // empty hostname.
                    if (AddressChecks.pendingHostnamePattern().matcher(hostname).matches()) {
                        session.setHostState((byte) pendingHostState);
                        session.mark(ActionType.PENDING, time);
                        if (underAttack) {
                            guard.block(username);
                            return emptyHandler;
                        }
                        return pendingHandler;
                    }

                    session.setHostState((byte) validHostState);
                    break;
                }

                // The invalid state is kept for later joins, which then reach case 1 and get the
                // block notice without a guard block.
                session.setHostState((byte) invalidHostState);
                if (underAttack) {
                    guard.block(username);
                    return emptyHandler;
                }
                return blockHandler;
            }

            case 1:
                return blockHandler;

            case 2:
                return pendingHandler;

            default:
                break;
        }

        // connection too fast
        long lastAttempt = session.getLastJoin();
        // The last-join time is updated before the comparison. Every rapid retry therefore
        // restarts the window instead of being measured from the first attempt.
        session.setLastJoin(time);
        // Within MIN_RECONNECT_DELAY of the previous join, the attempt count sets the answer. One
        // to three get closed, four or five get delay, and later ones get a RETRY mark plus either
        // a block under attack or the retry notice.
        if (time - lastAttempt <= AddressChecks.MIN_RECONNECT_DELAY.intValue()) {
            switch (session.attemptCount(time)) {
                case 1:
                case 2:
                case 3:
                    return closedHandler;
                case 4:
                case 5:
                    return delayHandler;
                default:
                    session.mark(ActionType.RETRY, time);
                    if (connectionState.isUnderAttack(time)) {
                        guard.block(username);
                        return emptyHandler;
                    }
                    return retryHandler;
            }
        }

        // A pending action only matters while hasPendingAction is true at this time.
        // getPendingAction supplies the code placed in the ACTION command.
        if (session.hasPendingAction(time)) {
            ActionType action = session.getPendingAction();

            // One of two configured flags is chosen. The skip flag applies when there is neither a
            // current attack nor one within recentAttackWindow, and the kick flag applies
            // otherwise. A non-zero flag sends a kick packet built for this client's channel and
            // protocol.
            if ((!connectionState.currentAttack().isActive()
                    && !connectionState.wasUnderAttackWithin(time, recentAttackWindow)
                    ? actionSkipFlag : actionKickFlag) != 0) {
                Object[] args = new Object[actionMessageArgCount];
                args[actionCodeIndex] = action.code();
                String command = EncryptedStrings_enabled.ACTION.format(args);
                return writer.createKick(client.channel(), client.protocol(), command);
            }
        }

        // Reached only after the pending-action check chose not to kick. Any session with at least
        // MAX_FAILURES failures is kicked.
        if (session.getFailures() >= AddressChecks.MAX_FAILURES.intValue()) {
            return kickHandler;
        }

        // While the service is not ready, only sessions already at the LINKED stage may continue.
        if (!service.isReady() && session.getStage() != AntiBotAction.LINKED) {
            return slowHandler;
        }

        if (!captchaSource.isAvailable()) {
            return overloadHandler;
        }

        // With strict link checking off, a blacklisted linked name is rejected here. With it on,
        // the decision is left to the LINKED stage in resolve.
        if (!AddressChecks.STRICT_LINK_CHECK.isEnabled()) {
            String name = session.getLinkedName();
            if (name != null && AddressChecks.isBlacklisted(name)) {
                return errorHandler;
            }
        }

        // Everything that reaches resolve has passed all connection-level checks. The depth starts
        // at initialDelay.
        return resolve(client, session, initialDelay);
    }

    /**
     * Advances the session's stage and returns the handler for the new stage. depth counts the
     * delay already spent in this chain: queue delays add to it, and the probe subtracts it from
     * probeTotalDelay. The recursive calls change the stage first, so each one enters a different
     * case.
     */
    private StringProvider resolve(ClientConnection client, TuningConstants session, int depth) {
        AntiBotAction action = session.getStage();
        // Two exits from the switch lead to different places. break queue jumps past this block to
        // the linked-name and queue logic. A plain break, as in CONFIRMING or LINKED during an
        // attack, lands on the confirmation return that follows the switch.
        queue: {
            switch (action) {
                // The first visit links this address to the name and registers the session. It
                // then takes the same queue path as a REGISTERED session.
                case NEW:
                    sessionCache.link(client.remoteAddress().getAddress(), session.getName());
                    session.setStage(AntiBotAction.REGISTERED);
                    break queue;
                case REGISTERED:
                    break queue;
                // Decides what a linked session needs next. It may be rejected, challenged, sent
                // to confirmation during an attack, or moved to COMPLETED, ADVANCED_CHECK or
                // CHALLENGE and resolved again.
                case LINKED: {
                    // With strict checking off, a blacklisted link is rejected. With it on, a
                    // blacklisted link is challenged when the during-attack option is off, when an
                    // attack is active, or when one happened within challengeWindowMillis.
                    if (!AddressChecks.STRICT_LINK_CHECK.isEnabled()) {
                        if (AddressChecks.isBlacklisted(session.getLinkedName())) {
                            return errorHandler;
                        }
                    } else if ((!AddressChecks.LINK_CHECK_DURING_ATTACK.isEnabled() ||
                            connectionState.currentAttack().isActive() ||
                            connectionState.wasUnderAttackWithin(System.currentTimeMillis(), challengeWindowMillis))
                            && AddressChecks.isBlacklisted(session.getLinkedName())) {
                        session.setStage(AntiBotAction.CHALLENGE);
                        return challengeHandler;
                    }

                    // An active attack sends the session to CONFIRMING. The plain break then
                    // returns the confirmation handler built after the switch.
                    if (connectionState.currentAttack().isActive()) {
                        session.setStage(AntiBotAction.CONFIRMING);
                        break;
                    }

                    // Outside the always mode, and outside the flagged mode when the marker is
                    // zero, the session completes directly. Otherwise it is checked further.
                    int mode = AddressChecks.CHECK_MODE.intValue();
                    byte state = session.getMarker();
                    if (mode != pendingAlwaysMode && (mode != pendingFlaggedMode || state == 0)) {
                        session.setStage(AntiBotAction.COMPLETED);
                    } else {
                        // The advanced check is used only if the marker is not EXEMPT_MARKER,
                        // advanced checks are on, fewer than ADVANCED_CHECK_LIMIT are active, and
                        // the protocol supports challenges. When all hold, the configured flag
                        // chooses between ADVANCED_CHECK and CHALLENGE, and failing any condition
                        // uses the basic flag instead.
                        session.setStage((state != TuningConstants.EXEMPT_MARKER
                                && AddressChecks.ADVANCED_CHECK.isEnabled()
                                && captchaSource.activeCount() < AddressChecks.ADVANCED_CHECK_LIMIT.intValue()
                                && client.protocol().isAtLeast(PacketContext.CHALLENGE_SUPPORT)
                                ? advancedCheckFlag : basicCheckFlag) != 0
                                ? AntiBotAction.ADVANCED_CHECK : AntiBotAction.CHALLENGE);
                    }
                    // This call reaches COMPLETED, ADVANCED_CHECK or CHALLENGE, none of which
                    // recurse back to LINKED.
                    return resolve(client, session, depth);
                }
                // CONFIRMING skips the queue logic and falls to the confirmation return after the
                // switch.
                case CONFIRMING:
                    break;
                case CHALLENGE:
                    return challengeHandler;
                // Clients able to take the check get noopHandler. If rechecks are on during an
                // attack, the stage also moves to CHALLENGE, so their next join is challenged.
                case ADVANCED_CHECK:
                    if (client.protocol().isAtLeast(PacketContext.CHALLENGE_SUPPORT)) {
                        if (AddressChecks.ADVANCED_RECHECK.isEnabled()
                                && connectionState.isUnderAttack(System.currentTimeMillis())) {
                            session.setStage(AntiBotAction.CHALLENGE);
                        }
                        return noopHandler;
                    }
                    // Clients too old for the advanced check fall back to the challenge at once,
                    // and the new stage is kept for later joins.
                    session.setStage(AntiBotAction.CHALLENGE);
                    return challengeHandler;
                // Both success stages are turned into COMPLETED, the verified flag is set from the
                // configured value, and the name is added to history. The missing break is
                // deliberate: control falls into the COMPLETED case in the same call.
                case PASSED:
                case APPROVED:
                    session.setStage(AntiBotAction.COMPLETED);
                    session.setVerified(completedVerifiedFlag != 0);
                    session.getHistory().add(session.getName());
                // Completed sessions are only probed while unverified. Verified sessions may still
                // get a recheck, and otherwise null lets them through.
                case COMPLETED:
                    if (!session.isVerified()) {
                        String nickname = session.getName();
                        // When run, the probe sets the verified flag and records the name. If an
                        // attack is active and began within probeWindowMillis, it links the
                        // address if unlinked, moves the session back to REGISTERED and returns
                        // the wait notice. Otherwise it returns null.
                        ProbeTask probe = () -> {
                            SessionInfoPrimary sessionInfo = connectionState.currentAttack();
                            session.setVerified(probeVerifiedFlag != 0);
                            session.getHistory().add(nickname);
                            if (sessionInfo.isActive()
                                    && System.currentTimeMillis() - connectionState.attackStartTime() <= probeWindowMillis) {
                                if (session.getLinkedName() == null) {
                                    sessionCache.link(client.remoteAddress().getAddress(), session.getName());
                                }
                                session.setStage(AntiBotAction.REGISTERED);
                                return waitHandler;
                            }
                            return null;
                        };
                        // run the probe once the total probe delay has elapsed
                        int requiredTime = probeTotalDelay - depth;
                        // For example, if depth already equals probeTotalDelay after queueing,
                        // requiredTime is zero or less and the probe runs at once. Otherwise it is
                        // deferred by the remaining amount.
                        if (requiredTime > 0) {
                            return new PatternBinding(probe::call, requiredTime);
                        }
                        return (StringProvider) probe.call();
                    }
                    // Even a verified session is rechecked once per name while advanced checks are
                    // on and the protocol supports them. Being in history means the name has
                    // already passed that recheck.
                    if (AddressChecks.ADVANCED_CHECK.isEnabled()
                            && client.protocol().isAtLeast(PacketContext.CHALLENGE_SUPPORT)
                            && !session.getHistory().contains(session.getName())) {
                        int mode = AddressChecks.CHECK_MODE.intValue();
                        // Chooses between the two configured recheck flags. The skip flag applies
                        // when the mode is not the always mode, no attack is active, and the
                        // session is not flagged while in flagged mode. A non-zero chosen flag
                        // returns noopHandler.
                        if ((mode != recheckAlwaysMode
                                && !connectionState.currentAttack().isActive()
                                && (mode != recheckFlaggedMode || session.getMarker() == 0)
                                ? recheckSkipFlag : recheckNeededFlag) != 0) {
                            return noopHandler;
                        }
                    }
                    // Null is the allow result, the same value decide returns for whitelisted
                    // players.
                    return null;
                // A stage not handled above throws, with the client address and the stage in the
                // message. The message text comes from call site slots 2 and 3.
                default:
                    throw new IllegalStateException(stateErrorPrefix(stateErrorKey, stateErrorSeed)
                            + client.remoteAddress()
                            + stateErrorSuffix(stateErrorSuffixKey, stateErrorSuffixSeed ^ stateErrorSuffixMask)
                            + action);
            }

            // Built for CONFIRMING sessions and linked sessions under attack. It carries
            // fallbackHandler, a callback and the confirm delay range. The callback only sets the
            // stage, so its effect shows on the next resolve.
            return new StringDecryptor3(fallbackHandler,
                    granted -> {
                        // A true result sends the session to the challenge. A false result applies
                        // the same choice between completion and further checks as the LINKED
                        // case, but with the confirm mode and flag fields, and an active attack
                        // also forces further checks.
                        if (granted) {
                            session.setStage(AntiBotAction.CHALLENGE);
                        } else {
                            int mode = AddressChecks.CHECK_MODE.intValue();
                            byte state = session.getMarker();
                            if (mode != confirmAlwaysMode &&
                                    !connectionState.currentAttack().isActive() &&
                                    (mode != confirmFlaggedMode || state == 0)) {
                                session.setStage(AntiBotAction.COMPLETED);
                            } else {
                                session.setStage((state != TuningConstants.EXEMPT_MARKER
                                        && AddressChecks.ADVANCED_CHECK.isEnabled()
                                        && captchaSource.activeCount() < AddressChecks.ADVANCED_CHECK_LIMIT.intValue()
                                        && client.protocol().isAtLeast(PacketContext.CHALLENGE_SUPPORT)
                                        ? confirmAdvancedFlag : confirmBasicFlag) != 0
                                        ? AntiBotAction.ADVANCED_CHECK : AntiBotAction.CHALLENGE);
                            }
                        }
                    }, confirmMinDelay, confirmMaxDelay
            );
        }

        // Reached by NEW and REGISTERED. Once a linked name exists, the session is promoted to
        // LINKED and resolved again in this call.
        if (session.getLinkedName() != null) {
            session.setStage(AntiBotAction.LINKED);
            return resolve(client, session, depth);
        }

        // Only the first pass, at depth zero, may queue, and only outside an attack while the
        // queue is within QUEUE_LIMIT. The re-run carries depth plus queueDelay, so it never
        // queues a second time. For example, a delay of 5 re-runs with depth 5.
        if (depth == 0 && !connectionState.isUnderAttack(System.currentTimeMillis())
                && sessionCache.queuedCount() <= AddressChecks.QUEUE_LIMIT.intValue()) {
            int queueDelay = AddressChecks.QUEUE_DELAY.intValue();
            if (queueDelay > 0) {
                return new PatternBinding(() -> resolve(client, session, depth + queueDelay), queueDelay);
            }
        }

        // Returned when there is no link and no queue delay applies, including when QUEUE_DELAY is
        // zero or negative.
        return fallbackHandler;
    }

    /**
     * Rejects a handshake only when the host filter is on, the address is filtered, and the
     * requested host contains the marker text from call site slot 4. Every other handshake is
     * accepted.
     */
    @Override
    public SwitchKeyType classify(ClientConnection client, int protocolVersion,
                                  String host, int port, ChannelState state) {
        connectionState.countHandshake();

        if (AntiBotGuard.isHostFilterEnabled() && AntiBotGuard.isHostFiltered(client.remoteAddress().getAddress()) &&
                host.contains(
                        hostMarker(hostMarkerKey, hostMarkerSeed)
                )
        ) {
            return SwitchKeyType.REJECT;
        }

        return SwitchKeyType.ACCEPT;
    }

    /**
     * Tuning values read by the methods above. Every flag is used only as zero or non-zero, and
     * the mode fields are compared against CHECK_MODE. The initializers on these three lines run
     * before the static block, in textual order.
     */
    private static long challengeWindowMillis = Long.reverse(1281274093986906112L);
    private static int pendingAlwaysMode = Integer.reverse(Integer.MIN_VALUE);
    private static int pendingFlaggedMode = (256 >>> 7 | 256 << ~7 + 1) & ~0;
    private static int advancedCheckFlag;
    private static int basicCheckFlag;
    private static int confirmMinDelay;
    private static int confirmMaxDelay;
    private static int completedVerifiedFlag;
    private static int probeTotalDelay;
    private static int recheckAlwaysMode;
    private static int recheckFlaggedMode;
    private static int recheckNeededFlag;
    private static int recheckSkipFlag;
    private static int stateErrorKey;
    private static long stateErrorSeed;
    private static int stateErrorSuffixKey;
    private static long stateErrorSuffixSeed;
    private static long stateErrorSuffixMask;
    private static int minHostChanges;
    private static int maxHostnameLength;
    private static int invalidHostState;
    private static int pendingHostState;
    private static int validHostState;
    private static long recentAttackWindow;
    private static int actionKickFlag;
    private static int actionSkipFlag;
    private static int actionMessageArgCount;
    private static int actionCodeIndex;
    private static int initialDelay;
    private static int lowStatusScore;
    private static int mediumStatusScore;
    private static int highStatusScore;
    private static int hostMarkerKey;
    private static long hostMarkerSeed;
    private static int whitelistedPrimaryResult;
    private static int belowPrimaryResult;
    private static int abovePrimaryResult;
    private static int whitelistedSecondaryResult;
    private static int belowSecondaryResult;
    private static int aboveSecondaryResult;
    private static int blockMessageArgCount;
    private static int decimalThreshold;
    private static double millisPerSecond;
    private static int decimalPlaces;
    private static int millisPerWholeSecond;
    private static int pendingMessageArgCount;
    private static int pendingDelayIndex;
    private static int pendingActionIndex;
    private static int retryMessageArgCount;
    private static int retryDelayIndex;
    private static int retryActionIndex;
    private static int limitMessageArgCount;
    private static int limitDelayIndex;
    private static int limitActionIndex;
    private static int closedMessageArgCount;
    private static int delayMessageArgCount;
    private static int kickMessageArgCount;
    private static int slowMessageArgCount;
    private static int overloadMessageArgCount;
    private static int fallbackMessageArgCount;
    private static int errorMessageArgCount;
    private static int challengeMessageArgCount;
    private static int challengeTitleIndex;
    private static int challengeTitleArgCount;
    private static int challengeCodeIndex;
    private static int missingCodeKey;
    private static long missingCodeSeed;
    private static int waitMessageArgCount;
    private static int probeVerifiedFlag;
    private static long probeWindowMillis;
    private static int confirmAlwaysMode;
    private static int confirmFlaggedMode;
    private static int confirmAdvancedFlag;
    private static int confirmBasicFlag;
    /**
     * Sizes of the two string tables. The static block creates both arrays from these before
     * initStrings writes into them.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int probeDelaySeed;
    private static int probeWindowSeed;
    private static final int defaultProbeDelay;
    private static final int defaultProbeWindow;
    /**
     * Assigned inside initStrings rather than by the static block, and used there to derive the
     * cipher key.
     */
    private static long keySeed;
    /**
     * Lazily filled cache, parallel to encryptedStrings. A slot stays null until a has decrypted
     * that index once.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text filled by initStrings. Method a decodes and decrypts the entry at the
     * same index.
     */
    private static String[] encryptedStrings;
    /**
     * Returned by every hard-block path after guard.block. It is built with all-null arguments at
     * the end of the static block.
     */
    private static final StateHandlers emptyHandler;

    /**
     * Runs once from the static initializer. It prepares a cipher and fills the encrypted string
     * table, and any failure propagates unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            keySeed = -8466714012302375994L;
            // The key is the seed XORed with a fixed mask. Method a uses the same mask on its own
            // input.
            long keyValue = keySeed ^ 0x4391655fe4086708L;

            // Both algorithm names are built from byte arrays at run time.
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            // The 64-bit value is split into eight bytes, most significant first. For example,
            // 0x0102030405060708 becomes the bytes 01, 02 and so on through 08.
            byte[] key = new byte[8];
            key[0] = (byte) (keyValue >>> 56);
            // Shifting left by 8·i and then right by 56 isolates byte i, so the key keeps the
            // big-endian order started at index 0.
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyValue << 8 * i >>> 56);
            }
            // A DES key spec and an eight-byte IV. The cipher set up here is local and is not kept
            // after the method returns.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));

            // Each selected case writes Base64 entries into encryptedStrings by index. Every index
            // written must be below encryptedCount, or the array store throws.
            for (int i = 1, j = 0; j < i; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC4.decode("", (byte) 76, 66);
                        encryptedStrings[1] = StringDecoderD2.decode("", (byte) 76, 67);
                        encryptedStrings[2] = MessageDecoder.decode("",
                                (byte) 76, 68);
                        encryptedStrings[3] = MessageDecoder.decodeText("", (byte) 76, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorDecoder.decode("", (byte) 76,
                                70);
                        encryptedStrings[1] = LiteralDecoderTwo.decode("", (byte) 76, 67);
                        encryptedStrings[2] = ErrorDecoder2.decode("", (byte) 76, 67);
                        encryptedStrings[3] = LiteralDecoderFive.decode("", (byte) 76, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decode("", (byte) 76,
                                67);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralDecoderNine.decode("", (byte) 76, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // looked up by name from the call site bootstrap
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException,
             BadPaddingException, IllegalBlockSizeException {
        // The salt is XORed with two fixed constants to form the key. Different salts therefore
        // give different keys for the same index.
        long sixthInput = salt ^ 0x79L;
        long key = sixthInput ^ 0x4391655fe4086708L;

        // The cache check runs first. After a successful call, later calls with the same index
        // return the stored string without any cipher work.
        String decrypted = decryptedStrings[index];
        // The index must be within both tables, or the array access throws before or after
        // decryption.
        if (decrypted == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(FailureDecoder.decode("", (byte) 90, 68));
            }
            // The same big-endian byte split as in initStrings, applied to the key derived from
            // the salt.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The stored Base64 text is decoded first, then
            // decrypted, then read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
            // Stored only after doFinal succeeds, so a failed decryption leaves the slot null.
            decryptedStrings[index] = decrypted;
        }
        return decrypted;
    }

    // site bootstrap for dynamic callsites
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // Finds a static method of this class by name and descriptor, and adapts it with asType to
        // the call site's requested type. The result is wrapped in a MutableCallSite.
        try {
            return new MutableCallSite(caller.findStatic(
                ConnectionChecker.class,
                new String(
                    new byte[]{97},
                    StandardCharsets.UTF_8
                ),
                MethodType.fromMethodDescriptorString(
                    StringDecoderD.decode("",
                        (byte) 26, 68),
                    ConnectionChecker.class.getClassLoader()
                )
            ).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException. Its message includes
            // the requested name and type, and the original exception is kept as the cause.
            throw new RuntimeException(LinkDecoder.decode("", (byte) 26, 69) +
                name +
                ArrayFactory.decode("",
                    (byte) 26, 65) +
                type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it. The declared return type only
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One shared outcome per call-site slot: either the linked value or the LinkageError that
     * prevented it. Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 each hold one call
     * site.
     */
    private static final class Linkage {
        /**
         * Five slots, indexed directly by linkHandle and the four text helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
            5
        );

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored in a slot. Racing threads all get the
         * stored winner back, so a failure is cached just like a success.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value,
                error
            ));
            return cells.get(slot);
        }

        /**
         * Failures are thrown again on every use, so a slot that failed to link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type. The result must be a CallSite
         * whose target type equals shape[2], or ClassCastException or WrongMethodTypeException is
         * raised.
         */
        static Object site(MethodHandle bootstrap, Object... shape) {
            try {
                Object shaped = bootstrap.invokeWithArguments(shape);
                if (!(shaped instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) shaped).getTarget().type().equals(shape[2])) {
                    throw new WrongMethodTypeException();
                }
                return shaped;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle of type shape[2], which casts the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... shape) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) shape[2]).invoke(bootstrap.invokeWithArguments(shape));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise the last matching subtype check wins, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                err = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(reflective.getMessage());
            }
            // The new error's cause is the underlying cause when present, and otherwise the
            // reflective exception itself.
            err.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return err;
        }

        /**
         * The same rethrow trick as the outer method, used to pass failures from invokeExact
         * through unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Describes a bootstrap method taking a Lookup, a String and a MethodType, and returning
     * Object. This is the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] shape = {MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(Object.class, shape);
    }

    /**
     * Each text helper's call site takes an int and a long and returns a String. invokeExact needs
     * this type to match exactly.
     */
    private static MethodType siteType() {
        Class<?>[] shape = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, shape);
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1. Later calls reuse it, or throw the
     * cached error again.
     */
    private static MethodHandle linkHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // A missing or inaccessible method is turned into a LinkageError through failure
                // and cached. That way every later call fails the same way.
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionChecker.class, "",
                    bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(1, null, Linkage.failure(
                    reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        // On success the value is the method handle that site invokes for each text slot.
        return (MethodHandle) cached.get();
    }

    // site linker for rebound callsites
    private static String fallbackCodeText(int argHi, long argLo) {
        // Links slot 0 on first use through linkHandle and site, then calls the site target with
        // both arguments. A linking error is cached, so later calls throw it again.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0,
                    Linkage.site(linkHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs exactly (int, long) returning String, which matches siteType and this
        // method's parameters. Anything thrown is passed on unwrapped.
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(argHi, argLo);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    // site linker for rebound callsites
    private static String stateErrorPrefix(int argHi, long argLo) {
        // Same pattern as fallbackCodeText, using slot 2. It supplies the text in front of the
        // address in resolve's stage error.
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2,
                    Linkage.site(linkHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(argHi, argLo);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    // site linker for rebound callsites
    private static String stateErrorSuffix(int argHi, long argLo) {
        // Same pattern, using slot 3. It supplies the text between the address and the stage name
        // in resolve's stage error.
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3,
                    Linkage.site(linkHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(argHi, argLo);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    // site linker for rebound callsites
    private static String hostMarker(int argHi, long argLo) {
        // Same pattern, using slot 4. It supplies the marker that classify looks for in a filtered
        // host.
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4,
                    Linkage.site(linkHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(argHi, argLo);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    static {
        // Sets the remaining tuning values from literals before any instance exists. Every method
        // above reads these fields, so their values apply to all checkers.
        advancedCheckFlag = Integer.reverse(Integer.MIN_VALUE);
        basicCheckFlag = Integer.reverse(0);
        confirmMinDelay = Integer.reverse(796917760);
        confirmMaxDelay = Integer.reverse(1000341504);
        completedVerifiedFlag = 131072 >>> 241 | 131072 << -241;
        probeTotalDelay = -2147483461 >>> 29 | -2147483461 << ~29 + 1;
        recheckAlwaysMode = 134217728 >>> 251 | 134217728 << ~251 + 1;
        recheckFlaggedMode = 33554432 >>> 88 | 33554432 << -88;
        recheckNeededFlag = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
        recheckSkipFlag = 0 >>> 85 | 0 << ~85 + 1;
        stateErrorKey = Integer.reverse(0);
        stateErrorSeed = Long.reverse(-161945386476633775L);
        stateErrorSuffixKey = (4194304 >>> 150 | 4194304 << -150) & ~0;
        stateErrorSuffixSeed = Long.reverse(7187929205392015697L);
        stateErrorSuffixMask = Long.reverse(-7061644215716937728L);
        minHostChanges = Integer.reverse(-1073741824);
        maxHostnameLength = Integer.reverse(402653184);
        invalidHostState = Integer.reverse(Integer.MIN_VALUE);
        pendingHostState = (2 >>> 0 | 2 << -0) & ~0;
        validHostState = 0 >>> 253 | 0 << ~253 + 1;
        recentAttackWindow = Long.reverse(1281274093986906112L);
        actionKickFlag = (67108864 >>> 90 | 67108864 << -90) & ~0;
        actionSkipFlag = Integer.reverse(0);
        actionMessageArgCount = Integer.reverse(Integer.MIN_VALUE);
        actionCodeIndex = 0 >>> 95 | 0 << -95;
        initialDelay = (0 >>> 241 | 0 << -241) & ~0;
        lowStatusScore = (201326592 >>> 90 | 201326592 << -90) & ~0;
        mediumStatusScore = Integer.reverse(-1610612736);
        highStatusScore = Integer.reverse(268435456);
        hostMarkerKey = 512 >>> 72 | 512 << -72;
        hostMarkerSeed = Long.reverse(-161945386476633775L);
        whitelistedPrimaryResult = Integer.reverse(Integer.MIN_VALUE);
        belowPrimaryResult = (1024 >>> 10 | 1024 << ~10 + 1) & ~0;
        abovePrimaryResult = (0 >>> 47 | 0 << -47) & ~0;
        whitelistedSecondaryResult = Integer.reverse(Integer.MIN_VALUE);
        belowSecondaryResult = 512 >>> 233 | 512 << -233;
        aboveSecondaryResult = Integer.reverse(0);
        blockMessageArgCount = Integer.reverse(0);
        decimalThreshold = (64000 >>> 102 | 64000 << -102) & ~0;
        millisPerSecond = Double.longBitsToDouble(Long.reverse(192770L));
        decimalPlaces = Integer.reverse(Integer.MIN_VALUE);
        millisPerWholeSecond = Integer.reverse(398458880);
        pendingMessageArgCount = (32768 >>> 78 | 32768 << -78) & ~0;
        pendingDelayIndex = (0 >>> 148 | 0 << ~148 + 1) & ~0;
        pendingActionIndex = (32 >>> 5 | 32 << ~5 + 1) & ~0;
        retryMessageArgCount = (268435456 >>> 219 | 268435456 << -219) & ~0;
        retryDelayIndex = (0 >>> 192 | 0 << ~192 + 1) & ~0;
        retryActionIndex = 16777216 >>> 248 | 16777216 << ~248 + 1;
        limitMessageArgCount = Integer.reverse(1073741824);
        limitDelayIndex = 0 >>> 22 | 0 << -22;
        limitActionIndex = (1048576 >>> 84 | 1048576 << ~84 + 1) & ~0;
        closedMessageArgCount = Integer.reverse(0);
        delayMessageArgCount = Integer.reverse(0);
        kickMessageArgCount = (0 >>> 173 | 0 << -173) & ~0;
        slowMessageArgCount = Integer.reverse(0);
        overloadMessageArgCount = Integer.reverse(0);
        fallbackMessageArgCount = Integer.reverse(0);
        errorMessageArgCount = 0 >>> 216 | 0 << ~216 + 1;
        challengeMessageArgCount = Integer.reverse(1073741824);
        challengeTitleIndex = Integer.reverse(0);
        challengeTitleArgCount = Integer.reverse(0);
        challengeCodeIndex = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
        missingCodeKey = (48 >>> 228 | 48 << ~228 + 1) & ~0;
        missingCodeSeed = Long.reverse(-161945386476633775L);
        waitMessageArgCount = Integer.reverse(0);
        probeVerifiedFlag = 67108864 >>> 218 | 67108864 << ~218 + 1;
        probeWindowMillis = Long.reverse(1074108511127863296L);
        confirmAlwaysMode = Integer.reverse(Integer.MIN_VALUE);
        confirmFlaggedMode = Integer.reverse(1073741824);
        confirmAdvancedFlag = Integer.reverse(Integer.MIN_VALUE);
        confirmBasicFlag = (0 >>> 117 | 0 << -117) & ~0;
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = 524288 >>> 81 | 524288 << ~81 + 1;
        probeDelaySeed = (24576000 >>> 110 | 24576000 << ~110 + 1) & ~0;
        probeWindowSeed = Integer.reverse(250085376);
        // Both tables must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs after the tables are created and before the final fields below. A failure here
        // stops the class from initialising, and any later use of the class then fails.
        initStrings();
        // These final fields can only be assigned here, once, copied from the two seed values set
        // above.
        defaultProbeDelay = probeDelaySeed;
        defaultProbeWindow = probeWindowSeed;
        // Created last. It is shared by all instances as the return value of every block path.
        emptyHandler = new StateHandlers(null, null, null);
    }
}

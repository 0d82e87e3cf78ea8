/*
 * Decides, for each incoming game connection, whether it passes straight through, gets a wait or
 * kick reply, or enters a timed verification flow. Every hook first records an event count on
 * BotCheckTracker, then lets whitelisted or bypassed addresses through before consulting the
 * per-name JoinSession held by AddressCache. accept must run before find, because it builds the
 * HandlerSelector replies that find and decide return, and it releases any selectors built by an
 * earlier call. find applies a fixed sequence of backoff, name, rejoin, view, join-count,
 * readiness and flag checks, then hands over to decide, a recursive state machine over
 * ConnectionState. decide may answer at once, or defer through IndexedPair and ValueResolver. The
 * static part decodes and caches a few literal strings through call sites that are linked on first
 * use.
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
 * One instance serves every connection: the selector fields and the pending marker are shared, and
 * per-player state lives only in the JoinSession objects fetched by name.
 */
public class ConnectionChecker implements SessionGate, PacketCallback {
    /**
     * Replies built by accept from formatted messages; each stays null until accept has run, so
     * any path that returns one of them before then yields null.
     */
    private HandlerSelector handlerB;
    private HandlerSelector handlerC;
    private HandlerSelector handlerD;
    private HandlerSelector handlerE;
    private HandlerSelector handlerF;
    private HandlerSelector handlerG;
    private HandlerSelector handlerH;
    private HandlerSelector handlerI;
    private HandlerSelector handlerJ;
    private HandlerSelector handlerK;
    private HandlerSelector handlerL;
    private HandlerSelector handlerM;

    /**
     * Returned only from the deferred verification lambda in decide, when an attack is active and
     * activity happened within the last 6 s.
     */
    private HandlerSelector handlerN;

    private final BotCheckTracker settings;
    private final AddressCache addressTracker;
    private final AddressFilter blacklist;
    private final AntiBotConnector sessionInfo;
    private final ChannelResolver addressHelper;
    private final MessageCodec lookupCache;
    /**
     * A single marker shared by all connections, returned while a session waits for the ping-style
     * check.
     */
    private final IdleMarker pending = new IdleMarker();

    // key arguments for the encrypted string call sites
    private static final long STRING_KEY = Long.reverse(8979258829095199756L) ^ Long.reverse(5332261958806667264L);
    /**
     * Passed only to decryptSiteD; like STRING_KEY it reaches the decoder a, which XORs it with
     * fixed constants to get the cipher key seed.
     */
    private static final long ADDRESS_KEY = Long.reverse(3935227246440244236L);

    /**
     * Set once by loadStrings during class initialisation.
     */
    private static long keySeed;
    /**
     * Cache of decoded text, indexed like encryptedStrings; a slot is filled on the first decode
     * of that index. Index 2 is used by open, 3 by accept, and 0 and 1 by the exception message in
     * decide. Access is not synchronised, so two first calls may both decode the same slot.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Shared reply with all-null parts, returned every time a name is pushed to the blacklist.
     */
    private static final HandlerSelector denied;

    static {
        // Both arrays must exist before loadStrings runs, since it writes into encryptedStrings
        // and later decoding reads both.
        decryptedStrings = new String[4];
        encryptedStrings = new String[4];
        loadStrings();
        // Created after loadStrings, so if string loading throws, class initialisation fails
        // before denied exists.
        denied = new HandlerSelector(null, null, null);
    }

    /**
     * Only stores the collaborators; no reply selector exists until accept is called.
     */
    public ConnectionChecker(BotCheckTracker settings, AddressCache addressTracker, AddressFilter blacklist, AntiBotConnector sessionInfo, ChannelResolver addressHelper, MessageCodec lookupCache) {
        this.settings = settings;
        this.addressTracker = addressTracker;
        this.blacklist = blacklist;
        this.sessionInfo = sessionInfo;
        this.addressHelper = addressHelper;
        this.lookupCache = lookupCache;
    }

    /**
     * The three tests are combined with &&, so the string is decoded only when the host filter is
     * on and the address is filtered. FILTERED is returned only when the host also contains that
     * string; every other case gets DEFAULT.
     */
    @Override
    public MatchMode open(ConnectionHandle connection, int protocol, String host, int port, HandshakeContext context) {
        settings.recordChat();
        if (BotFilter.isHostFilterEnabled() && BotFilter.isHostFiltered(connection.getRemoteAddress().getAddress()) && host.contains(decryptSiteA(2, STRING_KEY))) {
            return MatchMode.FILTERED;
        }
        return MatchMode.DEFAULT;
    }

    /**
     * recordPing runs first, so this call counts towards the counter it then reads. A whitelisted
     * address or name is always true. Otherwise the result stays true while the counter is at or
     * below PING_THRESHOLD: with a threshold of 10, an eleventh ping gives false.
     */
    @Override
    public boolean isTrusted(ConnectionHandle connection) {
        settings.recordPing();
        if (CheckState.isWhitelisted(connection.getRemoteAddress().getAddress(), connection.getName())) {
            return true;
        }
        return settings.getPingCounter().get() <= CheckState.PING_THRESHOLD.asInt();
    }

    /**
     * Same pattern as isTrusted, using the kick counter: true for whitelisted connections and
     * while the kick counter is at or below KICK_THRESHOLD, false once it exceeds it.
     */
    @Override
    public boolean isBlocked(ConnectionHandle connection) {
        settings.recordKick();
        if (CheckState.isWhitelisted(connection.getRemoteAddress().getAddress(), connection.getName())) {
            return true;
        }
        return settings.getKickCounter().get() <= CheckState.KICK_THRESHOLD.asInt();
    }

    /**
     * Bypass and whitelist give PASS without touching any session. The penalty then picks the
     * outcome. Up to 3 passes, unless strict mode is on and the session is unverified. Penalty 4,
     * or any penalty above 4 while not throttled, gives CHECK with no side effect. From 5 to 7
     * while throttled, the PING_CHECK view is attached. From 8 up while throttled, the name is
     * blacklisted. All of these except a pass return CHECK.
     */
    @Override
    public Phase resolve(ConnectionHandle connection) {
        settings.recordMove();
        if (BotFilter.isBypassEnabled() && BotFilter.isBypassed(connection.getRemoteAddress().getAddress())) {
            return Phase.PASS;
        }

        String name = connection.getName();
        if (CheckState.isWhitelisted(connection.getRemoteAddress().getAddress(), name)) {
            return Phase.PASS;
        }

        // One timestamp is reused for every session call, so the penalty and the throttle check
        // judge the same instant.
        long time = System.currentTimeMillis();
        JoinSession session = addressTracker.getSession(name);

        int penalty = session.getPenalty(time);
        if (penalty <= 3) {
            if (!settings.isStrict() || session.isVerified()) {
                settings.markPassed();
                return Phase.PASS;
            }
        } else if (penalty >= 5 && settings.isThrottled(time)) {
            if (penalty >= 8) {
                blacklist.touch(name);
            } else {
                session.attachView(PlayerView.PING_CHECK, time);
            }
        }
        return Phase.CHECK;
    }

    /**
     * Rebuilds every reply selector from the current message templates; calling it again releases
     * the previous selectors through resolveHandler and replaces them.
     */
    @Override
    public void accept(AntiBotPlugin plugin) {
        handlerB = resolveHandler(handlerB, CheckType.INVALID_NAME.format(new Object[0]));

        // Converts the reconnect delay from milliseconds to seconds for display. Below 1000 it
        // keeps one decimal, so 500 becomes "0.5". Otherwise it uses integer division, so 2500
        // becomes "2" and the fraction is dropped.
        String worstScore = CheckState.RECONNECT_DELAY.asInt() < 1000 ? TextFormatter.formatDecimals(CheckState.RECONNECT_DELAY.asInt() / 1000.0, 1) : Integer.toString(CheckState.RECONNECT_DELAY.asInt() / 1000);

        // The three WAIT messages share the same delay text and differ only in the view label. The
        // labels match the views that find attaches before returning handlerC, handlerD and
        // handlerE.
        HandlerSelector lastHandlerC = this.handlerC;
        CheckType type = CheckType.WAIT;
        Object[] args = new Object[2];
        args[0] = worstScore;
        args[1] = PlayerView.NAME_CHECK.getLabel();
        this.handlerC = resolveHandler(lastHandlerC, type.format(args));

        HandlerSelector lastHandlerD = this.handlerD;
        CheckType type1 = CheckType.WAIT;
        Object[] args1 = new Object[2];
        args1[0] = worstScore;
        args1[1] = PlayerView.RATE_CHECK.getLabel();
        this.handlerD = resolveHandler(lastHandlerD, type1.format(args1));

        HandlerSelector lastHandlerE = this.handlerE;
        CheckType type2 = CheckType.WAIT;
        Object[] args2 = new Object[2];
        args2[0] = worstScore;
        args2[1] = PlayerView.ATTEMPT_CHECK.getLabel();
        this.handlerE = resolveHandler(lastHandlerE, type2.format(args2));

        this.handlerF = resolveHandler(this.handlerF, CheckType.TOO_FAST.format(new Object[0]));
        this.handlerG = resolveHandler(this.handlerG, CheckType.REJOIN.format(new Object[0]));
        this.handlerH = resolveHandler(this.handlerH, CheckType.TOO_MANY_JOINS.format(new Object[0]));
        this.handlerI = resolveHandler(this.handlerI, CheckType.NOT_VERIFIED.format(new Object[0]));
        this.handlerJ = resolveHandler(this.handlerJ, CheckType.CHANNEL_UNAVAILABLE.format(new Object[0]));
        this.handlerK = resolveHandler(this.handlerK, CheckType.VERIFYING.format(new Object[0]));
        this.handlerL = resolveHandler(this.handlerL, CheckType.FLAGGED.format(new Object[0]));

        // Credentials may be null; in that case the second message argument falls back to the
        // decoded string at index 3 instead of an account name.
        CredentialPair authenticationInfo = sessionInfo.getCredentials();
        HandlerSelector lastHandlerM = this.handlerM;
        CheckType type4 = CheckType.ACCOUNT_CHECK;
        Object[] kicksLine = new Object[2];
        kicksLine[0] = CheckState.ACCOUNT_LINE.format(new Object[0]);
        kicksLine[1] = authenticationInfo == null ? decryptSiteB(3, STRING_KEY) : authenticationInfo.getAccountName();

        this.handlerM = resolveHandler(lastHandlerM, type4.format(kicksLine));

        this.handlerN = resolveHandler(this.handlerN, CheckType.VERIFIED.format(new Object[0]));
    }

    /**
     * A null result means no reply is sent, the same outcome a whitelisted connection gets. The
     * check order matters, because each earlier test can end the method and skip every later one.
     */
    @Nullable
    @Override
    public HandlerResolver find(ConnectionHandle connection, String name) {
        settings.recordRejoin();

        InetAddress address = connection.getRemoteAddress().getAddress();
        // The whitelist and the session are keyed by the connection's own name, while the name
        // parameter is what the attempt and pattern checks below inspect.
        String lowercaseName = connection.getName();
        if (CheckState.isWhitelisted(address, lowercaseName)) {
            return null;
        }

        long time = System.currentTimeMillis();
        JoinSession session = addressTracker.getSession(lowercaseName);
        // Runs only for a connection that is not the session's current one. A backoff of 1 to 3
        // gets TOO_FAST. A backoff of 4 attaches the rate view and gets the WAIT reply. Any other
        // value blacklists the name.
        if (!connection.isSameSession(session)) {
            switch (session.updateBackoff(time)) {
                case 1:
                case 2:
                case 3:
                    return handlerF;
                case 4:
                    session.attachView(PlayerView.RATE_CHECK, time);
                    return handlerD;
                default:
                    blacklist.touch(lowercaseName);
                    return denied;
            }
        }

        // An empty name always attaches the name view. During activity it is blacklisted instead
        // of being shown the wait message.
        if (name.isEmpty()) {
            session.attachView(PlayerView.NAME_CHECK, time);
            if (settings.checkActivity(time)) {
                blacklist.touch(lowercaseName);
                return denied;
            }
            return handlerC;
        }

        // recordAttempt always runs, and checkActivity is asked only when it returns true. A
        // backoff below 3 falls through to the mode checks: for example, 2 continues, 3 gets
        // REJOIN and 4 gets the attempt view.
        if (session.recordAttempt(name, time) && settings.checkActivity(time)) {
            int delta = session.getBackoff();
            if (delta >= 3) {
                switch (delta) {
                    case 3:
                        return handlerG;
                    case 4:
                        session.attachView(PlayerView.ATTEMPT_CHECK, time);
                        return handlerE;
                    default:
                        blacklist.touch(lowercaseName);
                        return denied;
                }
            }
        }

        // Mode -1 means the name has not been classified yet. The first classification is stored,
        // so later joins with mode 1 or 2 get their reply directly without matching the patterns
        // again. Mode 0 continues to the checks below.
        switch (session.getMode()) {
            case -1: {
                // Evaluated before the patterns are matched, so the activity check runs even for a
                // name that will pass.
                boolean checkSessionActivity = settings.checkActivity(time);
                // The name must be at most 23 characters and match the allowed pattern. The
                // suspicious pattern is tested only on names that already pass that test.
                if (name.length() < 24 && CheckState.getNamePattern().matcher(name).matches()) {
                    if (CheckState.getSuspiciousNamePattern().matcher(name).matches()) {
                        session.setMode((byte) 2);
                        session.attachView(PlayerView.NAME_CHECK, time);
                        if (checkSessionActivity) {
                            blacklist.touch(lowercaseName);
                            return denied;
                        }
                        return handlerC;
                    }
                    session.setMode((byte) 0);
                    break;
                }
                session.setMode((byte) 1);
                if (checkSessionActivity) {
                    blacklist.touch(lowercaseName);
                    return denied;
                }
                return handlerB;
            }
            case 1:
                return handlerB;
            case 2:
                return handlerC;
            default:
                break;
        }

        // The previous deadline is read before being overwritten with now, so the next call
        // measures from this one. With a 3000 ms window, a join 1000 ms after the last one counts
        // as a rejoin.
        long lastMove = session.getDeadline();
        session.setDeadline(time);
        if (time - lastMove <= CheckState.REJOIN_WINDOW.asInt()) {
            // Here a backoff of 4 or 5 gets REJOIN, and only higher or out-of-range values reach
            // the rate view and possible blacklisting. This differs from the earlier
            // session-mismatch switch.
            switch (session.updateBackoff(time)) {
                case 1:
                case 2:
                case 3:
                    return handlerF;
                case 4:
                case 5:
                    return handlerG;
                default:
                    session.attachView(PlayerView.RATE_CHECK, time);
                    if (settings.checkActivity(time)) {
                        blacklist.touch(lowercaseName);
                        return denied;
                    }
                    return handlerD;
            }
        }

        // An expired view only causes a kick while an attack is active or was active within 5 s;
        // otherwise the check is skipped.
        if (session.isViewExpired(time)) {
            PlayerView view = session.getView();
            if (settings.getAttackState().isActive() || settings.wasActiveWithin(time, 5000L)) {
                CheckType type5 = CheckType.SWITCH_VIEW;
                Object[] args = new Object[1];
                args[0] = view.getLabel();
                String message = type5.format(args);
                // Built fresh for each connection rather than cached, because the message embeds
                // this session's view label.
                return lookupCache.createKick(connection.getChannel(), connection.getProtocol(), message);
            }
        }

        if (session.getJoinCount() >= CheckState.MAX_JOINS.asInt()) {
            return handlerH;
        }

        // A session already in CHECKING skips this, so a connection that is part-way through
        // verification is not turned away while the connector is unauthenticated.
        if (!sessionInfo.isAuthenticated() && session.getState() != ConnectionState.CHECKING) {
            return handlerI;
        }

        if (!addressHelper.isReady()) {
            return handlerJ;
        }

        // With deferral off, a flagged pending name is rejected here, before any state change in
        // decide. With deferral on, decide's CHECKING case handles it.
        if (!CheckState.DEFER_FLAG_CHECK.asBoolean()) {
            String pendingName = session.getPendingName();
            if (pendingName != null && CheckState.isFlagged(pendingName)) {
                return handlerL;
            }
        }

        // classId starts at 0 and counts the milliseconds already spent in deferred retries.
        return decide(connection, session, 0);
    }

    /**
     * The old selector, if any, is released before its replacement is encoded; on the first call
     * from accept it is null.
     */
    private HandlerSelector resolveHandler(@Nullable HandlerSelector replace, String key) {
        if (replace != null) {
            replace.release();
        }
        return lookupCache.encodeAll(key);
    }

    /**
     * The labelled block splits the exits. break checks skips to the pending-name tail after the
     * block. A plain break leaves only the switch and reaches the ValueResolver return; this
     * happens for ASYNC_CHECK, and for CHECKING during an attack.
     */
    private HandlerResolver decide(ConnectionHandle connection, JoinSession session, int classId) {
        ConnectionState authState = session.getState();

        checks:
        {
            switch (authState) {
                case NEW:
                    // A NEW session registers its address and name in the tracker once, then
                    // becomes PENDING so this registration is not repeated.
                    addressTracker.addPending(connection.getRemoteAddress().getAddress(), session.getName());
                    session.setState(ConnectionState.PENDING);
                    break checks;
                case PENDING:
                    break checks;
                case CHECKING: {
                    // With deferral on, the flag lookup runs only if FLAG_CHECK_ON_ATTACK is off,
                    // or an attack is active or was active within 5 s. A flagged name is then made
                    // BLOCKED so later calls return handlerM directly.
                    if (!CheckState.DEFER_FLAG_CHECK.asBoolean()) {
                        if (CheckState.isFlagged(session.getPendingName())) {
                            return handlerL;
                        }
                    } else if ((!CheckState.FLAG_CHECK_ON_ATTACK.asBoolean() || settings.getAttackState().isActive()
                            || settings.wasActiveWithin(System.currentTimeMillis(), 5000L))
                            && CheckState.isFlagged(session.getPendingName())) {
                        session.setState(ConnectionState.BLOCKED);
                        return handlerM;
                    }
                    if (settings.getAttackState().isActive()) {
                        session.setState(ConnectionState.ASYNC_CHECK);
                        break;
                    }
                    // With VERIFY_MODE 2 and flags 0, the session goes to VERIFYING. With
                    // VERIFY_MODE 1, or mode 2 with nonzero flags, it goes to WAITING only if
                    // flags are set, the ping check is on, pending count is under MAX_PENDING and
                    // the protocol is new enough; otherwise it goes to BLOCKED.
                    int syncLimit = CheckState.VERIFY_MODE.asInt();
                    byte density = session.getFlags();
                    if (syncLimit != 1 && (syncLimit != 2 || density == 0)) {
                        session.setState(ConnectionState.VERIFYING);
                    } else {
                        session.setState(density != JoinSession.UNSET && CheckState.PING_CHECK.asBoolean()
                                && addressHelper.getPendingCount() < CheckState.MAX_PENDING.asInt()
                                && connection.getProtocol().isAtLeast(ProtocolVersion.PING_VERSION)
                                ? ConnectionState.WAITING : ConnectionState.BLOCKED);
                    }
                    // The recursion ends because VERIFYING, WAITING and BLOCKED never move back to
                    // CHECKING.
                    return decide(connection, session, classId);
                }
                case ASYNC_CHECK:
                    break;
                case BLOCKED:
                    return handlerM;
                case WAITING:
                    // On a new enough protocol the marker is returned even when the state has just
                    // been set to BLOCKED; the block takes effect on the next call. Older
                    // protocols are blocked at once.
                    if (connection.getProtocol().isAtLeast(ProtocolVersion.PING_VERSION)) {
                        if (CheckState.SKIP_ON_ATTACK.asBoolean() && settings.checkActivity(System.currentTimeMillis())) {
                            session.setState(ConnectionState.BLOCKED);
                        }
                        return pending;
                    }
                    session.setState(ConnectionState.BLOCKED);
                    return handlerM;
                // Falls through into VERIFYING on purpose, after resetting the state and recording
                // this name as a checked account.
                case EXPIRED:
                case INVALIDATED:
                    session.setState(ConnectionState.VERIFYING);
                    session.setChecked(true);
                    session.getAccounts().add(session.getName());
                case VERIFYING: {
                    // The lambda captures the name now, so it records the name as it was when the
                    // deferral was created.
                    if (!session.isVerified()) {
                        String name = session.getName();
                        DeferredCall supplier = () -> {
                            ConnectionState3 sessionData = settings.getAttackState();
                            session.setChecked(true);
                            session.getAccounts().add(name);

                            // Only an active attack with activity in the last 6000 ms sends the
                            // session back to PENDING with handlerN. The address is registered
                            // only when there is no pending name, to avoid a second entry.
                            // Otherwise the lambda returns null.
                            if (sessionData.isActive() && System.currentTimeMillis() - settings.getLastActivity() <= 6000L) {
                                if (session.getPendingName() == null) {
                                    addressTracker.addPending(connection.getRemoteAddress().getAddress(), session.getName());
                                }
                                session.setState(ConnectionState.PENDING);
                                return handlerN;
                            }
                            return null;
                        };

                        // The total wait is capped at 1500 ms including earlier retries. With
                        // classId 0 it defers 1500 ms; with classId 1000 it defers 500; with
                        // classId 2000 the lambda runs at once.
                        int delay = 1500 - classId;
                        if (delay > 0) {
                            return new IndexedPair(supplier::call, delay);
                        }
                        return (HandlerResolver) supplier.call();
                    }
                    // A verified session whose name is not yet among its accounts gets the ping
                    // marker. This happens unless VERIFY_MODE is not 1, no attack is active, and
                    // either VERIFY_MODE is not 2 or flags are 0; otherwise it passes with null.
                    if (CheckState.PING_CHECK.asBoolean()
                            && connection.getProtocol().isAtLeast(ProtocolVersion.PING_VERSION)
                            && !session.getAccounts().contains(session.getName())) {
                        int syncLimit = CheckState.VERIFY_MODE.asInt();
                        if (!(syncLimit != 1 && !settings.getAttackState().isActive()
                                && (syncLimit != 2 || session.getFlags() == 0))) {
                            return pending;
                        }
                    }
                    return null;
                }
                default:
                    // The message is built from the decoded strings at indexes 0 and 1, plus the
                    // remote address and the unexpected state.
                    throw new IllegalStateException(decryptSiteC(0, STRING_KEY) + connection.getRemoteAddress() + decryptSiteD(1, ADDRESS_KEY) + authState);
            }

            // Sends the VERIFYING reply and applies a callback later. True blocks the session.
            // False applies the same VERIFYING-or-WAITING split as CHECKING, except that an active
            // attack here also forces the WAITING-or-BLOCKED branch.
            return new ValueResolver(handlerK, hasVpn -> {
                if (hasVpn) {
                    session.setState(ConnectionState.BLOCKED);
                } else {
                    int syncLimit = CheckState.VERIFY_MODE.asInt();
                    byte density = session.getFlags();
                    if (syncLimit != 1 && !settings.getAttackState().isActive() && (syncLimit != 2 || density == 0)) {
                        session.setState(ConnectionState.VERIFYING);
                    } else {
                        session.setState(density != JoinSession.UNSET && CheckState.PING_CHECK.asBoolean()
                                && addressHelper.getPendingCount() < CheckState.MAX_PENDING.asInt()
                                && connection.getProtocol().isAtLeast(ProtocolVersion.PING_VERSION)
                                ? ConnectionState.WAITING : ConnectionState.BLOCKED);
                    }
                }
            }, 500, 1500);
        }

        // A session that already has a pending name goes straight to CHECKING and is re-evaluated
        // in the same call.
        if (session.getPendingName() != null) {
            session.setState(ConnectionState.CHECKING);
            return decide(connection, session, classId);
        }

        // Only the first pass can schedule a retry, and only when there is no current activity and
        // the tracked count is within MAX_TRACKED. With RETRY_DELAY 1000, the retry runs decide
        // with classId 1000, which cannot schedule again and falls to handlerK.
        if (classId == 0 && !settings.checkActivity(System.currentTimeMillis())
                && addressTracker.getTrackedCount() <= CheckState.MAX_TRACKED.asInt()) {
            int delay = CheckState.RETRY_DELAY.asInt();
            if (delay > 0) {
                return new IndexedPair(() -> decide(connection, session, classId + delay), delay);
            }
        }
        return handlerK;
    }

    // string decoder; the bootstrap below looks it up by the name "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the key XORed with fixed constants, so the two key fields give different
        // seeds.
        long seed = key ^ 0x52L ^ 0xd49c82effd932e6fL;
        // Each index is decoded once; later calls return the cached text without building a
        // cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringPool.decode("", (byte) 7, 70));
            }
            byte[] keyBytes = new byte[8];
            // Splits the seed into 8 big-endian bytes: for a seed of 0x0102030405060708, keyBytes
            // holds 01 through 08 in order.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before being cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs once from the static initialiser to set keySeed and fill the four encryptedStrings
     * slots that a decodes on demand.
     */
    private static void loadStrings() {
        try {
            keySeed = 3469532500051441982L;
            long seed = keySeed ^ 0xd49c82effd932e6fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (seed << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringSource.decode("", (byte) 77, 70);
                        encryptedStrings[1] = StringPool.unpack("", (byte) 77, 66);
                        encryptedStrings[2] = StringPool.decode("", (byte) 77, 70);
                        encryptedStrings[3] = StringStore.restore("", (byte) 77, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringArchive.decode("", (byte) 77, 70);
                        encryptedStrings[1] = StringBank.restore("", (byte) 77, 68);
                        encryptedStrings[2] = StringVault.expand("", (byte) 77, 67);
                        encryptedStrings[3] = StringRegistry.reveal("", (byte) 77, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDepot.restore("", (byte) 77, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringReserve.unpack("", (byte) 77, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any failure, including a checked exception, leaves unchanged through rethrow, so
            // class initialisation fails with the original throwable.
            throw rethrow(ex);
        }
    }

    /**
     * Links the decoder a as the target of a MutableCallSite, adapting it with asType to the
     * requested type. A lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionChecker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPool.expand("", (byte) 113, 67), ConnectionChecker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringSource.unpack("", (byte) 113, 66) + name + StringRegistry.reveal("", (byte) 113, 69)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to the erased type parameter lets a checked throwable escape without
     * being declared. The return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0 and links on first use. Either the call site or the LinkageError is kept, so a
     * failed link fails the same way on every later call. invokeExact needs the target to be
     * exactly (int, long) returning String, which site checks.
     */
    private static String decryptSiteA(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the decoder pass through unchanged and unwrapped.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle shared by all four decrypt sites. A reflective failure is first
     * converted into the matching LinkageError, so it can be stored and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionChecker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every decrypt site is linked with and invoked through: (int, long) returning
     * String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decryptSiteA, cached in cell 2. Each site has its own cell, so one failed
     * link does not affect the others.
     */
    private static String decryptSiteB(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking as decryptSiteA, cached in cell 3.
     */
    private static String decryptSiteC(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking as decryptSiteA, cached in cell 4.
     */
    private static String decryptSiteD(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds a link result or the error it raised. The five cells are 0, 2, 3 and 4 for the decrypt
     * sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet. A thread that loses the race gets the
         * winner's entry, so every caller sees one result per cell.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each access instead of linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The third argument is the expected MethodType; the result must be a CallSite whose
         * target has exactly that type. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object call = bootstrap.invokeWithArguments(arguments);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the subtype matching the exception, and the
         * original cause is attached, or the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * The same unchecked-cast rethrow as rethrow, used so callers can write throw
         * pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

}

/*
 * Decides how each incoming connection is handled: let it through, challenge it, or answer with
 * one of several rejection routes. isAllowed and isBlocked compare counters held by the
 * SessionClock against limits. evaluate screens by join rate. findEntry runs a long chain of
 * per-name ClientSession3 checks and returns a router, a deferred verdict, a challenge or null.
 * The route fields are filled by update and stay null until it first runs. resolveState moves a
 * session through GuardAction2 states and recurses after changing state. Some message texts are
 * fetched through call sites that are linked once per index and cached.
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
 * Evaluates each login attempt to determine a verdict.
 */
public class PipelineState implements ConnectionPolicy, JoinListener {

    private final SessionClock clock;
    private final AddressCache addressCache;
    private final ChannelContext channelContext;
    private final SettingsStore settings;
    private final BlockList blockList;
    private final ChallengeTracker tracker;
    /**
     * Each route field holds the router the tracker resolved for one message text. update replaces
     * them all, and before its first call they are null, so findEntry returns null on those
     * branches.
     */
    private ThreeStageRouter invalidRoute;
    private ThreeStageRouter badHostRoute;
    private ThreeStageRouter reconnectRoute;
    private ThreeStageRouter repeatRoute;
    private ThreeStageRouter tooFastRoute;
    private ThreeStageRouter spamRoute;
    private ThreeStageRouter flaggedRoute;
    private ThreeStageRouter notReadyRoute;
    private ThreeStageRouter blockListRoute;
    private ThreeStageRouter pendingRoute;
    private ThreeStageRouter suspiciousRoute;
    private ThreeStageRouter checkRoute;
    private ThreeStageRouter rejoinRoute;
    /**
     * Shared instance returned when a protocol test passes or is allowed to start. It is never
     * replaced by update.
     */
    private final AllowVerdict allowVerdict = new AllowVerdict();

    @Override
    public boolean isAllowed(RemoteConnection connection) {
        // The hit is recorded before the whitelist test, so whitelisted connections are counted
        // too.
        clock.recordHit();
        if (Threshold.isWhitelisted(connection.getAddress().getAddress(), connection.getName())) {
            return true;
        }
        // Only compares and does not increment. With a limit of 10, a pending count of 10 passes
        // and 11 fails.
        return clock.getPendingCounter().get() <= Threshold.PENDING_LIMIT.value();
    }

    /**
     * The previous router is released before its replacement is resolved. A null previous value,
     * as on the first update, is skipped.
     */
    private ThreeStageRouter route(@Nullable ThreeStageRouter previous, String name) {
        if (previous != null) previous.release();
        return tracker.resolve(name);
    }

    @Override
    public void update(AntiBotContext context) {
        invalidRoute = route(invalidRoute, Messages.INVALID.format(new Object[0]));
        // Below 1000 ms the cooldown is shown in seconds with one decimal, e.g. 500 gives "0.5".
        // Otherwise it is whole seconds by integer division, e.g. 2500 gives "2".
        String name = Threshold.COOLDOWN_TIME.value() < 1000
                ? NumberFormatter.formatFixed(Threshold.COOLDOWN_TIME.value() / 1000.0, 1)
                : Integer.toString(Threshold.COOLDOWN_TIME.value() / 1000);
        // The three cooldown routes share the same time text and differ only by the event key
        // passed as the second argument.
        badHostRoute = route(badHostRoute, Messages.COOLDOWN.format(
                new Object[]{name, SessionEvent.BAD_HOST.getKey()}));
        reconnectRoute = route(reconnectRoute, Messages.COOLDOWN.format(
                new Object[]{name, SessionEvent.RECONNECT.getKey()}));
        repeatRoute = route(repeatRoute, Messages.COOLDOWN.format(
                new Object[]{name, SessionEvent.REPEATED_HOST.getKey()}));
        tooFastRoute = route(tooFastRoute, Messages.TOO_FAST.format(new Object[0]));
        spamRoute = route(spamRoute, Messages.SPAM.format(new Object[0]));
        flaggedRoute = route(flaggedRoute, Messages.FLAGGED.format(new Object[0]));
        notReadyRoute = route(notReadyRoute, Messages.NOT_READY.format(new Object[0]));
        blockListRoute = route(blockListRoute, Messages.BLOCKED.format(new Object[0]));
        pendingRoute = route(pendingRoute, Messages.PENDING.format(new Object[0]));
        suspiciousRoute = route(suspiciousRoute, Messages.SUSPICIOUS.format(new Object[0]));
        StatusEntry status = settings.getStatus();
        // When settings has no status entry, the second argument comes from the linked decoder
        // instead of status.getFirst().
        checkRoute = route(checkRoute, Messages.CHECK.format(new Object[]{
                Threshold.CHECK_PREFIX.format(new Object[0]),
                status == null ? decodeLinked0(3, STATUS_KEY ^ STATUS_MASK) : status.getFirst()}));
        rejoinRoute = route(rejoinRoute, Messages.REJOIN.format(new Object[0]));
    }

    @Override
    public CheckResult evaluate(RemoteConnection connection) {
        // The trust list is consulted only when enabled, and before the whitelist. Either match
        // allows the connection without touching session counters.
        clock.recordSecondary();
        if (AddressRules.isTrustEnabled() && AddressRules.isTrusted(connection.getAddress().getAddress())) {
            return CheckResult.ALLOW;
        }
        String name = connection.getName();
        if (Threshold.isWhitelisted(connection.getAddress().getAddress(), name)) {
            return CheckResult.ALLOW;
        }
        long currentTimeMillis = System.currentTimeMillis();
        ClientSession3 session = addressCache.getSession(name);
        // Joins are counted for this name at the current time. Up to 3 are allowed, except in
        // legacy mode for an unflagged session. At 5 or more, while the clock reports a block, 5
        // to 7 record a FLOOD timestamp and 8 or more touch the channel. For example, b = 6 while
        // blocked stamps FLOOD and returns PROCEED.
        int b = session.countJoins(currentTimeMillis);
        if (b <= 3) {
            if (!clock.isLegacyMode() || session.isFlagged()) {
                // Only this early-allow path counts as other. Every non-allow path ends in
                // PROCEED, including b = 4.
                clock.countOther();
                return CheckResult.ALLOW;
            }
        } else if (b >= 5 && clock.isBlocked(currentTimeMillis)) {
            if (b >= 8) channelContext.touch(name);
            else {
                session.setTimestamp(SessionEvent.FLOOD, currentTimeMillis);
            }
        }
        return CheckResult.PROCEED;
    }

    @Override
    @Nullable
    public IndexedEntry findEntry(RemoteConnection connection, String name) {
        clock.recordEntry();
        InetAddress address = connection.getAddress().getAddress();
        String remoteName = connection.getName();
        // Whitelisted connections get no entry at all, which skips every later check.
        if (Threshold.isWhitelisted(address, remoteName)) return null;
        long currentTimeMillis = System.currentTimeMillis();
        ClientSession3 session = addressCache.getSession(remoteName);
        // The first timed-count argument escalates on repeats. Counts 1 to 3 get the too-fast
        // route. A count of 4 stamps RECONNECT and gets the reconnect cooldown. Five or more touch
        // the channel and return verdictNone, which carries no message parts.
        if (!connection.isAllowed(session)) switch (session.countTimed(currentTimeMillis)) {
            case 1:
            case 2:
            case 3:
                return tooFastRoute;
            case 4:
                session.setTimestamp(SessionEvent.RECONNECT, currentTimeMillis);
                return reconnectRoute;
            default:
                channelContext.touch(remoteName);
                return verdictNone;
        }
        // An empty name is treated as a bad host. Under throttling the channel is touched instead
        // of sending the cooldown message.
        if (name.isEmpty()) {
            session.setTimestamp(SessionEvent.BAD_HOST, currentTimeMillis);
            if (clock.isThrottled(currentTimeMillis)) {
                channelContext.touch(remoteName);
                return verdictNone;
            }
            return badHostRoute;
        }
        // The combo is examined only when recordMessage returns true and the clock is throttled.
        // Combos below 3 fall through to the checks below. 3 gives spam, 4 stamps REPEATED_HOST,
        // and 5 or more touch the channel.
        if (session.recordMessage(name, currentTimeMillis) && clock.isThrottled(currentTimeMillis)) {
            int i = session.getCombo();
            if (i >= 3) switch (i) {
                case 3:
                    return spamRoute;
                case 4:
                    session.setTimestamp(SessionEvent.REPEATED_HOST, currentTimeMillis);
                    return repeatRoute;
                default:
                    channelContext.touch(remoteName);
                    return verdictNone;
            }
        }
        // Kind -1 means the name is not yet classified. It is classified once here and stored, so
        // later attempts take the cheaper case 1 or case 2. Those cases return their route without
        // the throttling check.
        switch (session.getKind()) {
            case -1: {
                boolean throttled = clock.isThrottled(currentTimeMillis);
                // A name under 24 characters that matches the nick pattern is kind 0, unless it
                // also matches the IP pattern, which makes it kind 2 (bad host). Anything else is
                // kind 1 (invalid).
                if (name.length() < 24 && Threshold.nickPattern().matcher(name).matches()) {
                    if (Threshold.ipPattern().matcher(name).matches()) {
                        session.setNameKind((byte) 2);
                        session.setTimestamp(SessionEvent.BAD_HOST, currentTimeMillis);
                        if (throttled) {
                            channelContext.touch(remoteName);
                            return verdictNone;
                        }
                        return badHostRoute;
                    }
                    session.setNameKind((byte) 0);
                    break;
                }
                session.setNameKind((byte) 1);
                if (throttled) {
                    channelContext.touch(remoteName);
                    return verdictNone;
                }
                return invalidRoute;
            }
            case 1:
                return invalidRoute;
            case 2:
                return badHostRoute;
            default:
                break;
        }
        // The previous timestamp is read before countHit runs. A gap no larger than REJOIN_WINDOW
        // escalates by timed count: 1 to 3 too fast, 4 to 5 spam, 6 or more stamps RECONNECT.
        long lastTimestamp = session.getTimestamp();
        session.countHit(currentTimeMillis);
        if (currentTimeMillis - lastTimestamp <= Threshold.REJOIN_WINDOW.value()) switch (session.countTimed(currentTimeMillis)) {
            case 1:
            case 2:
            case 3:
                return tooFastRoute;
            case 4:
            case 5:
                return spamRoute;
            default:
                session.setTimestamp(SessionEvent.RECONNECT, currentTimeMillis);
                if (clock.isThrottled(currentTimeMillis)) {
                    channelContext.touch(remoteName);
                    return verdictNone;
                }
                return reconnectRoute;
        }
        // An active session is re-challenged with its event key. This happens only while the
        // threat state is valid or the clock reports the time as recent within ISSUE_WINDOW (5000
        // ms). Otherwise the flag checks below still apply.
        if (session.isActive(currentTimeMillis)) {
            SessionEvent event = session.getEvent();
            if (clock.getState().isValid() || clock.isRecent(currentTimeMillis, ISSUE_WINDOW)) {
                String message = Messages.CHALLENGE.format(new Object[]{event.getKey()});
                return tracker.issue(connection.getChannel(), connection.getInfo(), message);
            }
        }
        if (session.getFlagCount() >= Threshold.MAX_FLAGS.value()) {
            return flaggedRoute;
        }
        // While settings are disabled, only sessions already in CHECKING get past this point.
        if (!settings.isEnabled() && session.getAction() != GuardAction2.CHECKING) return notReadyRoute;
        // Any entry in the block list sends this connection to the block-list route, whatever its
        // own state.
        if (!this.blockList.isEmpty()) return blockListRoute;
        // The suspicious-message test runs here only when STRICT_MODE is off. In strict mode it is
        // handled inside the CHECKING state.
        if (!Threshold.STRICT_MODE.isEnabled()) {
            String lastMessage = session.getLastMessage();
            if (lastMessage != null && Threshold.isSuspicious(lastMessage)) return suspiciousRoute;
        }
        // Attempt 0 marks a first pass. It allows one deferred retry and sets the full 1500 delay
        // in DONE.
        return resolveState(connection, session, 0);
    }

    @Override
    public JoinResult resolveKind(RemoteConnection connection, int attempt, String name, int count, JoinEvent event) {
        // Rejects only when the list feature is enabled, the address is listed, and the name
        // contains a decoded text. In every other case the join passes.
        clock.countFail();
        if (AddressRules.isListEnabled() && AddressRules.isListed(connection.getAddress().getAddress())
                && name.contains(decodeLinked3(2, LISTED_NAME_KEY))) {
            return JoinResult.REJECT;
        }
        return JoinResult.PASS;
    }

    @Override
    public boolean isBlocked(RemoteConnection connection) {
        // Counts the kick first. Returns true for whitelisted connections, or while the kick
        // counter is at most KICK_LIMIT.
        clock.countKick();
        if (Threshold.isWhitelisted(connection.getAddress().getAddress(), connection.getName())) {
            return true;
        }
        return clock.getKickCounter().get() <= Threshold.KICK_LIMIT.value();
    }

    private IndexedEntry resolveState(RemoteConnection connection, ClientSession3 session, int attempt) {
        GuardAction2 action = session.getAction();
        // Inside this block, "break pending" (INITIAL, QUEUED) jumps past it to the code at 358. A
        // plain "break" (WAITING, or CHECKING with a valid threat state) leaves only the switch
        // and returns the StringTable at 340.
        pending: {
            switch (action) {
                case INITIAL:
                    // The first visit records address and name in the cache and queues the
                    // session, then continues as QUEUED.
                    addressCache.addAddress(connection.getAddress().getAddress(), session.getName());
                    session.setAction(GuardAction2.QUEUED);
                    break pending;
                case QUEUED:
                    break pending;
                case CHECKING: {
                    // With STRICT_MODE off, a suspicious last message gets the suspicious route.
                    // With it on, a suspicious message moves straight to VERIFIED and the check
                    // route, provided DEEP_CHECK is off, the state is valid, or the clock is
                    // recent within RECENT_WINDOW.
                    if (!Threshold.STRICT_MODE.isEnabled()) {
                        if (Threshold.isSuspicious(session.getLastMessage())) {
                            return suspiciousRoute;
                        }
                    } else if ((!Threshold.DEEP_CHECK.isEnabled() || clock.getState().isValid()
                            || clock.isRecent(System.currentTimeMillis(), RECENT_WINDOW))
                            && Threshold.isSuspicious(session.getLastMessage())) {
                        session.setAction(GuardAction2.VERIFIED);
                        return checkRoute;
                    }
                    // A valid threat state parks the session in WAITING and returns the pending
                    // StringTable.
                    if (clock.getState().isValid()) {
                        session.setAction(GuardAction2.WAITING);
                        break;
                    }
                    // CHECK_MODE decides the next state. A mode other than 1 and 2, or mode 2 with
                    // flag kind 0, gives DONE. Otherwise the session gets PROTOCOL_TEST when its
                    // flag kind is not LEGACY_KIND, the protocol check is on, the block list is
                    // under BLOCK_LIMIT and the client supports MODERN; failing that, it gets
                    // VERIFIED.
                    int kind = Threshold.CHECK_MODE.value();
                    byte kindCode = session.getFlagKind();
                    if (kind != 1 && (kind != 2 || kindCode == 0)) {
                        session.setAction(GuardAction2.DONE);
                    } else {
                        session.setAction(kindCode != ClientSession3.LEGACY_KIND
                                && Threshold.PROTOCOL_CHECK.isEnabled()
                                && blockList.count() < Threshold.BLOCK_LIMIT.value()
                                && connection.getInfo().supports(ProtocolVersion.MODERN)
                                ? GuardAction2.PROTOCOL_TEST : GuardAction2.VERIFIED);
                    }
                    // The recursion ends here, because DONE, PROTOCOL_TEST and VERIFIED all return
                    // without recursing.
                    return resolveState(connection, session, attempt);
                }
                case WAITING:
                    break;
                case VERIFIED:
                    return checkRoute;
                case PROTOCOL_TEST:
                    // A client supporting MODERN and at least LEGACY passes the test. With
                    // ALWAYS_VERIFY on under throttling it is also marked VERIFIED, so its next
                    // attempt receives the check route.
                    if (connection.getInfo().supports(ProtocolVersion.MODERN)
                            && connection.getInfo().isAtLeast(ProtocolVersion.LEGACY)) {
                        if (Threshold.ALWAYS_VERIFY.isEnabled() && clock.isThrottled(System.currentTimeMillis())) {
                            session.setAction(GuardAction2.VERIFIED);
                        }
                        return allowVerdict;
                    }
                    session.setAction(GuardAction2.VERIFIED);
                    return checkRoute;
                case ACCEPTED:
                case CONFIRMED:
                    // Accepted or confirmed sessions are finalised as DONE, marked checked and
                    // cached by name, then handled exactly like DONE.
                    session.setAction(GuardAction2.DONE);
                    session.setChecked(true);
                    session.getCache().putCache(session.getName());
                    // fall through
                case DONE:
                    // For unflagged sessions the task runs after a delay of 1500 minus attempt ms,
                    // or immediately once that is zero or less. For example, attempt 0 waits 1500
                    // ms, while a retry made with RETRY_DELAY 500 waits 1000.
                    if (!session.isFlagged()) {
                        String name = session.getName();
                        CheckTask task = () -> {
                            ThreatState state = clock.getState();
                            session.setChecked(true);
                            session.getCache().putCache(name);
                            // A valid threat state within RESET_WINDOW (6000 ms) of the clock
                            // reset re-queues the session and answers with the rejoin route. The
                            // address is re-recorded only if no message was seen.
                            if (state.isValid()
                                    && System.currentTimeMillis() - clock.getResetTime() <= RESET_WINDOW) {
                                if (session.getLastMessage() == null) {
                                    addressCache.addAddress(connection.getAddress().getAddress(),
                                            session.getName());
                                }
                                session.setAction(GuardAction2.QUEUED);
                                return rejoinRoute;
                            }
                            return null;
                        };
                        int remaining = 1500 - attempt;
                        if (remaining > 0) return new DeferredVerdict(task::call, remaining);
                        return (IndexedEntry) task.call();
                    }
                    // Flagged sessions get the allow verdict only when the protocol check applies,
                    // the client supports MODERN, the name is not cached, and the mode or threat
                    // state permits it. Otherwise they get no entry.
                    if (Threshold.PROTOCOL_CHECK.isEnabled() && connection.getInfo().supports(ProtocolVersion.MODERN)
                            && !session.getCache().containsCache(session.getName())) {
                        int kind = Threshold.CHECK_MODE.value();
                        if (kind == 1 || clock.getState().isValid()
                                || (kind == 2 && session.getFlagKind() != 0)) {
                            return allowVerdict;
                        }
                    }
                    return null;
                default:
                    // Any action without a case above fails loudly, reporting the address and the
                    // action.
                    throw new IllegalStateException(decodeLinked1(0, STATE_PREFIX_KEY)
                            + connection.getAddress() + decodeLinked2(1, STATE_SUFFIX_KEY) + action);
            }
            // WAITING sessions get the pending route wrapped with a callback and the fixed values
            // 500 and 1500. A true flag marks VERIFIED. A false flag repeats the CHECK_MODE
            // decision from CHECKING, except that a valid threat state skips DONE.
            return new StringTable(pendingRoute, (flag) -> {
                if (flag) {
                    session.setAction(GuardAction2.VERIFIED);
                } else {
                    int kind = Threshold.CHECK_MODE.value();
                    byte kindCode = session.getFlagKind();
                    if (kind != 1 && !clock.getState().isValid() && (kind != 2 || kindCode == 0)) {
                        session.setAction(GuardAction2.DONE);
                    } else {
                        session.setAction(kindCode != ClientSession3.LEGACY_KIND
                                && Threshold.PROTOCOL_CHECK.isEnabled()
                                && blockList.count() < Threshold.BLOCK_LIMIT.value()
                                && connection.getInfo().supports(ProtocolVersion.MODERN)
                                ? GuardAction2.PROTOCOL_TEST : GuardAction2.VERIFIED);
                    }
                }
            }, 500, 1500);
        }
        // A message seen while queued moves the session into CHECKING, and that state is evaluated
        // at once.
        if (session.getLastMessage() != null) {
            session.setAction(GuardAction2.CHECKING);
            return resolveState(connection, session, attempt);
        }
        // Only a first pass (attempt 0) defers. The retry passes attempt + c with c > 0, so it
        // never defers again and ends with the pending route.
        if (attempt == 0 && !clock.isThrottled(System.currentTimeMillis())
                && addressCache.size() <= Threshold.CACHE_LIMIT.value()) {
            int c = Threshold.RETRY_DELAY.value();
            if (c > 0) return new DeferredVerdict(() -> resolveState(connection, session, attempt + c), c);
        }
        return pendingRoute;
    }

    /**
     * Only stores the collaborators. The routes stay null until update is called.
     */
    public PipelineState(SessionClock clock, AddressCache addressCache, ChannelContext channelContext,
            SettingsStore settings, BlockList blockList, ChallengeTracker tracker) {
        this.clock = clock;
        this.addressCache = addressCache;
        this.channelContext = channelContext;
        this.settings = settings;
        this.blockList = blockList;
        this.tracker = tracker;
    }

    private static final long RECENT_WINDOW = 5000L;
    private static final long ISSUE_WINDOW = 5000L;
    private static final long RESET_WINDOW = 6000L;
    private static final long STATE_PREFIX_KEY = Long.reverse(-5122039504991627808L);
    private static final long STATE_SUFFIX_KEY = Long.reverse(-5122039504991627808L);
    private static final long LISTED_NAME_KEY = Long.reverse(-5122039504991627808L);
    private static final long STATUS_KEY = Long.reverse(-6707306573826042400L);
    private static final long STATUS_MASK = Long.reverse(1873497444986126336L);
    private static final int LONG_DELAY = 6000;
    private static final int SHORT_DELAY = 1500;
    /**
     * Set during class initialisation to the seed used for the table key.
     */
    private static long keySeed;
    /**
     * One slot per table index, filled on the first call to a for that index and reused
     * afterwards.
     */
    private static final String[] decodedCache = new String[4];
    private static final String[] encodedTable = new String[4];
    /**
     * A router with no parts. It is returned whenever the channel is touched instead of sending a
     * message.
     */
    private static final ThreeStageRouter verdictNone;

    static {
        // Static initialisers run in textual order, so the encoded table is filled before
        // verdictNone is built and before any lookup can run.
        initEncodedStrings();
        verdictNone = new ThreeStageRouter(null, null, null);
    }

    // Decrypts and caches an entry of the encoded string table; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key mixes the per-call key with two constants, so each call site's key
        // selects its own key material.
        long secret = key ^ 0x58L ^ 0xf1e88f0c1be19ae5L;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // string.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder3.decrypt("", (byte) 98,
                        66));
            }
            // The 8 key bytes are the long in big-endian order. Byte i is taken by shifting left
            // i*8 bits and keeping the top 8, e.g. for i = 1 bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secret >>> 56L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secret << i * 8 >>> 56L);
            }
            // An all-zero 8-byte IV is used, and it must match the IV used when the table was
            // encoded.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initEncodedStrings() {
        int i;
        try {
            keySeed = 552586904600270661L;
            long key = keySeed ^ 0xf1e88f0c1be19ae5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56L);
            for (i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56L);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With i set to 1 the loop runs once, for round 0, which fills all four table entries.
            i = 1;
            for (int round = 0; round < i; round++) {
                switch (round) {
                    case 0:
                        encodedTable[0] = CipherErrors.decode("", (byte) 30, 67);
                        encodedTable[1] = PoolTexts.decode("", (byte) 30, 65);
                        encodedTable[2] = DescriptorDecoder3.decode("", (byte) 30, 69);
                        encodedTable[3] = EncodedStringTable13.decode("", (byte) 30, 66);
                        break;
                    case 1:
                        encodedTable[0] = ConnectionTexts.decode("", (byte) 30, 70);
                        encodedTable[1] = EncodedStringTable5.decode("", (byte) 30, 70);
                        encodedTable[2] = DescriptorDecoder.decode("", (byte) 30, 65);
                        encodedTable[3] = EncodedStringsE.decode("", (byte) 30, 68);
                        break;
                    case 2:
                        encodedTable[0] = ChannelIdentifierFactory.decode("", (byte) 30, 67);
                        break;
                    case 4:
                        encodedTable[0] = StringCipherG.decode("", (byte) 30, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged. Checked exceptions are not wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Records the outcome of linking for each of five indices, either a value or a LinkageError.
     * compareAndSet keeps only the first stored outcome, so concurrent linkers all read the same
     * result. A failure is rethrown on every later get.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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
         * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
         * result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, or reuses a LinkageError found
         * as its cause. For example, a NoSuchMethodException becomes NoSuchMethodError, with the
         * exception itself as cause when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchanged, through a generic cast.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Matches the parameters of bootstrap: a lookup, a name and the requested call type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The bootstrap handle is cached in cell 1. A failed lookup is stored as a LinkageError and
     * rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(PipelineState.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the type every decodeLinked site must have, matching the (int, long) to String shape
     * of a.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Links the string decryption call sites to the static decrypt method.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds the static decrypt method and adapts it to the requested type. It is wrapped
            // in a MutableCallSite, so site's type check passes.
            return new MutableCallSite(caller.findStatic(PipelineState.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsA.decode("", (byte) 88, 70), PipelineState.class.getClassLoader())).asType(type));
        } catch (Exception exc) {
            // Any lookup failure becomes a RuntimeException that names the requested name and
            // type.
            throw new RuntimeException(DescriptorStrings.decode("", (byte) 88, 68) + name + EncodedStringTable11.decode("", (byte) 88, 65) + type.toString(), exc);
        }
    }

    /**
     * Each decodeLinked method owns one cell, here cell 0, and the others use 2, 3 and 4. The site
     * is linked on the first call and reused afterwards, and a linking failure is rethrown on
     * every call.
     */
    private static String decodeLinked0(int key, long value) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site already verified
            // against decodeType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeLinked1(int key, long value) {
        // Same pattern as decodeLinked0, using cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeLinked2(int key, long value) {
        // Same pattern as decodeLinked0, using cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeLinked3(int key, long value) {
        // Same pattern as decodeLinked0, using cell 4. This cell serves the listed-name text.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Lets checked throwables from static initialisation escape unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}

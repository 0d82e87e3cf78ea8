/*
 * Decides, for each stage of a player connection (ping, status, pre-login, handshake, login),
 * whether to let it through, hold it for checks or answer with a message, using per-name
 * ClientEntry records from sinkRef and global counters from connectionStats. onLogin runs ordered
 * gates (attach, empty or repeated input, input pattern, fast reconnect, cooldown, attempt and
 * readiness limits) and then hands off to advance, which drives the ChallengeState machine and may
 * return a deferred or pending response that calls back into it. The message handler fields are
 * null until reload assigns them, so gates that return them yield null before the first reload.
 * The static part decrypts a small string table with DES and reaches it through lazily linked call
 * sites held in Linkage cells.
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

public class ConnectionValidator implements PlayerChecker, CommandHandler {
    /**
     * Assigned once in initEncodedStrings, which derives its DES key bytes from it; a() builds its
     * key from its own mask argument instead.
     */
    private static long cipherSeed;
    /**
     * Plaintext per table index, filled on first use by a(); indexes outside 0..3 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptCache;
    /**
     * Base64 ciphertext per index, written by initEncodedStrings and read by a().
     */
    private static String[] encryptedStringsTable;
    /**
     * Shared result that every blocking branch returns right after connectionGuard.block; one
     * instance serves all validators.
     */
    private static final ChainedHandler primaryHandler;

    /**
     * Source of the ClientEntry for a name, and also used to verify an address with a name and to
     * count pending registrations.
     */
    private final MessageSink sinkRef;
    /**
     * Returned when a client is sent into the protocol challenge.
     */
    private final ProtectionMarker protection = new ProtectionMarker();
    private final ChallengeLimiter limiter;
    private final ConnectionGuard connectionGuard;
    private final ClientRecord clientRecord;
    private final ConnectionStats connectionStats;
    private final BufferMessageCodec codec;
    /**
     * These handlers are parsed from formatted message JSON by reload; each rebuild releases the
     * previous instance first.
     */
    private ChainedHandler invalidInputMessage;
    private ChainedHandler emptyInputCooldown;
    private ChainedHandler fastReconnectCooldown;
    private ChainedHandler repeatedInputCooldown;
    private ChainedHandler slowDownMessage;
    private ChainedHandler repeatedAttemptMessage;
    private ChainedHandler attemptLimitMessage;
    private ChainedHandler notReadyMessage;
    private ChainedHandler unavailableMessage;
    private ChainedHandler verificationPrompt;
    private ChainedHandler restrictedMessage;
    private ChainedHandler reconnectMessage;
    private ChainedHandler completedMessage;

    static {
        // Both arrays must exist before initEncodedStrings writes into the table.
        decryptCache = new String[4];
        encryptedStringsTable = new String[4];
        initEncodedStrings();
        // Created after the table is filled, so string decoding does not depend on it.
        primaryHandler = new ChainedHandler(null, null, null);
    }

    public ConnectionValidator(ConnectionStats connectionStats, MessageSink sinkRef, ConnectionGuard connectionGuard,
                               ClientRecord clientRecord, ChallengeLimiter limiter, BufferMessageCodec codec) {
        this.connectionStats = connectionStats;
        this.sinkRef = sinkRef;
        this.connectionGuard = connectionGuard;
        this.clientRecord = clientRecord;
        this.limiter = limiter;
        this.codec = codec;
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = -6451487388034535385L;
            long seed = cipherSeed ^ 0x91a25d5dbfb8fc30L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The key is the seed's eight bytes, highest first: for seed 0x0102030405060708 the
            // loop yields {1,2,3,4,5,6,7,8}, because shifting left by 8*i and then right by 56
            // isolates byte i from the top.
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from DESKeySpec, which reads the first
            // eight bytes of bs.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int limit = 1;
            // With limit set to 1 only index 0 is visited, so case 0 is what fills all four table
            // slots.
            for (int index = 0; index < limit; index++) {
                switch (index) {
                    case 0:{
                        encryptedStringsTable[0] = CipherStrings.decode("", (byte) 122, 65);
                        encryptedStringsTable[1] = FooterText.unpack("", (byte) 122, 66);
                        encryptedStringsTable[2] = DescriptorStrings.unscramble("", (byte) 122, 68);
                        encryptedStringsTable[3] = ErrorTextTable.restore("", (byte) 122, 69);
                        break;
                    }case 1:{
                        encryptedStringsTable[0] = EncodedTextO.restore("", (byte) 122, 69);
                        encryptedStringsTable[1] = EncodedTextP.unscramble("", (byte) 122, 68);
                        encryptedStringsTable[2] = DetailText.decode("", (byte) 122, 65);
                        encryptedStringsTable[3] = EncodedTextF.decode("", (byte) 122, 65);
                        break;
                    }case 2:{
                        encryptedStringsTable[0] = EncodedTextA.unpack("", (byte) 122, 66);
                        break;
                    }case 4:{
                        encryptedStringsTable[0] = EncodedTextH.restore("", (byte) 122, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable x) { throw rethrow(x); }
    }

    // String table decoder; the bootstrap method finds it by the name "a".
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The mask picks the key, but the cache is indexed only by index, so the first successful
        // call for an index fixes the string that every later call for it returns, whatever mask
        // they pass.
        long seed = mask ^ 0x13L ^ 0x91a25d5dbfb8fc30L;
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception var12) {
                // A failed cipher or key-factory lookup surfaces as an unchecked RuntimeException
                // rather than one of the declared checked exceptions.
                throw new RuntimeException(ChunkStringDecoder.decode("", (byte) 7, 65));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it with the derived key and reads the bytes as
            // UTF-8; a wrong key or corrupt entry throws BadPaddingException and leaves the slot
            // null.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStringsTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    @Override
    public boolean allowPing(ConnectionHandle connection) {
        // Counted before the whitelist test, so whitelisted pings still raise the shared counter.
        this.connectionStats.recordPing();
        if (Settings.isWhitelisted(connection.getSocketAddress().getAddress(), connection.getName())) {
            return true;
        } else {
            // Allowed while the counter is at or below the limit: with PING_LIMIT 100 a counter of
            // 100 passes and 101 is refused.
            return this.connectionStats.pingCounter().get() <= Settings.PING_LIMIT.getInt() ? true : false;
        }
    }

    @Override
    public PreLoginResult onPreLogin(ConnectionHandle connection) {
        this.connectionStats.recordPreLogin();
        // The trusted-address bypass only applies while the pre-login check is enabled.
        if (AntiBotFilter.isPreLoginCheckEnabled() && AntiBotFilter.isTrusted(connection.getSocketAddress().getAddress())) {
            return PreLoginResult.ALLOW;
        } else {
            String playerName = connection.getName();
            if (Settings.isWhitelisted(connection.getSocketAddress().getAddress(), playerName)) {
                return PreLoginResult.ALLOW;
            } else {
                long now = System.currentTimeMillis();
                ClientEntry entry = sinkRef.getEntry(playerName);
                // recordJoin's result drives the outcome: 1 to 3 may be admitted, 4 always goes to
                // CHECK, 5 to 7 set a JOIN_FLOOD cooldown and 8 or more block the name, the last
                // two only when shouldPunish agrees.
                int serverResponse = entry.recordJoin(now);
                if (serverResponse <= 3) {
                    // A low join count is admitted only when filtering is off or the entry is
                    // already verified; otherwise it falls through to CHECK.
                    if (!this.connectionStats.isFiltering() || entry.isVerified()) {
                        this.connectionStats.recordAccepted();
                        return PreLoginResult.ALLOW;
                    }
                } else if (serverResponse >= 5 && this.connectionStats.shouldPunish(now)) {
                    if (serverResponse >= 8) {
                        connectionGuard.block(playerName);
                    } else {
                        entry.setCooldown(ClientInfo.JOIN_FLOOD, now);
                    }
                }

                return PreLoginResult.CHECK;
            }
        }
    }

    @Override
    public HandshakeResult onHandshake(ConnectionHandle connection, int status, String journey, int overflow, HandshakeIntent state) {
        connectionStats.recordHandshake();

        // MARKED needs all three: the check enabled, the address flagged as suspect, and the
        // journey string containing the decoded marker; anything else passes.
        return AntiBotFilter.isHandshakeCheckEnabled() && AntiBotFilter.isHandshakeSuspect(connection.getSocketAddress().getAddress())
                && journey.contains(handshakeMarker(2, Long.reverse(3174917716153593445L)))
                ? HandshakeResult.MARKED : HandshakeResult.PASS;
    }

    @Override
    @Nullable
    public CountedValue onLogin(ConnectionHandle connection, String remote) {
        // Counted before the whitelist test; whitelisted players get null and skip every gate
        // below.
        this.connectionStats.recordLogin();
        InetAddress address = connection.getSocketAddress().getAddress();
        String playerName = connection.getName();
        if (Settings.isWhitelisted(address, playerName)) {
            return null;
        }
        long now = System.currentTimeMillis();
        ClientEntry entry = sinkRef.getEntry(playerName);
        // When attach fails, the attempt count picks the answer: 1 to 3 a slow-down message, 4 a
        // FAST_RECONNECT cooldown, any other value a block.
        if (!connection.attach(entry)) {
            switch (entry.recordAttempt(now)) {
                case 1:
                case 2:
                case 3:
                    return slowDownMessage;
                case 4:
                    entry.setCooldown(ClientInfo.FAST_RECONNECT, now);
                    return fastReconnectCooldown;
                default:
                    connectionGuard.block(playerName);
                    return primaryHandler;
            }
        }
        // An empty value always starts an EMPTY_INPUT cooldown; it is turned into a block only
        // while connectionStats reports an attack.
        if (remote.isEmpty()) {
            entry.setCooldown(ClientInfo.EMPTY_INPUT, now);
            if (this.connectionStats.isUnderAttack(now)) {
                connectionGuard.block(playerName);
                return primaryHandler;
            }
            return emptyInputCooldown;
        }
        // Repeat checks only apply when recordInput returns true and an attack is in progress;
        // fewer than three repeats fall through to the next gate.
        if (entry.recordInput(remote, now) && this.connectionStats.isUnderAttack(now)) {
            int response = entry.getInputRepeats();
            if (response >= 3) {
                switch (response) {
                    case 3:
                        return repeatedAttemptMessage;
                    case 4:
                        entry.setCooldown(ClientInfo.REPEATED_INPUT, now);
                        return repeatedInputCooldown;
                    default:
                        connectionGuard.block(playerName);
                        return primaryHandler;
                }
            }
        }

        // Status -1 means the input has not been classified yet; the result is stored on the
        // entry, so later logins take the quick case 1 or 2 or continue at 0.
        switch (entry.getInputStatus()) {
            case -1: {
                // The attack state is read once here and reused by both rejection branches below.
                boolean async = this.connectionStats.isUnderAttack(now);
                // Valid input is under 24 characters and matches inputPattern; a 30-character
                // value gets status 1 whatever its content.
                if (remote.length() < 24 && Settings.inputPattern().matcher(remote).matches()) {
                    // Input that also matches the default pattern is treated like empty input,
                    // with status 2 and an EMPTY_INPUT cooldown.
                    if (Settings.defaultInputPattern().matcher(remote).matches()) {
                        entry.setInputStatus((byte) 2);
                        entry.setCooldown(ClientInfo.EMPTY_INPUT, now);
                        if (async) {
                            connectionGuard.block(playerName);
                            return primaryHandler;
                        }

                        return emptyInputCooldown;
                    }

                    entry.setInputStatus((byte) 0);
                    break;
                }
                entry.setInputStatus((byte) 1);
                if (async) {
                    connectionGuard.block(playerName);
                    return primaryHandler;
                }

                return invalidInputMessage;
            }
            case 1:
                return invalidInputMessage;
            case 2:
                return emptyInputCooldown;
            default:
                break;
        }

        long lastOnline = entry.getLastLogin();
        // The stamp is replaced before the gap is tested, so each login measures from the previous
        // one.
        entry.setLastLogin(now);
        // With RECONNECT_WINDOW 1000, a login 800 ms after the last one counts an attempt: 1 to 3
        // slow down, 4 or 5 warn, 6 or more start a FAST_RECONNECT cooldown and block during an
        // attack.
        if (now - lastOnline <= Settings.RECONNECT_WINDOW.getInt()) {
            switch (entry.recordAttempt(now)) {
                case 1:
                case 2:
                case 3:
                    return slowDownMessage;
                case 4:
                case 5:
                    return repeatedAttemptMessage;
                default:
                    entry.setCooldown(ClientInfo.FAST_RECONNECT, now);
                    if (this.connectionStats.isUnderAttack(now)) {
                        connectionGuard.block(playerName);
                        return primaryHandler;
                    } else {
                        return fastReconnectCooldown;
                    }
            }
        }

        if (entry.isCoolingDown(now)) {
            ClientInfo facet = entry.getCooldownReason();
            // The cooldown message is shown only while the state is active or an attack ended
            // within the last 5000 ms; otherwise a cooling-down entry continues to the remaining
            // gates.
            if ((!this.connectionStats.getState().isActive() && !this.connectionStats.wasAttackedWithin(now, 5000L) ? 0 : 1) != 0) {
                String messageStr = Messages.ACTIVE_COOLDOWN.format(new Object[]{facet.getDisplayName()});
                // Built on every call for this connection's channel and protocol version, unlike
                // the cached handlers.
                return this.codec.createResponse(connection.getChannel(), connection.getProtocolVersion(), messageStr);
            }
        }

        if (entry.getAttempts() >= Settings.MAX_ATTEMPTS.getInt()) {
            return attemptLimitMessage;
        } else if (!this.clientRecord.isReady() && entry.getState() != ChallengeState.READY) {
            return notReadyMessage;
        } else if (!this.limiter.isAvailable()) {
            return unavailableMessage;
        } else {
            // With redirection off, a restricted verified address is turned away here; an entry
            // with no verified address skips the test.
            if (!Settings.REDIRECT_RESTRICTED.getBoolean()) {
                String hwid = entry.getVerifiedAddress();
                if (hwid != null && Settings.isRestricted(hwid)) {
                    return restrictedMessage;
                }
            }

            // Retry starts at 0, which lets advance schedule its one delayed recheck and sets the
            // full 1500 ms verification wait.
            return this.advance(connection, entry, 0);
        }
    }

    @Override
    public boolean allowStatus(ConnectionHandle connection) {
        // Counted before the whitelist test, like pings; allowed while statusCounter stays at or
        // below STATUS_LIMIT.
        this.connectionStats.recordStatus();
        if (Settings.isWhitelisted(connection.getSocketAddress().getAddress(), connection.getName())) {
            return true;
        } else {
            return this.connectionStats.statusCounter().get() <= Settings.STATUS_LIMIT.getInt() ? true : false;
        }
    }

    /**
     * Steps the entry's ChallengeState and returns what to send: a message handler, the protection
     * marker, a pending or delayed response that re-enters this method, or null. Leaving the
     * labelled block reaches the verified-address check at its end; a plain break from the switch
     * reaches the PendingResponse.
     */
    private CountedValue advance(ConnectionHandle connection, ClientEntry entry, int retry) {
        ChallengeState result = entry.getState();
        awaitPrompt: {
            switch (result) {
                // Registration verifies the connection address under the entry's name before
                // moving on, then shares REGISTERED's exit.
                case REGISTERING:
                    this.sinkRef.verify(connection.getSocketAddress().getAddress(), entry.getName());
                    entry.setState(ChallengeState.REGISTERED);
                    break awaitPrompt;
                case REGISTERED:
                    break awaitPrompt;
                case READY: {
                    // With redirection off a restricted address is rejected; with it on, a
                    // restricted address is redirected when redirection is not limited to attacks,
                    // or an attack is active or ended within 5000 ms.
                    if (!Settings.REDIRECT_RESTRICTED.getBoolean()) {
                        if (Settings.isRestricted(entry.getVerifiedAddress())) {
                            return this.restrictedMessage;
                        }
                    } else if ((!Settings.REDIRECT_ONLY_UNDER_ATTACK.getBoolean() || this.connectionStats.getState().isActive()
                            || this.connectionStats.wasAttackedWithin(System.currentTimeMillis(), 5000L))
                            && Settings.isRestricted(entry.getVerifiedAddress())) {
                        entry.setState(ChallengeState.RECONNECT);
                        return this.reconnectMessage;
                    }
                    // During an active attack the entry waits for confirmation through the
                    // PendingResponse instead of choosing a challenge.
                    if (this.connectionStats.getState().isActive()) {
                        entry.setState(ChallengeState.AWAITING_CONFIRMATION);
                        break;
                    }
                    int mode = Settings.CHALLENGE_MODE.getInt();
                    byte fallbackPasswordMode = entry.getChallengeType();
                    // Modes other than 1 go to VERIFYING unless mode is 2 and the entry has a
                    // challenge type; for example mode 2 with challenge type 0 verifies, while
                    // mode 1 tries PROTOCOL_CHECK and falls back to RECONNECT when a condition
                    // fails.
                    if (mode != 1 && (mode != 2 || fallbackPasswordMode == 0)) {
                        entry.setState(ChallengeState.VERIFYING);
                    } else {
                        entry.setState((fallbackPasswordMode != ClientEntry.NO_CHALLENGE && Settings.PROTOCOL_CHALLENGE.getBoolean()
                                && this.limiter.activeCount() < Settings.MAX_PROTOCOL_CHALLENGES.getInt()
                                && connection.getProtocolVersion().isAtLeast(ProtocolVersion.MIN_CHALLENGE) ? 1 : 0) != 0
                                ? ChallengeState.PROTOCOL_CHECK : ChallengeState.RECONNECT);
                    }
                    // Recurses once with the new state; READY is never set again on this path, so
                    // the recursion stops.
                    return this.advance(connection, entry, retry);
                }
                case AWAITING_CONFIRMATION:
                    break;
                case RECONNECT:
                    return this.reconnectMessage;
                case PROTOCOL_CHECK:
                    if (connection.getProtocolVersion().isAtLeast(ProtocolVersion.MIN_CHALLENGE)) {
                        // The protection marker is still returned, but the state is moved to
                        // RECONNECT so the next call gets the reconnect message.
                        if (Settings.REDIRECT_ON_ATTACK.getBoolean() && this.connectionStats.isUnderAttack(System.currentTimeMillis())) {
                            entry.setState(ChallengeState.RECONNECT);
                        }
                        return this.protection;
                    }
                    entry.setState(ChallengeState.RECONNECT);
                    return this.reconnectMessage;
                case RETRYING:
                case RESUMING:
                    // Both resume states reset to VERIFYING, mark the entry as processing and
                    // record its name before falling into the verification case.
                    entry.setState(ChallengeState.VERIFYING);
                    entry.setProcessing(true);
                    entry.getKnownNames().add(entry.getName());
                    // fall through
                case VERIFYING:
                    if (!entry.isVerified()) {
                        String name = entry.getName();
                        // The task completes verification only while the state is active and no
                        // more than 6000 ms have passed since activation; otherwise it yields null
                        // and the state is left unchanged.
                        CheckTask submission = () -> {
                            VerificationState status = this.connectionStats.getState();
                            entry.setProcessing(true);
                            entry.getKnownNames().add(name);
                            if (status.isActive() && System.currentTimeMillis() - this.connectionStats.getActivationTime() <= 6000L) {
                                if (entry.getVerifiedAddress() == null) {
                                    this.sinkRef.verify(connection.getSocketAddress().getAddress(), entry.getName());
                                }

                                entry.setState(ChallengeState.REGISTERED);
                                return this.completedMessage;
                            }
                            return null;
                        };
                        // The wait shrinks by the delay already spent: retry 0 waits 1500 ms,
                        // retry 500 waits 1000 ms, and retry 1500 or more runs the task at once.
                        int delay = 1500 - retry;
                        if (delay > 0) {
                            return new ValueCount(submission::call, delay);
                        }

                        return (CountedValue) submission.call();
                    }
                    // A verified entry whose name is not yet among its known names is sent to the
                    // protocol challenge when mode is 1, an attack is active, or mode is 2 with a
                    // non-zero challenge type.
                    if (Settings.PROTOCOL_CHALLENGE.getBoolean() && connection.getProtocolVersion().isAtLeast(ProtocolVersion.MIN_CHALLENGE)
                            && !entry.getKnownNames().contains(entry.getName())) {
                        int mode = Settings.CHALLENGE_MODE.getInt();
                        if ((mode != 1 && !this.connectionStats.getState().isActive()
                                && (mode != 2 || entry.getChallengeType() == 0) ? 0 : 1) != 0) {
                            return this.protection;
                        }
                    }
                    return null;
                default:
                    // Any state without a case here is a programming error; the message carries
                    // the address and the state.
                    throw new IllegalStateException(stateErrorPrefix(0, Long.reverse(-2013229054577217947L) ^ Long.reverse(-4035225266123964416L))
                            + connection.getSocketAddress()
                            + stateErrorSeparator(1, Long.reverse(3174917716153593445L)) + result);
            }

            // A positive answer sends the entry to RECONNECT; otherwise the challenge is chosen as
            // for READY, except that an active attack also rules out VERIFYING.
            return new PendingResponse(this.verificationPrompt, received -> {
                if (received) {
                    entry.setState(ChallengeState.RECONNECT);
                } else {
                    int mode = Settings.CHALLENGE_MODE.getInt();
                    byte fallbackPasswordMode = entry.getChallengeType();
                    if (mode != 1 && !this.connectionStats.getState().isActive() && (mode != 2 || fallbackPasswordMode == 0)) {
                        entry.setState(ChallengeState.VERIFYING);
                    } else {
                        entry.setState((fallbackPasswordMode != ClientEntry.NO_CHALLENGE && Settings.PROTOCOL_CHALLENGE.getBoolean()
                                && this.limiter.activeCount() < Settings.MAX_PROTOCOL_CHALLENGES.getInt()
                                && connection.getProtocolVersion().isAtLeast(ProtocolVersion.MIN_CHALLENGE) ? 1 : 0) != 0
                                ? ChallengeState.PROTOCOL_CHECK : ChallengeState.RECONNECT);
                    }
                }
            }, 500, 1500);
        }

        // Entries that already have a verified address are promoted to READY and re-run.
        if (entry.getVerifiedAddress() != null) {
            entry.setState(ChallengeState.READY);
            return this.advance(connection, entry, retry);
        }
        // Only the first pass, outside an attack and with pending registrations within the limit,
        // may schedule one recheck after CHECK_DELAY; the recheck passes a non-zero retry, so it
        // cannot schedule another.
        if (retry == 0 && !this.connectionStats.isUnderAttack(System.currentTimeMillis())
                && this.sinkRef.pendingCount() <= Settings.MAX_PENDING_REGISTRATIONS.getInt()) {
            int retryTime = Settings.CHECK_DELAY.getInt();
            if (retryTime > 0) {
                return new ValueCount(() -> this.advance(connection, entry, retry + retryTime), retryTime);
            }
        }
        return this.verificationPrompt;
    }

    @Override
    public void reload(AntiBotPlugin plugin) {
        this.invalidInputMessage = this.rebuild(this.invalidInputMessage, Messages.INVALID_INPUT.format(new Object[0]));
        // Under one second the time is shown with one decimal (500 ms becomes 0.5); from one
        // second up it is whole seconds, truncated, so 2500 ms becomes 2.
        String cooldownText = Settings.COOLDOWN_TIME.getInt() < 1000
                ? TextFormatter.formatDecimal(Settings.COOLDOWN_TIME.getInt() / 1000.0, 1)
                : Integer.toString(Settings.COOLDOWN_TIME.getInt() / 1000);
        this.emptyInputCooldown = this.rebuild(this.emptyInputCooldown, Messages.COOLDOWN.format(new Object[]{cooldownText, ClientInfo.EMPTY_INPUT.getDisplayName()}));
        this.fastReconnectCooldown = this.rebuild(this.fastReconnectCooldown, Messages.COOLDOWN.format(new Object[]{cooldownText, ClientInfo.FAST_RECONNECT.getDisplayName()}));
        this.repeatedInputCooldown = this.rebuild(this.repeatedInputCooldown, Messages.COOLDOWN.format(new Object[]{cooldownText, ClientInfo.REPEATED_INPUT.getDisplayName()}));
        this.slowDownMessage = this.rebuild(this.slowDownMessage, Messages.SLOW_DOWN.format(new Object[0]));
        this.repeatedAttemptMessage = this.rebuild(this.repeatedAttemptMessage, Messages.REPEATED_ATTEMPT.format(new Object[0]));
        this.attemptLimitMessage = this.rebuild(this.attemptLimitMessage, Messages.ATTEMPT_LIMIT.format(new Object[0]));
        this.notReadyMessage = this.rebuild(this.notReadyMessage, Messages.NOT_READY.format(new Object[0]));
        this.unavailableMessage = this.rebuild(this.unavailableMessage, Messages.UNAVAILABLE.format(new Object[0]));
        this.verificationPrompt = this.rebuild(this.verificationPrompt, Messages.VERIFICATION_PROMPT.format(new Object[0]));
        this.restrictedMessage = this.rebuild(this.restrictedMessage, Messages.RESTRICTED.format(new Object[0]));
        // A null target uses the decoded fallback text in place of a server name.
        ServerTarget target = this.clientRecord.getTarget();
        this.reconnectMessage = this.rebuild(this.reconnectMessage, Messages.RECONNECT.format(new Object[]{Settings.RECONNECT_TEXT.format(new Object[0]),
                target == null ? missingTargetText(3, Long.reverse(3174917716153593445L)) : target.getName()}));
        this.completedMessage = this.rebuild(this.completedMessage, Messages.COMPLETED.format(new Object[0]));
    }

    /**
     * The old handler is released before the replacement is parsed; on the first reload current is
     * null and nothing is released.
     */
    private ChainedHandler rebuild(@Nullable ChainedHandler current, String json) {
        if (current != null) {
            current.releaseAll();
        }

        return this.codec.parse(json);
    }

    // Bootstrap for the string decoder call sites.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Links a mutable call site to the static decoder method, adapted with asType to the type
        // requested by the caller.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionValidator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DetailText.restore("", (byte) 13, 69),
                            ConnectionValidator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message names the requested name and type, and keeps the original
            // exception as its cause.
            throw new RuntimeException(FooterText.reveal("", (byte) 13, 70) + name
                    + DescriptorStrings.restore("", (byte) 13, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked ones included, unwrapped, because the unchecked cast to T is
     * erased at runtime.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String handshakeMarker(int index, long key) {
        // Cell 0 holds this site; once stored, a link failure is kept and thrown again by every
        // later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which
            // Linkage.site checks before storing the site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or a LinkageError built from the reflective failure,
        // for all four decoder sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ConnectionValidator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String missingTargetText(int index, long key) {
        // Same lazy linking as handshakeMarker, but stored in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stateErrorPrefix(int index, long key) {
        // Same lazy linking, stored in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stateErrorSeparator(int index, long key) {
        // Same lazy linking, stored in cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * Five cells: 0 and 2 to 4 hold decoder call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; re-reading the cell makes racing
            // callers all use that one, even if their own attempt differed.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown on each access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap arguments are lookup, name and type, so arguments[2] is the
                // expected MethodType the target must match.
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
                // Requires at least two parameters with a Lookup first; the result goes through
                // identity on the class in arguments[2], which casts it to that class.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, later matches replacing earlier ones, with IncompatibleClassChangeError as
            // the default.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so invokeExact failures pass through
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

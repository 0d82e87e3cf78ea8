/*
 * Decides, for each incoming connection, whether it joins at once, is challenged, delayed, kicked
 * or reported to the address filter. It does this by combining per-address PlayerSession counters,
 * the global attack state in BotDetectionTracker and the limits in ConfigKey. accept builds the
 * shared message resolvers, and the resolver fields stay null until it runs, so it must be called
 * before evaluate can return them. evaluate runs ordered rate, name, interval, expiry and attempt
 * checks and hands what is left to resolveHandler, a recursive state machine over SwitchKind. A
 * few texts are held as ciphertext and decrypted on first use through lazily linked
 * MutableCallSites, whose target caches the results in the static decrypted array.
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
 * Implements both BlacklistProvider and EntryListener, so one set of session and tracker state
 * backs every hook below.
 */
public class AntiBotChecker implements BlacklistProvider, EntryListener {
    private final BotDetectionTracker tracker;
    private final ConnectionTracker connectionTracker;
    private final AddressFilter addressFilter;
    private final BotCheckConnector connector;
    /**
     * The binder's isBound gates evaluate, and its channelCount is compared with COOKIE_LIMIT
     * before a session may be sent to PROTOCOL_CHECK.
     */
    private final ChannelBinder decryptedCache;
    private final PlatformSettings settings;
    /**
     * A single shared handler, returned for in-range protocol checks and for some verified
     * reconnects; accept never rebuilds it.
     */
    private final PassThroughHandler passThrough = new PassThroughHandler();
    /**
     * These resolvers are filled by accept, and each refill calls l() on the old instance. Several
     * hold texts other than their names suggest: retryResolver, blockedResolver and
     * timeoutResolver carry the PROBE message for the NAME, SPEED and COMMAND kinds.
     */
    private AbstractResolver pendingResolver;
    private AbstractResolver retryResolver;
    private AbstractResolver blockedResolver;
    private AbstractResolver timeoutResolver;
    private AbstractResolver tooFastResolver;
    private AbstractResolver slowResolver;
    private AbstractResolver blacklistResolver;
    private AbstractResolver unknownResolver;
    private AbstractResolver joinResolver;
    private AbstractResolver emptyResolver;
    private AbstractResolver whitelistResolver;
    private AbstractResolver passResolver;
    private AbstractResolver denyResolver;

    private static int levelValid;
    private static int slowArgCount;
    /**
     * Per-index cache of decrypted texts with 4 slots; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    private static long kickWindow;
    private static int joinAllowedFlag;
    private static int activeFlag;
    private static int stateSeparatorMask;
    private static int joinDeniedFlag;
    private static int commandKindIndex;
    private static int maxNameLength;
    private static int passThroughOn;
    private static int chatTokenMask;
    private static int blockAllowedFlag;
    /**
     * Base64 ciphertexts filled by initStrings; the index given to the decrypting method selects
     * the slot here and in decrypted.
     */
    private static String[] encrypted;
    private static int levelSuspicious;
    private static int authModeAlways;
    private static int reconnectAuthAlways;
    private static int joinBypassFlag;
    private static int denyArgCount;
    private static int protocolCheckOff;
    private static int millisPerSecond;
    private static long stateSeparatorKey;
    private static int nameArgCount;
    private static int minStatus;
    private static int joinArgCount;
    private static int blacklistArgCount;
    private static int speedTimeIndex;
    private static int whitelistArgCount;
    private static int initialDelay;
    private static int passThroughOff;
    private static int nameKindIndex;
    private static int retryDelayValue;
    private static int encryptedCount;
    /**
     * Initialised with the same expression that the static block uses for kickWindow, so the two
     * windows are equal.
     */
    private static long passWindow = Long.reverse(1281274093986906112L);
    private static int secondThreshold;
    private static int blockBypassFlag;
    private static int kickOff;
    private static int commandArgCount;
    private static int tickBlacklistLimit;
    private static long unknownStateKeyB;
    private static int endpointTextIndex;
    private static int authModeLevel;
    private static int maxWaitValue;
    private static int serverArgCount;
    private static int challengeAuthLevel;
    private static int challengeAuthAlways;
    private static int reconnectAuthLevel;
    private static int tickAllowLimit;
    private static int tickWarnLimit;
    private static long unknownStateKeyA;
    private static int speedKindIndex;
    private static int decryptedCount;
    /**
     * Shared resolver built from three nulls and returned every time evaluate has just reported
     * the address to addressFilter.
     */
    private static final AbstractResolver core;
    private static int kickArgCount;
    private static int restartActiveFlag;
    private static int emptyArgCount;
    private static int reconnectDelay;
    private static int passEndpointIndex;
    private static int challengePollInterval;
    private static int challengeCookieOn;
    private static final int maxWaitMillis;
    private static int unknownStateIndex;
    private static double millisPerSecondExact;
    private static int protocolCheckOn;
    private static int chatTokenIndex;
    private static int kickOn;
    private static int passServerIndex;
    private static int speedArgCount;
    private static int stateSeparatorIndex;
    private static int kickKindIndex;
    private static int passArgCount;
    private static int nameTimeIndex;
    private static int pendingArgCount;
    private static int cookieOff;
    private static int decimalPlaces;
    private static int levelInvalid;
    private static long keySeed;
    private static long endpointTextKey;
    private static long chatTokenKey;
    private static int challengeTimeout;
    private static final int retryDelayMillis;
    private static int blockDeniedFlag;
    private static int commandTimeIndex;
    private static long reconnectWindow;
    private static int cookieOn;
    private static int challengeCookieOff;
    private static int tooFastArgCount;
    private static int unknownArgCount;

    // Constants are computed through bit rotations and reversals
    static {
        // Integer.reverse moves bit 31 to bit 0, so MIN_VALUE becomes 1. The next line rotates
        // 2^17 right by 176 mod 32 = 16, giving 2. These are the two AUTH_MODE values compared in
        // resolveHandler.
        authModeAlways = Integer.reverse(Integer.MIN_VALUE);
        authModeLevel = 131072 >>> 176 | 131072 << ~176 + 1;
        // Rotating 2^17 right by 145 mod 32 = 17 gives 1, and 0 stays 0; the flags in this block
        // are compared with != 0 to turn ternaries into booleans.
        cookieOn = (131072 >>> 145 | 131072 << -145) & ~0;
        cookieOff = (0 >>> 181 | 0 << -181) & ~0;
        // Reversing 0x2F800000 gives 500, and 12000 rotated right by 3 gives exactly 1500 because
        // its low three bits are zero; these become the poll interval and timeout passed to
        // BlockingResolver.
        challengePollInterval = Integer.reverse(796917760);
        challengeTimeout = 12000 >>> 35 | 12000 << ~35 + 1;
        protocolCheckOn = 1 >>> 96 | 1 << -96;
        protocolCheckOff = Integer.reverse(0);
        restartActiveFlag = (512 >>> 41 | 512 << -41) & ~0;
        // Rotating 0xEE000002 right by 23 yields 1500, the reconnect delay from which REJOIN
        // subtracts the accumulated delay.
        reconnectDelay = (-301989886 >>> 23 | -301989886 << -23) & ~0;
        reconnectAuthAlways = Integer.reverse(Integer.MIN_VALUE);
        reconnectAuthLevel = Integer.reverse(1073741824);
        passThroughOn = Integer.reverse(Integer.MIN_VALUE);
        passThroughOff = 0 >>> 181 | 0 << ~181 + 1;
        unknownStateIndex = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        unknownStateKeyA = Long.reverse(3366766802634264325L);
        unknownStateKeyB = Long.reverse(-2882303761517117440L);
        stateSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        stateSeparatorMask = Integer.reverse(-1);
        stateSeparatorKey = Long.reverse(-668458463489700091L);
        // 3·2^23 rotated right by 23 gives 3, the lowest session status evaluate acts on.
        // maxNameLength is 24, because shift distances of 32 and -32 are masked to 0.
        minStatus = (25165824 >>> 247 | 25165824 << -247) & ~0;
        maxNameLength = 24 >>> 32 | 24 << -32;
        // The name levels work out to invalid 1, suspicious 2 (1 rotated left by one) and valid 0.
        levelInvalid = Integer.reverse(Integer.MIN_VALUE);
        levelSuspicious = (1 >>> 255 | 1 << -255) & ~0;
        levelValid = (0 >>> 127 | 0 << ~127 + 1) & ~0;
        kickWindow = Long.reverse(1281274093986906112L);
        kickOn = (2097152 >>> 181 | 2097152 << -181) & ~0;
        kickOff = Integer.reverse(0);
        kickArgCount = (65536 >>> 208 | 65536 << ~208 + 1) & ~0;
        kickKindIndex = (0 >>> 14 | 0 << ~14 + 1) & ~0;
        initialDelay = Integer.reverse(0);
        // Reversing 0xC0000000, 0xA0000000 and 0x10000000 gives 3, 5 and 8, the tick limits
        // handleJoin uses for allow, warn and report.
        tickAllowLimit = Integer.reverse(-1073741824);
        tickWarnLimit = Integer.reverse(-1610612736);
        tickBlacklistLimit = Integer.reverse(268435456);
        // 32 rotated right by 4 gives 2 and the mask is -1, so filter reads decrypted slot 2.
        chatTokenIndex = (32 >>> 132 | 32 << -132) & ~0;
        chatTokenMask = -1 >>> 160 | -1 << -160;
        chatTokenKey = Long.reverse(-668458463489700091L);
        joinBypassFlag = 524288 >>> 211 | 524288 << ~211 + 1;
        joinAllowedFlag = Integer.reverse(Integer.MIN_VALUE);
        joinDeniedFlag = Integer.reverse(0);
        blockBypassFlag = 8388608 >>> 247 | 8388608 << -247;
        blockAllowedFlag = 33554432 >>> 121 | 33554432 << ~121 + 1;
        blockDeniedFlag = 0 >>> 184 | 0 << -184;
        pendingArgCount = (0 >>> 237 | 0 << -237) & ~0;
        // secondThreshold and millisPerSecond both reverse to 1000, and the reversed long bits
        // form the double 1000.0. A CHECK_TIME below one second is therefore shown with
        // decimalPlaces = 1.
        secondThreshold = Integer.reverse(398458880);
        millisPerSecondExact = Double.longBitsToDouble(Long.reverse(192770L));
        decimalPlaces = (524288 >>> 147 | 524288 << -147) & ~0;
        millisPerSecond = Integer.reverse(398458880);
        // The PROBE and PASS argument arrays have length 2: index 0 holds the time or server text
        // and index 1 the kind or endpoint. KICK uses length 1, and the messages without
        // placeholders get zero-length arrays.
        nameArgCount = (1048576 >>> 83 | 1048576 << -83) & ~0;
        nameTimeIndex = Integer.reverse(0);
        nameKindIndex = Integer.reverse(Integer.MIN_VALUE);
        speedArgCount = Integer.reverse(1073741824);
        speedTimeIndex = (0 >>> 141 | 0 << -141) & ~0;
        speedKindIndex = 128 >>> 103 | 128 << ~103 + 1;
        commandArgCount = Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << -222;
        commandTimeIndex = Integer.reverse(0);
        commandKindIndex = Integer.reverse(Integer.MIN_VALUE);
        tooFastArgCount = Integer.reverse(0);
        slowArgCount = Integer.reverse(0);
        blacklistArgCount = 0 >>> 25 | 0 << -25;
        unknownArgCount = Integer.reverse(0);
        joinArgCount = Integer.reverse(0);
        emptyArgCount = Integer.reverse(0);
        whitelistArgCount = Integer.reverse(0);
        passArgCount = Integer.reverse(1073741824);
        passServerIndex = 0 >>> 197 | 0 << -197;
        serverArgCount = Integer.reverse(0);
        passEndpointIndex = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 0xC0000000 gives 3, so the endpoint fallback reads decrypted slot 3.
        endpointTextIndex = Integer.reverse(-1073741824);
        endpointTextKey = Long.reverse(-668458463489700091L);
        denyArgCount = Integer.reverse(0);
        // activeFlag, restartActiveFlag and challengeAuthAlways come to 1, and challengeAuthLevel
        // to 2, matching the auth mode numbers used in accept's sibling methods.
        activeFlag = (256 >>> 72 | 256 << ~72 + 1) & ~0;
        reconnectWindow = Long.reverse(1074108511127863296L);
        challengeAuthAlways = (1024 >>> 42 | 1024 << ~42 + 1) & ~0;
        challengeAuthLevel = 128 >>> 6 | 128 << ~6 + 1;
        challengeCookieOn = Integer.reverse(Integer.MIN_VALUE);
        challengeCookieOff = 0 >>> 157 | 0 << ~157 + 1;
        // Both arrays get 4 slots (16 rotated right by 2, and 2^30 right by 28), which covers the
        // string indices 0 to 3 used later.
        decryptedCount = (16 >>> 226 | 16 << -226) & ~0;
        encryptedCount = (1073741824 >>> 92 | 1073741824 << -92) & ~0;
        maxWaitValue = 48000 >>> 35 | 48000 << -35;
        retryDelayValue = (98304000 >>> 176 | 98304000 << ~176 + 1) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after both arrays exist, because it writes into encrypted; decryption later
        // depends on those slots being filled.
        initStrings();
        maxWaitMillis = maxWaitValue;
        retryDelayMillis = retryDelayValue;
        core = new AbstractResolver(null, null, null);
    }

    /**
     * Fills the encrypted slots using static decode helpers. Any failure is rethrown unchecked,
     * which aborts class initialisation.
     */
    private static void initStrings() {
        try {
            keySeed = -6848874363956716172L;
            // XORs the seed with a fixed mask, then the loop below splits it big-endian into eight
            // bytes. Byte i is the i-th byte from the top, because shifting left by 8i and then
            // right by 56 isolates it.
            long seed = keySeed ^ 0xe195c84f0ca00c96L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (49 + 20),
                    (byte) (75 + 8), (byte) (28 + 19), (byte) (8 + 59), (byte) (65 + 1), (byte) (38 + 29), 47,
                    (byte) (36 + 44), (byte) (66 + 9), (byte) (58 + 9), (byte) (21 + 62), (byte) (35 + 18),
                    (byte) (14 + 66), 97, (byte) (31 + 69), (byte) (43 + 57), (byte) (10 + 95), (byte) (55 + 55),
                    (byte) (77 + 26)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (24 + 59)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            // Sets up a decrypting cipher from the derived bytes through a DES key spec and a
            // fixed eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // count is 1, so the loop body runs once, with step 0, and writes slots 0 to 3.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = TextVault.decode("\u0556\u0529\u055d\u051e\u0513\u052c\u055c\u052c\u0541\u0534\u0559\u0553\u0565\u0521\u0526\u052c\u055d\u0529\u0548\u053d\u052b\u053e\u0573\u0561\u052d\u054e\u052e\u0532\u0558\u057b\u0550\u0534",
                                (byte) 101, 68);
                        encrypted[1] = StringTable.decode("\u053a\u051b\u051e\u0516\u054b\u0520\u052f\u054d\u051e\u055b\u0526\u052c",
                                (byte) 101, 67);
                        encrypted[2] = CharMask.decode("\u0595\u0594\u055c\u0565\u059f\u0587\u0595\u057e\u0591\u0561\u059d\u0599\u0560\u05a8\u059b\u05a0\u057d\u05a5\u057c\u0595\u0586\u0577\u0574\u0575",
                                (byte) 101, 69);
                        encrypted[3] = GlyphShift.decode("\u017a\u01bd\u01b8\u01b9\u019f\u01b8\u017e\u01be\u0184\u01a1\u01a4\u0191",
                                (byte) 101, 65);
                        break;
                    case 1:
                        encrypted[0] = CodeBook.decode("\u01bb\u018e\u01c2\u0183\u0178\u0191\u01c1\u0191\u01a6\u0199\u01be\u01b8\u01ca\u0186\u018b\u0191\u01c2\u018e\u01ad\u01a2\u0190\u01a7\u01ca\u01ce\u0190\u018d\u0194\u01b3\u01bb\u01d2\u01d6\u01d5",
                                (byte) 101, 65);
                        encrypted[1] = SymbolMap.decode("\u01c1\u0181\u0195\u01a5\u01c7\u01ba\u01c8\u01b7\u017c\u019f\u01c2\u0191",
                                (byte) 101, 65);
                        encrypted[2] = LetterKey.decode("\u0558\u0557\u051f\u0528\u0562\u054a\u0558\u0541\u0554\u0524\u055f\u0553\u053b\u0562\u0563\u0547\u055c\u0525\u0526\u054a\u053b\u054a\u0537\u0538",
                                (byte) 101, 67);
                        encrypted[3] = TokenCipher.decode("\u0585\u056f\u058d\u057d\u057c\u0572\u05a1\u057e\u058f\u0584\u0562\u05a6\u055c\u0570\u05a9\u0586\u0588\u058b\u0567\u0598\u05a6\u05ad\u0574\u0575",
                                (byte) 101, 70);
                        break;
                    case 2:
                        encrypted[0] = MessageMask.decode("\u0579\u056c\u059d\u056f\u0567\u059e\u057d\u0572\u055d\u0578\u055f\u0569",
                                (byte) 101, 69);
                        break;
                    case 4:
                        encrypted[0] = WordShift.decode("\u0182\u019d\u01b4\u01bc\u01bd\u019b\u017e\u01c1\u01a5\u017d\u01c2\u0191",
                                (byte) 101, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged through the generic helper rather than
            // wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores the collaborators only; no resolver exists until accept runs.
     */
    public AntiBotChecker(BotDetectionTracker tracker, ConnectionTracker connectionTracker, AddressFilter addressFilter, BotCheckConnector connector, ChannelBinder decryptedCache, PlatformSettings settings) {
        this.tracker = tracker;
        this.connectionTracker = connectionTracker;
        this.addressFilter = addressFilter;
        this.connector = connector;
        this.decryptedCache = decryptedCache;
        this.settings = settings;
    }

    @Override
    public void accept(AntiBotServices services) {
        // selectResolver is used for each message so that any resolver from an earlier accept is
        // released before its replacement is stored.
        pendingResolver = selectResolver(pendingResolver, Messages.PENDING.format(new Object[pendingArgCount]));
        // Worked example: a CHECK_TIME of 500 is below 1000, so 500 / 1000.0 = 0.5 goes to
        // Decimals.format with one place. A CHECK_TIME of 2500 takes the integer branch, where
        // 2500 / 1000 = 2 and the remainder is dropped.
        String time = ConfigKey.CHECK_TIME.asInt() < secondThreshold
                ? Decimals.format(ConfigKey.CHECK_TIME.asInt() / millisPerSecondExact, decimalPlaces)
                : Integer.toString(ConfigKey.CHECK_TIME.asInt() / millisPerSecond);

        // The three probe messages share the same time text and differ only in the probe kind
        // placed at index 1.
        Object[] nameArgs = new Object[nameArgCount];
        nameArgs[nameTimeIndex] = time;
        nameArgs[nameKindIndex] = ProbeKind.NAME.displayName();
        retryResolver = selectResolver(this.retryResolver, Messages.PROBE.format(nameArgs));

        Object[] speedArgs = new Object[speedArgCount];
        speedArgs[speedTimeIndex] = time;
        speedArgs[speedKindIndex] = ProbeKind.SPEED.displayName();
        blockedResolver = selectResolver(this.blockedResolver, Messages.PROBE.format(speedArgs));

        Object[] commandArgs = new Object[commandArgCount];
        commandArgs[commandTimeIndex] = time;
        commandArgs[commandKindIndex] = ProbeKind.COMMAND.displayName();
        timeoutResolver = selectResolver(this.timeoutResolver, Messages.PROBE.format(commandArgs));

        tooFastResolver = selectResolver(tooFastResolver, Messages.TOO_FAST.format(new Object[tooFastArgCount]));
        slowResolver = selectResolver(slowResolver, Messages.SLOW.format(new Object[slowArgCount]));
        blacklistResolver = selectResolver(blacklistResolver, Messages.BLACKLISTED.format(new Object[blacklistArgCount]));
        unknownResolver = selectResolver(unknownResolver, Messages.UNKNOWN.format(new Object[unknownArgCount]));
        joinResolver = selectResolver(joinResolver, Messages.JOIN.format(new Object[joinArgCount]));
        emptyResolver = selectResolver(emptyResolver, Messages.EMPTY.format(new Object[emptyArgCount]));
        whitelistResolver = selectResolver(whitelistResolver, Messages.WHITELIST.format(new Object[whitelistArgCount]));

        // When the connector reports no endpoint, the text from decrypted slot 3 is shown in place
        // of the address.
        StringPair address = connector.getEndpoint();
        Object[] passArgs = new Object[passArgCount];
        passArgs[passServerIndex] = ConfigKey.SERVER_NAME.format(new Object[serverArgCount]);
        passArgs[passEndpointIndex] = address == null ? endpointText(endpointTextIndex, endpointTextKey) : address.asText();
        passResolver = selectResolver(passResolver, Messages.PASS.format(passArgs));
        denyResolver = selectResolver(denyResolver, Messages.DENY.format(new Object[denyArgCount]));
    }

    /**
     * Returns ALLOW to let a handshake through at once, or CONTINUE to send it on to the later
     * checks, based on the per-address tick count.
     */
    @Override
    public PhaseKind handleJoin(ClientConnection connection) {
        tracker.recordHandshake();
        PhaseKind JOIN = PhaseKind.ALLOW;
        // Join proxies and bypassed addresses return before any session is obtained or ticked.
        if (ProxySettings.isJoinProxyEnabled() && ProxySettings.isJoinProxy(connection.getRemoteAddress().getAddress())) {
            return JOIN;
        }

        String remoteAddress = connection.getAddressKey();
        if (ConfigKey.isBypassed(connection.getRemoteAddress().getAddress(), remoteAddress)) {
            return JOIN;
        }

        long time = System.currentTimeMillis();
        PlayerSession session = connectionTracker.obtainEntry(remoteAddress);
        // Worked example: ticks 1 to 3 pass unless the tracker is in lockdown and the session is
        // unverified. Tick 4 always continues. During a flood, ticks 5 to 7 record a RATE probe,
        // and 8 or more report the address to addressFilter.
        int tick = session.tick(time);
        if (tick <= tickAllowLimit) {
            if (!tracker.isLockdown() || session.isVerified()) {
                tracker.recordAllowedJoin();
                return JOIN;
            }
        } else if (tick >= tickWarnLimit && tracker.isFlooding(time)) {
            if (tick >= tickBlacklistLimit) {
                addressFilter.touch(remoteAddress);
            } else {
                session.update(ProbeKind.RATE, time);
            }
        }

        return PhaseKind.CONTINUE;
    }

    // Resolved through the bootstrap method by its name and descriptor
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 0x1b and the same mask that initStrings uses, so the key
        // passed in decides the DES key derived below.
        long seed = key ^ 0x1bL ^ 0xe195c84f0ca00c96L;
        // Only the first call for an index decrypts; every later call returns the cached text.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (28 + 41), (byte) (79 + 4),
                        (byte) (32 + 15), 67, (byte) (52 + 14), (byte) (34 + 33), (byte) (7 + 40), (byte) (59 + 21),
                        (byte) (19 + 56), (byte) (25 + 42), (byte) (32 + 51), (byte) (27 + 26), (byte) (52 + 28),
                        (byte) (32 + 65), 100, (byte) (11 + 89), (byte) (77 + 28), (byte) (55 + 55), (byte) (36 + 67)},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (56 + 27)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(MessageMask.decode("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08dc\u08de\u08d1\u08cf\u08e7\u08d8\u08e9\u08c5\u08e2\u08cd\u08b8\u08eb\u08dc",
                        (byte) 76, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8 before being cached.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Blocks a command only when it comes from a configured chat proxy and contains the text from
     * decrypted slot 2. Every other command is allowed, including all commands from non-proxy
     * addresses.
     */
    @Override
    public FilterResult2 filter(ClientConnection connection, int line, String command, int count, ChannelStatus result) {
        tracker.recordFilterCall();
        if (ProxySettings.isChatProxyEnabled() && ProxySettings.isChatProxy(connection.getRemoteAddress().getAddress())
                && command.contains(chatToken(chatTokenIndex & chatTokenMask, chatTokenKey))) {
            return FilterResult2.BLOCK;
        }
        return FilterResult2.ALLOW;
    }

    /**
     * Bypassed addresses get true, since joinBypassFlag is 1. Other joins are allowed while the
     * join counter is at most MAX_JOINS: with a limit of 10, a counter of 10 returns true and 11
     * returns false.
     */
    @Override
    public boolean checkJoin(ClientConnection connection) {
        tracker.recordJoinCheck();
        if (ConfigKey.isBypassed(connection.getRemoteAddress().getAddress(), connection.getAddressKey())) {
            return joinBypassFlag != 0;
        }
        return tracker.joinCounter().get() <= ConfigKey.MAX_JOINS.asInt()
                ? (joinAllowedFlag & 1) != 0 : (joinDeniedFlag & 1) != 0;
    }

    /**
     * Calls l() on any previous resolver before asking settings for a new one. On the first run
     * current is null and that step is skipped.
     */
    private AbstractResolver selectResolver(@Nullable AbstractResolver current, String value) {
        if (current != null) {
            current.l();
        }
        return settings.createResolver(value);
    }

    /**
     * Walks the session's SwitchKind state, usually setting a new state and recursing until a
     * handler is chosen. REJOIN can yield null when no handler is needed.
     */
    private PacketHandler resolveHandler(ClientConnection connection, PlayerSession session, int delay) {
        SwitchKind state = session.getState();
        // The two ways out of the switch behave differently. break challenge skips the
        // BlockingResolver and goes on to the known-name and delay checks after the block. A plain
        // break, used by CHALLENGE and by an active IDENTIFIED session, leaves only the switch and
        // returns the BlockingResolver.
        challenge:
        {
            switch (state) {
                case INITIAL:
                    // A new session is registered as pending for its address and username, then
                    // handled by the code after the block.
                    connectionTracker.addPending(connection.getRemoteAddress().getAddress(), session.getUsername());
                    session.setHandler(SwitchKind.PENDING);
                    break challenge;
                case PENDING:
                    break challenge;
                case IDENTIFIED: {
                    // Without STRICT_WHITELIST, a whitelisted known name gets the whitelist
                    // message and keeps the IDENTIFIED state. With it, the name must also pass the
                    // attack check and passWindow test, and the session then becomes VERIFIED.
                    if (!ConfigKey.STRICT_WHITELIST.asBoolean()) {
                        if (ConfigKey.isWhitelisted(session.getKnownName())) {
                            return whitelistResolver;
                        }
                    } else if ((!ConfigKey.WHITELIST_ON_ATTACK.asBoolean() || tracker.state().isActive()
                            || tracker.wasUnderAttack(System.currentTimeMillis(), passWindow))
                            && ConfigKey.isWhitelisted(session.getKnownName())) {
                        session.setHandler(SwitchKind.VERIFIED);
                        return passResolver;
                    }

                    // While the attack state is active, every identified session that is not
                    // whitelisted is challenged, and auth mode is not consulted.
                    if (tracker.state().isActive()) {
                        session.setHandler(SwitchKind.CHALLENGE);
                        break;
                    }

                    int authOption = ConfigKey.AUTH_MODE.asInt();
                    byte sessionVersion = session.getLevel();
                    // Worked example: AUTH_MODE 1 always takes the else branch, and AUTH_MODE 2
                    // takes it only when the level is non-zero. Any other mode, or mode 2 with
                    // level 0, goes to REJOIN.
                    if (authOption != authModeAlways && (authOption != authModeLevel || sessionVersion == 0)) {
                        session.setHandler(SwitchKind.REJOIN);
                    } else {
                        // The protocol check is chosen only when all of these hold: the level is
                        // not EXEMPT_LEVEL, cookies are enabled, the channel count is under
                        // COOKIE_LIMIT and the protocol is at least MIN_SUPPORTED. Otherwise the
                        // session is verified outright.
                        session.setHandler((sessionVersion != PlayerSession.EXEMPT_LEVEL
                                && ConfigKey.COOKIES_ENABLED.asBoolean()
                                && decryptedCache.channelCount() < ConfigKey.COOKIE_LIMIT.asInt()
                                && connection.getProtocol().isAtLeast(PacketContext.MIN_SUPPORTED) ? cookieOn : cookieOff) != 0
                                ? SwitchKind.PROTOCOL_CHECK
                                : SwitchKind.VERIFIED);
                    }
                    // Every branch above has already set REJOIN, PROTOCOL_CHECK or VERIFIED, so
                    // this recursion cannot return to IDENTIFIED.
                    return resolveHandler(connection, session, delay);
                }
                case CHALLENGE:
                    break;
                case VERIFIED:
                    return passResolver;
                case PROTOCOL_CHECK:
                    // Clients within MIN_SUPPORTED..MAX_SUPPORTED get the pass-through handler.
                    // With PASS_ON_ATTACK during an attack, the state becomes VERIFIED first, so
                    // the next resolution returns passResolver. Clients outside the range skip the
                    // check and are verified.
                    if ((connection.getProtocol().isAtLeast(PacketContext.MIN_SUPPORTED)
                            && connection.getProtocol().isAtMost(PacketContext.MAX_SUPPORTED) ? protocolCheckOn : protocolCheckOff) != 0) {
                        if (ConfigKey.PASS_ON_ATTACK.asBoolean() && tracker.isUnderAttack(System.currentTimeMillis())) {
                            session.setHandler(SwitchKind.VERIFIED);
                        }
                        return passThrough;
                    }
                    session.setHandler(SwitchKind.VERIFIED);
                    return passResolver;
                // RESTART and RESUME set REJOIN, mark the session active and cache the username,
                // then fall through so the REJOIN checks run at once.
                case RESTART:
                case RESUME:
                    session.setHandler(SwitchKind.REJOIN);
                    session.setActive(restartActiveFlag != 0);
                    session.getNameCache().add(session.getUsername());
                case REJOIN:
                    if (!session.isVerified()) {
                        String username = session.getUsername();
                        // The check reads tracker state when it runs, not when it is built. It
                        // denies the session and puts it back to PENDING only if an attack state
                        // is active and started no more than reconnectWindow ago; otherwise it
                        // returns null.
                        ResultSupplier resolver = () -> {
                            PlayerRef playerRef = tracker.state();
                            session.setActive(activeFlag != 0);
                            session.getNameCache().add(username);
                            if (playerRef.isActive() && System.currentTimeMillis() - tracker.lastStartTime() <= reconnectWindow) {
                                if (session.getKnownName() == null) {
                                    connectionTracker.addPending(connection.getRemoteAddress().getAddress(), session.getUsername());
                                }
                                session.setHandler(SwitchKind.PENDING);
                                return denyResolver;
                            }
                            return null;
                        };

                        // Worked example: coming from evaluate the delay is 0, so 1500 - 0 = 1500
                        // ms remain and the check is deferred. After a 2000 ms challenge delay,
                        // 1500 - 2000 is negative and the check runs at once.
                        int remaining = reconnectDelay - delay;
                        if (remaining > 0) {
                            return new DelayedSupplier(resolver::call, remaining);
                        }
                        return (PacketHandler) resolver.call();
                    }
                    // A verified session whose username is not yet in the name cache gets the
                    // pass-through handler in three cases: AUTH_MODE 1, an active attack state, or
                    // mode 2 with a non-zero level. Otherwise null is returned.
                    if (ConfigKey.COOKIES_ENABLED.asBoolean()
                            && connection.getProtocol().isAtLeast(PacketContext.MIN_SUPPORTED)
                            && !session.getNameCache().contains(session.getUsername())) {
                        int authOption = ConfigKey.AUTH_MODE.asInt();
                        if ((authOption != reconnectAuthAlways && !tracker.state().isActive()
                                && (authOption != reconnectAuthLevel || session.getLevel() == 0) ? passThroughOff
                                : passThroughOn) != 0) {
                            return passThrough;
                        }
                    }
                    return null;
                default:
                    // The message joins decrypted slot 0, the remote address, decrypted slot 1 and
                    // the state. The two key halves are XORed to form the key for slot 0.
                    throw new IllegalStateException(unknownStatePrefix(unknownStateIndex, unknownStateKeyA ^ unknownStateKeyB)
                            + connection.getRemoteAddress()
                            + unknownStateSeparator(stateSeparatorIndex & stateSeparatorMask, stateSeparatorKey)
                            + state);
            }
            // The challenge gets the empty message along with 500 and 1500. On success the session
            // is verified. On failure the auth choice is repeated, but here an active attack state
            // also selects the cookie branch.
            return new BlockingResolver(emptyResolver, result -> {
                if (result) {
                    session.setHandler(SwitchKind.VERIFIED);
                } else {
                    int authOption = ConfigKey.AUTH_MODE.asInt();
                    byte sessionVersion = session.getLevel();
                    if (authOption != challengeAuthAlways && !tracker.state().isActive()
                            && (authOption != challengeAuthLevel || sessionVersion == 0)) {
                        session.setHandler(SwitchKind.REJOIN);
                    } else {
                        session.setHandler((sessionVersion != PlayerSession.EXEMPT_LEVEL
                                && ConfigKey.COOKIES_ENABLED.asBoolean()
                                && decryptedCache.channelCount() < ConfigKey.COOKIE_LIMIT.asInt()
                                && connection.getProtocol().isAtLeast(PacketContext.MIN_SUPPORTED) ? challengeCookieOn : challengeCookieOff) != 0
                                ? SwitchKind.PROTOCOL_CHECK
                                : SwitchKind.VERIFIED);
                    }
                }
            }, challengePollInterval, challengeTimeout);
        }
        // Reached only through break challenge: a session that already has a known name becomes
        // IDENTIFIED and is resolved again.
        if (session.getKnownName() != null) {
            session.setHandler(SwitchKind.IDENTIFIED);
            return resolveHandler(connection, session, delay);
        }
        // Only the first pass (delay 0) can be deferred, and only outside an attack with the
        // pending count at most MAX_PENDING. The retry passes delay + challengeDelay, which is
        // non-zero, so deferral happens at most once, and the sum later shortens the REJOIN wait.
        if (delay == 0 && !tracker.isUnderAttack(System.currentTimeMillis())
                && connectionTracker.pendingCount() <= ConfigKey.MAX_PENDING.asInt()) {
            int challengeDelay = ConfigKey.CHALLENGE_DELAY.asInt();
            if (challengeDelay > 0) {
                return new DelayedSupplier(() -> resolveHandler(connection, session, delay + challengeDelay), challengeDelay);
            }
        }
        // Otherwise the empty message resolver is returned, and the state stays as set in the
        // switch.
        return emptyResolver;
    }

    // Bootstrap method resolved by name for the string call sites
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class from a name built from bytes and a descriptor from
        // TokenCipher.unwrap, adapts it to the requested type and wraps it in a MutableCallSite.
        // The name argument appears only in the error text.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TokenCipher.unwrap("\u00c7\u00e9\u00eb\u00cb\u00ef\u010e\u0106\u011c\u0108\u00d7\u0115\u010b\u0119\u0113\u00dc\u0101\u0123\u0122\u011a\u0120\u011a\u00ef",
                            (byte) 16, 66), AntiBotChecker.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(PhraseKey.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07b9\u07bb\u07ae\u07ac\u07c4\u07b5\u07c6\u07a2\u07bf\u07aa\u0795\u07c8\u07b9\u043f",
                    (byte) 16, 68) + name + SignMask.decode("\u00d9", (byte) 16, 66) + type.toString(), exception);
        }
    }

    /**
     * Runs the login checks in order, each able to return early: bypass, rate on attach, empty
     * name, command status, name pattern, interval, expiry, attempts, readiness and whitelist,
     * then the state machine. The bypass check returns null.
     */
    @Override
    @Nullable
    public PacketHandler evaluate(ClientConnection connection, String command) {
        tracker.recordLogin();
        InetAddress address = connection.getRemoteAddress().getAddress();
        String remoteAddress = connection.getAddressKey();
        if (ConfigKey.isBypassed(address, remoteAddress)) {
            return null;
        }

        long time = System.currentTimeMillis();
        PlayerSession session = connectionTracker.obtainEntry(remoteAddress);
        // When attach returns false, the violation level decides the outcome. Levels 1 to 3 get
        // the too-fast message, and level 4 records a SPEED probe and gets the speed probe
        // message. Any other level, 0 included, reports the address and returns core.
        if (!connection.attach(session)) {
            switch (session.getViolationLevel(time)) {
                case 1:
                case 2:
                case 3:
                    return tooFastResolver;
                case 4:
                    session.update(ProbeKind.SPEED, time);
                    return blockedResolver;
                default:
                    addressFilter.touch(remoteAddress);
                    return core;
            }
        }

        // An empty name records a NAME probe. During an attack the address is reported; otherwise
        // the name probe message is returned.
        if (command.isEmpty()) {
            session.update(ProbeKind.NAME, time);
            if (tracker.isUnderAttack(time)) {
                addressFilter.touch(remoteAddress);
                return core;
            }

            return retryResolver;
        }

        // Status is checked only when update returns true and an attack is running. Statuses below
        // 3 fall through to the name check, and 5 or more report the address.
        if (session.update(command, time) && tracker.isUnderAttack(time)) {
            int status = session.getStatus();
            if (status >= minStatus) {
                switch (status) {
                    case 3:
                        return slowResolver;
                    case 4:
                        session.update(ProbeKind.COMMAND, time);
                        return timeoutResolver;
                    default:
                        addressFilter.touch(remoteAddress);
                        return core;
                }
            }
        }

        // Code -1 runs the pattern check. A name shorter than 24 that matches namePattern and also
        // suspiciousNamePattern gets level 2 and a NAME probe. A plain match gets level 0 and
        // continues, and a non-match gets level 1. Codes 1 and 2 return the pending and name probe
        // messages directly.
        switch (session.getNameCheck()) {
            case -1: {
                // The attack state is read once, so both failing branches act on the same value.
                boolean watch = tracker.isUnderAttack(time);
                if (command.length() < maxNameLength && ConfigKey.namePattern().matcher(command).matches()) {
                    if (ConfigKey.suspiciousNamePattern().matcher(command).matches()) {
                        session.setLevel((byte) levelSuspicious);
                        session.update(ProbeKind.NAME, time);
                        if (watch) {
                            addressFilter.touch(remoteAddress);
                            return core;
                        }
                        return retryResolver;
                    }
                    session.setLevel((byte) levelValid);
                    break;
                }
                session.setLevel((byte) levelInvalid);
                if (watch) {
                    addressFilter.touch(remoteAddress);
                    return core;
                }
                return pendingResolver;
            }
            case 1:
                return pendingResolver;
            case 2:
                return retryResolver;
            default:
                break;
        }

        // The new time is stored before comparing, so the next call measures from this attempt
        // even when this one is rejected. Worked example: with MIN_INTERVAL 500, attempts at 1000
        // and 1400 differ by 400, which is at most 500, so the violation level decides.
        long last = session.getLastAttempt();
        session.setLastAttempt(time);
        if (time - last <= ConfigKey.MIN_INTERVAL.asInt()) {
            // Levels 1 to 3 get the too-fast message and levels 4 and 5 the slow message. Any
            // other level records a SPEED probe, then is reported during an attack or otherwise
            // gets the speed probe message.
            switch (session.getViolationLevel(time)) {
                case 1:
                case 2:
                case 3:
                    return tooFastResolver;
                case 4:
                case 5:
                    return slowResolver;
                default:
                    session.update(ProbeKind.SPEED, time);
                    if (tracker.isUnderAttack(time)) {
                        addressFilter.touch(remoteAddress);
                        return core;
                    }
                    return blockedResolver;
            }
        }

        // An expired session is kicked, with the last probe's display name as the reason, only
        // while an attack state is active or an attack happened within kickWindow; otherwise the
        // checks go on.
        if (session.isExpired(time)) {
            ProbeKind probeKind = session.getLastProbe();
            if ((!tracker.state().isActive() && !tracker.wasUnderAttack(time, kickWindow) ? kickOff : kickOn) != 0) {
                Object[] kickArgs = new Object[kickArgCount];
                kickArgs[kickKindIndex] = probeKind.displayName();
                String reason = Messages.KICK.format(kickArgs);
                return settings.createKick(connection.getChannel(), connection.getProtocol(), reason);
            }
        }

        // A session at or above MAX_ATTEMPTS gets the blacklist message; for example, 3 attempts
        // against a limit of 3 is stopped here.
        if (session.getAttempts() >= ConfigKey.MAX_ATTEMPTS.asInt()) {
            return blacklistResolver;
        }

        // Unless already IDENTIFIED, a session waits while the connector is not ready. The channel
        // binder must also be bound before anything reaches the state machine.
        if (!connector.isReady() && session.getState() != SwitchKind.IDENTIFIED) {
            return unknownResolver;
        }

        if (!decryptedCache.isBound()) {
            return joinResolver;
        }

        if (!ConfigKey.STRICT_WHITELIST.asBoolean()) {
            String username = session.getKnownName();
            if (username != null && ConfigKey.isWhitelisted(username)) {
                return whitelistResolver;
            }
        }

        // initialDelay is 0, so the state machine is free to apply both the challenge delay and
        // the reconnect delay from the start.
        return resolveHandler(connection, session, initialDelay);
    }

    /**
     * Mirrors checkJoin using the block counter and MAX_BLOCKS. Bypassed addresses return true;
     * other addresses return true while the counter is at most the limit.
     */
    @Override
    public boolean isBlockedPlayer(ClientConnection connection) {
        tracker.recordBlockCheck();
        if (ConfigKey.isBypassed(connection.getRemoteAddress().getAddress(), connection.getAddressKey())) {
            return blockBypassFlag != 0;
        }
        return tracker.blockCounter().get() <= ConfigKey.MAX_BLOCKS.asInt()
                ? (blockAllowedFlag & 1) != 0
                : (blockDeniedFlag & 1) != 0;
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is unchecked and erased.
     * The RuntimeException return type only lets callers write throw, and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the decrypted text for index through a call site linked on first use and stored in
     * cell 0. Later calls reuse that site, and a linkage failure is stored and rethrown on every
     * call.
     */
    private static String endpointText(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // site invokes the bootstrap with this lookup, a one-character name and the (int,
                // long)String type. It then checks that the target has exactly that type, so the
                // invokeExact below matches.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument types int and long and the return type String to
            // match the site type exactly, which is why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in cell 1 and shared by all four string sites. A reflective
     * lookup error is turned into a LinkageError first so that it can be stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotChecker.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap's (Lookup, String, MethodType)Object signature; findStatic fails if
     * the method does not have it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string site must have: it takes the index and key and returns the text.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as endpointText, using cell 2, for the text that filter looks for in commands.
     */
    private static String chatToken(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3; supplies the leading part of the unknown-state message.
     */
    private static String unknownStatePrefix(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and a different one-character site name from the others; supplies the text
     * between the address and the state.
     */
    private static String unknownStateSeparator(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call sites, each cell holding the linked value or the linkage error
    private static final class CallSiteCell {
        /**
         * Five slots: 0, 2, 3 and 4 hold the string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        /**
         * keep always stores one of value and error, and get rethrows a stored error, so a failed
         * link fails every later use in the same way.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored for a slot. A thread that loses the race
         * reads back the winner's cell, so all callers share one linked result.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals arguments[2], the requested type. Errors
         * pass through unchanged, and any other failure is wrapped in BootstrapMethodError.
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
         * Checks that the bootstrap takes at least two parameters with Lookup first, invokes it,
         * and passes the result through an identity handle for the class at arguments[2].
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
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * access problems become IllegalAccessError, a missing method or field becomes
         * NoSuchMethodError or NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The original cause, or the exception itself, is attached.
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
         * The same unchecked rethrow as sneakyThrow, used by the string sites so that errors from
         * the target surface unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

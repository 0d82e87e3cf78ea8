/*
 * Holds the anti-bot connection settings as static state and answers per-address and per-channel
 * questions from it. apply() reads flags, a lookup value and two host lists from ConnectionSink,
 * then builds, reloads or shuts down two HostRuleManager instances that isBlockedAddress and
 * isAllowedByHost consult. allowRequest throttles calls per channel byte using parallel counter,
 * limit and timestamp arrays set up in the static initializer. Log texts come from a table of
 * Base64 DES ciphertexts, decrypted on first use through method-handle call sites that the nested
 * CallSiteLinkage caches. The static initializer must complete before any method runs, and the
 * query methods reflect configuration only after apply has been called.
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every field is static, so one configuration is shared per loaded class; apply() overwrites it
 * and the query methods read it without any locking.
 */
public class ProxySettings {
    private static int allowedFlag;
    private static int counterFourthIndex;
    /**
     * Per-channel thresholds for allowRequest, indexed by a channel byte; only the four slots set
     * in the static initializer are given values.
     */
    private static final int[] limits;
    private static int timestampFourthIndex;
    /**
     * Set only by apply(); it keeps its default of false until apply has run once.
     */
    private static boolean enabled;
    private static int secondaryMissFlag;
    private static int primaryMatchFlag;
    private static int counterFirstIndex;
    private static int limitFirstIndex;
    private static int primaryListArgCount;
    private static int fallbackFlag;
    private static int secondaryEmptyArgCount;
    private static int primaryMissFlag;
    private static int secondaryListArgCount;
    /**
     * Per-channel call counters for allowRequest; AtomicInteger lets concurrent callers increment
     * without losing counts.
     */
    private static final AtomicInteger[] counters;
    private static int limitThirdIndex;
    private static int primaryDetailArgCount;
    /**
     * Holds the lookup value from the last apply(), or defaultLookup when the configured value was
     * negative.
     */
    private static int lookupResult;
    private static int disabledFlag;
    private static int secondaryEmptyIndex;
    private static int limitSecondValue;
    private static int limitSecondIndex;
    private static int timestampThirdIndex;
    private static long secondaryEmptyKey;
    private static long requiredKey;
    private static int thirdChannelValue;
    private static boolean extraCheckEnabled;
    private static int counterCount;
    private static int missingPrefixMask;
    /**
     * The four public channel bytes are the indexes callers pass to allowRequest, so each must
     * fall inside the counters, limits and timestamps arrays.
     */
    public static final byte secondChannel;
    private static int missingSuffixIndex;
    private static int primaryDetailMask;
    /**
     * Null whenever the secondary list is disabled or empty; isAllowedByHost treats null as "no
     * match".
     */
    private static HostRuleManager secondaryRules;
    private static long missingPrefixKey;
    private static int primaryEmptyMask;
    private static int firstChannelValue;
    private static int limitFourthIndex;
    private static int counterThirdIndex;
    private static int timestampCount;
    private static int timestampFirstIndex;
    public static final byte thirdChannel;
    private static int primaryDetailIndex;
    /**
     * Fallback used by apply() when the configured lookup is below zero.
     */
    private static int defaultLookup = Integer.reverse(1024);
    private static long desSeed;
    private static int counterSecondIndex;
    private static int fourthChannelValue;
    private static int secondaryMatchFlag;
    private static int timestampSecondIndex;
    private static int primaryEmptyIndex;
    private static int secondChannelValue;
    private static int requiredIndex = Integer.reverse(0);
    public static final byte firstChannel;
    private static int encryptedCount;
    private static int requiredMask = Integer.reverse(-1);
    private static int limitFirstValue;
    private static int missingArgCount;
    public static final byte fourthChannel;
    private static int requiredArgCount;
    private static long primaryEmptyKey;
    private static int primaryEmptyArgCount;
    private static long primaryDetailKey;
    private static long missingSuffixKeyMask;
    private static int limitFourthValue;
    private static int decryptedCount;
    private static boolean secondaryListEnabled;
    private static int missingPrefixIndex;
    /**
     * Per-channel time in milliseconds of the last counter reset; a zero start means the first
     * check only needs the current time to be at least cooldownMillis.
     */
    private static final long[] timestamps;
    /**
     * Length of the quiet period, in milliseconds, that allowRequest imposes after a channel
     * passes its limit.
     */
    private static long cooldownMillis;
    private static int resetValue;
    /**
     * Cache of plaintexts, indexed the same way as encryptedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static boolean primaryListEnabled;
    /**
     * Null whenever the primary list is disabled or empty, which isBlockedAddress reads as "every
     * non-whitelisted address matches".
     */
    private static HostRuleManager primaryRules;
    private static int limitThirdValue;
    private static long missingSuffixKey;
    /**
     * Base64 ciphertexts written by initStrings and read by a() at the same index.
     */
    private static String[] encryptedStrings;
    private static int limitCount;

    static {
        // Each constant comes from Integer.reverse, Long.reverse or a rotate expression; x >>> n |
        // x << -n is a right rotation by n mod 32 (mod 64 for long), so every value is fixed when
        // the class loads.
        requiredKey = Long.reverse(-899641749027876133L);
        requiredArgCount = Integer.reverse(0);
        missingPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        missingPrefixMask = (-1 >>> 161 | -1 << -161) & ~0;
        missingPrefixKey = Long.reverse(-899641749027876133L);
        missingSuffixIndex = (512 >>> 232 | 512 << -232) & ~0;
        missingSuffixKey = Long.reverse(-7240710024365534501L);
        missingSuffixKeyMask = Long.reverse(7493989779944505344L);
        missingArgCount = 0 >>> 222 | 0 << -222;
        disabledFlag = Integer.reverse(0);
        primaryListArgCount = 0 >>> 136 | 0 << -136;
        primaryEmptyIndex = (805306368 >>> 188 | 805306368 << ~188 + 1) & ~0;
        primaryEmptyMask = (-1 >>> 6 | -1 << -6) & ~0;
        primaryEmptyKey = Long.reverse(-899641749027876133L);
        primaryEmptyArgCount = Integer.reverse(0);
        primaryDetailIndex = Integer.reverse(536870912);
        primaryDetailMask = (-1 >>> 178 | -1 << ~178 + 1) & ~0;
        primaryDetailKey = Long.reverse(-899641749027876133L);
        primaryDetailArgCount = Integer.reverse(0);
        secondaryListArgCount = Integer.reverse(0);
        secondaryEmptyIndex = 2560 >>> 73 | 2560 << -73;
        secondaryEmptyKey = Long.reverse(-899641749027876133L);
        secondaryEmptyArgCount = Integer.reverse(0);
        primaryMatchFlag = (128 >>> 167 | 128 << ~167 + 1) & ~0;
        primaryMissFlag = Integer.reverse(0);
        secondaryMatchFlag = (536870912 >>> 189 | 536870912 << -189) & ~0;
        secondaryMissFlag = 0 >>> 96 | 0 << -96;
        cooldownMillis = Long.reverse(684547143360315392L);
        resetValue = (0 >>> 248 | 0 << -248) & ~0;
        allowedFlag = (65536 >>> 112 | 65536 << ~112 + 1) & ~0;
        fallbackFlag = 0 >>> 222 | 0 << -222;
        decryptedCount = Integer.reverse(1610612736);
        encryptedCount = (6144 >>> 10 | 6144 << -10) & ~0;
        thirdChannelValue = (4096 >>> 203 | 4096 << -203) & ~0;
        secondChannelValue = 1073741824 >>> 62 | 1073741824 << -62;
        firstChannelValue = Integer.reverse(0);
        fourthChannelValue = Integer.reverse(-1073741824);
        counterCount = Integer.reverse(536870912);
        counterFirstIndex = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        counterSecondIndex = Integer.reverse(Integer.MIN_VALUE);
        counterThirdIndex = (128 >>> 70 | 128 << -70) & ~0;
        counterFourthIndex = Integer.reverse(-1073741824);
        limitCount = 524288 >>> 49 | 524288 << -49;
        limitFirstIndex = (0 >>> 34 | 0 << -34) & ~0;
        limitFirstValue = Integer.reverse(536870912);
        limitSecondIndex = Integer.reverse(Integer.MIN_VALUE);
        limitSecondValue = Integer.reverse(1073741824);
        limitThirdIndex = 1048576 >>> 51 | 1048576 << -51;
        limitThirdValue = Integer.reverse(1073741824);
        limitFourthIndex = (201326592 >>> 58 | 201326592 << -58) & ~0;
        limitFourthValue = Integer.reverse(Integer.MIN_VALUE);
        timestampCount = Integer.reverse(536870912);
        timestampFirstIndex = Integer.reverse(0);
        timestampSecondIndex = Integer.reverse(Integer.MIN_VALUE);
        timestampThirdIndex = (2 >>> 64 | 2 << -64) & ~0;
        timestampFourthIndex = 100663296 >>> 153 | 100663296 << ~153 + 1;
        // Both tables must exist before initStrings runs; it writes slots 0 through 5, so
        // encryptedCount must be at least six or class initialization fails.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Any exception thrown here escapes the static initializer, so the class fails to load
        // instead of running with an empty table.
        initStrings();
        // The byte cast keeps only the low eight bits; a value above 127 would turn negative and
        // could not be used as an array index in allowRequest.
        thirdChannel = (byte) thirdChannelValue;
        secondChannel = (byte) secondChannelValue;
        firstChannel = (byte) firstChannelValue;
        fourthChannel = (byte) fourthChannelValue;
        // Only the four listed indexes get a counter; any other slot stays null, and allowRequest
        // with that channel would dereference null.
        AtomicInteger[] counterArray = new AtomicInteger[counterCount];
        counterArray[counterFirstIndex] = new AtomicInteger();
        counterArray[counterSecondIndex] = new AtomicInteger();
        counterArray[counterThirdIndex] = new AtomicInteger();
        counterArray[counterFourthIndex] = new AtomicInteger();
        counters = counterArray;
        // Pairs each channel index with its threshold; the array length limitCount must exceed the
        // largest of the four indexes.
        int[] limitArray = new int[limitCount];
        limitArray[limitFirstIndex] = limitFirstValue;
        limitArray[limitSecondIndex] = limitSecondValue;
        limitArray[limitThirdIndex] = limitThirdValue;
        limitArray[limitFourthIndex] = limitFourthValue;
        limits = limitArray;
        // Zero timestamps mean no channel starts inside a cooldown.
        long[] timestampArray = new long[timestampCount];
        timestampArray[timestampFirstIndex] = 0L;
        timestampArray[timestampSecondIndex] = 0L;
        timestampArray[timestampThirdIndex] = 0L;
        timestampArray[timestampFourthIndex] = 0L;
        timestamps = timestampArray;
    }

    /**
     * Pulls every setting from ConnectionSink again and rebuilds the rule managers; east is handed
     * to new HostRuleManagers and supplies the mode, while send together with that mode decides
     * whether a missing class gets logged.
     */
    public static void apply(AntiBotServices east, boolean send) {
        enabled = ConnectionSink.ENABLED.getBoolean();
        lookupResult = ConnectionSink.LOOKUP.getInt();

        // Only a negative value is replaced; zero and positive values are kept as configured.
        if (lookupResult < 0) lookupResult = defaultLookup;

        // The decrypted text is used as a class name, both for the availability check and inside
        // the warning message.
        String requiredName = resolve0(requiredIndex & requiredMask, requiredKey);
        primaryListEnabled = ConnectionSink.PRIMARY_LIST_ENABLED.getBoolean();
        extraCheckEnabled = ConnectionSink.EXTRA_CHECK_ENABLED.getBoolean();
        // The primary list stays on only when the named class can be found; an empty String array
        // of requiredArgCount length goes along with the name.
        if (primaryListEnabled &&
                !ArgumentMatcher.isClassAvailable(
                        requiredName,
                        new String[requiredArgCount])) {
            // The warning is skipped only when the mode is QUIET and send is true; for example,
            // QUIET with send false still logs.
            if (east.getSettings().getMode() !=
                    BotCheckSettings.QUIET || !send) {
                // The message is built as decrypted prefix, then the class name, then a decrypted
                // suffix; each part goes through its own resolve call site.
                Logger2.log(
                        resolve1(
                                missingPrefixIndex &
                                missingPrefixMask,
                        missingPrefixKey) + requiredName
                        + resolve2(
                                missingSuffixIndex,
                                missingSuffixKey ^
                                missingSuffixKeyMask),
                        new Object[missingArgCount]);
            }
            // After a failed class check the list flag takes the value of disabledFlag and no
            // longer the configured one, which decides whether the branch below runs.
            primaryListEnabled = disabledFlag != 0;
        }
        // Null entries are dropped before the emptiness test, so a list holding only nulls counts
        // as empty.
        if (primaryListEnabled) {
            List<String> entries = ConnectionSink.PRIMARY_LIST
                    .getList(new Object[primaryListArgCount]).stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // An empty list logs two lines and drops the manager; isBlockedAddress then treats
            // every non-whitelisted address as matched.
            if (entries.isEmpty()) {
                Logger2.log(
                        resolve3(
                                primaryEmptyIndex &
                                primaryEmptyMask,
                        primaryEmptyKey),
                        new Object[primaryEmptyArgCount]);
                Logger2.log(
                        resolve4(
                                primaryDetailIndex &
                                primaryDetailMask,
                        primaryDetailKey),
                        new Object[primaryDetailArgCount]);
                // shutdown runs before the reference is cleared so the old manager is not just
                // abandoned.
                if (primaryRules != null)
                    primaryRules.shutdown();
                primaryRules = null;
            } else {
                // An existing manager is kept across reloads and handed the new entries; a fresh
                // one is built only the first time or after a shutdown.
                if (primaryRules == null)
                    primaryRules =
                            new HostRuleManager(east);
                primaryRules.load(entries);
            }
        } else {
            // A disabled list releases its manager the same way an empty one does.
            if (primaryRules != null)
                primaryRules.shutdown();
            primaryRules = null;
        }
        // The secondary list follows the same pattern but has no class-availability check and logs
        // a single line when empty.
        secondaryListEnabled = ConnectionSink.SECONDARY_LIST_ENABLED.getBoolean();
        if (secondaryListEnabled) {
            List<String> entries = ConnectionSink.SECONDARY_LIST
                    .getList(new Object[secondaryListArgCount]).stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // With no entries the manager is released, so isAllowedByHost returns the miss result
            // for every address.
            if (entries.isEmpty()) {
                Logger2.log(
                        resolve5(
                                secondaryEmptyIndex,
                        secondaryEmptyKey),
                        new Object[secondaryEmptyArgCount]);
                if (secondaryRules != null)
                    secondaryRules.shutdown();
                secondaryRules = null;
            } else {
                // As with the primary list, the manager survives reloads and only its entries are
                // replaced through load.
                if (secondaryRules == null)
                    secondaryRules =
                            new HostRuleManager(east);
                secondaryRules.load(entries);
            }
        } else {
            if (secondaryRules != null)
                secondaryRules.shutdown();
            secondaryRules = null;
        }
    }

    /**
     * The whitelist is tested first; a whitelisted address never reaches primaryRules and always
     * yields the low bit of primaryMissFlag.
     */
    public static boolean isBlockedAddress(
            InetAddress inetAddress
    ) {
        // && binds tighter than ?:, so the whole whitelist-and-rules test picks the flag; for a
        // non-whitelisted address with primaryRules null the result is (primaryMatchFlag & 1) != 0
        // whatever the address is.
        return !ConnectionSink.isWhitelisted(inetAddress,
                inetAddress.getHostAddress()) &&
                (primaryRules == null ||
                        primaryRules.matches(
                                inetAddress)) ?
                (primaryMatchFlag &
                        1 &
                        0xFF) != 0 :
                (primaryMissFlag & 1 & 0xFF) != 0;
    }

    // Resolved by name through the bootstrap method c.
    private static String a(
            int index,
            long seed
    ) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Mixing the caller's seed with two constants yields the 64-bit value whose bytes become
        // the DES key, so each resolve site's key argument selects the key.
        long seedXorKey = (seed ^ 0x16L) ^ 0x81b3bbdbfdd7d46eL;
        // Each slot is decrypted at most once per successful call; later calls return the cached
        // text without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The transformation and key-factory names are built from byte arrays at run time;
                // a provider lacking them ends in the RuntimeException below.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (13 + 56),
                        (byte) (25 + 58), (byte) (9 + 38), (byte) (27 + 40), (byte) (31 + 35), (byte) (49 + 18),
                        (byte) (20 + 27), (byte) (62 + 18), (byte) (28 + 47), 67, 83, (byte) (44 + 9), (byte) (40 + 40),
                        (byte) (72 + 25), (byte) (6 + 94), (byte) (79 + 21), (byte) (51 + 54), (byte) (43 + 67),
                        (byte) (70 + 33)}, StandardCharsets.UTF_8));
                secretKeyFactory =
                        SecretKeyFactory.getInstance(
                                new String(new byte[]{
                                        68, (byte) (19 + 50), 83
                                }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any lookup failure is wrapped in an unchecked exception, so callers only see
                // checked exceptions from init and doFinal.
                throw new RuntimeException(
                        TextCodec.decode(
                                "\u04ff\u050c\u050b\u04ce\u050e\u050a\u0505\u050e\u0519\u0508\u04d5\u0508\u0516\u051d\u0513\u050d\u051b\u0521\u04dd\u0878\u0859\u085a\u0863\u0872\u0870\u0874\u0859\u087f\u0861",
                                (byte) 77,
                                68
                        ));
            }
            // Key bytes are taken big-endian: keyBytes[i] is byte i counted from the top. For
            // 0x0102030405060708, i = 1 shifts left by 8 to 0x0203040506070800, and >>> 56 gives
            // 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedXorKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seedXorKey << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the derived key alone determines the plaintext for a
            // given ciphertext.
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory
                            .generateSecret(
                                    new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // shows up as BadPaddingException from doFinal.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(
                            encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns what the last apply() stored; before apply runs it is zero.
     */
    public static int getLookup() {
        return lookupResult;
    }

    public static boolean isSecondaryListEnabled() {
        return secondaryListEnabled;
    }

    /**
     * When Logger2 is disabled or the channel is inside its cooldown, the result comes from
     * fallbackFlag; otherwise it comes from allowedFlag, including on the call that starts a
     * cooldown.
     */
    public static boolean allowRequest(byte channel) {
        if (Logger2.isEnabled()) {
            long now = System.currentTimeMillis();
            // Cooldown test: the time since the channel's last reset must reach cooldownMillis; a
            // zero timestamp passes as soon as the clock is at least cooldownMillis.
            if (now -
                    timestamps[channel] >=
                    cooldownMillis) {
                // getAndIncrement returns the count before adding one. With a limit of 2, calls
                // see 0 and 1 and pass; the third sees 2, which is at least 2, so it stamps the
                // time and resets the counter.
                long totalEntered =
                        counters[channel].getAndIncrement();
                if (totalEntered >=
                        limits[channel]) {
                    // Setting the timestamp to now is what makes the following calls fall through
                    // to fallbackFlag until cooldownMillis has passed.
                    timestamps[channel] = now;
                    // The counter goes back to resetValue, so counting restarts from that value
                    // once the cooldown ends.
                    counters[channel].set(
                            resetValue);
                }
                return allowedFlag != 0;
            }
        }
        return fallbackFlag != 0;
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle.
    private static Object c(
            MethodHandles.Lookup lookup,
            String name,
            MethodType methodType) {
        // The call site targets the static method named a, found with a descriptor decoded at run
        // time, and asType adapts it to the requested (int, long) to String type.
        try {
            return new MutableCallSite(lookup.findStatic(
                    ProxySettings.class,
                    new String(
                            new byte[]{
                                    'a'
                            },
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageCodec.decode(
                                    "\u04c1\u04e3\u04e5\u04c5\u04e9\u0508\u0500\u0516\u0502\u04d1\u050f\u0505\u0513\u050d\u04d6\u04fb\u051d\u051c\u0514\u051a\u0514\u04e9",
                                    (byte) 76,
                                    68),
                            ProxySettings.class
                                    .getClassLoader())).asType(
                                            methodType));
        } catch (Exception e) {
            // The failure message includes the requested name and type, so each failing resolve
            // site can be told apart.
            throw new RuntimeException(
                    ByteStringTool.decode(
                            "\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u04f3\u04d4\u04d5\u04de\u04ed\u04eb\u04ef\u04d4\u04fa\u04dc\u016e",
                            (byte) 76,
                            66)
                            + name
                    + StringTable.decode("\u0151", (byte) 76, 66)
                    + methodType.toString(),
                    e);
        }
    }

    public static boolean isExtraCheckEnabled() {
        return extraCheckEnabled;
    }

    // Fills the encrypted string table; the loop bound of 1 means only case 0 runs.
    private static void initStrings() {
        try {
            // This seed and the constant below give the same kind of DES key derivation that a()
            // uses.
            desSeed =
                    -2645679920970481191L;
            long d2 =
                    desSeed ^
                    0x81b3bbdbfdd7d46eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), 69, (byte) (41 + 42),
                    (byte) (22 + 25), (byte) (17 + 50), (byte) (45 + 21), (byte) (35 + 32), (byte) (29 + 18),
                    (byte) (27 + 53), (byte) (30 + 45), (byte) (26 + 41), (byte) (47 + 36), (byte) (5 + 48), 80,
                    (byte) (55 + 42), (byte) (64 + 36), (byte) (84 + 16), (byte) (28 + 77), (byte) (103 + 7),
                    (byte) (71 + 32)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(
                            new String(
                                    new byte[]{
                                            68, 69, (byte) (42 + 41)
                                    },
                                    StandardCharsets.UTF_8));
            // Same big-endian key-byte extraction as in a().
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (d2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (d2 << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory
                            .generateSecret(
                                    new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            // The switch picks which set of Base64 texts fills slots 0 to 5.
            for (int index = 0; index < caseCount; index++) {
                switch (index) {
                    case 0:
                        // Each slot gets its ciphertext from a decoding helper; the index written
                        // here is the index a() later decrypts.
                        encryptedStrings[0] = StringTable.unpack("\u0554\u054e\u0580\u0578\u0582\u055d\u0566\u0556\u057d\u0562\u0564\u0563\u0566\u058d\u055a\u0547\u0559\u058b\u054a\u0593\u0573\u0586\u0552\u058c\u0564\u058a\u0584\u059c\u0593\u055e\u055f\u05a1\u0582\u0575\u05a1\u058f\u0574\u059d\u057a\u0579\u0563\u0564\u055d\u05a2\u05a5\u05ac\u05a3\u05aa\u0563\u056f\u059e\u0580\u056c\u05af\u0596\u058d\u0576\u05bb\u05ae\u05bb\u05a9\u05bd\u05a8\u0589",
                                (byte) 76, 70);
                        encryptedStrings[1] = KeyCodec.decode("\u0186\u0192\u0185\u016a\u016d\u016b\u014f\u0181\u014f\u0152\u016d\u0173\u0159\u0187\u0158\u019f\u0158\u018f\u0197\u016d\u0192\u016f\u017a\u0171\u0172\u0184\u0175\u0181\u0165\u0175\u0184\u016a\u018f\u0188\u018b\u018d\u0166\u018a\u018d\u018c\u0194\u016b\u01b7\u01a6\u01b3\u01ae\u01b4\u0179\u01a8\u0179\u01b4\u01b7\u01a2\u018d\u018a\u018b",
                                (byte) 76, 65);
                        encryptedStrings[2] = DataCodec.decode("\u04de\u04c5\u0503\u04ec\u04f0\u04c9\u0510\u050e\u04f2\u04e8\u04fd\u051e\u050b\u051c\u04e9\u04f7\u0502\u04dd\u04ee\u0503\u0515\u04f8\u0524\u0520\u0508\u04f9\u0524\u052b\u04e9\u04e7\u0528\u0505\u0530\u0503\u0529\u04e7\u0503\u0506\u04f0\u0523\u052f\u052e\u053a\u053d\u052e\u0529\u053f\u0500\u0537\u04f5\u0539\u0538\u0546\u0535\u050c\u050d",
                                (byte) 76, 67);
                        encryptedStrings[3] = TokenCodec.decode("\u0508\u0514\u0507\u04ec\u04ef\u04ed\u04d1\u0503\u04d1\u04d4\u04ef\u04f5\u04db\u0509\u04da\u0521\u04da\u0511\u0519\u04ef\u0514\u04f1\u04fc\u04f3\u04f4\u0506\u04f7\u0503\u04e7\u04f7\u0506\u04ec\u050c\u0527\u0503\u04ec\u052e\u0537\u0505\u04ef\u052a\u0516\u0513\u04fb\u053c\u04fa\u0521\u04f8\u050b\u0536\u0516\u04fe\u053d\u053b\u0544\u0549\u0549\u051c\u0538\u0525\u0518\u0530\u0551\u0540\u053b\u052e\u054d\u053f\u0512\u0537\u0525\u0526\u0548\u0551\u054e\u0513\u0515\u0558\u0548\u0541\u054e\u051b\u0539\u0523\u0556\u0562\u0548\u055b\u0560\u053d\u0529\u055b\u055b\u055b\u055e\u052e",
                                (byte) 76, 67);
                        encryptedStrings[4] = PayloadCodec.decode("\u0539\u055a\u057c\u0580\u0584\u0574\u057f\u0567\u055b\u0541\u053d\u0588\u054b\u0566\u054b\u0562\u0584\u0562\u057e\u054b\u0565\u054e\u0576\u0589\u056a\u0594\u0573\u058d\u057a\u0579\u055f\u0595\u0591\u0592\u0595\u0576\u0594\u0598\u0564\u0580\u05a0\u0586\u0586\u05a8\u056a\u0587\u05ac\u05af\u05a6\u0564\u0592\u05b5\u05a2\u056d\u0592\u05aa\u0584\u0575\u05a4\u0577\u05b0\u05ab\u05bc\u05b6\u0594\u05bd\u059d\u057c\u05c4\u059c\u05a7\u05a9\u05bb\u0599\u0597\u0590",
                                (byte) 76, 69);
                        encryptedStrings[5] = RecordCodec.decode("\u0165\u015d\u0165\u016c\u018d\u0185\u0187\u016c\u018a\u017a\u0156\u0159\u0198\u0195\u0176\u015d\u0175\u019e\u0160\u015b\u0198\u0161\u0179\u0199\u0167\u017f\u0176\u0189\u0164\u0168\u01aa\u01a4\u0162\u019c\u0182\u016c\u01ab\u0189\u0187\u01a8\u01a3\u01a5\u019a\u0185\u0198\u0194\u0196\u0189\u01bb\u01c0\u01a1\u01a3\u01a2\u0183\u0199\u01c7\u01c3\u01a2\u019e\u01cc\u01b6\u01a7\u0198\u019a\u01be\u0188\u01cc\u01ce\u01d3\u01a7\u0190\u01b0\u018f\u01a9\u01d3\u01ba\u01bc\u01bb\u01d3\u01c7\u01d4\u01e0\u01e3\u01e3\u01c5\u01c6\u01d6\u01d3\u01b9\u019b\u01d6\u01e7\u01c8\u019f\u01c4\u01c3",
                                (byte) 76, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = EntryCodec.decode("\u04e5\u04df\u0511\u0509\u0513\u04ee\u04f7\u04e7\u050e\u04f3\u04f5\u04f4\u04f7\u051e\u04eb\u04d8\u04ea\u051c\u04db\u0524\u0504\u0517\u04e3\u051d\u04f5\u051b\u0515\u052d\u0524\u04ef\u04f0\u0532\u0513\u0506\u0532\u0520\u0505\u052e\u050b\u050a\u04f4\u04f5\u04ee\u0533\u0536\u053d\u0534\u053b\u04f4\u0500\u052f\u0511\u04fd\u0542\u0511\u053c\u0548\u0506\u0518\u054a\u053e\u051f\u0530\u051b\u0511\u053e\u052f\u052e\u0511\u0512\u0528\u0519\u0530\u0524\u055a\u0521",
                                (byte) 76, 67);
                        encryptedStrings[1] = ValueCodec.decode("\u0186\u0192\u0185\u016a\u016d\u016b\u014f\u0181\u014f\u0152\u016d\u0173\u0159\u0187\u0158\u019f\u0158\u018f\u0197\u016d\u0192\u016f\u017a\u0171\u0172\u0184\u0175\u0181\u0165\u0175\u0184\u016a\u018f\u0188\u018b\u018d\u0166\u018a\u018d\u018c\u0194\u016b\u01b5\u01a7\u0191\u01a8\u018a\u0191\u0189\u0173\u01be\u0198\u0196\u01b3\u018a\u018b",
                                (byte) 76, 65);
                        encryptedStrings[2] = LineCodec.decode("\u015c\u0143\u0181\u016a\u016e\u0147\u018e\u018c\u0170\u0166\u017b\u019c\u0189\u019a\u0167\u0175\u0180\u015b\u016c\u0181\u0193\u0176\u01a2\u019e\u0186\u0177\u01a2\u01a9\u0167\u0165\u01a6\u0183\u01ae\u0181\u01a7\u0165\u0181\u0184\u016e\u01a1\u01ad\u01ac\u01b9\u018a\u01b7\u0190\u0194\u01ba\u019c\u01b4\u01b8\u01c3\u0197\u01c3\u018a\u018b",
                                (byte) 76, 66);
                        encryptedStrings[3] = BlockCodec.decode("\u0577\u0583\u0576\u055b\u055e\u055c\u0540\u0572\u0540\u0543\u055e\u0564\u054a\u0578\u0549\u0590\u0549\u0580\u0588\u055e\u0583\u0560\u056b\u0562\u0563\u0575\u0566\u0572\u0556\u0566\u0575\u055b\u057b\u0596\u0572\u055b\u059d\u05a6\u0574\u055e\u0599\u0585\u0582\u056a\u05ab\u0569\u0590\u0567\u057a\u05a5\u0585\u056d\u05ac\u05aa\u05b3\u05b8\u05b8\u058b\u05a7\u0594\u0587\u059f\u05c0\u05af\u05aa\u059d\u05bc\u05ae\u0581\u05a6\u0594\u0595\u05b7\u05c0\u05bd\u0582\u0584\u05c7\u05b7\u05b0\u05bd\u058a\u05a8\u0592\u05c5\u05d0\u05d0\u05a6\u05d5\u05d0\u0599\u05af\u0597\u059a\u05b5\u05cf\u05ac\u05d8\u05ba\u05dc\u05e4\u05ce\u05e6\u05b8\u05a6\u05d8\u05d9\u05b0",
                                (byte) 76, 70);
                        encryptedStrings[4] = ByteStringTool.unpack("\u04ca\u04eb\u050d\u0511\u0515\u0505\u0510\u04f8\u04ec\u04d2\u04ce\u0519\u04dc\u04f7\u04dc\u04f3\u0515\u04f3\u050f\u04dc\u04f6\u04df\u0507\u051a\u04fb\u0525\u0504\u051e\u050b\u050a\u04f0\u0526\u0522\u0523\u0526\u0507\u0525\u0529\u04f5\u0511\u0531\u0517\u0517\u0539\u04fb\u0518\u053d\u0540\u0537\u04f5\u0523\u0546\u0533\u04fe\u0523\u053b\u0515\u0506\u0535\u0508\u0541\u053c\u054d\u0547\u051a\u0512\u0522\u052e\u052d\u0514\u054e\u0543\u0551\u0558\u0535\u051c\u0558\u0530\u0550\u054a\u054d\u0557\u051c\u0564\u0552\u052f\u052c\u052d",
                                (byte) 76, 68);
                        encryptedStrings[5] = MessageCodec.unpack("\u0165\u015d\u0165\u016c\u018d\u0185\u0187\u016c\u018a\u017a\u0156\u0159\u0198\u0195\u0176\u015d\u0175\u019e\u0160\u015b\u0198\u0161\u0179\u0199\u0167\u017f\u0176\u0189\u0164\u0168\u01aa\u01a4\u0162\u019c\u0182\u016c\u01ab\u0189\u0187\u01a8\u01a3\u01a5\u019a\u0185\u0198\u0194\u0196\u0189\u01bb\u01c0\u01a1\u01a3\u01a2\u0183\u0199\u01c7\u01c3\u01a2\u019e\u01cc\u01b6\u01a7\u0198\u019a\u01be\u0188\u01cc\u01ce\u01d3\u01a7\u0190\u01b0\u018f\u01a9\u01d3\u01ba\u01bc\u01bb\u01d3\u01c7\u01d4\u01e0\u01e3\u01e3\u01c5\u01d1\u01c1\u01c6\u01e5\u01a3\u01b9\u01e1\u01e1\u01ac\u01c6\u01e3\u01b9\u01cc\u01e9\u01c8\u01d1\u01e2\u01de\u01d6\u01aa\u01b0\u01b5\u01bf",
                                (byte) 76, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = WordCodec.decode("\u0183\u014a\u017a\u0168\u018d\u0192\u016c\u0174\u0155\u016d\u0196\u018f\u0179\u017b\u0198\u018c\u0174\u0198\u0180\u016f\u01a4\u01a3\u016a\u016b",
                                (byte) 76, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = NameCodec.decode("\u04fb\u04e7\u0510\u04f2\u0503\u0502\u0515\u04cb\u04f5\u04ec\u04ed\u04e6\u04f8\u04fb\u04f2\u04f9\u050b\u0517\u04fd\u04d7\u0522\u0525\u04ec\u04ed",
                                (byte) 76, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked or not, leave this method without being
            // declared.
            throw rethrow(throwable);
        }
    }

    public static boolean isPrimaryListEnabled() {
        return primaryListEnabled;
    }

    /**
     * With no secondary manager, or no match, the result is the low bit of secondaryMissFlag; only
     * a match gives the low bit of secondaryMatchFlag.
     */
    public static boolean isAllowedByHost(
            InetAddress inetAddress
    ) {
        return secondaryRules != null &&
                secondaryRules.matches(inetAddress) ?
                        (secondaryMatchFlag & 1 & 0xFF) != 0 :
                        (secondaryMissFlag & 1 & 0xFF) != 0;
    }

    /**
     * Through generic erasure the cast is unchecked, so the original throwable is thrown
     * unchanged; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable
    ) throws T {
        throw (T) throwable;
    }

    /**
     * The first call links a call site through bootstrapHandle and c and stores either it or the
     * LinkageError in cell 0; later calls reuse that entry and never bootstrap again.
     */
    private static String resolve0(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The name passed to the bootstrap only shows up in c's failure message; the
                // target is always method a.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types int, long and a String cast to match
            // stringSiteType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to c; a failed lookup is stored as a LinkageError, so every later
     * call throws that same error again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxySettings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective exception becomes the matching LinkageError subtype before it is
                // cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: lookup, name and method type in, Object out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{
                        MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    /**
     * The (int, long) to String type that every resolve site and method a share.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(
                String.class,
                new Class[]{
                        Integer.TYPE, Long.TYPE
                });
    }

    /**
     * Same linking pattern as resolve0, with its own cell 2, so the first failure here does not
     * affect the other sites.
     */
    private static String resolve1(
            final int index, final long key
    ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 3; the key it receives is precomputed by the caller through an XOR of two fields.
     */
    private static String resolve2(
            final int index, final long key
    ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 4; apply passes the masked primaryEmptyIndex as the table index.
     */
    private static String resolve3(
            final int index,
            final long key
    ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5 for the second line logged when the primary list is empty.
     */
    private static String resolve4(
            final int index,
            final long key
    ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 6, the last of the seven cells, for the empty-secondary-list message.
     */
    private static String resolve5(
            final int index,
            final long key
    ) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linkage result per slot: either a value or the LinkageError raised while producing
     * it. Slots 0 and 2 to 6 belong to the resolve methods and slot 1 to the bootstrap handle.
     */
    private final static class CallSiteLinkage {
        /**
         * Seven slots, one per caching site; an index of 7 or more would throw
         * IndexOutOfBoundsException.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored; a thread that loses the race gets the
         * winner's entry, and its own site is discarded.
         */
        private static CallSiteLinkage keep(
                final int idx, final Object value, final LinkageError e
        ) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, e));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown on every access, so a slot that failed once keeps failing
         * instead of retrying.
         */
        private Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2].
         */
        private static Object site(
                final MethodHandle handle, final Object... args
        ) {
            final Object callSite;
            try {
                callSite = handle.invokeWithArguments(args);

                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters starting with a Lookup, calls
         * it, and passes the result through an identity handle of type args[2], which converts it
         * to that class.
         */
        private static Object constant(
                final MethodHandle bootstrap, final Object... args
        ) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. For example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message, and its cause is
         * the exception itself when it has no cause of its own.
         */
        private static LinkageError failure(final ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, so no second wrapper is
            // added.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            // Whichever subtype was chosen, the cause chain keeps the underlying problem.
            error.initCause(e.getCause() == null ? e : e.getCause());

            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so failures from the call-site targets
         * reach callers unchanged.
         */
        private static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

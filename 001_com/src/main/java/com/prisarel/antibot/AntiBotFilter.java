/*
 * Holds the static state of a connection filter that a proxy reloads from its settings and then
 * queries per address or per rate check. reload reads the settings and resolves the attack-mode
 * permission text. It then creates, reloads or shuts down two IpFilter instances used as
 * allow-list and block-list, which isAllowedAddress and isListedAddress consult afterwards.
 * checkRateLimit works on hit counters, limits and reset times filled at four indices and chosen
 * by a byte index. Log text is loaded in encrypted form during class initialisation and decrypted
 * on first use through cached method-handle call sites that route each linkSite method to the
 * decrypting method a.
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
 * All members are static, so every caller shares one filter state; until reload runs the booleans
 * read false and both lists are null.
 */
public class AntiBotFilter {
    private static int firstCounterIndex;
    private static int allowListArgsLength;
    private static int permStringIndex;
    private static int allowMissFlag;
    private static int byteZeroSource;
    private static boolean protectionActive;
    private static int blockHitFlag;
    private static int blockMissFlag;
    public static final byte BYTE_TWO;
    /**
     * Used by reload in place of a negative configured bot limit.
     */
    private static int defaultBotLimit = Integer.reverse(1024);
    private static int warnSuffixIndex;
    private static int byteOneSource;
    private static int emptyAllowListIndex;
    /**
     * Base64 ciphertexts filled by loadStrings; a decrypts the entry at the same index.
     */
    private static String[] encryptedStrings;
    private static int fourthLimit;
    private static int thirdCounterIndex;
    private static int secondLimit;
    private static boolean attackMode;
    private static int timeSlotCount;
    private static long warnSuffixKey;
    private static long keySeed;
    private static long emptyAllowListKey;
    private static int byteTwoSource;
    private static int byteThreeSource;
    private static boolean filterEnabled;
    private static int warnPrefixIndex;
    private static int thirdTimeIndex;
    private static int firstLimitIndex;
    /**
     * Plaintext cache parallel to encryptedStrings; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int attackModeFallback;
    private static int secondCounterIndex;
    /**
     * Per-slot thresholds for checkRateLimit, indexed by the same byte as hitCounters and
     * lastResetTimes.
     */
    private static final int[] hitLimits;
    private static int counterResetValue;
    private static int fourthCounterIndex;
    public static final byte BYTE_ZERO;
    private static long emptyBlockListKeyMask;
    private static int blockListArgsLength;
    private static int allowHitFlag;
    private static long emptyAllowListHintKey;
    private static int secondTimeIndex;
    private static long warnPrefixKey;
    private static int warnPrefixMask;
    private static int fourthLimitIndex;
    private static int botLimit;
    /**
     * Length of the pause, in milliseconds, that checkRateLimit imposes on a slot after its
     * counter reaches the slot's limit.
     */
    private static long rateWindowMillis;
    private static int encryptedSlotCount;
    private static int fourthTimeIndex;
    private static int decryptedSlotCount;
    private static boolean verboseLogging;
    public static final byte BYTE_THREE;
    private static int firstLimit;
    private static int emptyAllowListHintIndex;
    private static int thirdLimit;
    private static int secondLimitIndex;
    private static int thirdLimitIndex;
    /**
     * checkRateLimit returns acceptFlag != 0 when it counts a hit, whichever way the count
     * compares with the limit.
     */
    private static int acceptFlag;
    /**
     * Null whenever secondary filtering is off or its list is empty, which sends isListedAddress
     * to the miss flag.
     */
    private static IpFilter blockList;
    private static int permArgsLength;
    private static boolean secondaryEnabled;
    /**
     * Time of each slot's last reset, in epoch milliseconds, compared against rateWindowMillis.
     */
    private static final long[] lastResetTimes;
    private static int counterCount;
    private static long permStringKey;
    private static long emptyBlockListKey;
    public static final byte BYTE_ONE;
    private static int emptyAllowListHintMask;
    private static int emptyBlockListIndex;
    private static int limitCount;
    /**
     * AtomicInteger so concurrent callers each get a distinct previous count from getAndIncrement.
     */
    private static final AtomicInteger[] hitCounters;
    /**
     * Null whenever attack mode is off or the allow-list is empty, which sends isAllowedAddress to
     * the hit flag.
     */
    private static IpFilter allowList;
    private static int rejectFlag;
    private static long warnSuffixKeyMask;
    private static int permStringMask;
    private static int firstTimeIndex;

    static {
        // Each scalar below is a constant passed through Integer.reverse, Long.reverse or a
        // rotation written x >>> n | x << -n (or ~n + 1), which rotates right by n modulo the type
        // width; all must be set before the arrays and loadStrings below use them.
        permStringIndex = Integer.reverse(0);
        permStringMask = Integer.reverse(-1);
        permStringKey = Long.reverse(-8831839066322396408L);
        permArgsLength = (0 >>> 236 | 0 << ~236 + 1) & ~0;
        warnPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        warnPrefixMask = Integer.reverse(-1);
        warnPrefixKey = Long.reverse(-8831839066322396408L);
        warnSuffixIndex = Integer.reverse(1073741824);
        warnSuffixKey = Long.reverse(5435564553187334920L);
        warnSuffixKeyMask = Long.reverse(-3602879701896396800L);
        attackModeFallback = Integer.reverse(0);
        allowListArgsLength = (0 >>> 245 | 0 << ~245 + 1) & ~0;
        emptyAllowListIndex = Integer.reverse(-1073741824);
        emptyAllowListKey = Long.reverse(-8831839066322396408L);
        emptyAllowListHintIndex = (536870912 >>> 155 | 536870912 << -155) & ~0;
        emptyAllowListHintMask = Integer.reverse(-1);
        emptyAllowListHintKey = Long.reverse(-8831839066322396408L);
        blockListArgsLength = (0 >>> 125 | 0 << ~125 + 1) & ~0;
        emptyBlockListIndex = Integer.reverse(-1610612736);
        emptyBlockListKey = Long.reverse(5435564553187334920L);
        emptyBlockListKeyMask = Long.reverse(-3602879701896396800L);
        allowHitFlag = Integer.reverse(Integer.MIN_VALUE);
        allowMissFlag = (0 >>> 213 | 0 << -213) & ~0;
        blockHitFlag = 64 >>> 198 | 64 << -198;
        blockMissFlag = 0 >>> 135 | 0 << ~135 + 1;
        rateWindowMillis = Long.reverse(684547143360315392L);
        counterResetValue = Integer.reverse(0);
        acceptFlag = Integer.reverse(Integer.MIN_VALUE);
        rejectFlag = (0 >>> 253 | 0 << -253) & ~0;
        decryptedSlotCount = Integer.reverse(1610612736);
        encryptedSlotCount = Integer.reverse(1610612736);
        byteZeroSource = 0 >>> 190 | 0 << ~190 + 1;
        byteOneSource = 128 >>> 231 | 128 << -231;
        byteTwoSource = Integer.reverse(1073741824);
        byteThreeSource = Integer.reverse(-1073741824);
        counterCount = Integer.reverse(536870912);
        firstCounterIndex = Integer.reverse(0);
        secondCounterIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdCounterIndex = Integer.reverse(1073741824);
        fourthCounterIndex = (12288 >>> 236 | 12288 << -236) & ~0;
        limitCount = Integer.reverse(536870912);
        firstLimitIndex = Integer.reverse(0);
        firstLimit = Integer.reverse(536870912);
        secondLimitIndex = (1 >>> 64 | 1 << -64) & ~0;
        secondLimit = Integer.reverse(1073741824);
        thirdLimitIndex = 536870912 >>> 252 | 536870912 << -252;
        thirdLimit = (64 >>> 5 | 64 << -5) & ~0;
        fourthLimitIndex = Integer.reverse(-1073741824);
        fourthLimit = Integer.reverse(Integer.MIN_VALUE);
        timeSlotCount = (2 >>> 159 | 2 << ~159 + 1) & ~0;
        firstTimeIndex = Integer.reverse(0);
        secondTimeIndex = (65536 >>> 112 | 65536 << -112) & ~0;
        thirdTimeIndex = Integer.reverse(1073741824);
        fourthTimeIndex = Integer.reverse(-1073741824);
        // Both string tables are allocated before loadStrings, which writes into encryptedStrings
        // and would fail on a null array.
        decryptedStrings = new String[decryptedSlotCount];
        encryptedStrings = new String[encryptedSlotCount];
        loadStrings();
        BYTE_ZERO = (byte) byteZeroSource;
        BYTE_ONE = (byte) byteOneSource;
        BYTE_TWO = (byte) byteTwoSource;
        BYTE_THREE = (byte) byteThreeSource;
        // The counter, limit and time arrays are built in locals and stored in the final fields
        // only once filled, so each final field is written exactly once.
        AtomicInteger[] counters = new AtomicInteger[counterCount];
        counters[firstCounterIndex] = new AtomicInteger();
        counters[secondCounterIndex] = new AtomicInteger();
        counters[thirdCounterIndex] = new AtomicInteger();
        counters[fourthCounterIndex] = new AtomicInteger();
        hitCounters = counters;
        int[] limits = new int[limitCount];
        limits[firstLimitIndex] = firstLimit;
        limits[secondLimitIndex] = secondLimit;
        limits[thirdLimitIndex] = thirdLimit;
        limits[fourthLimitIndex] = fourthLimit;
        hitLimits = limits;
        // Reset times start at zero, so on a first call the elapsed time is the whole epoch time
        // and, for any shorter window, the slot starts counting at once.
        long[] times = new long[timeSlotCount];
        times[firstTimeIndex] = 0L;
        times[secondTimeIndex] = 0L;
        times[thirdTimeIndex] = 0L;
        times[fourthTimeIndex] = 0L;
        lastResetTimes = times;
    }

    /**
     * Gets the configured bot limit.
     *
     * @return the bot limit
     */
    public static int getBotLimit() {
        // Zero until reload runs; afterwards never negative, since reload replaces negative
        // settings.
        return botLimit;
    }

    public static boolean isListedAddress(InetAddress address) {
        // The hit flag decides only when a block-list exists and reports the address as blocked; a
        // missing list or a non-matching address takes the low bit of blockMissFlag.
        return blockList != null && blockList.isBlocked(address) ? (blockHitFlag & 1) != 0 : (blockMissFlag & 1) != 0;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadStrings() {
        // Any failure, checked or not, escapes through rethrow unwrapped, and because this runs
        // inside the static initialiser it fails class initialisation.
        try {
            keySeed = 1214272404797322962L;
            // The stored seed is XORed with the same constant that a mixes into its key.
            long key = keySeed ^ 0x55e17c22deb7ec7bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The 64-bit key is split big-endian into eight DES key bytes: the first line takes
            // the top byte, and iteration i shifts left by 8*i and keeps the top byte, so
            // 0x0102030405060708 yields bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV has the eight-byte DES block length.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Each pass runs the case numbered after its round; round 0 fills slots 0 through 5 of
            // encryptedStrings.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decipher("",
                                (byte) 16, 67);
                        encryptedStrings[1] = MessageSource.decode("",
                                (byte) 16, 66);
                        encryptedStrings[2] = TextTable.reveal("",
                                (byte) 16, 69);
                        encryptedStrings[3] = ResourceStrings.decode("",
                                (byte) 16, 66);
                        encryptedStrings[4] = LabelSource.unmask("",
                                (byte) 16, 68);
                        encryptedStrings[5] = PhraseStore.decipher("",
                                (byte) 16, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.decode("",
                                (byte) 16, 66);
                        encryptedStrings[1] = TextStore.unmask("",
                                (byte) 16, 68);
                        encryptedStrings[2] = MessageStore.unmask("",
                                (byte) 16, 68);
                        encryptedStrings[3] = KeySource.restore("",
                                (byte) 16, 65);
                        encryptedStrings[4] = TokenSource.decode("",
                                (byte) 16, 66);
                        encryptedStrings[5] = WordSource.unscramble("",
                                (byte) 16, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = WordSource.restore("",
                                (byte) 16, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = CaptionSource.restore("",
                                (byte) 16, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static boolean isProtectionActive() {
        // Mirrors Settings.PROTECTION_ACTIVE as of the last reload.
        return protectionActive;
    }

    /**
     * Counts a hit on the given rate counter.
     *
     * @return false while the counter is inside its waiting window, true otherwise
     */
    public static boolean checkRateLimit(byte index) {
        // With the filter disabled nothing is counted and the rejectFlag result is returned.
        if (filterEnabled) {
            long now = System.currentTimeMillis();
            // index goes unchecked into all three arrays, so it must be a non-negative index
            // filled in the static initialiser; a slot counts hits only once rateWindowMillis has
            // passed since its last reset.
            if (now - lastResetTimes[index] >= rateWindowMillis) {
                // The comparison uses the count before this hit: with a limit of 3, hits seeing 0,
                // 1 and 2 just count, while the fourth sees 3, stamps the reset time and sets the
                // counter to counterResetValue, yet still returns the accept result. Calls within
                // rateWindowMillis of that stamp then fall through to the reject result.
                if (hitCounters[index].getAndIncrement() >= hitLimits[index]) {
                    lastResetTimes[index] = now;
                    hitCounters[index].set(counterResetValue);
                }
                return acceptFlag != 0;
            }
        }
        return rejectFlag != 0;
    }

    // Bootstrap that links the string call sites to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the call site's requested type, so
            // linkSite callers can use invokeExact; the target descriptor comes from
            // NoticeSource.unmask.
            return new MutableCallSite(lookup.findStatic(AntiBotFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(NoticeSource.unmask("",
                    (byte) 100, 68), AntiBotFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is rethrown unchecked with the site name and type in its message,
            // and Linkage.site turns it into a BootstrapMethodError.
            throw new RuntimeException(HintSource.decipher("",
                    (byte) 100, 67) + name
                    + MessageSource.unmask("", (byte) 100, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts the string in the given slot once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use; once a slot is cached, later
        // calls return the cached text whatever key they pass.
        long mixedKey = key ^ 0x73L ^ 0x55e17c22deb7ec7bL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures become a RuntimeException without the original cause.
                throw new RuntimeException(MessageStore.unmask("",
                        (byte) 49, 68));
            }
            // Same big-endian split as in loadStrings, applied to the mixed key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, decrypted and read as UTF-8; if any step throws,
            // the exception propagates and the slot stays null, so the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Is the anti-bot currently filtering out new connections?
     *
     * @return if the anti-bot is filtering
     */
    public static boolean isFilterEnabled() {
        // Set by reload from Logger3.isFilterEnabled; it also gates checkRateLimit.
        return filterEnabled;
    }

    public static boolean isAllowedAddress(InetAddress address) {
        // The miss flag decides only when an allow-list exists and its isBlocked check is false
        // for the address; with no list, or when the check is true, the low bit of allowHitFlag is
        // returned.
        return allowList != null && !allowList.isBlocked(address) ? (allowMissFlag & 1) != 0 : (allowHitFlag & 1) != 0;
    }

    /**
     * Is the anti-bot currently logging verbosely?
     *
     * @return if verbose logging is on
     */
    public static boolean isVerboseLogging() {
        return verboseLogging;
    }

    /**
     * Is the anti-bot currently operating in attack mode?
     *
     * @return if the anti-bot is operating in attack mode
     */
    public static boolean isAttackMode() {
        // Reflects reload's result, which replaces a requested attack mode with the
        // attackModeFallback result when the permission check fails.
        return attackMode;
    }

    /**
     * Update the anti-bot from the configuration.
     */
    public static void reload(PluginHostRef proxy, boolean silent) {
        // Scalar settings are read first, then the permission text, then the allow-list and
        // block-list sections, each driven only by its own settings.
        filterEnabled = Logger3.isFilterEnabled();
        protectionActive = Settings.PROTECTION_ACTIVE.asBoolean();
        botLimit = Settings.BOT_LIMIT.asInt();
        // A negative BOT_LIMIT such as -1 is replaced by defaultBotLimit; zero and positive values
        // are kept.
        if (botLimit < 0) {
            botLimit = defaultBotLimit;
        }
        // Resolves the permission text through call site 0, with its index masked and its key
        // passed straight through.
        String attackPerm = linkSite0(permStringIndex & permStringMask, permStringKey);

        // Primary filtering.
        attackMode = Settings.ATTACK_MODE.asBoolean();
        verboseLogging = Settings.VERBOSE_LOGGING.asBoolean();
        // The permission check runs only when attack mode is requested; hasClass receives the text
        // and an array of permArgsLength null entries.
        if (attackMode && !ReflectUtils.hasClass(attackPerm, new String[permArgsLength])) {
            // The warning is skipped only when the proxy's mode is DEFAULT and the reload is
            // silent; any other mode, or a non-silent reload, logs it.
            if (proxy.getConfig().getMode() != ProtectionMode.DEFAULT || !silent) {
                Logger3.log(linkSite1(warnPrefixIndex & warnPrefixMask, warnPrefixKey) + attackPerm
                        + linkSite2(warnSuffixIndex, warnSuffixKey ^ warnSuffixKeyMask));
            }

            // Turn attack mode off.
            attackMode = attackModeFallback != 0;
        }
        if (attackMode) {
            // Null names are dropped before the emptiness check, so a list holding only nulls
            // counts as empty.
            List<String> allowListNames = Settings.ALLOW_LIST.asList(new Object[allowListArgsLength])
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            if (allowListNames.isEmpty()) {
                Logger3.log(linkSite3(emptyAllowListIndex, emptyAllowListKey));
                Logger3.log(linkSite4(emptyAllowListHintIndex & emptyAllowListHintMask, emptyAllowListHintKey));
                // An existing filter is shut down before the reference is cleared, so dropping the
                // list also releases it.
                if (allowList != null) {
                    allowList.shutdown();
                }
                allowList = null;
            } else {
                // Ensure that our IP filter exists.
                if (allowList == null) {
                    // The IpFilter is created on first need and kept across reloads; later reloads
                    // only change its contents.
                    allowList = new IpFilter(proxy);
                }

                // Reload the IP filter with the new allow-list.
                allowList.reload(allowListNames);
            }
        } else {
            // With attack mode off the allow-list is torn down the same way, and isAllowedAddress
            // then falls back to the hit flag.
            if (allowList != null) {
                allowList.shutdown();
            }
            allowList = null;
        }

        // Secondary filtering.
        secondaryEnabled = Settings.SECONDARY_ENABLED.asBoolean();
        // The block-list follows the same create, reload or shut-down pattern as the allow-list,
        // driven by SECONDARY_ENABLED and BLOCK_LIST.
        if (secondaryEnabled) {
            List<String> blockListNames = Settings.BLOCK_LIST.asList(new Object[blockListArgsLength])
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            if (blockListNames.isEmpty()) {
                Logger3.log(linkSite5(emptyBlockListIndex, emptyBlockListKey ^ emptyBlockListKeyMask));
                if (blockList != null) {
                    blockList.shutdown();
                }
                blockList = null;
            } else {
                // Ensure that our IP filter exists.
                if (blockList == null) {
                    blockList = new IpFilter(proxy);
                }

                // Reload the IP filter with the new block-list.
                blockList.reload(blockListNames);
            }
        } else {
            if (blockList != null) {
                blockList.shutdown();
            }
            blockList = null;
        }
    }

    /**
     * Checks if the secondary filter is enabled.
     *
     * @return if the secondary filter is enabled
     */
    public static boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    /**
     * Throws its argument unchanged; the cast to T is erased, so checked exceptions pass through
     * without being declared or wrapped. The RuntimeException return type only lets callers write
     * throw rethrow(x); it never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches this method's call site: the first caller links it through bootstrapHandle and
     * Linkage.site, and a LinkageError is cached too, so every later call rethrows it from
     * Linkage.get.
     */
    private static String linkSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which Linkage.site checked at
            // link time; exceptions from the target, including the checked crypto exceptions of a,
            // pass through unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by every linkSite method; a reflective failure is
     * stored as the matching LinkageError from Linkage.failure, so each later call throws that
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's signature (Lookup, String, MethodType)Object for findStatic to
     * resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type shared by all six linkSite methods and checked by Linkage.site; it
     * matches the parameters and result of a.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkSite0 but with its own cell 2, so each site links once and
     * independently; reload uses it for the warning prefix.
     */
    private static String linkSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Cell 3; reload uses it for the warning suffix after the permission text.
     */
    private static String linkSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Cell 4; reload uses it for the first message logged when the allow-list is empty.
     */
    private static String linkSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Cell 5; reload uses it for the second message logged when the allow-list is empty.
     */
    private static String linkSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; reload uses it for the message logged when the block-list is empty.
     */
    private static String linkSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * remembered instead of retried.
     */
    private static final class Linkage {
        /**
         * Seven cells: index 1 holds the bootstrap handle, and indexes 0 and 2 to 6 hold the six
         * call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell and the re-read returns whatever is
            // there, so racing threads all end up with the first result, value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2]; Errors pass through, and any other Throwable becomes a
         * BootstrapMethodError caused by it.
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
         * Requires a bootstrap taking at least two parameters with a Lookup first, invokes it, and
         * converts the result to the Class in arguments[2] through an identity handle; failures
         * are reported as in site.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching the exception type,
            // for example NoSuchMethodException becomes NoSuchMethodError, keeping the message.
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
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept in this nested class for the linkSite
         * methods.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

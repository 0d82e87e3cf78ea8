/*
 * Static anti-bot policy. refresh reads BotConfig into shared static flags, a threshold and
 * optional blacklist and whitelist AddressFilter instances, which isBlacklisted and isWhitelisted
 * then consult. exceedsRate tracks per-category counters against fixed limits in time windows. The
 * strings refresh needs, a class name and warning texts, come from decodeA to decodeF: each links
 * a cached CallSite once through bootstrapHandle and bootstrap, then calls a, which decrypts an
 * entry of encodedStrings and caches it in decodedStrings. The static initializer must finish
 * first, and apart from the atomic counters and the CallSiteLinkage cells the static fields are
 * plain and unsynchronized.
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

public class ProxyPolicy {
    private static AddressFilter blacklist;
    private static int joinCategoryId;
    private static int blacklistQueryArgCount;
    private static int emptyWhitelistIndex;
    private static int chatSlot;
    /**
     * Fallback used by refresh when the configured threshold is negative. Shift distances on int
     * use only their low five bits, so 255 acts as 31 and -255 as 1, and the expression rotates
     * 1048576 left by one to 2097152.
     */
    private static int defaultLimit = 1048576 >>> 255 | 1048576 << -255;
    /**
     * Per-category start of the current rate window, in System.currentTimeMillis units, indexed by
     * the same category id as rateCounters and categoryLimits.
     */
    private static final long[] windowStarts;
    /**
     * Lazy cache of decrypted strings filled by a; a null slot means that index has not been
     * decoded yet.
     */
    private static String[] decodedStrings;
    private static long missingClassPrefixMask;
    private static int missingClassPrefixIndex;
    /**
     * The four public category bytes are the ids callers pass to exceedsRate, so each must be a
     * valid index into rateCounters, categoryLimits and windowStarts.
     */
    public static final byte loginCategory;
    private static int loginLimit;
    private static int commandLimitIndex;
    private static int windowCount;
    private static long missingClassPrefixKey;
    private static int whitelistHitResult;
    private static boolean protectionEnabled;
    private static int blacklistHitResult;
    private static int rateNormalResult;
    private static int blacklistHintIndex;
    private static int whitelistLogArgCount;
    public static final byte joinCategory;
    private static int joinLimitIndex;
    private static int commandIndex;
    private static int loginIndex;
    private static int blacklistMissResult;
    private static long blacklistHintMask;
    private static int threshold;
    private static int commandCategoryId;
    private static int whitelistQueryArgCount;
    private static int commandSlot;
    private static int stringArraySize;
    private static int counterReset;
    /**
     * Null whenever the whitelist is disabled or its configured address list is empty, which
     * isWhitelisted treats as no match.
     */
    private static AddressFilter whitelist;
    private static int joinLimit;
    private static int emptyWhitelistIndexMask;
    private static int chatLimitIndex;
    private static boolean whitelistEnabled;
    private static int commandLimit;
    private static long emptyBlacklistKey;
    private static int missingClassSuffixIndexMask;
    private static int missingClassLogArgCount;
    private static int loginSlot;
    private static int chatCategoryId;
    private static int joinSlot;
    private static int whitelistMissResult;
    private static int classSearchArgCount;
    /**
     * Per-category event limit, compared in exceedsRate against the counter value before it is
     * incremented.
     */
    private static final int[] categoryLimits;
    private static int missingClassSuffixIndex;
    private static int limitCount;
    private static boolean blacklistEnabled;
    private static long emptyWhitelistKey;
    private static int loginCategoryId;
    /**
     * One counter per category, incremented in exceedsRate and reset to counterReset when a new
     * window starts.
     */
    private static final AtomicInteger[] rateCounters;
    private static int counterCount;
    private static int classNameIndex = 0 >>> 59 | 0 << ~59 + 1;
    private static int rateExceededResult;
    private static int chatLimit;
    private static long blacklistHintKey;
    /**
     * Value that refresh assigns to blacklistEnabled when the required class is missing;
     * Integer.reverse(0) is 0, so the comparison yields false.
     */
    private static int disabledFlag;
    private static int emptyBlacklistIndex;
    private static int chatIndex;
    private static long emptyBlacklistMask;
    /**
     * Base64 ciphertexts filled by initStrings and read by a at the same index as decodedStrings.
     */
    private static String[] encodedStrings;
    private static int loginLimitIndex;
    private static int joinIndex;
    private static long classNameKey = Long.reverse(-5711358967712680011L);
    private static int stringArraySize2;
    private static int emptyBlacklistLogArgCount;
    private static long classNameMask = Long.reverse(-4611686018427387904L);
    private static long missingClassSuffixKey;
    private static int blacklistHintLogArgCount;
    public static final byte chatCategory;
    /**
     * XORed with a fixed constant in initStrings to form the 64-bit value whose eight bytes become
     * the cipher key.
     */
    private static long encryptedKey;
    public static final byte commandCategory;
    private static boolean geoCheckEnabled;
    /**
     * Window length compared against the difference of two currentTimeMillis readings, so it is in
     * milliseconds.
     */
    private static long windowTicks;

    static {
        // Each constant is built by a rotation, x >>> n | x << -n, or by Integer.reverse, and the
        // fields below serve as array sizes, indices and keys. The static final fields must each
        // be assigned exactly once in this block.
        classSearchArgCount = (0 >>> 229 | 0 << ~229 + 1) & ~0;
        missingClassPrefixIndex = (64 >>> 230 | 64 << ~230 + 1) & ~0;
        missingClassPrefixKey = Long.reverse(-5711358967712680011L);
        missingClassPrefixMask = Long.reverse(-4611686018427387904L);
        missingClassSuffixIndex = (4194304 >>> 245 | 4194304 << -245) & ~0;
        // Rotating -1 by any distance leaves -1, so masking missingClassSuffixIndex with it leaves
        // that index unchanged.
        missingClassSuffixIndexMask = (-1 >>> 14 | -1 << ~14 + 1) & ~0;
        missingClassSuffixKey = Long.reverse(8123699087569483701L);
        missingClassLogArgCount = Integer.reverse(0);
        disabledFlag = Integer.reverse(0);
        blacklistQueryArgCount = Integer.reverse(0);
        emptyBlacklistIndex = Integer.reverse(-1073741824);
        emptyBlacklistKey = Long.reverse(-5711358967712680011L);
        emptyBlacklistMask = Long.reverse(-4611686018427387904L);
        emptyBlacklistLogArgCount = Integer.reverse(0);
        blacklistHintIndex = 4 >>> 96 | 4 << -96;
        blacklistHintKey = Long.reverse(-5711358967712680011L);
        blacklistHintMask = Long.reverse(-4611686018427387904L);
        blacklistHintLogArgCount = Integer.reverse(0);
        whitelistQueryArgCount = (0 >>> 100 | 0 << -100) & ~0;
        emptyWhitelistIndex = 167772160 >>> 249 | 167772160 << ~249 + 1;
        emptyWhitelistIndexMask = Integer.reverse(-1);
        emptyWhitelistKey = Long.reverse(8123699087569483701L);
        whitelistLogArgCount = Integer.reverse(0);
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, giving 1, so the
        // (x & 1) != 0 tests in isBlacklisted read this as true and the zero miss value as false.
        blacklistHitResult = Integer.reverse(Integer.MIN_VALUE);
        blacklistMissResult = (0 >>> 164 | 0 << -164) & ~0;
        whitelistHitResult = Integer.reverse(Integer.MIN_VALUE);
        whitelistMissResult = Integer.reverse(0);
        windowTicks = Long.reverse(684547143360315392L);
        counterReset = Integer.reverse(0);
        rateExceededResult = Integer.reverse(Integer.MIN_VALUE);
        rateNormalResult = (0 >>> 104 | 0 << -104) & ~0;
        stringArraySize = 393216 >>> 240 | 393216 << -240;
        stringArraySize2 = 805306368 >>> 251 | 805306368 << -251;
        loginCategoryId = 0 >>> 144 | 0 << -144;
        joinCategoryId = (1024 >>> 202 | 1024 << ~202 + 1) & ~0;
        chatCategoryId = 4096 >>> 139 | 4096 << -139;
        commandCategoryId = Integer.reverse(-1073741824);
        counterCount = Integer.reverse(536870912);
        loginSlot = 0 >>> 81 | 0 << ~81 + 1;
        joinSlot = 8 >>> 3 | 8 << -3;
        chatSlot = Integer.reverse(1073741824);
        commandSlot = Integer.reverse(-1073741824);
        limitCount = 268435456 >>> 58 | 268435456 << ~58 + 1;
        loginLimitIndex = Integer.reverse(0);
        loginLimit = 268435456 >>> 26 | 268435456 << -26;
        joinLimitIndex = 524288 >>> 243 | 524288 << ~243 + 1;
        joinLimit = (128 >>> 166 | 128 << ~166 + 1) & ~0;
        chatLimitIndex = 64 >>> 69 | 64 << -69;
        chatLimit = (1048576 >>> 115 | 1048576 << -115) & ~0;
        commandLimitIndex = 402653184 >>> 27 | 402653184 << -27;
        commandLimit = Integer.reverse(Integer.MIN_VALUE);
        windowCount = Integer.reverse(536870912);
        loginIndex = Integer.reverse(0);
        joinIndex = (1024 >>> 10 | 1024 << ~10 + 1) & ~0;
        chatIndex = Integer.reverse(1073741824);
        commandIndex = (24 >>> 163 | 24 << ~163 + 1) & ~0;
        // Both string arrays must exist before initStrings runs, because it writes into
        // encodedStrings and a later reads both arrays at the same index.
        decodedStrings = new String[stringArraySize];
        encodedStrings = new String[stringArraySize2];
        initStrings();
        // These byte casts run after initStrings, so a failure while filling the strings aborts
        // class initialization before any category constant is set.
        loginCategory = (byte) loginCategoryId;
        joinCategory = (byte) joinCategoryId;
        chatCategory = (byte) chatCategoryId;
        commandCategory = (byte) commandCategoryId;

        // The four slot fields must be distinct and below counterCount; a repeated slot would
        // leave one index null and throw NullPointerException in exceedsRate.
        rateCounters = new AtomicInteger[counterCount];
        rateCounters[loginSlot] = new AtomicInteger();
        rateCounters[joinSlot] = new AtomicInteger();
        rateCounters[chatSlot] = new AtomicInteger();
        rateCounters[commandSlot] = new AtomicInteger();

        categoryLimits = new int[limitCount];
        categoryLimits[loginLimitIndex] = loginLimit;
        categoryLimits[joinLimitIndex] = joinLimit;
        categoryLimits[chatLimitIndex] = chatLimit;
        categoryLimits[commandLimitIndex] = commandLimit;

        // A start of 0 means the first throttled exceedsRate call for a category takes the
        // elapsed-window branch unless windowTicks exceeds the current epoch milliseconds.
        windowStarts = new long[windowCount];
        windowStarts[loginIndex] = 0L;
        windowStarts[joinIndex] = 0L;
        windowStarts[chatIndex] = 0L;
        windowStarts[commandIndex] = 0L;
    }

    /**
     * Wrapper class that holds the result of the call site or an error.
     * <p>
     * Once set, values of this class are never changed.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven write-once slots: 0 and 2 to 6 hold the call sites of decodeA to decodeF, and 1
         * holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet lets only the first writer fill a slot, and reading the slot back makes
         * every racing caller use that same winner, whether it holds a value or an error.
         */
        static CallSiteLinkage keep(int index, Object v, LinkageError e) {
            cells.compareAndSet(index, null, new CallSiteLinkage(v, e));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again on every access, so a link that failed once is never
         * retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * callerMetadata is (lookup, name, type), and the bootstrap result must be a CallSite
         * whose target type equals that requested type exactly.
         */
        static Object site(MethodHandle bootstrap, Object... callerMetadata) {
            try {
                Object o = bootstrap.invokeWithArguments(callerMetadata);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(callerMetadata[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Throwable e) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError so callers only need to catch LinkageError.
                if (e instanceof Error) {
                    throw (Error) e;
                }
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes its result through an identity handle for the class in
         * callerMetadata[2], so a result of the wrong type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object... callerMetadata) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) callerMetadata[2]).invoke(bootstrap.invokeWithArguments(callerMetadata));
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw (Error) e;
                }
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError subtype, defaulting
         * to IncompatibleClassChangeError, and reuses an existing LinkageError cause directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            // The new error gets the original cause if there is one, otherwise the reflective
            // exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Type erasure turns the cast into a no-op, so any Throwable, checked or not, is thrown
         * without being declared; the RuntimeException return type lets callers write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable raw) throws T {
            throw (T) raw;
        }
    }

    public static boolean isProtectionEnabled() {
        return protectionEnabled;
    }

    /**
     * Re-reads every setting from BotConfig and rebuilds or drops the filters. selfAction and the
     * status kind only decide whether the missing-class warning is logged.
     */
    public static void refresh(ServerSettings settings, boolean selfAction) {
        protectionEnabled = BotConfig.PROTECTION_ENABLED.asBoolean();
        threshold = BotConfig.THRESHOLD.asInt();

        // Any negative configured threshold is replaced by defaultLimit; zero and positive values
        // are kept as they are.
        if (threshold < 0) {
            threshold = defaultLimit;
        }

        String whitelistClassName = decodeA(classNameIndex, classNameKey ^ classNameMask);

        blacklistEnabled = BotConfig.BLACKLIST_ENABLED.asBoolean();
        geoCheckEnabled = BotConfig.GEO_CHECK_ENABLED.asBoolean();
        // The blacklist stays on only if the class named by the decoded string is present;
        // classSearchArgCount sizes the empty varargs array passed along.
        if (blacklistEnabled && !ReflectionUtils.isClassPresent(whitelistClassName, new String[classSearchArgCount])) {
            ActionKind actionKind = settings.getStatus().getKind();
            // The warning is skipped only when the status kind is SECONDARY and selfAction is true
            // together.
            if (actionKind != ActionKind.SECONDARY || !selfAction) {
                ConsoleLogger.warn(decodeB(missingClassPrefixIndex, missingClassPrefixKey ^ missingClassPrefixMask) + whitelistClassName + decodeC(missingClassSuffixIndex & missingClassSuffixIndexMask, missingClassSuffixKey), new Object[missingClassLogArgCount]);
            }
            blacklistEnabled = disabledFlag != 0;
        }

        if (blacklistEnabled) {
            // Null entries are dropped before the emptiness check, so a list holding only nulls
            // counts as empty and disables the filter.
            List<String> blacklistAddresses = BotConfig.BLACKLIST_ADDRESSES.asList(new Object[blacklistQueryArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (blacklistAddresses.isEmpty()) {
                ConsoleLogger.warn(decodeD(emptyBlacklistIndex, emptyBlacklistKey ^ emptyBlacklistMask), new Object[emptyBlacklistLogArgCount]);
                ConsoleLogger.warn(decodeE(blacklistHintIndex, blacklistHintKey ^ blacklistHintMask), new Object[blacklistHintLogArgCount]);
                // cancelRefresh is called on the old filter before its reference is dropped, so
                // each path that discards a filter does this first.
                if (blacklist != null) {
                    blacklist.cancelRefresh();
                }
                blacklist = null;
            } else {
                // An existing filter is reused and only given the new addresses; a new one is
                // created only when none exists.
                if (blacklist == null) {
                    blacklist = new AddressFilter(settings);
                }
                blacklist.updateAddresses(blacklistAddresses);
            }
        } else {
            if (blacklist != null) {
                blacklist.cancelRefresh();
            }
            blacklist = null;
        }

        whitelistEnabled = BotConfig.WHITELIST_ENABLED.asBoolean();
        if (whitelistEnabled) {
            List<String> whitelistAddresses = BotConfig.WHITELIST_ADDRESSES.asList(new Object[whitelistQueryArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            // Same handling as the blacklist: an empty list after removing nulls logs a warning
            // and discards any existing whitelist filter.
            if (whitelistAddresses.isEmpty()) {
                ConsoleLogger.warn(decodeF(emptyWhitelistIndex & emptyWhitelistIndexMask, emptyWhitelistKey), new Object[whitelistLogArgCount]);
                if (whitelist != null) {
                    whitelist.cancelRefresh();
                }
                whitelist = null;
            } else {
                if (whitelist == null) {
                    whitelist = new AddressFilter(settings);
                }
                whitelist.updateAddresses(whitelistAddresses);
            }
        } else {
            if (whitelist != null) {
                whitelist.cancelRefresh();
            }
            whitelist = null;
        }
    }

    public static int getThreshold() {
        return threshold;
    }

    public static boolean isBlacklistEnabled() {
        return blacklistEnabled;
    }

    public static boolean isGeoCheckEnabled() {
        return geoCheckEnabled;
    }

    public static boolean isBlacklisted(InetAddress address) {
        // Addresses excluded by BotConfig.isExcluded return the miss result before any filter is
        // consulted; the hit and miss fields are read through their lowest bit.
        return BotConfig.isExcluded(address, address.getHostAddress()) ? (blacklistMissResult & 1) != 0 : (blacklist == null || blacklist.matchesAddress(address)) ? (blacklistHitResult & 1) != 0 : (blacklistMissResult & 1) != 0;
    }

    public static boolean isWhitelisted(InetAddress address) {
        // A null whitelist, from being disabled or from an empty list, always yields the miss
        // result.
        return whitelist != null && whitelist.matchesAddress(address) ? (whitelistHitResult & 1) != 0 : (whitelistMissResult & 1) != 0;
    }

    /**
     * Runs once from the static initializer to fill encodedStrings, and any failure is rethrown
     * unchecked so it stops class initialization.
     */
    private static void initStrings() {
        try {
            encryptedKey = -5913651723444634355L;
            // The key is split most significant byte first: byte 0 is key >>> 56, and for i = 1
            // the shift key << 8 >>> 56 picks bits 55 to 48.
            long key = encryptedKey ^ 0xf505d421c2b74baeL;
            Cipher aes =
                    Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            aes.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With groupCount at 1 the loop visits i = 0 only, so case 0 fills slots 0 to 5 and
            // the later cases are not reached.
            int groupCount = 1;
            for (int i = 0; i < groupCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecryptor13.decrypt("", (byte) 46, 67);
                        encodedStrings[1] = StringDecryptor13.unmask("", (byte) 46, 69);
                        encodedStrings[2] = MessageDecoder7.reveal("", (byte) 46, 70);
                        encodedStrings[3] = DescriptorDecoder.unmask("", (byte) 46, 69);
                        encodedStrings[4] = DecoderSix.decipher("", (byte) 46, 66);
                        encodedStrings[5] = MessageDecoder8.reveal("", (byte) 46, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderNine.decipher("", (byte) 46, 66);
                        encodedStrings[1] = ErrorMessageDecoder.decipher("", (byte) 46, 66);
                        encodedStrings[2] = DecoderEight.decode("", (byte) 46, 65);
                        encodedStrings[3] = StringCipherGamma.unmask("", (byte) 46, 69);
                        encodedStrings[4] = StringDecoderTwo.decipher("", (byte) 46, 66);
                        encodedStrings[5] = MessageDecoder1.decrypt("", (byte) 46, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherBeta.unscramble("", (byte) 46, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderTwo.decode("", (byte) 46, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * categoryId must be one of the four category bytes; a negative or larger byte throws
     * ArrayIndexOutOfBoundsException. While ConsoleLogger.isThrottling() is false the normal
     * result is returned and no counter changes.
     */
    public static boolean exceedsRate(byte categoryId) {
        if (!ConsoleLogger.isThrottling()) {
            return rateNormalResult != 0;
        }
        long currentKey = System.currentTimeMillis();
        // Once at least windowTicks milliseconds have passed since the window start, every call
        // increments the counter and returns the exceeded result.
        if (currentKey - windowStarts[categoryId] >= windowTicks) {
            // getAndIncrement compares the count before this call, so with a limit of 3 the fourth
            // call after the window gap sees 3, moves the window start to now and resets the
            // counter.
            if (rateCounters[categoryId].getAndIncrement() >= categoryLimits[categoryId]) {
                windowStarts[categoryId] = currentKey;
                rateCounters[categoryId].set(counterReset);
            }
            return rateExceededResult != 0;
        }
        return rateNormalResult != 0;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class, adapts it with asType to the type the caller
            // asked for and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ProxyPolicy.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderSeven.decode("", (byte) 110, 65), ProxyPolicy.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup and asType failures are rethrown as RuntimeException with the requested name
            // and type in the message.
            throw new RuntimeException(StringCipherBeta.unmask("", (byte) 110, 69) + name + DecoderFive.decrypt("", (byte) 110, 67) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 3 and the same constant as in initStrings, so callers pass the
        // key already combined with its mask.
        long key = seed ^ 0x3L ^ 0xf505d421c2b74baeL;
        // Decoding happens only on the first request for an index; later calls return the cached
        // string. index must be valid for both string arrays.
        if (decodedStrings[index] == null) {
            Cipher aes;
            SecretKeyFactory factory;
            try {
                aes = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decrypt("", (byte) 112, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes and the key bytes come from the derived long, most
            // significant byte first, as in initStrings.
            aes.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encodedStrings[index] must be valid Base64 ciphertext; a null entry or bad padding
            // throws instead of caching.
            decodedStrings[index] = new String(aes.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static boolean isWhitelistEnabled() {
        return whitelistEnabled;
    }

    /**
     * Unchecked cast through the type variable, letting initStrings throw any Throwable without
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links the CallSite in cell 0 on first use and then invokes its target with (int, long),
     * which must match stringType exactly for invokeExact. decodeB to decodeF repeat this with
     * cells 2 to 6.
     */
    private static String decodeA(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                // A LinkageError from linking is stored in the cell, so every later call rethrows
                // it rather than linking again.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // The cast to String and the (int, long) argument types form the exact signature
            // invokeExact checks against the target.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches, in cell 1, a handle to a static method of this class with the bootstrapType
     * signature, the shape of bootstrap; it is shared by all six decode methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyPolicy.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageError through failure, so the cell
                // always stores an error type that get can throw unchecked.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the parameter order that CallSiteLinkage.site
     * supplies as callerMetadata.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type requested for every decode call site: an int index and a long key returning String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same linking as decodeA using cell 2; used for the prefix of the missing-class warning.
     */
    private static String decodeB(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking using cell 3; used for the suffix of the missing-class warning.
     */
    private static String decodeC(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking using cell 4; used for the first empty-blacklist warning.
     */
    private static String decodeD(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking using cell 5; used for the second warning logged with an empty blacklist.
     */
    private static String decodeE(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking using cell 6; used for the empty-whitelist warning, whose index is masked
     * before the call.
     */
    private static String decodeF(int index, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}

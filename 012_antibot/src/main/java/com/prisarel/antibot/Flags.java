/*
 * Holds the anti-bot settings read from ClientActions and answers runtime checks against them.
 * update() reads the flags and result index and confirms a required class is present, turning
 * protection off with a warning if it is not. It then creates, refreshes or discards two Blacklist
 * instances, one fed by the protection rules and one by the listener addresses. isAddressBlocked
 * and isBlacklisted consult those instances, and tryAcquire keeps per-id rate windows in three
 * parallel arrays built by the static initializer. Warning texts come from lazily linked call
 * sites that Base64-decode, DES-decrypt and cache strings.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Flags {

    /**
     * Written only by update(), so it stays false until update() has run at least once.
     */
    private static boolean enabled;
    private static boolean protectionEnabled;

    public static boolean isEnabled(){return enabled;}

    /**
     * The result comes from the lowest bit of blockedFlag or fallbackFlag, not from a literal, so
     * only bit 0 of those fields matters.
     */
    public static boolean isAddressBlocked(InetAddress address) {
        // Exclusion is tested first and short-circuits the blacklist lookup; a null blacklist
        // (protection off or no rules) takes the same branch as an address the blacklist reports
        // as blocked.
        if (!ClientActions.isExcluded(address, address.getHostAddress()) && (blacklist == null || blacklist.isBlocked(address))) {
            return (blockedFlag & 1) != 0;
        }
        return (fallbackFlag & 1) != 0;
    }

    public static boolean isProtectionEnabled(){return protectionEnabled;}

    // Returns true once the interval since the last reset has passed; the window is reset after the threshold is reached
    public static boolean tryAcquire(byte id) {
        // While Logger2 reports inactive, no counter or timestamp is touched and the answer is
        // always rejectedValue != 0.
        if (Logger2.isActive()) {
            long now = System.currentTimeMillis();
            // id indexes lastCallTimes, counters and thresholds directly, so it must be a
            // non-negative slot filled by the static initializer, or an array or null error
            // follows.
            if (now - lastCallTimes[id] >= intervalMillis) {
                // getAndIncrement returns the count before the increment; with a threshold of 2,
                // calls one to three see 0, 1 and 2, and the third restarts the window at now and
                // resets the counter.
                if (counters[id].getAndIncrement() >= thresholds[id]) {
                    lastCallTimes[id] = now;
                    counters[id].set(resetValue);
                }
                // Every call that finds the window open gets passedValue != 0, including the one
                // that restarts it; only later calls inside the new interval fall through to
                // rejectedValue.
                return passedValue != 0;
            }
        }
        return rejectedValue != 0;
    }

    /**
     * Declared with initializers before the static block, so they are assigned first in textual
     * order; defaultValue replaces a negative result index in update().
     */
    private static int zeroValue = Integer.reverse(0);
    private static int defaultValue = Integer.reverse(1024);

    // Constants are stored in an obfuscated form and computed at class load
    static {
        // The constants below are computed once at class load and read everywhere else through
        // these fields; the sizes and slots used further down must be assigned before the arrays
        // that depend on them.
        classNameKey = Long.reverse(7643844967769162036L);
        extraNamesCount = (0 >>> 250 | 0 << -250) & ~0;
        missingPrefixIndex = 1 >>> 224 | 1 << -224;
        missingPrefixMask = (-1 >>> 171 | -1 << ~171 + 1) & ~0;
        missingPrefixKey = Long.reverse(7643844967769162036L);
        missingSuffixIndex = Integer.reverse(1073741824);
        missingSuffixKey = Long.reverse(-2444218197540749004L);
        missingSuffixMask = Long.reverse(-5476377146882523136L);
        missingArgsCount = Integer.reverse(0);
        disabledValue = Integer.reverse(0);
        rulesArgsCount = 0 >>> 68 | 0 << -68;
        emptyRulesIndex = Integer.reverse(-1073741824);
        emptyRulesMask = (-1 >>> 126 | -1 << ~126 + 1) & ~0;
        emptyRulesKey = Long.reverse(7643844967769162036L);
        emptyRulesArgsCount = (0 >>> 213 | 0 << ~213 + 1) & ~0;
        emptyRulesHintIndex = Integer.reverse(536870912);
        emptyRulesHintMask = -1 >>> 198 | -1 << -198;
        emptyRulesHintKey = Long.reverse(7643844967769162036L);
        emptyRulesHintArgsCount = Integer.reverse(0);
        listenerArgsCount = (0 >>> 169 | 0 << -169) & ~0;
        emptyAddressesIndex = (1073741825 >>> 254 | 1073741825 << ~254 + 1) & ~0;
        emptyAddressesKey = Long.reverse(7643844967769162036L);
        emptyAddressesArgsCount = (0 >>> 211 | 0 << -211) & ~0;
        blockedFlag = (33554432 >>> 89 | 33554432 << -89) & ~0;
        fallbackFlag = Integer.reverse(0);
        trueFlag = 32768 >>> 143 | 32768 << -143;
        falseFlag = (0 >>> 195 | 0 << ~195 + 1) & ~0;
        intervalMillis = Long.reverse(684547143360315392L);
        resetValue = Integer.reverse(0);
        passedValue = Integer.reverse(Integer.MIN_VALUE);
        rejectedValue = Integer.reverse(0);
        decryptedSize = Integer.reverse(1610612736);
        encodedSize = (98304 >>> 142 | 98304 << -142) & ~0;
        firstLimiterValue = Integer.reverse(0);
        secondLimiterValue = (131072 >>> 113 | 131072 << ~113 + 1) & ~0;
        fourthLimiterValue = Integer.reverse(-1073741824);
        thirdLimiterValue = 1 >>> 159 | 1 << ~159 + 1;
        atomicCount = Integer.reverse(536870912);
        firstCounterSlot = 0 >>> 128 | 0 << ~128 + 1;
        secondCounterSlot = (1 >>> 160 | 1 << ~160 + 1) & ~0;
        thirdCounterSlot = (64 >>> 37 | 64 << ~37 + 1) & ~0;
        fourthCounterSlot = (768 >>> 232 | 768 << ~232 + 1) & ~0;
        slotCount = (8 >>> 129 | 8 << ~129 + 1) & ~0;
        firstThresholdSlot = Integer.reverse(0);
        firstThreshold = Integer.reverse(536870912);
        secondThresholdSlot = (32768 >>> 15 | 32768 << ~15 + 1) & ~0;
        secondThreshold = Integer.reverse(1073741824);
        thirdThresholdSlot = (256 >>> 199 | 256 << ~199 + 1) & ~0;
        thirdThreshold = Integer.reverse(1073741824);
        fourthThresholdSlot = Integer.reverse(-1073741824);
        fourthThreshold = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
        arraySize = 4 >>> 96 | 4 << ~96 + 1;
        firstTimeSlot = Integer.reverse(0);
        secondTimeSlot = 32768 >>> 15 | 32768 << ~15 + 1;
        thirdTimeSlot = Integer.reverse(1073741824);
        fourthTimeSlot = 786432 >>> 114 | 786432 << ~114 + 1;
        // Both string arrays must exist before initEncodedStrings runs, since it writes into
        // encodedStrings; encodedSize must be at least 6 for the writes to indices 0 to 5 to
        // succeed.
        decryptedStrings = new String[Flags.decryptedSize];
        encodedStrings = new String[Flags.encodedSize];
        initEncodedStrings();
        // The byte casts keep only the low eight bits of each computed int, and these public bytes
        // are the kind of value tryAcquire takes as its id.
        firstLimiter = (byte) Flags.firstLimiterValue;
        secondLimiter = (byte) Flags.secondLimiterValue;
        fourthLimiter = (byte) Flags.fourthLimiterValue;
        thirdLimiter = (byte) Flags.thirdLimiterValue;
        // Each slot must be distinct and below atomicCount; a slot left unset stays null, and
        // tryAcquire would throw on that id.
        AtomicInteger[] integers = new AtomicInteger[Flags.atomicCount];
        integers[Flags.firstCounterSlot] = new AtomicInteger();
        integers[Flags.secondCounterSlot] = new AtomicInteger();
        integers[Flags.thirdCounterSlot] = new AtomicInteger();
        integers[Flags.fourthCounterSlot] = new AtomicInteger();
        counters = integers;

        // Thresholds are indexed by the same ids as the counters; a slot left unset keeps the
        // array default of zero.
        int[] temp = new int[Flags.slotCount];
        temp[Flags.firstThresholdSlot] = Flags.firstThreshold;
        temp[Flags.secondThresholdSlot] = Flags.secondThreshold;
        temp[Flags.thirdThresholdSlot] = Flags.thirdThreshold;
        temp[Flags.fourthThresholdSlot] = Flags.fourthThreshold;
        thresholds = temp;

        // All timestamps start at zero, so the first call for each id sees the current time minus
        // zero, which exceeds any practical interval, and enters the window branch.
        long[] temp2 = new long[Flags.arraySize];
        temp2[Flags.firstTimeSlot] = 0L;
        temp2[Flags.secondTimeSlot] = 0L;
        temp2[Flags.thirdTimeSlot] = 0L;
        temp2[Flags.fourthTimeSlot] = 0L;
        lastCallTimes = temp2;
    }

    /**
     * blacklist serves isAddressBlocked and blacklistB serves isBlacklisted; update() alone
     * creates, reuses or clears them.
     */
    private static Blacklist blacklist;
    private static Blacklist blacklistB;
    private static boolean listenerEnabled;
    public static boolean isListenerEnabled(){return listenerEnabled;}

    /**
     * Must run before the check methods reflect configuration; it can be called again to apply
     * changed settings, reusing existing Blacklist instances where possible.
     */
    public static void update(ThrottleScheduler scheduler, boolean excludeVelocity) {
        enabled = ClientActions.ENABLED.asBoolean();
        resultIndex = ClientActions.RESULT_INDEX.asInt();
        // Any negative configured index falls back to defaultValue; zero and positive values are
        // kept as read.
        if (resultIndex < 0) {
            resultIndex = defaultValue;
        }

        String className = resolveString0(zeroValue, classNameKey);
        protectionEnabled = ClientActions.PROTECTION.asBoolean();
        ctxEnabled = ClientActions.CTX.asBoolean();
        // The class name and warning texts are resolved through cached call sites; passing a fresh
        // array of extraNamesCount elements supplies the second argument of isClassPresent.
        if (protectionEnabled && !ReflectionUtil.isClassPresent(className, new String[extraNamesCount])) {
            // The warning is skipped on Velocity when excludeVelocity is true, but protection is
            // still switched to disabledValue != 0 in both cases.
            if (scheduler.getEnvironment().getType() != VersionFlags.VELOCITY || !excludeVelocity) {
                Logger2.warn(resolveString1(missingPrefixIndex & missingPrefixMask, missingPrefixKey) + className + resolveString2(missingSuffixIndex, missingSuffixKey ^ missingSuffixMask), new Object[missingArgsCount]);
            }
            protectionEnabled = disabledValue != 0;
        }

        if (protectionEnabled) {
            // Null entries are dropped before the emptiness test, so a list holding only nulls
            // counts as empty.
            List rules = ClientActions.PROTECTION_RULES.asList(new Object[rulesArgsCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (rules.isEmpty()) {
                Logger2.warn(resolveString3(emptyRulesIndex & emptyRulesMask, emptyRulesKey), new Object[emptyRulesArgsCount]);
                Logger2.warn(resolveString4(emptyRulesHintIndex & emptyRulesHintMask, emptyRulesHintKey), new Object[emptyRulesHintArgsCount]);
                // The old instance has its refresh cancelled before the field is cleared, because
                // once cleared nothing here still references it to cancel.
                if (blacklist != null) {
                    blacklist.cancelRefresh();
                }

                blacklist = null;
            } else {
                // An existing instance is kept and only given new rules, so repeated update()
                // calls do not create extra Blacklist objects.
                if (blacklist == null) {
                    blacklist = new Blacklist(scheduler);
                }

                blacklist.updateRules(rules);
            }
        } else {
            if (blacklist != null) {
                blacklist.cancelRefresh();
            }

            blacklist = null;
        }

        // Same lifecycle as the protection blacklist, applied to blacklistB with the listener
        // address list.
        listenerEnabled = ClientActions.LISTENER.asBoolean();
        if (listenerEnabled) {
            List ips = ClientActions.LISTENER_ADDRESSES.asList(new Object[listenerArgsCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (ips.isEmpty()) {
                Logger2.warn(resolveString5(emptyAddressesIndex, emptyAddressesKey), new Object[emptyAddressesArgsCount]);
                if (blacklistB != null) {
                    blacklistB.cancelRefresh();
                }

                blacklistB = null;
            } else {
                if (blacklistB == null) {
                    blacklistB = new Blacklist(scheduler);
                }

                blacklistB.updateRules(ips);
            }
        } else {
            if (blacklistB != null) {
                blacklistB.cancelRefresh();
            }

            blacklistB = null;
        }
    }

    public static boolean isCtxEnabled(){
        return ctxEnabled;
    }

    /**
     * Returns bit 0 of trueFlag when blacklistB exists and reports the address, otherwise bit 0 of
     * falseFlag; with the listener off or no addresses configured, blacklistB is null.
     */
    public static boolean isBlacklisted(InetAddress address) {
        if (blacklistB != null && blacklistB.isBlocked(address)) {
            return (trueFlag & 1) != 0;
        } else {
            return (falseFlag & 1) != 0;
        }
    }

    private static boolean ctxEnabled;

    public static int getResultIndex() {
        return resultIndex;
    }

    public static final byte firstLimiter;
    public static final byte secondLimiter;
    public static final byte thirdLimiter;
    public static final byte fourthLimiter;
    /**
     * encodedStrings holds Base64 ciphertexts filled at class load; decryptedStrings caches
     * plaintexts by the same index, filled on first request in a().
     */
    private static String[] encodedStrings;
    private static String[] decryptedStrings;
    private static int encodedSize;
    private static int decryptedSize;
    /**
     * Set inside initEncodedStrings and XOR-ed with a fixed mask to form the DES key used there.
     */
    private static long cipherKey;
    private static long intervalMillis;
    private static int resetValue;
    /**
     * The three arrays are parallel and indexed by a limiter id: the call count, the count that
     * closes a window, and the time the current window started.
     */
    private static final AtomicInteger[] counters;
    private static final int[] thresholds;
    private static final long[] lastCallTimes;
    private static int resultIndex;
    private static int falseFlag;
    private static int trueFlag;
    private static int blockedFlag;
    private static int fallbackFlag;
    private static int passedValue;
    private static int rejectedValue;

    private static long classNameKey;
    private static int extraNamesCount;
    private static int missingPrefixIndex;
    private static int missingPrefixMask;
    private static long missingPrefixKey;
    private static int missingSuffixIndex;
    private static long missingSuffixKey;
    private static long missingSuffixMask;
    private static int missingArgsCount;
    private static int disabledValue;
    private static int rulesArgsCount;
    private static int emptyRulesIndex;
    private static int emptyRulesMask;
    private static long emptyRulesKey;
    private static int emptyRulesArgsCount;
    private static int emptyRulesHintIndex;
    private static int emptyRulesHintMask;
    private static long emptyRulesHintKey;
    private static int emptyRulesHintArgsCount;
    private static int listenerArgsCount;
    private static int emptyAddressesIndex;
    private static long emptyAddressesKey;
    private static int emptyAddressesArgsCount;

    private static int firstLimiterValue;
    private static int secondLimiterValue;
    private static int thirdLimiterValue;
    private static int fourthLimiterValue;
    private static int atomicCount;
    private static int firstCounterSlot;
    private static int secondCounterSlot;
    private static int thirdCounterSlot;
    private static int fourthCounterSlot;
    private static int slotCount;
    private static int firstThresholdSlot;
    private static int firstThreshold;
    private static int secondThresholdSlot;
    private static int secondThreshold;
    private static int thirdThresholdSlot;
    private static int thirdThreshold;
    private static int fourthThresholdSlot;
    private static int fourthThreshold;
    private static int arraySize;
    private static int firstTimeSlot;
    private static int secondTimeSlot;
    private static int thirdTimeSlot;
    private static int fourthTimeSlot;

    /**
     * Caches, per numbered cell, either a linked value or the LinkageError raised while linking,
     * so linking is attempted at most once per successful cell and a failure is replayed on every
     * later use.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 1 holds the bootstrap handle; cells 0 and 2 to 6 hold the call sites of
         * resolveString0 to resolveString5, which accounts for all seven cells.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores when the cell is still empty, so with racing threads the first
         * result wins and every caller returns that stored entry rather than its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call instead of retrying the link, so a failed cell
         * stays failed for the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] must be the expected MethodType; a bootstrap result that is not a CallSite,
         * or whose target type differs, is rejected.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals((java.lang.invoke.MethodType) arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error class, starting from IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // The checks run in sequence and each match overwrites the previous choice, so the
            // last matching type determines the result.
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            // The original exception, or its cause when present, is attached so the reflective
            // failure stays visible in the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked generic cast lets a checked Throwable leave a method that does not declare
         * it; the return type only allows call sites to write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    // Decrypts and caches the string at the given index; the method is looked up by its name "a"
    private static String a(int index, long constant)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs fold into a single key derivation; the same mask is applied in
        // initEncodedStrings, and the result becomes the 64-bit DES key material.
        constant ^= 0x2DL;
        constant ^= 0xD3B3EDBD581A5519L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // rather than a checked exception.
                throw new RuntimeException(ErrorMessageDecoder2.fifth("", (byte) 104, 69));
            }

            // Key bytes are taken from most to least significant: for i1 equal to 1, shifting left
            // by 8 drops the top byte and the unsigned shift by 56 leaves the second-highest byte
            // in the low eight bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (constant >>> 56);
            int i1 = 1;
            while (i1 < 8) {
                keyBytes[i1] = (byte) (int) (constant << i1 * 8 >>> 56);
                ++i1;
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the DES block
            // size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text; it is decoded to ciphertext, decrypted, and read back as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Bootstrap that links a string call site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found method is adapted with asType to the requested call-site type and wrapped in a
        // MutableCallSite; CallSiteLinkage.site later checks that the target type matches.
        try {
            return new MutableCallSite(lookup.findStatic(Flags.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.first("", (byte) 115, 65),
                            Flags.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or descriptor failures become a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(LinkErrorDecoder.second("", (byte) 115, 66) + name
                    + MessageDecoder.fourth("", (byte) 115, 68) + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer and fills encodedStrings; a() relies on those entries
     * when it decrypts.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = 3207566153117739131L;
            // The key is derived like the one in a(), by XOR-ing with the same mask and splitting
            // the long into eight big-endian bytes.
            long n = cipherKey ^ 0xD3B3EDBD581A5519L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (n >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (int) (n << i * 8 >>> 56);
                ++i;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count at 1 the loop body runs once, for i1 equal to 0, which fills indices 0 to
            // 5.
            int count = 1;

            int i1 = 0;
            while (i1 < count) {
                switch (i1) {
                    case 0: {
                        encodedStrings[0] = MethodCipher.fifth("", (byte) 46, 69);
                        encodedStrings[1] = StringCipherG2.fifth("", (byte) 46, 69);
                        encodedStrings[2] = ErrorMessageDecoder2.second("", (byte) 46, 66);
                        encodedStrings[3] = ErrorTextDecoder.first("", (byte) 46, 65);
                        encodedStrings[4] = MenuTextDecoder.first("", (byte) 46, 65);
                        encodedStrings[5] = StringCipherC.first("", (byte) 46, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringCipherH.second("", (byte) 46, 66);
                        encodedStrings[1] = StringCipherF.second("", (byte) 46, 66);
                        encodedStrings[2] = StringCipherB.fifth("", (byte) 46, 69);
                        encodedStrings[3] = StringCipherC.fourth("", (byte) 46, 68);
                        encodedStrings[4] = MethodDescriptorDecoder.third("", (byte) 46, 67);
                        encodedStrings[5] = StringDecoderG.sixth("", (byte) 46, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ChatTextDecoder.second("", (byte) 46, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageDecoder.first("", (byte) 46, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                ++i1;
            }
        } catch (Throwable e) {
            // Any failure is rethrown unchanged; thrown from the static initializer, it fails
            // class initialization.
            throw rethrow(e);
        }
    }

    /**
     * Same unchecked-cast rethrow as CallSiteLinkage.pass, letting checked throwables escape
     * without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each resolveString method owns one cell, links its call site on first use through
     * bootstrapHandle, and then invokes the target with its two arguments.
     */
    private static String resolveString0(int callSiteId, long constantPool) {
        // Cell 0 caches this method's call site, or the LinkageError raised while linking it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the static argument types to match stringSiteType exactly, as int
            // and long here, and the String cast fixes the return type.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle shared by all six string call sites; reflective
     * failures are mapped to LinkageError subclasses through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Flags.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * The type of bootstrap(): a Lookup, a name and a MethodType in, an Object out.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    /**
     * Call-site type (int, long) to String, which must agree with the argument order passed to
     * invokeExact.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Cell 2; otherwise identical to resolveString0, and used for the prefix of the missing-class
     * warning.
     */
    private static String resolveString1(int callSiteId, long constantPool) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 3; used for the suffix of the missing-class warning.
     */
    private static String resolveString2(int callSiteId, long constantPool) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4; used for the first warning about empty protection rules.
     */
    private static String resolveString3(int callSiteId, long constantPool) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 5; used for the second warning about empty protection rules.
     */
    private static String resolveString4(int callSiteId, long constantPool) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 6; used for the warning about an empty listener address list.
     */
    private static String resolveString5(int callSiteId, long constantPool) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSiteId, constantPool);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
}

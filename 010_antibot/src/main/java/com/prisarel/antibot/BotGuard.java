/*
 * Decides, from the plugin's settings, whether bot protection, an address filter and an address
 * block list are active, and answers per-address and per-index rate checks from that cached state.
 * refresh() reads the rules, creates, updates or cancels the two AddressFilter instances and
 * stores flags that the static getters then return. checkRate() keeps a counter and a timestamp
 * per index in parallel arrays built by the static initializer. Log texts are decrypted lazily:
 * each decryptSiteN() links a call site through bootstrap() to the private method a(), which
 * decodes and caches one entry of encodedStrings.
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

public class BotGuard {

    /**
     * Length of the rate window in milliseconds, compared in checkRate() against the difference of
     * two System.currentTimeMillis() readings.
     */
    private static final long rateWindowMillis = Long.reverse(684547143360315392L);

    /**
     * These flags and filters are written only by refresh() and read by the static getters and
     * address checks, so they hold defaults until the first refresh.
     */
    private static boolean protectionEnabled;
    private static boolean listEnabled;
    private static boolean guardEnabled;
    private static boolean blockListEnabled;
    /**
     * Number reported by getThreshold(); refresh() replaces negative configured values with
     * defaultLimit.
     */
    private static int threshold;
    /**
     * Filter consulted by isSuspiciousAddress(); null whenever the filter is off or its address
     * list is empty.
     */
    private static AddressFilter listFilter;
    /**
     * Filter consulted by isListedAddress(); null whenever the block list is off or has no
     * addresses.
     */
    private static AddressFilter addressFilter;

    /**
     * Rereads every rule and brings both filters in line with it, so it can be called repeatedly;
     * firstRun only affects whether a missing-class warning is logged.
     */
    public static void refresh(PluginHost plugin, boolean firstRun) {
        protectionEnabled = GuardSettings.protectionRule.isEnabled();
        threshold = GuardSettings.thresholdRule.getValue();
        // For example a configured value of -1 falls back to defaultLimit, while 0 is kept as is.
        if (threshold < 0) {
            threshold = BotGuard.defaultLimit;
        }

        // filter settings
        String listLabel = decryptSite0(stringKeyIndex, keyD);
        listEnabled = GuardSettings.filterRule.isEnabled();
        guardEnabled = GuardSettings.listRule.isEnabled();
        if (listEnabled && !ReflectionChecks.isClassPresent(listLabel, new String[zeroE])) {
            // the filter needs the class named by listLabel
            if (plugin.getMessenger().getMode() != Alias.DEFAULT || !firstRun) {
                // Skipped only when the messenger mode is DEFAULT and this is the first run; any
                // later refresh logs the warning.
                Logger2.log(decryptSite1(blockMaskF, keyG ^ keyH)
                    + listLabel + decryptSite2(loopIndex, timeKeyJ), new Object[noArgCount]);
            }
            // zeroL is built from zero, so this turns the filter flag off and the branch below
            // then cancels and clears listFilter.
            listEnabled = zeroL != 0;
        }
        if (listEnabled) {
            // Null entries are dropped before the list reaches AddressFilter.update() or the
            // emptiness test.
            List addresses = GuardSettings.firstList.lookupAll(new Object[emptyArgCount]).stream()
                    .filter(Objects::nonNull).collect(Collectors.toList());
            // A list left empty after dropping nulls is treated like a disabled filter: two
            // messages are logged and any existing filter is cancelled and released.
            if (addresses.isEmpty()) {
                Logger2.log(decryptSite3(sizeN, keyO ^ keyP), new Object[zeroQ]);
                Logger2.log(decryptSite4(sizeR, keyS), new Object[zeroT]);
                if (listFilter != null) {
                    listFilter.cancel();
                }
                listFilter = null;
            } else {
                // An existing filter is reused and only given the new list, so repeated refreshes
                // don't create extra AddressFilter instances.
                if (listFilter == null) {
                    listFilter = new AddressFilter(plugin);
                }
                listFilter.update(addresses);
            }
        } else {
            if (listFilter != null) {
                listFilter.cancel();
            }
            listFilter = null;
        }

        // Same lifecycle as the filter above, applied to the block list and addressFilter with a
        // single log message when the list is empty.
        blockListEnabled = GuardSettings.blockListRule.isEnabled();
        if (blockListEnabled) {
            List addresses = GuardSettings.blockListValues.lookupAll(new Object[zeroU]).stream()
                    .filter(Objects::nonNull).collect(Collectors.toList());
            if (addresses.isEmpty()) {
                Logger2.log(decryptSite5(thresholdV, keyW), new Object[zeroX]);
                if (addressFilter != null) {
                    addressFilter.cancel();
                }
                addressFilter = null;
            } else {
                if (addressFilter == null) {
                    addressFilter = new AddressFilter(plugin);
                }
                addressFilter.update(addresses);
            }
        } else {
            if (addressFilter != null) {
                addressFilter.cancel();
            }
            addressFilter = null;
        }
    }

    /**
     * rateIndex selects one of four slots in counters, thresholds and lastRateTime, so only 0 to 3
     * are valid; any other byte, including a negative one, throws ArrayIndexOutOfBoundsException.
     */
    public static boolean checkRate(byte rateIndex) {
        // With debug logging off the counters and timestamps are left untouched and the falseFlag
        // result is returned.
        if (!Logger2.isDebugEnabled()) {
            return falseFlag != 0;
        }
        long now = System.currentTimeMillis();
        // Inside the window that follows the last reset every call takes the else branch without
        // counting.
        if (now - BotGuard.lastRateTime[rateIndex] >= rateWindowMillis) {
            // Example with a threshold of 2 once the window has passed: calls see counts 0 and 1
            // and change nothing, the third sees 2, stores now and resets the counter, and calls
            // then take the else branch until rateWindowMillis has elapsed again.
            if (counters[rateIndex].getAndIncrement() >= thresholds[rateIndex]) {
                BotGuard.lastRateTime[rateIndex] = now;
                counters[rateIndex].set(resetValue);
            }
            return limitedResult != 0;
        } else {
            return falseFlag != 0;
        }
    }

    public static boolean isBlockListEnabled() {
        return blockListEnabled;
    }

    public static boolean isProtectionEnabled() {
        return protectionEnabled;
    }

    public static boolean isFilterEnabled() {
        return listEnabled;
    }

    /**
     * Picks the low bit of blockMaskA when addressFilter exists and blocks the address, otherwise
     * the low bit of blockMaskB, so a disabled or empty block list always yields the blockMaskB
     * result.
     */
    public static boolean isListedAddress(InetAddress address) {
        return addressFilter != null && addressFilter.isBlocked(address)
                ? (blockMaskA & 1) != 0 : (blockMaskB & 1) != 0;
    }

    public static boolean isGuardEnabled() {
        return guardEnabled;
    }

    /**
     * The blockMaskY result needs both an address not matched by GuardSettings.matchesAddress()
     * and either no listFilter or a listFilter that blocks it; with listFilter null the outcome
     * rests on the settings match alone.
     */
    public static boolean isSuspiciousAddress(InetAddress address) {
        return !GuardSettings.matchesAddress(address, address.getHostAddress())
                && (listFilter == null || listFilter.isBlocked(address))
                ? (blockMaskY & 1) != 0 : (blockMaskZ & 1) != 0;
    }

    public static int getThreshold() {
        return threshold;
    }

    /**
     * Int fields of this form rotate a literal right by the shift count, since x >>> n | x << -n
     * rotates and ~n + 1 equals -n; values are fixed once the class loads.
     */
    private static int stringKeyIndex = 0 >>> 38 | 0 << ~38 + 1;

    /**
     * Each decryptSiteN() call pairs an int index into encodedStrings with a long key like this
     * one, which a() folds into the key it decrypts with.
     */
    private static long keyD = Long.reverse(-8105079244547113676L);

    private static int zeroE = Integer.reverse(0);

    private static int blockMaskF = 16777216 >>> 120 | 16777216 << ~120 + 1;

    /**
     * Used only as keyG ^ keyH at the call site, so the pair together forms one key value.
     */
    private static long keyG = Long.reverse(2703559861142076724L);

    private static long keyH = Long.reverse(-6196953087261802496L);

    private static int loopIndex = (33554432 >>> 216 | 33554432 << -216) & ~0;

    private static long timeKeyJ = Long.reverse(-8105079244547113676L);

    private static int noArgCount = (0 >>> 218 | 0 << ~218 + 1) & ~0;

    private static int zeroL = Integer.reverse(0);

    private static int emptyArgCount = (0 >>> 100 | 0 << ~100 + 1) & ~0;

    private static int sizeN = (393216 >>> 177 | 393216 << -177) & ~0;

    private static long keyO = Long.reverse(2703559861142076724L);

    private static long keyP = Long.reverse(-6196953087261802496L);

    private static int zeroQ = Integer.reverse(0);

    private static int sizeR = 33554432 >>> 247 | 33554432 << ~247 + 1;

    private static long keyS = Long.reverse(-8105079244547113676L);

    private static int zeroT = Integer.reverse(0);

    private static int zeroU = Integer.reverse(0);

    private static int thresholdV = Integer.reverse(-1610612736);

    private static long keyW = Long.reverse(-8105079244547113676L);

    private static int zeroX = Integer.reverse(0);

    private static int blockMaskY = Integer.reverse(Integer.MIN_VALUE);

    private static int blockMaskZ = (0 >>> 193 | 0 << ~193 + 1) & ~0;

    private static int blockMaskA = Integer.reverse(Integer.MIN_VALUE);

    private static int blockMaskB = Integer.reverse(0);

    private static int resetValue = 0 >>> 77 | 0 << -77;

    private static int limitedResult = Integer.reverse(Integer.MIN_VALUE);

    private static int falseFlag = (0 >>> 150 | 0 << ~150 + 1) & ~0;

    /**
     * Assigned from markerU by the static initializer, as are the three other public marker bytes.
     */
    public static final byte markerByte;

    private static int sizeStrings = 48 >>> 195 | 48 << -195;

    private static int sizeDecode = Integer.reverse(1610612736);

    private static int markerT = Integer.reverse(1073741824);

    private static int markerS = (16 >>> 132 | 16 << -132) & ~0;

    private static int markerR = 0 >>> 142 | 0 << -142;

    private static int markerU = (48 >>> 100 | 48 << -100) & ~0;

    public static final byte markerTByte;

    public static final byte markerByteS;

    public static final byte markerRByte;

    private static int counterCount = Integer.reverse(536870912);

    private static int counterIndexA = (0 >>> 121 | 0 << ~121 + 1) & ~0;

    private static int counterIndexB = Integer.reverse(Integer.MIN_VALUE);

    private static int counterIndexE = (131072 >>> 176 | 131072 << -176) & ~0;

    private static int maskD = Integer.reverse(-1073741824);

    private static int sizeAR = Integer.reverse(536870912);

    private static int counterIndexZ = Integer.reverse(0);

    private static int rateIndexA = 64 >>> 4 | 64 << ~4 + 1;

    private static int rateIndexB = 4 >>> 98 | 4 << ~98 + 1;

    private static int thresholdB = (8388608 >>> 118 | 8388608 << -118) & ~0;

    private static int thresholdIndex = 256 >>> 231 | 256 << ~231 + 1;

    private static int limitC = (2048 >>> 234 | 2048 << -234) & ~0;

    private static int counterIndexD = 12582912 >>> 118 | 12582912 << ~118 + 1;

    private static int thresholdC = Integer.reverse(Integer.MIN_VALUE);

    private static int sizeBA = Integer.reverse(536870912);

    private static int rateIndexD = (0 >>> 33 | 0 << ~33 + 1) & ~0;

    private static int rateIndexC = Integer.reverse(Integer.MIN_VALUE);

    private static int rateIndexF = Integer.reverse(1073741824);

    private static int rateIndexE = 768 >>> 8 | 768 << -8;

    static {
        // Runs after the field initializers written above it but before cells and defaultLimit get
        // their values, so nothing called from here may reach decryptSiteN() or refresh().
        decryptedStrings = new String[sizeStrings];
        encodedStrings = new String[sizeDecode];
        // Must follow the two allocations, since initStrings() writes into encodedStrings.
        initStrings();
        markerTByte = (byte) markerT;
        markerByteS = (byte) markerS;
        markerRByte = (byte) markerR;
        markerByte = (byte) markerU;
        // Four counters, thresholds and timestamps form parallel arrays indexed by the rateIndex
        // passed to checkRate().
        counters = new AtomicInteger[] { new AtomicInteger(), new AtomicInteger(), new AtomicInteger(), new AtomicInteger() };
        thresholds = new int[] { rateIndexA, thresholdB, limitC, thresholdC };
        lastRateTime = new long[] { 0L, 0L, 0L, 0L };
    }

    /**
     * Cache of decrypted texts filled by a(); a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings;

    /**
     * Base64 ciphertexts filled by initStrings() and read by a() with the same index.
     */
    private static String[] encodedStrings;

    private static long cipherKey;

    /**
     * Per-index counts that checkRate() compares counters against before resetting a slot.
     */
    private static final int[] thresholds;

    /**
     * Fills encodedStrings from the decode helpers; any failure, checked or not, escapes through
     * sneakyThrow() and therefore aborts class initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = 3223739528868995492L;
            // Derives the key the same way a() does, XORing with the same constant.
            long decryptionKey = cipherKey ^ 0xac62e6537f64c773L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The long is split big-endian into eight bytes: a key of 0x0102030405060708 yields
            // bytes 01 through 08, since shifting left by j*8 and then right by 56 isolates byte j
            // from the top.
            keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (decryptionKey << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                case 0:
                    // Each slot index here must match the index that the decryptSiteN() callers
                    // pass to a().
                    encodedStrings[0] = SharedStringParts.decode("", (byte) 91, 66);
                    encodedStrings[1] = SlotOneText.decode("", (byte) 91, 69);
                    encodedStrings[2] = SlotTwoText.decode("", (byte) 91, 70);
                    encodedStrings[3] = SlotThreeText.decode("", (byte) 91, 65);
                    encodedStrings[4] = SlotFourText.decode("", (byte) 91, 66);
                    encodedStrings[5] = SlotFiveText.decode("", (byte) 91, 66);
                    break;
                case 1:
                    encodedStrings[0] = SecondPassHeadText.decode("", (byte) 91, 67);
                    encodedStrings[1] = SecondPassMiddleText.decode("", (byte) 91, 65);
                    encodedStrings[2] = SecondPassBodyText.decode("", (byte) 91, 69);
                    encodedStrings[3] = SharedStringParts.decodeSecond("", (byte) 91, 67);
                    encodedStrings[4] = SecondPassTailText.decode("", (byte) 91, 68);
                    encodedStrings[5] = SecondPassTailText.decodeSecond("", (byte) 91, 65);
                    break;
                case 2:
                    encodedStrings[0] = ThirdPassText.decode("", (byte) 91, 66);
                    break;
                case 4:
                    encodedStrings[0] = FifthPassText.decode("", (byte) 91, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so callers see its real type rather than
            // a wrapper.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Looks up the static method a() with a descriptor held as text, adapts it to the requested
     * type and wraps it in a MutableCallSite for decryptSiteN() to invoke.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotGuard.class, new String(new byte[] {97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 57, 67), BotGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message appends the requested name and type so a failed link can be traced to
            // its call site.
            throw new RuntimeException(LinkFailureText.decode("", (byte) 57, 69)
                    + method + SharedStringParts.decodeThird("", (byte) 57, 69) + type.toString(), e);
        }
    }

    // found by its name "a" through bootstrap(), so the name has to stay
    private static String a(int i, long str) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same key derivation as initStrings(), with str first XORed by 0x55, so the caller's long
        // is the real key input.
        long decryptionKey = str ^ 0x55L ^ 0xac62e6537f64c773L;
        String scr = decryptedStrings[i];
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (scr == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherFailureText.decode("", (byte) 95, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int j = 1; j < keyBytes.length; j++) {
                keyBytes[j] = (byte) (int) (decryptionKey << j * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes slot i, decrypts it and reads the bytes as UTF-8; a wrong key or
            // corrupt text surfaces as the declared BadPaddingException or
            // IllegalBlockSizeException.
            scr = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
            decryptedStrings[i] = scr;
        }
        return scr;
    }

    /**
     * Seven link slots: 0 for decryptSite0(), 1 for the bootstrap handle, and 2 to 6 for
     * decryptSite1() to decryptSite5().
     */
    private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * remembered instead of retried.
     */
    private static final class CallSiteCache {

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the stored error each time, so every later call through a failed site sees the
         * same LinkageError.
         */
        Object get() { if (error != null) { throw this.error; } return value; }

        /**
         * compareAndSet lets only the first thread install a cache; a thread that loses the race
         * gets the winner's entry back, so all callers share one result.
         */
        static CallSiteCache keep(int i, Object v, LinkageError e) {
            CallSiteCache cache = new CallSiteCache(v, e);
            cells.compareAndSet(i, null, cache); return cells.get(i);
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> refc = (Class<?>) args[2];
                return MethodHandles.identity(refc).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object val = bootstrap.invokeWithArguments(args);
                if (!(val instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) val;
                // invokeExact in the callers needs this exact match; otherwise the mismatch would
                // surface only at invocation time.
                if (!site.getTarget().type().equals(args[2])) throw
                        new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                // Errors pass through unchanged, while checked and runtime exceptions are wrapped
                // as BootstrapMethodError, which the callers cache as a LinkageError.
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            } 
        }

        /**
         * Generic cast trick that lets any throwable, including checked ones, leave a method that
         * declares none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Maps reflective lookup failures to the matching LinkageError subclass, with
         * IncompatibleClassChangeError for anything unmatched; a LinkageError cause is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError wrapper = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) wrapper = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) wrapper = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) wrapper = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            wrapper.initCause(e.getCause() == null ? e : e.getCause());
            return wrapper;
        }
    }

    /**
     * Same unchecked rethrow as CallSiteCache.pass(), used by initStrings().
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Type (Lookup, String, MethodType)Object, the shape of bootstrap().
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Type (int, long)String, matching a() and the invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Resolves the bootstrap method once, storing the handle or the lookup failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Links cell 0 on first use and then invokes the site target with (i, s); any failure from a()
     * is rethrown as is through CallSiteCache.pass().
     */
    private static String decryptSite0(int i, long s) {
        CallSiteCache cache = cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // The cast to String and the int and long arguments must match decryptType() exactly,
            // or invokeExact throws WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Same as decryptSite0() but linked through cell 2.
     */
    private static String decryptSite1(int i, long s) {
        CallSiteCache cache = cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Same pattern, linked through cell 3.
     */
    private static String decryptSite2(int i, long s) {
        CallSiteCache cache = cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Same pattern, linked through cell 4.
     */
    private static String decryptSite3(int i, long s) {
        CallSiteCache cache = cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Same pattern, linked through cell 5.
     */
    private static String decryptSite4(int i, long s) {
        CallSiteCache cache = cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Same pattern, linked through cell 6.
     */
    private static String decryptSite5(int i, long s) {
        CallSiteCache cache = cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(i, s);
        } catch (Throwable target) {
            throw CallSiteCache.pass(target);
        }
    }

    /**
     * Counts calls per rate index since the last reset; AtomicInteger keeps getAndIncrement() and
     * set() atomic per slot.
     */
    private static final AtomicInteger[] counters;

    /**
     * Time of the last reset per rate index in milliseconds; the slots start at zero.
     */
    private static final long[] lastRateTime;

    /**
     * Assigned after the static block runs, since it is not a compile-time constant, so only later
     * code such as refresh() may read it.
     */
    private static final int defaultLimit = Integer.reverse(1024);
}

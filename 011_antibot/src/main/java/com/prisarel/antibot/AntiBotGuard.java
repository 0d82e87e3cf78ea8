/*
 * Decides whether a connecting address is blocked and throttles repeated events per numbered slot.
 * apply reads options from AddressChecks and ConsoleLogger, creates, updates or drops two
 * AddressFilter instances from list options, and caches the flags that the small getters return;
 * isBlocked and isSecondFilterBlocked then consult those filters, and checkRate uses per-slot
 * counters, limits and timestamps. Message strings are kept as Base64 ciphertext and decoded
 * lazily through method-handle call sites that are linked once and cached in Linkage cells. The
 * static initializer fills every table the other methods index, and until apply runs the filters
 * are null and the flags hold their defaults.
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
 * All state is static, so there is one shared configuration per class loader, and every call to
 * apply replaces it.
 */
public class AntiBotGuard {

    /**
     * Per-slot hit counters indexed by the byte passed to checkRate; slots the static initializer
     * does not fill stay null.
     */
    private static final AtomicInteger[] counters;
    /**
     * Time in milliseconds at which each slot last reached its limit; checkRate measures
     * intervalMillis from here.
     */
    private static final long[] lastTimes;
    /**
     * Per-slot number of passes allowed before the slot is held back for intervalMillis.
     */
    private static final int[] limitTable;
    private static long intervalMillis;
    /**
     * trueResult and deniedResult are ints turned into checkRate's boolean by comparing them with
     * zero.
     */
    private static int trueResult;
    private static int deniedResult;
    private static int resetValue;
    private static long cipherKeySeed;
    /**
     * Set by apply from its option, then forced off when the class named by requiredClass cannot
     * be found.
     */
    private static boolean firstListPresent;
    private static int encryptedStringCount;
    private static boolean secondListEnabled;
    private static boolean flagA;
    /**
     * Only the lowest bit is read; it becomes isBlocked's answer for a non-exempt address that the
     * first filter matches.
     */
    private static int blockedFlags;
    private static long timeSeedA;
    private static long timeSeedB;
    private static int limitTableSize;
    private static int emptyArrayLength;
    private static int stringCacheSize;
    /**
     * Memo of decoded strings by index, filled by a(); a null slot means that index has not been
     * decoded yet.
     */
    private static String[] decryptedStringCache;
    /**
     * Rotating zero by any distance gives zero, so this starts at 0; it is the index passed to
     * linkString0.
     */
    private static int zeroOffset = 0 >>> 203 | 0 << ~203 + 1;
    private static int longTableIndexB;
    private static int longTableSize;
    public static final byte keyByteU2;
    private static int fifthIndex;
    private static long seedW;
    private static long seedS;
    private static boolean rateLimitEnabled;
    private static int allowedFlags;
    private static int sixthIndex;
    private static boolean active;
    private static int keyByteU;
    private static int listSize;
    private static int defaultAddressFlags;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings; a() decodes the entry at the same index
     * as its cache slot.
     */
    private static String[] encryptedStrings;
    private static int maskAll;
    private static int maskA;
    private static int threshold;
    /**
     * Used by apply in place of a negative configured threshold; the trailing & ~0 leaves the
     * rotated value unchanged.
     */
    private static int defaultThreshold = (4194304 >>> 193 | 4194304 << ~193 + 1) & ~0;
    private static int seventhIndex;
    private static int ninthIndex;
    private static int intTableIndexJ;
    private static int eighthIndex;
    private static int intTableIndexE;
    private static int hostNameDefaultFlags;
    public static final byte keyByteR;
    /**
     * Null whenever its list option is off or yields no non-null entries; apply then resets and
     * drops any previous instance.
     */
    private static AddressFilter secondFilter;
    private static AddressFilter firstFilter;
    private static int zeroFlag;
    private static int longTableIndexA;
    private static int longTableIndexC;
    private static int longTableIndexD;
    private static int listSizeHint;
    public static final byte keyByteT;
    /**
     * Key paired with zeroOffset when apply asks linkString0 for the name of the class it
     * requires.
     */
    private static long seedD = Long.reverse(-2155360620059734665L);
    private static long seedJ;
    private static int intSeedF;
    private static long seedP;
    private static long seedO;
    private static int intSeedI;
    private static int intSeedN;
    private static long seedH;
    private static long seedG;
    public static final byte keyByteS;
    private static int counterCount;
    private static int firstCounterIndex;
    private static int lastCounterIndex;
    private static int firstLimitIndex;
    private static int firstLimit;
    private static int secondLimit;
    private static int thirdLimitIndex;
    private static int thirdLimit;
    private static int fourthLimitIndex;
    private static int fourthLimit;

    /**
     * Exempt addresses skip the filter and get the low bit of defaultAddressFlags. For others, a
     * null firstFilter counts as a match, so with no first list every non-exempt address gets the
     * low bit of blockedFlags.
     */
    public static boolean isBlocked(InetAddress address) {
        return !AddressChecks.isExempt(address, address.getHostAddress()) && (firstFilter == null || firstFilter.isBlocked(address))
                ? (blockedFlags & 1) != 0
                : (defaultAddressFlags & 1) != 0;
    }

    /**
     * Unlike isBlocked, a missing secondFilter counts as no match, so the answer falls back to the
     * low bit of hostNameDefaultFlags.
     */
    public static boolean isSecondFilterBlocked(InetAddress address) {
        return secondFilter != null && secondFilter.isBlocked(address) ? (allowedFlags & 1) != 0 : (hostNameDefaultFlags & 1) != 0;
    }

    /**
     * Rereads every option on each call, so it serves both first load and reload; force only
     * matters for the missing-class warning, which is skipped when the gate's level is QUIET and
     * force is true together.
     */
    public static void apply(ConnectionGate connectionGate, boolean force) {
        rateLimitEnabled = ConsoleLogger.isRateLimitEnabled();
        flagA = AddressChecks.flagAOption.asBoolean();
        threshold = AddressChecks.thresholdOption.asInt();
        // A negative configured threshold is replaced by defaultThreshold, so getThreshold never
        // returns a value below zero from this path.
        if (threshold < 0) {
            threshold = defaultThreshold;
        }

        // The required class name is decoded before the list options are read, because it feeds
        // both the class check and the warning text.
        String requiredClass = linkString0(zeroOffset, seedD);
        firstListPresent = AddressChecks.firstListOption.asBoolean();
        active = AddressChecks.activeOption.asBoolean();
        // hasClass receives an empty String array, since emptyArrayLength is a rotation of zero.
        if (firstListPresent && !ReflectionUtils.hasClass(requiredClass, new String[emptyArrayLength])) {
            if (connectionGate.getContext().getLevel() != CheckLevel.QUIET || !force) {
                ConsoleLogger.warn(linkString1(intSeedF, seedG ^ seedH) + requiredClass + linkString2(intSeedI, seedJ ^ timeSeedB));
            }

            // zeroFlag is zero, so the first list is switched off and the else branch below drops
            // any existing first filter.
            firstListPresent = zeroFlag != 0;
        }

        List entries;
        if (firstListPresent) {
            // Null entries are filtered out before the emptiness test, so a list holding only
            // nulls counts as empty.
            entries = AddressChecks.firstListEntriesOption.asList(new Object[listSizeHint]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            // An empty first list logs two warnings and discards the filter, which makes isBlocked
            // treat every non-exempt address as matched.
            if (entries.isEmpty()) {
                ConsoleLogger.warn(linkString3(intSeedN, seedO ^ seedP));
                ConsoleLogger.warn(linkString4(maskA & maskAll, seedS));
                if (firstFilter != null) {
                    firstFilter.reset();
                }

                firstFilter = null;
            } else {
                // The existing filter instance is kept across reloads and handed the new entries;
                // a new one is built only when none exists.
                if (firstFilter == null) {
                    firstFilter = new AddressFilter(connectionGate);
                }

                firstFilter.update(entries);
            }
        } else {
            if (firstFilter != null) {
                firstFilter.reset();
            }

            firstFilter = null;
        }

        // Mirrors the first-list handling, but without a class check, and a dropped second filter
        // means no address matches.
        secondListEnabled = AddressChecks.secondListOption.asBoolean();
        if (secondListEnabled) {
            entries = AddressChecks.secondListEntriesOption.asList(new Object[listSize]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (entries.isEmpty()) {
                ConsoleLogger.warn(linkString5(intTableIndexE, timeSeedA ^ seedW));
                if (secondFilter != null) {
                    secondFilter.reset();
                }

                secondFilter = null;
            } else {
                if (secondFilter == null) {
                    secondFilter = new AddressFilter(connectionGate);
                }

                secondFilter.update(entries);
            }
        } else {
            if (secondFilter != null) {
                secondFilter.reset();
            }

            secondFilter = null;
        }
    }

    /**
     * The index must name a slot the static initializer filled in all three tables; a negative
     * byte throws ArrayIndexOutOfBoundsException. With rate limiting off the answer is always the
     * deniedResult value. With it on, a slot passes while the interval since its last hold has
     * elapsed; the call that finds the counter already at the limit stamps the time and resets the
     * counter. Example with a limit of 3: counter values 0, 1 and 2 pass, the fourth call sees 3,
     * records now and resets, and it still passes; later calls within intervalMillis get
     * deniedResult.
     */
    public static boolean checkRate(byte index) {
        if (rateLimitEnabled) {
            long currentTime = System.currentTimeMillis();
            // lastTimes starts at 0, so the first call on each slot always clears this interval
            // test.
            if (currentTime - lastTimes[index] >= intervalMillis) {
                // getAndIncrement returns the count before this call, so the slot admits exactly
                // limitTable[index] passes before the reset call.
                if (counters[index].getAndIncrement() >= limitTable[index]) {
                    lastTimes[index] = currentTime;
                    counters[index].set(resetValue);
                }

                return trueResult != 0;
            }
        }

        return deniedResult != 0;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isFirstListPresent() {
        return firstListPresent;
    }

    public static int getThreshold() {
        return threshold;
    }

    public static boolean isSecondListEnabled() {
        return secondListEnabled;
    }

    public static boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public static boolean isFlagA() {
        return flagA;
    }

    static {
        // The constants below use two forms: x >>> n | x << -n and x >>> n | x << ~n + 1 both
        // rotate x right by n modulo 32, because ~n + 1 equals -n, and the others come from
        // Integer.reverse or Long.reverse.
        emptyArrayLength = (0 >>> 82 | 0 << -82) & ~0;
        intSeedF = Integer.reverse(Integer.MIN_VALUE);
        seedG = Long.reverse(3897477279126211959L);
        seedH = Long.reverse(-3170534137668829184L);
        intSeedI = Integer.reverse(1073741824);
        seedJ = Long.reverse(3897477279126211959L);
        timeSeedB = Long.reverse(-3170534137668829184L);
        zeroFlag = Integer.reverse(0);
        listSizeHint = Integer.reverse(0);
        intSeedN = Integer.reverse(-1073741824);
        seedO = Long.reverse(3897477279126211959L);
        seedP = Long.reverse(-3170534137668829184L);
        maskA = 32768 >>> 141 | 32768 << ~141 + 1;
        maskAll = Integer.reverse(-1);
        seedS = Long.reverse(-2155360620059734665L);
        listSize = 0 >>> 105 | 0 << -105;
        intTableIndexE = -1610612736 >>> 253 | -1610612736 << ~253 + 1;
        timeSeedA = Long.reverse(3897477279126211959L);
        seedW = Long.reverse(-3170534137668829184L);
        blockedFlags = Integer.reverse(Integer.MIN_VALUE);
        defaultAddressFlags = Integer.reverse(0);
        allowedFlags = Integer.reverse(Integer.MIN_VALUE);
        hostNameDefaultFlags = Integer.reverse(0);
        intervalMillis = Long.reverse(684547143360315392L);
        resetValue = (0 >>> 109 | 0 << ~109 + 1) & ~0;
        trueResult = (2048 >>> 43 | 2048 << ~43 + 1) & ~0;
        deniedResult = Integer.reverse(0);
        stringCacheSize = (50331648 >>> 55 | 50331648 << -55) & ~0;
        encryptedStringCount = (201326592 >>> 217 | 201326592 << -217) & ~0;
        seventhIndex = (67108864 >>> 58 | 67108864 << -58) & ~0;
        intTableIndexJ = Integer.reverse(1073741824);
        keyByteU = (-1073741824 >>> 254 | -1073741824 << -254) & ~0;
        ninthIndex = Integer.reverse(0);
        counterCount = Integer.reverse(536870912);
        firstCounterIndex = 0 >>> 39 | 0 << -39;
        fifthIndex = Integer.reverse(Integer.MIN_VALUE);
        sixthIndex = Integer.reverse(1073741824);
        lastCounterIndex = (384 >>> 39 | 384 << ~39 + 1) & ~0;
        limitTableSize = 268435456 >>> 122 | 268435456 << ~122 + 1;
        firstLimitIndex = 0 >>> 207 | 0 << -207;
        firstLimit = Integer.reverse(536870912);
        eighthIndex = 67108864 >>> 250 | 67108864 << -250;
        secondLimit = (128 >>> 6 | 128 << -6) & ~0;
        thirdLimitIndex = (2048 >>> 42 | 2048 << -42) & ~0;
        thirdLimit = Integer.reverse(1073741824);
        fourthLimitIndex = Integer.reverse(-1073741824);
        fourthLimit = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1) & ~0;
        longTableSize = Integer.reverse(536870912);
        longTableIndexA = Integer.reverse(0);
        longTableIndexB = 131072 >>> 241 | 131072 << -241;
        longTableIndexC = 536870912 >>> 124 | 536870912 << ~124 + 1;
        longTableIndexD = Integer.reverse(-1073741824);
        // Every size field used here is assigned above, so these allocations must stay after them,
        // and initEncryptedStrings needs encryptedStrings allocated first.
        decryptedStringCache = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
        // These static finals must be assigned exactly once in this initializer, after the index
        // fields they copy are set.
        keyByteS = (byte) seventhIndex;
        keyByteT = (byte) intTableIndexJ;
        keyByteU2 = (byte) keyByteU;
        keyByteR = (byte) ninthIndex;
        // Each counter starts at zero; only the four indexed slots get an AtomicInteger.
        AtomicInteger[] counterList = new AtomicInteger[counterCount];
        counterList[firstCounterIndex] = new AtomicInteger();
        counterList[fifthIndex] = new AtomicInteger();
        counterList[sixthIndex] = new AtomicInteger();
        counterList[lastCounterIndex] = new AtomicInteger();
        counters = counterList;
        int[] limits = new int[limitTableSize];
        limits[firstLimitIndex] = firstLimit;
        limits[eighthIndex] = secondLimit;
        limits[thirdLimitIndex] = thirdLimit;
        limits[fourthLimitIndex] = fourthLimit;
        limitTable = limits;
        // All timestamps start at 0 so every slot passes checkRate's first interval test.
        long[] times = new long[longTableSize];
        times[longTableIndexA] = 0L;
        times[longTableIndexB] = 0L;
        times[longTableIndexC] = 0L;
        times[longTableIndexD] = 0L;
        lastTimes = times;
    }

    /**
     * Any failure here, checked or not, escapes through rethrow and therefore fails class
     * initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = -1246760003227260820L;
            // The stored seed is XORed with a fixed mask to give the 64-bit value turned into the
            // eight-byte DES key.
            long key = cipherKeySeed ^ 0x3895c02f906870afL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: shifting left by 8*i and then right by 56
            // keeps byte i, so a value of 0x0102030405060708 gives key bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int j = 0; j < count; j++) {

                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decodeEntry("", (byte) 52, 69);
                        encryptedStrings[1] = ErrorDecoder.decodeText("", (byte) 52, 67);
                        encryptedStrings[2] = LabelDecoder.decodeEntry("", (byte) 52, 69);

                        encryptedStrings[3] = StringDecoderD.decodeString("", (byte) 52, 66);

                        encryptedStrings[4] = MessageTextT.decodeValue("", (byte) 52, 68);
                        encryptedStrings[5] = StringDecoderD.decodeText("", (byte) 52, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralDecoderFive.decodeString("", (byte) 52, 66);
                        encryptedStrings[1] = LiteralDecoderFive.decodeValue("", (byte) 52, 68);
                        encryptedStrings[2] = StringDecoderG.decodeLiteral("", (byte) 52, 70);
                        encryptedStrings[3] = StringDecoderH.decodeString("", (byte) 52, 66);

                        encryptedStrings[4] = DescriptorDecoder.decodeText("", (byte) 52, 67);
                        encryptedStrings[5] = LiteralDecoderFive.decodeString("", (byte) 52, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decodeValue("", (byte) 52, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decodeValue("", (byte) 52, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; found by name ("a") from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with a constant before the DES key bytes are derived, so
        // callers pass the masked form.
        key ^= 0x2bL ^ 0x3895c02f906870afL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string without touching the cipher.
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a decoded message.
                throw new RuntimeException(ErrorDecoder2.decodeText("", (byte) 51, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8; a wrong key surfaces
            // as BadPaddingException, declared on this method.
            decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStringCache[index];
    }

    /**
     * T is inferred as an unchecked type at the call site while the erased cast does nothing at
     * runtime, so a checked exception leaves undeclared; returning RuntimeException lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Finds a static method of this class whose name is a one-byte UTF-8 string and whose
     * descriptor comes from StringDecoderJ, adapts it to the requested type with asType, and wraps
     * it in a MutableCallSite; lookup failures are rethrown with the requested name and type in
     * the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle handle;
        try {
            handle = lookup.findStatic(AntiBotGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decodeValue("", (byte) 69, 68), AntiBotGuard.class.getClassLoader())).asType(type);
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeValue("", (byte) 69, 68) + name + StringDecoderL.decodeValue("", (byte) 69, 68) + type.toString(), e);
        }

        return new MutableCallSite(handle);
    }

    /**
     * Holds one linked result per cell; cell 1 caches the bootstrap handle and cells 0 and 2 to 6
     * cache the call sites of linkString0 through linkString5.
     */
    private static final class Linkage {
        /**
         * A failed link is stored as well, so later calls rethrow the same LinkageError instead of
         * linking again.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet keeps only the first entry written, and returning the stored entry makes
         * racing threads share one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Follows invokedynamic linking rules: the result must be a CallSite whose target type
         * equals the requested MethodType in arguments[2]; Errors pass through and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with Lookup first; identity on the Class
         * in arguments[2] casts the produced value to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception is mapped to the
         * matching LinkageError subtype, defaulting to IncompatibleClassChangeError, with its
         * cause, or itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Same unchecked rethrow as rethrow, so exceptions from the call-site target reach the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links cell 0 on first use through linkHandle; invokeExact needs exactly an (int, long) call
     * returning String, which site has already checked.
     */
    private static String linkString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by every linkString method, so the bootstrap method is looked up once per class and a
     * lookup failure is cached as a LinkageError.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's signature (Lookup, String, MethodType) returning Object, or
     * findStatic in linkHandle fails.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type that every linkString method invokes with invokeExact.
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkString0, with its call site in cell 2.
     */
    private static String linkString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same as linkString0, with its call site in cell 3.
     */
    private static String linkString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same as linkString0, with its call site in cell 4.
     */
    private static String linkString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same as linkString0, with its call site in cell 5.
     */
    private static String linkString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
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
     * Same as linkString0, with its call site in cell 6, the last of the seven cells.
     */
    private static String linkString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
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
}

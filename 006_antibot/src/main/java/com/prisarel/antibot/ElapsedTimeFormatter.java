/*
 * Formats one fixed instant as eight locale-aware date strings, and renders the gap between two
 * millisecond timestamps as a run of unit counts joined by a separator. None of the date patterns,
 * the separator or the fallback suffix is a literal: each comes from one of the decodeSite
 * methods. Each of those links a MutableCallSite through bootstrap on first use and caches the
 * link, or its failure, in CallSiteCache.cells. a, which has the (int, long) to String shape these
 * sites use, decrypts entries of encryptedStrings that the static initializer filled and memoises
 * the plaintext in decryptedCache. All of that static state exists before any instance or static
 * method runs, because the static block comes last in class initialization.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Formats a timestamp in milliseconds as date strings, and durations between timestamps.
 */
public class ElapsedTimeFormatter {

    /**
     * Passed to every SimpleDateFormat built by formatDate, so it controls locale-dependent text
     * such as month and weekday names.
     */
    private final Locale locale;
    /**
     * Fixed at construction. The constructors without a timestamp read the clock once, so every
     * getter on one instance reports the construction instant, not the time of the call.
     */
    private final long timestamp;
    /**
     * All eight pattern fields stay null until ensurePatterns fills them in one pass; firstPattern
     * being null is the only signal that the pass has not happened yet.
     */
    private String firstPattern;
    private String secondPattern;
    private String thirdPattern;
    private String fourthPattern;
    private String fifthPattern;
    private String sixthPattern;
    private String seventhPattern;
    private String eighthPattern;

    /**
     * Initializes a new {@link ElapsedTimeFormatter} using the provided timestamp as a unix timestamp in
     * milliseconds (1970-01-01 UTC) using the default locale.
     *
     * @param timestamp value of the unix timestamp to consider, in milliseconds
     */
    public ElapsedTimeFormatter(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    /**
     * Initializes a new {@link ElapsedTimeFormatter} using the provided timestamp as a unix timestamp in
     * milliseconds (1970-01-01 UTC) and the specified locale.
     * The locale is used when formatting the date strings.
     *
     * @param unixTimestamp value of the unix timestamp to consider, in milliseconds
     * @param locale        the locale to use
     */
    public ElapsedTimeFormatter(long unixTimestamp, Locale locale) {
        this.timestamp = unixTimestamp;
        this.locale = locale;
    }

    /**
     * Initializes a new {@link ElapsedTimeFormatter} using the system's current time as the reference time
     * using the default locale.
     */
    public ElapsedTimeFormatter() {
        this(Locale.getDefault());
    }

    /**
     * Initializes a new {@link ElapsedTimeFormatter} using the system's current time as the reference time
     * and the specified locale.
     * The locale is used when formatting the date strings.
     *
     * @param locale the locale to use
     */
    public ElapsedTimeFormatter(Locale locale) {
        // The clock is read here, once, and the value is kept for the life of the instance.
        this(System.currentTimeMillis(), locale);
    }

    /**
     * Generate a formatted string of a duration between a timestamp and the current time.
     *
     * @param timestamp the timestamp reference (unix milliseconds)
     * @return the formatted duration between {@code timestamp} and now
     */
    public static String formatSince(long timestamp) {
        // Because formatUnits uses the absolute difference, a timestamp in the past and one
        // equally far in the future give the same text.
        return formatElapsed(timestamp, System.currentTimeMillis());
    }

    /**
     * Same as {@link #formatUnits(long, long, boolean)} with {@code omitMillisBeyondDays} taken from a static flag.
     *
     * @param timeA   the first timestamp
     * @param timeB   the second timestamp
     * @return the formatted duration between {@code timeA} and {@code timeB}
     */
    public static String formatElapsed(long timeA, long timeB) {
        // useFlag is a final Integer.reverse(0), which is 0, so this path always passes false and
        // never skips the expiryDuration unit.
        return formatUnits(timeA, timeB, useFlag != 0);
    }

    /**
     * Generate a formatted string of a duration between two timestamps.
     *
     * @param timeA                the first timestamp
     * @param timeB                the second timestamp
     * @param omitMillisBeyondDays whether the {@code expiryDuration} unit is skipped once the duration reaches a threshold
     * @return the formatted duration between {@code timeA} and {@code timeB}
     */
    public static String formatUnits(long timeA, long timeB, boolean omitMillisBeyondDays) {
        // compute the difference in milliseconds
        long diff = Math.max(timeA, timeB) - Math.min(timeA, timeB);

        // The argument order does not matter: with timeA 2000 and timeB 5000, or the other way
        // round, diff is 3000. Each unit below adds its count followed by its suffix.
        StringBuilder sb = new StringBuilder();
        // iterate the duration units to determine the relevant ones
        DurationUnit[] units = DurationUnit.values();
        // Units are visited in DurationUnit declaration order from startIndex onward, so the
        // enum's order fixes the order of the parts in the output.
        for (int index = startIndex; index < units.length; index++) {
            DurationUnit unit = units[index];
            // When the flag is set and diff has reached thresholdX, this unit is skipped before
            // anything is written, so no separator is left behind for it.
            if (omitMillisBeyondDays && unit == DurationUnit.expiryDuration && diff >= thresholdX) {
                continue;
            }
            // extract the number of this time unit
            long x = unit.stepSize.apply(diff);
            // Counts of zero or less are left out. If two consecutive units yield 1 and 0, only
            // the first appears in the result.
            if (x > 0) {
                // check if units have already been written
                if (sb.length() > 0) {
                    // The separator goes before every part except the first, so the result never
                    // starts or ends with one. The site is linked on the first call and reused
                    // after that.
                    sb.append(decodeSite8(separatorIndex, capacity)); // separator between time units
                }
                // append the suffix
                sb.append(x).append(unit.suffix);
            }
        }
        // An empty builder means that no unit produced a positive count.
        if (sb.length() == 0) {
            // no unit had a positive count, fall back to a fractional value
            double ms = ((double) (diff % modulus)) / millisPerUnit;
            // The double is turned into text with Double.toString rules and the suffix from
            // decodeSite9 is appended. The key argument is recomputed from divisor and keyAE on
            // each call.
            return ms + decodeSite9(codeAC, divisor ^ keyAE);
        } else {
            return sb.toString();
        }
    }

    /**
     * The timestamp formatted with the first date pattern.
     *
     * @return the formatted timestamp
     */
    public String getFirstPattern() {
        // Each getter goes through ensurePatterns, so the first getter call formats all eight
        // patterns and later calls only read fields.
        ensurePatterns();
        return firstPattern;
    }

    /**
     * The timestamp formatted with the second date pattern.
     *
     * @return the formatted timestamp
     */
    public String getSecondPattern() {
        ensurePatterns();
        return secondPattern;
    }

    /**
     * The timestamp formatted with the third date pattern.
     *
     * @return the formatted timestamp
     */
    public String getThirdPattern() {
        ensurePatterns();
        return thirdPattern;
    }

    /**
     * The timestamp formatted with the fourth date pattern.
     *
     * @return the formatted timestamp
     */
    public String getFourthPattern() {
        ensurePatterns();
        return fourthPattern;
    }

    /**
     * The timestamp formatted with the fifth date pattern.
     */
    public String getFifthPattern() {
        ensurePatterns();
        return fifthPattern;
    }

    /**
     * The timestamp formatted with the sixth date pattern.
     */
    public String getSixthPattern() {
        ensurePatterns();
        return sixthPattern;
    }

    /**
     * The timestamp formatted with the seventh date pattern.
     */
    public String getSeventhPattern() {
        ensurePatterns();
        return seventhPattern;
    }

    /**
     * The timestamp formatted with the eighth date pattern.
     */
    public String getEighthPattern() {
        ensurePatterns();
        return eighthPattern;
    }

    /**
     * Runs the eight decode-and-format steps in field order, each with its own decodeSite method
     * and an index/key pair built from the static fields. Because firstPattern is assigned first,
     * an exception in a later step leaves firstPattern set, and the remaining fields are not
     * filled on later calls.
     */
    private void ensurePatterns() {
        if (firstPattern == null) {
            firstPattern = formatDate(decodeSite0(patternCodeA, cipherKey));
            secondPattern = formatDate(decodeSite1(codeC & codeD, keyE));
            thirdPattern = formatDate(decodeSite2(codeF, seedG ^ blockedFlag));
            fourthPattern = formatDate(decodeSite3(rejectedFlag, keyJ));
            fifthPattern = formatDate(decodeSite4(codeK, logFlag));
            sixthPattern = formatDate(decodeSite5(codeM, keyN ^ keyO));
            seventhPattern = formatDate(decodeSite6(codeP, keyQ ^ deferredFlag));
            eighthPattern = formatDate(decodeSite7(unitIndexS, keyT ^ keyU));
        }
    }

    private String formatDate(String pattern) {
        // A new SimpleDateFormat is made per call and formats in the JVM default time zone. An
        // invalid pattern makes its constructor throw IllegalArgumentException.
        return new SimpleDateFormat(pattern, locale).format(new Date(timestamp));
    }

    /**
     * Assigned inside initializeStrings, not here.
     */
    private static long desKeySeed;
    /**
     * The values below are written as bit expressions. x >>> n | x << -n rotates an int right by n
     * mod 32, and ~n + 1 equals -n. & ~0 masks with all ones and leaves the value unchanged, and
     * Long.reverse reverses the bit order. They serve as index and key arguments to the decode
     * sites.
     */
    private static int encryptedCount = (1310720 >>> 177 | 1310720 << ~177 + 1) & ~0;
    private static long keyT = Long.reverse(9156685447258836731L);
    private static long keyU = Long.reverse(6341068275337658368L);
    private static long keyJ = Long.reverse(2815617171921178363L);
    private static long keyO = Long.reverse(6341068275337658368L);
    private static long keyQ = Long.reverse(9156685447258836731L);
    private static long deferredFlag = Long.reverse(6341068275337658368L);
    private static double millisPerUnit = Double.longBitsToDouble(Long.reverse(192770L));
    private static int startIndex = (0 >>> 206 | 0 << -206) & ~0;
    private static long modulus = Long.reverse(1711367858400788480L);
    private static int rejectedFlag = Integer.reverse(-1073741824);
    private static long thresholdX = Long.reverse(456833887201394688L);
    private static long blockedFlag = Long.reverse(6341068275337658368L);
    private static long seedG = Long.reverse(9156685447258836731L);
    /**
     * Sizes decryptedCache, which a indexes directly, so every idx given to a must be below it.
     */
    private static final int arrayLength = 10240 >>> 10 | 10240 << -10;
    private static String[] decryptedCache = new String[arrayLength];

    private static int patternCodeA = (0 >>> 110 | 0 << -110) & ~0;
    private static long cipherKey = Long.reverse(2815617171921178363L);
    private static int codeD = (-1 >>> 203 | -1 << -203) & ~0;
    private static int codeC = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
    private static long keyN = Long.reverse(9156685447258836731L);
    private static int unitIndexS = (7168 >>> 234 | 7168 << ~234 + 1) & ~0;
    private static int codeF = Integer.reverse(1073741824);
    private static long divisor = Long.reverse(9156685447258836731L);
    private static long logFlag = Long.reverse(2815617171921178363L);
    private static int codeP = 393216 >>> 80 | 393216 << -80;
    private static int codeK = Integer.reverse(536870912);
    private static int codeAC = 1152 >>> 7 | 1152 << -7;

    private static int separatorIndex = (2048 >>> 40 | 2048 << -40) & ~0;
    private static long capacity = Long.reverse(2815617171921178363L);

    private static final int useFlag = Integer.reverse(0);

    private static long keyAE = Long.reverse(6341068275337658368L);
    private static long keyE = Long.reverse(2815617171921178363L);
    /**
     * Declared before the static block. Static initializers run in textual order, so
     * initializeStrings finds this array already allocated; moving the block above this line would
     * make its writes fail.
     */
    private static final String[] encryptedStrings = new String[encryptedCount];
    private static int codeM = (40 >>> 227 | 40 << ~227 + 1) & ~0;

    static {
        // Failures here leave class initialization. The JVM wraps a non-Error throwable in
        // ExceptionInInitializerError, and the class is then unusable.
        initializeStrings();
    }

    private static void initializeStrings() {
        try {
            desKeySeed = -2346274429448173314L;
            // The key material is the seed XORed with a fixed mask. a uses the same mask plus an
            // extra XOR with 26 on its key argument.
            final long keyCap = desKeySeed ^ 0xf8d7ab0a7ab37181L;
            String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cap = Cipher.getInstance(cipherName);
            String factoryName = new String(new byte[]{}, StandardCharsets.UTF_8);
            SecretKeyFactory cat = SecretKeyFactory.getInstance(factoryName);

            final byte[] ivBytes = new byte[8];
            final byte[] sec = new byte[8];

            // Splits keyCap into eight bytes, most significant first, with sec[p] = (keyCap << 8p)
            // >>> 56. For keyCap 0x0102030405060708 this gives sec = {1, 2, 3, 4, 5, 6, 7, 8}.
            sec[0] = (byte) (keyCap >>> 8 * 7);
            for (int p = 1; p < 8; p++) sec[p] = (byte) (keyCap << p * 8 >>> 8 * 7);
            {
                // DESKeySpec takes the first eight bytes of sec as the key. The IV array is eight
                // bytes, the DES block size.
                cap.init(Cipher.DECRYPT_MODE, cat.generateSecret(new DESKeySpec(sec)), new IvParameterSpec(ivBytes));
                int bound = 1;
                // Each pass runs only the case whose label equals the loop index. The index an
                // entry is stored under is the idx that a later decrypts.
                for (int i = 0; i < bound; i++) {
                    switch (i) {
                        case 1 -> {
                            encryptedStrings[0] = CipherStringsFour.decodeFifth("", (byte) 2 , 69);
                            encryptedStrings[1] = EncodedStrings14.decodeFifth("", (byte) 2 , 69);
                            encryptedStrings[2] = DecoderThree.decodeSixth("", (byte) 2 , 70);
                            encryptedStrings[3] = CipherStringsOne.decodeFirst("", (byte) 2 , 65);
                            encryptedStrings[4] = CipherStringsNine.decodeSixth("", (byte) 2 , 70);
                            encryptedStrings[5] = CipherStringsOne.decodeThird("", (byte) 2 , 67);
                            encryptedStrings[6] = CipherStringsTen.decodeFirst("", (byte) 2 , 65);
                            encryptedStrings[7] = CipherStringsSix.decodeFirst("", (byte) 2 , 65);
                            encryptedStrings[8] = CipherStringsOne.decodeSecond("", (byte) 2 , 66);
                            encryptedStrings[9] = EncodedStrings10.decodeThird("", (byte) 2 , 67);
                        }
                        case 4 -> encryptedStrings[0] =  DecoderOne.decodeFirst("", (byte) 2 , 65);
                        case 2-> encryptedStrings[0] = DecoderSix.decodeFifth("", (byte) 2 , 69);
                        case 0 -> {
                            encryptedStrings[0] = DecoderEight.decodeThird("", (byte) 2 , 67);
                            encryptedStrings[1] = DecoderEight.decodeFourth("", (byte) 2 , 68);
                            encryptedStrings[2] = DecoderFour.decodeSixth("", (byte) 2 , 70);
                            encryptedStrings[3] = MessageStringsR.decodeFirst("", (byte) 2 , 65);
                            encryptedStrings[4] = DecoderOne.decodeFirst("", (byte) 2 , 65);
                            encryptedStrings[5] = CipherStringsSeven.decodeSecond("", (byte) 2 , 66);
                            encryptedStrings[6] = CipherStringsTen.decodeSixth("", (byte) 2 , 70);
                            encryptedStrings[7] = BootstrapMessageText.decodeFourth("", (byte) 2 , 68);
                            encryptedStrings[8] = CipherStringsSeven.decodeFifth("", (byte) 2 , 69);
                            encryptedStrings[9] = DecoderSix.decodeFirst("", (byte) 2 , 65);}
                        default -> {
                        }
                    }
                }
            }
        } catch (final Throwable catThrowable) {
            // rethrow lets checked exceptions from the crypto API leave the static block without
            // being declared or wrapped.
            throw rethrow(catThrowable);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees that
     * branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }

    // resolved by name from the bootstrap lookup
    private static String a(final int idx, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Uses the same mask as initializeStrings, plus an extra XOR with 26 on the caller's key.
        long keyCap = key ^ 26L ^ 0xf8d7ab0a7ab37181L;

        // Decrypts at most once per index. Later calls return the cached string whatever key they
        // pass, so the first key used for an index decides what is cached.
        if (decryptedCache[idx] == null) {
            Cipher cap;
            SecretKeyFactory cat;

            try {
                String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
                cap = Cipher.getInstance(cipherName);
                String factoryName = new String(new byte[]{}, StandardCharsets.UTF_8);
                cat = SecretKeyFactory.getInstance(factoryName);
            } catch (Exception exception) {
                // A failure to get the cipher or key factory becomes a RuntimeException whose
                // message comes from DecoderTen; the original exception is not attached as the
                // cause.
                throw new RuntimeException(DecoderTen.decodeFirst("", (byte) 20 , 65));
            }

            final byte[] ivBytes = new byte[8];
            final byte[] sec = new byte[8];

            // Uses the same most-significant-first byte split as initializeStrings.
            sec[0] = (byte) (keyCap >>> 8 * 7);
            for (int p = 1; p < 8; p++)
                sec[p] = (byte) (keyCap << p * 8 >>> 8 * 7);
            cap.init(Cipher.DECRYPT_MODE, cat.generateSecret(new DESKeySpec(sec)), new IvParameterSpec(ivBytes));
            // The stored entry is Base64 text that is decoded to bytes, decrypted, and read as
            // UTF-8. A wrong key or corrupt data surfaces as one of the declared padding or
            // block-size exceptions.
            decryptedCache[idx] = new String(cap.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * This is the (Lookup, String, MethodType) to Object shape of an invokedynamic bootstrap
     * method; bootstrapHandle looks up a static method of this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * All decode sites share this (int, long) to String type, and CallSiteCache.site checks each
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Finds a static method of this class named by the byte array, with its type parsed from a
     * decoded descriptor. It adapts that handle to the requested type with asType and wraps it in
     * a MutableCallSite. name plays no part in the lookup and appears only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup boot, String name, MethodType type) {
        try {
            String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            return new MutableCallSite(boot.findStatic(ElapsedTimeFormatter.class,
                    targetName,
                    MethodType.fromMethodDescriptorString(BootstrapMessageText.decodeFifth("",(byte) 19 , 69),
                            ElapsedTimeFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are rethrown with the requested name and type in the
            // message and the cause attached.
            throw new RuntimeException(MessageStringsH.decodeSixth("", (byte) 19 , 70) + name +
                    CipherStringsOne.decodeSixth("", (byte) 19 , 70) + type.toString(), e);
        }
    }

    /**
     * Holds one slot per linked value: slot 1 holds the bootstrap handle, and slots 0 and 2 to 10
     * hold the decodeSite call sites, eleven slots in all. Each slot stores either the value or
     * the LinkageError met while computing it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot. When threads race, the first result
            // wins, and each caller gets back that same cell from the get.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is thrown again on every use, so a site that failed to link keeps
         * failing instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw this.error;
            }
            return value;
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two arguments. It calls that
         * bootstrap and passes the result through an identity handle for the class in
         * callerInfo[2], which casts it to that class. Errors pass through unchanged, and other
         * throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... callerInfo) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callerInfo[2]).
                        invoke(bootstrap.invokeWithArguments(callerInfo));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * callerInfo is (Lookup, name, MethodType). The result must be a CallSite whose target
         * type equals that MethodType exactly; otherwise the ClassCastException or
         * WrongMethodTypeException is wrapped in BootstrapMethodError, which decodeSite callers
         * catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... callerInfo) {
            try {
                Object site = bootstrap.invokeWithArguments(callerInfo);

                if (!(site instanceof CallSite cs)) {
                    throw new ClassCastException();
                }

                if (!cs.getTarget().type().equals(callerInfo[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to matching LinkageError subtypes and returns an existing
         * LinkageError cause as is. The checks run in order, so the last match wins, and
         * IncompatibleClassChangeError is the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            // The cause becomes the original cause if there is one, otherwise the reflective
            // exception itself.
            le.initCause(e.getCause() != null ? e.getCause() : e);
            return le;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Looks up the bootstrap handle once and caches it, or the resulting LinkageError, in slot 1.
     * Slot 1 is only ever written with a MethodHandle or an error, which is what the cast below
     * relies on.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        {
            if (cell == null) {
                try {
                    // Reflective failures are converted by failure, so the slot holds a
                    // LinkageError either way; a LinkageError thrown directly is stored as is.
                    cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ElapsedTimeFormatter.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    cell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(1, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }
    }

    /**
     * Supplies the separator through slot 9, linked on the first call; a LinkageError while
     * linking is cached and thrown on this call and every later one. invokeExact needs the static
     * types (int, long) to String to match the target exactly, which site has already checked.
     */
    private static String decodeSite8(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(9);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(9, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the eighth date pattern through slot 8, linked and invoked the same way as
     * decodeSite8.
     */
    private static String decodeSite7(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(8);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(8, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the fallback suffix used by formatUnits, through slot 10.
     */
    private static String decodeSite9(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(10);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(10, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the first date pattern, through slot 0.
     */
    private static String decodeSite0(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the second date pattern, through slot 2; slot 1 belongs to the bootstrap handle.
     */
    private static String decodeSite1(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the third date pattern, through slot 3.
     */
    private static String decodeSite2(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(3, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the fourth date pattern, through slot 4.
     */
    private static String decodeSite3(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the fifth date pattern, through slot 5.
     */
    private static String decodeSite4(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(5, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the sixth date pattern, through slot 6.
     */
    private static String decodeSite5(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(6, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }

    /**
     * Supplies the seventh date pattern, through slot 7.
     */
    private static String decodeSite6(int s, long w) {
        CallSiteCache cell = CallSiteCache.cells.get(7);
        {
            if (cell == null) {
                try {
                    cell = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    cell = CallSiteCache.keep(7, null, error);
                }
            }
            try {
                return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, w);
            } catch (Throwable t) {
                throw CallSiteCache.pass(t);
            }
        }
    }
}

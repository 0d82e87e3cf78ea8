/*
 * Parses strings into boxed numbers and returns a fallback on null or malformed input; the
 * safeParse forms use null as that fallback. It also offers a ratio helper and a character test.
 * The static initializer fills a table of Base64 text, then resolves a label through a call site
 * whose target is method a, and isMatchChar reaches its character pool the same way. Method a
 * decrypts a table entry with a DES key derived from the seed and caches the text by index. Call
 * sites and their bootstrap handle are created lazily and kept in Linkage cells, so a linkage
 * failure is remembered and rethrown on each later use.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public class SafeParser {

    /**
     * Int shift distances are masked to their low five bits, so negative distances such as -63 act
     * as small positive shifts.
     */
    private static int encodedSize = 1 >>> 63 | 1 << -63;
    private static int keyIndex = Integer.reverse(-1);
    private static int missFlag = 0 >>> 94 | 0 << -94;
    private static int indexThreshold = Integer.reverse(-1);
    private static int maskKey = 0 >>> 18 | 0 << -(-18);
    private static int bootstrapKey = Integer.reverse(Integer.MIN_VALUE);
    private static int cacheSize = 8388608 >>> 54 | 8388608 << (54 ^ -1);
    /**
     * Holds the decrypted text at the same index as encodedStrings. Null marks an entry not yet
     * decrypted, so each entry is decrypted once and then served from here.
     */
    private static String[] decodedCache;
    private static long seedA;
    private static int matchFlag = Integer.reverse(Integer.MIN_VALUE);
    private static long seedB;
    private static String[] encodedStrings;
    private static double scaleFactor = Double.longBitsToDouble(Long.reverse(39426L));
    /**
     * Seed passed to method a when isMatchChar resolves its character pool; seedB plays the same
     * role for the label built in the static block.
     */
    private static long seedC = Long.reverse(-7346677078264660667L);

    private static final String cachedLabel;

    static {
        // Both arrays and seedB must be set before initEncodedStrings and invokeLabel run, because
        // method a reads both arrays and the seed feeds its key.
        seedB = Long.reverse(-7346677078264660667L);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
        cachedLabel = invokeLabel(bootstrapKey, seedB);
    }

    @Nullable
    public static Double safeParseDouble(String value) {
        return parseDoubleOr(value, null);
    }

    public static boolean isMatchChar(char value) {
        // The pool is requested on every call, but after the first call it comes from decodedCache
        // without decryption.
        final String pool = invokeMatchSet(maskKey & keyIndex, seedC);
        // Gives the low bit of matchFlag when the character occurs in the pool at an index above
        // indexThreshold, and otherwise the low bit of missFlag.
        return pool.indexOf(value) > indexThreshold ? (1 == (matchFlag & 0x01)) : ((missFlag & 0x01) != 0);
    }

    public static Integer parseIntOr(String value, Integer fallback) {
        // Null is checked first because valueOf would throw a NumberFormatException for it.
        if (value == null) return fallback;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ugh) {
            return fallback;
        }
    }

    // Resolved by its name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixing the seed with two constants means each seed gives its own DES key.
        final long key = seed ^ 0x1BL ^ 0x14900822AC97925CL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                final String cipherName = new String(new byte[] {}, StandardCharsets.UTF_8);
                final String factoryName = new String(new byte[] {}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(cipherName);
                factory = SecretKeyFactory.getInstance(factoryName);
            } catch (Exception ignored) {
                throw new RuntimeException(MessageTextK.decode("", (byte) 55, 68));
            }
            byte[] kb = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes. Shifting left by j*8 and then
            // unsigned right by 56 isolates byte j, so the key 0x0102030405060708 gives kb = 01,
            // 02, …, 08.
            kb[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                kb[j] = (byte) (key << j * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(kb);
            final Key k = factory.generateSecret(keySpec);
            // An eight-byte zero IV matches the DES block size.
            final IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, k, ivSpec);
            // The entry is Base64-decoded, decrypted and read as UTF-8, then stored so later calls
            // with the same index skip the cipher.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Nullable
    public static Long safeParseLong(String value) {
        return parseLongOr(value, null);
    }

    @Nullable
    public static Integer safeParseInt(String value) {
        return parseIntOr(value, null);
    }

    private static Object bootstrap(Lookup callerLookup, String methodName, MethodType methodType) {
        try {
            // The call site is built around method a with its declared type, and asType then
            // adapts it to the type the call site asks for. An incompatible requested type
            // therefore fails here and is reported with methodName and methodType in the message.
            final MethodType type = MethodType.fromMethodDescriptorString(LiteralDecoderTwo.decode("", (byte) 88, 65), SafeParser.class.getClassLoader());
            return new MutableCallSite(callerLookup.findStatic(SafeParser.class, new String(new byte[] { 0x61 }, StandardCharsets.UTF_8), type).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(LiteralDecoderNine.decode("", (byte) 88, 69) + methodName + LiteralDecoderTwo.decodeText("", (byte) 88, 67) + methodType.toString(), ex);
        }
    }

    private static void initEncodedStrings() {
        int stateGuard = 0;
        long keySeed = -6719967245189328830L;
        seedA = keySeed;
        // The key bytes and the zero IV are built exactly as in method a, and any failure is
        // rethrown unchanged through sneakyRethrow.
        final long decodeKey = keySeed ^ 0x14900822AC97925CL;
        final String transformName = new String(new byte[] {}, StandardCharsets.UTF_8);
        final String factoryName = new String(new byte[] {}, StandardCharsets.UTF_8);
        Cipher decipher;
        try {
            decipher = Cipher.getInstance(transformName);
            final SecretKeyFactory generator = SecretKeyFactory.getInstance(factoryName);
            final byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte) (decodeKey >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyMaterial[idx] = (byte) (decodeKey << idx * 8 >>> 56);
            }
            final DESKeySpec desSpec = new DESKeySpec(keyMaterial);
            final Key symKey = generator.generateSecret(desSpec);
            final IvParameterSpec ivMaterial = new IvParameterSpec(new byte[8]);
            decipher.init(Cipher.DECRYPT_MODE, symKey, ivMaterial);
        } catch (Throwable fail) {
            throw sneakyRethrow(fail);
        }
        for (; stateGuard < 1; ++stateGuard) {
            switch (stateGuard) {
                case 0x0:
                    encodedStrings[0x0] = MessageDecoder.decode("", (byte) 120, 66);
                    encodedStrings[0x01] = MessageTextT.decode("", (byte) 120, 67);
                    break;
                case 0x01:
                    encodedStrings[0x0] = MessageTextQ.decode("", (byte) 120, 65);
                    encodedStrings[0x01] = CipherDecoder.decode("", (byte) 120, 69);
                    break;
                case 0x2:
                    encodedStrings[0x0] = ErrorDecoder2.decode("", (byte) 120, 69);
                    break;
                case 0x4:
                    encodedStrings[0x0] = LiteralDecoderFive.decode("", (byte) 120, 70);
                    break;
            }
        }
    }

    public static Long parseLongOr(String value, Long fallback) {
        if (value == null) return fallback;
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException erm) {
            return fallback;
        }
    }

    @Nullable
    public static Short safeParseShort(String value) {
        return parseShortOr(value, null);
    }

    /**
     * Both operands are converted to double and value is scaled before dividing. A zero divisor
     * gives Infinity or NaN rather than an exception, and longs above 2^53 lose precision.
     */
    public static double ratio(long value, long divisor) {
        return (double) value * scaleFactor / (double) divisor;
    }

    public static Short parseShortOr(String value, Short fallback) {
        if (value == null) return fallback;
        try {
            return Short.valueOf(value);
        } catch (NumberFormatException ok) {
            return fallback;
        }
    }

    public static Double parseDoubleOr(String value, Double fallback) {
        if (value == null) return fallback;
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException nah) {
            return fallback;
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, leaves unchanged.
     * The RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable errorRef) throws T {
        @SuppressWarnings("unchecked")
        final T error = (T) errorRef;
        throw error;
    }

    /**
     * On first use this creates the call site through bootstrapHandle and stores it in cell 0, or
     * stores the LinkageError instead. invokeExact requires the target type to be exactly (int,
     * long) returning String, which stringSiteType supplies and Linkage.site checks. Any throwable
     * escapes unchanged through Linkage.pass.
     */
    private static String invokeLabel(int param0, long key) { if (Linkage.cells.get(0x0) == null) { try { Linkage.keep(0x0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError failure) { Linkage.keep(0x0, null, failure); } } try { return (String) ((CallSite) Linkage.cells.get(0x0).get()).getTarget().invokeExact(param0, key); } catch (Throwable escaped) { throw Linkage.pass(escaped); } }

    /**
     * The bootstrap handle is cached in cell 1. A reflective failure is turned into a matching
     * LinkageError by Linkage.failure and stored, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() { if (Linkage.cells.get(0x1) == null) { try { Linkage.keep(0x1, MethodHandles.lookup().findStatic(SafeParser.class, "", bootstrapType()), null); } catch (ReflectiveOperationException failure) { Linkage.keep(0x1, null, Linkage.failure(failure)); } catch (LinkageError failure) { Linkage.keep(0x1, null, failure); } } return (MethodHandle) Linkage.cells.get(0x1).get(); }

    private static MethodType bootstrapType() { Class<?>[] params = { Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, params); }

    private static MethodType stringSiteType() { Class<?>[] params = { int.class, long.class }; return MethodType.methodType(String.class, params); }

    /**
     * Works like invokeLabel, but uses its own call site in cell 2, built by the same bootstrap.
     */
    private static String invokeMatchSet(int param0, long key) { if (Linkage.cells.get(0x2) == null) { try { Linkage.keep(0x2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError failure) { Linkage.keep(0x2, null, failure); } } try { return (String) ((CallSite) Linkage.cells.get(0x2).get()).getTarget().invokeExact(param0, key); } catch (Throwable escaped) { throw Linkage.pass(escaped); } }

    /**
     * Each cell holds one immutable outcome, either a value or a LinkageError. The array length of
     * three matches cell indexes 0 to 2.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only while the cell is still null. If two threads race, the
            // first result wins and both get that stored result back.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every read, so a failed link never retries.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // in args[2]. Errors pass through as they are, and any other throwable is wrapped
                // in a BootstrapMethodError.
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable escaped) {
                throw new BootstrapMethodError(escaped);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError();
                final Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable escaped) {
                throw new BootstrapMethodError(escaped);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as it is. Otherwise each reflective exception maps
            // to its matching error, with IncompatibleClassChangeError for the rest, and the cause
            // is the original cause or the exception itself.
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            @SuppressWarnings("unchecked")
            final T cause = (T) failure;
            // Works like sneakyRethrow: the erased cast lets any throwable leave unwrapped.
            throw cause;
        }
    }
}

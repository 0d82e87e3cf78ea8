/*
 * Formats byte counts as scaled numbers with unit names, offers lenient parsers for numeric
 * strings, tests characters against a separator set, and scales one long ratio by a fixed factor.
 * None of its text constants are literals. The static initializer first fills encryptedNames, then
 * each decodeStringN call goes through a lazily linked call site whose target decrypts one Base64
 * entry with a DES key built from a long and caches the text in decryptedCache. initEncryptedNames
 * must therefore finish before any decodeStringN call. CallSiteLinkage stores each link result or
 * link error once per cell.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteSizeFormatter {


    /**
     * Compared against the indexOf result in isSeparator. It is derived by shift and mask
     * arithmetic, not written as a literal.
     */
    private static int notFoundIndex = (-1 >>> 218 | -1 << ~218 + 1) & ~0;;

    /**
     * sizeKeyB and sizeKeyD are only used XORed together, as the key argument paired with
     * charSetIndex in isSeparator.
     */
    private static long sizeKeyB = Long.reverse( 6825701762129556040L );
    private static long sizeKeyD = Long.reverse( 2594073385365405696L );

    private static int charSetIndex = (0 >>> 119 | 0 << ~119 + 1) & ~0;;

    private static int flagTrue = (1024 >>> 234 | 1024 << -234) & ~0;;

    private static int flagFalse = (Integer.reverse( 0 ));;

    /**
     * The J/K pair is XORed into the key for the text returned by formatByteSize when the input is
     * not positive.
     */
    private static long sizeKeyJ = Long.reverse( 6825701762129556040L );
    private static long sizeKeyK = Long.reverse( 2594073385365405696L );

    /**
     * Multiplier used by scaleRatio. It is built from raw IEEE-754 bits by bit-reversing a long
     * and passing it to Double.longBitsToDouble.
     */
    private static double scaleFactor = Double.longBitsToDouble( Long.reverse( 39426L ) );

    private static int zeroIndex = (33554432 >>> 185 | 33554432 << ~185 + 1) & ~0;;

    /**
     * Index passed with the M/N key pair to fetch the separator placed between the number and the
     * unit name in formatByteSize.
     */
    private static int sizeKeyL = (524288 >>> 146 | 524288 << -146);;

    private static long sizeKeyM = Long.reverse( 6825701762129556040L );
    private static long sizeKeyN = Long.reverse( 2594073385365405696L );

    /**
     * Length of decryptedCache. Every index handed to a must stay below it.
     */
    private static int cacheSize = (44 >>> 66 | 44 << ~66 + 1) & ~0;;

    /**
     * Length of encryptedNames. initEncryptedNames writes indices 0 through 10, so this has to
     * cover them or class initialization throws.
     */
    private static int encryptedCount = (176 >>> 132 | 176 << -132);;

    private static int sizeKeyQ = (Integer.reverse( -1073741824 ));;

    private static long sizeKeyR = Long.reverse( 6825701762129556040L );
    private static long sizeKeyS = Long.reverse( 2594073385365405696L );

    /**
     * bytePrefix and byteUnit are decoded once in the static block and are not read by any method
     * here.
     */
    private static final String bytePrefix;

    private static int sizeKeyU = (Integer.reverse( -1 ));;

    private static long sizeKeyV = Long.reverse( 8843314395191538248L );

    private static final String byteUnit;

    private static int sizeKeyW = (Integer.reverse( -1610612736 ));;

    private static long sizeKeyX = Long.reverse( 8843314395191538248L );

    /**
     * Pattern decoded in the static block. It controls how formatByteSize prints the scaled value.
     */
    private static final DecimalFormat sizeFormat;

    private static int sizeKeyY = (Integer.reverse( -1610612736 ));;

    private static int sizeKeyZ = (Integer.reverse( 0 ));;

    private static int sizeKeyAa = (Integer.reverse( 1610612736 ));;

    private static long sizeKeyAb = Long.reverse( 6825701762129556040L );
    private static long sizeKeyAc = Long.reverse( 2594073385365405696L );

    private static int sizeKeyAd = (Integer.reverse( Integer.MIN_VALUE ));;

    private static int sizeKeyAe = (7168 >>> 170 | 7168 << -170) & ~0;;

    private static long sizeKeyAf = Long.reverse( 6825701762129556040L );
    private static long sizeKeyAg = Long.reverse( 2594073385365405696L );

    private static int sizeKeyAh = (Integer.reverse( 1073741824 ));;

    private static int sizeKeyAi = (Integer.reverse( 268435456 ));;

    private static long sizeKeyAj = Long.reverse( 8843314395191538248L );

    private static int sizeKeyAk = (Integer.reverse( -1073741824 ));;

    private static int sizeKeyAl = (Integer.reverse( -1879048192 ));;

    private static long sizeKeyAm = Long.reverse( 8843314395191538248L );

    private static int sizeKeyAn = (512 >>> 135 | 512 << ~135 + 1) & ~0;;

    private static int sizeKeyAo = (Integer.reverse( 1342177280 ));;

    private static long sizeKeyAp = Long.reverse( 8843314395191538248L );

    private static int kiloKey = (256 >>> 38 | 256 << ~38 + 1) & ~0;;

    /**
     * Built in the static block. unitNames[i] labels values divided by unitDivisors[i], and the
     * two arrays have the same length.
     */
    private static final String[] unitNames;
    private static final double[] unitDivisors;
    /**
     * log10 of unitBase, so log10(bytes) / logDivisor is the logarithm of bytes in base unitBase.
     */
    private static final double logDivisor;

    private static int zeroStart = (0 >>> 187 | 0 << ~187 + 1) & ~0;;

    /**
     * logScale and unitBase are built from the same bits, so they are equal. That keeps the
     * exponent from formatByteSize in step with the divisor table.
     */
    private static double logScale = Double.longBitsToDouble( Long.reverse( 2306L ) );

    private static double unitBase = Double.longBitsToDouble( Long.reverse( 2306L ) );

    /**
     * One slot per text index. A slot stays null until a first decrypts that index, and later
     * calls return the stored string.
     */
    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedNames = new String[encryptedCount];
    /**
     * Assigned in initEncryptedNames and then XORed with a constant to form the key bytes.
     */
    private static long dataKey;
    static {
        // Must run first: every decodeStringN call ends in a, which Base64-decodes
        // encryptedNames[index], so the entries must be set before any decode.
        initEncryptedNames();
        // Each decode call takes an index and a key. Where two longs are XORed, the result is the
        // key.
        bytePrefix = decodeString0( sizeKeyQ, ( sizeKeyR ^ sizeKeyS ) );
        byteUnit = decodeString1( ( kiloKey & (sizeKeyU) ), sizeKeyV );
        sizeFormat = new DecimalFormat( decodeString2( sizeKeyW, sizeKeyX ) );
        // The array length and all five slot indices are computed fields. Each slot gets one
        // decoded unit name, smallest unit first by position in the divisor table.
        String[] names = new String[sizeKeyY];
        names[sizeKeyZ] = decodeString3( sizeKeyAa, ( sizeKeyAb ^ sizeKeyAc ) );
        names[sizeKeyAd] = decodeString4( sizeKeyAe, ( sizeKeyAf ^ sizeKeyAg ) );
        names[sizeKeyAh] = decodeString5( sizeKeyAi, sizeKeyAj );
        names[sizeKeyAk] = decodeString6( sizeKeyAl, sizeKeyAm );
        names[sizeKeyAn] = decodeString7( sizeKeyAo, sizeKeyAp );
        unitNames = names;

        // Computed once, so formatByteSize does a single division instead of a base-change every
        // call.
        logDivisor = Math.log10(logScale);
        unitDivisors = new double[unitNames.length];
        // unitDivisors[i] = unitBase^i. Slot 0 is 1, so values below unitBase are printed unscaled
        // with unitNames[0].
        for (int i = zeroStart; i < unitDivisors.length; i++) {
            unitDivisors[i] = Math.pow(unitBase, i);
        }
    }

    /**
     * Picks the largest power of unitBase not above bytes, divides by it and appends the unit
     * name. With base b, any bytes in [b^k, b^(k+1)) gives exponent k and a value in [1, b). The
     * exponent must stay below unitNames.length for the array reads to succeed.
     */
    public static String formatByteSize(long bytes) {
        // Zero and negative counts skip the logarithm, which would be negative infinity or NaN,
        // and return a fixed decoded string.
        if (bytes <= 0) return decodeString8( zeroIndex, ( sizeKeyJ ^ sizeKeyK ) );
        // The int cast truncates toward zero, acting as floor here because log10(bytes) is at
        // least 0 for bytes of 1 or more.
        int exponent = (int) (Math.log10(bytes) / logDivisor);
        double value = bytes / unitDivisors[exponent];
        // Output is the formatted value, then a decoded separator, then the unit name.
        return sizeFormat.format(value) + decodeString9( sizeKeyL, ( sizeKeyM ^ sizeKeyN ) ) + unitNames[exponent];
    }

    /**
     * Returns whether ch appears in the decoded separator set. The string is decoded through the
     * call site on every call and served from decryptedCache after the first.
     */
    public static boolean isSeparator(char ch) {
        // A match yields the low bit of flagTrue. A miss yields the low bit of flagFalse, which is
        // Integer.reverse(0), i.e. 0, so a miss returns false.
        return decodeString10( charSetIndex, ( sizeKeyB ^ sizeKeyD ) ).indexOf(ch) > notFoundIndex ? ( ((flagTrue) & 1) != 0 ) : ( ((flagFalse) & 1) != 0 );
    }

    /**
     * Fills encryptedNames with Base64 ciphertext produced by helper decoders. Any failure is
     * rethrown unchecked, so it surfaces from the static initializer and the class fails to
     * initialize.
     */
    private static void initEncryptedNames() {
        try {
            dataKey = 1319201014922059130L;
            // The key's eight bytes are laid out most significant first. For a key of
            // 0x0102030405060708 the array becomes 01 02 03 04 05 06 07 08.
            long key = (dataKey ^ 0xA485128954C4723BL);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Shifting left by i*8 drops the i higher bytes, and >>> 56 then isolates the next
            // byte as the top eight bits.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With iterations at 1 the loop body runs once with j = 0, so the case 0 branch is the
            // one that sets entries 0 through 10.
            int iterations = 1;
            for (int j = 0; j < iterations; j++) {
                switch (j) {
                    case 0: {
                        encryptedNames[0] = DescriptorDecoder.unmask("", (byte) 90, 68);
                        encryptedNames[1] = DebugTextDecoder.unmask("", (byte) 90, 68);
                        encryptedNames[2] = StringDecoder04.unscramble("", (byte) 90, 67);
                        encryptedNames[3] = StringDecoder14.unmask("", (byte) 90, 68);
                        encryptedNames[4] = ErrorFactory.restore("", (byte) 90, 69);
                        encryptedNames[5] = DescriptorDecoder2.reveal("", (byte) 90, 70);
                        encryptedNames[6] = ReflectionNames.unscramble("", (byte) 90, 67);
                        encryptedNames[7] = StringDecoder04.reveal("", (byte) 90, 70);
                        encryptedNames[8] = StringDecoder10.decrypt("", (byte) 90, 66);
                        encryptedNames[9] = StringDecoder06.unmask("", (byte) 90, 68);
                        encryptedNames[10] = ConfigTextDecoder.unscramble("", (byte) 90, 67);
                        break;
                    }
                    case 1: {
                        encryptedNames[0] = StringDecoder06.reveal("", (byte) 90, 70);
                        encryptedNames[1] = DescriptorDecoder2.restore("", (byte) 90, 69);
                        encryptedNames[2] = LookupMessages.decode("", (byte) 90, 65);
                        encryptedNames[3] = HintStringDecoder.restore("", (byte) 90, 69);
                        encryptedNames[4] = MethodNameStrings.reveal("", (byte) 90, 70);
                        encryptedNames[5] = DetailMessageDecoder.decrypt("", (byte) 90, 66);
                        encryptedNames[6] = FieldNameStrings.decrypt("", (byte) 90, 66);
                        encryptedNames[7] = ConfigStringDecoder.decrypt("", (byte) 90, 66);
                        encryptedNames[8] = CaptchaLogStringDecoder.decode("", (byte) 90, 65);
                        encryptedNames[9] = BootstrapErrorPrefix.decode("", (byte) 90, 65);
                        encryptedNames[10] = DetailMessageDecoder.decrypt("", (byte) 90, 66);
                        break;
                    }
                    case 2: {
                        encryptedNames[0] = ByteStringDecoder.decode("", (byte) 90, 65);
                        break;
                    }
                    case 4: {
                        encryptedNames[0] = MessageDecoder.restore("", (byte) 90, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns. The throw keyword only satisfies the compiler's need for a
            // terminating statement.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable as if unchecked. The cast to the type parameter is erased, so checked
     * exceptions pass without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolved by name ("a") from the call-site bootstrap, so the name must stay.
    private static String a(int index, long nameKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the per-call DES key from nameKey with two fixed XOR constants. Callers must
        // pass the exact pairing of index and key that the entry was encrypted with, or doFinal
        // fails on padding.
        long key = (nameKey ^ 0x24L ^ 0xA485128954C4723BL);
        // Only a cache miss pays for cipher setup. Two threads missing the same index at once each
        // decrypt and store, and the later store replaces the earlier one.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure for the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message, and the original exception is dropped.
                throw new RuntimeException(CaptchaLogStringDecoder.reveal("", (byte) 45, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Same most-significant-first byte layout as in initEncryptedNames.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decrypts the Base64-decoded ciphertext and stores the result as UTF-8 text under the
            // same index it was read from.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedNames[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Returns null for null or unparsable input instead of throwing.
     */
    @Nullable public static Integer parseIntOrNull(String s) { return parseIntOrDefault(s, null); }
    /**
     * Integer.valueOf accepts an optional sign but no surrounding whitespace, so " 5" yields the
     * fallback.
     */
    public static Integer parseIntOrDefault(String s, Integer fallback) { if (s == null) return fallback; try { return Integer.valueOf(s); } catch (NumberFormatException e) { return fallback;}
    }

    @Nullable public static Long parseLongOrNull(String s) { return parseLongOrDefault(s, null); }
    /**
     * Out-of-range input such as "9223372036854775808" throws NumberFormatException inside valueOf
     * and so yields the fallback.
     */
    public static Long parseLongOrDefault(String s, Long fallback) { if (s == null) return fallback; try { return Long.valueOf(s); } catch (NumberFormatException e) { return fallback;}
    }

    @Nullable public static Short parseShortOrNull(String s) { return parseShortOrDefault(s, null); }
    /**
     * Values outside -32768..32767 fail in Short.valueOf and return the fallback.
     */
    public static Short parseShortOrDefault(String s, Short fallback) { if (s == null) return fallback; try { return Short.valueOf(s); } catch (NumberFormatException e) { return fallback;}
    }

    @Nullable public static Double parseDoubleOrNull(String s) { return parseDoubleOrDefault(s, null); }
    /**
     * Double.valueOf trims leading and trailing whitespace and accepts forms such as "1e3" and
     * "NaN", so fewer inputs reach the fallback than in the integer variants.
     */
    public static Double parseDoubleOrDefault(String s, Double fallback) { if (s == null) return fallback; try { return Double.valueOf(s); } catch (NumberFormatException e) { return fallback;}
    }

    /**
     * numerator * scaleFactor is a double, so the division is floating point. A zero denominator
     * gives infinity or NaN rather than an ArithmeticException.
     */
    public static double scaleRatio(long numerator, long denominator) { return (numerator * scaleFactor) / denominator; }

    /**
     * Write-once holder for a link result or the LinkageError from producing it, one per slot.
     * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 11 hold the call sites of
     * decodeString0 to decodeString10.
     */
    private static final class CallSiteLinkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(12);
        private final Object value;
        private final LinkageError error;
        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        private static CallSiteLinkage store(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell. Racing threads all get the winner
            // back from cells.get, so every caller uses the same call site or error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        private Object get() {
            // A stored failure is thrown again on every later access, so one failed link is not
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested MethodType in arguments[2].
         */
        private static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Runs a bootstrap whose first parameter is a Lookup and casts its result to the Class in
         * arguments[2] through an identity handle, so a wrongly typed result fails with
         * ClassCastException.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expected = (Class<?>) arguments[2];
                return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Converts a reflection failure into the matching LinkageError subtype. An existing
         * LinkageError cause is returned as is, and otherwise IncompatibleClassChangeError is the
         * default.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause when there is one, else the reflection exception itself,
            // so the stack trace leads back to the lookup failure.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }
        /**
         * Same unchecked rethrow as the outer class's rethrow, kept inside the nested class for
         * the decode wrappers.
         */
        private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Bootstrap used for every decode call site. It builds a MutableCallSite over a static method
     * found by a name built from a byte array and a descriptor decoded at runtime, adapted with
     * asType to the requested type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Object callSite = new java.lang.invoke.MutableCallSite(caller.findStatic(ByteSizeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DebugTextDecoder.decode("", (byte) 40, 65), ByteSizeFormatter.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message includes the requested name
            // and type, with the original exception as cause.
            throw new RuntimeException(ByteStringDecoder.decrypt("", (byte) 40, 66) + name + ActionStrings.restore("", (byte) 40, 69) + type.toString(), e);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1. A lookup failure is cached as
     * well and thrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(ByteSizeFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) shape that bootstrapCallSite declares, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every decode call site, String(int, long). It must match the invokeExact calls below
     * exactly.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The decodeStringN wrappers differ only in their cell. Each links its own call site on first
     * use through bootstrapHandle and link, stores it, then invokes the target with the index and
     * key.
     */
    private static String decodeString0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact requires the static call shape (int, long)String to equal the target
            // type, which link already checked against decodeType. Changing a parameter type or
            // the cast throws WrongMethodTypeException.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Decrypt and link failures propagate unwrapped and unchecked to the caller.
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString6(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString7(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(8, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString8(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(9, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    private static String decodeString9(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(10, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, on cell 11. It is the only decode wrapper called after class
     * initialization, once per isSeparator call, and the string comes from decryptedCache after
     * the first.
     */
    private static String decodeString10(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(11, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowChecked(throwable);
        }
    }

}

/*
 * Provides null-safe number parsing with fallback values, a ratio helper, a size formatter that
 * picks a unit suffix by logarithm, and a test of whether a character belongs to a fixed set. The
 * texts these need (the DecimalFormat pattern, unit suffixes, separator and character set) are
 * read from a table of Base64 ciphertext that the static initializer fills. Each linkedString
 * helper links a call site on first use to the private method a, which decrypts one table entry
 * with DES and caches it. CallSiteLinkage stores each linked site, or its linkage error, in a
 * shared atomic array so that every helper links only once. The static initializer must set the
 * numeric codes and fill the table before it calls any linked helper.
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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DigitCharChecker {

    /**
     * Returns defaultVal for null or for text Integer.valueOf rejects, e.g. "12" gives 12, while "
     * 12", "12a" and "2147483648" (out of int range) all give defaultVal.
     */
    public static Integer parseIntOrDefault(String str, Integer defaultVal) {
        if (str == null) {
            return defaultVal;
        }

        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static @Nullable Integer parseIntOrNull(String str) {
        return parseIntOrDefault(str, null);
    }

    /**
     * Same contract as parseIntOrDefault over the long range, so "2147483648" parses here, while
     * "9223372036854775808" falls back to defaultVal.
     */
    public static Long parseLongOrDefault(String str, Long defaultVal) {
        if (str == null) {
            return defaultVal;
        }

        try {
            return Long.valueOf(str);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static @Nullable Long parseLongOrNull(String str) {
        return parseLongOrDefault(str, null);
    }

    /**
     * Values outside the short range, such as "40000", raise NumberFormatException inside
     * Short.valueOf and so return defaultVal.
     */
    public static Short parseShortOrDefault(String str, Short defaultVal) {
        if (str == null) {
            return defaultVal;
        }

        try {
            return Short.valueOf(str);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static @Nullable Short parseShortOrNull(String str) {
        return parseShortOrDefault(str, null);
    }

    /**
     * Double.valueOf accepts more than the integer parsers, including surrounding whitespace,
     * exponents like "1e3", and "NaN" or "Infinity", so those return a number rather than
     * defaultVal.
     */
    public static Double parseDoubleOrDefault(String str, Double defaultVal) {
        if (str == null) {
            return defaultVal;
        }

        try {
            return Double.valueOf(str);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static @Nullable Double parseDoubleOrNull(String str) {
        return parseDoubleOrDefault(str, null);
    }

    /**
     * value is promoted to double before the multiply, so a large value cannot overflow long here,
     * and max equal to zero gives an infinite result, or NaN when value is also zero, instead of
     * throwing.
     */
    public static double ratio(long value, long max) {
        return value * logScale / max;
    }

    /**
     * Non-positive sizes return one linked constant string, since log10 is undefined there. For a
     * positive size, log10(size) / logBase is the logarithm in base baseValue, truncated to the
     * unit index; with base b and size 3*b*b the index is 2 and the value printed is 3. The index
     * stays inside the arrays only while size is below b raised to unitPowers.length.
     */
    public static String formatSize(long size) {
        if (size <= 0L) return linkedString8(DigitCharChecker.zeroCodeSource & zeroCodeMask, cipherKeyP);
        int unitIndex = (int) (Math.log10(size) / logBase);
        double value = size / unitPowers[unitIndex];
        // Output is the formatted value, then a linked separator string, then the suffix at the
        // same index used for the divisor.
        return numberFormatter.format(value) + linkedString9(DigitCharChecker.maskCodeC & maskCodeB, cipherKeyO) + unitSuffixes[unitIndex];
    }

    /**
     * The character set is fetched through linkedString10 on every call, but a() decrypts it only
     * once and then serves it from decryptedCache. A match is any index above negativeOneCode, and
     * the answer is the low bit of flagCodeA on a match or of flagCodeB otherwise.
     */
    public static boolean isSpecialChar(char character) {
        return (linkedString10((charSetMask & mixMask), cipherKeyJ).indexOf(character) > negativeOneCode
                ? (flagCodeA & 1) != 0
                : (flagCodeB & 1) != 0);
    }

    // === Constants ===
    private static final double logBase;

    /**
     * Built in the static initializer from a pattern string obtained through linkedString2, so it
     * is available before any formatSize call.
     */
    private static final DecimalFormat numberFormatter;

    /**
     * unitSuffixes and unitPowers are parallel: unitPowers is sized from unitSuffixes.length, and
     * entry i of each describes the same unit.
     */
    private static final String[] unitSuffixes;
    private static final double[] unitPowers;

    private static String[] encryptedStrings; // Base64 encrypted strings

    private static String[] decryptedCache;  // decrypted values
    /**
     * The int and long fields from here down are codes and key parts that the static initializer
     * assigns and then passes as indexes, masks and key mixins to the linked helpers.
     */
    private static int charSetMask = (0 >>> 54 | 0 << ~54 + 1) & ~0;
    private static int mixMask = Integer.reverse(-1);
    private static long cipherKeyA;
    private static long cipherKeyB;
    private static long cipherKeyC;
    private static long cipherKeyD;
    private static long cipherKeyE;
    private static long cipherKeyF;
    private static long cipherKeyG;
    private static long cipherKeyH;
    private static long cipherKeyI;
    private static long cipherKeyJ;
    private static long cipherKeyK;
    private static long cipherKeyL;
    private static long cipherKeyM;
    private static long cipherKeyN;
    private static long cipherKeyO;
    private static long cipherKeyP;

    private static final String decodedSuffixA;
    private static final String decodedSuffixB;

    private static int negativeOneCode;
    private static int flagCodeA;
    private static int flagCodeB;

    private static int firstPowerIndex;
    private static double baseValue;
    private static double baseRatio;
    private static double logScale;

    private static int zeroCodeSource;
    private static int zeroCodeMask;

    private static int maskCodeC;
    private static int maskCodeB;
    private static int maskCodeA;
    private static int decimalSeparatorCode;
    private static int unitCodeF;
    private static int unitCodeE;
    private static int unitCodeD;

    private static int zeroIntCode;
    private static int unitCodeC;
    private static int unitCodeB;
    private static int unitMaskB;
    private static int unitCodeA;

    private static int cacheLengthCode;
    private static int encryptedLengthCode;
    private static int suffixLengthCode;
    private static int arrayLengthCode;
    private static int arrayLengthCodeB;
    private static int shiftCode;
    private static int unitMaskA;
    private static int patternCodeA;

    static {
        // Every scalar code and key is assigned first, because the array sizes, suffix indexes and
        // linked calls below read them.
        cipherKeyJ = Long.reverse(1836888767897487327L);
        negativeOneCode = Integer.reverse(-1);
        flagCodeA = Integer.reverse(Integer.MIN_VALUE);
        flagCodeB = 0 >>> 233 | 0 << ~233 + 1;
        logScale = Double.longBitsToDouble(Long.reverse(39426L));
        zeroCodeSource = 8192 >>> 45 | 8192 << ~45 + 1;
        zeroCodeMask = Integer.reverse(-1);
        cipherKeyP = Long.reverse(1836888767897487327L);
        maskCodeC = Integer.reverse(1073741824);
        maskCodeB = Integer.reverse(-1);
        cipherKeyO = Long.reverse(1836888767897487327L);
        cacheLengthCode = Integer.reverse(-805306368);
        encryptedLengthCode = 5632 >>> 169 | 5632 << -169;
        patternCodeA = (805306368 >>> 220 | 805306368 << ~220 + 1) & ~0;
        cipherKeyF = Long.reverse(1836888767897487327L);
        shiftCode = (128 >>> 229 | 128 << ~229 + 1) & ~0;
        cipherKeyH = Long.reverse(-1045414993619630113L);
        cipherKeyI = Long.reverse(-1729382256910270464L);
        decimalSeparatorCode = (10 >>> 225 | 10 << -225) & ~0;
        cipherKeyE = Long.reverse(-1045414993619630113L);
        cipherKeyC = Long.reverse(-1729382256910270464L);
        suffixLengthCode = 41943040 >>> 183 | 41943040 << -183;
        zeroIntCode = 0 >>> 4 | 0 << ~4 + 1;
        arrayLengthCode = (768 >>> 7 | 768 << -7) & ~0;
        maskCodeA = Integer.reverse(-1);
        cipherKeyG = Long.reverse(1836888767897487327L);
        unitCodeF = Integer.reverse(Integer.MIN_VALUE);
        unitCodeD = Integer.reverse(-536870912);
        unitCodeB = (-1 >>> 238 | -1 << -238) & ~0;
        cipherKeyB = Long.reverse(1836888767897487327L);
        unitCodeA = 128 >>> 6 | 128 << -6;
        unitCodeE = Integer.reverse(268435456);
        cipherKeyN = Long.reverse(-1045414993619630113L);
        cipherKeyL = Long.reverse(-1729382256910270464L);
        unitCodeC = Integer.reverse(-1073741824);
        unitMaskA = Integer.reverse(-1879048192);
        cipherKeyK = Long.reverse(1836888767897487327L);
        arrayLengthCodeB = 1024 >>> 40 | 1024 << -40;
        unitMaskB = (1073741825 >>> 253 | 1073741825 << -253) & ~0;
        cipherKeyM = Long.reverse(-1045414993619630113L);
        cipherKeyD = Long.reverse(-1729382256910270464L);
        baseValue = Double.longBitsToDouble(Long.reverse(2306L));
        firstPowerIndex = Integer.reverse(0);
        baseRatio = Double.longBitsToDouble(Long.reverse(2306L));

        // idx values passed to a() must be valid for both arrays, since a() indexes decryptedCache
        // and encryptedStrings with the same idx.
        decryptedCache = new String[cacheLengthCode];
        encryptedStrings = new String[encryptedLengthCode];

        // Must precede the first linked call: a() decodes encryptedStrings[idx] when its cache
        // slot is empty, and an unfilled slot would have nothing to decrypt.
        initEncryptedStrings();

        decodedSuffixA = linkedString0(patternCodeA, cipherKeyF);
        // Some helpers receive a key formed by XOR of two fields, others a single field; the
        // combined value becomes the keyMixin seen by a().
        decodedSuffixB = linkedString1(shiftCode, cipherKeyH ^ cipherKeyI);
        numberFormatter = new DecimalFormat(linkedString2(decimalSeparatorCode, cipherKeyE ^ cipherKeyC));

        // Each slot index comes from a code assigned above, and each slot is filled by its own
        // linked helper.
        String[] suffixes = new String[suffixLengthCode];
        suffixes[zeroIntCode] = linkedString3(arrayLengthCode & maskCodeA, cipherKeyG);
        suffixes[unitCodeF] = linkedString4(unitCodeD & unitCodeB, cipherKeyB);
        suffixes[unitCodeA] = linkedString5(unitCodeE, cipherKeyN ^ cipherKeyL);
        suffixes[unitCodeC] = linkedString6(unitMaskA, cipherKeyK);
        suffixes[arrayLengthCodeB] = linkedString7(unitMaskB, cipherKeyM ^ cipherKeyD);
        unitSuffixes = suffixes;

        // Holding log10 of the base lets formatSize turn log10(size) into a logarithm in that base
        // by a single division.
        logBase = Math.log10(baseValue);
        unitPowers = new double[unitSuffixes.length];
        // Entry i is baseRatio raised to i; baseRatio and baseValue are computed from the same
        // expression, so the divisor in formatSize matches the base of its logarithm.
        for (int idx = firstPowerIndex; idx < unitPowers.length; idx++) {
            unitPowers[idx] = Math.pow(baseRatio, idx);
        }
    }

    /**
     * Fills encryptedStrings during class initialization; it also builds and initializes a DES
     * cipher from a derived key.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeyA = -296403714601664881L;
            // The derived key XORs a stored long with the same 64-bit constant that a() mixes into
            // its key.
            long key = cipherKeyA ^ 0x61657108cb683e58L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into eight bytes, most significant first: key 0x1122334455667788
            // yields 0x11, 0x22, and so on through 0x88. Shifting left by i*8 and then unsigned
            // right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Decrypt mode with a DES key built from those eight bytes and an eight-byte IV.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            for (int i = 0, count; i < (count = 1); i++) {
                switch (i) {
                    case 0: {
                        // Each slot receives ciphertext returned by a decoder on a holder class;
                        // the slot number is the idx that a linked helper later passes to a().
                        encryptedStrings[0] = StringCipherGammaHolder.decode("", (byte)81, 65);
                        encryptedStrings[1] = DecoderThreeHolder.unmask("", (byte)81, 70);
                        encryptedStrings[2] = StringDecoder1.deobfuscate("", (byte)81, 67);
                        encryptedStrings[3] = DecoderFiveHolder.unscramble("", (byte)81, 68);
                        encryptedStrings[4] = StringDecoderC4.unscramble("", (byte)81, 68);
                        encryptedStrings[5] = DecoderFiveHolder.unmask("", (byte)81, 70);
                        encryptedStrings[6] = StringDecoderA.deobfuscate("", (byte)81, 67);
                        encryptedStrings[7] = StringDecoder4.unmask("", (byte)81, 70);
                        encryptedStrings[8] = StringCipherGammaHolder.deobfuscate("", (byte)81, 67);
                        encryptedStrings[9] = CipherMessages.decode("", (byte)81, 65);
                        encryptedStrings[10] = StringDecoder26.deobfuscate("", (byte)81, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCipherGammaHolder.decode("", (byte)81, 65);
                        encryptedStrings[1] = Base64Decoder.decrypt("", (byte)81, 66);
                        encryptedStrings[2] = CipherMessages.unscramble("", (byte)81, 68);
                        encryptedStrings[3] = StringDecoderC4.deobfuscate("", (byte)81, 67);
                        encryptedStrings[4] = MessageDecoder.unscramble("", (byte)81, 68);
                        encryptedStrings[5] = StringDecoder4.deobfuscate("", (byte)81, 67);
                        encryptedStrings[6] = CipherMessages.unmask("", (byte)81, 70);
                        encryptedStrings[7] = StringDecoderK.decode("", (byte)81, 65);
                        encryptedStrings[8] = DecoderThreeHolder.unscramble("", (byte)81, 68);
                        encryptedStrings[9] = StringDecoder15.unmask("", (byte)81, 70);
                        encryptedStrings[10] = ErrorMessageDecoder.reveal("", (byte)81, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder26.deobfuscate("", (byte)81, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder11.unmask("", (byte)81, 70);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Checked and unchecked failures alike leave the initializer unchanged; the JVM then
            // reports any non-Error throwable from a static initializer as
            // ExceptionInInitializerError and the class fails to initialize.
            throw rethrowUnchecked(ex);
        }
    }

    // Resolved by name ("a") from bootstrap(); decrypts and caches one entry of encryptedStrings
    private static String a(int idx, long keyMixin) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first call for a given idx uses keyMixin; later calls return the cached text
        // whatever key they pass.
        long key = keyMixin ^ 0x17L ^ 0x61657108cb683e58L;

        // Lazy decrypt
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                // The provider lookups throw checked exceptions that a() does not declare, so they
                // are wrapped as a RuntimeException carrying a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherMessages.unscramble("", (byte)3, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, then read as UTF-8. The cache has no
            // locking, so two threads may both decrypt one entry, each storing a result from the
            // same input and key.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decryptedCache[idx];
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without a throws clause. The
     * method never returns, and its RuntimeException return type lets callers write throw before
     * the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * One instance records the outcome of a single linking step: either the linked value or the
     * LinkageError raised while linking.
     */
    private static final class CallSiteLinkage {
        /**
         * Twelve cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 11 hold the
         * call sites for linkedString0 through linkedString10.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a cell. A thread that loses the race
         * gets the winner's record back, so every caller sees the same site or the same error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every use, so a failed link fails the same way each
         * time rather than being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are lookup, name and expected type, in that order. The result must be a
         * CallSite whose target type equals arguments[2]; Errors propagate as they are, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. identity on the class in arguments[2] casts the bootstrap result to that
         * type, and a mismatch becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError to match the reflective exception, and its cause is set to the deepest
         * available cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
         * Same unchecked rethrow as rethrowUnchecked, used by the linked helpers so a checked
         * throwable from invokeExact reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves, once, a static method of this class with bootstrapType(), the type bootstrap()
     * declares, and caches the handle or the translated linkage failure in cell 1.
     */
    private static MethodHandle linkedHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DigitCharChecker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Lookup, String, MethodType returning Object, the standard shape of an invokedynamic
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Finds the static method a with a type parsed from a descriptor decoded at run time, adapts
     * it with asType to the requested type, and wraps it in a MutableCallSite. Any failure becomes
     * a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DigitCharChecker.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.deobfuscate("", (byte)61, 67), DigitCharChecker.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder4.decrypt("", (byte)61, 66) + name + MessageDecoder7.deobfuscate("", (byte)61, 67) + type.toString(), ex);
        }
    }

    /**
     * site() compares every linked target with this type, and invokeExact in the helpers needs
     * exactly (int, long) returning String, so the two must stay in step.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * On first use this helper links a call site through linkedHandle() and site() and stores it
     * in cell 0; later calls reuse that site. mask and key go straight to the target, which a()
     * reads as its idx and keyMixin. Its result is decodedSuffixA in the static initializer.
     */
    private static String linkedString0(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 2 and yields decodedSuffixB; a linking failure is stored, so every later call
     * throws the same error.
     */
    private static String linkedString1(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and yields the pattern handed to the DecimalFormat constructor, so a failure
     * here stops class initialization.
     */
    private static String linkedString2(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and fills the unit suffix slot selected by zeroIntCode.
     */
    private static String linkedString3(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5 and fills the unit suffix slot selected by unitCodeF.
     */
    private static String linkedString4(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6 and fills the unit suffix slot selected by unitCodeA.
     */
    private static String linkedString5(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7 and fills the unit suffix slot selected by unitCodeC.
     */
    private static String linkedString6(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 8 and fills the unit suffix slot selected by arrayLengthCodeB.
     */
    private static String linkedString7(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 9 and supplies the whole result of formatSize for non-positive sizes.
     */
    private static String linkedString8(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 10 and supplies the separator that formatSize places between the number and the
     * unit suffix.
     */
    private static String linkedString9(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 11 and supplies the character set that isSpecialChar searches on every call.
     */
    private static String linkedString10(int mask, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}

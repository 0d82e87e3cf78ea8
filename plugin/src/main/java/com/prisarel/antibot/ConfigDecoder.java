/*
 * Parses config text into boxed Integer, Long, Short and Double values, returning a caller-given
 * default (or null) when the text is null or unparsable, and tests whether a character belongs to
 * a stored character list. That list and one cached text are produced by DES-decrypting Base64
 * entries: the static initializer fills the ciphertext table, and decryption is then reached
 * through call sites that the nested linkage class creates on first use and caches. Decrypted
 * strings are cached by index, so each entry is decrypted at most once per successful first use.
 * The static initializer's order matters: both tables must exist and be filled before the first
 * decryption.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConfigDecoder {
    private static int trueFlag;
    private static final String cachedText;
    private static long charsetKey;
    private static int encryptedCount;
    private static int charsetIndex;
    /**
     * Base64 ciphertexts filled by loadEncryptedStrings; an index passed to the decryptor must be
     * valid here and in decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static double noiseValue;
    private static long seedKey;
    private static int falseFlag;
    private static long cachedTextKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int cacheSize;
    private static int notFound;
    private static int cachedTextMask;
    private static int cachedTextIndex;

    static {
        // Constants are computed from shifted and reversed values
        charsetIndex = 0 >>> 121 | 0 << -121;
        // Same expression as cachedTextKey, so both decryptions receive the same seed.
        charsetKey = Long.reverse(-9170563110989352089L);
        // Reversing all 32 set bits leaves them set, so this is -1, the value indexOf returns when
        // nothing is found.
        notFound = Integer.reverse(-1);
        // Shift distances use only the low five bits: 39 gives 7, so 128 >>> 7 is 1, while ~39 + 1
        // is -39, giving 25, and 128 << 25 overflows to 0; the result is 1.
        trueFlag = (128 >>> 39 | 128 << ~39 + 1) & ~0;
        falseFlag = Integer.reverse(0);
        noiseValue = Double.longBitsToDouble(Long.reverse(39426L));
        // Same pattern: 4 >>> 1 is 2 and 4 << 31 overflows to 0, so the cache holds two entries.
        cacheSize = (4 >>> 65 | 4 << ~65 + 1) & ~0;
        // 2^19 >>> 18 is 2 and 2^19 << 14 overflows to 0, matching the two indices that
        // loadEncryptedStrings writes.
        encryptedCount = 524288 >>> 146 | 524288 << -146;
        // 2^29 >>> 29 is 1 and 2^29 << 3 overflows to 0, so the cached text comes from index 1;
        // the -1 mask leaves it unchanged.
        cachedTextIndex = 536870912 >>> 189 | 536870912 << -189;
        cachedTextMask = Integer.reverse(-1);
        cachedTextKey = Long.reverse(-9170563110989352089L);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        try {
            loadEncryptedStrings();
        } catch (GeneralSecurityException e) {
            // Any checked crypto failure fails class initialization, so every later use of this
            // class fails too.
            throw new ExceptionInInitializerError(e);
        }
        // Must come last, because it needs both filled tables and the linkage machinery.
        cachedText = decryptViaFirstSite(cachedTextIndex & cachedTextMask, cachedTextKey);
    }

    /**
     * Integer.valueOf does not trim, so "12" gives 12 but " 12", "12.5" and "2147483648" all give
     * the default.
     */
    public static Integer parseInteger(String string, Integer defaultInt) {
        if (string == null) {
            return defaultInt;
        }

        try {
            return Integer.valueOf(string);
        } catch (NumberFormatException e) {
            return defaultInt;
        }
    }

    /**
     * Flips the seed with 9 and a fixed constant, turns it into an 8-byte DES key, decrypts entry
     * key with a zero IV, and caches the UTF-8 text.
     */
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed ^= 9L;
        byte[] raw;
        seed ^= 0x42ffb23fd551ffb2L;
        if (decryptedStrings[key] == null) {
            final Cipher cipher;
            SecretKeyFactory factory;
            final SecretKey secretKey;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // with the original cause dropped.
                throw new RuntimeException(CipherFailureText.decode("", (byte) 34, 70));
            }

            // The key bytes are the seed in big-endian order; for example, a seed of
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] bs = new byte[8];
            bs[0] = (byte) (seed >>> 56);
            for (int dst = 1; dst < 8; ++dst) {
                bs[dst] = (byte) (seed << dst * 8 >>> 56);
            }

            secretKey = factory.generateSecret(new DESKeySpec(bs));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Malformed Base64 throws IllegalArgumentException here, before the cache is written.
            raw = Base64.getDecoder().decode(encryptedStrings[key]);
            decryptedStrings[key] = new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
        }

        return decryptedStrings[key];
    }

    @Nullable
    public static Integer parseInteger(String string) {
        // The cast selects the two-argument overload, so failures yield null.
        return parseInteger(string, (Integer) null);
    }

    /**
     * Stores seedKey and writes the ciphertexts at indices 0 and 1, which decryptViaFirstSite and
     * decryptViaSecondSite later read.
     */
    private static void loadEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        seedKey = -1815596286247052024L;
        long seed = seedKey ^ 0x42ffb23fd551ffb2L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (seed >>> 56);
        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (seed << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int stepCount = 1;
        for (int step = 0; step < stepCount; step++) {
            switch (step) {
                case 0:
                    encryptedStrings[0] = PrimaryEntryText.decode("", (byte) 93, 68);
                    encryptedStrings[1] = SecondaryEntryText.decode("", (byte) 93, 66);
                    break;
                case 1:
                    encryptedStrings[0] = AlternatePrimaryEntryText.decode("", (byte) 93, 67);
                    encryptedStrings[1] = AlternateSecondaryEntryText.decode("", (byte) 93, 68);
                    break;
                case 2:
                    encryptedStrings[0] = ThirdCaseEntryText.decode("", (byte) 93, 70);
                    break;
                case 4:
                    encryptedStrings[0] = FifthCaseEntryText.decode("", (byte) 93, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a MutableCallSite whose target is the static method a, adapted with asType to the
     * requested type; any failure is rethrown with the requested name and type in its message.
     */
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ConfigDecoder.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptorDescriptorText.decode("", (byte) 33, 69), ConfigDecoder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkFailurePrefixText.decode("", (byte) 33, 69) + name + LinkFailureSeparatorText.decode("", (byte) 33, 69) + type.toString(), ex);
        }
    }

    @Nullable
    public static Double parseDouble(String string) {
        return parseDouble(string, (Double) null);
    }

    /**
     * Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" (1000.0) and
     * "NaN"; other bad text yields the default.
     */
    public static Double parseDouble(String string, Double defaultDouble) {
        if (string == null) {
            return defaultDouble;
        }

        try {
            return Double.valueOf(string);
        } catch (NumberFormatException e) {
            return defaultDouble;
        }
    }

    /**
     * Decrypts entry 0 (cached after the first call) and returns true when c occurs in it;
     * trueFlag is 1 and Integer.reverse(0) is 0, so the flag tests reduce to true and false.
     */
    public static boolean isListedCharacter(char c) {
        return decryptViaSecondSite(charsetIndex, charsetKey).indexOf(c) > notFound ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Nullable
    public static Short parseShort(String string) {
        return parseShort(string, (Short) null);
    }

    /**
     * Values outside -32768..32767, such as "40000", throw NumberFormatException and so yield the
     * default.
     */
    public static Short parseShort(String string, Short defaultShort) {
        if (string == null) {
            return defaultShort;
        }

        try {
            return Short.valueOf(string);
        } catch (NumberFormatException e) {
            return defaultShort;
        }
    }

    @Nullable
    public static Long parseLong(String string) {
        return parseLong(string, (Long) null);
    }

    /**
     * Same rules as the Integer overload, with the range of long.
     */
    public static Long parseLong(String string, Long defaultLong) {
        if (string == null) {
            return defaultLong;
        }

        try {
            return Long.valueOf(string);
        } catch (NumberFormatException e) {
            return defaultLong;
        }
    }

    /**
     * Slot 0 holds this site, or the LinkageError from creating it; every later call reuses that
     * result, so a stored failure is rethrown each time.
     */
    private static String decryptViaFirstSite(int key, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which the String cast and the
            // primitive arguments provide and which site has already checked against
            // decryptorType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            // Rethrows the target's exception unchanged, without wrapping checked ones.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by both decryption sites; a reflective failure is
     * turned into the matching LinkageError first.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConfigDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType, the standard shape for a call-site bootstrap method.
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptorType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 2 holds a site separate from slot 0, used only by isListedCharacter.
     */
    private static String decryptViaSecondSite(int key, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Lazily links call sites and caches the result or the linkage failure per slot
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the first decryption site, slot 1 the bootstrap handle, and slot 2 the
         * second decryption site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer to an empty slot wins; returning the stored cell makes racing
            // threads share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]; errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters, then converts its result through an identity handle for the class in
         * arguments[2].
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

        /**
         * Maps the exception to the matching error, for example NoSuchMethodException to
         * NoSuchMethodError, and any other kind to IncompatibleClassChangeError; an existing
         * LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is erased, so the cast does nothing and any throwable, checked or not, escapes
         * undeclared; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

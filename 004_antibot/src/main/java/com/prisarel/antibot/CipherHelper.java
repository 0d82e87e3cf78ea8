/*
 * Encrypts and decrypts byte arrays with a symmetric cipher that takes a key and an IV, either
 * with an IV the caller supplies or with a fresh random IV stored in front of the ciphertext. The
 * cipher and key algorithm names are not written out: each comes from a small table of Base64
 * strings that a(int, long) decrypts with DES on first use and caches. Calls reach a(int, long)
 * through call sites that c builds, and CallSiteLinker links each one once and keeps either the
 * site or the linkage error. The static initializer must fill the table before any name is
 * resolved, and it resolves one name itself while the class loads.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    private static final String secretAlgorithm;

    /**
     * Output layout is the IV followed by the ciphertext. For example, ivSize 16 and a
     * getOutputSize of 32 give a 48-byte array, with the ciphertext written from offset 16.
     * Decrypt it with decryptPrefixed and the same ivSize.
     */
    public static byte[] encryptPrefixed(byte[] input, byte[] secret, int ivSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] randomIv = CryptoUtils.randomBytes(ivSize);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, secret, randomIv);
        // getOutputSize is asked before doFinal so the result can be sized once and the ciphertext
        // written in place after the IV, with no second copy.
        byte[] result = new byte[randomIv.length + cipher.getOutputSize(input.length)];
        System.arraycopy(randomIv, 0, result, 0, randomIv.length);
        cipher.doFinal(input, 0, input.length, result, randomIv.length);
        return result;
    }

    /**
     * The caller owns the IV and must pass the same bytes to decrypt, because no IV is stored with
     * the output.
     */
    public static byte[] encrypt(byte[] input, byte[] secret, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, secret, iv);
        return cipher.doFinal(input);
    }

    /**
     * Reverses encryptPrefixed: the first ivSize bytes are taken as the IV and the rest as
     * ciphertext. Data shorter than ivSize makes arraycopy throw. Checked crypto failures, such as
     * a wrong key showing up as a padding error, leave this method unchecked and undeclared
     * through rethrow.
     */
    public static byte[] decryptPrefixed(byte[] data, byte[] secret, int ivSize) {
        try {
            byte[] randomIv = new byte[ivSize];
            System.arraycopy(data, 0, randomIv, 0, randomIv.length);
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, secret, randomIv);
            return cipher.doFinal(data, randomIv.length, data.length - randomIv.length);
        } catch (Throwable undeclared) {
            // Written as "throw rethrow(...)" so the compiler treats this path as ending here,
            // although rethrow itself throws and never returns.
            throw rethrow(undeclared);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] secret, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, secret, iv);
        return cipher.doFinal(data);
    }

    /**
     * A new Cipher is made on every call, so calls share no cipher state and Cipher instances,
     * which are not thread-safe, are never reused across threads. The secret's length must suit
     * the key algorithm, or init throws InvalidKeyException.
     */
    private static Cipher createCipher(int mode, byte[] secret, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The transformation name is entry 0 of the string table, reached through the call site
        // kept in CallSiteLinker slot 2.
        Cipher cipher = Cipher.getInstance(resolveAlgorithmName(0, Long.reverse(-6129843764680980888L)));
        // The key algorithm name is entry 1 of the table, reached through slot 3. The IV must have
        // the length the transformation expects, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(secret, resolveKeyAlgorithm(1, Long.reverse(3814104212553074280L) ^ Long.reverse(-7061644215716937728L))), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Base64 ciphertexts of the table entries, filled by the static initializer.
     */
    private static String[] encodedStrings;
    /**
     * Plain entries, decoded lazily. A null slot means the entry has not been decoded yet.
     */
    private static String[] decodedCache;
    private static long seedA;

    // Looked up by name from c(...); decrypts and caches one entry of the string table.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two constants to give the 64-bit value whose bytes form
        // the DES key.
        long key = seed ^ 0x79L ^ 0x7832e4c732981875L;
        // The cache check is not synchronized, so two threads may both decode an entry. Each
        // stores an equal string, so callers still get the same text.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing DES provider cannot be recovered from here, so it becomes an unchecked
                // error.
                throw new RuntimeException(CipherErrors.unmask("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u0482\u047f\u0483\u0485\u0475\u045a\u0482\u0472\u048a\u046b\u0477", (byte) 20, 65));
            }
            // DES key: the eight bytes of the derived long, most significant first
            byte[] keySeed = new byte[8];
            keySeed[0] = (byte) (key >>> 56);
            for (int j = 1; j < keySeed.length; j++) {
                // Shifting left by j bytes drops the higher bytes, and >>> 56 keeps the next one.
                // For a key of 0x0102030405060708, j = 1 gives 0x02, and the whole array is 01
                // through 08.
                keySeed[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keySeed)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, then DES/CBC decrypted with an all-zero IV, and
            // the bytes are read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    static {
        // Both arrays hold three entries, matching the indexes 0 to 2 passed by the resolve
        // methods.
        decodedCache = new String[3];
        encodedStrings = new String[3];
        seedA = 1612343243986859820L;
        try {
            long key = seedA ^ 0x7832e4c732981875L;
            // Prepared like the one in a(int, long); the table below is filled without it.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ErrorMessageDecoder.decode("\u013c\u0134\u012d\u00fe\u0137\u010e\u0143\u0101\u0122\u013e\u0103\u0111\u0134\u011a\u011f\u0116\u0137\u013d\u0140\u013e\u0150\u0122\u0123\u0122\u0130\u0136\u0147\u010d\u012f\u0139\u0159\u0154", (byte) 34, 66);
                        encodedStrings[1] = ErrorMessageDecoder.unmask("\u0139\u00f6\u010e\u00f9\u013d\u013b\u0139\u013e\u0115\u013a\u00fd\u010b", (byte) 34, 65);
                        encodedStrings[2] = StringDecoderC.decode("\u0494\u048c\u0485\u0456\u048f\u0466\u049b\u0459\u047a\u0496\u045b\u0469\u048c\u0472\u0477\u046e\u048f\u0495\u0498\u0496\u04a8\u047a\u047b\u047a\u0488\u048e\u049f\u0465\u0487\u0491\u04b1\u04ac", (byte) 34, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringTableA.decode("\u0557\u054f\u0548\u0519\u0552\u0529\u055e\u051c\u053d\u0559\u051e\u052c\u054f\u0535\u053a\u0531\u0552\u0558\u055b\u0559\u056b\u053b\u052d\u0569\u054c\u0547\u0570\u0532\u0549\u0564\u0556\u0575", (byte) 34, 69);
                        encodedStrings[1] = CipherStringDecryptor.decode("\u00fa\u0111\u010a\u010f\u0140\u010b\u010c\u013c\u012f\u00fb\u0140\u010b", (byte) 34, 66);
                        encodedStrings[2] = StringDecryptorP.decode("\u013c\u0134\u012d\u00fe\u0137\u010e\u0143\u0101\u0122\u013e\u0103\u0111\u0134\u011a\u011f\u0116\u0137\u013d\u0140\u013e\u0150\u011c\u010b\u014a\u0131\u0145\u012d\u0135\u012b\u0114\u0113\u0111\u0117\u0147\u0151\u0119\u0160\u0152\u015f\u014b\u0123\u015e\u0150\u012b", (byte) 34, 66);
                        break;
                    case 2:
                        encodedStrings[0] = GuiTexts.unmask("\u0139\u00fc\u0117\u010e\u00f8\u011c\u0111\u00fc\u010f\u011b\u013c\u010b", (byte) 34, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringSource.decode("\u0540\u0513\u0541\u052d\u0550\u052e\u054f\u054d\u055a\u052a\u0562\u051a\u052b\u0560\u0564\u0554\u0550\u0544\u055a\u0540\u055f\u056a\u0531\u0532", (byte) 34, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure here is thrown from the static initializer, so loading the class fails.
            throw rethrow(undeclared);
        }
        // Must stay after the table is filled, because it reads entry 2 through the call site in
        // slot 0.
        secretAlgorithm = resolveSecretAlgorithm(2, Long.reverse(-6129843764680980888L));
    }

    // Bootstrap for the string call sites: binds each one to the static method named "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherHelper.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u011b\u013d\u013f\u011f\u0143\u0162\u015a\u0170\u015c\u012b\u0169\u015f\u016d\u0167\u0130\u0155\u0177\u0176\u016e\u0174\u016e\u0143", (byte) 58, 66), CipherHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(DescriptorDecoder.decode("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04ce\u04cb\u04cf\u04d1\u04c1\u04a6\u04ce\u04be\u04d6\u04b7\u04c3\u014b", (byte) 58, 66) + name + ReflectionUtil.unmask("\u012d", (byte) 58, 65) + type.toString(), e);
        }
    }

    /**
     * The first call links the site in slot 0. Later calls reuse it, or rethrow the stored
     * LinkageError if linking failed. invokeExact needs the static types to be exactly (int, long)
     * to String, which site() has already checked against the target.
     */
    private static String resolveSecretAlgorithm(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap0(), MethodHandles.lookup(), "\u3e80", resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to c, shared by all three resolve methods.
     */
    private static MethodHandle bootstrap0() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // findStatic needs bootstrapType() to match c's declared signature exactly, or it
                // throws NoSuchMethodException.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CipherHelper.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they are cached
                // and rethrown the same way as other link failures.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have: an int index and a long seed, returning String.
     */
    private static MethodType resolverType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as resolveSecretAlgorithm, using slot 2.
     */
    private static String resolveAlgorithmName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrap0(), MethodHandles.lookup(), "\u3e80", resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static String resolveKeyAlgorithm(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrap0(), MethodHandles.lookup(), "\u3e83", resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call sites, so checked exceptions pass through
     * without being declared. The cast is unchecked and has no effect at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so a failed link
     * keeps failing the same way instead of being retried.
     */
    private static final class CallSiteLinker {
        final Object value;
        final java.lang.LinkageError error;

        private CallSiteLinker(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

        /**
         * compareAndSet keeps only the first result stored in a slot. Threads that lose the race
         * return the winner's holder, so all callers share one site or one error.
         */
        static CallSiteLinker keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, with the same instance each time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, then checks the result as
         * invokedynamic linking would. It must be a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (java.lang.Error error) {
                // Errors pass through unwrapped, so a BootstrapMethodError or LinkageError keeps
                // its own type.
                throw error;
            } catch (java.lang.Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes the result through an identity handle for the class in args[2].
         * This casts the value to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. For example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message. Types not listed
         * become IncompatibleClassChangeError, and a cause that is already a LinkageError is
         * returned as it is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError) error.getCause();
            java.lang.LinkageError linked = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                linked = new java.lang.IllegalAccessError(error.getMessage());
            if (error instanceof java.lang.NoSuchMethodException)
                linked = new java.lang.NoSuchMethodError(error.getMessage());
            if (error instanceof java.lang.NoSuchFieldException)
                linked = new java.lang.NoSuchFieldError(error.getMessage());
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures thrown by linked targets.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable error) throws T {
            throw (T) error;
        }
    }
}

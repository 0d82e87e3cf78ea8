/*
 * Encrypts and decrypts byte arrays with a caller-supplied key and IV, while the Cipher
 * transformation and key algorithm names are fetched at run time through string lookups instead of
 * being written as literals. Each lookup goes through a call site that is built once by a
 * bootstrap handle, cached in a CallSiteCache slot and then invoked with an (index, seed) pair.
 * The method a decrypts Base64 entries of encryptedStrings with an 8-byte DES key derived from the
 * seed and caches each result in decryptedStrings. Class initialization must finish first: the
 * static block allocates both tables, fills them and then resolves decryptedTag.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher2 {
    /**
     * Evaluates to 0, as do sourceOffset, outputOffset, copyFromOffset and copyToOffset, so every
     * array copy and doFinal call starts at the beginning of its buffer.
     */
    private static int inputOffset = 0 >>> 136 | 0 << -136;
    /**
     * Passed to initCipher as the Cipher opmode by encryptWithRandomIv; encryptMode, decryptMode
     * and encryptModeDirect play the same role for their own methods.
     */
    private static int encryptModeValue = (4194304 >>> 22 | 4194304 << -22) & ~0;
    private static int sourceOffset = Integer.reverse(0);
    private static int outputOffset = Integer.reverse(0);
    private static int copyFromOffset = Integer.reverse(0);
    private static int copyToOffset = Integer.reverse(0);
    /**
     * Combined by XOR with algorithmSeedB to form the seed that initCipher passes to
     * decryptLinked2.
     */
    private static long algorithmSeedA = Long.reverse(-4005923774899487759L);
    private static int encryptMode = 1 >>> 127 | 1 << -127;
    private static int decryptMode = Integer.reverse(1073741824);
    private static int encryptModeDirect = Integer.reverse(-2147483648);
    private static long desKeySeed;

    /**
     * Each call builds a fresh Cipher through initCipher, so calls share no cipher state.
     */
    public static byte[] encryptBlock(byte[] data, byte[] aesKey, byte[] aesIv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return initCipher(encryptMode, aesKey, aesIv).doFinal(data);
    }

    /**
     * Expects data laid out as ivSize IV bytes followed by the ciphertext, which is the layout
     * encryptWithRandomIv produces. If data is shorter than ivSize, the arraycopy throws.
     */
    public static byte[] decryptPrefixedIv(byte[] data, byte[] aesKey, int ivSize) {
        try {
            byte[] iv = new byte[ivSize];
            System.arraycopy(data, copyFromOffset, iv, copyToOffset, iv.length);
            // Decrypts only the bytes after the IV. rethrow lets the checked crypto exceptions
            // escape unwrapped even though this method declares none.
            return initCipher(decryptMode, aesKey, iv).doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Cipher initCipher(
            int opmode, byte[] aesKey, byte[] aesIv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Both the transformation name and the key algorithm name come from the linked lookups,
        // indexed by transformIndex and algorithmIndex with seeds made by XOR-ing two fields.
        Cipher cipher = Cipher.getInstance(decryptLinked1(transformIndex, transformSeedA ^ transformSeedB));
        final SecretKeySpec keySpec = new SecretKeySpec(aesKey, decryptLinked2(algorithmIndex, algorithmSeedA ^ algorithmSeedB));
        final IvParameterSpec parameterSpec = new IvParameterSpec(aesIv);
        cipher.init(opmode, keySpec, parameterSpec);
        return cipher;
    }

    public static byte[] encryptWithRandomIv(
            byte[] data, byte[] aesKey, int ivSize) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // A new random IV on every call means that encrypting the same data twice gives different
        // outputs.
        byte[] iv = RandomTokens.randomBytes(ivSize);
        Cipher cipher = initCipher(encryptModeValue, aesKey, iv);

        // Sizes the buffer as the IV plus the cipher's reported output size, so the IV can sit in
        // front and doFinal can write the ciphertext directly after it at offset iv.length.
        byte[] out = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, sourceOffset, out, outputOffset, iv.length);
        cipher.doFinal(data, inputOffset, data.length, out, iv.length);
        return out;
    }

    /**
     * Wraps a static method of this class, found by name and descriptor, in a MutableCallSite.
     * asType adapts it to the requested type. Lookup failures are rethrown as a RuntimeException
     * whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(
            MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCipher2.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PoolTexts.decode("", (byte) 98, 65), StringCipher2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStringsK.decode("", (byte) 98, 70) + name + EncodedStringTable4.decode("", (byte) 98, 66) + type.toString(), e);
        }
    }

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    private static long algorithmSeedB = Long.reverse(6917529027641081856L);

    private static void initEncryptedStrings() {
        try {
            // Sets desKeySeed here rather than in its declaration, so its value exists only after
            // this method runs during class initialization.
            desKeySeed = -8079655709335611885L;
            long keySeed = desKeySeed ^ 0xb73730ec4b8a91e8L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into 8 bytes, most significant first. For example,
            // 0x0102030405060708 gives bytes 01 through 08. Shifting left by j*8 and then taking
            // the top byte selects byte j.
            byte[] decode = new byte[8];
            decode[0] = (byte) (keySeed >>> 56);
            for (int j = 1; j < 8; j++) {
                long keySeedShifted = keySeed << (j * 8);
                decode[j] = (byte) (keySeedShifted >>> 56);
            }

            DESKeySpec decodeSpec = new DESKeySpec(decode);
            SecretKey key = secretKeyFactory.generateSecret(decodeSpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            // With count set to 1, the loop body runs for i = 0 only.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0 -> {
                        // Fills the entries that a later decrypts by id. Each one has to be a
                        // Base64 string for a to decode it.
                        encryptedStrings[0] = DescriptorDecoder2.decode("", (byte) 16, 70);
                        encryptedStrings[1] = EncodedStringsF.decode("", (byte) 16, 66);
                        encryptedStrings[2] = EncodedStringTable4.decodeText("", (byte) 16, 69);
                    }
                    case 1 -> {
                        encryptedStrings[0] = EncodedStringsL.decode("", (byte) 16, 69);
                        encryptedStrings[1] = DescriptorDecoder3.decode("", (byte) 16, 66);
                        encryptedStrings[2] = ConnectionTexts.decode("", (byte) 16, 69);
                    }
                    case 2 -> {
                        encryptedStrings[0] = StringCipherB.decode("", (byte) 16, 67);
                    }
                    case 4 -> {
                        encryptedStrings[0] = EncodedStringTable13.decode("", (byte) 16, 68);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Keeps the name "a": bootstrapCallSite resolves it by that name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Builds the key seed the same way for every call, XOR-ing the caller's seed with two
        // constants before deriving the key bytes.
        long keySeed = seed;
        keySeed ^= 6L;
        keySeed ^= 0xb73730ec4b8a91e8L;
        // Decrypts an entry only on its first request. Later calls with the same id return the
        // cached string. The id must be a valid index into both decryptedStrings and
        // encryptedStrings.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable13.decode("", (byte) 78, 68));
            }

            byte[] decode = new byte[8];
            decode[0] = (byte) (keySeed >>> 56);
            // Each iteration shifts the seed left by one byte and keeps its new top byte. This
            // gives the same big-endian split as the loop in initEncryptedStrings.
            for (int i = 1; i < 8; i++) {
                keySeed <<= 8;
                decode[i] = (byte) (keySeed >>> 56);
            }

            DESKeySpec decodeSpec = new DESKeySpec(decode);
            SecretKey key = secretKeyFactory.generateSecret(decodeSpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // Decrypts with a zero IV. A failure from Base64 decoding or from the cipher
            // propagates to the caller and leaves the entry null, so the next call tries again.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Gives the length of decryptedStrings. encryptedTableSize gives the length of
     * encryptedStrings. Both arrays are allocated in the static block.
     */
    private static int decryptedCacheSize = Integer.reverse(-1073741824);

    private static int encryptedTableSize = 1536 >>> 233 | 1536 << -233;

    /**
     * Set exactly once, in the static block, from the first linked lookup.
     */
    private static final String decryptedTag;

    private static long transformSeedA = Long.reverse(-4005923774899487759L);

    private static int algorithmIndex = Integer.reverse(-2147483648);

    private static long transformSeedB = Long.reverse(6917529027641081856L);

    private static int initialSiteIndex = (8192 >>> 172 | 8192 << -172) & ~0;

    private static long initialSeed = Long.reverse(-6311766784113181711L);

    public static byte[] encryptBlockDirect(byte[] data, byte[] aesKey, byte[] aesIv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return initCipher(encryptModeDirect, aesKey, aesIv).doFinal(data);
    }

    private static int transformIndex = 0 >>> 64 | 0 << ~64 + 1;

    // Runs after all constants above are set: builds the string tables, then resolves the tag.
    static {
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initEncryptedStrings();
        // Runs the first linked lookup during class initialization. If it throws, class
        // initialization fails and later uses of the class fail too.
        decryptedTag = decryptLinked(initialSiteIndex, initialSeed);
    }

    /**
     * Throws any Throwable without wrapping it. The generic type is inferred as an unchecked
     * exception, so the compiler accepts checked exceptions here. The return type exists only so
     * that callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptLinked(int index, long seed) {
        // Uses slot 0 of the shared cache. decryptLinked1 and decryptLinked2 use slots 2 and 3, so
        // each method links its own call site once.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                // Stores the linkage failure itself, so that every later call rethrows the same
                // error instead of trying to link again.
                cache = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which the int and long
            // arguments and the String cast provide. CallSiteCache.site has already checked that
            // the target has that type.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap type and caches it in slot 1, so
     * all three lookup methods share one handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringCipher2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Converts the reflective exception into a matching LinkageError before caching
                // it, since the cache stores only LinkageError failures.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String decryptLinked1(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String decryptLinked2(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private final static class CallSiteCache {
        /**
         * Slot 0 holds the call site for decryptLinked, slot 1 the bootstrap handle, slot 2 the
         * site for decryptLinked1 and slot 3 the site for decryptLinked2.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a slot. A thread that loses a
            // race gets the winner's entry from cells.get, so all threads see one result per slot.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed for that slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args to be (lookup, name, type). It checks that the result is a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap handle that takes at least two parameters with a Lookup first. The
         * bootstrap result is passed through an identity handle for the class in args[2], which
         * casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Prefers the cause when it is already a LinkageError. Otherwise it picks the error type
         * from the exception's kind: later checks override IncompatibleClassChangeError, so a
         * NoSuchMethodException becomes a NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // Links the new error to the original cause, or to the reflective exception itself
            // when that has no cause.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Works like rethrow: it throws the failure unchanged, so errors from the call site target
         * reach the caller as they were raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}

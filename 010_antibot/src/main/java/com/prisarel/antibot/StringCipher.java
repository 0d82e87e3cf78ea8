/*
 * Encrypts and decrypts byte arrays through javax.crypto with a key and IV supplied by the caller,
 * and decrypts its own stored strings on demand. The cipher transformation and key-algorithm names
 * are not literals. createCipher gets them from lazily linked call sites whose target is a static
 * method of this class that bootstrap finds by name. The linked sites and the bootstrap handle sit
 * in CallSiteLinkage.cells, which all threads share. A linking failure is stored there and
 * rethrown on every later call.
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

public class StringCipher {

    private static long transformSeed = Long.reverse(4647977982275586512L);
    private static String[] encryptedStrings;
    /**
     * Length of the decrypted-string cache, so a accepts indexes 0 to 2.
     */
    private static int cacheSize = 3;
    /**
     * Used as the opmode. 2 equals Cipher.DECRYPT_MODE.
     */
    private static int decryptPrefixedMode = 2;
    private static int inputOffset = 0;
    private static long siteSeed = Long.reverse(4647977982275586512L);
    private static int srcOffset = 0;
    /**
     * Opmode for decrypt. 2 equals Cipher.DECRYPT_MODE.
     */
    private static int destOffset = 2;
    /**
     * Opmode for encryptWithRandomIv. 1 equals Cipher.ENCRYPT_MODE.
     */
    private static int randomIvMode = 1;
    private static int siteIndex = 2;
    /**
     * Opmode for encrypt. 1 equals Cipher.ENCRYPT_MODE.
     */
    private static int delegationOffset = 1;
    private static String[] decryptedStrings;
    private static int siteMask = -1;
    private static long aesKeySeed = Long.reverse(4647977982275586512L);
    private static int stringCount = 3;
    private static long seedKey = 833723051051254060L;
    private static int copySrcOffset = 0;
    private static int copyDestOffset = 0;
    private static int offset = 0;
    private static int keyAlgorithmIndex = 1;
    private static int transformIndex = 0;
    private static final String defaultTransform;

    static {
        // Both arrays must exist before initStrings fills encryptedStrings. They must also exist
        // before the call site below runs, since the decryptor it reaches reads and writes them.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
        // Runs last because it needs the filled arrays. siteIndex & siteMask is 2 & -1 = 2, so
        // cache slot 2 is decrypted.
        defaultTransform = decodeStringSite(siteIndex & siteMask, siteSeed);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh cipher in decrypt mode processes all of data in one doFinal call.
        return createCipher(destOffset, key, iv).doFinal(data);
    }

    private static void initStrings() {
        try {
            // The 64-bit seed is XORed with a fixed constant to give the DES key material.
            long key = seedKey ^ 0x68c0543a0c84b226L;
            Cipher encryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (key >>> 56);
            // Byte i is the i-th most significant byte of key. Shifting left by 8*i drops the
            // higher bytes, and >>> 56 keeps the top one. For i = 1 that yields bits 55..48.
            for (int i = 1; i < 8; i++) {
                decodedKey[i] = (byte) (key << (i * 8) >>> 56);
            }

            encryptionCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));

            // index starts at 0, so case 0 runs and stores the three encoded strings in slots 0 to
            // 2.
            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 2:
                        encryptedStrings[0] = ExceptionMessages.decode("", (byte) 65, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherErrorMessages.decode("", (byte) 65, 68);
                        break;
                    case 0:
                        encryptedStrings[0] = MessageDecoder.decode("", (byte) 65, 70);
                        encryptedStrings[1] = TextDecoder.decode("", (byte) 65, 70);
                        encryptedStrings[2] = EntryDecoder.decode("", (byte) 65, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ArrayDecoder.decode("", (byte) 65, 65);
                        encryptedStrings[1] = SymbolDecoder.decode("", (byte) 65, 66);
                        encryptedStrings[2] = ReflectionNames.decode("", (byte) 65, 68);
                        break;
                }
            }

        } catch (Throwable t) {
            // Any failure leaves the static initializer unchanged in type, so the JVM reports it
            // as an initialization failure of this class.
            throw rethrow(t);
        }
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Same as decrypt but with the encrypt opmode. The caller must supply an IV that the
        // transformation accepts.
        return createCipher(delegationOffset, key, iv).doFinal(data);
    }

    // Resolved by name through the call-site bootstrap below.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the call-site argument XORed with 46 and the same constant used
        // in initStrings. The local shadows the cache field, which is therefore named through
        // StringCipher.
        long decryptedStrings = key ^ 46L ^ 0x68c0543a0c84b226L;
        // Only the first request for an index decrypts, and later requests return the cached
        // string. Without a lock, two threads may both decrypt one index, each storing an equal
        // result.
        if (StringCipher.decryptedStrings[index] == null) {
            Cipher decryptionCipher;
            SecretKeyFactory keyFactory;

            try {
                decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(ReflectionNames.decodeMessage("", (byte) 105, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings, applied to the derived key.
            keyBytes[0] = (byte) (decryptedStrings >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptedStrings << (i * 8) >>> 56);
            }

            decryptionCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the result as UTF-8. A bad
            // key or bad data throws from doFinal before anything is cached.
            StringCipher.decryptedStrings[index] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return StringCipher.decryptedStrings[index];
    }

    /**
     * Expects the layout that encryptWithRandomIv writes: the first ivLength bytes are the IV and
     * the rest is ciphertext.
     */
    public static byte[] decryptPrefixed(byte[] data, byte[] key, int ivLength) {
        try {
            byte[] iv = new byte[ivLength];
            // If data is shorter than ivLength, this throws IndexOutOfBoundsException, which is
            // rethrown as is.
            java.lang.System.arraycopy(data, srcOffset, iv, offset, iv.length);

            // Decrypts only the bytes after the IV. For example, 48 bytes of data with a 16-byte
            // IV give 32 bytes of ciphertext.
            return createCipher(decryptPrefixedMode, key, iv)
                    .doFinal(data, iv.length, (data.length - iv.length));
        } catch (Throwable t) {
            // Lets checked crypto exceptions escape even though this method declares none.
            throw rethrow(t);
        }
    }

    /**
     * Matches bootstrapType, (Lookup, String, MethodType) returning Object. It finds a static
     * method of this class by name, with a descriptor from DescriptorDecoder, and adapts it to mt
     * with asType. It then wraps it in a MutableCallSite. A lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCipher.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 41, 67),
                            StringCipher.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorMessages.decode("", (byte) 41, 69) + name +
                    ConfigStringDecoder.decode("", (byte) 41, 68) + mt.toString(), e);
        }
    }

    public static byte[] encryptWithRandomIv(byte[] data, byte[] key, int ivLength) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // A new random IV is drawn on each call, so encrypting the same data twice gives different
        // output.
        byte[] iv = CipherUtil.randomBytes(ivLength);
        Cipher cipher = createCipher(randomIvMode, key, iv);
        // Room for the IV plus the cipher's reported output size for the whole input.
        byte[] encryptedData = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, copySrcOffset, encryptedData, copyDestOffset, iv.length);
        // The ciphertext is written right after the IV copy, at offset iv.length.
        cipher.doFinal(data, inputOffset, data.length, encryptedData, iv.length);

        return encryptedData;
    }

    /**
     * The cast to T is unchecked and erased. The original Throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static Cipher createCipher(int opmode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Each call builds a new Cipher, so no cipher state is shared between calls or threads.
        Cipher cipher = Cipher.getInstance(transformNameSite(transformIndex, transformSeed));
        // The key algorithm name comes from cache slot 1 and the transformation name from slot 0.
        cipher.init(opmode, new SecretKeySpec(key, keyAlgorithmSite(keyAlgorithmIndex, aesKeySeed)), new IvParameterSpec(iv));

        return cipher;
    }

    private static String decodeStringSite(int index, long seed) {
        // Cell 0 holds this site's CallSite once linked, or the LinkageError from a failed link.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        Object target;
        if (linkage == null) {
            try {
                // Builds the site through the shared bootstrap handle. CallSiteLinkage.site
                // rejects any target whose type is not (int, long)String.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0]), decodeStringType()), null);
            } catch (LinkageError error) {
                // A failed link is stored, so later calls rethrow the same error instead of
                // retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {

            target = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the exact static type (int, long)String, which the String cast and
            // the primitive arguments supply.
            return (String) ((MethodHandle) target).invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Passes on whatever the target throws, unwrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle for all three call sites.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, new String(new byte[0]), bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError before being
                // stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Parameter list of a call-site bootstrap method: lookup, name and requested type.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeStringType() {
        // (int, long)String, the type that every site's target must have.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String transformNameSite(int index, long seed) {
        // Same linking scheme as decodeStringSite, but in cell 2, so this site links and fails on
        // its own.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        Object target;
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0]), decodeStringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {

            target = ((CallSite) linkage.get()).getTarget();
            return (String) ((MethodHandle) target).invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String keyAlgorithmSite(int index, long seed) {
        // Cell 3 holds the site for key-algorithm names.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        Object target;
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0]), decodeStringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {

            target = ((CallSite) linkage.get()).getTarget();
            return (String) ((MethodHandle) target).invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Stores the outcome of one linking attempt, either a value or a LinkageError, and never
     * changes it afterwards.
     */
    private static final class CallSiteLinkage {

        /**
         * Four slots: 0 and 2 to 3 for call sites, 1 for the bootstrap handle. A null slot means
         * not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The first thread to store wins. A racing loser discards its own result and gets the
            // stored one, even if that is an error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));

            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This and the type mismatch below are caught by the Throwable clause and
                    // reach the caller as BootstrapMethodError.
                    throw new ClassCastException();
                } else if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                // Errors such as LinkageError pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is reused as is.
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

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return error;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps taking at least two parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class) arguments[2];

                    // arguments[2] is the requested Class. Passing the bootstrap result through
                    // identity(type) checks it against, or converts it to, that type.
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as rethrow in the outer class.
            throw (T) thrown;
        }
    }
}

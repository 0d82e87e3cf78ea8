/*
 * Encrypts and decrypts byte payloads with a public key read from a resource, and keeps its own
 * string constants in an encrypted table. Encryption puts four random bytes in front of the data
 * before the cipher runs, and decryption strips them again. Base64 wrappers sit on top, and
 * checked security errors become RuntimeExceptions. Each string passed to the cipher, the key
 * factory, the resource loader or an exception is fetched by a dynamicStringN method, which links
 * a MutableCallSite once through bootstrap and memoizes it in CallSiteLinkage.cells. The static
 * initializer fills the encrypted table first, and loadPublicKey must run before the methods that
 * use the cached key.
 */
package com.prisarel.antibot;

import java.io.IOException;
import java.io.InputStream;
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
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {

    // Size of the random prefix placed in front of every encrypted payload
    private static final int PREFIX_SIZE = 4;

    // Indices into the encrypted string table, each paired with the key its entry is decrypted with
    private static final int PUBLIC_KEY_RESOURCE = 0;
    /**
     * The key is computed at class initialization, because Long.reverse is a method call and not a
     * compile-time constant; several entries share the same key expression.
     */
    private static final long PUBLIC_KEY_RESOURCE_KEY = Long.reverse(-8797482384752761189L) ^ Long.reverse(-5044031582654955520L);
    private static final int KEY_LOAD_ERROR = 1;
    private static final long KEY_LOAD_ERROR_KEY = Long.reverse(-8797482384752761189L) ^ Long.reverse(-5044031582654955520L);
    private static final int PUBLIC_KEY_ALGORITHM = 2;
    private static final long PUBLIC_KEY_ALGORITHM_KEY = Long.reverse(4605230106301834907L);
    private static final int PRIVATE_KEY_ALGORITHM = 3;
    private static final long PRIVATE_KEY_ALGORITHM_KEY = Long.reverse(4605230106301834907L);
    private static final int ENCRYPTION_ERROR = 4;
    private static final long ENCRYPTION_ERROR_KEY = Long.reverse(4605230106301834907L);
    private static final int ENCRYPT_TRANSFORMATION = 5;
    private static final long ENCRYPT_TRANSFORMATION_KEY = Long.reverse(-8797482384752761189L) ^ Long.reverse(-5044031582654955520L);
    private static final int DECRYPTION_ERROR = 6;
    private static final long DECRYPTION_ERROR_KEY = Long.reverse(-8797482384752761189L) ^ Long.reverse(-5044031582654955520L);
    private static final int DECRYPT_TRANSFORMATION = 7;
    private static final long DECRYPT_TRANSFORMATION_KEY = Long.reverse(4605230106301834907L);

    /**
     * Stays null until loadPublicKey succeeds; the methods that take no key argument read this
     * field directly and never load it themselves.
     */
    private static PublicKey publicKey;
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Parallel to decryptedStrings: slot i holds the Base64 ciphertext whose plaintext is cached
     * in decryptedStrings[i], so both arrays need the same length of eight, matching indices 0 to
     * 7 above.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    static {
        // Initialize string decryption
        decryptedStrings = new String[8];
        // Both arrays must exist before initStringTable writes into them; the static fields above,
        // including secureRandom and the key constants, are already set because Java runs static
        // initializers in textual order.
        encryptedStrings = new String[8];
        initStringTable();
    }

    /**
     * Encrypts data with the cached public key and returns it Base64-encoded.
     */
    public static String encryptToBase64(byte[] data) {
        // With no prior loadPublicKey call this passes a null key down to the cipher.
        return encryptToBase64WithKey(data, publicKey);
    }

    /**
     * Encrypts data with the specified key and returns it Base64-encoded.
     */
    public static String encryptToBase64WithKey(byte[] data, Key key) {
        byte[] encrypted = encryptChecked(data, key);
        // The standard Base64 alphabet with padding is used, so decryptFromBase64 reverses it with
        // the matching standard decoder.
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Decodes Base64 data and decrypts it with the cached public key.
     */
    public static byte[] decryptBase64(String base64Data) {
        return decryptFromBase64(base64Data, publicKey);
    }

    /**
     * Decodes Base64 data and decrypts it with the specified key.
     */
    public static byte[] decryptFromBase64(String base64Data, Key key) {
        // A malformed Base64 string throws IllegalArgumentException here, before decryption, and
        // decryptChecked does not wrap it.
        byte[] data = Base64.getDecoder().decode(base64Data);
        return decryptChecked(data, key);
    }

    /**
     * Encrypts data with the cached public key.
     */
    public static byte[] encryptWithPublicKey(byte[] data) {
        return encryptChecked(data, publicKey);
    }

    /**
     * Decrypts data with the cached public key.
     */
    public static byte[] decryptWithPublicKey(byte[] encrypted) {
        return decryptChecked(encrypted, publicKey);
    }

    /**
     * Encrypts data with a random prefix, wrapping security errors in a RuntimeException.
     */
    public static byte[] encryptChecked(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // The message comes from string table entry 4, and the original exception stays
            // attached as the cause.
            throw new RuntimeException(dynamicString3(ENCRYPTION_ERROR, ENCRYPTION_ERROR_KEY), e);
        }
    }

    /**
     * Decrypts data and removes the random prefix, wrapping security errors in a RuntimeException.
     */
    public static byte[] decryptChecked(byte[] encrypted, Key key) {
        try {
            return decryptPayload(encrypted, key);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException subclasses are wrapped; the exception
            // Arrays.copyOfRange throws for a too-short plaintext passes through unchanged.
            throw new RuntimeException(dynamicString7(DECRYPTION_ERROR, DECRYPTION_ERROR_KEY), e);
        }
    }

    /**
     * Prepends random bytes to the data and encrypts the result with the key.
     */
    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Generate the random prefix and append the data after it
        byte[] paddedData = new byte[data.length + PREFIX_SIZE];
        // The prefix comes from SecureRandom, so encrypting the same data twice gives different
        // ciphertexts. Example: 10 input bytes become a 14-byte plaintext, random bytes 0 to 3
        // followed by the data at 4 to 13.
        byte[] randomBytes = new byte[PREFIX_SIZE];
        secureRandom.nextBytes(randomBytes);
        System.arraycopy(randomBytes, 0, paddedData, 0, randomBytes.length);
        System.arraycopy(data, 0, paddedData, randomBytes.length, data.length);

        // If the 14 bytes exceed what the cipher accepts in one doFinal, IllegalBlockSizeException
        // surfaces, which encryptChecked wraps.
        return encryptRsa(paddedData, key);
    }

    /**
     * Decrypts data and removes the random prefix.
     */
    public static byte[] decryptPayload(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Example: a 14-byte plaintext is copied from index 4 to 14, returning the original 10
        // bytes; a plaintext shorter than four bytes makes copyOfRange throw instead of returning
        // an empty array.
        byte[] decrypted = decryptRaw(encrypted, key);

        // Remove the random prefix
        return Arrays.copyOfRange(decrypted, PREFIX_SIZE, decrypted.length);
    }

    /**
     * Encrypts data with the key.
     */
    public static byte[] encryptRsa(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created on each call, so concurrent callers never share cipher state.
        final Cipher cipher = Cipher.getInstance(dynamicString2(ENCRYPT_TRANSFORMATION, ENCRYPT_TRANSFORMATION_KEY));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Decrypts data with the key.
     */
    public static byte[] decryptRaw(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation comes from table entry 7, not from the entry that encryptRsa uses;
        // both sides must name compatible transformations for round trips to work.
        final Cipher cipher = Cipher.getInstance(dynamicString6(DECRYPT_TRANSFORMATION, DECRYPT_TRANSFORMATION_KEY));
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }

    public static PublicKey loadPublicKey() {
        // Only the first successful call reads the resource; later calls return the cached key
        // without touching it again.
        if (publicKey == null) {
            try {
                // try-with-resources closes the stream even when parsing throws; IOException and
                // key errors both end in one RuntimeException with table entry 1 as its message.
                try (InputStream in = ResourceLoader.open(dynamicString4(PUBLIC_KEY_RESOURCE, PUBLIC_KEY_RESOURCE_KEY))) {
                    publicKey = parsePublicKey(ResourceLoader.readBytes(in));
                }
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(dynamicString5(KEY_LOAD_ERROR, KEY_LOAD_ERROR_KEY), e);
            }
        }
        return publicKey;
    }

    public static PublicKey parsePublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The bytes must be an X.509 SubjectPublicKeyInfo encoding; the algorithm name comes from
        // table entry 2.
        return KeyFactory.getInstance(dynamicString0(PUBLIC_KEY_ALGORITHM, PUBLIC_KEY_ALGORITHM_KEY)).generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey parsePrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The bytes must be a PKCS#8 encoding; the algorithm name comes from table entry 3.
        return KeyFactory.getInstance(dynamicString1(PRIVATE_KEY_ALGORITHM, PRIVATE_KEY_ALGORITHM_KEY)).generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    // Decrypts and caches one entry of the string table; reached through the linked call sites
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants before it is used as the 64-bit key
        // material.
        long desKey = key ^ 0x5dL ^ 0xa090c5ac669a5f22L;
        // The result is cached per index, so the cipher work happens once per entry; two threads
        // may both decrypt the same entry, but both store equal text because the inputs are fixed.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher24.F("", (byte) 55, 70));
            }

            // Splits the long into eight bytes, most significant first. For i equal to 2 the shift
            // left by 16 discards the top two bytes, and the unsigned shift right by 56 keeps what
            // was the third byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the DES key spec reads the first eight bytes of
            // keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted and read as UTF-8 before it is stored.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        // The cached text is returned on every later call, even when a different key is passed for
        // an index already filled.
        return decryptedStrings[index];
    }

    private static void initStringTable() {
        try {
            // Builds the table key the same way a does, from one long XORed with a constant, then
            // splits it into eight bytes, high byte first.
            long key = -2781974650378741855L ^ 0xA090C5AC669A5F22L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int max = 1;
            // With max fixed at 1 the loop body runs once, with i equal to 0, so the case 0 branch
            // fills all eight slots.
            for (int i = 0; i < max; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = Cipher2.B("", (byte) 68, 66);
                        encryptedStrings[1] = Cipher8.E("", (byte) 68, 69);
                        encryptedStrings[2] = Cipher3.F("", (byte) 68, 70);
                        encryptedStrings[3] = Cipher7.C("", (byte) 68, 67);
                        encryptedStrings[4] = Cipher7.D("", (byte) 68, 68);
                        encryptedStrings[5] = ErrorTextDecoder.C("", (byte) 68, 67);
                        encryptedStrings[6] = StringDecoderB.B("", (byte) 68, 66);
                        encryptedStrings[7] = Cipher7.A("", (byte) 68, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = Cipher10.E("", (byte) 68, 69);
                        encryptedStrings[1] = Cipher2.A("", (byte) 68, 65);
                        encryptedStrings[2] = Cipher16.E("", (byte) 68, 69);
                        encryptedStrings[3] = Cipher3.E("", (byte) 68, 69);
                        encryptedStrings[4] = StringDecoderC.F("", (byte) 68, 70);
                        encryptedStrings[5] = ChannelTextDecoder.A("", (byte) 68, 65);
                        encryptedStrings[6] = DebugMessages.C("", (byte) 68, 67);
                        encryptedStrings[7] = Cipher1.D("", (byte) 68, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DebugMessages.A("", (byte) 68, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = Cipher2.F("", (byte) 68, 70);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown undeclared; because this runs from the
            // static block, a non-Error surfaces as ExceptionInInitializerError and the class
            // cannot be used.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites: links them to the string table decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is a static method of this class, looked up by a name and a descriptor built
        // at run time and adapted with asType to the type requested by the call site.
        try {
            return new MutableCallSite(lookup.findStatic(Crypto.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Cipher24.B("", (byte) 125, 66),
                            Crypto.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The site name and type are put into the message, so a failed link shows which site
            // was being bound.
            throw new RuntimeException(LinkageMessages.A("", (byte) 125, 65) + name
                    + LinkageMessages.D("", (byte) 125, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable leaves without a throws clause;
     * returning RuntimeException lets callers write throw sneakyThrow(t) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 memoizes this site. A LinkageError during linking is stored too, so every later call
     * rethrows that same error instead of retrying.
     */
    private static String dynamicString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact signature (int, long) returning String, which is why the
            // result is cast to String and siteType declares exactly those types; any mismatch
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that all eight string sites share, so the lookup runs
        // at most once successfully.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(Crypto.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so callers handle
                // one kind of stored failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String dynamicString1(int index, long key) {
        // Each dynamicStringN method owns its own cell (0, then 2 to 8), so the eight sites link
        // independently, and a failure in one does not poison the others.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String dynamicString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, never both as
     * constructed in this class.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine cells: one for each of the eight string sites plus cell 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(
                Object value,
                LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty cell, and the method then returns whatever
            // the cell holds, so threads racing on first use all end up with the first stored
            // result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, in the order bootstrap expects;
                // arguments[2] is the site type checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors, including BootstrapMethodError and LinkageError, pass through untouched,
                // while other throwables are wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes a Lookup first and has at least two parameters.
                // Its result goes through an identity handle of the class in arguments[2], so
                // invoke converts it to that type or throws.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is reused as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the default; the checks below replace it with a
                // more specific subclass. For example, a NoSuchMethodException becomes a
                // NoSuchMethodError carrying the same message.
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
                // The returned error has the original exception's cause attached, or the exception
                // itself when it has no cause.
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Works like sneakyThrow: the erased cast lets any Throwable, including the linkage
            // errors stored above, leave the string methods undeclared.
            throw (T) thrown;
        }
    }
}

/*
 * Encrypts and decrypts byte arrays with keys rebuilt from X.509 or PKCS#8 bytes, and offers
 * Base64 wrappers around both directions. Encryption writes fresh random salt and the data into
 * one buffer before the cipher runs; decryption runs the cipher and then drops a fixed-length
 * prefix. Key algorithm names, the cipher transformation and the failure messages come from an
 * index-and-seed lookup. Each lookup links a call site once, keeps it in a shared atomic slot, and
 * through it reaches the method that DES-decrypts and caches one string-table entry. The static
 * initializer must finish first, because it sets every size, offset and seed these methods read.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {

    private static int reservedTwo;
    /**
     * Base64 ciphertexts indexed by the same index that the string decoder uses for
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int encryptFailureIndex;
    private static int decryptFailureIndex;
    private static long decryptFailureKey;
    private static int reservedMask;
    private static int decryptedCacheSize;
    private static long reservedKeyHigh;
    private static long encryptFailureKey;
    private static long reservedSeedHigh;
    private static int privateKeyAlgorithmIndex;
    private static int publicKeyAlgorithmIndex;
    private static int reservedZero;
    private static int reservedSeven;
    private static long decryptFailureSeed;
    private static long reservedSeed;
    private static int publicKeyIndexMask;
    private static int transformationIndex;
    private static long reservedSeedLow;
    private static long encryptFailureSeed;
    private static int saltPrefixLength;
    private static long publicKeyAlgorithmSeed;
    private static int saltLength;
    private static int encryptedTableSize;
    private static long reservedKeyLow;
    private static int reservedOffset;
    private static int dataSourceOffset;
    private static long reservedLong;
    private static int reservedIndex;
    private static long transformationSeed;
    private static int cipherMode;
    private static int dataTargetOffset;
    private static int reservedOne;
    private static long privateKeyAlgorithmSeed;
    private static int saltedExtraLength;
    private static int saltSourceOffset;
    private static int saltTargetOffset;
    /**
     * Created once in the static initializer and shared by every encryption call, so each call
     * draws new salt bytes.
     */
    private static final SecureRandom secureRandom;
    /**
     * Cache of decrypted table entries; a null slot means the entry has not been decrypted yet,
     * which is why the array starts empty.
     */
    private static String[] decryptedStrings;
    private static PublicKey publicKey;

    public static PublicKey decodePublicKeyBytes(byte[] result) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The index is masked with publicKeyIndexMask before the lookup, unlike the private-key
        // and transformation lookups, which pass their index unchanged.
        String algorithm = publicKeyAlgorithm(publicKeyAlgorithmIndex & publicKeyIndexMask, publicKeyAlgorithmSeed);
        // Throws InvalidKeySpecException when the bytes are not a valid X.509 SubjectPublicKeyInfo
        // encoding for the looked-up algorithm.
        return KeyFactory.getInstance(algorithm)
                .generatePublic(new X509EncodedKeySpec(result));
    }

    public static byte[] decryptBase64String(String base64EncodedData, Key cipher) {
        // Malformed Base64 fails here with IllegalArgumentException, before any cipher work, and
        // that exception is not wrapped like the cipher failures are.
        byte[] decoded = Base64.getDecoder().decode(base64EncodedData);
        return decryptRsaDes(decoded, cipher);
    }

    // Prepends random salt bytes to the data before encrypting it
    public static byte[] encryptDataKey(byte[] data, Key privateKey) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The buffer is saltedExtraLength bytes longer than the input; the two copies below must
        // fit inside it, or arraycopy throws IndexOutOfBoundsException.
        byte[] newData = new byte[data.length + saltedExtraLength];
        byte[] salt = new byte[saltLength];
        secureRandom.nextBytes(salt);
        // The salt lands at saltTargetOffset and the data at dataTargetOffset, so these two fields
        // decide the layout that decryptExtArchive_1 later undoes by dropping saltPrefixLength
        // bytes.
        System.arraycopy(salt, saltSourceOffset, newData, saltTargetOffset, salt.length);
        System.arraycopy(data, dataSourceOffset, newData, dataTargetOffset, data.length);
        return applyCipher(newData, privateKey);
    }

    public static byte[] decryptDataKey(byte[] data) {
        return decryptRsaDes(data, publicKey);
    }

    // Decrypts and caches an entry of the string table; looked up by name from the bootstrap below
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {

        // Derives the DES key from the seed
        long raw = seed ^ 0x76L ^ 0xea0bf62c4c08c670L;

        // Only a null slot triggers decryption, so each entry is decrypted once and later calls
        // return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                desCipher = Cipher.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decode("", (byte) 87, 70));
            }

            byte[] keyBytes = new byte[8];
            // The key bytes are raw in big-endian order: byte 0 is the top 8 bits, and the loop
            // takes each following byte in turn.
            keyBytes[0] = (byte) (raw >>> 56);

            for (int i = 1; i < 8; i++) {
                // The multiplication binds before the shifts: shifting left by i*8 moves byte i to
                // the top, and >>> 56 brings it down. For raw 0x0102030405060708 the key bytes
                // come out as 1, 2, 3, 4, 5, 6, 7, 8.
                keyBytes[i] = (byte) (raw << i * 8 >>> 56);
            }

            SecretKey desKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so the same key and
            // input always give the same plaintext.
            desCipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            // Throws ArrayIndexOutOfBoundsException if index is outside either table, and
            // BadPaddingException if the key derived from the seed does not match the entry.
            byte[] bytes = desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(bytes, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    public static byte[] applyCipher(byte[] bytes, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Unlike applyDecryptCipher, the mode comes from the cipherMode field rather than a fixed
        // constant, while both share the same transformation lookup.
        String transformation = cipherTransformation(transformationIndex, transformationSeed);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(cipherMode, key);
        return cipher.doFinal(bytes);
    }

    public static PrivateKey decodePrivateKeyBytes(byte[] result) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The result must be PKCS#8 bytes for the looked-up algorithm, or KeyFactory throws
        // InvalidKeySpecException.
        String algorithm = privateKeyAlgorithm(privateKeyAlgorithmIndex, privateKeyAlgorithmSeed);
        return KeyFactory.getInstance(algorithm)
                .generatePrivate(new PKCS8EncodedKeySpec(result));
    }

    public static byte[] encryptRsaDes(byte[] bytes, Key key) {
        try {
            return encryptDataKey(bytes, key);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped; the message is fetched through the same
            // call-site lookup, so a failure while linking it would replace the original error.
            String format = encryptFailureMessage(encryptFailureIndex,
                    encryptFailureSeed
                            ^ encryptFailureKey);
            throw new RuntimeException(format, e);
        }
    }

    /**
     * Mirrors encryptRsaDes: checked cipher failures become a RuntimeException that keeps the
     * original as its cause.
     */
    public static byte[] decryptRsaDes(byte[] bytes, Key key) {
        try {
            return decryptExtArchive_1(bytes, key);
        } catch (GeneralSecurityException e) {
            String format = decryptFailureMessage(decryptFailureIndex,
                    decryptFailureSeed
                            ^ decryptFailureKey);
            throw new RuntimeException(format, e);
        }
    }

    public static String encryptBase64(byte[] data, Key key) {
        // Encodes with the standard Base64 alphabet and padding, which decryptBase64String
        // accepts.
        return Base64.getEncoder().encodeToString(encryptRsaDes(data, key));
    }

    // Decrypts the data and strips the random salt prefix
    public static byte[] decryptExtArchive_1(byte[] encrypted, Key cipher)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] decrypted = applyDecryptCipher(encrypted, cipher);
        // Throws ArrayIndexOutOfBoundsException when the plaintext is shorter than
        // saltPrefixLength. A round trip through encryptRsaDes works only if this length equals
        // the number of bytes placed before the data on encryption.
        return Arrays.copyOfRange(decrypted, saltPrefixLength, decrypted.length);
    }

    public static byte[] applyDecryptCipher(byte[] bytes, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(cipherTransformation(transformationIndex, transformationSeed));
        // Always decrypts, whatever cipherMode holds, so both directions share one transformation
        // while the modes are chosen separately.
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(bytes);
    }

    private static void decodeStrings() {
        // Runs after encryptedStrings is allocated in the static initializer; calling it earlier
        // would throw NullPointerException.
        Arrays.fill(encryptedStrings, "");
    }

    // Bootstrap that links the call sites below to the string table decoder
    private static Object bsm(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Wraps a handle to a static method of this class in a MutableCallSite, and asType
            // adapts the handle to the type the caller requested.
            return new MutableCallSite(caller.findStatic(CryptoHelper.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 68, 67),
                            CryptoHelper.class.getClassLoader()))
                                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original as cause.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 68, 66) + name
                    + MessageSuffixDecoder.decode("", (byte) 68, 69) + type.toString(), e);
        }
    }

    static {
        // The pattern x >>> n | x << -n equals Integer.rotateRight(x, n), since int shifts use
        // only the low five bits of the distance, and ~n + 1 equals -n. Integer.reverse flips the
        // bit order of its argument.
        reservedZero = (0 >>> 136 | 0 << -136) & ~0;
        reservedMask = -1 >>> 114 | -1 << ~114 + 1;
        reservedSeed = Long.reverse(-1580070086605432376L);
        reservedOffset = Integer.reverse(0);
        reservedIndex = Integer.reverse(0);
        reservedOne = 536870912 >>> 221 | 536870912 << ~221 + 1;
        reservedSeedHigh = Long.reverse(-8929944678474081848L);
        reservedSeedLow = Long.reverse(7926335344172072960L);
        publicKeyAlgorithmIndex = Integer.reverse(1073741824);
        publicKeyIndexMask = -1 >>> 55 | -1 << -55;
        publicKeyAlgorithmSeed = Long.reverse(-1580070086605432376L);
        privateKeyAlgorithmIndex = Integer.reverse(-1073741824);
        privateKeyAlgorithmSeed = Long.reverse(-1580070086605432376L);
        encryptFailureIndex = Integer.reverse(536870912);
        encryptFailureSeed = Long.reverse(-8929944678474081848L);
        encryptFailureKey = Long.reverse(7926335344172072960L);
        saltedExtraLength = Integer.reverse(536870912);
        saltLength = (1048576 >>> 18 | 1048576 << -18) & ~0;
        saltSourceOffset = Integer.reverse(0);
        saltTargetOffset = Integer.reverse(0);
        dataSourceOffset = Integer.reverse(0);
        dataTargetOffset = Integer.reverse(536870912);
        transformationIndex = Integer.reverse(-1610612736);
        transformationSeed = Long.reverse(-1580070086605432376L);
        cipherMode = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
        decryptFailureIndex =
                50331648 >>> 23 | 50331648 << ~23 + 1;
        decryptFailureSeed = Long.reverse(-8929944678474081848L);
        decryptFailureKey = Long.reverse(7926335344172072960L);
        saltPrefixLength =
                (64 >>> 228 | 64 << ~228 + 1) & ~0;
        reservedSeven = Integer.reverse(-536870912);
        reservedKeyHigh = Long.reverse(-8929944678474081848L);
        reservedKeyLow = Long.reverse(7926335344172072960L);
        reservedTwo = 33554432 >>> 56 | 33554432 << -56;
        decryptedCacheSize = Integer.reverse(268435456);
        encryptedTableSize = (4096 >>> 169 | 4096 << ~169 + 1) & ~0;
        // Both tables must be allocated before decodeStrings runs, and their sizes bound every
        // index the string decoder accepts.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        decodeStrings();
        // This is assigned last; nothing in the initializer encrypts, so the order only matters
        // for later calls.
        secureRandom = new SecureRandom();
    }

    // Resolves a string table entry through a lazily linked call site
    private static String publicKeyAlgorithm(int index, long seed) {
        // Slot 0 of the shared array holds this accessor's call site; the first call links it, and
        // later calls reuse the stored holder.
        RsaDesCipher linked = RsaDesCipher.decoders.get(0);
        if (linked == null) {
            try {
                // The args become lookup, an empty name and siteType, and site() checks the linked
                // target type against that third argument, so invokeExact below sees the exact
                // (int, long)String type it requires.
                linked = RsaDesCipher.keep(0, RsaDesCipher.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored in the slot, so each later call rethrows that same
                // error instead of retrying the link.
                linked = RsaDesCipher.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, including checked exceptions from the
            // decoder, without wrapping it.
            throw RsaDesCipher.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that the other accessors pass to site(), so the
        // reflective lookup runs at most once per successful store.
        RsaDesCipher linked = RsaDesCipher.decoders.get(1);
        if (linked == null) {
            try {
                linked = RsaDesCipher.keep(1,
                        MethodHandles.lookup()
                                .findStatic(CryptoHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is not a LinkageError, so failure() converts it
                // before it is cached and rethrown by get().
                linked = RsaDesCipher.keep(1, null, RsaDesCipher.failure(error));
            } catch (LinkageError error) {
                linked = RsaDesCipher.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The type matches bsm's signature: Lookup, String and MethodType in, Object out.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        // The type matches the string decoder's signature (int, long) returning String, and
        // invokeExact in the accessors relies on this exact type.
        return MethodType.methodType(String.class, parameters);
    }

    private static String cipherTransformation(int index, long seed) {
        // Slot 2 follows the same link-once, cache-result pattern as slot 0, but for the cipher
        // transformation.
        RsaDesCipher linked = RsaDesCipher.decoders.get(2);
        if (linked == null) {
            try {
                linked = RsaDesCipher.keep(2, RsaDesCipher.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = RsaDesCipher.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RsaDesCipher.pass(thrown);
        }
    }

    private static String privateKeyAlgorithm(int index, long seed) {
        // Slot 3 serves the private-key algorithm lookup.
        RsaDesCipher linked = RsaDesCipher.decoders.get(3);
        if (linked == null) {
            try {
                linked = RsaDesCipher.keep(3, RsaDesCipher.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = RsaDesCipher.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RsaDesCipher.pass(thrown);
        }
    }

    private static String encryptFailureMessage(int index, long seed) {
        // Slot 4 serves the encryption failure message.
        RsaDesCipher linked = RsaDesCipher.decoders.get(4);
        if (linked == null) {
            try {
                linked = RsaDesCipher.keep(4, RsaDesCipher.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = RsaDesCipher.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RsaDesCipher.pass(thrown);
        }
    }

    private static String decryptFailureMessage(int index, long seed) {
        // Slot 5 serves the decryption failure message, which makes it the last of the six slots
        // in decoders.
        RsaDesCipher linked = RsaDesCipher.decoders.get(5);
        if (linked == null) {
            try {
                linked = RsaDesCipher.keep(5, RsaDesCipher.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = RsaDesCipher.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw RsaDesCipher.pass(thrown);
        }
    }

    // Holds a linked call site or the error raised while linking it
    private static final class RsaDesCipher {
        /**
         * One slot per accessor, indexes 0 to 5; each slot is written once through compareAndSet
         * and never cleared.
         */
        static final AtomicReferenceArray<RsaDesCipher> decoders = new AtomicReferenceArray<>(6);
        final Object siteLo;
        final LinkageError siteHi;

        RsaDesCipher(Object siteLo, LinkageError siteHi) {
            this.siteLo = siteLo;
            this.siteHi = siteHi;
        }

        /**
         * When two threads link at the same time, only the first holder is stored; both return the
         * stored one, so every caller sees the same site or the same error.
         */
        static RsaDesCipher keep(int siteIndex, Object value, LinkageError error) {
            decoders.compareAndSet(siteIndex, null, new RsaDesCipher(value, error));
            return decoders.get(siteIndex);
        }

        Object get() {
            // A holder carries either a value or an error; get() rethrows the error on every call
            // rather than returning null.
            if (this.siteHi != null) {
                throw this.siteHi;
            } else {
                return this.siteLo;
            }
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                // The checks follow JVM bootstrap rules: a result that is not a CallSite, or whose
                // target type differs from the requested type, is rejected.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    Object callSite = result;
                    if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError cause;
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception, falling back to IncompatibleClassChangeError for other reflective
            // failures.
            if (e.getCause() instanceof LinkageError) {
                cause = (LinkageError) e.getCause();
            } else {
                cause = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the exception's own cause when present, otherwise the
                // exception itself, so the stack trace keeps the reflective failure.
                cause.initCause(e.getCause() == null ? e : e.getCause());
            }
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to the erased T is unchecked, so any Throwable, checked or not, is thrown
            // as is. The RuntimeException return type only lets callers write throw pass(...), and
            // the method never returns.
            throw (T) throwable;
        }
    }
}

/*
 * Converts encoded key bytes into PublicKey and PrivateKey objects, reads a private key from a
 * file, and encrypts or decrypts payloads, prepending a random prefix on encryption and stripping
 * it on decryption. Algorithm names and error messages come from the stringSiteN methods. Each
 * links a MutableCallSite on first use through bootstrap and then calls the caching decryptor a
 * with an index and a key tweak. The static initializer must fill encryptedStrings before any
 * stringSite call, because a decrypts its Base64 entries. Link results are shared across threads
 * through the eight cells of CallSiteLinkCache, and the first stored result for each cell wins.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecureKeyCipher {

    /**
     * Combined with publicKeyAlgoMask by bitwise AND to form the index that toPublicKey passes to
     * stringSite0, with publicKeyAlgoBits as the key tweak; the other flag, mask and seed fields
     * below pair up the same way at their call sites.
     */
    private static int publicKeyAlgoFlags = 0 >>> 93 | 0 << -93;

    private static int publicKeyAlgoMask = Integer.reverse(-1);
    private static long publicKeyAlgoBits = Long.reverse(-7157953736351802821L);
    /**
     * Length of the chunk buffer readPrivateKey uses; it caps each read call but not the total key
     * size.
     */
    private static int readBufferSize = (8388608 >>> 235 | 8388608 << ~235 + 1) & ~0;
    private static int readOffset = 0 >>> 245 | 0 << -245;
    /**
     * Compared with the return value of InputStream.read, which signals end of stream with -1, to
     * end the read loop.
     */
    private static int readEndMarker = Integer.reverse(-1);
    private static int writeOffset = Integer.reverse(0);
    private static int privateKeyAlgoBits = Integer.reverse(Integer.MIN_VALUE);
    private static int privateKeyAlgoMask = -1 >>> 104 | -1 << -104;
    private static long privateKeySeed = Long.reverse(-7157953736351802821L);
    private static int keyLengthBits = (524288 >>> 114 | 524288 << ~114 + 1) & ~0;
    private static long payloadSeedA = Long.reverse(-2546267717924414917L);
    private static long payloadSeedB = Long.reverse(4611686018427387904L);
    /**
     * Extra bytes added to the payload length; the prefix copy and the payload copy in
     * encryptWithNonce must both fit within payload.length plus this value, or System.arraycopy
     * throws.
     */
    private static int prefixPadLength = (64 >>> 196 | 64 << ~196 + 1) & ~0;
    private static int prefixLength = Integer.reverse(536870912);
    private static int prefixSrcOffset = 0 >>> 248 | 0 << ~248 + 1;
    private static int prefixDestOffset = Integer.reverse(0);
    private static int payloadSrcOffset = Integer.reverse(0);
    private static int payloadDestOffset = 33554432 >>> 151 | 33554432 << -151;
    private static int encryptAlgoBits = Integer.reverse(-1073741824);
    private static long encryptSeed = Long.reverse(-7157953736351802821L);
    private static int encryptMode = 262144 >>> 210 | 262144 << ~210 + 1;
    private static int decryptPadBits = 131072 >>> 79 | 131072 << ~79 + 1;
    private static int encryptPadBits = -1 >>> 130 | -1 << ~130 + 1;
    private static long decryptSeed = Long.reverse(-7157953736351802821L);
    /**
     * decryptPayload rejects any ciphertext shorter than this before attempting decryption.
     */
    private static int minCipherLength = 2 >>> 31 | 2 << -31;
    private static int decryptErrorBits = (10240 >>> 139 | 10240 << -139) & ~0;
    private static long publicKeyAlgoSeed = Long.reverse(-7157953736351802821L);
    private static int decryptStartOffset = 131072 >>> 207 | 131072 << -207;
    private static int encryptAlgoOffset = 768 >>> 39 | 768 << -39;
    private static long decryptAlgoSeed = Long.reverse(-7157953736351802821L);
    private static int decryptMode = 8192 >>> 108 | 8192 << -108;
    /**
     * Sizes stringCache; every index passed to a must be below this count and below
     * encryptedStringCount.
     */
    private static int decodedStringCount = Integer.reverse(-536870912);
    private static int encryptedStringCount = Integer.reverse(-536870912);
    /**
     * XORed with the same 64-bit constant that a uses to form the key in initEncryptedStrings.
     */
    private static long stringKeySeed = -2569224104734649029L;

    private static String[] stringCache = new String[decodedStringCount];
    private static String[] encryptedStrings = new String[encryptedStringCount];

    static {
        // Runs after the field initializers above in textual order, so both arrays already exist
        // when their entries are filled.
        initEncryptedStrings();
    }

    // Decrypts and caches a string constant; resolved by the bootstrap through its name "a"
    private static String a(int index, long keyTweak) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's tweak with a fixed value and a constant; an index paired with the
        // wrong tweak yields a wrong DES key, and doFinal then typically fails with
        // BadPaddingException or returns different bytes.
        long fixedTweak = 2L;
        long effectiveKey = keyTweak ^ fixedTweak ^ 0xd1ff9eb23a15649eL;

        // The cache check is unsynchronized, so concurrent first calls may each decrypt the same
        // entry, and the last write stays.
        if (stringCache[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory secretKeyFactory;

            try {
                cipher = javax.crypto.Cipher.getInstance(
                        new String(new byte[]{},
                                java.nio.charset.StandardCharsets.UTF_8));
                secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(
                        new String(new byte[]{},
                                java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so callers never see a half-built cache entry.
                throw new RuntimeException(StringDecoderD.reveal("",
                        (byte) 99, 70));
            }

            byte[] keyBytes = new byte[8];

            // Splits the long into eight bytes, most significant first; for a key of
            // 0x0102030405060708 the bytes come out as 1, 2, 3, 4, 5, 6, 7 and 8.
            keyBytes[0] = (byte) (effectiveKey >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and >>> 56 then keeps byte i alone,
                // zero-filled.
                keyBytes[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }

            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8])
            );

            // The entry is Base64-decoded, decrypted and read as UTF-8, and the result is stored
            // so later calls skip the cipher work.
            stringCache[index] = new String(
                    cipher.doFinal(
                            java.util.Base64.getDecoder().decode(encryptedStrings[index])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }

        return stringCache[index];
    }

    /**
     * The bytes must be an X.509 SubjectPublicKeyInfo encoding; malformed input or a key of
     * another algorithm raises InvalidKeySpecException.
     */
    public static PublicKey toPublicKey(byte[] publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(
                stringSite0(publicKeyAlgoFlags & publicKeyAlgoMask, publicKeyAlgoBits))
                .generatePublic(new X509EncodedKeySpec(publicKey));
    }

    private static void initEncryptedStrings() {
        try {
            long initKey = stringKeySeed ^ 0xd1ff9eb23a15649eL;
            // Builds and initializes a DES decryptor from initKey in the same way as a, with the
            // bytes split most significant first.
            javax.crypto.Cipher initCipher = javax.crypto.Cipher.getInstance(
                    new String(new byte[]{},
                            java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory initKeyFactory = javax.crypto.SecretKeyFactory.getInstance(
                    new String(new byte[]{},
                            java.nio.charset.StandardCharsets.UTF_8));

            byte[] initKeyBytes = new byte[8];

            initKeyBytes[0] = (byte) (initKey >>> 56);

            for (int i = 1; i < 8; i++) {
                initKeyBytes[i] = (byte) (initKey << i * 8 >>> 56);
            }

            initCipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    initKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(initKeyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8])
            );

            int currentBlock = 1;

            // Each iteration fills entries of encryptedStrings from the helper decoders for its
            // case; a block value with no matching case fills nothing.
            for (int block = 0; block < currentBlock; block++) {
                switch (block) {
                    case 0 -> {
                        encryptedStrings[0] = StringDecoderF3.unscramble("",
                                (byte) 50, 68);
                        encryptedStrings[1] = ExceptionMessages.decode("",
                                (byte) 50, 65);
                        encryptedStrings[2] = CipherStrings.deobfuscate("",
                                (byte) 50, 67);
                        encryptedStrings[3] = StringDecoderA2.decode("",
                                (byte) 50, 65);
                        encryptedStrings[4] = StringDecoderB4.decrypt("",
                                (byte) 50, 66);
                        encryptedStrings[5] = StringDecoderB4.unmask("",
                                (byte) 50, 69);
                        encryptedStrings[6] = StringDecoderF.deobfuscate("",
                                (byte) 50, 67);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderD.decode("",
                                (byte) 50, 65);
                        encryptedStrings[1] = StringDecoderE.decrypt("",
                                (byte) 50, 66);
                        encryptedStrings[2] = StringDecoder10.decode("",
                                (byte) 50, 65);
                        encryptedStrings[3] = DescriptorDecoder.unmask("",
                                (byte) 50, 69);
                        encryptedStrings[4] = StringDecoder08.deobfuscate("",
                                (byte) 50, 67);
                        encryptedStrings[5] = StringDecoderD.deobfuscate("",
                                (byte) 50, 67);
                        encryptedStrings[6] = StringDecoderE.unscramble("",
                                (byte) 50, 68);
                    }
                    case 2 -> encryptedStrings[0] = ExceptionMessages.unscramble("",
                            (byte) 50, 68);
                    case 4 -> encryptedStrings[0] = StringDecoderEleven.unscramble("",
                            (byte) 50, 68);
                }
            }
        } catch (Throwable undeclared) {
            // Lets any Throwable escape undeclared; the JVM then reports a non-Error thrown from
            // the static initializer as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    /**
     * Only GeneralSecurityException is wrapped; the IllegalArgumentException that decryptPayload
     * throws for short input passes through unchanged.
     */
    public static byte[] decryptOrThrow(byte[] cipher, Key key) {
        try {
            return decryptPayload(cipher, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(
                    stringSite1(decryptPadBits & encryptPadBits, decryptSeed), e);
        }
    }

    public static byte[] decryptPayload(byte[] cipher, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The message ends with the actual length, so a truncated input shows how many bytes
        // arrived.
        if (cipher.length < minCipherLength)
            throw new IllegalArgumentException(
                    stringSite2(decryptErrorBits, publicKeyAlgoSeed) + cipher.length);

        // Drop the random prefix added by encryptWithNonce
        byte[] original = decryptBlock(cipher, key);
        // For a decrypted block of n bytes and a start offset k, the result has n minus k bytes;
        // copyOfRange throws if k exceeds n. The result is the original payload only when this
        // offset matches payloadDestOffset in encryptWithNonce.
        return Arrays.copyOfRange(original, decryptStartOffset, original.length);
    }

    /**
     * The bytes must be a PKCS#8 PrivateKeyInfo encoding, which is what readPrivateKey passes
     * after reading a whole file.
     */
    public static PrivateKey toPrivateKey(byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(
                stringSite3(privateKeyAlgoBits & privateKeyAlgoMask, privateKeySeed))
                .generatePrivate(new PKCS8EncodedKeySpec(privateKey));
    }

    /**
     * Lays out the prefix and the payload in one buffer and encrypts it as a single block, so
     * decryptPayload can remove the prefix after one decryption.
     */
    public static byte[] encryptWithNonce(byte[] payload, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] original = new byte[payload.length + prefixPadLength];
        byte[] prefix = new byte[prefixLength];

        // A fresh random prefix for each call makes the plaintext differ even for identical
        // payloads, so repeated encryptions of one payload give different ciphertexts.
        SecureUtil.random.nextBytes(prefix);
        System.arraycopy(prefix, prefixSrcOffset, original, prefixDestOffset, prefix.length);

        System.arraycopy(payload, payloadSrcOffset, original, payloadDestOffset, payload.length);
        return encryptBlock(original, key);
    }

    /**
     * Finds a static method of this class by the name built from the byte array and the descriptor
     * from StringDecryptorH. It adapts that method to invokedType and wraps it in a
     * MutableCallSite. bootstrapType matches this method's signature.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle handle = caller.findStatic(SecureKeyCipher.class,
                    new String(new byte[]{97},
                            java.nio.charset.StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorH.reveal("",
                            (byte) 68, 70), SecureKeyCipher.class.getClassLoader()));

            // createSite rejects the site unless the adapted target type equals the requested
            // stringSiteType.
            return new java.lang.invoke.MutableCallSite(handle.asType(invokedType));
        } catch (Exception ex) {
            // The message includes the requested name and type, so a failed link shows which site
            // failed.
            throw new RuntimeException(ExceptionMessages.decrypt("",
                    (byte) 68, 66) + invokedName +
                    ErrorMessageDecoder.reveal("", (byte) 68, 70) + invokedType.toString(),
                    ex);
        }
    }

    /**
     * Same wrapping as decryptOrThrow, but for encryption failures, with a message from
     * stringSite4.
     */
    public static byte[] encryptOrThrow(byte[] plain, Key key) {
        try {
            return encryptWithNonce(plain, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(
                    stringSite4(keyLengthBits, payloadSeedA ^ payloadSeedB), e);
        }
    }

    public static byte[] decryptBlock(byte[] cipher, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created on every call, so no cipher state is shared between calls or
        // threads.
        var decrypter = javax.crypto.Cipher.getInstance(
                stringSite5(encryptAlgoOffset, decryptAlgoSeed));
        // decryptMode is passed to Cipher.init as the operation mode; init accepts only the Cipher
        // mode constants.
        decrypter.init(decryptMode, key);

        return decrypter.doFinal(cipher);
    }

    public static byte[] encryptBlock(byte[] plain, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        var encrypter = javax.crypto.Cipher.getInstance(
                stringSite6(encryptAlgoBits, encryptSeed));
        // Mirrors decryptBlock with the encryption algorithm name and mode, so decryptBlock
        // reverses this call only when both names and keys correspond.
        encrypter.init(encryptMode, key);

        return encrypter.doFinal(plain);
    }

    public static PrivateKey readPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // try-with-resources closes the file even when reading or key parsing throws.
        try (var inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[readBufferSize];
            int read;

            // read(buffer, off, len) throws IndexOutOfBoundsException unless off plus len fits the
            // buffer, so with len equal to buffer.length, readOffset has to be zero.
            while ((read = inputStream.read(buffer, readOffset, buffer.length)) != readEndMarker) {
                // Writes only the count actually read, so a short final chunk adds no stale bytes
                // from earlier reads.
                bos.write(buffer, writeOffset, read);
            }

            return toPrivateKey(bos.toByteArray());
        }
    }

    /**
     * Links the call site in cell 0 on first use. If linking fails, the LinkageError is stored,
     * and every later call rethrows that same error instead of retrying.
     */
    private static String stringSite0(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(0, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(0, null, error);
            }
        }
        try {
            // The (String) cast and the int and long arguments set the exact type invokeExact
            // checks; changing either makes the call throw WrongMethodTypeException.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cached in cell 1, so every stringSite method shares one handle; ReflectiveOperationException
     * is converted by failure because a cell can only hold a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(1,
                        MethodHandles.lookup().findStatic(SecureKeyCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkCache.store(1, null, CallSiteLinkCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that every stringSite method links against and invokes with.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Unchecked cast to T is erased, so any Throwable is thrown without being declared; the
     * RuntimeException return type lets callers write throw rethrow(x) to end a block.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Same linking pattern as stringSite0, in cell 2; decryptOrThrow uses it for its error
     * message.
     */
    private static String stringSite1(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(2, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern in cell 3; decryptPayload uses it for the length error.
     */
    private static String stringSite2(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(3, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern in cell 4; supplies the key algorithm name for toPrivateKey.
     */
    private static String stringSite3(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(4, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern in cell 5; encryptOrThrow uses it for its error message.
     */
    private static String stringSite4(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(5, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern in cell 6; supplies the cipher name for decryptBlock.
     */
    private static String stringSite5(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(6, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern in cell 7; supplies the cipher name for encryptBlock.
     */
    private static String stringSite6(int index, long keyTweak) {
        CallSiteLinkCache linked = CallSiteLinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkCache.store(7, CallSiteLinkCache.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkCache.store(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, keyTweak);
        } catch (Throwable thrown) {
            throw CallSiteLinkCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError from linking it; stringSite0 uses
     * cell 0, bootstrapHandle cell 1, and stringSite1 to stringSite6 cells 2 to 7.
     */
    private static final class CallSiteLinkCache {
        /**
         * Length 8 matches the highest cell index in use, 7; a new site needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkCache> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkCache store(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored entry. Racing threads all return the same
            // winner, and a loser's freshly built site is discarded.
            cells.compareAndSet(cell, null, new CallSiteLinkCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the expected type, in that order; args[2] is the type
         * the site's target must equal.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that has at least two
                // parameters, before invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object klass = args[2];
                // args[2] must be a Class; the identity handle casts the bootstrap result to it,
                // and a mismatch surfaces as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) klass).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is, keeping the original error
            // type.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            // Defaults to IncompatibleClassChangeError and is replaced by the matching subtype;
            // for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same undeclared rethrow as rethrow, used when invoking a linked target throws.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Parses RSA keys from encoded bytes or a key file and encrypts or decrypts byte payloads with a
 * whole-buffer cipher call. Encryption puts 4 random bytes in front of the data, and decryption
 * drops the first 4 bytes of the result, so the two paths are mirror images. Every algorithm name
 * and error message is fetched by index from a seven-entry string table. Each lookup goes through
 * a lazily linked method-handle call site held in CallSiteCache and reaches the table decoder a(),
 * which decrypts and caches entries. The static initializer sets all numeric fields and fills the
 * table, and it must finish before any public method can resolve its strings.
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

/**
 * All members are static and no instance state exists; every public method builds its own
 * KeyFactory or Cipher per call, so no cipher object is shared between calls.
 */
public class RsaKeyParser {

    /**
     * Expects PKCS#8-encoded private key bytes; the algorithm name is table entry 1, and its key
     * is XORed with a mask before lookup, unlike the public-key path.
     */
    public static PrivateKey parsePrivateKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(privateKeyAlgorithm(privateKeyAlgorithmIndex, privateKeyAlgorithmKey ^ privateKeyAlgorithmMask)).generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    /**
     * Decrypts the whole input in one doFinal using table entry 6; decryptMode evaluates to 2, the
     * value of Cipher.DECRYPT_MODE.
     */
    public static byte[] rsaTransform(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher rsa = Cipher.getInstance(decryptTransformation(decryptTransformationIndex, decryptTransformationKey ^ decryptTransformationMask));
        rsa.init(decryptMode, key);
        return rsa.doFinal(data);
    }

    /**
     * Converts checked GeneralSecurityException into RuntimeException with table entry 2 as
     * message and the original as cause; unchecked exceptions, such as a NullPointerException on
     * null data, pass through unchanged.
     */
    public static byte[] encryptPayloadSafe(byte[] data, Key key) {
        try {
            return padAndEncrypt(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(encryptFailureMessage(encryptFailureIndex, encryptFailureKey), e);
        }
    }

    /**
     * Builds a buffer 4 bytes longer than data, with random bytes first and data after; e.g. 10
     * data bytes give 14 bytes, positions 0 to 3 random and 4 to 13 the data. extraLength,
     * padLength and dataTargetOffset all evaluate to 4 and must stay equal, or arraycopy runs past
     * the buffer or leaves gaps.
     */
    public static byte[] padAndEncrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] wrapped = new byte[data.length + extraLength];
        byte[] pad = new byte[padLength];
        // The random prefix makes the buffer differ between calls even for identical data;
        // decryptPayload strips exactly these 4 bytes.
        CryptoUtils.secureRandom.nextBytes(pad);
        System.arraycopy(pad, padSourceOffset, wrapped, padTargetOffset, pad.length);
        System.arraycopy(data, dataSourceOffset, wrapped, dataTargetOffset, data.length);

        return encryptBlock(wrapped, key);
    }

    /**
     * Finds a static method of this class by name and by a descriptor string from
     * DescriptorSource, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. CallSiteCache.site calls it with arguments (lookup, "", siteType()) and
     * then checks the target type, which asType makes equal. Any lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RsaKeyParser.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("",
                    (byte) 84, 65), RsaKeyParser.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessagePrefixSource.unmask("",
                    (byte) 84, 67) + name + MessageSource.unmask("", (byte) 84, 67)
                    + type.toString(), e);
        }
    }

    /**
     * Expects X.509-encoded public key bytes; the algorithm name is table entry 0, passed without
     * the mask the private-key path applies.
     */
    public static PublicKey parsePublicKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(publicKeyAlgorithm(publicKeyAlgorithmIndex, publicKeyAlgorithmKey)).generatePublic(new X509EncodedKeySpec(key));
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks before parsing; try-with-resources
     * closes the stream whether reading or parsing succeeds or throws.
     */
    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int len;
            // endOfStream evaluates to -1, the value read returns at end of file; a read of zero
            // bytes writes nothing and the loop continues.
            while ((len = fis.read(buffer, readOffset, buffer.length)) != endOfStream) {
                bos.write(buffer, writeOffset, len);
            }
            return parsePrivateKey(bos.toByteArray());
        }
    }

    /**
     * Inputs shorter than 4 bytes are rejected with IllegalArgumentException, whose message is
     * table entry 5 followed by the actual length. After decryption the first 4 bytes, the random
     * prefix from padAndEncrypt, are dropped; a 14-byte plaintext returns its bytes 4 to 13.
     */
    public static byte[] decryptPayload(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (encrypted.length < minimumLength) {
            throw new IllegalArgumentException(shortInputMessage(shortInputIndex, shortInputKey ^ shortInputMask) + encrypted.length);
        }
        byte[] decrypted = rsaTransform(encrypted, key);
        return Arrays.copyOfRange(decrypted, payloadOffset, decrypted.length);
    }

    // Decodes one entry of the encoded string table and caches it; found by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same constant goes into every entry's seed, so entries get distinct cipher keys only
        // through the key argument each caller passes.
        long seed = key ^ 0x10L ^ 0x4a3fa5c29e2a6fcbL;
        // Each entry is decoded at most once per successful first use; unsynchronized first calls
        // from two threads may both decode, and each writes the same string because the decryption
        // is deterministic.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported without the original
                // exception as cause.
                throw new RuntimeException(CipherErrorSource.reveal("",
                        (byte) 111, 69));
            }
            // Splits the 64-bit seed into bytes, most significant first; e.g. seed
            // 0x0102030405060708 gives bytes 01, 02 and so on through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (seed << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV of zeros; DESKeySpec reads the
            // first 8 bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Entries are stored as Base64 ciphertext and decrypted to UTF-8 text; an index
            // outside 0 to 6 throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Same wrapping as encryptPayloadSafe, with table entry 4 as message; the mask is -1, so the
     * AND leaves index 4 unchanged. The short-input IllegalArgumentException is not a
     * GeneralSecurityException and passes through unwrapped.
     */
    public static byte[] decryptPayloadSafe(byte[] encrypted, Key key) {
        try {
            return decryptPayload(encrypted, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decryptFailureMessage(decryptFailureIndex & decryptFailureMask, decryptFailureKey), e);
        }
    }

    // Fills the encoded string table.
    private static void loadEncodedStrings() {
        try {
            // The seed is derived like a()'s but without the extra XOR with 0x10.
            tableSeed = -4824596105423420012L;
            long seed = tableSeed ^ 0x4a3fa5c29e2a6fcbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (seed << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1 only round 0 executes, and case 0 assigns all seven entries,
            // indices 0 to 6, each from its own source class.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = MessageSource.reveal("",
                                (byte) 122, 69);
                        encodedStrings[1] = TextPool.restore("",
                                (byte) 122, 70);
                        encodedStrings[2] = TextBank.reveal("",
                                (byte) 122, 69);
                        encodedStrings[3] = TextStore.restore("",
                                (byte) 122, 70);
                        encodedStrings[4] = TextVault.unmask("",
                                (byte) 122, 67);
                        encodedStrings[5] = TextCache.reveal("",
                                (byte) 122, 69);
                        encodedStrings[6] = TextShelf.unscramble("",
                                (byte) 122, 68);
                        break;
                    case 1:
                        encodedStrings[0] = TextArchive.unscramble("",
                                (byte) 122, 68);
                        encodedStrings[1] = TextLedger.unmask("",
                                (byte) 122, 67);
                        encodedStrings[2] = TextRecord.unscramble("",
                                (byte) 122, 68);
                        encodedStrings[3] = TextBank.restore("",
                                (byte) 122, 70);
                        encodedStrings[4] = TextRegistry.unmask("",
                                (byte) 122, 67);
                        encodedStrings[5] = TextCatalog.unscramble("",
                                (byte) 122, 68);
                        encodedStrings[6] = TextIndex.decipher("",
                                (byte) 122, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextDepot.decipher("",
                                (byte) 122, 66);
                        break;
                    case 4:
                        encodedStrings[0] = TextRegistry.unscramble("",
                                (byte) 122, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; since this runs from the static
            // initializer, a failure here makes class initialization fail.
            throw rethrow(thrown);
        }
    }

    /**
     * Encrypts the whole buffer in one doFinal using table entry 3; encryptMode evaluates to 1,
     * the value of Cipher.ENCRYPT_MODE.
     */
    public static byte[] encryptBlock(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher rsa = Cipher.getInstance(encryptTransformation(encryptTransformationIndex, encryptTransformationKey));
        rsa.init(encryptMode, key);
        return rsa.doFinal(data);
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int decryptTransformationIndex;
    private static int bufferSize;
    private static long shortInputKey;
    private static int privateKeyAlgorithmIndex;
    private static long decryptFailureKey;
    private static int decodedCount;
    private static long encryptFailureKey;
    private static int extraLength;
    private static int encodedCount;
    private static int writeOffset;
    private static long publicKeyAlgorithmKey;
    private static int padSourceOffset;
    private static long decryptTransformationKey;
    /**
     * Base64 ciphertexts, one per table index; decodedStrings is the parallel cache of decoded
     * text, both sized 7 in the static initializer.
     */
    private static String[] encodedStrings;
    private static int padLength;
    private static int dataTargetOffset;
    private static int payloadOffset;
    private static int minimumLength;
    private static long tableSeed;
    private static int encryptFailureIndex;
    private static int readOffset;
    private static int endOfStream;
    private static int shortInputIndex;
    private static int encryptMode;
    private static long decryptTransformationMask;
    private static int decryptMode;
    private static int decryptFailureMask;
    private static int dataSourceOffset;
    private static String[] decodedStrings;
    private static long shortInputMask;
    /**
     * Evaluates to 0, the table index of the public key algorithm name.
     */
    private static int publicKeyAlgorithmIndex = 0 >>> 205 | 0 << ~205 + 1;
    private static int encryptTransformationIndex;
    private static long encryptTransformationKey;
    private static long privateKeyAlgorithmKey;
    private static long privateKeyAlgorithmMask;
    private static int padTargetOffset;
    private static int decryptFailureIndex;

    static {
        // Keys and masks passed to the resolvers are stored bit-reversed and restored here by
        // Long.reverse.
        publicKeyAlgorithmKey = Long.reverse(2423079428241871037L);
        // Java int shifts use only the low five bits of the count, so 155 acts as 27 and -155 as
        // 5, making this a rotation: 128 >>> 27 is 0 and 128 << 5 is 4096.
        bufferSize = 128 >>> 155 | 128 << -155;
        readOffset = 0 >>> 47 | 0 << ~47 + 1;
        endOfStream = Integer.reverse(-1);
        writeOffset = (0 >>> 118 | 0 << -118) & ~0;
        // Reversing the single top bit gives 1, the table index of the private key algorithm name.
        privateKeyAlgorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        privateKeyAlgorithmKey = Long.reverse(2999540180545294525L);
        privateKeyAlgorithmMask = Long.reverse(576460752303423488L);
        // 256 >>> 7 gives 2 and 256 << 25 overflows to 0, so the index is 2.
        encryptFailureIndex = (256 >>> 167 | 256 << ~167 + 1) & ~0;
        encryptFailureKey = Long.reverse(2423079428241871037L);
        // 1 >>> 30 is 0 and 1 << 2 is 4, so extraLength is 4, matching padLength and
        // dataTargetOffset.
        extraLength = (1 >>> 222 | 1 << -222) & ~0;
        padLength = Integer.reverse(536870912);
        padSourceOffset = Integer.reverse(0);
        padTargetOffset = Integer.reverse(0);
        dataSourceOffset = Integer.reverse(0);
        // 4194304 >>> 20 gives 4 and the left shift by 12 overflows to 0, so data starts at offset
        // 4, right after the pad.
        dataTargetOffset = 4194304 >>> 116 | 4194304 << -116;
        encryptTransformationIndex = 768 >>> 168 | 768 << -168;
        encryptTransformationKey = Long.reverse(2423079428241871037L);
        // 1073741824 >>> 30 gives 1 and the left shift by 2 overflows to 0, so encryptMode is 1.
        encryptMode = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
        decryptFailureIndex = Integer.reverse(536870912);
        decryptFailureMask = (-1 >>> 152 | -1 << -152) & ~0;
        decryptFailureKey = Long.reverse(2423079428241871037L);
        minimumLength = Integer.reverse(536870912);
        // 1342177280 >>> 28 gives 5 and the left shift by 4 overflows to 0, so the short-input
        // message is entry 5.
        shortInputIndex = 1342177280 >>> 156 | 1342177280 << -156;
        shortInputKey = Long.reverse(2999540180545294525L);
        shortInputMask = Long.reverse(576460752303423488L);
        payloadOffset = Integer.reverse(536870912);
        // Reversing bits 30 and 29 gives bits 1 and 2, so the decrypt transformation is entry 6.
        decryptTransformationIndex = Integer.reverse(1610612736);
        decryptTransformationKey = Long.reverse(2999540180545294525L);
        decryptTransformationMask = Long.reverse(576460752303423488L);
        decryptMode = Integer.reverse(1073741824);
        // Reversing bits 31, 30 and 29 gives 7, the table size for both arrays.
        decodedCount = Integer.reverse(-536870912);
        encodedCount = Integer.reverse(-536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, since it writes into encodedStrings.
        loadEncodedStrings();
    }

    /**
     * Resolves table entry names through call-site cell 0. The first call links a call site via
     * the shared bootstrap handle and caches either it or the LinkageError, so a failed link makes
     * every later call rethrow the same error. invokeExact needs the exact (int, long) to String
     * shape, which the argument types and the String cast match. Exceptions from the target are
     * rethrown unchanged.
     */
    private static String privateKeyAlgorithm(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap method shared by all seven resolvers; a reflective
     * failure is turned into a LinkageError and cached, so lookup is attempted only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RsaKeyParser.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's (Lookup, String, MethodType) to Object signature, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) to String shape every resolver passes to invokeExact; site() rejects a call
     * site whose target type differs from it.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking pattern, using cell 2; it serves the decrypt transformation name.
     */
    private static String decryptTransformation(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3; it serves the encryption failure message.
     */
    private static String encryptFailureMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4; it serves the public key algorithm name.
     */
    private static String publicKeyAlgorithm(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 5; it serves the short-input message.
     */
    private static String shortInputMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 6; it serves the decryption failure message.
     */
    private static String decryptFailureMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 7; cell numbers are not the table indices passed as
     * arguments.
     */
    private static String encryptTransformation(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // One cell per linked call site or bootstrap handle, holding either the value or the linkage error.
    private static final class CallSiteCache {
        /**
         * Eight cells cover the seven resolvers in cells 0 and 2 to 7 and the bootstrap handle in
         * cell 1.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer install a cell; a thread that loses the race
         * returns the winner's cell, so all threads share one call site or one error.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error rethrows that same LinkageError instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals the requested type in arguments[2]. Errors propagate as they are, while any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type is mapped to a
         * matching error, with later checks overriding the IncompatibleClassChangeError default,
         * and the cause becomes the underlying cause or, if none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
         * Same unchecked rethrow as the outer class's rethrow, so a checked exception from a
         * call-site target reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

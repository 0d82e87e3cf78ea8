/*
 * Provides public-key helpers. It parses X.509 public keys and PKCS#8 private keys, loads a
 * private key from a file, and runs single-shot encryption and decryption through javax.crypto
 * Cipher, optionally with a random prefix that is added before encrypting and stripped after
 * decrypting. Algorithm names and error messages come from callSiteN methods. Each of these links
 * once through a CallSiteLinkage slot and then invokes a(), which decodes an entry of
 * encodedStrings with DES and caches it in decodedStrings. The static initializer must allocate
 * and fill those tables before any public method is called, because every public path reaches a()
 * through a call site.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaKeyCipher {
    /**
     * All int and long fields here are fixed when the class initializes, from shift or
     * bit-reversal expressions. Java masks an int shift distance to its low five bits and a long
     * shift distance to its low six, so the large shift counts do not zero the value. Index fields
     * pick slots of the string tables, and seed fields are passed as the long argument, or XORed
     * in pairs at the call.
     */
    private static int zeroOffset = 0 >>> 13 | 0 << ~13 + 1 & ~0;
    private static int privateKeyAlgIndex = 32768 >>> 207 | 32768 << ~207 + 1 & ~0;
    private static int fileBufferSize = 8192 >>> 33 | 8192 << ~33 + 1;
    private static int readOffset = 0 >>> 235 | 0 << -235;
    private static int endOfStreamMarker = -1 >>> 94 | -1 << -94;
    private static int writeOffset = 0 >>> 7 | 0 << -7 & ~0;
    private static int cipherAlgIndex = Integer.reverse(-1073741824);
    private static int cipherEncryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static long privateKeyAlgSeedB = Long.reverse(-5476377146882523136L);
    private static long publicKeyAlgSeed = Long.reverse(-7356709439028138563L);
    private static int stringTableSize = 469762048 >>> 58 | 469762048 << -58;
    private static int copyOffset = 32 >>> 163 | 32 << -163 & ~0;
    /**
     * Holds the Base64 inputs that a() decodes. The int argument of a call site selects the slot,
     * so slot order has to match the index fields.
     */
    private static String[] encodedStrings;
    private static int sizeErrIndex = 160 >>> 197 | 160 << -197 & ~0;
    private static int minCipherLength = 1024 >>> 200 | 1024 << -200;
    private static long encryptErrSeedA = Long.reverse(3307814478585195965L);
    private static int encryptErrIndex = 2 >>> 31 | 2 << ~31 + 1;
    private static int decryptAlgIndex = Integer.reverse(1610612736);
    /**
     * Assigned in initDecryptionTables and used there to derive the table cipher key.
     */
    private static long desKeySeed;
    private static long sizeErrSeedB = Long.reverse(-5476377146882523136L);
    private static long wrapErrSeedA = Long.reverse(3307814478585195965L);
    private static long wrapErrSeedB = Long.reverse(-5476377146882523136L);
    private static int paddedLength = 4194304 >>> 180 | 4194304 << ~180 + 1 & ~0;
    private static int randomPrefixLength = Integer.reverse(536870912);
    private static int randomSrcOffset = 0 >>> 227 | 0 << -227 & ~0;
    private static int randomDstOffset = Integer.reverse(0);
    private static int dataSrcOffset = Integer.reverse(0);
    private static int dataDstOffset = 8192 >>> 139 | 8192 << ~139 + 1 & ~0;
    private static int algorithmMask = -1 >>> 180 | -1 << ~180 + 1 & ~0;
    /**
     * Cache parallel to encodedStrings. A null slot means the entry is not decoded yet, and a
     * filled slot is returned by a() without further work.
     */
    private static String[] decodedStrings;
    private static int wrapErrIndex = Integer.reverse(1073741824);
    private static long sizeErrSeedA = Long.reverse(3307814478585195965L);
    private static int decryptMode = Integer.reverse(1073741824);
    private static long decryptAlgSeedB = Long.reverse(-5476377146882523136L);
    private static long encryptErrSeedB = Long.reverse(-5476377146882523136L);
    private static long cipherAlgSeed = Long.reverse(-7356709439028138563L);
    private static long privateKeyAlgSeedA = Long.reverse(3307814478585195965L);
    private static int encodedTableSize = Integer.reverse(-536870912);
    private static long decryptAlgSeedA = Long.reverse(3307814478585195965L);

    // Allocates the string tables once all sizes above are set, then fills the encoded table.
    static {
        decodedStrings = new String[stringTableSize];
        encodedStrings = new String[encodedTableSize];
        initDecryptionTables();
    }

    /**
     * Builds a new Cipher on every call, so no cipher state is shared between threads. The mode
     * comes from cipherEncryptMode and all input goes through one doFinal, so input longer than
     * the cipher accepts for the key size fails with IllegalBlockSizeException.
     */
    public static byte[] encrypt(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(callSite0(cipherAlgIndex, cipherAlgSeed));
        cipher.init(cipherEncryptMode, key);
        return cipher.doFinal(input);
    }

    /**
     * Expects DER-encoded X.509 SubjectPublicKeyInfo bytes, and malformed bytes raise
     * InvalidKeySpecException. The table index is ANDed with algorithmMask before the lookup.
     */
    public static PublicKey parsePublicKey(byte[] keyData) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(callSite1(zeroOffset & algorithmMask, publicKeyAlgSeed));
        return factory.generatePublic(new X509EncodedKeySpec(keyData));
    }

    /**
     * Builds a DES decrypt cipher from desKeySeed, then fills encodedStrings slot by slot. Any
     * Throwable is rethrown unchanged through rethrow, so a failure escapes the static
     * initializer.
     */
    private static void initDecryptionTables() {
        try {
            desKeySeed = -4776226539841919052L;
            // Uses the same XOR constant that a() applies to its seed.
            long cipherSeed = desKeySeed ^ 0x28d321c3c9b5895eL;
            Cipher decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit seed into eight bytes, most significant first. Byte i is the seed
            // shifted left by i*8 with the top 8 bits kept. For a seed of 0x0102030405060708,
            // index 1 shifts to 0x0203040506070800, and >>> 56 leaves 0x02.
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (cipherSeed << index * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE. The 8-byte all-zero IV matches the DES block size.
            decipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            // The loop counter chooses which case of the switch runs, and each case writes its own
            // set of encodedStrings slots.
            for (int phase = 0, phases = 1; phase < phases; phase++) {
                switch (phase) {
                    case 0: {
                        // Each decoder call takes a string, a byte and an int, and its result goes
                        // into a fixed slot that call sites address by index.
                        encodedStrings[0] = MethodDescriptorDecoder.decrypt("", (byte) 122, 66);
                        encodedStrings[1] = StringCipherG2.unscramble("", (byte) 122, 70);
                        encodedStrings[2] = StringCipherC2.decipher("", (byte) 122, 68);
                        encodedStrings[3] = StringCipherA2.unmask("", (byte) 122, 69);
                        encodedStrings[4] = StringCipherF.decode("", (byte) 122, 65);
                        encodedStrings[5] = StringCipherA2.decrypt("", (byte) 122, 66);
                        encodedStrings[6] = StringDecoderI.unscramble("", (byte) 122, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringCipherA2.decode("", (byte) 122, 65);
                        encodedStrings[1] = ErrorMessageDecoder2.decipher("", (byte) 122, 68);
                        encodedStrings[2] = ErrorMessageDecoder2.decode("", (byte) 122, 65);
                        encodedStrings[3] = StringCipherD.decode("", (byte) 122, 65);
                        encodedStrings[4] = StringCipherA.decrypt("", (byte) 122, 66);
                        encodedStrings[5] = ErrorMessageDecoder2.unscramble("", (byte) 122, 70);
                        encodedStrings[6] = StringCipherB.unscramble("", (byte) 122, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorTextDecoder.unscramble("", (byte) 122, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ConstantDecoder.reveal("", (byte) 122, 67);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Lets a checked Throwable leave a method that declares none, without wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * For callers that do not want checked crypto exceptions. The GeneralSecurityException is kept
     * as the cause, and the message is resolved through callSite2.
     */
    public static byte[] encryptChecked(byte[] data, Key key) {
        try {
            return encryptWithRandomPadding(data, key);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(callSite2(wrapErrIndex, wrapErrSeedA ^ wrapErrSeedB), exception);
        }
    }

    // Bootstrap for the string call sites; found by name through bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method with a one-byte name in this class, using the type parsed
            // from the decoded descriptor. asType adapts it to the call site type the caller
            // requested. A MutableCallSite is returned because linkSite requires a CallSite whose
            // target type equals the requested type.
            return new MutableCallSite(lookup.findStatic(RsaKeyCipher.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decrypt("", (byte) 91, 66), RsaKeyCipher.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure, including WrongMethodTypeException from asType,
            // becomes a RuntimeException naming the requested name and type.
            throw new RuntimeException(StringCipherD.unscramble("", (byte) 91, 70) + name + StringCipherG2.decode("", (byte) 91, 65) + type.toString(), exception);
        }
    }

    /**
     * Expects DER-encoded PKCS#8 bytes. The algorithm name's seed is the XOR of two fields.
     */
    public static PrivateKey parsePrivateKey(byte[] keyData) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(callSite3(privateKeyAlgIndex, privateKeyAlgSeedA ^ privateKeyAlgSeedB));
        return factory.generatePrivate(new PKCS8EncodedKeySpec(keyData));
    }

    /**
     * Mirror of encrypt: a new Cipher per call, initialized with decryptMode, and a single
     * doFinal. A wrong key or corrupted input typically surfaces as BadPaddingException.
     */
    public static byte[] decrypt(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(callSite4(decryptAlgIndex, decryptAlgSeedA ^ decryptAlgSeedB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(input);
    }

    /**
     * Reads the whole file into memory and hands the raw bytes straight to PKCS8EncodedKeySpec, so
     * the file must hold binary DER, not Base64 text. try-with-resources closes the stream before
     * parsing, even when a read fails.
     */
    public static PrivateKey loadPrivateKey(File keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (FileInputStream inputStream = new FileInputStream(keyFile)) {
            byte[] buffer = new byte[fileBufferSize];

            int bytesRead;
            // Each chunk writes only bytesRead bytes, so a short final read copies no stale buffer
            // contents. The loop ends when read returns the value held in endOfStreamMarker.
            while ((bytesRead = inputStream.read(buffer, readOffset, buffer.length)) != endOfStreamMarker) {
                outputStream.write(buffer, writeOffset, bytesRead);
            }
        }

        return parsePrivateKey(outputStream.toByteArray());
    }

    /**
     * Counterpart of encryptChecked for decryption. The message comes from callSite5 and the
     * original exception stays attached as the cause.
     */
    public static byte[] decryptChecked(byte[] input, Key key) {
        try {
            return decryptStripPadding(input, key);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(callSite5(encryptErrIndex, encryptErrSeedA ^ encryptErrSeedB), exception);
        }
    }

    // Decodes and caches a string from the encoded table; the bootstrap looks this method up by the name "a".
    private static String a(int stringIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed. It is XORed with 45 and the same constant
        // initDecryptionTables uses, so each call site's seed yields its own DES key.
        long cipherSeed = seed ^ 45L ^ 0x28d321c3c9b5895eL;
        // The check and the store are not synchronized. Two threads may both decode the same slot,
        // and each then stores the string derived from the same inputs.
        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Lookup failures are replaced by a RuntimeException without the original cause.
                throw new RuntimeException(ErrorMessageDecoder2.decipher("", (byte) 55, 68));
            }

            // Splits the key bytes the same way as in initDecryptionTables, most significant byte
            // first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherSeed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (cipherSeed << index * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8. The
            // string is stored only after doFinal succeeds, so a failed decode leaves the slot
            // null and a later call retries.
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[stringIndex]);
            decodedStrings[stringIndex] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringIndex];
    }

    /**
     * Rejects input shorter than minCipherLength with IllegalArgumentException, whose message ends
     * with the actual length. After decrypting, keeps the bytes from copyOffset onward and drops
     * the leading prefix. If the plaintext is shorter than copyOffset, copyOfRange throws.
     */
    public static byte[] decryptStripPadding(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (input.length < minCipherLength) {
            throw new IllegalArgumentException(callSite6(sizeErrIndex, sizeErrSeedA ^ sizeErrSeedB) + input.length);
        }
        byte[] decrypted = decrypt(input, key);
        return Arrays.copyOfRange(decrypted, copyOffset, decrypted.length);
    }

    /**
     * The buffer is paddedLength bytes longer than the input. Random bytes go at randomDstOffset
     * and the input at dataDstOffset, and bytes covered by neither stay zero. The input is copied
     * second, so it wins where the two regions overlap. If dataDstOffset plus the input length
     * exceeds the buffer, arraycopy throws IndexOutOfBoundsException.
     */
    public static byte[] encryptWithRandomPadding(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] padded = new byte[input.length + paddedLength];
        byte[] randomPrefix = new byte[randomPrefixLength];
        SecureStrings.secureRandom.nextBytes(randomPrefix);
        System.arraycopy(randomPrefix, randomSrcOffset, padded, randomDstOffset, randomPrefix.length);
        System.arraycopy(input, dataSrcOffset, padded, dataDstOffset, input.length);
        return encrypt(padded, key);
    }

    /**
     * The cast to T is erased at run time, so the Throwable is thrown as it is. The declared
     * return type lets callers write throw rethrow(t) and satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The first call links a call site through bootstrapHandle and stores it in cell 0. A
     * LinkageError is stored too, so later calls rethrow the same error instead of retrying. Each
     * callSiteN has its own cell: 0 and 2 to 7, with cell 1 holding the bootstrap handle.
     */
    private static String callSite0(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type, (int, long) returning String, to match the
            // target type exactly. The String cast is part of that type, so removing it breaks the
            // call.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            // Failures from the target, such as crypto exceptions thrown by a(), pass through
            // unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in cell 1. Reflective failures are turned into the
     * matching LinkageError by failure and cached, so every later call fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RsaKeyCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The usual invokedynamic bootstrap shape, (Lookup, String, MethodType) returning Object,
     * which matches c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class,};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Matches the (int, long) parameters of a() and its String result.
     */
    private static MethodType stringCallSiteType() {
        Class<?>[] args = {int.class, long.class,};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same link-once pattern as callSite0, using cell 2.
     */
    private static String callSite1(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern using cell 3. Resolves the message for encryptChecked.
     */
    private static String callSite2(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern using cell 4. Resolves the algorithm name for parsePrivateKey.
     */
    private static String callSite3(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern using cell 5. Resolves the algorithm name for decrypt.
     */
    private static String callSite4(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern using cell 6. Resolves the message for decryptChecked.
     */
    private static String callSite5(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern using cell 7. Resolves the length error prefix for decryptStripPadding.
     */
    private static String callSite6(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Write-once record per cell, holding either a linked value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight cells: seven call sites plus the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, and the method returns whatever
         * the cell then holds, so racing threads all see one linkage. If threads A and B both link
         * cell 3 and A's CAS lands first, B's fails and both get A's entry.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type. It then checks that the result is a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through,
         * and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object linkSite(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = target.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the default; later checks replace earlier ones. A cause
         * that is already a LinkageError is returned as it is. Otherwise the new error's cause is
         * the exception's own cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, so a call site's Throwable reaches the caller without
         * wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

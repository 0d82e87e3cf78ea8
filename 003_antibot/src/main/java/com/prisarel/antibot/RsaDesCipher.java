/*
 * Encrypts and decrypts byte arrays with an asymmetric key pair read from X.509 and PKCS#8
 * encodings, and resolves its algorithm names and error texts at run time. encryptPadded places
 * random bytes and the payload at fixed offsets in a larger buffer before encryptRaw runs.
 * decryptPayload undoes this by decrypting with decryptRaw and dropping a fixed-length head, while
 * encrypt and decrypt wrap both in unchecked exceptions. Each text is fetched through a
 * stringSiteN helper that links a MutableCallSite once, keeps it in a shared AtomicReferenceArray,
 * and calls a(int, long), which decrypts a Base64 table entry with a DES key and caches it. The
 * static initializer fills those tables, so it must finish before any text is requested.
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

public class RsaDesCipher {

    /**
     * Unchecked entry point for encryptPadded: every GeneralSecurityException is rethrown as a
     * RuntimeException carrying the original as its cause, with a message resolved through
     * stringSite0.
     */
    public static byte[] encrypt(byte[] buff, Key key) {
        try {
            return encryptPadded(buff, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite0(encryptErrorIndexHigh & encryptErrorIndexMask, encryptErrorSeed), e);
        }
    }


    /**
     * Builds a buffer paddingLength bytes longer than the payload, writes a fresh random block at
     * randomDestOffset and the payload at payloadDestOffset, then encrypts the whole buffer. Both
     * arraycopy calls throw IndexOutOfBoundsException if their ranges do not fit, and an empty
     * payload still yields an encrypted buffer of paddingLength bytes.
     */
    public static byte[] encryptPadded(byte[] buff, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rsaPadBuff = new byte[buff.length + paddingLength];
        byte[] randomBuff = new byte[randomLength];
        // Fresh random bytes on every call, so encrypting the same payload twice gives different
        // ciphertexts.
        SecurityUtils.random.nextBytes(randomBuff);

        System.arraycopy(randomBuff, randomSourceOffset, rsaPadBuff, randomDestOffset, randomBuff.length);
        System.arraycopy(buff, payloadSourceOffset, rsaPadBuff, payloadDestOffset, buff.length);

        return encryptRaw(rsaPadBuff, key);
    }


    /**
     * Creates a new Cipher on each call rather than sharing one, because Cipher instances keep
     * state between init and doFinal and must not be used by two threads at once. The
     * transformation name comes from stringSite3 and the whole buffer is processed in one doFinal.
     */
    public static byte[] encryptRaw(byte[] buff, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(stringSite3(encryptTransformIndex, encryptTransformSeedA ^ encryptTransformSeedB));
        byte[] bytes;

        cipher.init(encryptMode, key);
        bytes = cipher.doFinal(buff);
        return bytes;
    }


    /**
     * Only GeneralSecurityException is wrapped here; the IllegalArgumentException raised by the
     * length check in decryptPayload is not one, so it reaches the caller unwrapped.
     */
    public static byte[] decrypt(byte[] buff, Key key) {
        try {
            return decryptPayload(buff, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite6(decryptErrorIndex, decryptErrorSeedA ^ decryptErrorSeedB), e);
        }
    }

    /**
     * Rejects input shorter than minimumLength before any cryptographic work, naming the actual
     * length in the message. After decryptRaw it keeps the bytes from payloadStartOffset to the
     * end, so it returns the original payload only when that offset equals the payloadDestOffset
     * used by encryptPadded.
     */
    public static byte[] decryptPayload(byte[] buff, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (buff.length < minimumLength) {
            throw new IllegalArgumentException(stringSite4(invalidLengthIndex, invalidLengthSeedA ^ invalidLengthSeedB) + buff.length);
        }

        byte[] rawResponse = decryptRaw(buff, key);
        // copyOfRange throws if payloadStartOffset exceeds the decrypted length; equal values give
        // an empty array.
        return Arrays.copyOfRange(rawResponse, payloadStartOffset, rawResponse.length);
    }


    /**
     * Mirrors encryptRaw with its own transformation name from stringSite2 and decryptMode, again
     * using a fresh Cipher per call.
     */
    public static byte[] decryptRaw(byte[] buff, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(stringSite2(decryptTransformIndex, decryptTransformSeed));
        cipher.init(decryptMode, key);
        return cipher.doFinal(buff);
    }


    /**
     * Parses X.509 SubjectPublicKeyInfo bytes; the KeyFactory algorithm name is resolved through
     * stringSite5 on each call.
     */
    public static PublicKey toPublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(stringSite5(publicKeyIndex, publicKeySeedA ^ publicKeySeedB)).generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * Parses PKCS#8 private key bytes, with the algorithm name resolved through stringSite1.
     */
    public static PrivateKey toPrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(stringSite1(rsaIndex, rsaAlgorithmSeed)).generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    /**
     * Reads the entire file into memory and hands the bytes to toPrivateKey. try-with-resources
     * closes the stream even when reading fails or the bytes do not parse as a key.
     */
    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufferSize];
            int read;
            // The loop runs until read returns readEndMarker, copying only the count actually read
            // each time, since read may fill less than the whole buffer.
            while ((read = fis.read(buffer, readOffset, buffer.length)) != readEndMarker) {
                baos.write(buffer, writeOffset, read);
            }

            return toPrivateKey(baos.toByteArray());
        }
    }


    /**
     * Table index for the public key algorithm name; like every index field it must be below both
     * stringCacheSize and stringTableSize or a() throws ArrayIndexOutOfBoundsException.
     */
    private static int publicKeyIndex = Integer.reverse(0);

    /**
     * XORed with publicKeySeedB to form the long key passed to a(); the same pair recurs for other
     * texts.
     */
    private static long publicKeySeedA = Long.reverse(-7270971531535797132L);

    private static long publicKeySeedB = Long.reverse(-8070450532247928832L);

    /**
     * Length of the chunk buffer in loadPrivateKey; it caps each read but not the file size.
     */
    private static int bufferSize = Integer.reverse(524288);

    private static int readOffset = Integer.reverse(0);

    private static int readEndMarker = (-1 >>> 144 | -1 << -144) & ~0;

    private static int writeOffset = Integer.reverse(0);

    /**
     * Index used by toPrivateKey to fetch its algorithm name.
     */
    private static int rsaIndex = Integer.reverse(Integer.MIN_VALUE);

    private static long rsaAlgorithmSeed = Long.reverse(799479000712131700L);

    private static int encryptErrorIndexHigh = (131072 >>> 112 | 131072 << ~112 + 1) & ~0;

    private static int encryptErrorIndexMask = -1 >>> 207 | -1 << ~207 + 1;

    private static long encryptErrorSeed = Long.reverse(799479000712131700L);

    /**
     * Extra bytes added on top of the payload length in encryptPadded; the random block and
     * payload must both fit within it plus the payload length.
     */
    private static int paddingLength = (Integer.MIN_VALUE >>> 29 | Integer.MIN_VALUE << -29) & ~0;

    /**
     * Size of the random block; arraycopy copies all of it starting at randomDestOffset.
     */
    private static int randomLength = Integer.reverse(0x20000000);

    private static int randomSourceOffset = Integer.reverse(0);

    private static int randomDestOffset = 0 >>> 140 | 0 << ~140 + 1;

    private static int payloadSourceOffset = Integer.reverse(0);

    /**
     * Where the payload starts inside the padded buffer; decryptPayload strips this many bytes
     * only if payloadStartOffset matches it.
     */
    private static int payloadDestOffset = 1073741824 >>> 28 | 1073741824 << -28;

    private static int encryptTransformIndex = Integer.reverse(-1073741824);

    private static long encryptTransformSeedA = Long.reverse(-7270971531535797132L);

    private static long encryptTransformSeedB = Long.reverse(-8070450532247928832L);

    /**
     * Passed to cipher.init as the operation mode in encryptRaw.
     */
    private static int encryptMode = (65536 >>> 208 | 65536 << -208) & ~0;

    private static int decryptErrorIndex = 65536 >>> 110 | 65536 << ~110 + 1;

    private static long decryptErrorSeedA = Long.reverse(-7270971531535797132L);

    private static long decryptErrorSeedB = Long.reverse(-8070450532247928832L);

    /**
     * Smallest ciphertext length decryptPayload accepts before calling decryptRaw.
     */
    private static int minimumLength = 32768 >>> 173 | 32768 << -173;

    private static int invalidLengthIndex = Integer.reverse(-1610612736);

    private static long invalidLengthSeedA = Long.reverse(-7270971531535797132L);

    private static long invalidLengthSeedB = Long.reverse(-8070450532247928832L);

    /**
     * Number of leading decrypted bytes dropped by decryptPayload.
     */
    private static int payloadStartOffset = Integer.reverse(536870912);

    private static int decryptTransformIndex = 49152 >>> 13 | 49152 << ~13 + 1;

    private static long decryptTransformSeed = Long.reverse(799479000712131700L);

    /**
     * Operation mode passed to cipher.init in decryptRaw.
     */
    private static int decryptMode = Integer.reverse(1073741824);

    /**
     * Length of decodedStringCache; a slot stays null until a() first decodes that index.
     */
    private static int stringCacheSize = (917504 >>> 49 | 917504 << ~49 + 1) & ~0;

    /**
     * Length of encodedStringTable, which initStringTables fills with the Base64 entries a()
     * decrypts.
     */
    private static int stringTableSize = (7168 >>> 170 | 7168 << ~170 + 1) & ~0;
    private static long stringKeySeed;
    private static String[] decodedStringCache;
    private static String[] encodedStringTable;

    static {
        // Both arrays are created before initStringTables runs, because it writes into
        // encodedStringTable directly.
        decodedStringCache = new String[stringCacheSize];
        encodedStringTable = new String[stringTableSize];
        initStringTables();
    }

    // Looked up by this exact name from the call site bootstrap, so the name must stay.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long argument is combined with two constants to form the 64-bit value whose
        // bytes become the DES key, so the same index with a different key yields a different
        // result or a decryption failure.
        long keyValue = key ^ 9L ^ 0x73a1886445c0910bL;
        String result = decodedStringCache[idx];
        // The cache check is not synchronized; concurrent first calls for one index may each
        // decrypt and store the same string, and later calls return the cached one.
        if (result == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked error here;
                // later DES errors propagate as the declared checked exceptions.
                throw new RuntimeException(ErrorMessageDecoder.decodeGamma("", (byte) 57, 67));
            }

            int i;
            byte[] keyData = new byte[8];
            // Splits keyValue into eight bytes, most significant first: shifting left by i*8 and
            // then right by 56 isolates byte i. For keyValue 0x0102030405060708 the key bytes are
            // 01, 02, 03, 04, 05, 06, 07, 08.
            keyData[0] = (byte) (keyValue >>> 56);
            for (i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            // Mode 2 is Cipher.DECRYPT_MODE; the table entry is Base64-decoded, decrypted and read
            // as UTF-8.
            cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            result = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStringTable[idx])), StandardCharsets.UTF_8);
            decodedStringCache[idx] = result;
        }

        return result;
    }

    /**
     * Sets stringKeySeed, prepares a DES cipher the same way as a(), and fills encodedStringTable
     * by pass number; any Throwable, checked or not, is rethrown unchanged through rethrow.
     */
    private static void initStringTables() {
        try {
            stringKeySeed = 3327363297992906969L;
            long keyValue = stringKeySeed ^ 0x73a1886445c0910bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            int i;
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyValue >>> 56);
            for (i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // passes bounds the loop, so only the switch arms whose numbers fall below it write
            // table entries.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStringTable[0] = ReflectionUtil.decodeGamma("", (byte) 89, 67);
                        encodedStringTable[1] = StringDecoderC.decodeGamma("", (byte) 89, 67);
                        encodedStringTable[2] = AddressFilter.decodeDelta("", (byte) 89, 68);
                        encodedStringTable[3] = ChannelStringsB.decodeDelta("", (byte) 89, 68);
                        encodedStringTable[4] = StringDecoder7.decodeZeta("", (byte) 89, 70);
                        encodedStringTable[5] = ChannelStringsC.decodeAlpha("", (byte) 89, 65);
                        encodedStringTable[6] = ChannelStringsE.decodeAlpha("", (byte) 89, 65);
                        break;
                    case 1:
                        encodedStringTable[0] = MessageSender.decodeBeta("", (byte) 89, 66);
                        encodedStringTable[1] = ChannelStringsF.decodeBeta("", (byte) 89, 66);
                        encodedStringTable[2] = KeyedTextDecoder.decodeEpsilon("", (byte) 89, 69);
                        encodedStringTable[3] = MethodDescriptorDecoder.decodeDelta("", (byte) 89, 68);
                        encodedStringTable[4] = ChannelStringsD.decodeGamma("", (byte) 89, 67);
                        encodedStringTable[5] = CipherUtil.decodeDelta("", (byte) 89, 68);
                        encodedStringTable[6] = ChannelStringsB.decodeBeta("", (byte) 89, 66);
                        break;
                    case 2:
                        encodedStringTable[0] = StringDecoderG.decodeDelta("", (byte) 89, 68);
                        break;
                    case 4:
                        encodedStringTable[0] = ChannelStringsF.decodeZeta("", (byte) 89, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow never returns; the throw keyword only satisfies the compiler's reachability
            // check.
            throw rethrow(e);
        }
    }

    public static PrivateKey placeholderNeverUsed() {
        return null;
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object createStringCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the exact type requested by the caller, which the
            // invokeExact calls in the stringSiteN helpers depend on. Any lookup or adaptation
            // failure becomes a RuntimeException naming the requested name and type.
            return new MutableCallSite(lookup.findStatic(RsaDesCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageSender.decodeZeta("", (byte) 85, 70),
                            RsaDesCipher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decodeDelta("", (byte) 85, 68) + name
                    + LinkFailureTypeText.decodeEpsilon("", (byte) 85, 69) + type.toString(), e);
        }
    }

    /**
     * Because T is erased, the cast is unchecked and the original Throwable, checked or not,
     * leaves without being wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Links its call site on first use and stores it in cell 0; each stringSiteN helper owns a
     * different cell, so they link independently. A LinkageError during linking is stored as well,
     * and every later call rethrows that same error instead of retrying.
     */
    private static String stringSite0(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types (int, long) and the cast to String to
            // match the site type exactly, otherwise WrongMethodTypeException is thrown.
            return (String) ((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1, shared by all string
     * sites. Reflective lookup failures are converted to the matching LinkageError so they are
     * cached and rethrown like other linkage failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RsaDesCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Matches the standard invokedynamic bootstrap signature (Lookup, String, MethodType)
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string site must have: (int, long) returning String; site() compares the
     * bootstrapped target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String stringSite2(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String stringSite3(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String stringSite4(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String stringSite5(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String stringSite6(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * One cell per linked item: cell 0 and cells 2 to 7 for the string sites, cell 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored in a cell; a thread that loses the race
         * discards its own result and returns the winner's, so all callers see one linkage per
         * cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored linkage failure on every call, so a cell that failed once keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks the result is a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle for the class in args[2], which checks that the result
         * can be cast to that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise maps the reflective exception to the
         * matching error type, defaulting to IncompatibleClassChangeError. The checks run in
         * sequence, so the last matching test decides the type.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none, keeping the root failure visible.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the string sites so exceptions from a() reach
         * callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

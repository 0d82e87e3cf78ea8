/*
 * Parses encoded public and private keys, encrypts and decrypts byte arrays with a random prefix,
 * and reads a private key from a file. Algorithm names and error messages are not literals: each
 * comes from a site method that links a call site once through bootstrap and then calls the string
 * decoder a. Linked call sites and link failures are cached per slot in CallSiteLinker.cells, so
 * the first call pays the linking cost. The static initializer sets every numeric field and fills
 * encodedStrings before any public method can run.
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

public class RsaCipherHelper {
    /**
     * Raw encoded strings, indexed like decodedStrings; filled by initStrings during class
     * initialization and read by a.
     */
    private static String[] encodedStrings;
    private static long rsaErrorKeyB;
    private static int keyFactoryMask;
    private static long rsaErrorKeyA;
    private static int ivSourceOffset;
    private static long lengthErrorKeyA;
    private static int dataSourceOffset;
    private static int keyFactoryIndex;
    private static int encodedStringCount;
    private static int rsaErrorIndex;
    private static long rsaAlgorithmKeyA;
    private static int lengthErrorIndex;
    private static int rsaAlgorithmIndex = Integer.reverse(0);
    private static int encryptMode;
    private static long encryptCipherKey;
    private static int dataDestOffset;
    private static long decryptErrorKeyA;
    private static int eofMarker;
    private static int zeroOffset;
    private static int decryptErrorIndex;
    private static long lengthErrorKeyB;
    private static int ivDestOffset;
    private static int fileBufferSize;
    private static long keyFactoryKey;
    private static int decryptMode;
    private static int cipherIndex;
    private static int payloadOffset;
    private static int readOffset;
    private static int minDataLength;
    private static int ivLength;
    private static int decodedStringCount;
    private static long rsaAlgorithmKeyB;
    private static long stringKey;
    /**
     * Lazily filled cache of decoded strings; a null entry means that index has not been decoded
     * yet.
     */
    private static String[] decodedStrings;
    private static int encryptCipherIndex;
    private static long cipherKey;
    private static int headerLength;

    // Bootstrap for the string call sites: links them to the string decoder "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the decoder handle to the requested call-site type, which
            // CallSiteLinker.site then compares exactly; without it the site check would throw
            // WrongMethodTypeException.
            return new MutableCallSite(lookup.findStatic(RsaCipherHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 76, 66),
                            RsaCipherHelper.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringLedger.decode("", (byte) 76, 66) + name
                    + StringRegistry.unmask("", (byte) 76, 65) + type.toString(), e);
        }
    }

    /**
     * Expects PKCS#8-encoded bytes; invalid bytes raise InvalidKeySpecException. keyFactoryMask is
     * all ones, so the AND leaves keyFactoryIndex unchanged.
     */
    public static PrivateKey parsePrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(siteKeyFactoryPrivate(keyFactoryIndex & keyFactoryMask, keyFactoryKey));
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes; the decoder key is the XOR of two fields rather
     * than a single stored value.
     */
    public static PublicKey parsePublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(siteKeyFactoryPublic(rsaAlgorithmIndex, rsaAlgorithmKeyA ^ rsaAlgorithmKeyB));
        return keyFactory.generatePublic(new X509EncodedKeySpec(data));
    }

    /**
     * A new Cipher is created per call, so no cipher state is shared between callers. encryptMode
     * is Integer.reverse(Integer.MIN_VALUE), which is 1, the value of Cipher.ENCRYPT_MODE.
     */
    public static byte[] encrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(siteCipherTransform(encryptCipherIndex, encryptCipherKey));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Turns every checked security exception from encryptWithRandomIv into an unchecked
     * RuntimeException that keeps the original as its cause.
     */
    public static byte[] encryptSafe(byte[] data, Key key) {
        try {
            return encryptWithRandomIv(data, key);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(siteRsaError(rsaErrorIndex, rsaErrorKeyA), exception);
        }
    }

    // Prefixes the data with random bytes before encrypting it
    public static byte[] encryptWithRandomIv(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // headerLength, ivLength and dataDestOffset all come from Integer.reverse(536870912), so
        // they are equal: the random bytes fill the header exactly and the data starts right after
        // it. The three other offsets rotate zero and stay 0.
        byte[] vector = new byte[data.length + headerLength];
        byte[] vectorData = new byte[ivLength];
        StringCrypto2.random.nextBytes(vectorData);
        System.arraycopy(vectorData, ivSourceOffset, vector, ivDestOffset, vectorData.length);
        System.arraycopy(data, dataSourceOffset, vector, dataDestOffset, data.length);
        // The whole buffer, header included, goes through one doFinal call, so if the cipher
        // cannot take that many bytes in one operation it throws instead of splitting the input.
        return encrypt(vector, key);
    }

    /**
     * decryptMode is 2097152 (2^21) rotated right by 84 mod 32 = 20 bits, giving 2, the value of
     * Cipher.DECRYPT_MODE. The transformation name comes from a separate call-site slot from the
     * one encrypt uses.
     */
    public static byte[] decrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(siteCipherTransform2(cipherIndex, cipherKey));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Mirror of encryptSafe: checked security failures become a RuntimeException with the cause
     * kept, while the IllegalArgumentException from the length check passes through unchanged.
     */
    public static byte[] decryptSafe(byte[] data, Key key) {
        try {
            return decryptWithIv(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(siteDecryptError(decryptErrorIndex, decryptErrorKeyA ^ rsaErrorKeyB), e);
        }
    }

    // Decrypts and strips the random prefix added by encryptWithRandomIv
    public static byte[] decryptWithIv(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // minDataLength is computed like headerLength, so input shorter than one header is
        // rejected before any cipher work; the message ends with the actual length.
        if (data.length < minDataLength)
            throw new IllegalArgumentException(
                    siteLengthError(lengthErrorIndex, lengthErrorKeyA ^ lengthErrorKeyB) + data.length);
        byte[] decrypt = decrypt(data, key);
        // payloadOffset is 2^25 rotated right by 119 mod 32 = 23 bits, giving 4, the same as
        // headerLength (2^29 reversed is 2^2). So exactly the random prefix added by
        // encryptWithRandomIv is dropped.
        return Arrays.copyOfRange(decrypt, payloadOffset, decrypt.length);
    }

    /**
     * Reads the whole file into memory and passes the raw bytes to parsePrivateKey, so the file
     * must hold PKCS#8 bytes as they are; no text decoding happens here.
     */
    public static PrivateKey readPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[fileBufferSize];

        // try-with-resources closes the stream even if a read throws.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            int length;
            // eofMarker is Integer.reverse(-1), which is -1, what read returns at end of stream.
            // Only the count actually read is written, so short reads are safe; fileBufferSize is
            // 2^19 reversed, which is 4096.
            while ((length = inputStream.read(buffer, readOffset, buffer.length)) != eofMarker)
                outputStream.write(buffer, zeroOffset, length);
        }

        byte[] keyBytes = outputStream.toByteArray();
        return parsePrivateKey(keyBytes);
    }

    // Decrypts and caches an encoded string constant; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with fixed constants before use, so callers pass a per-call
        // value rather than the DES key itself; index selects the cache slot.
        key ^= 0x96a15b2635ed8addL ^ 0x2bL;
        // Decoding happens once per index. The check and store are not synchronized, so concurrent
        // first calls may each decode the same entry, and the last store wins.
        if (decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory secretKeyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.restore("", (byte) 86, 70));
            }
            byte[] bytes = new byte[8];
            // Builds a big-endian byte array from the key: byte 0 is the top byte, and byte i is
            // (key << 8i) >>> 56. For example, key 0x0102030405060708 gives bytes 01 through 08.
            bytes[0] = (byte)(int)(key >>> 56);

            for(int i = 1; i < bytes.length; ++i) {
                bytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the result depends
            // only on the derived key and the stored text.
            instance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Stored entries are Base64 text; the decrypted bytes are read as UTF-8 and cached.
            decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Runs once, at the end of the static initializer, after both string arrays have been
     * allocated.
     */
    private static void initStrings() {
        try {
            stringKey = -5370723157942321043L;
            long keySeed = stringKey ^ 0x96a15b2635ed8addL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(int)(keySeed >>> 56);

            for(int i = 1; i < keyData.length; ++i) {
                keyData[i] = (byte)(int)(keySeed << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With tableCount 1 the loop runs once, with table 0, which writes entries 0 to 6;
            // both arrays are sized 7, so those indices fit.
            int tableCount = 1;
            for(int table = 0; table < tableCount; ++table) {
                switch(table) {
                    case 0:
                        encodedStrings[0] = StringPool.decipher("", (byte) 3, 68);
                        encodedStrings[1] = StringStore.unscramble("", (byte) 3, 67);
                        encodedStrings[2] = StringVault.reveal("", (byte) 3, 69);
                        encodedStrings[3] = StringBank.decipher("", (byte) 3, 68);
                        encodedStrings[4] = StringStore.unscramble("", (byte) 3, 67);
                        encodedStrings[5] = StringArchive.unscramble("", (byte) 3, 67);
                        encodedStrings[6] = StringCatalog.unscramble("", (byte) 3, 67);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.decipher("", (byte) 3, 68);
                        encodedStrings[1] = StringCatalog.decode("", (byte) 3, 66);
                        encodedStrings[2] = StringDepot.restore("", (byte) 3, 70);
                        encodedStrings[3] = StringReserve.unscramble("", (byte) 3, 67);
                        encodedStrings[4] = StringRegistry.reveal("", (byte) 3, 69);
                        encodedStrings[5] = StringShelf.reveal("", (byte) 3, 69);
                        encodedStrings[6] = StringSource.reveal("", (byte) 3, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringVault.decipher("", (byte) 3, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringStock.reveal("", (byte) 3, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable var5) {
            // Any failure leaves the initializer unchanged and unwrapped; the JVM then reports
            // non-Error throwables from class initialization as ExceptionInInitializerError.
            throw rethrow(var5);
        }

    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(x) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable var0) throws T {
        throw (T)var0;
    }

    static {
        // Field order matters only at the end: the arrays must be allocated before initStrings
        // writes into them, or it would fail with NullPointerException.
        rsaAlgorithmKeyA = Long.reverse(-5331619859084415315L);
        rsaAlgorithmKeyB = Long.reverse(-3170534137668829184L);
        fileBufferSize = Integer.reverse(524288);
        readOffset = Integer.reverse(0);
        eofMarker = Integer.reverse(-1);
        zeroOffset = Integer.reverse(0);
        keyFactoryIndex = Integer.reverse(Integer.MIN_VALUE);
        // -1 rotated by any amount stays -1, so this mask has every bit set.
        keyFactoryMask = (-1 >>> 4 | -1 << -4) & ~0;
        keyFactoryKey = Long.reverse(7062286315439189677L);
        rsaErrorIndex = (64 >>> 133 | 64 << ~133 + 1) & ~0;
        rsaErrorKeyA = Long.reverse(7062286315439189677L);
        headerLength = Integer.reverse(536870912);
        ivLength = Integer.reverse(536870912);
        // Rotating zero yields zero for any shift, so these offsets are all 0.
        ivSourceOffset = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        ivDestOffset = 0 >>> 232 | 0 << -232;
        dataSourceOffset = (0 >>> 220 | 0 << -220) & ~0;
        dataDestOffset = Integer.reverse(536870912);
        encryptCipherIndex = Integer.reverse(-1073741824);
        encryptCipherKey = Long.reverse(7062286315439189677L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        decryptErrorIndex = Integer.reverse(536870912);
        decryptErrorKeyA = Long.reverse(-5331619859084415315L);
        rsaErrorKeyB = Long.reverse(-3170534137668829184L);
        minDataLength = Integer.reverse(536870912);
        lengthErrorIndex = Integer.reverse(-1610612736);
        lengthErrorKeyA = Long.reverse(-5331619859084415315L);
        lengthErrorKeyB = Long.reverse(-3170534137668829184L);
        payloadOffset = (33554432 >>> 119 | 33554432 << -119) & ~0;
        cipherIndex = (192 >>> 37 | 192 << ~37 + 1) & ~0;
        cipherKey = Long.reverse(7062286315439189677L);
        decryptMode = 2097152 >>> 84 | 2097152 << -84;
        decodedStringCount = Integer.reverse(-536870912);
        encodedStringCount = (7340032 >>> 148 | 7340032 << -148) & ~0;
        // decodedStringCount is 0xE0000000 reversed, which is 7; encodedStringCount is 7×2^20
        // rotated right by 148 mod 32 = 20 bits, also 7.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
    }

    /**
     * Every site method follows one pattern with its own fixed slot: link the call site on first
     * use and cache it, or cache the LinkageError, then invoke the cached target. Slot 5 belongs
     * to the encryption transformation name.
     */
    private static String siteCipherTransform(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(5, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            // invokeExact needs the target type to be exactly (int, long)String;
            // CallSiteLinker.site has already checked this against siteType.
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            // pass rethrows the throwable unwrapped, so a failure inside the decoder surfaces with
            // its own type.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 7; builds the message used by decryptSafe.
     */
    private static String siteDecryptError(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(7, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(7, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Shared type of every string call site; it must match the decoder's type after asType in
     * bootstrap.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Slot 0; resolves the algorithm name for parsePublicKey.
     */
    private static String siteKeyFactoryPublic(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(0, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method, which every site method needs before it
     * can link its own slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);

        if (linker == null) {
            try {
                MethodHandle constant = MethodHandles.lookup().findStatic(RsaCipherHelper.class, "", bootstrapType());
                linker = CallSiteLinker.keep(1, constant, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to LinkageError so that every cached failure
                // has the same type and get can throw it directly.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }

        return (MethodHandle) linker.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Slot 3; resolves the algorithm name for parsePrivateKey.
     */
    private static String siteKeyFactoryPrivate(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(3, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 2; resolves the transformation name for decrypt.
     */
    private static String siteCipherTransform2(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(2, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 4; builds the prefix of the short-input message in decryptWithIv.
     */
    private static String siteLengthError(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(4, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 6; builds the message used by encryptSafe.
     */
    private static String siteRsaError(int nameIndex, long derivationKey) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);

        if (linker == null) {
            try {
                Object callSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linker = CallSiteLinker.keep(6, callSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(6, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite)linker.get()).getTarget();
            return (String)target.invokeExact(nameIndex, derivationKey);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Holds the result of one linking attempt, either a value or the error it raised, so later
     * calls repeat the same outcome without linking again.
     */
    private static final class CallSiteLinker {
        /**
         * Eight slots, indexed 0 to 7, one for each site method plus the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<CallSiteLinker>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A thread that loses a race drops its
            // own object and returns the winner's, so every caller of a slot sees the same call
            // site.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached link failure is thrown again on every use of the slot.
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks the bootstrap result the way invokedynamic linking does: it must be a CallSite
         * whose target type equals the requested type. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object bootstrapLookup, String name, Object type) {
            try {
                Object callSite = bootstrap.invokeWithArguments(bootstrapLookup, name, type);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)callSite).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup; the result is
         * passed through an identity handle for the given class, so it must convert to that type.
         */
        static Object constant(MethodHandle bootstrap, Object bootstrapLookup, String name, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type)
                        .invoke(bootstrap.invokeWithArguments(bootstrapLookup, name, type));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to the matching linkage errors. An existing LinkageError
         * cause is returned as is; otherwise the default is IncompatibleClassChangeError, and the
         * new error's cause is the underlying cause, or the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the site methods to pass decoder
         * failures through unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Loads public keys from X.509 bytes and private keys from PKCS#8 bytes or files, and encrypts or
 * decrypts byte arrays with a Cipher. The key algorithm names, the cipher transformations and the
 * error messages are not literals: each is produced at run time by a linkSite method from an int
 * and a long. Each linkSite method links a MutableCallSite once through the bootstrap handle,
 * caches it in a slot of Linkage.cells, and invokes its target. That target decrypts an entry of
 * encryptedStrings, which initStrings fills in the static initializer, and caches the result in
 * decryptedStrings. The encrypt path prepends random bytes before encrypting, and the decrypt path
 * strips them after decrypting.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyCipherUtil {

    /**
     * Base64 ciphertext for each string index, written once by initStrings and read by a when an
     * index is first requested.
     */
    private static String[] encryptedStrings;
    private static long stringKeySeed;
    private static int padLength;
    private static int payloadOffset;
    private static int trimOffset;
    private static int payloadSourceOffset;
    private static int minCipherLength;
    private static long messageKey;
    private static int keyFileBufferSize;
    private static long rsaAlgorithmKey;
    /**
     * Per-index cache of decrypted strings; a slot stays null until a decrypts that index, and
     * later calls return the cached value.
     */
    private static String[] decryptedStrings;
    private static int encryptCipherMode;
    private static int encryptErrorCode;
    private static int decryptErrorCode;
    private static long privateKeyAlgorithmKey;
    private static int payloadErrorCode;
    private static int encryptedStringCount;
    private static int endOfStreamMarker;
    private static long encryptErrorKey;
    private static int readOffset;
    private static long payloadErrorKey;
    private static int decryptCipherMode;
    private static int randomLength;
    private static int cipherTransformCode;
    private static long cipherTransformKey;
    private static int privateKeyAlgorithmCode;
    private static int randomDestOffset;
    private static long encryptErrorKeyB;
    private static int randomSourceOffset;
    private static int transformCode;
    private static int decryptErrorKey;
    private static long rsaKeyMask;
    private static int readStartOffset;
    private static long payloadErrorKeyA;
    private static long transformKeyA;
    private static long decryptTransformKey;
    private static int decryptedStringCount;
    /**
     * Every shift of 0 yields 0, so this is 0; it is passed as the index argument of linkSite0.
     */
    private static int zeroOffset = (0 >>> 90 | 0 << -90) & ~0;

    static {
        // The long fields set in this block are passed to the linkSite methods, usually as two
        // values XORed together, so only their combination reaches the string lookup.
        rsaAlgorithmKey = Long.reverse(-6914377895096943645L);
        rsaKeyMask = Long.reverse(-6341068275337658368L);
        keyFileBufferSize = Integer.reverse(524288);
        readStartOffset = Integer.reverse(0);
        // Rotating -1 by any distance still gives -1, which is the end-of-stream value returned by
        // InputStream.read.
        endOfStreamMarker = -1 >>> 179 | -1 << -179;
        readOffset = (0 >>> 44 | 0 << ~44 + 1) & ~0;
        privateKeyAlgorithmCode = 4 >>> 66 | 4 << -66;
        privateKeyAlgorithmKey = Long.reverse(579611884847561699L);
        encryptErrorCode = Integer.reverse(1073741824);
        encryptErrorKey = Long.reverse(-6914377895096943645L);
        encryptErrorKeyB = Long.reverse(-6341068275337658368L);
        // Reversing 2^29 gives 4, and 32768 rotated right by 13 (109 mod 32) also gives 4, so the
        // random prefix exactly fills the extra space added to the buffer.
        padLength = Integer.reverse(536870912);
        randomLength = (32768 >>> 109 | 32768 << ~109 + 1) & ~0;
        randomSourceOffset = 0 >>> 137 | 0 << -137;
        randomDestOffset = (0 >>> 91 | 0 << ~91 + 1) & ~0;
        payloadSourceOffset = Integer.reverse(0);
        // Reversing 2^29 gives 4, so the payload is copied in right after the 4-byte random
        // prefix.
        payloadOffset = Integer.reverse(536870912);
        cipherTransformCode = Integer.reverse(-1073741824);
        cipherTransformKey = Long.reverse(579611884847561699L);
        // 2^24 rotated right by 24 (56 mod 32) is 1, the value of Cipher.ENCRYPT_MODE used by
        // encryptRaw.
        encryptCipherMode = (16777216 >>> 56 | 16777216 << ~56 + 1) & ~0;
        decryptErrorKey = (262144 >>> 16 | 262144 << -16) & ~0;
        // Rotating -1 gives -1, so the AND in decryptSafely leaves decryptErrorKey unchanged.
        decryptErrorCode = -1 >>> 47 | -1 << ~47 + 1;
        messageKey = Long.reverse(579611884847561699L);
        // 2^14 rotated right by 12 (172 mod 32) is 4, so decryptPayload rejects input shorter than
        // 4 bytes.
        minCipherLength = 16384 >>> 172 | 16384 << -172;
        payloadErrorCode = Integer.reverse(-1610612736);
        payloadErrorKeyA = Long.reverse(-6914377895096943645L);
        payloadErrorKey = Long.reverse(-6341068275337658368L);
        // 2^20 rotated right by 18 (146 mod 32) is 4, so decryptPayload drops the same 4-byte
        // prefix that encryptWithPadding adds.
        trimOffset = (1048576 >>> 146 | 1048576 << -146) & ~0;
        transformCode = 768 >>> 135 | 768 << -135;
        transformKeyA = Long.reverse(-6914377895096943645L);
        decryptTransformKey = Long.reverse(-6341068275337658368L);
        // Reversing 2^30 gives 2, the value of Cipher.DECRYPT_MODE used by decryptRaw.
        decryptCipherMode = Integer.reverse(1073741824);
        // 14680064 rotated right by 21 and the reverse of -536870912 both give 7, so both string
        // arrays have 7 slots.
        decryptedStringCount = (14680064 >>> 149 | 14680064 << ~149 + 1) & ~0;
        encryptedStringCount = Integer.reverse(-536870912);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    /**
     * Parses X.509-encoded public key bytes with a KeyFactory whose algorithm name comes from
     * linkSite0.
     */
    public static PublicKey loadPublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkSite0(zeroOffset, rsaAlgorithmKey ^ rsaKeyMask)).generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * Reads the whole file into memory and hands the bytes to parsePrivateKey.
     */
    public static PrivateKey loadPrivateKey(File privateKeyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream fis = new FileInputStream(privateKeyFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[keyFileBufferSize];
        int read;
        // Reads chunks of up to buffer.length bytes until read returns the end-of-stream marker,
        // and copies exactly read bytes each time, so a short read is never padded with stale
        // buffer bytes.
        while ((read = fis.read(buffer, readStartOffset, buffer.length)) != endOfStreamMarker) {
            baos.write(buffer, readOffset, read);
        }
        return parsePrivateKey(baos.toByteArray());
    }

    /**
     * Parses PKCS#8-encoded private key bytes with a KeyFactory whose algorithm name comes from
     * linkSite5.
     */
    public static PrivateKey parsePrivateKey(byte[] privateKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkSite5(privateKeyAlgorithmCode, privateKeyAlgorithmKey)).generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
    }

    /**
     * Builds the plaintext as random prefix followed by data and then encrypts it with encryptRaw.
     * For example, 10 bytes of data become a 14-byte block in which bytes 0 to 3 are random and
     * bytes 4 to 13 are the data.
     */
    public static byte[] encryptWithPadding(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] temp = new byte[data.length + padLength];
        byte[] randomBytes = new byte[randomLength];
        CipherUtil.random.nextBytes(randomBytes);
        System.arraycopy(randomBytes, randomSourceOffset, temp, randomDestOffset, randomBytes.length);
        System.arraycopy(data, payloadSourceOffset, temp, payloadOffset, data.length);
        return encryptRaw(temp, key);
    }

    /**
     * Inverse of encryptWithPadding: it decrypts with decryptRaw and returns everything after the
     * 4-byte prefix. If the decrypted output is shorter than trimOffset, Arrays.copyOfRange throws
     * IllegalArgumentException.
     */
    public static byte[] decryptPayload(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The error message is a looked-up string followed by the actual input length.
        if (data.length < minCipherLength)
            throw new IllegalArgumentException(linkSite4(payloadErrorCode, payloadErrorKeyA ^ payloadErrorKey) + data.length);
        byte[] dec = decryptRaw(data, key);
        return Arrays.copyOfRange(dec, trimOffset, dec.length);
    }

    /**
     * Wraps decryptPayload so that callers need not handle checked exceptions. Only
     * GeneralSecurityException is wrapped; the IllegalArgumentException for short input passes
     * through unchanged.
     */
    public static byte[] decryptSafely(byte[] data, Key key) {
        try {
            return decryptPayload(data, key);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(linkSite1(decryptErrorKey & decryptErrorCode, messageKey), ex);
        }
    }

    /**
     * Wraps encryptWithPadding and turns any GeneralSecurityException into a RuntimeException that
     * keeps the original as its cause.
     */
    public static byte[] encryptSafely(byte[] data, Key key) {
        try {
            return encryptWithPadding(data, key);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(linkSite2(encryptErrorCode, encryptErrorKey ^ encryptErrorKeyB), ex);
        }
    }

    /**
     * Creates a new Cipher on every call, so calls share no cipher state; the transformation name
     * comes from linkSite6.
     */
    public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(linkSite6(cipherTransformCode, cipherTransformKey));
        cipher.init(encryptCipherMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Creates a new Cipher on every call with the transformation name from linkSite3, in decrypt
     * mode.
     */
    public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(linkSite3(transformCode, transformKeyA ^ decryptTransformKey));
        cipher.init(decryptCipherMode, key);
        return cipher.doFinal(data);
    }

    // Found by name through createCallSite; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to form the DES seed; initStrings applies
        // the same final XOR to its own seed.
        long seed = key ^ 0x15L ^ 0xf795e518511b2de1L;
        // Only the first request for an index decrypts; an index outside the 7 slots throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherMessages.decryptString("", (byte) 50, 67));
            }
            // Splits the seed into 8 big-endian bytes. For example, seed 0x0102030405060708 gives
            // bytes 01 through 08, with the top byte first.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                bytes[i] = (byte) ((seed << (i * 8)) >>> 56);
            // The IV is all zero bytes, so the result depends only on the seed and the stored
            // ciphertext.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the result as UTF-8 and caches
            // it.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings while the class is being initialized. It also builds a cipher from
     * stringKeySeed in the same way a does.
     */
    private static void initStrings() {
        try {
            stringKeySeed = -4044382084598542331L;
            long key = stringKeySeed ^ 0xf795e518511b2de1L;
            // With usedIndexes at 1 the loop runs only for i equal to 0, so case 0 alone assigns
            // slots 0 through 6.
            int usedIndexes = 1;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                bytes[i] = (byte) ((key << (i * 8)) >>> 56);
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < usedIndexes; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder04.decryptString("", (byte) 26, 68);
                        encryptedStrings[1] = DescriptorDecoder2.decryptString("", (byte) 26, 66);
                        encryptedStrings[2] = ByteStringDecoder.decryptString("", (byte) 26, 65);
                        encryptedStrings[3] = StringDecoderQ.decryptString("", (byte) 26, 66);
                        encryptedStrings[4] = StringDecoder06.decodeString("", (byte) 26, 70);
                        encryptedStrings[5] = StringDecoder06.decryptString("", (byte) 26, 68);
                        encryptedStrings[6] = HintStringDecoder.decryptString("", (byte) 26, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CaptchaLogStringDecoder.decryptString("", (byte) 26, 68);
                        encryptedStrings[1] = ErrorMessages.decryptString("", (byte) 26, 68);
                        encryptedStrings[2] = ErrorStringDecoder.decryptString("", (byte) 26, 67);
                        encryptedStrings[3] = MessageDecoder.decryptString("", (byte) 26, 66);
                        encryptedStrings[4] = LookupMessages.decryptString("", (byte) 26, 66);
                        encryptedStrings[5] = ErrorStringDecoder.decodeString("", (byte) 26, 69);
                        encryptedStrings[6] = ErrorFactory.decryptString("", (byte) 26, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decryptString("", (byte) 26, 68);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = LookupMessages.decodeString("", (byte) 26, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, escape from the static initializer
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap method: it looks up a static method of this class by a name built from one byte
     * and a descriptor string, adapts it to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(KeyCipherUtil.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapErrorSuffix.decryptString("", (byte) 85, 69), KeyCipherUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and method type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(ConfigStringDecoder.decryptString("", (byte) 85, 68) + name + StringDecoderE.decryptString("", (byte) 85, 66) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable is rethrown
     * without being declared. The method never returns; its return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazily links call site 0. The first caller builds it through the bootstrap handle and stores
     * it in cells slot 0; every later call reuses the stored site.
     */
    private static String linkSite0(int site, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null
                );
            } catch (java.lang.LinkageError err) {
                // A linkage failure is stored in place of the site, so later calls rethrow the
                // same error instead of trying to link again.
                linkage = Linkage.keep(0, null, err);
            }
        try {
            // invokeExact needs the exact (int, long) to String type; stringSiteType and the
            // String cast supply it, and any thrown error is passed on unwrapped.
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(site, key);
        } catch (java.lang.Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Finds the bootstrap method once and caches its handle in cells slot 1, which linkSite0
     * through linkSite6 all use.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage = Linkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(KeyCipherUtil.class, "", bootstrapType()),
                        null
                );
            } catch (java.lang.ReflectiveOperationException err) {
                // A reflective lookup failure is turned into the matching LinkageError, so every
                // later call fails with that same error.
                linkage = Linkage.keep(1, null, Linkage.failure(err));
            } catch (java.lang.LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Type of the bootstrap method: (Lookup, String, MethodType) returning Object, the same shape
     * as createCallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Call-site type (int, long) returning String, shared by all seven linkSite methods and
     * checked by Linkage.site.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * linkSite1 to linkSite6 follow the same pattern as linkSite0, using cells slots 2 to 7
     * respectively.
     */
    private static String linkSite1(int site, long key) { Linkage l = Linkage.cells.get(2); if (l == null) try { l = Linkage.keep(2, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(2, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }
    private static String linkSite2(int site, long key) { Linkage l = Linkage.cells.get(3); if (l == null) try { l = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(3, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }
    private static String linkSite3(int site, long key) { Linkage l = Linkage.cells.get(4); if (l == null) try { l = Linkage.keep(4, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(4, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }
    private static String linkSite4(int site, long key) { Linkage l = Linkage.cells.get(5); if (l == null) try { l = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(5, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }
    private static String linkSite5(int site, long key) { Linkage l = Linkage.cells.get(6); if (l == null) try { l = Linkage.keep(6, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(6, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }
    private static String linkSite6(int site, long key) { Linkage l = Linkage.cells.get(7); if (l == null) try { l = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null); } catch (java.lang.LinkageError err) { l = Linkage.keep(7, null, err); } try { return (java.lang.String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(site, key); } catch (java.lang.Throwable err) { throw Linkage.pass(err); } }

    /**
     * Holds either a linked value or the LinkageError that linking produced, and the shared array
     * of such holders.
     */
    private static final class Linkage {
        /**
         * Eight slots: slot 0 and slots 2 to 7 hold call sites, and slot 1 holds the bootstrap
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value; final java.lang.LinkageError error;
        Linkage(Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first thread store a holder; a thread that loses the race
         * gets the stored holder back, so every caller sees one result per slot.
         */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        /**
         * Rethrows a stored linkage error on every call; otherwise it returns the linked value.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Runs the bootstrap method and requires its result to be a CallSite whose target type
         * equals the requested type in args[2]. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException(); if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return site; } catch (java.lang.Error err) { throw err; } catch (java.lang.Throwable err) { throw new java.lang.BootstrapMethodError(err); } }
        /**
         * Requires the bootstrap method to take a Lookup first and at least two parameters, then
         * passes its result through an identity handle for the class in args[2], which converts
         * the result to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (java.lang.Error err) { throw err; } catch (java.lang.Throwable err) { throw new java.lang.BootstrapMethodError(err); } }
        /**
         * Uses a LinkageError cause directly if there is one; otherwise it maps access, method and
         * field lookup failures to the matching LinkageError subclasses, and all other failures to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException err) { if (err.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) err.getCause(); java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(err.getMessage()); if (err instanceof java.lang.IllegalAccessException) le = new java.lang.IllegalAccessError(err.getMessage()); if (err instanceof java.lang.NoSuchMethodException) le = new java.lang.NoSuchMethodError(err.getMessage()); if (err instanceof java.lang.NoSuchFieldException) le = new java.lang.NoSuchFieldError(err.getMessage()); le.initCause(err.getCause() == null ? err : err.getCause()); return le; }
        /**
         * Rethrows any throwable unchecked, in the same way as the outer rethrow, so invokeExact
         * failures reach the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T { throw (T) err; }
    }
}

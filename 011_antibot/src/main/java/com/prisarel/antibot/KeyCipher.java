/*
 * Encrypts and decrypts byte arrays with a key that callers pass in or with a public key loaded
 * once from a bundled resource, and builds public and private keys from encoded bytes. Encryption
 * writes random bytes and the caller's data into a larger buffer before ciphering; decryption
 * ciphers, then drops a fixed-length prefix. Base64 and default-key wrappers sit on top, and
 * checked security errors become RuntimeException. Algorithm names and error messages come from
 * the decryptLinked methods, which link a CallSite through a cached bootstrap handle and call it
 * with an (int, long) pair. The static initializer must set every numeric field and fill the
 * string tables before any of this runs.
 */
package com.prisarel.antibot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyCipher {

    /**
     * Final and assigned only at the end of the static block, after initStrings has run.
     */
    private static final java.security.SecureRandom random;
    /**
     * Lazily filled cache of decoded text, one slot per index that a(int, long) handles.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts read by a(int, long); initStrings fills them.
     */
    private static String[] encryptedStrings;
    /**
     * Cached key shared by all default-key wrappers. Only getPublicKey assigns it.
     */
    private static java.security.PublicKey publicKey;

    /**
     * Mode values passed to Cipher.init; both are set in the static block.
     */
    private static int decryptMode;
    private static int encryptMode;

    /**
     * Inverse step of encryptWithRandomIv. It deciphers the whole block with decryptBlock, then
     * keeps only the bytes after the first headerLength.
     */
    public static byte[] decryptTrimmed(byte[] data, java.security.Key key) throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        byte[] payload = decryptBlock(data, key);
        // If the deciphered payload is shorter than headerLength, copyOfRange throws
        // IllegalArgumentException because from exceeds to.
        return java.util.Arrays.copyOfRange(payload, headerLength, payload.length);
    }

    /**
     * Expects PKCS#8-encoded key bytes. The KeyFactory algorithm name comes from decryptLinked0,
     * with the two seeds combined by XOR.
     */
    public static java.security.PrivateKey privateKeyFromBytes(byte[] data) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        return java.security.KeyFactory.getInstance(decryptLinked0(privateKeyAlgIndex, privateKeyAlgSeedA^ privateKeyAlgSeedB)).generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(data));
    }

    /**
     * Same as encryptWithRandomIv but unchecked: any GeneralSecurityException is rethrown inside a
     * RuntimeException whose message comes from decryptLinked1.
     */
    public static byte[] encryptSafely(byte[] data, java.security.Key key) {
        try {
            return encryptWithRandomIv(data, key);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(decryptLinked1(messageIndex, messageSeedA ^ messageSeedB), exception);
        }
    }
    
    // Fills the encrypted string table; only the first pass of the loop runs.
    private static void initStrings() {
        try {
            stringKeySeed = 7386455015701162174L;
            // The DES key material is the stored seed XORed with a fixed mask.
            long seed = stringKeySeed ^ 0x88293F3220A66366L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory securityFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit seed into 8 bytes, most significant first. For example, seed
            // 0x0102030405060708 gives bytes 01, 02, up to 08: byte i comes from shifting left by
            // 8*i and keeping the top byte.
            byte[] keyEncoded = new byte[0x08];
            keyEncoded[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i)
                keyEncoded[i] = (byte) (seed << (i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, securityFactory.generateSecret(new DESKeySpec(keyEncoded)), new IvParameterSpec(new byte[0x08]));
            int count = 1;
            for (int pass = 0; pass < count; pass++) {
                switch (pass) {
                    case 0: {
                        encryptedStrings[0] = InitialStringDecoder.restoreText("", (byte) 22, 66);
                        encryptedStrings[1] = MessageTextQ.resolveText("", (byte) 22, 68);
                        encryptedStrings[2] = MessageTextQ.unpackText("", (byte) 22, 67);
                        encryptedStrings[3] = MessageTextX.decodeText("", (byte) 22, 65);
                        encryptedStrings[4] = MessageTextD.restoreText("", (byte) 22, 66);
                        encryptedStrings[5] = LiteralDecoderTwo.resolveText("", (byte) 22, 68);
                        encryptedStrings[6] = StringDecoderD2.resolveText("", (byte) 22, 68);
                        encryptedStrings[7] = LiteralDecoderFive.expandText("", (byte) 22, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageTextG.readText("", (byte) 22, 70);
                        encryptedStrings[1] = MessageTextT.unpackText("", (byte) 22, 67);
                        encryptedStrings[2] = LiteralDecoderSeven.decodeText("", (byte) 22, 65);
                        encryptedStrings[3] = ErrorMessageDecoder.decodeText("", (byte) 22, 65);
                        encryptedStrings[4] = MessageTextD.readText("", (byte) 22, 70);
                        encryptedStrings[5] = LiteralDecoderTwo.readText("", (byte) 22, 70);
                        encryptedStrings[6] = MessageTextV.expandText("", (byte) 22, 69);
                        encryptedStrings[7] = StringDecoderL.readText("", (byte) 22, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = SpareStringDecoder.readText("", (byte) 22, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ReserveStringDecoder.decodeText("", (byte) 22, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked exceptions included. Because this runs from
            // the static initializer, the JVM surfaces it as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unchecked wrapper around decryptTrimmed; the failure message comes from decryptLinked2.
     */
    public static byte[] decryptSafely(byte[] data, java.security.Key key) {
        try {
            return decryptTrimmed(data, key);
        } catch (GeneralSecurityException exception) {
            throw new RuntimeException(decryptLinked2(errorIndex, errorSeedA2 ^ errorSeedB2), exception);
        }
    }

    /**
     * Reads the publicKey field directly, without calling getPublicKey, so getPublicKey must have
     * run first for the key to be set.
     */
    public static byte[] encrypt(byte[] data) {
        return encryptSafely(data, publicKey);
    }

    /**
     * Output is the standard Base64 alphabet with padding, so decryptBase64 can reverse it.
     */
    public static String encryptToBase64(byte[] data, java.security.Key key) {
        return Base64.getEncoder().encodeToString(encryptSafely(data, key));
    }

    // Looked up by the name "a" in resolveTarget.
    private static String a(int index, long seed) throws javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, java.security.spec.InvalidKeySpecException, java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
        // The seed argument is mixed with a small constant and the same mask that initStrings
        // uses, so each caller's seed produces its own DES key.
        long key = seed ^ 0x4CL ^ 0x88293F3220A66366L;
        // Each index is deciphered once. Later calls return the cached string without touching the
        // cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorDecoder2.unpackText("", (byte) 19, 67));
            }
            // Same big-endian split of the 64-bit key into 8 DES key bytes as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            cipher.init(2, secretFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, deciphers it with a zero IV, and reads the
            // plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Decodes Base64 and decrypts with the cached publicKey field, which getPublicKey must have
     * loaded.
     */
    public static byte[] decryptBase64Default(String base64) {
        return decryptBase64(base64, publicKey);
    }

    /**
     * Base64 decoding throws IllegalArgumentException on malformed input before any cipher work
     * happens.
     */
    public static byte[] decryptBase64(String base64, java.security.Key key) {
        return decryptSafely(Base64.getDecoder().decode(base64), key);
    }

    /**
     * Has the (Lookup, String, MethodType) -> Object shape that bootstrapType describes. It binds
     * the static string-decoding method and returns it as a call site.
     */
    private static Object resolveTarget(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor string is resolved against this class's loader, so any types it names
            // must be visible there.
            MethodHandle target = lookup.findStatic(KeyCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderL.resolveText("", (byte) 116, 68), KeyCipher.class.getClassLoader()));
            // asType adapts the handle to the exact type the caller asked for. A MutableCallSite
            // lets the target be swapped later.
            return new java.lang.invoke.MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type to help diagnose a bad
            // link.
            throw new RuntimeException(StringDecoderJ.unpackText("", (byte) 116, 67) + name + MessageDecoder.decodeText("", (byte) 116, 65) + type.toString(), e);
        }
    }

    /**
     * A fresh Cipher is made on every call, so no cipher state is shared between threads. The
     * transformation name is masked and then decoded through decryptLinked3.
     */
    public static byte[] encryptBlock(byte[] data, java.security.Key key) throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, javax.crypto.BadPaddingException {
        Cipher cipher = Cipher.getInstance(decryptLinked3(transformIndex & transformMask, transformSeed));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Mirrors encryptBlock, using decryptMode and a transformation name from decryptLinked4.
     */
    public static byte[] decryptBlock(byte[] data, java.security.Key key) throws java.security.InvalidKeyException, javax.crypto.NoSuchPaddingException, java.security.NoSuchAlgorithmException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        Cipher cipher = Cipher.getInstance(decryptLinked4(decryptTransformIndex, decryptTransformSeedA ^ decryptTransformSeedB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Default-key variant; the same precondition on getPublicKey applies.
     */
    public static String encryptToBase64Default(byte[] data) {
        return encryptToBase64(data, publicKey);
    }

    public static byte[] decryptDefault(byte[] data) {
        return decryptSafely(data, publicKey);
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes; the algorithm name comes from decryptLinked5.
     */
    public static java.security.PublicKey publicKeyFromBytes(byte[] data) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        return java.security.KeyFactory.getInstance(decryptLinked5(publicKeyAlgIndex & publicKeyAlgMask, publicKeyAlgSeed)).generatePublic(new X509EncodedKeySpec(data));
    }

    /**
     * Lazy loader. On first call it reads the key resource fully, parses it, and caches it. There
     * is no locking, so concurrent first calls may each load it.
     */
    public static java.security.PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                // The resource path is decoded through decryptLinked6 from a masked index and a
                // seed.
                InputStream stream = ResourceLoader.getResourceStream(decryptLinked6(resourcePathIndex & resourcePathMask, resourceSeed));
                try {
                    publicKey = publicKeyFromBytes(ResourceLoader.readAllBytes(stream));
                } catch (Throwable failure) {
                    // Collections.singletonList accepts only index 0, so with the index field at 0
                    // this is a plain non-null test before closing.
                    if (Collections.singletonList(stream).get(streamIndex) != null) {
                        stream.close();
                    }
                    // The original throwable propagates after the stream is closed.
                    throw failure;
                }
                // Closes the stream on the success path as well, so it is released whichever way
                // parsing ends.
                if (Collections.singletonList(stream).get(resourceStreamIndex) != null) {
                    stream.close();
                }
            } catch (GeneralSecurityException | IOException exception) {
                // I/O and key-parsing failures become a RuntimeException with a message from
                // decryptLinked7.
                throw new RuntimeException(decryptLinked7(errorMessageIndex, errorSeedA ^ errorSeedB), exception);
            }
        }
        return publicKey;
    }

    /**
     * Builds a buffer paddingLength bytes longer than data, writes ivLength fresh random bytes and
     * then the data at their configured offsets, and encrypts the whole buffer. Any bytes not
     * written stay zero.
     */
    public static byte[] encryptWithRandomIv(byte[] data, java.security.Key key) throws java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException {
        byte[] payload = new byte[data.length + paddingLength];
        byte[] iv = new byte[ivLength];
        // SecureRandom gives each call new prefix bytes, so equal inputs yield different
        // ciphertexts.
        random.nextBytes(iv);
        // System.arraycopy throws IndexOutOfBoundsException if an offset plus length runs past the
        // payload.
        System.arraycopy(iv, ivSourceOffset, payload, ivDestOffset, iv.length);
        System.arraycopy(data, sourceOffset, payload, bodyDestOffset, data.length);
        return encryptBlock(payload, key);
    }

    /**
     * Sizes of the two string tables, used to allocate them in the static block.
     */
    private static int decryptedStringCount;
    private static int encryptedStringCount;
    /**
     * This field initializer runs before the static block, because static initialization follows
     * textual order.
     */
    private static int resourcePathIndex = (0 >>> 143 | 0 << ~143 + 1) & ~0;
    private static int resourcePathMask;
    private static long resourceSeed;
    private static long stringKeySeed;
    /**
     * Prefix length that decryptTrimmed strips. A round trip returns the original data only if
     * this agrees with where encryptWithRandomIv placed the body.
     */
    private static int headerLength;
    private static int ivLength;
    private static int paddingLength;
    private static int ivSourceOffset;
    private static int sourceOffset;
    private static int ivDestOffset;
    private static int bodyDestOffset;
    /**
     * Each index-and-seed group feeds one decryptLinked call. Where two seeds exist, they are
     * XORed at the call site.
     */
    private static int errorMessageIndex;
    private static long errorSeedA;
    private static long errorSeedB;
    private static int errorIndex;
    private static long errorSeedA2;
    private static long errorSeedB2;
    private static int transformIndex;
    private static int transformMask;
    private static long transformSeed;
    private static int decryptTransformIndex;
    private static long decryptTransformSeedA;
    private static long decryptTransformSeedB;
    private static int publicKeyAlgIndex;
    private static int publicKeyAlgMask;
    private static long publicKeyAlgSeed;
    private static int privateKeyAlgIndex;
    private static long privateKeyAlgSeedA;
    private static long privateKeyAlgSeedB;
    private static int messageIndex;
    private static long messageSeedA;
    private static long messageSeedB;

    /**
     * Index fields read through singletonList in getPublicKey.
     */
    private static int resourceStreamIndex;
    private static int streamIndex;

    static {
        // The expressions below use Integer.reverse, Long.reverse and shift pairs of the form x
        // >>> n | x << -n, which rotate right by n mod the type width. All of these fields must be
        // set before initStrings runs.
        resourcePathMask = Integer.reverse(-1);
        resourceSeed = Long.reverse(5698357574339887462L);
        resourceStreamIndex = Integer.reverse(0);
        streamIndex = (0 >>> 110 | 0 << -110) & ~0;
        errorMessageIndex = (2097152 >>> 181 | 2097152 << ~181 + 1) & ~0;
        errorSeedA = Long.reverse(9013006900084572518L);
        errorSeedB = Long.reverse(3602879701896396800L);
        publicKeyAlgIndex = Integer.reverse(1073741824);
        publicKeyAlgMask = Integer.reverse(-1);
        publicKeyAlgSeed = Long.reverse(5698357574339887462L);
        privateKeyAlgIndex = 3072 >>> 170 | 3072 << -170;
        privateKeyAlgSeedA = Long.reverse(9013006900084572518L);
        privateKeyAlgSeedB = Long.reverse(3602879701896396800L);
        messageIndex = Integer.reverse(536870912);
        messageSeedA = Long.reverse(9013006900084572518L);
        messageSeedB = Long.reverse(3602879701896396800L);
        paddingLength = (16384 >>> 140 | 16384 << ~140 + 1) & ~0;
        ivLength = Integer.reverse(536870912);
        ivSourceOffset = 0 >>> 26 | 0 << -26;
        ivDestOffset = Integer.reverse(0);
        sourceOffset = Integer.reverse(0);
        bodyDestOffset = 134217728 >>> 121 | 134217728 << ~121 + 1;
        transformIndex = Integer.reverse(-1610612736);
        transformMask = (-1 >>> 25 | -1 << ~25 + 1) & ~0;
        transformSeed = Long.reverse(5698357574339887462L);
        encryptMode = (16 >>> 68 | 16 << -68) & ~0;
        errorIndex = (6144 >>> 170 | 6144 << ~170 + 1) & ~0;
        errorSeedA2 = Long.reverse(9013006900084572518L);
        errorSeedB2 = Long.reverse(3602879701896396800L);
        headerLength = 256 >>> 102 | 256 << -102;
        decryptTransformIndex = Integer.reverse(-536870912);
        decryptTransformSeedA = Long.reverse(9013006900084572518L);
        decryptTransformSeedB = Long.reverse(3602879701896396800L);
        decryptMode = Integer.reverse(1073741824);
        // The table sizes must be set before the arrays are allocated, and the arrays must exist
        // before initStrings writes into them.
        decryptedStringCount = 8 >>> 32 | 8 << -32;
        encryptedStringCount = 128 >>> 132 | 128 << -132;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();

        // Created after string setup, so nothing in initStrings may use random.
        random = new java.security.SecureRandom();

    }

    /**
     * Unchecked cast to a type variable that erasure removes, so any Throwable escapes without a
     * throws clause. The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Links once and caches in cell 0. Later calls reuse the stored CallSite, or rethrow the
     * stored LinkageError.
     */
    private static String decryptLinked0(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The arguments follow the bootstrap order (lookup, name, type). site checks that
                // the result's target type equals decryptType.
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(0, target, null);
            } catch (LinkageError error) {
                // A link failure is cached like a success, so each later call throws the same
                // error without retrying.
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type, which the check in site has
            // already confirmed.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            // Passes any Throwable from the target through unchanged, checked or not.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches the handle, or the failure, in cell 1, which
     * all decryptLinked methods share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                Object target = MethodHandles.lookup().findStatic(KeyCipher.class, "", bootstrapType());
                linker = CallSiteLinker.keep(1, target, null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get() can throw them unchecked.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Standard bootstrap shape: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(java.lang.Object.class, classes);
    }

    /**
     * Type every decrypted-string call site must have: (int, long) -> String.
     */
    private static MethodType decryptType() {
        Class<?>[] classes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same linking pattern as decryptLinked0, cached in cell 2.
     */
    private static String decryptLinked1(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(2, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 3.
     */
    private static String decryptLinked2(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(3, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 4.
     */
    private static String decryptLinked3(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(4, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 5.
     */
    private static String decryptLinked4(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(5, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 6.
     */
    private static String decryptLinked5(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(6, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 7.
     */
    private static String decryptLinked6(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(7, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cell 8, the last of the nine cells.
     */
    private static String decryptLinked7(int callSite, long extra) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                Object target = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linker = CallSiteLinker.keep(8, target, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(callSite, extra);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, one per slot in a
     * shared atomic array.
     */
    private static final class CallSiteLinker {
        /**
         * Nine slots: 0 and 2 to 8 for the decryptLinked methods, 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. A thread that loses the race gets the
         * winner's entry, so every caller sees one result per slot.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Returns the value, or rethrows the cached error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                Object attached = bootstrap.invokeWithArguments(arguments);
                if (!(attached instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) attached).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return attached;
            } catch (java.lang.Error error) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, as invokedynamic linking does.
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. It then casts
         * the bootstrap's result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it picks the LinkageError subtype
         * matching the reflective exception, defaulting to IncompatibleClassChangeError.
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
            // Keeps the deepest known cause for diagnosis.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same erasure trick as sneakyThrow, used to rethrow whatever an invoked handle raised.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

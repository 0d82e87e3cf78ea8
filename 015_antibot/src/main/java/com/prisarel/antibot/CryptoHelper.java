/*
 * Encrypts and decrypts byte arrays with a java.security Key, by default a public key that
 * loadPublicKey reads from a resource and parses as an X.509 key. Encryption puts a random salt
 * ahead of the data and runs a Cipher over both, and decryption runs a Cipher and drops an
 * equal-length prefix; checked and Base64 variants wrap these two paths. Every algorithm name,
 * resource name and error message comes from a lazily linked MutableCallSite whose target, method
 * a, DES-decrypts an entry of encodedStrings and caches the text in decodedStrings. LinkageCache
 * keeps the first linked call site, or the linkage error, in one of nine atomic cells, and later
 * calls reuse it.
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {

    /**
     * Number of leading bytes decryptStripped drops. It is built from the same expression as
     * headerLength and saltLength, so it equals the salt size that encryptWithSalt prepends.
     */
    private static int prefixLength;
    /**
     * Extra bytes encryptWithSalt reserves beyond the data. It uses the same expression as
     * saltLength, so the salt fills exactly this reserve.
     */
    private static int headerLength;
    /**
     * Only the XOR of this field with algorithmKeyB reaches method a. The resourceKey,
     * keyErrorKey, privateAlgorithmKey, decryptErrorKey and transformKey pairs use the same two
     * literals, so all six pairs yield one key value.
     */
    private static long algorithmKeyA;
    private static long privateAlgorithmKeyA;
    /**
     * Index into a one-element list, used as a null test on the resource stream. Any index other
     * than zero would throw IndexOutOfBoundsException instead of closing the stream.
     */
    private static int streamIndexE;
    private static long decryptErrorKeyB;
    /**
     * Like every other ...Index and ...Code field, this indexes both encodedStrings and
     * decodedStrings inside method a, so it must be below both array lengths.
     */
    private static int transformCode;
    private static int keyFactoryIndex;
    private static int decryptErrorIndex;
    private static long transformKeyA;
    private static int decodedStringCount;
    /**
     * Together with dataDestOffset, this places salt and data in the buffer of data.length +
     * headerLength bytes; both copies must fit inside it or System.arraycopy throws.
     */
    private static int saltDestOffset;
    private static int privateKeyIndex;
    /**
     * Passed to Cipher.init as the operation mode, so it must be one of Cipher's mode constants;
     * encryptMode plays the same role for encryption.
     */
    private static int decryptMode;
    private static long decryptErrorKeyA;
    private static long privateAlgorithmKeyB;
    private static int dataDestOffset;
    private static long keyErrorKeyB;
    private static int encryptErrorIndex;
    private static int streamIndexF;
    private static long keyErrorKeyA;
    private static PublicKey publicKey;
    private static long desKeyBits;
    private static int saltLength;
    /**
     * Unlike the paired keys, this value and encryptErrorKey are passed to the decoder directly,
     * without an XOR.
     */
    private static long encryptTransformKey;
    private static int dataSourceOffset;
    private static long resourceKeyB;
    private static long transformKeyB;
    private static long algorithmKeyB;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; method a decrypts entry i on demand.
     */
    private static String[] encodedStrings;
    private static int loadErrorIndex;
    private static int resourceIndex;
    private static int saltSourceOffset;
    private static int encodedStringCount;
    /**
     * Cache of decrypted entries. A null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int encryptTransformCode;
    private static long encryptErrorKey;
    private static long resourceKeyA;
    private static int encryptMode;
    /**
     * Source of the per-call random salt in encryptWithSalt.
     */
    private static final SecureRandom random;

    static {
        resourceKeyA = Long.reverse(-1434672110318213396L);
        resourceKeyB = Long.reverse(7782220156096217088L);
        resourceIndex = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        streamIndexE = (0 >>> 15 | 0 << ~15 + 1) & ~0;
        streamIndexF = (0 >>> 133 | 0 << -133) & ~0;
        loadErrorIndex = (512 >>> 73 | 512 << -73) & ~0;
        keyErrorKeyA = Long.reverse(-1434672110318213396L);
        keyErrorKeyB = Long.reverse(7782220156096217088L);
        keyFactoryIndex = (1 >>> 255 | 1 << ~255 + 1) & ~0;
        algorithmKeyA = Long.reverse(-1434672110318213396L);
        algorithmKeyB = Long.reverse(7782220156096217088L);
        privateKeyIndex = 6291456 >>> 21 | 6291456 << ~21 + 1;
        privateAlgorithmKeyA = Long.reverse(-1434672110318213396L);
        privateAlgorithmKeyB = Long.reverse(7782220156096217088L);
        encryptErrorIndex = 512 >>> 167 | 512 << ~167 + 1;
        encryptErrorKey = Long.reverse(-9216892266414430484L);
        headerLength = Integer.reverse(536870912);
        saltLength = Integer.reverse(536870912);
        saltSourceOffset = 0 >>> 48 | 0 << -48;
        saltDestOffset = Integer.reverse(0);
        dataSourceOffset = Integer.reverse(0);
        dataDestOffset = 262144 >>> 176 | 262144 << ~176 + 1;
        encryptTransformCode = Integer.reverse(-1610612736);
        encryptTransformKey = Long.reverse(-9216892266414430484L);
        encryptMode = 67108864 >>> 250 | 67108864 << -250;
        decryptErrorIndex = Integer.reverse(1610612736);
        decryptErrorKeyA = Long.reverse(-1434672110318213396L);
        decryptErrorKeyB = Long.reverse(7782220156096217088L);
        prefixLength = Integer.reverse(536870912);
        transformCode = Integer.reverse(-536870912);
        transformKeyA = Long.reverse(-1434672110318213396L);
        transformKeyB = Long.reverse(7782220156096217088L);
        decryptMode = Integer.reverse(1073741824);
        decodedStringCount = 16384 >>> 43 | 16384 << ~43 + 1;
        encodedStringCount = Integer.reverse(268435456);
        // Both arrays must exist before initEncodedStrings runs, because it writes into
        // encodedStrings and method a later reads both arrays with the same index.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
        random = new SecureRandom();
    }

    /**
     * Parses the key on the first successful call and caches it in publicKey. Later calls return
     * the cached key without touching the resource.
     */
    public static PublicKey loadPublicKey() {
        if (publicKey == null) {
            try {
                // The resource name comes from the decoder entry at resourceIndex.
                InputStream stream = ResourceUtil.openResource(publicKeyResource(resourceIndex, resourceKeyA ^ resourceKeyB));
                try {
                    publicKey = parsePublicKey(ResourceUtil.readAll(stream));
                } catch (Throwable e) {
                    // On any failure while reading or parsing, the stream is closed before the
                    // original throwable is rethrown; the list lookup serves only as a null test
                    // on stream.
                    if (Collections.singletonList(stream).get(streamIndexF) != null) {
                        stream.close();
                    }
                    // Rethrowing a catch-all Throwable compiles because Java's precise rethrow
                    // narrows it to the exceptions the try body can actually throw.
                    throw e;
                }
                if (Collections.singletonList(stream).get(CryptoHelper.streamIndexE) != null) {
                    stream.close();
                }

            } catch (GeneralSecurityException | IOException e) {
                // Failures are wrapped unchecked, with the original as cause. publicKey stays
                // null, so the next call tries the resource again.
                throw new RuntimeException(loadErrorMessage(loadErrorIndex, keyErrorKeyA ^ keyErrorKeyB), e);
            }
        }
        return publicKey;
    }

    /**
     * Fills encodedStrings from escaped literals through static helper calls. Any throwable here
     * escapes through rethrow and, because this runs in the static initializer, makes
     * initialization of CryptoHelper fail.
     */
    private static void initEncodedStrings() {
        try {
            desKeyBits = 3991679076071958583L;
            long keyBits = desKeyBits ^ 0x8eb14b3d73731db7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (62 + 7),
                    (byte) (78 + 5), (byte) (27 + 20), (byte) (23 + 44), (byte) (40 + 26), (byte) (38 + 29),
                    (byte) (10 + 37), (byte) (55 + 25), (byte) (45 + 30), (byte) (44 + 23), 83, (byte) (9 + 44),
                    (byte) (45 + 35), (byte) (50 + 47), (byte) (14 + 86), (byte) (20 + 80), 105, (byte) (67 + 43),
                    (byte) (65 + 38)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (51 + 32)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian: for i = 1, the shift left by 8 and then right by
            // 56 leaves bits 55 to 48, the second-highest byte.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Slot i is what method a decrypts whenever a caller passes index i.
                        encodedStrings[0] = TextDecoder.decodeC("\u0428\u044a\u0429\u0450\u0425\u0415\u0426\u0435\u042d\u0460\u043e\u041c\u0438\u045a\u041f\u0433\u0430\u044a\u0425\u0429\u0429\u046b\u0432\u0433",
                                (byte) 14, 67);
                        encodedStrings[1] = TableDecoder.decodeF("\u050b\u0501\u0533\u0535\u051e\u0501\u0546\u053c\u0517\u050c\u053d\u051d\u0509\u0523\u054b\u053b\u051f\u051e\u0530\u050f\u054e\u0511\u054a\u0544\u054c\u0550\u0549\u0528\u053d\u0553\u0558\u0559\u051b\u052d\u051b\u054e\u0526\u0527\u0546\u053c\u0568\u0565\u0557\u0532",
                                (byte) 14, 70);
                        encodedStrings[2] = CharDecoder.decodeC("\u0442\u0448\u044f\u0450\u0412\u043a\u042f\u0436\u0434\u0419\u0454\u0427",
                                (byte) 14, 67);
                        encodedStrings[3] = ShiftDecoder.decodeC("\u0442\u0448\u044f\u0450\u0412\u043a\u042f\u0436\u0434\u0419\u0454\u0427",
                                (byte) 14, 67);
                        encodedStrings[4] = OffsetDecoder.decodeF("\u050b\u0501\u0533\u0535\u051e\u0501\u0546\u053c\u0517\u050c\u053b\u053e\u0501\u0521\u0541\u054f\u051c\u0553\u0521\u0520\u0558\u052a\u0533\u0556\u0527\u055d\u055c\u0550\u0559\u0534\u0536\u0542\u054e\u051c\u054e\u0561\u0532\u0548\u0569\u053f\u054b\u0556\u0535\u0532",
                                (byte) 14, 70);
                        encodedStrings[5] = StringDecoder16.decodeA("\u00fe\u0104\u010b\u010c\u00ce\u00f6\u00eb\u00f2\u00f0\u00d5\u0110\u00e3",
                                (byte) 14, 65);
                        encodedStrings[6] = DescriptorDecoder.decodeB("\u00dc\u00d2\u0104\u0106\u00ef\u00d2\u0117\u010d\u00e8\u00dd\u010e\u0120\u010c\u00f8\u00e1\u010d\u0103\u00f9\u00e6\u011d\u00e1\u00df\u00e9\u010a\u00e9\u0119\u00fe\u012e\u010f\u012c\u0100\u010b\u0104\u012f\u010d\u0110\u0105\u0119\u010b\u012f\u0115\u0126\u0106\u0103",
                                (byte) 14, 66);
                        encodedStrings[7] = DescriptorDecoder.decodeD("\u0442\u0448\u044f\u0450\u0412\u043a\u042f\u0436\u0434\u0419\u0454\u0427",
                                (byte) 14, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DigestStringHelper.decodeF("\u0513\u0535\u0514\u053b\u0510\u0500\u0511\u0520\u0518\u054b\u0529\u0544\u052e\u054e\u0519\u0542\u0525\u0512\u052e\u0557\u054e\u0556\u051d\u051e",
                                (byte) 14, 70);
                        encodedStrings[1] = ArrayStringHelper.decodeE("\u050b\u0501\u0533\u0535\u051e\u0501\u0546\u053c\u0517\u050c\u053d\u051d\u0509\u0523\u054b\u053b\u051f\u051e\u0530\u050f\u054e\u0511\u054a\u0544\u054c\u0550\u0549\u0528\u053d\u0553\u0558\u0559\u0555\u053c\u0536\u0547\u0539\u0534\u0536\u055c\u056b\u053b\u0549\u0532",
                                (byte) 14, 69);
                        encodedStrings[2] = StringDecoder1.decodeD("\u042b\u0410\u0418\u042b\u0424\u0438\u045e\u043a\u0450\u0454\u0419\u0427",
                                (byte) 14, 68);
                        encodedStrings[3] = StringDecoder19.decodeF("\u0523\u0500\u0541\u0512\u052f\u0525\u0519\u0520\u0545\u051c\u0543\u0512",
                                (byte) 14, 70);
                        encodedStrings[4] = CipherStringHelper.decodeE("\u050b\u0501\u0533\u0535\u051e\u0501\u0546\u053c\u0517\u050c\u053b\u053e\u0501\u0521\u0541\u054f\u051c\u0553\u0521\u0520\u0558\u052a\u0533\u0556\u0527\u055d\u055c\u0550\u0559\u0534\u0536\u0542\u0562\u0543\u0541\u0553\u0535\u0553\u0525\u0535\u055c\u0568\u053d\u0532",
                                (byte) 14, 69);
                        encodedStrings[5] = DigestStringHelper.decodeB("\u00e7\u00e1\u00e8\u00e9\u00f8\u00e2\u0113\u0109\u00e9\u00ec\u0118\u00e3",
                                (byte) 14, 66);
                        encodedStrings[6] = StringDecryptorB.decodeA("\u00dc\u00d2\u0104\u0106\u00ef\u00d2\u0117\u010d\u00e8\u00dd\u010e\u0120\u010c\u00f8\u00e1\u010d\u0103\u00f9\u00e6\u011d\u00e1\u00df\u00e9\u010a\u00e9\u0119\u00fe\u012e\u010f\u012c\u0100\u010b\u00ef\u010e\u0105\u0107\u012a\u013a\u0125\u0123\u0119\u0136\u00f9\u0103",
                                (byte) 14, 65);
                        encodedStrings[7] = DescriptorDecoder.decodeD("\u0453\u0415\u0410\u0429\u0431\u045b\u0439\u042d\u0432\u0441\u0432\u0427",
                                (byte) 14, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ParameterStrings.decodeE("\u051b\u0518\u0532\u0545\u050f\u0505\u053d\u0540\u0521\u0515\u053b\u0512",
                                (byte) 14, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecryptorB.decodeE("\u053e\u04fd\u0510\u0544\u04fd\u0521\u0549\u0520\u052c\u051e\u053f\u0512",
                                (byte) 14, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Expects DER-encoded X.509 SubjectPublicKeyInfo bytes, not Base64 text; the KeyFactory
     * algorithm is the decoder entry at keyFactoryIndex.
     */
    public static PublicKey parsePublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(publicKeyAlgorithm(keyFactoryIndex, algorithmKeyA ^ algorithmKeyB));
        return keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * Counterpart for DER-encoded PKCS#8 private keys, with its algorithm taken from the entry at
     * privateKeyIndex.
     */
    public static PrivateKey parsePrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(privateKeyAlgorithm(privateKeyIndex, privateAlgorithmKeyA ^ privateAlgorithmKeyB));
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    /**
     * For 10 bytes of data, the buffer is 10 + headerLength bytes. The salt is copied in at
     * saltDestOffset and the data at dataDestOffset, then the whole buffer is encrypted. With
     * empty data the plaintext is salt only.
     */
    public static byte[] encryptWithSalt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] buffer = new byte[data.length + headerLength];
        byte[] salt = new byte[saltLength];
        // A fresh salt on each call makes two encryptions of identical data use different
        // plaintext buffers.
        random.nextBytes(salt);
        System.arraycopy(salt, saltSourceOffset, buffer, saltDestOffset, salt.length);
        System.arraycopy(data, dataSourceOffset, buffer, dataDestOffset, data.length);
        // The salt goes through the same single Cipher call, so any input-size limit of the cipher
        // applies to data.length + headerLength, not to data.length alone.
        return encryptRaw(buffer, key);
    }

    /**
     * If the decrypted result is shorter than prefixLength, Arrays.copyOfRange throws an unchecked
     * exception rather than a GeneralSecurityException, so decryptChecked does not wrap it.
     */
    public static byte[] decryptStripped(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decrypted = decryptRaw(data, key);
        return Arrays.copyOfRange(decrypted, prefixLength, decrypted.length);
    }

    /**
     * A new Cipher is created on every call, so no cipher state is shared between callers or
     * threads.
     */
    public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(encryptTransformation(encryptTransformCode, encryptTransformKey));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation comes from a different entry (transformCode) than encryption uses;
        // for round trips, both entries must name matching transformations.
        Cipher cipher = Cipher.getInstance(decryptTransformation(transformCode, transformKeyA ^ transformKeyB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * publicKey is assigned only by loadPublicKey, so that method must have run first; otherwise a
     * null key is handed to Cipher.init.
     */
    public static byte[] encrypt(byte[] data) {
        return encryptChecked(data, publicKey);
    }

    /**
     * All five checked exceptions of encryptWithSalt are GeneralSecurityException subclasses.
     * Catching that one type therefore leaves callers with only unchecked exceptions, each
     * carrying the original as cause.
     */
    public static byte[] encryptChecked(byte[] data, Key key) {
        try {
            return encryptWithSalt(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(encryptErrorMessage(encryptErrorIndex, encryptErrorKey), e);
        }
    }

    /**
     * Uses the standard Base64 alphabet with padding, matching the decoder in decryptBase64.
     */
    public static String encryptToBase64(byte[] data, Key key) {
        return Base64.getEncoder().encodeToString(encryptChecked(data, key));
    }

    public static String encryptToBase64Default(byte[] data) {
        return encryptToBase64(data, publicKey);
    }

    /**
     * Has the same precondition as encrypt: loadPublicKey must already have set publicKey.
     */
    public static byte[] decrypt(byte[] data) {
        return decryptChecked(data, publicKey);
    }

    public static byte[] decryptChecked(byte[] data, Key key) {
        try {
            return decryptStripped(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decryptErrorMessage(decryptErrorIndex, decryptErrorKeyA ^ decryptErrorKeyB), e);
        }
    }

    public static byte[] decryptBase64(String encoded, Key key) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which passes through
        // unwrapped.
        byte[] raw = Base64.getDecoder().decode(encoded);
        return decryptChecked(raw, key);
    }

    public static byte[] decryptBase64Default(String encoded) {
        return decryptBase64(encoded, publicKey);
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown unchanged while the
     * compiler demands no throws clause. The RuntimeException return type lets callers write throw
     * rethrow(x).
     */
    @SuppressWarnings({"unused", "unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(final Throwable type) throws T {
        throw (T) type;
    }

    // Bootstrap method, looked up by name, that links each call site to the string decoder "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type requested by the call site. The name
            // argument appears only in the failure message, so the different names passed by the
            // accessors all link to the same target.
            return new MutableCallSite(lookup.findStatic(CryptoHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decodeD("\u04a9\u04cb\u04cd\u04ad\u04d1\u04f0\u04e8\u04fe\u04ea\u04b9\u04f7\u04ed\u04fb\u04f5\u04be\u04e3\u0505\u0504\u04fc\u0502\u04fc\u04d1",
                    (byte) 68, 68), CryptoHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message appends the requested name and type, and the cause is kept.
            throw new RuntimeException(TextDecoder.decodeF("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08dc\u08a8\u08d9\u08cc\u08de\u08d1\u08ca\u08df\u08af\u08e0\u0557",
                    (byte) 68, 70) + name + SymbolDecoder.decodeA("\u0141", (byte) 68, 65)
                    + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORing with 0x36 flips only bits 1, 2, 4 and 5, which end up in keyBytes[7].
        long keyValue = key ^ 0x36L ^ 0x8eb14b3d73731db7L;
        // Only the first request for an index does cipher work; later requests return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x05 + 0x3f), (byte) (0x0c + 0x39),
                        (byte) (0x12 + 0x41), (byte) 0x2f, (byte) (0x42 + 0x01), (byte) (0x0d + 0x35),
                        (byte) (0x30 + 0x13), (byte) (0x1f + 0x10), (byte) (0x24 + 0x2c), (byte) (0x49 + 0x02),
                        (byte) (0x12 + 0x31), (byte) (0x07 + 0x4c), 0x35, (byte) (0x1a + 0x36), (byte) (0x57 + 0x0a),
                        (byte) (0x5d + 0x07), (byte) (0x42 + 0x22), (byte) (0x44 + 0x25), (byte) (0x66 + 0x08),
                        (byte) (0x0f + 0x58)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x2d + 0x17), 0x45, 0x53},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // This failure is reported without the original exception as cause.
                throw new RuntimeException(CipherErrorStrings.decodeD("\u0487\u0494\u0493\u0456\u0496\u0492\u048d\u0496\u04a1\u0490\u045d\u0490\u049e\u04a5\u049b\u0495\u04a3\u04a9\u0465\u0800\u07cc\u07fd\u07f0\u0802\u07f5\u07ee\u0803\u07d3\u0804",
                        (byte) 37, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (keyValue << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is fixed at eight zero bytes, so every entry
            // must have been encrypted with that same IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. Storing it here is what
            // makes the null check above skip later work.
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Works like an invokedynamic call site. On first use, cell 0 is linked by running bootstrap c
     * through LinkageCache.site. invokeExact needs the call's symbolic type to be exactly (int,
     * long)String, so the String cast and the int and long arguments must stay as they are.
     */
    private static String decryptTransformation(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored, so every later call rethrows the same error instead
                // of linking again.
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever method a threw, checked or not, unchanged.
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap c that all eight accessors share. Reflective lookup
     * failures are turned into LinkageErrors through failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1,
                        MethodHandles.lookup().findStatic(CryptoHelper.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of c, or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * LinkageCache.site compares the call site's target type with this type, so it must equal the
     * signature of a.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptTransformation, using cell 2. Every accessor needs its own
     * cell below the size of cells.
     */
    private static String encryptErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3, for the public KeyFactory algorithm.
     */
    private static String publicKeyAlgorithm(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4, for the key resource name.
     */
    private static String publicKeyResource(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5. Its different call-site name has no effect, because c uses the
     * name only in its error text.
     */
    private static String loadErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 6, for the private KeyFactory algorithm.
     */
    private static String privateKeyAlgorithm(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 7, for the encryption transformation.
     */
    private static String encryptTransformation(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 8, for the decryption failure message.
     */
    private static String decryptErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Each instance holds either a linked object or the LinkageError its linking produced, never
     * both; get returns the first or throws the second.
     */
    private static final class LinkageCache {

        /**
         * Cells 0 through 8 are all taken, so adding another accessor means enlarging this array.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, and the method returns whatever
         * the cell holds. Racing threads therefore all get the first stored entry, even if it is
         * an error and their own attempt succeeded.
         */
        static LinkageCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The checks match those the JVM applies to an invokedynamic bootstrap: the result must be
         * a CallSite whose target type equals arguments[2], the MethodType after the lookup and
         * the name. Errors pass through, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * If the exception already wraps a LinkageError, that error is returned as is. Otherwise a
         * matching subclass is chosen, for example NoSuchMethodError for NoSuchMethodException,
         * with IncompatibleClassChangeError when none matches. The underlying cause, or else the
         * exception itself, becomes its cause.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast technique as rethrow, so link and call failures reach callers
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

/*
 * Wraps javax.crypto Cipher and KeyFactory to encrypt and decrypt byte arrays with a
 * caller-supplied Key, to parse X.509 public and PKCS#8 private key encodings, and to carry
 * ciphertext as Base64. The salted path puts four random bytes before the plaintext before
 * encrypting, and the matching decrypt path drops them again, so encryptWithSalt pairs with
 * decryptStripSalt and encryptToBase64 pairs with decryptBase64. The transformation and algorithm
 * names, and the two error messages used by the public methods, come from a six-entry string
 * table. The static initializer fills that table with encoded text, and each lookup goes through a
 * lazily linked MutableCallSite whose target, method a, decrypts the entry and caches it on first
 * use. Linkage state lives in one seven-slot atomic array, so each call site and the bootstrap
 * handle are created once, and a linkage failure is replayed on every later call.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {

    /**
     * Length of the random prefix placed before the plaintext; decryptStripSalt drops exactly this
     * many bytes, so both sides must agree on it.
     */
    private static final int IV_LENGTH = 4;
    private static final int IV_SOURCE_POS = 0;
    private static final int IV_DESTINATION_POS = IV_SOURCE_POS;

    private static final int DATA_SOURCE_POS = 0;
    /**
     * The plaintext starts right after the prefix, at offset 4 of the buffer passed to the cipher.
     */
    private static final int DATA_DESTINATION_POS = (IV_LENGTH + DATA_SOURCE_POS);

    /**
     * Extra room added to the output buffer for the prefix; it has to equal IV_LENGTH, otherwise
     * copying the data would overrun the buffer or leave trailing zero bytes.
     */
    private static final int PADDING_LENGTH = 4;

    /**
     * Sizes of the decrypted cache and the encoded table; any index passed to a must stay below 6.
     */
    private static final int AMOUNT_DCD_STRINGS = 6;
    private static final int AMOUNT_ENC_STRINGS = 6;
    /**
     * Set inside initStrings and XORed with a fixed constant there to form that method's DES key
     * bytes.
     */
    private static long keySeed;
    /**
     * Both arrays are created here, before the static block runs, because initStrings writes into
     * decodedStrings during class initialization; declared below the block, they would still be
     * null at that point.
     */
    private static String[] decryptedStringCache = new String[AMOUNT_DCD_STRINGS];
    private static String[] decodedStrings = new String[AMOUNT_ENC_STRINGS];

    // Table index and decryption key of each string resolved through a call site
    private static int publicKeyAlgorithmIndex = 0 >>> 252 | 0 << ~252 + 1;
    /**
     * Evaluates to -1: -1 >>> 6 is 0x03FFFFFF, -1 << -6 shifts by 26 and gives 0xFC000000, and
     * their OR is all ones, so parsePublicKey's index & mask stays 0.
     */
    private static int publicKeyAlgorithmIndexMask = (-1 >>> 6 | -1 << -6) & ~0;
    private static long publicKeyAlgorithmKey;
    private static int privateKeyAlgorithmIndex;
    private static long privateKeyAlgorithmKey;
    private static long privateKeyAlgorithmMask;
    private static int encryptErrorIndex;
    private static long encryptErrorKey;
    private static long encryptErrorMask;
    private static int encryptTransformationIndex;
    private static long encryptTransformationKey;
    private static long encryptTransformationMask;
    private static int decryptErrorIndex;
    private static long decryptErrorKey;
    private static int decryptTransformationIndex;
    private static long decryptTransformationKey;
    private static long decryptTransformationMask;

    static {
        publicKeyAlgorithmKey = Long.reverse(3615136435662709282L);
        // Integer.reverse turns the stored constants into table indices: MIN_VALUE gives 1,
        // 1073741824 gives 2, -1073741824 gives 3, 536870912 gives 4 and -1610612736 gives 5, so
        // the six strings use indices 0 through 5. Several keys are XORed with their matching mask
        // at the point of use.
        privateKeyAlgorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        privateKeyAlgorithmKey = Long.reverse(5344518692572979746L);
        privateKeyAlgorithmMask = Long.reverse(8646911284551352320L);
        encryptErrorIndex = Integer.reverse(1073741824);
        encryptErrorKey = Long.reverse(5344518692572979746L);
        encryptErrorMask = Long.reverse(8646911284551352320L);
        encryptTransformationIndex = Integer.reverse(-1073741824);
        encryptTransformationKey = Long.reverse(5344518692572979746L);
        encryptTransformationMask = Long.reverse(8646911284551352320L);
        decryptErrorIndex = Integer.reverse(536870912);
        decryptErrorKey = Long.reverse(3615136435662709282L);
        decryptTransformationIndex = Integer.reverse(-1610612736);
        decryptTransformationKey = Long.reverse(5344518692572979746L);
        decryptTransformationMask = Long.reverse(8646911284551352320L);
        // Runs last in the block, after every index and key above is set, and before secureRandom
        // on the next field is initialized; initStrings never reads secureRandom.
        initStrings();
    }

    /**
     * Shared by all calls to encryptWithSalt, where it supplies only the random prefix bytes.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    public static byte[] encrypt(final byte[] data, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is obtained on every call, so no cipher state carries over between calls;
        // the transformation comes from table entry 3.
        Cipher cipher = Cipher.getInstance(encryptTransformation(encryptTransformationIndex, encryptTransformationKey ^ encryptTransformationMask));
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init((int) 001, key);
        return cipher.doFinal(data);
    }

    // Call-site bootstrap: links each string site to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            // Resolves the static method whose one-letter name is built from a byte array, parses
            // its descriptor from text returned by StringDecoderK using this class's loader, and
            // adapts the handle with asType to the requested type, so the type check in
            // Linkage.site passes.
            callSite = new MutableCallSite(lookup.findStatic(CryptoHelper.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decodeDescriptor("\u0431\u0453\u0455\u0435\u0459\u0478\u0470\u0486\u0472\u0441\u047f\u0475\u0483\u047d\u0446\u046b\u048d\u048c\u0484\u048a\u0484\u0459", (byte)28, 68),
            CryptoHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException carrying the site name and type;
            // Linkage.site wraps it in BootstrapMethodError, which the calling accessor then
            // stores permanently in its cell.
            throw new RuntimeException(DescriptorDecoder2.decodeMessage("\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u0491\u0492\u048b\u047e\u0484\u048c\u0499\u0488\u049b\u049b\u0490\u047b\u0496\u047a\u049b\u0113", (byte)28, 65) + name +
                    HintStringDecoder.decodeMessage("\u0443", (byte)28, 67) + type.toString(), e);
        }

        // Returned as Object because the bootstrap type declares an Object result; Linkage.site
        // checks that it really is a CallSite.
        return callSite;
    }

    public static byte[] decrypt(final byte[] data, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation comes from table entry 5; mode 2 is Cipher.DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance(decryptTransformation(decryptTransformationIndex, decryptTransformationKey ^ decryptTransformationMask));
        cipher.init((int) 002, key);
        return cipher.doFinal(data);
    }

    public static PublicKey parsePublicKey(final byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The table index is 0 & -1, which is 0, and this entry's key is passed without a mask;
        // the bytes must be an X.509 SubjectPublicKeyInfo encoding.
        return KeyFactory.getInstance(publicKeyAlgorithm(publicKeyAlgorithmIndex & publicKeyAlgorithmIndexMask, publicKeyAlgorithmKey)).generatePublic(new X509EncodedKeySpec(key));
    }

    public static byte[] decryptUnchecked(final byte[] data, final Key key) {
        try {
            // Only GeneralSecurityException is wrapped; a decrypted result shorter than four bytes
            // surfaces as the runtime exception thrown by Arrays.copyOfRange.
            return decryptStripSalt(data, key);
        } catch (GeneralSecurityException e) {
            // The message comes from table entry 4, whose key is also used without a mask.
            throw new RuntimeException(decryptErrorMessage(decryptErrorIndex, decryptErrorKey), e);
        }
    }

    public static String encryptToBase64(byte[] data, Key key) {
        // Full encode path: add the random prefix, encrypt, then Base64 with the standard
        // alphabet; decryptBase64 reverses each step.
        return Base64.getEncoder().encodeToString(encryptSafe(data, key));
    }

    public static byte[] decryptStripSalt(final byte[] data, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Example: a 10-byte message encrypted by encryptWithSalt decrypts to 14 bytes, and
        // copying from offset 4 returns the original 10. A decrypted result of exactly 4 bytes
        // yields an empty array.
        byte[] decrypted = decrypt(data, key);
        return Arrays.copyOfRange(decrypted, IV_LENGTH, decrypted.length);
    }

    public static PrivateKey parsePrivateKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Uses index 1 with the key XORed with its mask; the bytes must be a PKCS#8 encoding.
        return KeyFactory.getInstance(privateKeyAlgorithm(privateKeyAlgorithmIndex, privateKeyAlgorithmKey ^ privateKeyAlgorithmMask)).generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    public static byte[] decryptBase64(final String data, final Key key) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException before any decryption
        // happens.
        return decryptUnchecked(Base64.getDecoder().decode(data), key);
    }

    public static byte[] encryptWithSalt(final byte[] data, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // layout: [random prefix, data]
        byte[] destination = new byte[data.length + PADDING_LENGTH];
        // Four fresh random bytes per call, so the input to the cipher differs between calls even
        // when the data is identical.
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);
        System.arraycopy(iv, IV_SOURCE_POS, destination, IV_DESTINATION_POS, iv.length);
        // Example: 10 data bytes go to offsets 4 through 13 of a 14-byte buffer. Empty data still
        // encrypts the 4-byte prefix, and null data fails with NullPointerException at
        // data.length.
        System.arraycopy(data, DATA_SOURCE_POS, destination, DATA_DESTINATION_POS, data.length);
        return encrypt(destination, key);
    }

    public static byte[] encryptSafe(byte[] data, Key key) {
        try {
            return encryptWithSalt(data, key);
        } catch (GeneralSecurityException e) {
            // The message comes from table entry 2, with its key XORed with the mask like the
            // other masked entries.
            throw new RuntimeException(encryptErrorMessage(encryptErrorIndex, encryptErrorKey ^ encryptErrorMask), e);
        }
    }

    // Looked up by name from the bootstrap; decrypts and caches one entry of the string table
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key material is the caller's key XORed with 0x1e and a fixed constant; each
        // table entry arrives with its own key value.
        long seed = key ^ 0x1eL ^ 0xd093c76bc79c5761L;
        // The first call for an index decrypts the entry and fills the cache; later calls return
        // the cached string without touching any cipher.
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key-factory names are built from byte arithmetic at run time, and
                // failing to obtain either is reported as a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(15 + 53),(byte)(2 + 67), (byte)(1 + 82), (byte)(42 + 5), (byte)(20 + 47), (byte)(38 + 28), (byte)(58 + 9), (byte)(44 + 3), (byte)(40 + 40), (byte)(15 + 60), (byte)(12 + 55), (byte)(66 + 17), (byte)(11 + 42), (byte)(41 + 39), (byte)(37 + 60), (byte)(5 + 95), (byte)(45 + 55), (byte)(8 + 97), (byte)(66 + 44), (byte)(52 + 51)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(15 + 53),(byte)(1 + 68), (byte)(12 + 71)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder06.decodeMessage("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08d9\u08da\u08d3\u08c6\u08cc\u08d4\u08e1\u08d0\u08e3\u08e3\u08d8\u08c3\u08de\u08c2\u08e3", (byte)67, 70));
            }
            // Splits seed into eight big-endian bytes, because shifting left by 8*i and then right
            // by 56 isolates byte i. Example: seed 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Decrypt mode with an eight-byte IV of zeros; DESKeySpec takes its key from the first
            // eight bytes of keyData.
            cipher.init((int) 002, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; bad padding or a
            // wrong key throws a checked exception, which the accessors rethrow unchecked through
            // Linkage.pass.
            decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStringCache[index];
    }

    /**
     * Runs once from the static initializer; it derives a DES key from keySeed in the same byte
     * order as a, then fills decodedStrings with the encoded entries.
     */
    private static void initStrings() {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            keySeed = 4919897187876459602L;
            long seed = keySeed ^ 0xd093c76bc79c5761L;
            cipher = Cipher.getInstance(new String(new byte[]{(byte)(48 + 20),(byte)(37 + 32), (byte)(20 + 63), (byte)(27 + 20), (byte)(56 + 11), (byte)(19 + 47), (byte)(39 + 28), (byte)(5 + 42), (byte)(9 + 71), 75, (byte)(27 + 40), (byte)(8 + 75), (byte)(42 + 11), (byte)(17 + 63), (byte)(85 + 12), (byte)(66 + 34), 100, (byte)(67 + 38), (byte)(80 + 30), (byte)(9 + 94)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(56 + 12),
                    69,
                    83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (seed << i * 8 >>> 56);
            cipher.init((int) 002,
                    keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // With cse fixed at 1, the loop makes a single pass with switchx equal to 0, so the
            // 0x00 branch supplies all six entries of decodedStrings.
            for (int cse = 1, switchx = 0; switchx < cse; switchx++) {
                switch(switchx) {
                    case 0x04:
                        decodedStrings[0x00] = DebugTextDecoder.decodeEntry("\u015c\u0173\u016a\u0184\u0183\u019b\u01b1\u017d\u0184\u0189\u018c\u018f\u0187\u016d\u016e\u01b6\u01b6\u0194\u01bb\u018c\u018a\u0199\u01a9\u01b4\u01b3\u017a\u01b2\u01bc\u0193\u0196\u017e\u019f", (byte)89, 66);
                        break;
                    case 0x02:
                        decodedStrings[0x0] = StringDecoder10.decodeEntryVariant("\u0516\u053b\u04f4\u0530\u0526\u04fb\u0540\u052f\u0529\u0514\u0530\u0533\u04fc\u0527\u04fe\u0541\u0507\u0507\u052c\u051e\u051a\u0526\u0513\u0514", (byte)89, 67);
                        break;
                    case 0x01:
                        decodedStrings[0] = ErrorFactory.decodeEntry("\u0178\u0181\u0182\u0186\u01a9\u0165\u01af\u01a1\u01b1\u01b0\u01a2\u0179", (byte)89, 66);
                        decodedStrings[1] = BootstrapErrorPrefix.decodeEntry("\u0186\u0161\u0198\u0180\u01a7\u01a0\u01a2\u0188\u0164\u0191\u0190\u0179", (byte)89, 66);
                        decodedStrings[2] = StringDecoderE.decodeEntry("\u04ef\u052c\u0532\u0519\u051e\u052a\u0532\u04fe\u0532\u051a\u053c\u051f\u04fc\u0519\u0504\u0534\u051e\u0522\u052c\u0548\u0522\u0541\u0519\u0518\u0543\u0548\u050f\u0541\u0526\u0534\u0521\u052b\u0547\u0547\u0537\u0526\u0529\u055a\u051d\u0540\u053f\u051e\u051e\u0528", (byte)89, 68);
                        decodedStrings[3] = DescriptorDecoder.decodeEntry("\u055b\u056f\u0584\u055b\u057d\u0585\u054d\u0583\u0596\u0593\u0578\u055d", (byte)89, 70);
                        decodedStrings[4] = SecondaryStringDecoder.decodeEntry("\u0544\u0581\u0587\u056e\u0573\u057f\u0587\u0553\u0587\u056f\u0590\u0593\u0576\u059b\u0598\u059b\u0567\u058a\u055c\u055a\u0576\u05a3\u05a2\u0573\u0578\u059e\u0590\u055f\u0596\u0599\u05a5\u056a\u057c\u05a1\u058a\u056c\u0591\u05ab\u05b0\u059e\u058e\u0590\u0580\u057d", (byte)89, 70);
                        decodedStrings[5] = StringDecoder08.decodeEntry("\u0577\u0567\u055e\u0583\u0560\u056d\u0565\u0595\u0551\u0591\u058e\u055d", (byte)89, 70);
                        break;
                    case 0x00:
                        decodedStrings[0x00] = StringDecoder14.decodeEntry("\u01ab\u01a9\u0162\u0163\u0196\u01a9\u0179\u01ac\u0164\u01ab\u01a2\u0179", (byte)89, 65);
                        decodedStrings[0x01] = StringDecoder10.decodeEntry("\u01ab\u01a9\u0162\u0163\u0196\u01a9\u0179\u01ac\u0164\u01ab\u01a2\u0179", (byte)89, 65);
                        decodedStrings[0x02] = StringDecoderF.decodeEntry("\u0544\u0581\u0587\u056e\u0573\u057f\u0587\u0553\u0587\u056f\u0591\u0574\u0551\u056e\u0559\u0589\u0573\u0577\u0581\u059d\u0577\u0596\u056e\u056d\u0598\u059d\u0564\u0596\u057b\u0589\u0576\u0580\u0588\u059c\u0568\u056c\u05ae\u0589\u0588\u058d\u05a3\u05ad\u058c\u057d", (byte)89, 70);
                        decodedStrings[3] = DescriptorDecoder2.decodeEntry("\u058f\u058d\u0546\u0547\u057a\u058d\u055d\u0590\u0548\u058f\u0586\u055d", (byte)89, 69);
                        decodedStrings[4] = StringDecoderK.decodeEntry("\u0544\u0581\u0587\u056e\u0573\u057f\u0587\u0553\u0587\u056f\u0590\u0593\u0576\u059b\u0598\u059b\u0567\u058a\u055c\u055a\u0576\u05a3\u05a2\u0573\u0578\u059e\u0590\u055f\u0596\u0599\u05a5\u056a\u0560\u0599\u0590\u05a5\u059d\u0570\u0588\u059f\u05ae\u05a9\u05ae\u057d", (byte)89, 70);
                        decodedStrings[5] = MethodNameStrings.decodeEntry("\u01ab\u01a9\u0162\u0163\u0196\u01a9\u0179\u01ac\u0164\u01ab\u01a2\u0179", (byte)89, 66);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged; a non-Error escaping the static
            // initializer reaches callers as ExceptionInInitializerError, and the class cannot be
            // used afterwards.
            throw rst(thrown);
        }
    }

    /**
     * Rethrows any Throwable without declaring it: the cast to T is erased, so the compiler treats
     * the throw as unchecked, and the RuntimeException return type only lets callers write throw
     * rst(x).
     */
    private static <T extends Throwable> RuntimeException rst(Throwable x) throws T {
        throw (T)x;
    }

    private static String encryptTransformation(int index, long key) {
        // Cell 0 holds this accessor's site. When the cell is empty, the bootstrap runs and its
        // result is stored with compare-and-set, so concurrent first calls all end up using
        // whichever Linkage was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is used only in the bootstrap's error message; the site's type
                // is (int,long)String.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from get instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the argument types and the
            // String cast supply; changing either causes WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked exceptions from a propagate unchanged without being declared by this method.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap method c, which all six string accessors share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CryptoHelper.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError subtype so that
                // they fit in the cell.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed; the string accessors catch it as a
        // LinkageError and store it in their own cell.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature: Lookup, name and type, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The shape of every string site and of method a after asType.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as encryptTransformation, using cell 2 and serving table entry 5.
     */
    private static String decryptTransformation(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3 and serving table entry 0.
     */
    private static String publicKeyAlgorithm(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4 and serving table entry 4.
     */
    private static String decryptErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 5 and serving table entry 1.
     */
    private static String privateKeyAlgorithm(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 6 and serving table entry 2.
     */
    private static String encryptErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Seven cells: cells 0 and 2 to 6 hold the string call sites, and cell 1 holds the
         * bootstrap handle. Once a cell is set, its Linkage is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only the first Linkage, and a thread that loses the race
            // reads back the winner, so all callers see one value per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored linkage failure on every access instead of running the bootstrap again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with the lookup, name and type, in that order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a target of any other shape is
                // rejected before it can reach invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters and has Lookup first. It
                // then passes the bootstrap's result through an identity handle for the class in
                // arguments[2], which casts the result to that class; a mismatch becomes
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-generic rethrow as rst, used by the string accessors to let checked
            // exceptions from a escape.
            throw (T) thrown;
        }
    }
}

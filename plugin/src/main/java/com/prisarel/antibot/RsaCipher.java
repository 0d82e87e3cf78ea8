/*
 * Encrypts and decrypts byte arrays with a public key read from a bundled resource, putting a
 * fresh random prefix in front of the data before encryption and cutting it off after decryption,
 * with Base64 string variants on top. Constant strings such as the resource path, algorithm names
 * and error messages are not written inline; each is fetched at run time from an encrypted table
 * through a lazily linked method-handle call site. The static initializer fills that table and the
 * random source, and loadPublicKey must succeed before any method that uses the cached key.
 * Call-site links, including failed ones, are cached in a shared atomic array so each is resolved
 * once.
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
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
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

public class RsaCipher {

    /**
     * The fields down to encryptedStringCount come in index, seed and mask groups that are passed
     * to the string-site methods; at a call the index may be ANDed with its mask and the seed
     * XORed with its mask, so a group must be changed together with the table entry it selects.
     */
    private static int keyPathIndex = (0 >>> 136 | 0 << -136) & ~0;
    private static int keyPathMask = -1 >>> 114 | -1 << ~114 + 1;
    private static long keyPathSeed = Long.reverse(-1580070086605432376L);
    private static int keyLoadErrorIndex = 536870912 >>> 221 | 536870912 << ~221 + 1;
    private static long keyLoadErrorSeed = Long.reverse(-8929944678474081848L);
    private static long keyLoadErrorMask = Long.reverse(7926335344172072960L);
    private static int keyAlgorithmIndex = Integer.reverse(1073741824);
    private static int keyAlgorithmMask = -1 >>> 55 | -1 << -55;
    private static long keyAlgorithmSeed = Long.reverse(-1580070086605432376L);
    private static int spareSiteIndex = Integer.reverse(-1073741824);
    private static long spareSiteSeed = Long.reverse(-1580070086605432376L);
    private static int encryptErrorIndex = Integer.reverse(536870912);
    private static long encryptErrorSeed = Long.reverse(-8929944678474081848L);
    private static long encryptErrorMask = Long.reverse(7926335344172072960L);
    /**
     * paddingLength, saltLength, the four copy offsets and paddingOffset have to agree: the salt
     * must fill the front of the padded block, the data must start right after it, and
     * decryptRandomized must strip exactly that front part.
     */
    private static int paddingLength = Integer.reverse(536870912);
    private static int saltLength = (1048576 >>> 18 | 1048576 << -18) & ~0;
    private static int saltSourceOffset = Integer.reverse(0);
    private static int saltTargetOffset = Integer.reverse(0);
    private static int dataSourceOffset = Integer.reverse(0);
    private static int dataTargetOffset = Integer.reverse(536870912);
    private static int encryptTransformationIndex = Integer.reverse(-1610612736);
    private static long encryptTransformationSeed = Long.reverse(-1580070086605432376L);
    /**
     * Passed straight to Cipher.init, so it has to equal one of the Cipher mode constants.
     */
    private static int encryptMode = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
    private static int decryptErrorIndex = 50331648 >>> 23 | 50331648 << ~23 + 1;
    private static long decryptErrorSeed = Long.reverse(-8929944678474081848L);
    private static long decryptErrorMask = Long.reverse(7926335344172072960L);
    private static int paddingOffset = (64 >>> 228 | 64 << ~228 + 1) & ~0;
    private static int decryptTransformationIndex = Integer.reverse(-536870912);
    private static long decryptTransformationSeed = Long.reverse(-8929944678474081848L);
    private static long decryptTransformationMask = Long.reverse(7926335344172072960L);
    private static int decryptMode = 33554432 >>> 56 | 33554432 << -56;
    /**
     * These counts set the lengths of the two string arrays; every index later passed to the table
     * lookup must be below them.
     */
    private static int decryptedStringCount = Integer.reverse(268435456);
    private static int encryptedStringCount = (4096 >>> 169 | 4096 << ~169 + 1) & ~0;

    /**
     * Cache of plain strings, filled one slot at a time on first use; a null slot means not yet
     * decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of the encrypted table entries, written once by initStringTable and only read
     * afterwards.
     */
    private static String[] encryptedStrings;
    private static SecureRandom secureRandom;
    /**
     * Set only by loadPublicKey; the four one-argument entry points read it without loading it.
     */
    private static PublicKey publicKey;
    private static long stringKeySeed;

    static {
        // The arrays must exist before initStringTable runs, because it writes into
        // encryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        try {
            initStringTable();
        } catch (GeneralSecurityException e) {
            // pass rethrows the checked exception unchanged; thrown from a static initializer, the
            // JVM turns it into ExceptionInInitializerError and the class cannot be used.
            throw CallSiteLinkage.pass(e);
        }
        // encryptRandomized draws its salt from this instance, so it must be set before any
        // encryption.
        secureRandom = new SecureRandom();
    }

    /**
     * Uses the cached key, so loadPublicKey must already have succeeded.
     */
    public static byte[] encryptWithPublicKey(byte[] data) {
        return encryptQuietly(data, publicKey);
    }

    /**
     * Counterpart of encryptWithPublicKey: decrypts with the cached key and drops the random
     * prefix.
     */
    public static byte[] decryptBytes(byte[] data) {
        return decryptQuietly(data, publicKey);
    }

    /**
     * Expects Base64 text as produced by encodeToString.
     */
    public static byte[] decryptString(String data) {
        return decryptBase64(data, publicKey);
    }

    public static String encodeToString(byte[] data) {
        return encryptToBase64(data, publicKey);
    }

    /**
     * Salted encryption followed by Base64; decryptBase64 with the matching key reverses both
     * steps.
     */
    public static String encryptToBase64(byte[] data, Key key) {
        return Base64.getEncoder().encodeToString(encryptQuietly(data, key));
    }

    public static PublicKey loadPublicKey() {
        // Returns the cached key after the first successful load without reading the resource
        // again.
        if (publicKey != null) {
            return publicKey;
        }

        // The resource path comes from the string table; try-with-resources closes the stream even
        // when parsing fails.
        try (InputStream in = StreamUtils2.getResourceStream(stringSite2(keyPathIndex & keyPathMask, keyPathSeed))) {
            publicKey = parsePublicKey(StreamUtils2.readAllBytes(in));
        } catch (GeneralSecurityException | IOException e) {
            // On failure publicKey stays null, so a later call tries the load again.
            throw new RuntimeException(stringSite3(keyLoadErrorIndex, keyLoadErrorSeed ^ keyLoadErrorMask), e);
        }

        return publicKey;
    }

    public static PublicKey parsePublicKey(byte[] encoded)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name comes from the string table; X509EncodedKeySpec expects the DER
        // SubjectPublicKeyInfo encoding of a public key.
        return KeyFactory.getInstance(
                stringSite0(keyAlgorithmIndex & keyAlgorithmMask, keyAlgorithmSeed)
        ).generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encryptCipher(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A new Cipher per call, because Cipher objects keep state between init and doFinal and
        // cannot be shared between threads.
        Cipher cipher = Cipher.getInstance(
                stringSite1(encryptTransformationIndex, encryptTransformationSeed));
        cipher.init(encryptMode, key);
        // One doFinal call: the whole input is processed in a single operation, so it must fit
        // what the transformation accepts in one go.
        return cipher.doFinal(data);
    }

    // Prepends random salt bytes to the data before encrypting it.
    public static byte[] encryptRandomized(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // For a prefix of k bytes and 10 bytes of data, the block is 10 + k bytes long, with the
        // salt in the first k bytes and the data after it.
        byte[] padded = new byte[data.length + paddingLength];
        byte[] salt = new byte[saltLength];
        // A new salt for every call, so the same input gives different ciphertext each time.
        secureRandom.nextBytes(salt);

        // Copies the salt to the front of the block.
        System.arraycopy(salt, saltSourceOffset, padded, saltTargetOffset, salt.length);
        // Copies the data after the salt; dataTargetOffset must equal the salt length or the two
        // would overlap or leave a gap.
        System.arraycopy(data, dataSourceOffset, padded, dataTargetOffset, data.length);

        // The padded block is encrypted as a whole, so the salt is inside the ciphertext.
        return encryptCipher(padded, key);
    }

    public static byte[] decryptQuietly(byte[] data, Key key) {
        try {
            // Only GeneralSecurityException is wrapped; the unchecked exceptions from stripping
            // the prefix pass through as they are.
            return decryptRandomized(data, key);
        } catch (GeneralSecurityException e) {
            // The message comes from the string table and the original exception is kept as the
            // cause.
            throw new RuntimeException(
                    stringSite6(decryptErrorIndex, decryptErrorSeed ^ decryptErrorMask), e);
        }
    }

    // Decrypts the data and strips the leading salt bytes.
    public static byte[] decryptRandomized(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // The decrypted block still begins with the salt written by encryptRandomized.
        byte[] array = decrypt(data, key);
        // Drops the first paddingOffset bytes; if the decrypted block is shorter than that,
        // copyOfRange throws an unchecked exception that decryptQuietly does not wrap.
        return Arrays.copyOfRange(array, paddingOffset, array.length);
    }

    public static byte[] decryptBase64(String data, Key key) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException before any decryption.
        return decryptQuietly(Base64.getDecoder().decode(data), key);
    }

    public static byte[] encryptQuietly(byte[] bytes, Key key) {
        try {
            // Checked crypto failures are turned into one unchecked exception so callers need no
            // throws clause.
            return encryptRandomized(bytes, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(
                    stringSite4(encryptErrorIndex, encryptErrorSeed ^ encryptErrorMask), e);
        }
    }

    public static byte[] decrypt(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // The transformation name comes from the string table; its seed is XORed with its mask
        // here, at the call.
        Cipher cipher = Cipher.getInstance(
                stringSite5(decryptTransformationIndex, decryptTransformationSeed ^ decryptTransformationMask));
        // decryptMode must match the mode used by encryptCipher's counterpart for the two to be
        // inverse.
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    // Decrypts and caches one entry of the string table; linked by name from c().
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the seed passed in, so every table index is tied to the seed
        // its caller gives.
        long key = seed ^ 0x76L ^ 0xea0bf62c4c08c670L;
        // Decrypts at most once per index; two threads may both decrypt the same slot, but they
        // write the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The transformation name is built from a byte array on each uncached call, not
                // held in a field.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (66 + 3), (byte) (73 + 10),
                        (byte) (36 + 11), (byte) (30 + 37), (byte) (64 + 2), (byte) (11 + 56), (byte) (3 + 44), 80,
                        (byte) (58 + 17), (byte) (56 + 11), (byte) (8 + 75), (byte) (23 + 30), (byte) (77 + 3),
                        (byte) (14 + 83), (byte) (33 + 67), (byte) (32 + 68), (byte) (69 + 36), (byte) (81 + 29), 103},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (25 + 44), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to create the cipher or the key factory is reported as one unchecked
                // exception with a fixed message.
                throw new RuntimeException(ValuePool.decode("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u04e3\u0516\u0507\u0517\u0511\u04f0\u050c\u04f7\u0511\u04ec\u0510\u04fe",
                        (byte) 95, 65));
            }
            // The key is cut into 8 bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8·i moves byte i to the top and >>> 56 brings it down; for a
                // key of 0x0102030405060708, bytes 0 to 7 become 01 to 08.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is 8 zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then kept for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStringTable() throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The fixed seed is XORed with the same constant that a() uses to derive key bytes.
        stringKeySeed = 1412324803388262433L;
        long seed1 = stringKeySeed ^ 0xea0bf62c4c08c670L;

        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (59 + 10), (byte) (32 + 51),
                (byte) (42 + 5), (byte) (8 + 59), 66, (byte) (42 + 25), (byte) (29 + 18), (byte) (51 + 29),
                (byte) (10 + 65), (byte) (62 + 5), (byte) (67 + 16), 53, (byte) (72 + 8), (byte) (37 + 60),
                (byte) (33 + 67), (byte) (55 + 45), (byte) (14 + 91), (byte) (71 + 39), (byte) (11 + 92)},
                StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (26 + 42), 69, 83},
                StandardCharsets.UTF_8));

        // The same most-significant-first byte split as in a().
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(seed1 >>> 56);
        for(int i = 1; i < 8; i++)
        {
            keyBytes[i] = (byte)((seed1 << i*8) >>> 56);
        }
        SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
        // Mode 2 is Cipher.DECRYPT_MODE with an all-zero IV, as in a().
        cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

        // Entries are filled through a switch on the loop counter; each helper call turns its
        // literal and two numbers into the Base64 text stored in a slot.
        int count = 1;
        for (int i = 0; i < count; i++) {
            switch (i) {
            case 0:
                encryptedStrings[0] = StringPool.decodeLiteral("\u056f\u0572\u057a\u054a\u057b\u0563\u0541\u054f\u0577\u0542\u0588\u0543\u0583\u057d\u0563\u0544\u058b\u057c\u0548\u054c\u054b\u056c\u0559\u055a",
                        (byte) 74, 69);
                encryptedStrings[1] = TextPool.decode("\u0176\u016e\u015c\u0178\u017e\u017c\u017e\u0160\u016e\u0165\u0181\u0157\u0180\u016d\u0175\u017a\u0153\u0191\u015e\u018b\u0158\u015b\u018f\u0173\u0184\u017d\u0163\u0196\u0162\u0199\u019c\u019a\u01a5\u0163\u01ae\u017b\u017b\u01aa\u017c\u0187\u0180\u017d\u018e\u017b",
                        (byte) 74, 65);
                encryptedStrings[2] = NamePool.decode("\u0174\u0156\u0185\u0148\u0161\u0167\u0163\u018c\u015d\u0189\u014d\u015b",
                        (byte) 74, 65);
                encryptedStrings[3] = LabelPool.decodeString("\u04f4\u04d6\u0505\u04c8\u04e1\u04e7\u04e3\u050c\u04dd\u0509\u04cd\u04db",
                        (byte) 74, 67);
                encryptedStrings[4] = MessagePool.decodeString("\u04f6\u04ee\u04dc\u04f8\u04fe\u04fc\u04fe\u04e0\u04ee\u04e5\u0503\u050f\u04d4\u0518\u0513\u04d6\u0510\u0516\u04dc\u04f2\u0511\u04f9\u04d9\u04eb\u04f8\u04f7\u04d8\u0514\u04f8\u04f2\u04e7\u0517\u0515\u050b\u0518\u052b\u0524\u04e8\u0524\u04f2\u0506\u0516\u0512\u04fb",
                        (byte) 74, 67);
                encryptedStrings[5] = PhrasePool.decodeChars("\u04f4\u04d6\u0505\u04c8\u04e1\u04e7\u04e3\u050c\u04dd\u0509\u04cd\u04db",
                        (byte) 74, 68);
                encryptedStrings[6] = SymbolPool.decodeChars("\u04f6\u04ee\u04dc\u04f8\u04fe\u04fc\u04fe\u04e0\u04ee\u04e5\u0500\u04f2\u0518\u0514\u0518\u051a\u0513\u04f7\u0511\u04ea\u0512\u04f9\u04dd\u04ed\u0516\u0522\u04df\u0507\u04f7\u051a\u04f3\u0529\u0504\u04e5\u0527\u0518\u051c\u04eb\u04e8\u0504\u0503\u0522\u04f5\u04fb",
                        (byte) 74, 68);
                encryptedStrings[7] = TokenPool.decodeValue("\u0567\u0549\u0578\u053b\u0554\u055a\u0556\u057f\u0550\u057c\u0540\u054e",
                        (byte) 74, 70);
                break;
            case 1:
                encryptedStrings[0] = WordPool.decodeText("\u017c\u017f\u0187\u0157\u0188\u0170\u014e\u015c\u0184\u014f\u0197\u016c\u018c\u0152\u0187\u019c\u0191\u0197\u017d\u015c\u016f\u018f\u0166\u0167",
                        (byte) 74, 66);
                encryptedStrings[1] = CharPool.decodeLiteral("\u0569\u0561\u054f\u056b\u0571\u056f\u0571\u0553\u0561\u0558\u0574\u054a\u0573\u0560\u0568\u056d\u0546\u0584\u0551\u057e\u054b\u054e\u0582\u0566\u0577\u0570\u0556\u0589\u0555\u058c\u058f\u058d\u0557\u057c\u0577\u0561\u0580\u059a\u0560\u0599\u0561\u05a4\u057a\u0595\u05a8\u059d\u0578\u059d\u056f\u057e\u0586\u0593\u0581\u057c\u0579\u057a",
                        (byte) 74, 69);
                encryptedStrings[2] = LiteralPool.decode("\u016c\u017b\u0144\u0167\u0159\u0166\u0161\u0188\u0170\u0151\u015e\u015b",
                        (byte) 74, 65);
                encryptedStrings[3] = EntryPool.decodeChars("\u0504\u04dd\u0503\u050d\u050b\u04e3\u0504\u04e5\u0508\u04ed\u04e2\u04db",
                        (byte) 74, 68);
                encryptedStrings[4] = ValuePool.decodeChars("\u04f6\u04ee\u04dc\u04f8\u04fe\u04fc\u04fe\u04e0\u04ee\u04e5\u0503\u050f\u04d4\u0518\u0513\u04d6\u0510\u0516\u04dc\u04f2\u0511\u04f9\u04d9\u04eb\u04f8\u04f7\u04d8\u0514\u04f8\u04f2\u04e7\u0517\u050c\u04ea\u04eb\u052a\u04ec\u052e\u04fd\u0523\u0534\u0513\u04f1\u04fb",
                        (byte) 74, 68);
                encryptedStrings[5] = CharPool.decodeLiteral("\u053f\u0572\u055b\u0551\u054e\u0579\u0559\u0565\u0573\u055f\u0548\u054e",
                        (byte) 74, 69);
                encryptedStrings[6] = StringPool.decodeString("\u04f6\u04ee\u04dc\u04f8\u04fe\u04fc\u04fe\u04e0\u04ee\u04e5\u0500\u04f2\u0518\u0514\u0518\u051a\u0513\u04f7\u0511\u04ea\u0512\u04f9\u04dd\u04ed\u0516\u0522\u04df\u0507\u04f7\u051a\u04f3\u0529\u0501\u04eb\u0516\u04e5\u04ec\u0505\u052d\u0509\u050f\u050a\u0534\u04fb",
                        (byte) 74, 67);
                encryptedStrings[7] = StringPool.decodeChars("\u04cb\u04fa\u04ca\u04e2\u04fd\u04cf\u04cf\u04dd\u04ca\u04d4\u04de\u04db",
                        (byte) 74, 68);
                break;
            case 2:
                encryptedStrings[0] = FieldPool.decodeString("\u04c3\u04e0\u050c\u0509\u04db\u0502\u04c8\u050e\u04e8\u0513\u04cd\u04e8\u0504\u050b\u050c\u04f1\u0511\u0514\u04dc\u04f3\u04f3\u0515\u0513\u0512\u04e1\u04df\u04f3\u0504\u051f\u0506\u0502\u04e3",
                        (byte) 74, 67);
                break;
            case 4:
                encryptedStrings[0] = MessagePool.decode("\u0184\u0157\u0176\u014c\u014d\u017a\u0161\u014b\u0189\u0160\u0191\u0169\u0178\u0186\u0192\u0198\u0178\u0169\u015b\u0195\u0152\u0174\u0195\u017d\u017b\u019c\u0181\u0179\u0190\u0176\u0169\u0193",
                        (byte) 74, 65);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Bootstrap for the string sites: it looks up a static method of this class by a descriptor
     * from a pool, adapts it with asType to the requested site type and wraps it in a
     * MutableCallSite.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(RsaCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorPool.decodeLiteral("\u0514\u0536\u0538\u0518\u053c\u055b\u0553\u0569\u0555\u0524\u0562\u0558\u0566\u0560\u0529\u054e\u0570\u056f\u0567\u056d\u0567\u053c",
                            (byte) 48, 69), RsaCipher.class.getClassLoader()));
            // asType fails if the found method cannot be adapted to the (int, long) to String type
            // that the sites invoke with invokeExact.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // name is used only in this error message, together with the requested type.
            throw new RuntimeException(TextPool.decodeText("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u0485\u04b8\u04a9\u04b9\u04b3\u0492\u04ae\u0499\u04b3\u048e\u04b2\u04a0\u0138",
                    (byte) 48, 66) + name + SymbolPool.decodeString("\u047f", (byte) 48, 67)
                    + type.toString(), e);
        }
    }

    /**
     * Every stringSite method follows the same pattern: link its call site once, cache the result
     * or the linkage error in its own slot, then call the target with the index and seed.
     */
    private static String stringSite1(int informAddr, long seed)
    {
        // Slot 2 belongs to this method; null means no link has been tried yet.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                // keep returns whatever was stored first, so when threads race every caller uses
                // the same call site.
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so each later call rethrows the same error instead
                // of trying again.
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            // invokeExact needs the exact (int, long) to String type; site() has already checked
            // that the target has this type.
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite4(int informAddr, long seed)
    {
        // Slot 5.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite0(int informAddr, long seed)
    {
        // Slot 0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite2(int informAddr, long seed)
    {
        // Slot 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite3(int informAddr, long seed)
    {
        // Slot 4; the name passed below differs from the other sites, but c uses the name only in
        // its error message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite5(int informAddr, long seed)
    {
        // Slot 6.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String stringSite6(int informAddr, long seed)
    {
        // Slot 7.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite)linkage
                    .get()).getTarget();
            return (String) handle.invokeExact(informAddr, seed);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    /**
     * Slot 1 holds the handle to c that all string sites share as their bootstrap.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle mainImplHandle = MethodHandles.lookup().findStatic(RsaCipher.class, "c",
                        bootstrapType());
                linkage = CallSiteLinkage.keep(1, mainImplHandle, null);
            } catch (ReflectiveOperationException e) {
                // Turns the reflective failure into the matching LinkageError so it can be cached
                // and rethrown like a JVM linkage failure.
                LinkageError err = CallSiteLinkage.failure(e);
                linkage = CallSiteLinkage.keep(1, null, err);
            } catch (LinkageError err) {
                linkage = CallSiteLinkage.keep(1, null, err);
            }
        }
        // Throws the cached error if the lookup failed before.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
        // Matches c's parameters: lookup, name and requested type, returning Object.
        Class<?>[] argTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, argTypes);
    }

    private static MethodType stringSiteType()
    {
        // The shape every string site exposes: an int index and a long seed to a String.
        Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * One immutable cache entry: either the linked object or the error from linking, and get hands
     * back whichever applies.
     */
    private static final class CallSiteLinkage {
        final Object o;
        final LinkageError err;
        /**
         * Eight slots: 0 and 2 to 7 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        CallSiteLinkage(Object o, LinkageError err) {
            this.o = o;
            this.err = err;
        }

        static CallSiteLinkage keep(int index, Object obj, LinkageError err) {
            // compareAndSet from null keeps only the first entry stored; the read after it returns
            // that entry whether or not this call won.
            cells.compareAndSet(index, null, new CallSiteLinkage(obj, err));
            return cells.get(index);
        }

        Object get() {
            if (err != null) {
                // The cached error object is thrown as is, so every caller sees the same instance.
                throw err;
            }

            return o;
        }

        /**
         * T is erased, so this throws any Throwable without declaring it; the RuntimeException
         * return type only lets callers write throw pass(e), and it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Runs a bootstrap that yields a constant value instead of a call site.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                // A bootstrap needs at least the lookup and name parameters, with the lookup
                // first; anything else is rejected.
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] passes the value through
                // invoke, which checks it against that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError, as the JVM does for bootstrap failures.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap for a call site: the result must be a CallSite whose target type equals
         * the requested MethodType in arguments[2].
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // ClassCastException is not an Error, so the catch below wraps it in
                    // BootstrapMethodError.
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) made;
                // Without this check, a target of a different type would make invokeExact fail at
                // every call instead of once at linking.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                // Errors pass through unchanged; anything else becomes a BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError linkage;
            // A cause that already is a LinkageError is returned without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            String msg = e.getMessage();
            // IllegalAccessException maps to IllegalAccessError; other exceptions start as
            // IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(msg);
            } else {
                linkage = new IncompatibleClassChangeError(msg);
            }

            // The checks for missing methods and fields come after the first choice and override
            // it with the more specific error.
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(msg);
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(msg);
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            linkage.initCause(e.getCause() == null ? e : e.getCause());

            return linkage;
        }
    }
}

/*
 * Encrypts and decrypts byte arrays with a key, hiding a fixed-length block of fresh random bytes
 * in front of each plaintext and removing it again after decryption. Optional Base64 wrappers turn
 * the results into text, and a public key can be loaded lazily from a bundled resource. Algorithm
 * names, resource names and error messages come from a small encrypted string table. initStrings
 * fills that table in the static initializer, and a() decodes entries on demand. Each decodeSiteN
 * links a MutableCallSite to a() once through the bootstrap method c, then keeps the result (or
 * the linkage error) in a shared AtomicReferenceArray.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherUtil {

    /**
     * Base64 text of each string-table entry, indexed the same way as decodedStrings; initStrings
     * writes it once during static initialization.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decoded table text; an entry stays null until a() first decodes that
     * index.
     */
    private static String[] decodedStrings;

    /**
     * Lazily loads the key on first call by opening the resource named by a table entry, reading
     * all of its bytes and parsing them as an X.509-encoded public key; later calls return the
     * cached field. A parse or I/O failure is wrapped in a RuntimeException whose message also
     * comes from the table.
     */
    public static PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                try (InputStream in = ResourceUtils.openResource(decodeSite6(keyResourceIndex & maskA, seedLong))) {
                    publicKey = loadPublicKey(ResourceUtils.readAll(in));
                }
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(decodeSite7(publicKeyErrorIndex, publicKeySeed), e);
            }
        }
        return publicKey;
    }

    /**
     * One generator is shared by every padAndEncrypt call to produce the random prefix.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Only getPublicKey assigns this field, and the four wrappers below read it directly, so
     * getPublicKey must have run first or they pass a null key to the cipher.
     */
    private static PublicKey publicKey;

    /**
     * Pads with the random prefix and encrypts with the cached public key; checked crypto failures
     * surface unchecked through encryptChecked.
     */
    public static byte[] encryptPublic(byte[] input) {
        return encryptChecked(input, publicKey);
    }

    /**
     * Decrypts with the cached public key and strips the 4-byte prefix added by padAndEncrypt.
     */
    public static byte[] decryptPublic(byte[] encrypted) {
        return decryptChecked(encrypted, publicKey);
    }

    /**
     * Despite the name, this returns raw bytes: the argument is Base64 text that is decoded,
     * decrypted and stripped of its prefix.
     */
    public static byte[] decryptString(String string) {
        return decryptBase64(string, publicKey);
    }

    /**
     * Returns the padded ciphertext as Base64 text, the inverse of decryptString.
     */
    public static String encryptString(byte[] input) {
        return encryptBase64(input, publicKey);
    }

    public static String encryptBase64(byte[] input, Key key) {
        return Base64.getEncoder().encodeToString(encryptChecked(input, key));
    }

    /**
     * Base64.getDecoder().decode throws IllegalArgumentException on malformed text before any
     * cipher work begins.
     */
    public static byte[] decryptBase64(String string, Key key) {
        return decryptChecked(Base64.getDecoder().decode(string), key);
    }

    /**
     * Converts any checked GeneralSecurityException into a RuntimeException, keeping the original
     * as its cause so callers need no throws clause.
     */
    public static byte[] encryptChecked(byte[] input, Key key) {
        try {
            return padAndEncrypt(input, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeSite2(decodeErrorIndex & decodeIndex, errorIndex), e);
        }
    }

    // Prefixes the input with random bytes before encrypting it.
    public static byte[] padAndEncrypt(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // With the values set in the static block, paddingLength is 4, so a 10-byte input gets a
        // 14-byte buffer.
        byte[] paddedInput = new byte[input.length + paddingLength];
        byte[] salt = new byte[randomLength];
        // New random bytes are drawn on every call, so two encryptions of the same input start
        // from different plaintexts.
        secureRandom.nextBytes(salt);
        // The salt fills offsets 0 to 3 and the input starts at offset 4. These offsets must agree
        // with prefixLength in decryptStripPrefix, or decryption would cut off real data or leave
        // random bytes in place.
        System.arraycopy(salt, randomSourceOffset, paddedInput, randomDestOffset, salt.length);
        System.arraycopy(input, inputSourceOffset, paddedInput, inputDestOffset, input.length);

        return doCipher(paddedInput, key);
    }

    /**
     * Mirror of encryptChecked for the decrypt path; the message for the wrapped exception comes
     * from another table entry.
     */
    public static byte[] decryptChecked(byte[] input, Key key) {
        try {
            return decryptStripPrefix(input, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeSite3(decryptErrorIndex, cipherSeedHigh ^ cipherSeedMask), e);
        }
    }

    // Drops the random prefix that padAndEncrypt put in front of the data.
    public static byte[] decryptStripPrefix(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decrypts the whole buffer first, because the prefix sits inside the ciphertext.
        byte[] paddedOutput = transform(input, key);
        // Drops the first prefixLength bytes (4). A 14-byte result yields the original 10 bytes.
        // Output exactly 4 bytes long yields an empty array, and output shorter than 4 makes
        // copyOfRange throw IllegalArgumentException.
        return Arrays.copyOfRange(paddedOutput, prefixLength, paddedOutput.length);
    }

    /**
     * Creates a fresh Cipher on every call, so no cipher state is shared between threads. The
     * transformation name is read from the string table.
     */
    public static byte[] doCipher(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(decodeSite5(cipherIndexA & cipherIndexB, cipherSeedX));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    /**
     * Same steps as doCipher but in DECRYPT_MODE, with the transformation name read from a
     * separate table lookup.
     */
    public static byte[] transform(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(decodeSite0(cipherModeIndex, cipherSeedLow));
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    /**
     * Expects PKCS#8 DER bytes; the KeyFactory algorithm name is a table entry.
     */
    public static PrivateKey loadPrivateKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(decodeSite1(privateKeyIndex, privateKeySeed)).generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER bytes, as read from the resource in getPublicKey.
     */
    public static PublicKey loadPublicKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(decodeSite4(publicKeyIndex, publicKeySeedLow)).generatePublic(new X509EncodedKeySpec(key));
    }

    /**
     * These fields are all zero until the static block below assigns them. They supply the
     * string-table indexes and seeds passed to the decodeSite calls, and the layout of the random
     * prefix.
     */
    private static int keyResourceIndex = 0;
    private static long seedLong = 0;
    private static int maskA = 0;
    private static int listIndex = 0;
    private static int nullCheckIndex = 0;
    private static int publicKeyErrorIndex = 0;
    private static long publicKeySeed = 0;
    private static int publicKeyIndex = 0;
    private static long publicKeySeedLow = 0;
    private static int privateKeyIndex = 0;
    private static long privateKeySeed = 0;
    private static int decodeErrorIndex = 0;
    private static int decodeIndex = 0;
    private static long errorIndex = 0;
    private static int paddingLength = 0;
    private static int randomLength = 0;
    private static int randomSourceOffset = 0;
    private static int randomDestOffset = 0;
    private static int inputSourceOffset = 0;
    private static int inputDestOffset = 0;
    private static int cipherIndexA = 0;
    private static int cipherIndexB = 0;
    private static long cipherSeedX = 0;
    private static int encryptMode = 0;
    private static int decryptErrorIndex = 0;
    private static long cipherSeedHigh = 0;
    private static long cipherSeedMask = 0;
    private static int prefixLength = 0;
    private static int cipherModeIndex = 0;
    private static long cipherSeedLow = 0;
    private static int decryptMode = 0;
    private static int decodedCount = 0;
    private static int encodedCount = 0;
    private static long stringSeed = 0;
    static {
        // Each value is produced by a bit rotation or by Integer/Long.reverse of a constant. Java
        // masks shift counts to 5 bits for int, so a shift by 40 acts as a shift by 8.
        keyResourceIndex = 0 >>> 40 | 0 << -40;
        seedLong = Long.reverse(-7306094483816186349L);
        maskA = Integer.reverse(-1);
        listIndex = (0 >>> 187 | 0 << -187) & ~0;
        nullCheckIndex = 0 >>> 243 | 0 << -243;
        publicKeyErrorIndex = (2048 >>> 43 | 2048 << -43) & ~0;
        publicKeySeed = Long.reverse(-7306094483816186349L);
        publicKeyIndex = Integer.reverse(1073741824);
        publicKeySeedLow = Long.reverse(-7306094483816186349L);
        privateKeyIndex = Integer.reverse(-1073741824);
        privateKeySeed = Long.reverse(-7306094483816186349L);
        decodeErrorIndex = 67108864 >>> 24 | 67108864 << -24;
        decodeIndex = (-1 >>> 157 | -1 << -157) & ~0;
        errorIndex = Long.reverse(-7306094483816186349L);
        // Shift counts reduce mod 32: 193 & 31 = 1 and -193 & 31 = 31, so 8 >>> 1 | 8 << 31 = 4 |
        // 0 = 4.
        paddingLength = 8 >>> 193 | 8 << ~193 + 1;
        // 536870912 is 2^29, and reversing the bits moves it to 2^2 = 4. inputDestOffset and
        // prefixLength get the same 4, which keeps the encrypt and decrypt layouts aligned.
        randomLength = Integer.reverse(536870912);
        randomSourceOffset = 0 >>> 78 | 0 << ~78 + 1;
        randomDestOffset = (0 >>> 62 | 0 << -62) & ~0;
        inputSourceOffset = Integer.reverse(0);
        inputDestOffset = Integer.reverse(536870912);
        cipherIndexA = Integer.reverse(-1610612736);
        cipherIndexB = (-1 >>> 3 | -1 << -3) & ~0;
        cipherSeedX = Long.reverse(-7306094483816186349L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        decryptErrorIndex = (12288 >>> 171 | 12288 << ~171 + 1) & ~0;
        cipherSeedHigh = Long.reverse(-7594324859967898093L);
        cipherSeedMask = Long.reverse(864691128455135232L);
        prefixLength = Integer.reverse(536870912);
        cipherModeIndex = 224 >>> 229 | 224 << ~229 + 1;
        cipherSeedLow = Long.reverse(-7306094483816186349L);
        decryptMode = Integer.reverse(1073741824);
        // 8388608 is 2^23, and rotating it right by 20 gives 2^3 = 8. encodedCount reverses 2^28
        // to 2^3 = 8, so both arrays hold eight entries.
        decodedCount = (8388608 >>> 20 | 8388608 << ~20 + 1) & ~0;
        encodedCount = Integer.reverse(268435456);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must come after both arrays are allocated, because initStrings writes into
        // encodedStrings.
        initStrings();
    }

    // Bootstrap method for the string call sites; links them to the string decrypter "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherUtil.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.unscramble("\u0491\u04b3\u04b5\u0495\u04b9\u04d8\u04d0\u04e6\u04d2\u04a1\u04df\u04d5\u04e3\u04dd\u04a6\u04cb\u04ed\u04ec\u04e4\u04ea\u04e4\u04b9", (byte) 60, 67), CipherUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended, keeping the original exception as the cause.
            throw new RuntimeException(ByteStringDecoder2.decrypt("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04c2\u04b1\u04bf\u04ca\u04b7\u04c4\u04d1\u04d2\u04cb\u04c7\u04ce\u014f", (byte) 60, 66) + name + ErrorMessageDecoder2.unmask("\u04a3", (byte) 60, 68) + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings during static initialization; it runs before any decodeSite call can
     * reach a().
     */
    private static void initStrings() {
        try {
            stringSeed = -3999322649278686871L;
            // The key material is the fixed seed XORed with a constant that a() also uses.
            final long k = stringSeed ^ 0x281779ce2c9f9e31L;

            final Cipher dec = Cipher.getInstance(new String(new byte[] {(byte) (34 + 34), (byte) (22 + 47), (byte) (66 + 17), (byte) (15 + 32), (byte) (29 + 38), (byte) (41 + 25), (byte) (29 + 38), (byte) (18 + 29), 80, (byte) (7 + 68), (byte) (11 + 56), (byte) (29 + 54), (byte) (52 + 1), (byte) (31 + 49), 97, (byte) (90 + 10), (byte) (99 + 1), (byte) (101 + 4), (byte) (14 + 96), (byte) (91 + 12)}, StandardCharsets.UTF_8));
            final SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (46 + 37)}, StandardCharsets.UTF_8));
            // Packs the long big-endian: element n keeps the top 8 bits after shifting left by
            // 8·n, so k2[0] holds bits 63–56 and k2[7] holds bits 7–0.
            final byte[] k2 = new byte[] {
                    (byte) (k >>> 56),
                    (byte) (k << 8 >>> 56),
                    (byte) (k << 16 >>> 56),
                    (byte) (k << 24 >>> 56),
                    (byte) (k << 32 >>> 56),
                    (byte) (k << 40 >>> 56),
                    (byte) (k << 48 >>> 56),
                    (byte) (k << 56 >>> 56),
            };
            dec.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(k2)), new IvParameterSpec(new byte[8]));
            // With i set to 1, the loop runs once with x = 0 and takes the case-0 branch, which
            // writes indices 0 to 7 and exactly fills the eight-slot array.
            int i = 1;
            for (int x = 0; x < i; x++) {
                switch (x) {
                    case 0: {
                        encodedStrings[0] = TextUnscrambler.decode("\u0120\u012c\u011a\u0121\u013b\u0131\u0125\u00fe\u0138\u0123\u014a\u0118\u010a\u0135\u0106\u0143\u0102\u0121\u012e\u011f\u0141\u011d\u011a\u011b", (byte) 36, 65);
                        encodedStrings[1] = StringDecoderD.reveal("\u0510\u0552\u0531\u0545\u0551\u0555\u0554\u053a\u0532\u0557\u0520\u055c\u0525\u0551\u0548\u0554\u0527\u0522\u0549\u0543\u052a\u0549\u054a\u0561\u0541\u053c\u0566\u0564\u056f\u0535\u0575\u0538\u0543\u0578\u0539\u0544\u0537\u0557\u0557\u053f\u0579\u053d\u054b\u0548", (byte) 36, 69);
                        encodedStrings[2] = CharShifter.decrypt("\u0134\u013c\u011e\u0122\u0134\u0110\u0140\u00ff\u0142\u0140\u0105\u010f", (byte) 36, 66);
                        encodedStrings[3] = StringUnmasker.unmask("\u048e\u0496\u0478\u047c\u048e\u046a\u049a\u0459\u049c\u049a\u045f\u0469", (byte) 36, 68);
                        encodedStrings[4] = LiteralDecoder.restore("\u0510\u0552\u0531\u0545\u0551\u0555\u0554\u053a\u0532\u0557\u0521\u0556\u0534\u055a\u0559\u0561\u0547\u0563\u0522\u0554\u0564\u055b\u0547\u0567\u0546\u0572\u054b\u0574\u0541\u056e\u0560\u0535\u0555\u0578\u055a\u0573\u055c\u055d\u054c\u055a\u057e\u0541\u0571\u0548", (byte) 36, 70);
                        encodedStrings[5] = ConstantDecoder.decode("\u0134\u013c\u011e\u0122\u0134\u0110\u0140\u00ff\u0142\u0140\u0105\u010f", (byte) 36, 65);
                        encodedStrings[6] = TableEntryDecoder.decrypt("\u00f7\u0139\u0118\u012c\u0138\u013c\u013b\u0121\u0119\u013e\u0105\u0138\u012d\u010a\u0139\u0118\u0142\u012c\u010f\u014f\u0141\u014a\u0132\u0135\u0153\u0111\u014a\u0131\u0135\u011c\u0117\u0128\u012b\u013d\u0155\u012c\u014f\u013e\u013a\u015d\u011f\u0140\u0164\u012f", (byte) 36, 66);
                        encodedStrings[7] = SymbolDecoder.unmask("\u048e\u0496\u0478\u047c\u048e\u046a\u049a\u0459\u049c\u049a\u045f\u0469", (byte) 36, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CodePointDecoder.decode("\u0120\u012c\u011a\u0121\u013b\u0131\u0125\u00fe\u0138\u0123\u014b\u011a\u0144\u010a\u0119\u010a\u0140\u011a\u0108\u010e\u0129\u0143\u011a\u011b", (byte) 36, 65);
                        encodedStrings[1] = PayloadDecoder.restore("\u0510\u0552\u0531\u0545\u0551\u0555\u0554\u053a\u0532\u0557\u0520\u055c\u0525\u0551\u0548\u0554\u0527\u0522\u0549\u0543\u052a\u0549\u054a\u0561\u0541\u053c\u0566\u0564\u056f\u0535\u0575\u0538\u056a\u0530\u0576\u0538\u0573\u056c\u0548\u055d\u057e\u0576\u055b\u053c\u0570\u0558\u0581\u0564\u0542\u0584\u055b\u0578\u0560\u058c\u0553\u0554", (byte) 36, 70);
                        encodedStrings[2] = ShortTextDecoder.decrypt("\u0134\u013a\u011d\u00fa\u0102\u0135\u0105\u0102\u011b\u011f\u0101\u010f", (byte) 36, 66);
                        encodedStrings[3] = CharShifter.reveal("\u0541\u0556\u0515\u0531\u055c\u055f\u0529\u051e\u0556\u0540\u051a\u0528", (byte) 36, 69);
                        encodedStrings[4] = EncodedTextReader.decrypt("\u00f7\u0139\u0118\u012c\u0138\u013c\u013b\u0121\u0119\u013e\u0108\u013d\u011b\u0141\u0140\u0148\u012e\u014a\u0109\u013b\u014b\u0142\u012e\u014e\u012d\u0159\u0132\u015b\u0128\u0155\u0147\u011c\u012d\u0129\u013b\u0138\u0123\u0166\u0122\u013a\u015d\u0169\u013a\u012f", (byte) 36, 66);
                        encodedStrings[5] = CodePointDecoder.decode("\u0109\u0141\u0138\u0121\u012e\u0143\u0143\u0144\u013a\u0120\u0122\u010f", (byte) 36, 65);
                        encodedStrings[6] = TableEntryDecoder.unscramble("\u0451\u0493\u0472\u0486\u0492\u0496\u0495\u047b\u0473\u0498\u045f\u0492\u0487\u0464\u0493\u0472\u049c\u0486\u0469\u04a9\u049b\u04a4\u048c\u048f\u04ad\u046b\u04a4\u048b\u048f\u0476\u0471\u0482\u0475\u04b0\u0475\u049c\u048c\u0488\u04b7\u047e\u0495\u04a0\u049c\u0489", (byte) 36, 67);
                        encodedStrings[7] = CharMapDecoder.restore("\u053a\u0530\u0527\u054f\u052e\u053a\u0551\u0539\u0530\u0514\u051a\u0528", (byte) 36, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringRestorer.decode("\u00f8\u011c\u0133\u013b\u0115\u0139\u0132\u00f9\u0127\u0114\u0137\u0119\u0122\u011c\u0137\u0124\u0126\u012b\u0124\u013c\u0141\u011d\u011a\u011b", (byte) 36, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringUnmasker.decode("\u00fc\u0142\u00fe\u0113\u0119\u013e\u0116\u0122\u0104\u0113\u011e\u0122\u0139\u0109\u010a\u011a\u010b\u014a\u0131\u0153\u0144\u012d\u011a\u011b", (byte) 36, 65);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, escape a static initializer path with no
            // throws clause.
            throw rethrow(t);
        }
    }

    // Decrypts the string table entry at the given index once and caches it; linked by name from the bootstrap method c.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with 0x30 and the same constant used in initStrings. The key
        // depends only on the seed argument, not on the index.
        long k = seed ^ 0x30L ^ 0x281779ce2c9f9e31L;
        // Decrypts each index at most once; later calls for that index return the cached string.
        if (decodedStrings[index] == null) {
            Cipher dec;
            SecretKeyFactory fac;
            try {
                dec = Cipher.getInstance(new String(new byte[] {(byte) (30 + 38), (byte) (15 + 54), (byte) (56 + 27), (byte) (24 + 23), (byte) (21 + 46), 66, (byte) (65 + 2), (byte) (17 + 30), (byte) (14 + 66), (byte) (68 + 7), (byte) (13 + 54), (byte) (34 + 49), (byte) (43 + 10), (byte) (40 + 40), (byte) (22 + 75), (byte) (52 + 48), (byte) (84 + 16), (byte) (82 + 23), (byte) (2 + 108), (byte) (80 + 23)}, StandardCharsets.UTF_8));
                fac = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (58 + 25)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported without a cause
                // attached.
                throw new RuntimeException(ErrorTextDecoder.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u0480\u046f\u047d\u0488\u0475\u0482\u048f\u0490\u0489\u0485\u048c", (byte) 27, 65));
            }
            // Same big-endian packing as in initStrings, written as a loop: for i = 1 the shift is
            // 8, and for i = 7 it is 56, leaving the lowest byte.
            byte[] k2 = new byte[8];
            k2[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                k2[i] = (byte) (k << i * 8 >>> 56);
            }
            // Uses an all-zero 8-byte IV, so the decrypted text depends only on the key and the
            // stored bytes.
            dec.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(k2)), new IvParameterSpec(new byte[8]));
            // The index must be 0 to 7; anything else throws ArrayIndexOutOfBoundsException at the
            // cache check above.
            decodedStrings[index] = new String(dec.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses slot 0 of CallSiteLinkage.cells. decodeSite1 to decodeSite7 repeat this pattern with
     * slots 2 to 8, and slot 1 holds the bootstrap handle from linkHandle.
     */
    private static String decodeSite0(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the bootstrap handle with (lookup, name, type). If this throws a
                // LinkageError, that error is stored, so every later call rethrows it instead of
                // trying to link again.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact demands that the call's static type match (int, long)String exactly. The
            // int and long parameters and the (String) cast provide that type, and createSite has
            // already checked the target's type.
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            // pass rethrows the Throwable unchanged, so errors from a() reach the caller without
            // extra wrapping.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Caches a handle to the bootstrap method c in slot 1. A reflective failure is converted to a
     * LinkageError and stored, so get() rethrows it on this call and on every later call.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CipherUtil.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) (linked.get());
    }

    /**
     * Must match c's parameter list (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long)String type that every decode site links and invokes with.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Same linking pattern as decodeSite0, using slot 2.
     */
    private static String decodeSite1(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, using slot 3.
     */
    private static String decodeSite2(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, using slot 4.
     */
    private static String decodeSite3(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, using slot 5.
     */
    private static String decodeSite4(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, using slot 6.
     */
    private static String decodeSite5(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, using slot 7.
     */
    private static String decodeSite6(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses slot 8 and passes a different name, which c uses only in its failure message.
     */
    private static String decodeSite7(int idx, long salt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(linkHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(idx, salt);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Nine cells cover the eight
     * decode sites plus the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer into a slot succeed; re-reading the cell means
         * racing threads all get the same stored outcome.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Replays a stored linkage failure on each use instead of returning a null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the expected MethodType. The result must be
         * a CallSite whose target has exactly that type.
         */
        static Object createSite(MethodHandle b, Object... args) {
            try {
                Object result = b.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors, including LinkageError, pass through unchanged; any other Throwable is
                // wrapped in a BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle b, Object... args) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(b.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps the exception type to the
         * matching error: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }
            // The cause becomes the reflective exception's own cause when it has one, and the
            // exception itself otherwise.
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * The unchecked cast to T is erased at runtime, so any Throwable is thrown as is. The
         * RuntimeException return type lets callers write throw pass(e) so the compiler sees the
         * path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same erased-cast rethrow as pass, used by initStrings.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}

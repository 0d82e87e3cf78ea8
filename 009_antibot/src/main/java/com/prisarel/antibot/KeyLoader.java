package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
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

/**
 * Static helpers for reading and parsing keys and for cipher round trips. Algorithm names,
 * transformation names and error texts come from an encrypted string table that the static
 * initializer fills and that is resolved through cached CallLinkage slots, so every public method
 * depends on class initialization having succeeded.
 */
public class KeyLoader {
    private static int decryptFailureIndex;
    private static long decryptTransformMaskB;
    private static int encryptAlgorithmIndex;
    private static int unpadOffset;
    private static long decryptTransformMaskA;
    private static long decryptErrorMaskA;
    private static int stringTableLength;
    private static int padDestOffset;
    private static int encryptErrorIndex;
    private static long decryptFailureMaskA;
    private static int bufferSize;
    /**
     * Cache of plaintext table entries, indexed like encodedStrings; a null slot means the entry
     * has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long privateAlgorithmMaskA;
    private static int padLength;
    private static int privateAlgorithmIndex;
    /**
     * Shifting zero either way yields zero, so this is 0; ANDed with allBitsMask it forms the
     * table index used by parsePublicKey.
     */
    private static int zeroMask = 0 >>> 121 | 0 << ~121 + 1;
    private static long encryptErrorMaskA;
    private static int decryptErrorIndex;
    private static long encryptTransformMaskB;
    private static long encryptTransformMaskA;
    private static int eofValue;
    /**
     * Set in decodeStringTable, which derives the table key from it.
     */
    private static long bootstrapKey;
    private static int decryptTransformIndex;
    private static long privateAlgorithmMaskB;
    private static int decryptMode;
    private static int ivLength;
    private static int padSrcOffset;
    /**
     * Reversing the bits of all ones gives all ones again, so ANDing with this leaves a value
     * unchanged.
     */
    private static int allBitsMask = Integer.reverse(-1);
    private static int copySrcOffset;
    private static int encryptMode;
    private static int writeOffsetZero;
    private static int ivSrcOffset;
    private static int minCipherLength;
    private static long decryptFailureMaskB;
    private static int stringTableSize;
    private static long encryptErrorMaskB;
    private static long decryptErrorMaskB;
    private static int readOffset;
    /**
     * Passed as the seed for the public-key algorithm name as it stands, unlike the other seeds,
     * which are XORs of two mask fields.
     */
    private static long publicAlgorithmKey = Long.reverse(-6029370020895428337L);
    /**
     * Base64 text of each encrypted entry, written by decodeStringTable and read by a.
     */
    private static String[] encodedStrings;

    static {
        // The form x >>> n | x << ~n + 1 is x >>> n | x << -n, a right rotation of x by n mod 32
        // bits; several assignments below use the same form.
        bufferSize = 32768 >>> 131 | 32768 << ~131 + 1;
        readOffset = Integer.reverse(0);
        // Integer.reverse(-1) is -1, the value InputStream.read returns at end of stream, which
        // ends the copy loop in loadPrivateKey.
        eofValue = Integer.reverse(-1);
        writeOffsetZero = Integer.reverse(0);
        privateAlgorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        // Every ...MaskA field gets the same reversed constant and every ...MaskB field gets
        // another, so each A ^ B seed passed to the resolvers is the same value.
        privateAlgorithmMaskA = Long.reverse(9102724727069438223L);
        privateAlgorithmMaskB = Long.reverse(-3314649325744685056L);
        encryptErrorIndex = (32 >>> 196 | 32 << -196) & ~0;
        encryptErrorMaskA = Long.reverse(9102724727069438223L);
        encryptErrorMaskB = Long.reverse(-3314649325744685056L);
        // padLength, ivLength, padSrcOffset and minCipherLength come from one expression and so
        // share one value: the random prefix fills exactly the bytes before the copied data, and
        // decryptUnpadded rejects ciphertexts shorter than that length.
        padLength = Integer.reverse(536870912);
        ivLength = Integer.reverse(536870912);
        ivSrcOffset = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        padDestOffset = Integer.reverse(0);
        copySrcOffset = 0 >>> 165 | 0 << ~165 + 1;
        padSrcOffset = Integer.reverse(536870912);
        encryptAlgorithmIndex = Integer.reverse(-1073741824);
        encryptTransformMaskA = Long.reverse(9102724727069438223L);
        encryptTransformMaskB = Long.reverse(-3314649325744685056L);
        encryptMode = (67108864 >>> 218 | 67108864 << ~218 + 1) & ~0;
        decryptFailureIndex = Integer.reverse(536870912);
        decryptFailureMaskA = Long.reverse(9102724727069438223L);
        decryptFailureMaskB = Long.reverse(-3314649325744685056L);
        minCipherLength = Integer.reverse(536870912);
        decryptErrorIndex = Integer.reverse(-1610612736);
        decryptErrorMaskA = Long.reverse(9102724727069438223L);
        decryptErrorMaskB = Long.reverse(-3314649325744685056L);
        unpadOffset = (2048 >>> 73 | 2048 << -73) & ~0;
        decryptTransformIndex = Integer.reverse(1610612736);
        decryptTransformMaskA = Long.reverse(9102724727069438223L);
        decryptTransformMaskB = Long.reverse(-3314649325744685056L);
        decryptMode = Integer.reverse(1073741824);
        stringTableSize = Integer.reverse(-536870912);
        stringTableLength = Integer.reverse(-536870912);
        // Both arrays must exist before decodeStringTable runs, because it writes into
        // encodedStrings; their sizes come from the same expression, so indices line up between
        // them.
        decryptedStrings = new String[stringTableSize];
        encodedStrings = new String[stringTableLength];
        // Runs last so that every index and mask field is already set; an exception here aborts
        // class initialization, and every later use of KeyLoader fails.
        decodeStringTable();
    }

    /**
     * Builds a new Cipher on each call from the table entry at decryptTransformIndex and runs one
     * doFinal over the whole input, so no cipher state is shared between calls or threads;
     * decryptUnpadded calls it.
     */
    public static byte[] decryptBlock(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(resolveString0(decryptTransformIndex, decryptTransformMaskA ^ decryptTransformMaskB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Wraps encryptPadded, turning any checked GeneralSecurityException into a RuntimeException
     * that carries a table message and keeps the original as its cause.
     */
    public static byte[] encryptPaddedChecked(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException error) {
            throw new RuntimeException(resolveString1(encryptErrorIndex, encryptErrorMaskA ^ encryptErrorMaskB), error);
        }
    }

    // Fills the encoded string table; entries are decrypted lazily by a(int, long).
    private static void decodeStringTable() {
        try {
            Cipher cipher;
            long key;
            int length;
            // The table key is bootstrapKey XORed with a fixed constant; a derives its key from
            // the call seed XORed with the same constant.
            bootstrapKey = -1112735812350719362L;
            key = bootstrapKey ^ 0x907ac7ca0a384879L;
            // The transformation name and the factory name below are built from byte sums read as
            // UTF-8.
            cipher = Cipher.getInstance(new String(new byte[]{
                    (byte) (42 + 26),
                    (byte) (56 + 13),
                    (byte) (63 + 20),
                    (byte) (41 + 6),
                    (byte) (45 + 22),
                    (byte) (22 + 44),
                    (byte) (3 + 64),
                    (byte) (42 + 5),
                    (byte) (5 + 75),
                    (byte) (35 + 40),
                    (byte) (14 + 53),
                    (byte) (59 + 24),
                    (byte) (32 + 21),
                    (byte) (24 + 56),
                    (byte) (48 + 49),
                    (byte) (78 + 22),
                    (byte) (16 + 84),
                    (byte) (63 + 42),
                    (byte) (5 + 105),
                    (byte) (57 + 46)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) (10 + 58),
                    (byte) (38 + 31),
                    (byte) (25 + 58)
            }, StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian into eight bytes: byte i is shifted to the top and
            // then down by 56, so 0x0102030405060708 gives 1, 2, …, 8.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << (i * 8) >>> 56);
            }
            // DESKeySpec reads the first eight bytes; the IV is a new eight-byte array and is
            // therefore all zeros.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            // With length set to 1 the loop runs once with j = 0, so the case 0 assignments fill
            // entries 0 to 6.
            length = 1;
            for (int j = 0; j < length; j++) {
                switch (j) {
                    case 0:
                        // Each entry comes from a separate decoder that takes an escaped string, a
                        // byte and an int; a later Base64-decodes and decrypts the stored text.
                        encodedStrings[0] = StringDecoderC.decode("\u050f\u04f5\u04f9\u04e1\u050c\u0504\u04fd\u0502\u04e1\u04f8\u04e3\u04ed",
                                (byte) (47 + 33), 68);
                        encodedStrings[1] = StringDecoderF2.decodeString("\u0576\u055c\u0560\u0548\u0573\u056b\u0564\u0569\u0548\u055f\u054a\u0554",
                                (byte) (21 + 59), 69);
                        encodedStrings[2] = StringDecoderK.decodeText("\u04da\u0519\u04e0\u04fa\u04fc\u051e\u04f9\u04df\u04de\u04e6\u0508\u050a\u04e2\u0525\u04fe\u050e\u04eb\u0505\u0528\u04ea\u050e\u0510\u0512\u04eb\u0521\u0521\u052f\u050c\u04f4\u04ed\u0511\u04f9\u050d\u0531\u053e\u0514\u051b\u0501\u0539\u051a\u0511\u0512\u053e\u050d",
                                (byte) (88 - 8), 67);
                        encodedStrings[3] = StringDecoderB4.decodeString("\u0576\u055c\u0560\u0548\u0573\u056b\u0564\u0569\u0548\u055f\u054a\u0554",
                                (byte) (47 + 33), 69);
                        encodedStrings[4] = StringDecoderB.decodeString("\u0541\u0580\u0547\u0561\u0563\u0585\u0560\u0546\u0545\u054d\u056f\u054b\u054a\u054b\u054a\u058b\u0560\u056d\u0588\u058b\u0561\u0551\u0553\u0553\u0585\u055b\u0588\u0581\u0589\u05a2\u0576\u05a2\u0586\u0585\u05a7\u059f\u055f\u0569\u0579\u0586\u057d\u05a9\u0566\u0574",
                                (byte) (65 + 15), 69);
                        encodedStrings[5] = Cipher20.decodeString("\u057b\u0576\u0581\u0582\u0583\u0579\u0544\u058c\u057a\u0546\u0565\u0584\u056b\u0591\u057e\u0588\u058d\u0560\u056d\u0558\u0581\u0572\u0575\u0575\u0571\u059f\u0592\u0556\u05a0\u055a\u0591\u0592",
                                (byte) (64 + 16), 69);
                        encodedStrings[6] = StringDecoderA.decode("\u050f\u04f5\u04f9\u04e1\u050c\u0504\u04fd\u0502\u04e1\u04f8\u04e3\u04ed",
                                (byte) (84 - 4), 68);
                        break;

                    case 1:
                        encodedStrings[0] = StringDecoderB.decodeString("\u0574\u0550\u0556\u053f\u0562\u0568\u055f\u055f\u0580\u0548\u054a\u0554",
                                (byte) (89 - 9), 69);
                        encodedStrings[1] = DebugMessages.decodeMessage("\u014f\u0155\u0199\u0169\u0178\u016e\u0189\u0197\u0173\u0195\u017e\u0167",
                                (byte) 80, 66);
                        encodedStrings[2] = Cipher13.decodeValue("\u0541\u0580\u0547\u0561\u0563\u0585\u0560\u0546\u0545\u054d\u056f\u0571\u0549\u058c\u0565\u0575\u0552\u056c\u058f\u0551\u0575\u0577\u0579\u0552\u0588\u0588\u0596\u0573\u055b\u0554\u0578\u0560\u0583\u059f\u0594\u0584\u05a6\u0586\u0576\u058a\u055f\u05a2\u05a9\u0574",
                                (byte) (67 + 13), 70);
                        encodedStrings[3] = Cipher6.decodeEntry("\u018a\u0159\u0196\u0190\u019d\u016c\u018a\u016f\u015c\u016d\u0194\u0167",
                                (byte) (10 + 70), 65);
                        encodedStrings[4] = StringDecoderC.decodeString("\u0541\u0580\u0547\u0561\u0563\u0585\u0560\u0546\u0545\u054d\u056f\u054b\u054a\u054b\u054a\u058b\u0560\u056d\u0588\u058b\u0561\u0551\u0553\u0553\u0585\u055b\u0588\u0581\u0589\u05a2\u0576\u05a2\u058e\u0573\u0562\u0565\u0575\u0568\u05a3\u0562\u0587\u0589\u0566\u0574",
                                (byte) (87 - 7), 69);
                        encodedStrings[5] = Cipher5.decode("\u0514\u050f\u051a\u051b\u051c\u0512\u04dd\u0525\u0513\u04df\u04fe\u051d\u0504\u052a\u0517\u0521\u0526\u04f9\u0506\u04f1\u051a\u0512\u052f\u0508\u050b\u0533\u0515\u0517\u0518\u0534\u0517\u0535\u050b\u0508\u0528\u0519\u051a\u04fb\u0540\u0545\u0519\u0533\u0507\u050d",
                                (byte) (61 + 19), 68);
                        encodedStrings[6] = StringDecoderC2.decodeText("\u04f6\u04fd\u04f2\u04f6\u04fc\u04f7\u04fe\u0506\u04f4\u04e2\u0504\u04ed",
                                (byte) (89 - 9), 67);
                        break;

                    case 2:
                        encodedStrings[0] = Cipher10.decodeValue("\u0575\u0577\u0583\u055f\u0553\u054a\u055b\u058b\u0564\u0587\u0563\u0554",
                                (byte) (58 + 22), 70);
                        break;

                    case 4:
                        encodedStrings[0] = Cipher10.decode("\u04fa\u050d\u0501\u04fd\u04df\u04f7\u0520\u04db\u0518\u04f0\u0514\u0512\u051d\u051e\u051c\u04ec\u0509\u0505\u04eb\u050d\u04eb\u050b\u04f8\u04f9",
                                (byte) (82 - 2), 68);
                        break;
                }
            }
        } catch (Throwable $ex) {
            // rethrow throws the original Throwable unwrapped, so checked exceptions leave the
            // static initializer unchanged.
            throw rethrow($ex);
        }
    }

    /**
     * Counterpart of encryptPaddedChecked. It strips the prefix via decryptUnpadded and wraps
     * checked security failures, but the unchecked IllegalArgumentException for short input passes
     * through unwrapped.
     */
    public static byte[] decryptChecked(byte[] data, Key key) {
        try {
            return decryptUnpadded(data, key);
        } catch (GeneralSecurityException error) {
            throw new RuntimeException(resolveString2(decryptFailureIndex, decryptFailureMaskA ^ decryptFailureMaskB), error);
        }
    }

    /**
     * Decodes DER SubjectPublicKeyInfo bytes (X.509 encoding) with the KeyFactory named by the
     * table entry at zeroMask & allBitsMask, which is index 0.
     */
    public static PublicKey parsePublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(resolveString3(zeroMask & allBitsMask, publicAlgorithmKey)).generatePublic(new X509EncodedKeySpec(data));
    }

    // Bootstrap for the string call sites; binds them to the static method named "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is the static method found by name and
        // descriptor, adapted with asType to the requested type; CallLinkage.site then checks that
        // the target type equals the type it asked for.
        try {
            return new MutableCallSite(lookup.findStatic(KeyLoader.class,
                            new String(new byte[]{(byte) (83 + 14)}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderB.decodeText("\u041f\u0441\u0443\u0423\u0447\u0466\u045e\u0474\u0460\u042f\u046d\u0463\u0471\u046b\u0434\u0459\u047b\u047a\u0472\u0478\u0472\u0447",
                                    (byte) 22, 67), KeyLoader.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(Cipher5.decodeMessage("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u047a\u0482\u0473\u0484\u0477\u0481\u046a\u047d\u0485\u048f\u0490\u0103",
                            (byte) (52 - 30), 66) + name + ErrorTextDecoder.decodeMessage("\u00e5", (byte) (48 - 26), 66) + type.toString(), ex);
        }
    }

    /**
     * Same shape as decryptBlock, but it uses the table entry at encryptAlgorithmIndex and
     * encryptMode; encryptPadded calls it with the prefixed buffer.
     */
    public static byte[] encryptBlock(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(resolveString4(encryptAlgorithmIndex, encryptTransformMaskA ^ encryptTransformMaskB));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on the seed, the fixed 0x4b and the constant shared with
        // decodeStringTable, so a different seed gives a different key and a different or failed
        // decryption.
        long mask = seed ^ 0x4bL ^ 0x907ac7ca0a384879L;
        // Only the first call for an index decrypts; later calls return the cached string. An
        // index outside the table throws ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        (byte) (35 + 33),
                        (byte) (37 + 32),
                        (byte) (4 + 79),
                        (byte) (17 + 30),
                        (byte) (58 + 9),
                        (byte) (16 + 50),
                        (byte) (38 + 29),
                        (byte) (35 + 12),
                        (byte) (79 + 1),
                        (byte) (38 + 37),
                        (byte) (53 + 14),
                        (byte) (10 + 73),
                        (byte) (45 + 8),
                        (byte) (33 + 47),
                        (byte) (10 + 87),
                        (byte) (42 + 58),
                        (byte) (39 + 61),
                        (byte) (28 + 77),
                        (byte) (45 + 65),
                        (byte) (63 + 40)
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                        (byte) (37 + 31),
                        (byte) (38 + 31),
                        (byte) (36 + 47)
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(Cipher15.decode("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0829\u0831\u0822\u0833\u0826\u0830\u0819\u082c\u0834\u083e\u083f",
                        (byte) (84 - 29), 68));
            }

            // Same big-endian split of the 64-bit mask into eight key bytes as in
            // decodeStringTable.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (mask << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Entry text is Base64-decoded, decrypted and read as UTF-8. The result is stored
            // before returning, so the cache check above finds it on the next call.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Reads the whole file into memory and parses it as PKCS#8 through parsePrivateKey; the stream
     * closes when the try block ends, after parsing, whether or not parsing throws.
     */
    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ByteArrayOutputStream outputStream;
        int bytesRead;
        byte[] buffer;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            outputStream = new ByteArrayOutputStream();
            buffer = new byte[bufferSize];

            // read returns the number of bytes placed at readOffset, or eofValue at end of stream.
            // Only that number of bytes is appended, so a short final read adds no stale bytes
            // from earlier reads.
            while ((bytesRead = inputStream.read(buffer, readOffset, buffer.length)) != eofValue) {
                outputStream.write(buffer, writeOffsetZero, bytesRead);
            }
            return parsePrivateKey(outputStream.toByteArray());
        }
    }

    // Prefixes the data with random bytes before encrypting it.
    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // For 10 input bytes the buffer is 10 + padLength bytes. The random bytes go to the front
        // at padDestOffset and the data starts at padSrcOffset, so together the two copies fill
        // the buffer.
        byte[] paddedBuffer = new byte[data.length + padLength];
        byte[] randomBytes = new byte[ivLength];
        // The prefix is refilled from StringCipher.random on every call.
        StringCipher.random.nextBytes(randomBytes);
        System.arraycopy(randomBytes, ivSrcOffset, paddedBuffer, padDestOffset, randomBytes.length);
        System.arraycopy(data, copySrcOffset, paddedBuffer, padSrcOffset, data.length);
        // The whole buffer, prefix included, goes through a single encryptBlock call;
        // decryptUnpadded removes the prefix after decryption.
        return encryptBlock(paddedBuffer, key);
    }

    /**
     * Decodes PKCS#8 DER bytes with the KeyFactory named by the table entry at
     * privateAlgorithmIndex.
     */
    public static PrivateKey parsePrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(resolveString5(privateAlgorithmIndex, privateAlgorithmMaskA ^ privateAlgorithmMaskB)).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    public static byte[] decryptUnpadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Checks only the ciphertext length; the exception message is the table text followed by
        // the actual length.
        if (data.length < minCipherLength) {
            throw new IllegalArgumentException(resolveString6(decryptErrorIndex, decryptErrorMaskA ^ decryptErrorMaskB) + data.length);
        }

        byte[] decrypted = decryptBlock(data, key);
        // Drops the first unpadOffset bytes of the plaintext. A round trip with encryptPadded
        // returns the original data only when unpadOffset equals padLength; a plaintext shorter
        // than unpadOffset makes copyOfRange throw.
        return Arrays.copyOfRange(decrypted, unpadOffset, decrypted.length);
    }

    /**
     * Throws its argument unchanged. The unchecked cast to T is erased, so checked exceptions pass
     * without wrapping, and the declared return type lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable $ex) throws T {
        throw (T) $ex;
    }

    /**
     * Links cell 0 once, caching a linkage error as well, then invokes the target with the index
     * and seed to obtain the plaintext table entry.
     */
    private static String resolveString0(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(0);
        if (l == null) {
            try {
                // The bootstrap receives this class's lookup, a name and the (int, long) to String
                // type, which are the three arguments c expects.
                l = CallLinkage.keep(0, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                // A failed link is stored and rethrown by get on every later call; linking is not
                // retried.
                l = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            // Exceptions from the target, including checked cryptographic exceptions from a, are
            // rethrown unchanged.
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap c, which all string resolvers share.
     */
    private static MethodHandle resolveHandle() {
        CallLinkage l = CallLinkage.cells.get(1);
        if (l == null) {
            try {
                l = CallLinkage.keep(1, MethodHandles.lookup().findStatic(KeyLoader.class, "c", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError so that they are
                // cached and rethrown like the other link errors.
                l = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                l = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Matches the parameters of c: lookup, name and type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The type that every string call site must have; site compares the target's type with it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same as resolveString0, using cell 2.
     */
    private static String resolveString1(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(2);
        if (l == null) {
            try {
                l = CallLinkage.keep(2, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Same as resolveString0, using cell 3.
     */
    private static String resolveString2(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(3);
        if (l == null) {
            try {
                l = CallLinkage.keep(3, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Same as resolveString0, using cell 4.
     */
    private static String resolveString3(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(4);
        if (l == null) {
            try {
                l = CallLinkage.keep(4, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Same as resolveString0, using cell 5.
     */
    private static String resolveString4(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(5);
        if (l == null) {
            try {
                l = CallLinkage.keep(5, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Same as resolveString0, using cell 6.
     */
    private static String resolveString5(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(6);
        if (l == null) {
            try {
                l = CallLinkage.keep(6, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Same as resolveString0, using cell 7.
     */
    private static String resolveString6(int idx, long key) {
        CallLinkage l = CallLinkage.cells.get(7);
        if (l == null) {
            try {
                l = CallLinkage.keep(7, CallLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable $ex) {
            throw CallLinkage.pass($ex);
        }
    }

    /**
     * Each slot holds either a linked value or the LinkageError raised while linking; the eight
     * cells cover indices 0 to 7 as used by the resolvers above.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread install a slot. The method returns whatever
         * ended up stored, so racing callers all use the same linkage even if their own attempt
         * lost.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored linkage error instead of returning a value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object s = bootstrap.invokeWithArguments(args);
                if (!(s instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) s).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return s;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, calls it, then
         * converts the result through an identity handle for the class in args[2], which fails if
         * the value does not fit that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                Object v = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(v);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a linked call would raise. A
         * LinkageError cause is returned as it is; otherwise the matching subtype is built, and
         * its cause is set to the exception's cause, or to the exception itself when it has none.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError h = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) h = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) h = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) h = new NoSuchFieldError(e.getMessage());
            h.initCause(e.getCause() == null ? e : e.getCause());
            return h;
        }

        /**
         * Same unchecked rethrow as KeyLoader.rethrow, used for exceptions thrown by invoked
         * targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable $ex) throws T {
            throw (T) $ex;
        }
    }
}

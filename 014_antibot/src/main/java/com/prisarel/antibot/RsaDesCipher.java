/*
 * Encrypts and decrypts byte arrays with a caller-supplied java.security.Key. It adds a random
 * prefix before encryption and strips it after decryption, and builds Base64 and default-key
 * variants on top. The default key is a public key read lazily from an embedded resource and
 * cached in encryptedStrings. Algorithm names and exception messages come through callSite0 to
 * callSite7; each links a MutableCallSite once through the bootstrap method c and caches it in a
 * shared CallSiteLinkage cell. The static initializer runs in a fixed order: numeric fields, then
 * string tables, then the encrypted table, then the random source for prefixes.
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

public class RsaDesCipher {
    /**
     * The uncommented int and long fields are set in the static initializer. They serve as array
     * offsets and lengths, Cipher modes, list indexes and the (int, long) arguments handed to
     * callSite0 through callSite7.
     */
    private static long keyLongAc;
    private static int switchSeedS;
    private static int keyLongT;
    /**
     * Evaluates to 0. It is passed with fileHelper to callSite3 to get the resource name that
     * getPublicKey opens.
     */
    private static int decryptedCache = Integer.reverse(0);
    private static long intKeyF;
    private static int nameIndexA;
    private static int keyLongE;
    private static int intKeyR;
    private static long desSeed;
    private static int keyLongG;
    /**
     * Cached default public key. It stays null until getPublicKey loads it, and the
     * *WithDefaultKey methods read it directly.
     */
    private static PublicKey encryptedStrings;
    private static long keyLongH;
    private static int keyLongW;
    private static long keyLongV;
    /**
     * Cache of decrypted constants, filled lazily by a. It is created with the same length as
     * emptyKeyIndex, so an index valid in one is valid in the other.
     */
    private static String[] context;
    private static int keyLongAf;
    private static int keyLongD;
    private static int keyLongO;
    private static int maskOne;
    /**
     * Base64 ciphertexts that a decrypts on demand; loadEncryptedStrings writes them during class
     * initialization.
     */
    private static String[] emptyKeyIndex;
    private static int keyLongL;
    private static int intKeyN;
    /**
     * Source of the random prefix bytes in encryptSalted; assigned last in the static initializer.
     */
    private static final SecureRandom decryptedStrings;
    private static int intKeyX;
    private static long fileHelper = Long.reverse(417561907353077931L);
    private static long keyLongZ;
    private static int intKeyP;
    private static int keyLongAe;
    private static long maskTwo;
    private static int keyLongQ;
    private static long keyLongK;
    private static int zeroInt;
    private static long nameIndexJ;
    private static long keyLongY;
    private static int intKeyAg;
    private static long levelM;
    private static int keyLongAb;
    /**
     * Evaluates to 0 because every operand is 0. getPublicKey uses it as the index into a
     * one-element list, where any other value would throw IndexOutOfBoundsException.
     */
    private static int zeroIndex = (0 >>> 116 | 0 << ~116 + 1) & ~0;

    /**
     * Unchecked wrapper over encryptSalted: any GeneralSecurityException becomes a
     * RuntimeException whose message comes from callSite0, with the original kept as cause.
     */
    public static byte[] encrypt(byte[] bs, Key key) {
        try {
            return encryptSalted(bs, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(callSite0(keyLongL, levelM), e);
        }
    }

    // Prepends random bytes to the data before encrypting it.
    public static byte[] encryptSalted(byte[] bs, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The output array is intKeyN bytes longer than the input, leaving room for the random
        // prefix. An empty input yields just the prefix area.
        byte[] bs1 = new byte[bs.length + intKeyN];
        byte[] bs2 = new byte[keyLongO];
        // Fresh random bytes on each call, so the plaintext given to the cipher differs every
        // time, even for equal inputs.
        decryptedStrings.nextBytes(bs2);
        // The prefix lands at offset 0 of bs1, since intKeyP and keyLongQ both evaluate to 0.
        System.arraycopy(bs2, intKeyP, bs1, keyLongQ, bs2.length);
        // switchSeedS is built from the same expression as intKeyN, so the data starts right after
        // the extra space and ends at the last byte of bs1.
        System.arraycopy(bs, intKeyR, bs1, switchSeedS, bs.length);
        return encryptRaw(bs1, key);
    }

    // Decrypts the data and drops the random prefix added by encryptSalted.
    public static byte[] decryptSalted(byte[] bs, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The prefix is part of the ciphertext, so it can only be removed after the whole block is
        // decrypted.
        byte[] bs1 = decryptRaw(bs, key);
        // Drops the first maskOne bytes. For a round trip this count must match the prefix length
        // written by encryptSalted. A decrypted result shorter than maskOne makes copyOfRange
        // throw.
        return Arrays.copyOfRange(bs1, maskOne, bs1.length);
    }

    public static String encryptToBase64WithDefaultKey(byte[] bs) {
        // Reads the cached field as it stands, so getPublicKey must have run first or a null key
        // reaches the cipher.
        return encryptToBase64(bs, encryptedStrings);
    }

    /**
     * Mirror of encrypt for decryptSalted, with the exception message taken from callSite1.
     */
    public static byte[] decrypt(byte[] bs, Key key) {
        try {
            return decryptSalted(bs, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(callSite1(intKeyX, keyLongY ^ keyLongZ), e);
        }
    }

    // Fills the table of encrypted string constants.
    private static void loadEncryptedStrings() {
        try {
            desSeed = -3092915325849644141L;
            // The DES key for the table comes from desSeed XOR a fixed mask; a applies the same
            // mask, plus 0x33, to its own long argument.
            long l = desSeed ^ 0x6c02339e046e9358L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{
                    (byte) (49 + 19), (byte) (19 + 50), (byte) (45 + 38), (byte) (38 + 9), (byte) (5 + 62), (byte) (47 + 19), (byte) (5 + 62), (byte) (18 + 29), (byte) (71 + 9), (byte) (39 + 36), (byte) (8 + 59), (byte) (61 + 22), 53, (byte) (76 + 4), (byte) (34 + 63), (byte) (77 + 23), (byte) (93 + 7), (byte) (73 + 32), (byte) (75 + 35), 103
            }, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), 69, 83}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            // Splits l into 8 key bytes, most significant first, where byte i is (l << 8i) >>> 56.
            // For l = 0x0102030405060708, bs becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            bs[0] = (byte) (int) (l >>> 56);

            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (l << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // With count set to 1, the loop runs once and the case 0 branch writes slots 0 to 7 of
            // emptyKeyIndex.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        emptyKeyIndex[0] = LogCodec.decodeConstant("\u0548\u0509\u054c\u0525\u0555\u0537\u0523\u050f\u052c\u054e\u0517\u0533\u052c\u0547\u051c\u0531\u0537\u0541\u0561\u0544\u0563\u052f\u052c\u052d", (byte) 29, 70);
                        emptyKeyIndex[1] = StringDecoderJ.decodeString("\u0106\u00f0\u0121\u010d\u00f0\u0100\u0122\u0139\u0106\u0126\u0136\u00f5\u010d\u0109\u011a\u0142\u0110\u010b\u0142\u00fc\u011e\u0116\u013a\u0125\u0126\u0123\u012a\u0146\u0121\u0126\u0109\u0122\u0150\u011c\u0123\u010d\u010d\u0111\u010a\u014c\u0113\u0119\u014a\u0121", (byte) 29, 66);
                        emptyKeyIndex[2] = StringDecoder3.decodeValue("\u047f\u047f\u0482\u0442\u0455\u043c\u0466\u0448\u0449\u0487\u0481\u0454", (byte) 29, 68);
                        emptyKeyIndex[3] = StringDecoderJ.decodeValue("\u047f\u047f\u0482\u0442\u0455\u043c\u0466\u0448\u0449\u0487\u0481\u0454", (byte) 29, 68);
                        emptyKeyIndex[4] = ResourceKeyTable.decodeLiteral("\u0459\u0443\u0474\u0460\u0443\u0453\u0475\u048c\u0459\u0479\u048c\u0462\u0470\u0449\u0467\u0495\u0494\u0496\u046c\u0452\u0466\u0470\u0467\u0475\u0457\u047e\u049a\u0489\u0496\u046b\u0455\u045e\u0493\u04a6\u0499\u0499\u0493\u0477\u0473\u046a\u0488\u0487\u047f\u0474", (byte) 29, 67);
                        emptyKeyIndex[5] = StringDecoder09.decodeText("\u012c\u012c\u012f\u00ef\u0102\u00e9\u0113\u00f5\u00f6\u0134\u012e\u0101", (byte) 29, 65);
                        emptyKeyIndex[6] = StringDecoder15.decodeConstant("\u0526\u0510\u0541\u052d\u0510\u0520\u0542\u0559\u0526\u0546\u0558\u0535\u052e\u0531\u0537\u0561\u0531\u0534\u0541\u053e\u0553\u0563\u0548\u0541\u0546\u0542\u0522\u0555\u053d\u0567\u055b\u0528\u053b\u0561\u052e\u054e\u055e\u0577\u0566\u054d\u0559\u0579\u0576\u0541", (byte) 29, 70);
                        emptyKeyIndex[7] = StringDecoderL.decodeLiteral("\u047f\u047f\u0482\u0442\u0455\u043c\u0466\u0448\u0449\u0487\u0481\u0454", (byte) 29, 67);
                        break;
                    case 1:
                        emptyKeyIndex[0] = ResourceKeyTable.decodeString("\u0128\u00e9\u012c\u0105\u0135\u0117\u0103\u00ef\u010c\u012e\u00f8\u0116\u012c\u0131\u011b\u00fd\u0121\u010c\u0133\u0122\u0115\u011f\u010c\u010d", (byte) 29, 66);
                        emptyKeyIndex[1] = StringDecoder104.decodeEntry("\u0526\u0510\u0541\u052d\u0510\u0520\u0542\u0559\u0526\u0546\u0556\u0515\u052d\u0529\u053a\u0562\u0530\u052b\u0562\u051c\u053e\u0536\u055a\u0545\u0546\u0543\u054a\u0566\u0541\u0546\u0529\u0542\u0565\u0543\u0544\u056f\u0575\u0573\u0562\u0544\u0547\u0533\u056b\u056e\u0571\u0572\u0576\u0555\u057b\u0551\u0552\u0561\u055e\u055f\u054c\u054d", (byte) 29, 69);
                        emptyKeyIndex[2] = StringDecoderJ.decodeString("\u0129\u0132\u0126\u0107\u012c\u0129\u0117\u00f6\u010a\u0109\u0132\u0101", (byte) 29, 66);
                        emptyKeyIndex[3] = StringDecoder9.decodeLiteral("\u0451\u047c\u0447\u0440\u0461\u0459\u047d\u0462\u0488\u0445\u0467\u0454", (byte) 29, 67);
                        emptyKeyIndex[4] = StringDecoder102.decodeValue("\u0459\u0443\u0474\u0460\u0443\u0453\u0475\u048c\u0459\u0479\u048c\u0462\u0470\u0449\u0467\u0495\u0494\u0496\u046c\u0452\u0466\u0470\u0467\u0475\u0457\u047e\u049a\u0489\u0496\u046b\u0455\u045e\u0483\u0472\u047d\u0483\u0461\u04a7\u04ab\u0494\u048d\u047b\u048b\u0474", (byte) 29, 68);
                        emptyKeyIndex[5] = LogCodec.decodeString("\u00ff\u0133\u00ff\u0101\u0127\u0126\u00f6\u0129\u00f0\u0125\u0108\u0101", (byte) 29, 66);
                        emptyKeyIndex[6] = StringDecoder14.decodeEntry("\u0526\u0510\u0541\u052d\u0510\u0520\u0542\u0559\u0526\u0546\u0558\u0535\u052e\u0531\u0537\u0561\u0531\u0534\u0541\u053e\u0553\u0563\u0548\u0541\u0546\u0542\u0522\u0555\u053d\u0567\u055b\u0528\u0532\u054d\u055c\u0566\u0554\u0573\u0540\u0539\u0548\u0566\u055c\u0541", (byte) 29, 69);
                        emptyKeyIndex[7] = StringDecoder104.decodeConstant("\u0545\u052a\u051c\u0555\u0523\u0509\u0540\u0531\u0515\u054a\u0538\u0521", (byte) 29, 70);
                        break;
                    case 2:
                        emptyKeyIndex[0] = ByteStringTool.decodeLiteral("\u0485\u045c\u0464\u0462\u0455\u048b\u0454\u047f\u048e\u0483\u0479\u0454", (byte) 29, 67);
                        break;
                    case 4:
                        emptyKeyIndex[0] = StringDecoderL.decodeLiteral("\u0471\u0483\u0454\u0488\u0452\u047b\u045a\u047b\u0447\u046c\u048a\u044b\u045e\u0486\u0489\u0475\u0481\u0472\u046c\u046f\u0452\u0472\u045f\u0460", (byte) 29, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure out unchanged, checked or not. Because this runs inside the
            // static initializer, an exception aborts class initialization and leaves the class
            // unusable.
            throw rethrowUnchecked(thrown);
        }
    }

    public static byte[] decryptWithDefaultKey(byte[] bs) {
        // Reads encryptedStrings directly, so getPublicKey must have loaded it first.
        return decrypt(bs, encryptedStrings);
    }

    public static byte[] decryptBase64(String s, Key key) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException before any decryption;
        // that exception is not wrapped.
        return decrypt(Base64.getDecoder().decode(s), key);
    }

    public static PublicKey readPublicKey(byte[] bs) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key algorithm name comes from callSite2. The bytes must be a DER X.509
        // SubjectPublicKeyInfo, or generatePublic throws InvalidKeySpecException.
        KeyFactory keyFactory = KeyFactory.getInstance(callSite2(keyLongG, keyLongH));
        return keyFactory.generatePublic(new X509EncodedKeySpec(bs));
    }

    public static PublicKey getPublicKey() {
        // Loads only on the first call; later calls return the cached key without touching the
        // resource.
        if (encryptedStrings == null) {
            try {
                InputStream inputStream = EmbeddedResources.openResource(callSite3(decryptedCache, fileHelper));

                try {
                    encryptedStrings = readPublicKey(EmbeddedResources.readAll(inputStream));
                } catch (Throwable e) {
                    // keyLongD is 0, so get returns the stream itself. This is just a null check
                    // before closing the stream on the error path.
                    if (Collections.singletonList(inputStream).get(keyLongD) != null) {
                        inputStream.close();
                    }

                    // Rethrows the original failure after closing. GeneralSecurityException and
                    // IOException are then wrapped by the outer catch; other throwables pass out
                    // unwrapped.
                    throw e;
                }

                // Success path: the stream is closed only after the key has been parsed.
                if (Collections.singletonList(inputStream).get(zeroIndex) != null) {
                    inputStream.close();
                }
            } catch (GeneralSecurityException | IOException e) {
                // The message comes from callSite4 and the cause is kept. encryptedStrings stays
                // null, so the next call retries the load.
                throw new RuntimeException(callSite4(RsaDesCipher.keyLongE, intKeyF), e);
            }
        }

        return encryptedStrings;
    }

    public static byte[] decryptBase64WithDefaultKey(String s) {
        // Uses the cached field as it stands, like the other default-key methods.
        return decryptBase64(s, encryptedStrings);
    }

    /**
     * Bootstrap for the callSite methods. It looks up a static method of this class whose name is
     * built from a byte array and whose descriptor is decoded at runtime, then adapts it with
     * asType to the requested type. Every site here requests (int, long) returning String. The
     * name s is used only in the error message.
     */
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RsaDesCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decodeConstant("\u0532\u0554\u0556\u0536\u055a\u0579\u0571\u0587\u0573\u0542\u0580\u0576\u0584\u057e\u0547\u056c\u058e\u058d\u0585\u058b\u0585\u055a", (byte) 78, 70), RsaDesCipher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException naming s and type.
            // CallSiteLinkage.site wraps that in a BootstrapMethodError, which the callSite
            // methods then store as their cell's error.
            throw new RuntimeException(StringDecoderJ.decodeLiteral("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u087b\u084e\u0877\u085b\u084a\u087b\u086a\u0882\u087f\u0880\u0880\u0875\u0876\u0852\u0885\u04fb", (byte) 78, 67) + s + StringDecoder104.decodeLiteral("\u04d9", (byte) 78, 67) + type.toString(), e);
        }
    }

    public static PrivateKey readPrivateKey(byte[] bs) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects a DER PKCS#8 encoded private key; the algorithm name comes from callSite5.
        KeyFactory keyFactory = KeyFactory.getInstance(callSite5(zeroInt, nameIndexJ ^ keyLongK));
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bs));
    }

    public static String encryptToBase64(byte[] bs, Key key) {
        // Encodes with the standard Base64 alphabet and padding, which decryptBase64 accepts back.
        return Base64.getEncoder().encodeToString(encrypt(bs, key));
    }

    public static byte[] encryptRaw(byte[] bs, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher per call keeps instances from being shared across threads; the
        // transformation name comes from callSite6.
        Cipher instance = Cipher.getInstance(callSite6(keyLongT & nameIndexA, keyLongV));
        // keyLongW supplies the Cipher mode, separate from the keyLongAe mode used by decryptRaw.
        instance.init(keyLongW, key);
        return instance.doFinal(bs);
    }

    // Decrypts and caches the string constant stored at the given index.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Forms the DES key by XORing the caller's long with 0x33 and with the mask that
        // loadEncryptedStrings also uses.
        long l1 = l ^ 0x33L ^ 0x6c02339e046e9358L;
        // Decrypts only on a cache miss; an i outside the table throws
        // ArrayIndexOutOfBoundsException here.
        if (context[i] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{
                        (byte) (22 + 46), (byte) (42 + 27), (byte) (29 + 54), (byte) (14 + 33), (byte) (42 + 25), (byte) (16 + 50), (byte) (7 + 60), (byte) (22 + 25), (byte) (47 + 33), (byte) (3 + 72), (byte) (63 + 4), (byte) (50 + 33), 53, (byte) (71 + 9), 97, (byte) (64 + 36), (byte) (24 + 76), (byte) (92 + 13), (byte) (15 + 95), (byte) (90 + 13)
                }, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (53 + 15), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Missing algorithm or padding support is reported without the original exception
                // as cause.
                throw new RuntimeException(MessageCodec.decodeText("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u0461\u0434\u045d\u0441\u0430\u0461\u0450\u0468\u0465\u0466\u0466\u045b\u045c\u0438\u046b", (byte) 3, 65));
            }

            byte[] bs = new byte[8];
            // Same most-significant-first byte split as in loadEncryptedStrings.
            bs[0] = (byte) (int) (l1 >>> 56);

            for (int i1 = 1; i1 < 8; i1++) {
                bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
            }

            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and caches the text as UTF-8, so later
            // calls with the same i skip all cipher work.
            context[i] = new String(instance.doFinal(Base64.getDecoder().decode(emptyKeyIndex[i])), StandardCharsets.UTF_8);
        }

        return context[i];
    }

    public static byte[] decryptRaw(byte[] bs, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name comes from callSite7 and the mode from keyLongAe; both are fixed
        // once class initialization is done.
        Cipher instance = Cipher.getInstance(callSite7(keyLongAb, keyLongAc ^ maskTwo));
        instance.init(keyLongAe, key);
        return instance.doFinal(bs);
    }

    public static byte[] encryptWithDefaultKey(byte[] bs) {
        return encrypt(bs, encryptedStrings);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int keyIndex, long cryptoSeed) {
        // Cell 0 belongs to this site; only the first call links it.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(0);
        if (siteCell == null) {
            try {
                // Links through the bootstrap handle with a lookup, a name and the (int, long) to
                // String type. site() checks that the returned target has exactly that type.
                siteCell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is cached, so every later call rethrows the same LinkageError
                // instead of retrying.
                siteCell = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static types, hence the (String) cast and the plain int
            // and long arguments.
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            // Rethrows target exceptions unchanged, checked ones included.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c, shared by all callSite methods. A failed lookup is cached
        // and rethrown by get on every later call.
        CallSiteLinkage bootCell = CallSiteLinkage.cells.get(1);
        if (bootCell == null) {
            try {
                bootCell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RsaDesCipher.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is converted to the matching LinkageError so the
                // cell can store a single error type.
                bootCell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                bootCell = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) bootCell.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's parameter list (Lookup, String, MethodType), or findStatic fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Every callSite method links to this type, and invokeExact relies on it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int keyIndex, long cryptoSeed) {
        // Same pattern as callSite0, using cell 2. Each callSite method owns one cell (0 and 2 to
        // 8), while cell 1 holds the bootstrap handle.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(2);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite2(int keyIndex, long cryptoSeed) {
        // Cell 3, used for the public key algorithm name.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(3);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite3(int keyIndex, long cryptoSeed) {
        // Cell 4, used for the resource name in getPublicKey.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(4);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite4(int keyIndex, long cryptoSeed) {
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(5);
        if (siteCell == null) {
            try {
                // Differs from the other sites only in the name argument, which c uses just in its
                // error message.
                siteCell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite5(int keyIndex, long cryptoSeed) {
        // Cell 6, used for the private key algorithm name.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(6);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite6(int keyIndex, long cryptoSeed) {
        // Cell 7, used for the encryption transformation.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(7);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite7(int keyIndex, long cryptoSeed) {
        // Cell 8, used for the decryption transformation.
        CallSiteLinkage siteCell = CallSiteLinkage.cells.get(8);
        if (siteCell == null) {
            try {
                siteCell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCell = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteCell.get()).getTarget().invokeExact(keyIndex, cryptoSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Numeric fields are set first because the array sizes and the later steps of this block
        // depend on them.
        keyLongD = Integer.reverse(0);
        keyLongE = 8192 >>> 205 | 8192 << -205;
        intKeyF = Long.reverse(417561907353077931L);
        keyLongG = 8388608 >>> 54 | 8388608 << ~54 + 1;
        keyLongH = Long.reverse(417561907353077931L);
        zeroInt = Integer.reverse(-1073741824);
        nameIndexJ = Long.reverse(-3905893734922598229L);
        keyLongK = Long.reverse(-3746994889972252672L);
        keyLongL = Integer.reverse(536870912);
        levelM = Long.reverse(417561907353077931L);
        intKeyN = Integer.reverse(536870912);
        keyLongO = 512 >>> 199 | 512 << -199;
        intKeyP = 0 >>> 230 | 0 << -230;
        keyLongQ = Integer.reverse(0);
        intKeyR = (0 >>> 118 | 0 << -118) & ~0;
        switchSeedS = Integer.reverse(536870912);
        keyLongT = Integer.reverse(-1610612736);
        nameIndexA = (-1 >>> 171 | -1 << ~171 + 1) & ~0;
        keyLongV = Long.reverse(417561907353077931L);
        keyLongW = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
        intKeyX = 12288 >>> 107 | 12288 << -107;
        keyLongY = Long.reverse(-3905893734922598229L);
        keyLongZ = Long.reverse(-3746994889972252672L);
        maskOne = 1024 >>> 40 | 1024 << -40;
        keyLongAb = (469762048 >>> 250 | 469762048 << -250) & ~0;
        keyLongAc = Long.reverse(-3905893734922598229L);
        maskTwo = Long.reverse(-3746994889972252672L);
        keyLongAe = Integer.reverse(1073741824);
        keyLongAf = Integer.reverse(268435456);
        intKeyAg = Integer.reverse(268435456);
        // context and emptyKeyIndex are sized by the same expression, so they have equal length.
        context = new String[keyLongAf];
        emptyKeyIndex = new String[intKeyAg];
        // Must follow the array allocation, since it writes into emptyKeyIndex.
        loadEncryptedStrings();
        // Assigned before class initialization completes, so it is set before any public method
        // can run.
        decryptedStrings = new SecureRandom();
    }

    private static final class CallSiteLinkage {
        /**
         * Nine slots: cell 1 for the bootstrap handle and the rest for callSite0 to callSite7. The
         * atomic array lets threads publish entries without locks.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the entry only if the cell is still empty. Reading the cell
            // back means a thread that loses the race gets the winner's entry, so all callers
            // share one site.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type); invokeWithArguments spreads them into
                // the bootstrap's parameters.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. The target must match it exactly so
                // that invokeExact in the callSite methods cannot fail on type.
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
                // Requires a bootstrap with at least two parameters and Lookup first. arguments[2]
                // is taken as the expected Class, and the result passes through an identity handle
                // of that class, which casts it.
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
            // A LinkageError cause is returned directly. Otherwise the exception's kind picks the
            // Error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
            // exceptions, and IncompatibleClassChangeError for anything else.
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
            // The cause is the underlying cause when there is one, else the exception itself, so
            // the trace leads back to the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }
}

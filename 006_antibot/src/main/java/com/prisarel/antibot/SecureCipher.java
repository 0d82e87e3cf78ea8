/*
 * Encrypts and decrypts byte arrays with javax.crypto Cipher under a caller's Key, with variants
 * that add a four-byte random prefix, strip it again, wrap checked failures in RuntimeException,
 * use Base64 text, or use the shared publicKey field. Cipher transformations, key algorithm names,
 * the resource path and error messages come from the linkString methods. Each of these links a
 * MutableCallSite once, through the bootstrap c(), and calls its (int, long) String target. Those
 * targets are served by a(), which decrypts an entry of encodedStrings and caches the text in
 * decryptedCache. The static initializer must finish first, since it sets every numeric field and
 * fills encodedStrings.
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

public class SecureCipher {

    private static long encryptTransformSeed;
    private static int decryptErrorId;
    private static long loadFailureSeedB;
    private static int privateAlgoMask;
    private static long decryptTransformSeedA;
    private static long cipherSeedB;
    private static int decryptErrorMask;
    /**
     * Shared generator for the random prefix in encryptPadded; assigned last in the static
     * initializer, after initEncodedStrings has run.
     */
    private static final SecureRandom random;
    private static int catchStreamIndex;
    private static int cacheSize;
    /**
     * Base64 cipher texts filled by initEncodedStrings; a() decodes entry i on demand, so the
     * array must be filled before any linkString call.
     */
    private static String[] encodedStrings;
    private static long publicAlgoSeed;
    private static long loadFailureSeedA;
    private static int encryptMode;
    private static int headerLength;
    private static int randomLength;
    private static int publicAlgoMask;
    private static int randomSrcPos;
    private static long cipherSeedA;
    private static long desKeySeed;
    private static int encodedCount;
    private static int finallyStreamIndex;
    /**
     * Evaluates to 0, because shifting zero in either direction gives zero; it is the id passed
     * with the resource path lookup in getPublicKey.
     */
    private static int resourcePathId = 0 >>> 220 | 0 << -220;
    private static long resourcePathSeed = Long.reverse(9073196484687337648L);
    private static int privateAlgoId;
    private static int publicAlgoId;
    private static long decryptErrorSeed;
    /**
     * Set only by getPublicKey; every method that reads it directly needs getPublicKey to have run
     * first.
     */
    private static PublicKey publicKey;
    private static long privateAlgoSeed;
    private static int randomDstPos;
    private static int zeroOffset;
    private static int loadFailureId;
    private static int dataSrcPos;
    private static int encryptTransformId;
    private static long resourcePathMask = Long.reverse(5188146770730811392L);
    private static int cipherFailureId;
    private static int dataDstPos;
    private static int decryptTransformId;
    private static int decryptMode;
    /**
     * Plain text of encodedStrings, filled lazily by a(); a null slot means that index has not
     * been decrypted yet. Sized by cacheSize, which is 8.
     */
    private static String[] decryptedCache;
    private static long decryptTransformSeedB;

    /**
     * Single-shot decryption with no prefix handling: the transformation name comes from
     * linkString1 with id 7, and decryptMode evaluates to 2, the value of Cipher.DECRYPT_MODE.
     */
    public static byte[] decrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(linkString1(decryptTransformId, decryptTransformSeedA ^ decryptTransformSeedB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Prepends headerLength (4) random bytes before encrypting, so equal inputs give different
     * plain blocks; decryptTrimmed drops them again. For a 10-byte input the buffer is 14 bytes:
     * noise in 0..3 and data in 4..13.
     */
    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] padded = new byte[data.length + headerLength];
        byte[] noise = new byte[randomLength];
        random.nextBytes(noise);
        // randomSrcPos and randomDstPos are both 0 and randomLength is 4, so the noise fills the
        // header exactly.
        System.arraycopy(noise, randomSrcPos, padded, randomDstPos, noise.length);
        // dataDstPos evaluates to 4, the end of the noise. The 4 + data.length bytes fit because
        // padded was sized data.length + headerLength.
        System.arraycopy(data, dataSrcPos, padded, dataDstPos, data.length);
        return encryptRaw(padded, key);
    }

    static {
        // Every integer below is a constant shift or bit reversal. For example,
        // Integer.reverse(536870912) moves bit 29 to bit 2, giving 4. For 32768 >>> 237, Java uses
        // only the low five bits of the shift, so it shifts by 13 and gives 4, while the left
        // shift by 19 runs past bit 31 and adds nothing.
        finallyStreamIndex = Integer.reverse(0);
        catchStreamIndex = 0 >>> 216 | 0 << -216;
        loadFailureId = Integer.reverse(Integer.MIN_VALUE);
        loadFailureSeedA = Long.reverse(9073196484687337648L);
        loadFailureSeedB = Long.reverse(5188146770730811392L);
        publicAlgoId = (256 >>> 135 | 256 << -135) & ~0;
        publicAlgoMask = Integer.reverse(-1);
        publicAlgoSeed = Long.reverse(3885049713956526256L);
        privateAlgoId = 98304 >>> 175 | 98304 << -175;
        privateAlgoMask = Integer.reverse(-1);
        privateAlgoSeed = Long.reverse(3885049713956526256L);
        cipherFailureId = 8388608 >>> 85 | 8388608 << -85;
        cipherSeedA = Long.reverse(9073196484687337648L);
        cipherSeedB = Long.reverse(5188146770730811392L);
        // headerLength, randomLength, dataDstPos and zeroOffset all evaluate to 4 and must stay
        // equal, or the prefix written by encryptPadded would not match what decryptTrimmed
        // removes.
        headerLength = Integer.reverse(536870912);
        randomLength = (32768 >>> 237 | 32768 << ~237 + 1) & ~0;
        randomSrcPos = Integer.reverse(0);
        randomDstPos = 0 >>> 157 | 0 << -157;
        dataSrcPos = Integer.reverse(0);
        dataDstPos = 134217728 >>> 153 | 134217728 << ~153 + 1;
        // Reversing 0xA0000000, with bits 31 and 29 set, gives bits 0 and 2, so the id is 5. The
        // other ids work the same way and all land in 0..7, the slots of decryptedCache.
        encryptTransformId = Integer.reverse(-1610612736);
        encryptTransformSeed = Long.reverse(3885049713956526256L);
        // The shift count 192 has zero low bits, so both shifts leave 1 unchanged: 1, the value of
        // Cipher.ENCRYPT_MODE.
        encryptMode = 1 >>> 192 | 1 << -192;
        decryptErrorId = Integer.reverse(1610612736);
        decryptErrorMask = Integer.reverse(-1);
        decryptErrorSeed = Long.reverse(3885049713956526256L);
        zeroOffset = (262144 >>> 208 | 262144 << -208) & ~0;
        decryptTransformId = Integer.reverse(-536870912);
        decryptTransformSeedA = Long.reverse(9073196484687337648L);
        decryptTransformSeedB = Long.reverse(5188146770730811392L);
        decryptMode = Integer.reverse(1073741824);
        // 1 << -221 shifts by 3 (since -221 & 31 == 3), so cacheSize is 8; encodedCount is the
        // reverse of bit 28, also 8.
        cacheSize = (1 >>> 221 | 1 << -221) & ~0;
        encodedCount = Integer.reverse(268435456);
        // Both arrays must exist before initEncodedStrings writes into them, so these assignments
        // stay above the call.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // Created after the string tables, so nothing above may use random.
        random = new SecureRandom();
    }

    // Decrypts the encoded string at the given index once and caches it; resolved by name from c()
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed from the call site is mixed twice to give the 64-bit key material; only the
        // first call per index uses it, since later calls read the cache.
        seed ^= 0x12L;
        long keyBits = seed ^ 0x1233f2c04b4e785dL;
        // The cache check is not synchronized, so two threads may both decrypt the same index;
        // each stores the same text.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), 69, (byte) (34 + 49),
                        (byte) (24 + 23), (byte) (60 + 7), (byte) (47 + 19), (byte) (8 + 59), (byte) (41 + 6),
                        (byte) (60 + 20), (byte) (18 + 57), (byte) (51 + 16), (byte) (39 + 44), (byte) (12 + 41),
                        (byte) (21 + 59), 97, (byte) (94 + 6), (byte) (30 + 70), (byte) (47 + 58), (byte) (99 + 11),
                        (byte) (16 + 87)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (45 + 23), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AddressStrings.decode("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u0523\u0524\u051d\u0510\u0516\u051e\u052b\u051a\u052d\u052d\u0522\u050d\u0528\u050c\u052d", (byte) 101, 65));
            }
            // Splits keyBits into 8 big-endian bytes: byte j is taken by shifting left 8*j bits
            // and keeping the top 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (keyBits << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes, and the key goes through
            // DESKeySpec, which reads the first 8 key bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A malformed Base64 entry throws IllegalArgumentException from the decoder before any
            // decryption happens.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Narrows every GeneralSecurityException from encryptPadded, including a bad key or padding,
     * to an unchecked RuntimeException that keeps the original as its cause.
     */
    public static byte[] encryptChecked(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // The message comes from linkString7 with id 4.
            throw new RuntimeException(linkString7(cipherFailureId, cipherSeedA ^ cipherSeedB), e);
        }
    }

    /**
     * Output is standard Base64 (RFC 4648 alphabet, padded) of the prefixed cipher text, so
     * decryptBase64 with the matching key reverses it.
     */
    public static String encryptBase64(byte[] data, Key key) {
        return Base64.getEncoder().encodeToString(encryptChecked(data, key));
    }

    /**
     * Unchecked counterpart of decryptTrimmed; a decrypted result shorter than 4 bytes throws
     * IllegalArgumentException from Arrays.copyOfRange, which is not wrapped here.
     */
    public static byte[] decryptChecked(byte[] data, Key key) {
        try {
            return decryptTrimmed(data, key);
        } catch (GeneralSecurityException e) {
            // decryptErrorMask is -1, so the AND leaves id 6 unchanged.
            throw new RuntimeException(linkString0(decryptErrorId & decryptErrorMask, decryptErrorSeed), e);
        }
    }

    /**
     * Encrypts exactly the given bytes with the transformation from linkString5 (id 5); the prefix
     * is added only by encryptPadded.
     */
    public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(linkString5(encryptTransformId, encryptTransformSeed));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    // Bootstrap for the string call sites; resolved by name from bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose type comes from a runtime-decoded
        // descriptor. asType then adapts it to the type requested by the caller, here (int, long)
        // String. The site is returned as Object to match bootstrapType.
        try {
            return new MutableCallSite(lookup.findStatic(SecureCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.decodeValue("\u04f5\u0517\u0519\u04f9\u051d\u053c\u0534\u054a\u0536\u0505\u0543\u0539\u0547\u0541\u050a\u052f\u0551\u0550\u0548\u054e\u0548\u051d",
                    (byte) 17, 69), SecureCipher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and method type.
            throw new RuntimeException(XorStringDecoder.decode("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u047b\u047c\u0475\u0468\u046e\u0476\u0483\u0472\u0485\u0485\u047a\u0465\u0480\u0464\u0485\u00fd",
                    (byte) 17, 65) + name + StringDecoder27.decodeText("\u00db", (byte) 17, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Uses the publicKey field as it stands; getPublicKey must have loaded it first.
     */
    public static byte[] decryptPublic(byte[] data) {
        return decryptChecked(data, publicKey);
    }

    /**
     * Base64-decodes first, so invalid text fails with IllegalArgumentException before any cipher
     * call.
     */
    public static byte[] decryptBase64(String encoded, Key key) {
        return decryptChecked(Base64.getDecoder().decode(encoded), key);
    }

    public static byte[] decryptTrimmed(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = decrypt(data, key);
        // Drops the zeroOffset (4) leading bytes that encryptPadded inserted; a 14-byte plain
        // result yields the original 10 bytes.
        return Arrays.copyOfRange(result, zeroOffset, result.length);
    }

    /**
     * Lazy load: the first call reads the key from a resource and stores it in publicKey, and
     * later calls return the stored key. The check is not synchronized, so concurrent first calls
     * may each load the key.
     */
    public static PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                // The resource path comes from linkString2 with id 0.
                InputStream stream = CryptoUtils.getResourceStream(linkString2(resourcePathId, resourcePathSeed ^ resourcePathMask));
                try {
                    publicKey = loadPublicKey(CryptoUtils.readAllBytes(stream));
                } catch (Throwable e) {
                    // catchStreamIndex is 0, so this is a null check on stream itself; the stream
                    // is closed before the original Throwable is rethrown.
                    if (Collections.singletonList(stream).get(catchStreamIndex) != null) {
                        stream.close();
                    }
                    throw e;
                }
                // finallyStreamIndex is also 0; this closes the stream on the success path.
                if (Collections.singletonList(stream).get(finallyStreamIndex) != null) {
                    stream.close();
                }
            } catch (GeneralSecurityException | IOException e) {
                // Resource and key-format failures surface as a RuntimeException from linkString3
                // (id 1), with the original as cause.
                throw new RuntimeException(linkString3(loadFailureId, loadFailureSeedA ^ loadFailureSeedB), e);
            }
        }
        return publicKey;
    }

    /**
     * Runs once from the static initializer and fills encodedStrings; any Throwable escapes
     * unchanged through linkRethrowUnchecked, which fails class initialization.
     */
    private static void initEncodedStrings() {
        try {
            // Stores the key seed in a static field and derives the 64-bit key material with the
            // same XOR constant a() uses.
            desKeySeed = 943848138146207678L;
            long keyBits = desKeySeed ^ 0x1233f2c04b4e785dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (68 + 1), 83,
                    (byte) (24 + 23), (byte) (13 + 54), (byte) (17 + 49), (byte) (48 + 19), (byte) (14 + 33),
                    (byte) (50 + 30), (byte) (23 + 52), (byte) (61 + 6), 83, (byte) (7 + 46), (byte) (16 + 64),
                    (byte) (31 + 66), (byte) (10 + 90), (byte) (28 + 72), (byte) (15 + 90), (byte) (91 + 19),
                    (byte) (46 + 57)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (17 + 66)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in a().
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (keyBits << j * 8 >>> 56);
            }
            // Initialized for decryption (mode 2) with a zero IV, as in a().
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int idx = 0; idx < count; ++idx) {
                switch (idx) {
                    case 0: {
                        // Each entry is built by a helper decoder from a coded string, a byte and
                        // an int.
                        encodedStrings[0] = AddressStrings.decodeChars("\u0455\u0417\u0413\u044f\u042f\u0417\u0432\u045e\u0455\u0460\u0430\u043f\u0438\u0460\u0433\u0448\u0467\u0421\u0448\u045d\u0428\u0445\u0432\u0433", (byte) 14, 67);
                        encodedStrings[1] = ResourceStrings.decodeChars("\u0410\u044d\u044d\u0426\u043c\u0435\u0417\u0449\u045e\u0434\u0435\u0453\u0437\u043e\u0436\u0451\u0469\u045f\u045a\u043a\u045b\u0465\u0461\u044d\u045d\u0427\u046f\u0474\u044c\u044a\u0449\u0461\u0469\u0462\u0471\u044f\u0479\u0478\u0477\u045d\u0451\u043e\u046c\u0447", (byte) 14, 67);
                        encodedStrings[2] = StringDecoderE.decode("\u0101\u00e6\u00e4\u0103\u0107\u00d6\u010c\u00db\u00d8\u00e8\u00dd\u00e3", (byte) 14, 65);
                        encodedStrings[3] = StringDecoder27.decode("\u0101\u00e6\u00e4\u0103\u0107\u00d6\u010c\u00db\u00d8\u00e8\u00dd\u00e3", (byte) 14, 65);
                        encodedStrings[4] = MessageStringsR.decodeText("\u00cc\u0109\u0109\u00e2\u00f8\u00f1\u00d3\u0105\u011a\u00f0\u00f0\u00f0\u00f7\u00f9\u00e1\u00e3\u0110\u0116\u0124\u00f4\u011d\u0112\u0102\u010b\u0104\u011f\u0127\u00eb\u011d\u00ff\u012a\u0113\u0112\u00f2\u012e\u0138\u012e\u0111\u0124\u00fb\u0113\u0132\u0130\u0103", (byte) 14, 66);
                        encodedStrings[5] = StringDecoderD.decodeString("\u0445\u042a\u0428\u0447\u044b\u041a\u0450\u041f\u041c\u042c\u0421\u0427", (byte) 14, 68);
                        encodedStrings[6] = MessageStringsR.decodeChars("\u0410\u044d\u044d\u0426\u043c\u0435\u0417\u0449\u045e\u0434\u0432\u0458\u042d\u0456\u0430\u0464\u0460\u0421\u0428\u0429\u045e\u045d\u044e\u045c\u0446\u0472\u0424\u046b\u0473\u0451\u0474\u0457\u0430\u0476\u0442\u0468\u047d\u0436\u0477\u047a\u0460\u045a\u0439\u0447", (byte) 14, 67);
                        encodedStrings[7] = ErrorMessages.decodeString("\u0445\u042a\u0428\u0447\u044b\u041a\u0450\u041f\u041c\u042c\u0421\u0427", (byte) 14, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ResourceStrings.decodeChars("\u0455\u0417\u0413\u044f\u042f\u0417\u0432\u045e\u0455\u0460\u042e\u0431\u0457\u0446\u0461\u043c\u0420\u0442\u0457\u0455\u0465\u0445\u0432\u0433", (byte) 14, 67);
                        encodedStrings[1] = StringDecoderC3.decodeValue("\u04fb\u0538\u0538\u0511\u0527\u0520\u0502\u0534\u0549\u051f\u0520\u053e\u0522\u0529\u0521\u053c\u0554\u054a\u0545\u0525\u0546\u0550\u054c\u0538\u0548\u0512\u055a\u055f\u0537\u0535\u0534\u054c\u054e\u055d\u051c\u0546\u0550\u0535\u056a\u053e\u0559\u056a\u0545\u0527\u0560\u056a\u0570\u0562\u0573\u053f\u0544\u0531\u0554\u0566\u053d\u053e", (byte) 14, 69);
                        encodedStrings[2] = EncodedStrings04.decodeString("\u042c\u043a\u0435\u044c\u0417\u0419\u0437\u0435\u0450\u045a\u042e\u0427", (byte) 14, 68);
                        encodedStrings[3] = StringDecoderE2.decodeString("\u0457\u0448\u0456\u0434\u0418\u0416\u044b\u045e\u043c\u0433\u042a\u0427", (byte) 14, 68);
                        encodedStrings[4] = StringDecoderSeven.decodeChars("\u0410\u044d\u044d\u0426\u043c\u0435\u0417\u0449\u045e\u0434\u0434\u0434\u043b\u043d\u0425\u0427\u0454\u045a\u0468\u0438\u0461\u0456\u0446\u044f\u0448\u0463\u046b\u042f\u0461\u0443\u046e\u0457\u0435\u046d\u0479\u044a\u0457\u0437\u047a\u0456\u044d\u0477\u044a\u0447", (byte) 14, 67);
                        encodedStrings[5] = StringDecoderSeven.decodeData("\u053b\u0543\u0525\u0506\u0512\u0541\u0523\u0529\u0516\u0514\u0547\u0512", (byte) 14, 70);
                        encodedStrings[6] = StringDecoderC3.decodeChars("\u0410\u044d\u044d\u0426\u043c\u0435\u0417\u0449\u045e\u0434\u0432\u0458\u042d\u0456\u0430\u0464\u0460\u0421\u0428\u0429\u045e\u045d\u044e\u045c\u0446\u0472\u0424\u046b\u0473\u0451\u0474\u0457\u042a\u0467\u0442\u044c\u045a\u0470\u047b\u0479\u044c\u047b\u047c\u0447", (byte) 14, 67);
                        encodedStrings[7] = StringDecoder3.decodeValue("\u0521\u0522\u04f7\u0531\u0532\u0529\u0507\u0525\u0542\u0523\u0504\u0512", (byte) 14, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringsFour.decode("\u0112\u00ec\u00e8\u00ce\u00f0\u00ef\u0110\u0113\u00f5\u00e6\u00d5\u00e3", (byte) 14, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderE2.decodeData("\u0513\u0530\u0502\u0501\u0544\u0510\u0522\u0504\u053d\u053f\u051d\u0537\u0508\u0525\u0523\u053f\u054e\u0553\u054e\u0524\u052f\u0530\u051d\u051e", (byte) 14, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows without wrapping, so a checked exception leaves the initializer as-is.
            throw linkRethrowUnchecked(throwable);
        }
    }

    /**
     * Public-key shortcut for encryptBase64; it reads the field and does not trigger getPublicKey.
     */
    public static String encryptBase64(byte[] data) {
        return encryptBase64(data, publicKey);
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes. The key algorithm name comes from linkString4 with
     * id 2 & -1 = 2.
     */
    public static PublicKey loadPublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkString4(publicAlgoId & publicAlgoMask, publicAlgoSeed)).generatePublic(new X509EncodedKeySpec(data));
    }

    /**
     * Reads the publicKey field directly, like the other public-key shortcuts.
     */
    public static byte[] decryptBase64Public(String text) {
        return decryptBase64(text, publicKey);
    }

    /**
     * Encrypts with the four-byte random prefix under the stored public key.
     */
    public static byte[] encryptPublic(byte[] data) {
        return encryptChecked(data, publicKey);
    }

    /**
     * Parses PKCS#8 bytes with the algorithm name from linkString6, id 3 & -1 = 3. Unlike the
     * public key, the result is not stored.
     */
    public static PrivateKey loadPrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkString6(privateAlgoId & privateAlgoMask, privateAlgoSeed)).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    /**
     * The cast to T is erased, so the Throwable propagates unchecked even when it is a checked
     * exception. The RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException linkRethrowUnchecked(Throwable w) throws T {
        throw (T) w;
    }

    /**
     * Every linkString method works the same way: link once, cache in its own cells slot, then
     * call the site's target. This one uses slot 0; slot 1 holds the bootstrap handle, and
     * linkString1..7 use slots 2..8.
     */
    private static String linkString0(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(0);
        if (slot == null) {
            try {
                // A LinkageError is cached in the slot instead of thrown, so slot.get() rethrows
                // the same error on this call and every later one.
                slot = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type; site() checks that the target
            // type matches before the site is cached.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves c() once and caches it in slot 1 of cells, so every linkString shares one bootstrap
     * handle or one cached failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(1);
        if (slot == null) {
            try {
                MethodHandle resolved = MethodHandles.lookup().findStatic(SecureCipher.class, "c", bootstrapType());
                slot = CallSiteLinkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException bad) {
                // failure() turns the reflective exception into the matching LinkageError before
                // it is cached.
                slot = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(bad));
            } catch (LinkageError bad) {
                slot = CallSiteLinkage.keep(1, null, bad);
            }
        }
        // Throws the cached LinkageError if resolving failed.
        return (MethodHandle) slot.get();
    }

    /**
     * (Lookup, String, MethodType) Object, the exact type of c(); findStatic fails if they differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) String, the type each linkString invokes; it matches a()'s parameters.
     */
    private static MethodType stringCallType() {
        Class<?>[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 2; the pattern is the same as linkString0.
     */
    private static String linkString1(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 3; used for the resource path.
     */
    private static String linkString2(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 4. The name passed to the bootstrap differs from the other methods, but c() uses it
     * only in its failure message.
     */
    private static String linkString3(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkString4(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(5);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkString5(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(6);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkString6(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(7);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkString7(int i, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(8);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                slot = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Caches each resolved call site or handle, or the linkage error raised while resolving it
    private static final class CallSiteLinkage {
        /**
         * Nine slots: 0 and 2..8 for the linkString methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot wins. Reading the slot back makes racing
         * threads share the winner's value or error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call; value is returned only when no error was
         * recorded.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2], so later invokeExact calls cannot fail on type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when present, otherwise the reflective exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Same erased-cast rethrow as linkRethrowUnchecked, so failures from an invoked target
         * keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

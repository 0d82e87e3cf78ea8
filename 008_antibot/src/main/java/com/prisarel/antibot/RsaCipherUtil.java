/*
 * Encrypts and decrypts byte arrays with a Key, and parses private and public keys from encoded
 * bytes or a file. Outgoing data is placed in a larger buffer beside fresh random bytes before
 * being transformed. Incoming ciphertext is length-checked, run through a Cipher and stripped of
 * its leading bytes. Algorithm names and error messages come from decoder methods that each link a
 * call site once through a bootstrap method and cache it, or its linkage failure, in a shared
 * atomic array. Sizes, offsets and decoder arguments are static fields set in the class
 * initializer, which the JVM runs before the first public call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Key parsing and padded cipher helpers.
 */
public class RsaCipherUtil {
    /**
     * Smallest ciphertext length decryptPayload accepts; shorter input is rejected before any
     * Cipher is created.
     */
    private static int minCipherLength;
    private static int decryptErrorIndex;
    private static String[] stringCache;
    /**
     * Together with decryptTransformIdB, passed to decodeCipherTransform to obtain the
     * transformation name that applyCipher uses.
     */
    private static int decryptTransformIdA;
    /**
     * Extra bytes encryptPadded allocates beyond the input length; the random pad and the input
     * must both fit within input.length plus this value, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    private static int paddingOverhead;
    /**
     * Where the random pad starts in the padded buffer; if its region overlaps the one starting at
     * dataDestOffset, the input copy, done second, overwrites those pad bytes.
     */
    private static int randomPadDestOffset;
    private static int spareFlag;
    private static long decryptTransformIdB;
    private static int writeOffset;
    private static int dataDestOffset;
    /**
     * ANDed with decryptErrorIndex before the index reaches decodeDecryptError.
     */
    private static int decryptErrorMask;
    private static int lengthErrorIndex;
    /**
     * Index passed to decodeKeyFactoryName; the seed passed with it is keyFactorySeedA XOR
     * keyFactorySeedB, so changing either field changes the decoded algorithm name.
     */
    private static int keyFactoryId;
    private static long keyFactorySeedB;
    /**
     * Start offset given to InputStream.read in loadPrivateKey; because the length passed is the
     * whole buffer, read accepts it only when it is 0.
     */
    private static int readOffset;
    private static long spareSeed;
    private static int randomPadSourceOffset;
    /**
     * XORed with encryptErrorSeedB to form the seed for decodeEncryptError.
     */
    private static long encryptErrorSeedA;
    /**
     * ANDed with algorithmIdA before the index reaches decodePublicKeyName.
     */
    private static int algorithmMaskB;
    private static long encryptErrorSeedB;
    private static int spareIndex;
    private static long longSeedA;
    private static int stringCacheSize;
    /**
     * The read loop in loadPrivateKey stops only when read returns exactly this value;
     * InputStream.read signals end of stream with -1.
     */
    private static int endOfStream;
    private static long lengthErrorSeed;
    private static int encryptErrorIndex;
    private static String[] encodedStrings;
    /**
     * Count of leading plaintext bytes that decryptPayload drops before returning.
     */
    private static int payloadOffset;
    private static int dataSourceOffset;
    private static long decryptErrorSeed;
    private static int algorithmIdA;
    /**
     * Passed straight to Cipher.init as the operation mode, so it must be one of the Cipher mode
     * constants.
     */
    private static int decryptMode;

    static {
        // Each int field here is a literal either rotated with x >>> n | x << -n (a rotate right
        // by n modulo 32) or bit-reversed with Integer.reverse; the long seeds use Long.reverse,
        // and a trailing & ~0 leaves a value unchanged.
        CryptoHelper3.algorithmIdA = Integer.reverse(0);
        CryptoHelper3.algorithmMaskB = (-1 >>> 52 | -1 << -52) & ~0;
        CryptoHelper3.longSeedA = Long.reverse(-7567489765349107438L);
        CryptoHelper3.readBufferSize = (8388608 >>> 203 | 8388608 << -203) & ~0;
        CryptoHelper3.readOffset = Integer.reverse(0);
        CryptoHelper3.endOfStream = -1 >>> 237 | -1 << ~237 + 1;
        CryptoHelper3.writeOffset = 0 >>> 152 | 0 << -152;
        CryptoHelper3.keyFactoryId = 16777216 >>> 216 | 16777216 << -216;
        CryptoHelper3.keyFactorySeedA = Long.reverse(-6702798636893972206L);
        CryptoHelper3.keyFactorySeedB = Long.reverse(3746994889972252672L);
        CryptoHelper3.encryptErrorIndex = 64 >>> 69 | 64 << -69;
        CryptoHelper3.encryptErrorSeedA = Long.reverse(-6702798636893972206L);
        CryptoHelper3.encryptErrorSeedB = Long.reverse(3746994889972252672L);
        CryptoHelper3.paddingOverhead = 8192 >>> 139 | 8192 << ~139 + 1;
        CryptoHelper3.randomPadLength = Integer.reverse(536870912);
        CryptoHelper3.randomPadSourceOffset = 0 >>> 149 | 0 << ~149 + 1;
        CryptoHelper3.randomPadDestOffset = Integer.reverse(0);
        CryptoHelper3.dataSourceOffset = Integer.reverse(0);
        CryptoHelper3.dataDestOffset = (8 >>> 161 | 8 << -161) & ~0;
        CryptoHelper3.spareIndex = Integer.reverse(-1073741824);
        CryptoHelper3.spareSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.spareFlag = Integer.reverse(Integer.MIN_VALUE);
        CryptoHelper3.decryptErrorIndex = Integer.reverse(536870912);
        CryptoHelper3.decryptErrorMask = -1 >>> 18 | -1 << ~18 + 1;
        CryptoHelper3.decryptErrorSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.minCipherLength = 65536 >>> 110 | 65536 << ~110 + 1;
        CryptoHelper3.lengthErrorIndex = Integer.reverse(-1610612736);
        CryptoHelper3.lengthErrorSeed = Long.reverse(-7567489765349107438L);
        CryptoHelper3.payloadOffset = Integer.reverse(536870912);
        CryptoHelper3.decryptTransformIdA = Integer.reverse(1610612736);
        CryptoHelper3.decryptTransformIdB = Long.reverse(-7567489765349107438L);
        CryptoHelper3.decryptMode = (32 >>> 36 | 32 << ~36 + 1) & ~0;
        CryptoHelper3.stringCacheSize = Integer.reverse(-536870912);
        CryptoHelper3.encodedStringCount = (14 >>> 193 | 14 << ~193 + 1) & ~0;
        // Both arrays are sized from fields assigned just above, so they must be created after
        // those assignments and before initStringTables writes into encodedStrings.
        CryptoHelper3.stringCache = new String[CryptoHelper3.stringCacheSize];
        CryptoHelper3.encodedStrings = new String[CryptoHelper3.encodedStringCount];
        // A GeneralSecurityException here becomes ExceptionInInitializerError, so the class fails
        // to initialize and later uses of it in the same class loader get NoClassDefFoundError.
        try {
            CryptoHelper3.initStringTables();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Builds a buffer of input.length + paddingOverhead bytes and writes randomPadLength random
     * bytes at randomPadDestOffset, then the input at dataDestOffset. It hands the whole buffer to
     * transform with the key. For a 10-byte input the buffer holds 10 + paddingOverhead bytes, and
     * bytes covered by neither copy stay zero. A null input throws NullPointerException before any
     * randomness is drawn.
     */
    public static byte[] encryptPadded(byte[] input, Key key) throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] padded = new byte[input.length + CryptoHelper3.paddingOverhead];
        byte[] randomPad = new byte[CryptoHelper3.randomPadLength];
        // Fresh random bytes are drawn on every call, so encrypting the same input twice yields
        // different padded buffers.
        SharedRandom.random.nextBytes(randomPad);
        System.arraycopy(randomPad, CryptoHelper3.randomPadSourceOffset, padded, CryptoHelper3.randomPadDestOffset, randomPad.length);
        System.arraycopy(input, CryptoHelper3.dataSourceOffset, padded, CryptoHelper3.dataDestOffset, input.length);
        return CryptoHelper3.transform(padded, key);
    }

    /**
     * Decodes a PKCS#8 private key with a KeyFactory whose algorithm name comes from
     * decodeKeyFactoryName; bytes in another encoding make generatePrivate throw
     * InvalidKeySpecException.
     */
    public static PrivateKey parsePrivateKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(decodeKeyFactoryName(CryptoHelper3.keyFactoryId, CryptoHelper3.keyFactorySeedA ^ CryptoHelper3.keyFactorySeedB));
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static byte[] decryptPayload(byte[] encrypted, Key key) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
        // The check runs before decryption, and its IllegalArgumentException is not a
        // GeneralSecurityException, so decrypt lets it through unwrapped; the message is a decoded
        // prefix followed by the actual length.
        if (encrypted.length < CryptoHelper3.minCipherLength) {
            throw new IllegalArgumentException(decodeLengthError(CryptoHelper3.lengthErrorIndex, CryptoHelper3.lengthErrorSeed) + encrypted.length);
        }
        byte[] plain = CryptoHelper3.applyCipher(encrypted, key);
        // Drops the first payloadOffset bytes, so a 100-byte plaintext yields 100 - payloadOffset
        // bytes; a plaintext shorter than payloadOffset makes copyOfRange throw.
        return Arrays.copyOfRange(plain, CryptoHelper3.payloadOffset, plain.length);
    }

    /**
     * Prepares a Cipher in decrypt mode with a key derived from tableKeySeed, then fills
     * encodedStrings through the string decoder classes.
     */
    private static void initStringTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        CryptoHelper3.tableKeySeed = 5231616413437222725L;
        // The working seed is tableKeySeed XORed with a fixed constant, and the key bytes below
        // come from that result.
        long seed = CryptoHelper3.tableKeySeed ^ 0x63645e5ad1b7cb6eL;
        Cipher decryptor = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (29 + 40), (byte) (13 + 70),
                (byte) (15 + 32), (byte) (61 + 6), (byte) (26 + 40), (byte) (57 + 10), (byte) (37 + 10), 80,
                (byte) (64 + 11), (byte) (62 + 5), (byte) (44 + 39), 53, (byte) (56 + 24), (byte) (56 + 41),
                (byte) (81 + 19), (byte) (74 + 26), (byte) (101 + 4), (byte) (7 + 103), (byte) (79 + 24)},
                StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (59 + 24)},
                StandardCharsets.UTF_8));
        // The 8-byte key is the seed in big-endian order: byte i holds bits 63-8i down to 56-8i,
        // so a seed of 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(seed >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(seed << i * 8 >>> 56);
        }
        // DESKeySpec takes the first 8 bytes of keyBytes as key material, and SecretKeyFactory
        // turns them into the SecretKey for init.
        decryptor.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int row = 0; row < 1; row++) {
            switch (row) {
                // This branch writes entries 0 to 6, so encodedStrings must hold at least 7 slots
                // or the store throws ArrayIndexOutOfBoundsException.
                case 0:
                    CryptoHelper3.encodedStrings[0] = StringDecoder1.decode("\u0548\u056c\u0548\u0549\u057a\u053f\u0556\u0535\u0558\u057d\u055e\u054b",
                            (byte) 71, 69);
                    CryptoHelper3.encodedStrings[1] = StringDecoder2.decode("\u0152\u0176\u0152\u0153\u0184\u0149\u0160\u013f\u0162\u0187\u0168\u0155",
                            (byte) 71, 65);
                    CryptoHelper3.encodedStrings[2] = StringDecoder3.decode("\u0152\u015b\u017c\u017c\u017b\u0165\u016c\u016a\u018c\u015c\u018f\u017b\u017e\u0163\u0175\u015f\u018b\u0173\u0179\u018f\u0197\u0196\u019b\u0194\u016b\u017a\u016d\u01a2\u016a\u019e\u0179\u0172\u0198\u0185\u01a9\u0173\u017b\u0193\u0179\u018b\u0177\u018f\u017c\u0175",
                            (byte) 71, 65);
                    CryptoHelper3.encodedStrings[3] = StringDecoder4.decode("\u0548\u056c\u0548\u0549\u057a\u053f\u0556\u0535\u0558\u057d\u055e\u054b",
                            (byte) 71, 69);
                    CryptoHelper3.encodedStrings[4] = StringDecoder5.decode("\u04cf\u04d8\u04f9\u04f9\u04f8\u04e2\u04e9\u04e7\u0509\u04d9\u050d\u04c5\u050f\u0501\u0508\u04cb\u04ca\u04ff\u04fe\u04e6\u04ed\u0501\u0511\u04d1\u04d7\u050c\u0519\u04fe\u04da\u04d8\u04ee\u0518\u04f3\u04f8\u0516\u04fb\u04e2\u0525\u0515\u050a\u0503\u0501\u04f5\u04f2",
                            (byte) 71, 68);
                    CryptoHelper3.encodedStrings[5] = StringDecoder6.decode("\u0170\u0156\u0141\u0147\u0145\u0162\u0159\u018b\u0158\u018e\u0188\u0189\u017a\u0172\u0162\u0162\u014d\u0172\u0199\u0195\u014c\u0185\u016f\u0187\u0197\u019e\u0168\u0172\u0199\u0196\u017b\u0199",
                            (byte) 71, 65);
                    CryptoHelper3.encodedStrings[6] = StringDecoder4.decode("\u0548\u056c\u0548\u0549\u057a\u053f\u0556\u0535\u0558\u057d\u055e\u054b",
                            (byte) 71, 69);
                    break;
                case 1:
                    CryptoHelper3.encodedStrings[0] = StringDecoder7.decode("\u04cb\u0505\u04ef\u04e5\u04dd\u04f6\u04d1\u04d3\u04e5\u04c3\u04d5\u04d2",
                            (byte) 71, 68);
                    CryptoHelper3.encodedStrings[1] = StringDecoder8.decode("\u0568\u0565\u056d\u0549\u0577\u053b\u057b\u0578\u0552\u056f\u0556\u054b",
                            (byte) 71, 70);
                    CryptoHelper3.encodedStrings[2] = StringDecoder9.decode("\u0152\u015b\u017c\u017c\u017b\u0165\u016c\u016a\u018c\u015c\u018f\u017b\u017e\u0163\u0175\u015f\u018b\u0173\u0179\u018f\u0197\u0196\u019b\u0194\u016b\u017a\u016d\u01a2\u016a\u019e\u0179\u0172\u018e\u017b\u015f\u0163\u01ab\u017f\u0199\u0182\u016d\u0161\u019e\u0175",
                            (byte) 71, 66);
                    CryptoHelper3.encodedStrings[3] = StringDecoder10.decode("\u052e\u0539\u0554\u0573\u0568\u0560\u0559\u056b\u0560\u0573\u0556\u054b",
                            (byte) 71, 70);
                    CryptoHelper3.encodedStrings[4] = StringDecoder11.decode("\u0548\u0551\u0572\u0572\u0571\u055b\u0562\u0560\u0582\u0552\u0586\u053e\u0588\u057a\u0581\u0544\u0543\u0578\u0577\u055f\u0566\u057a\u058a\u054a\u0550\u0585\u0592\u0577\u0553\u0551\u0567\u0591\u058b\u0571\u0558\u058b\u058e\u0572\u0582\u055c\u0581\u059a\u0594\u056b",
                            (byte) 71, 69);
                    CryptoHelper3.encodedStrings[5] = StringDecoder12.decode("\u0566\u054c\u0537\u053d\u053b\u0558\u054f\u0581\u054e\u0584\u057e\u057f\u0570\u0568\u0558\u0558\u0543\u0568\u058f\u058b\u0542\u056e\u0584\u0572\u0593\u055e\u0571\u0557\u0597\u0576\u058a\u0585\u0578\u0576\u0554\u059d\u0557\u055e\u05a2\u056f\u055b\u0585\u057e\u056b",
                            (byte) 71, 70);
                    CryptoHelper3.encodedStrings[6] = StringDecoder11.decodeTableEntry("\u04fe\u0505\u04cf\u04ee\u04d8\u04f8\u04e1\u04e1\u04d6\u04d6\u0503\u04d2",
                            (byte) 71, 67);
                    break;
                case 2:
                    CryptoHelper3.encodedStrings[0] = StringDecoder13.decode("\u055a\u055c\u0555\u056e\u0580\u056f\u054d\u053c\u0560\u0554\u0585\u055e\u055d\u0551\u0586\u0555\u058b\u0589\u0586\u0561\u054b\u058f\u0556\u0557",
                            (byte) 71, 70);
                    break;
                case 4:
                    CryptoHelper3.encodedStrings[0] = StringDecoder1.decode("\u056b\u0534\u054c\u0567\u053b\u0571\u053c\u054f\u0575\u0553\u0584\u054b",
                            (byte) 71, 69);
                    break;
                default:
                    break;
            }
        }
    }

    // Bootstrap for the string decoder call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is a static method of this class found by a decoded name and descriptor,
        // adapted to the requested type with asType; asType throws WrongMethodTypeException if no
        // conversion exists, and that lands in the catch below.
        try {
            return new MutableCallSite(lookup.findStatic(CryptoHelper3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.decodeDescriptor("\u045e\u0480\u0482\u0462\u0486\u04a5\u049d\u04b3\u049f\u046e\u04ac\u04a2\u04b0\u04aa\u0473\u0498\u04ba\u04b9\u04b1\u04b7\u04b1\u0486",
                    (byte) 43, 68), CryptoHelper3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Every failure becomes a RuntimeException naming the call site and its type;
            // Linkage.site then wraps it in BootstrapMethodError, which the decoder methods cache.
            throw new RuntimeException(StringDecoder14.decode("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u0811\u080e\u0812\u0814\u0804\u07e9\u0811\u0801\u0819\u07fa\u0806\u048e",
                    (byte) 43, 68) + name
                    + StringDecoder15.decode("\u010f", (byte) 43, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Creates a new Cipher on each call from the decoded transformation name, so no Cipher state
     * carries over between calls; it runs in whatever mode decryptMode holds, and doFinal
     * processes the whole array in one step.
     */
    public static byte[] applyCipher(byte[] encrypted, Key key) throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(decodeCipherTransform(CryptoHelper3.decryptTransformIdA, CryptoHelper3.decryptTransformIdB));
        cipher.init(CryptoHelper3.decryptMode, key);
        return cipher.doFinal(encrypted);
    }

    /**
     * Reads the whole file into memory in chunks of readBufferSize, then parses the bytes as
     * PKCS#8 through parsePrivateKey; a missing file throws FileNotFoundException from the stream
     * constructor.
     */
    public static PrivateKey loadPrivateKey(File keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream in = new FileInputStream(keyFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[CryptoHelper3.readBufferSize];
        int n;
        while ((n = in.read(buf, CryptoHelper3.readOffset, buf.length)) != CryptoHelper3.endOfStream) {
            // Only the n bytes actually read are written, since read may fill less than the whole
            // buffer.
            out.write(buf, CryptoHelper3.writeOffset, n);
        }
        return CryptoHelper3.parsePrivateKey(out.toByteArray());
    }

    /**
     * Unchecked wrapper over decryptPayload: a GeneralSecurityException becomes a RuntimeException
     * with a decoded message and the original as its cause, while the length check's
     * IllegalArgumentException passes through unchanged.
     */
    public static byte[] decrypt(byte[] encrypted, Key key) {
        try {
            return CryptoHelper3.decryptPayload(encrypted, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeDecryptError(CryptoHelper3.decryptErrorIndex & CryptoHelper3.decryptErrorMask, CryptoHelper3.decryptErrorSeed), e);
        }
    }

    /**
     * Parses an X.509 SubjectPublicKeyInfo encoding; the algorithm name comes from
     * decodePublicKeyName, using algorithmIdA masked by algorithmMaskB.
     */
    public static PublicKey loadPublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(decodePublicKeyName(CryptoHelper3.algorithmIdA & CryptoHelper3.algorithmMaskB, CryptoHelper3.longSeedA));
        return keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Wraps encryptPadded the same way decrypt wraps decryptPayload; the message seed is the XOR
     * of the two encryptErrorSeed fields.
     */
    public static byte[] encrypt(byte[] input, Key key) {
        try {
            return CryptoHelper3.encryptPadded(input, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeEncryptError(CryptoHelper3.encryptErrorIndex, CryptoHelper3.encryptErrorSeedA ^ CryptoHelper3.encryptErrorSeedB), e);
        }
    }

    /**
     * Cell 0 holds this method's call site. The first call builds it with the bootstrap handle,
     * the lookup, a fixed name and the (int, long) -> String type. If linking fails, the
     * LinkageError is cached instead, so every later call rethrows it without retrying.
     */
    private static String decodeKeyFactoryName(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's types to match exactly: the int and long arguments and
            // the String cast give (int, long)String, which Linkage.site already checked the
            // target has. Any throwable, checked or not, leaves unchanged through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method that every decoder call site is built with.
     * A lookup failure is turned into a matching LinkageError by Linkage.failure and cached, so
     * all decoders sharing it fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CryptoHelper3.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap's own signature, (Lookup, String, MethodType) returning Object, or
     * findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String: the type every decoder call site is requested with and checked
     * against.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and caching as decodeKeyFactoryName, on cell 2.
     */
    private static String decodeLengthError(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; its result names the transformation for applyCipher.
     */
    private static String decodeCipherTransform(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4; a cached linkage failure here surfaces from decrypt's catch block
     * instead of the intended message.
     */
    private static String decodeDecryptError(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5.
     */
    private static String decodePublicKeyName(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 6; like decodeDecryptError, it runs only after a
     * GeneralSecurityException has already occurred.
     */
    private static String decodeEncryptError(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked, cached call sites and handles; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 6 hold the six
         * decoder call sites; each slot stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is meaningful: keep stores either a result with a null
         * error or a null value with the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race, the first store
         * wins and every caller gets that same entry back, even those whose own result was
         * dropped; an entry is never replaced afterwards.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals the requested type in arguments[2]. Errors pass through as
         * thrown, and any other throwable, such as the RuntimeException from the bootstrap, is
         * wrapped in BootstrapMethodError. Callers therefore only need to catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first; its result
         * goes through an identity handle for the class in arguments[2], which converts the value
         * to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Converts a reflective exception into a LinkageError: a cause that is already one is
         * returned as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         * The new error's cause is the exception's own cause, or the exception itself when it has
         * none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Generic rethrow: the cast to T is erased, so the throwable leaves unchanged even when it
         * is a checked exception the caller does not declare. It never returns; the
         * RuntimeException return type only lets callers write throw Linkage.pass(e) so the
         * compiler sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Provides static helpers that parse encoded private and public keys, read a private key file, and
 * encrypt or decrypt byte arrays with a Cipher. The cipher transformation and key-factory
 * algorithm names come from an internal string table. Table entries are stored as encoded text in
 * encodedStrings, filled once by the static initializer. They are turned into plain text on first
 * use by a(int, long), which caches the results in decodedStrings. Each name is reached through a
 * wrapper that lazily builds a MutableCallSite via the bootstrap c and keeps it, or its linkage
 * error, in one slot of Linkage.cells.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaCipherUtil {
    /**
     * Size of the temporary chunk buffer used by readPrivateKey; it limits a single read, not the
     * size of the file.
     */
    private static final int READ_BUFFER_SIZE = Integer.reverse(524288);
    /**
     * Opmodes passed to Cipher.init by initStringTable, decryptRaw and encryptRaw.
     */
    private static final int DECRYPT_MODE = 2048 >>> 74 | 2048 << ~74 + 1, ENCRYPT_MODE = 16384 >>> 46 | 16384 << ~46 + 1;
    /**
     * Count of leading plaintext bytes that decryptWithoutNonce drops after decrypting.
     */
    private static final int HEADER_LENGTH = (64 >>> 196 | 64 << ~196 + 1) & ~0;
    private static final int TRANSFORMATION_MASK = (-1 >>> 226 | -1 << -226) & ~0;
    private static final int transformSeedA = Integer.reverse(-1073741824), rsaTransformSeed = Integer.reverse(1610612736);
    private static final long transformKeyMaterial = Long.reverse(-2847884664252355854L), transformKeyA = Long.reverse(8104869629512690418L), transformKeyB = Long.reverse(-6341068275337658368L);

    private static final int algorithmSeedA = 536870912 >>> 93 | 536870912 << -93;
    private static final long algorithmKeyA = Long.reverse(8104869629512690418L), algorithmKeyB = Long.reverse(-6341068275337658368L);

    private static final int messageSeedA = Integer.reverse(536870912), messageMaskA = -1 >>> 62 | -1 << ~62 + 1;
    private static final long keyMaterialB = Long.reverse(-2847884664252355854L);

    private static final int keyAlgorithmSeed = (0 >>> 164 | 0 << ~164 + 1) & ~0, decryptFailSeedB = Integer.reverse(1073741824), decryptFailSeedA = Integer.reverse(-1);

    /**
     * Not final because initStringTable assigns it before deriving the table key from it, so it
     * holds its value only once class initialization has run.
     */
    private static long keyMaterialA;
    private static final long failKeyMaterial = Long.reverse(-2847884664252355854L);

    private static final int messageSeedC = (10 >>> 97 | 10 << ~97 + 1) & ~0, messageMaskB = -1 >>> 11 | -1 << -11;
    private static final long messageKeyC = Long.reverse(-2847884664252355854L);

    private static final int minCipherLength = Integer.reverse(536870912);
    private static final long keyMaterialC = Long.reverse(-2847884664252355854L);

    private static final int zeroOffset = (0 >>> 163 | 0 << ~163 + 1) & ~0, streamOffset = 0 >>> 171 | 0 << ~171 + 1;
    private static final int streamEofMarker = Integer.reverse(-1);

    private static final int decodedTableSize = Integer.reverse(-536870912), encodedTableSize = -536870912 >>> 157 | -536870912 << -157;
    /**
     * Plain-text cache indexed the same way as encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] decodedStrings = new String[decodedTableSize];
    private static final String[] encodedStrings = new String[encodedTableSize];

    /**
     * encryptWithNonce sizes its output as data.length plus this value and fills
     * randomPrefixLength random bytes into it; the two copy offset pairs below place the random
     * bytes and the data inside that output.
     */
    private static final int extraPayloadLength = 262144 >>> 144 | 262144 << ~144 + 1;
    private static final int randomPrefixLength = (1073741824 >>> 92 | 1073741824 << -92) & ~0;
    private static final int copySrcOffsetA = 0 >>> 110 | 0 << -110, copyDestOffsetA = Integer.reverse(0);
    private static final int copySrcOffsetB = 0 >>> 242 | 0 << -242, copyDestOffsetB = Integer.reverse(536870912);

    static {
        // Must run before any wrapper resolves a name, because a(int, long) reads the
        // encodedStrings slots that are filled here.
        initStringTable();
    }

    // Fills the encrypted string table; entries are decrypted lazily by a(int, long)
    private static void initStringTable() {
        try {
            keyMaterialA = 5716527568545537550L;
            long msk = keyMaterialA ^ 0xdeafd7f3047eefa2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (53 + 16), 83,
                    (byte) (20 + 27), (byte) (18 + 49), (byte) (63 + 3), (byte) (34 + 33), (byte) (36 + 11),
                    (byte) (36 + 44), (byte) (7 + 68), (byte) (12 + 55), (byte) (27 + 56), (byte) (5 + 48),
                    (byte) (55 + 25), (byte) (60 + 37), (byte) (47 + 53), (byte) (13 + 87), 105, (byte) (29 + 81),
                    (byte) (18 + 85)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (36 + 47)},
                    StandardCharsets.UTF_8));
            byte[] keyAsBytes = new byte[8];
            // Splits msk big-endian: slot 0 takes bits 63 to 56 and slot i takes the i-th byte
            // from the top, so an msk of 0x0102030405060708 yields the bytes 01, 02, ..., 08.
            keyAsBytes[0] = (byte) (msk >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyAsBytes[i1] = (byte) ((msk << i1 * 8) >>> 56);
            }
            cipher.init(DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // The slots assigned in this switch hold Base64 text that a(int, long) later decodes
            // and decrypts by index.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringCodec.decode("\u0574\u0580\u0561\u056e\u056e\u056f\u056f\u0562\u0575\u0591\u0597\u0562",
                                (byte) 119, 67);
                        encodedStrings[1] = StringCodec.reveal("\u058d\u0599\u057a\u0587\u0587\u0588\u0588\u057b\u058e\u05aa\u05b0\u057b",
                                (byte) 119, 69);
                        encodedStrings[2] = TextCodec.decode("\u058a\u0566\u0569\u058b\u0580\u0551\u0585\u0567\u055a\u0594\u059a\u0568\u058c\u0594\u0580\u056f\u059d\u0570\u0573\u0581\u0594\u0572\u059f\u059e\u05a0\u05ab\u05a4\u0588\u05ac\u05aa\u05ae\u058e\u0571\u0589\u056c\u056e\u05b8\u05a5\u0588\u0579\u059c\u0597\u0578\u0582",
                                (byte) 119, 67);
                        encodedStrings[3] = CipherText.unscramble("\u01c7\u01d3\u01b4\u01c1\u01c1\u01c2\u01c2\u01b5\u01c8\u01e4\u01ea\u01b5",
                                (byte) 119, 66);
                        encodedStrings[4] = StringMask.reveal("\u05a3\u057f\u0582\u05a4\u0599\u056a\u059e\u0580\u0573\u05ad\u05b3\u0582\u0574\u05ba\u0574\u05b4\u0585\u05b0\u05ba\u05b9\u057d\u05b7\u0593\u05b8\u05bd\u057f\u0598\u05af\u0586\u05ca\u05a2\u05b7\u058b\u057f\u05ae\u05ae\u059b\u05a7\u05cb\u059c\u05c0\u05b5\u05c0\u059b",
                                (byte) 119, 69);
                        encodedStrings[5] = TextMask.decipher("\u0594\u055d\u0561\u0561\u0551\u0570\u0594\u0594\u056f\u0596\u0558\u0594\u0570\u058d\u0559\u05a1\u0599\u0594\u055c\u0573\u0581\u05a9\u05a4\u05a9\u0579\u056a\u057c\u059f\u05b0\u05a2\u059c\u056e",
                                (byte) 119, 68);
                        encodedStrings[6] = StringShift.decipher("\u0574\u0580\u0561\u056e\u056e\u056f\u056f\u0562\u0575\u0591\u0597\u0562",
                                (byte) 119, 68);
                        break;
                    case 1:
                        encodedStrings[0] = TextShift.reveal("\u0587\u0586\u05a8\u0585\u0598\u059a\u059b\u05ad\u05b3\u05b1\u056d\u057b",
                                (byte) 119, 69);
                        encodedStrings[1] = StringBox.reveal("\u059f\u05ac\u059a\u05a9\u05ac\u0567\u0581\u05ab\u05a6\u058a\u0592\u057b",
                                (byte) 119, 69);
                        encodedStrings[2] = TextBox.unmask("\u01dd\u01b9\u01bc\u01de\u01d3\u01a4\u01d8\u01ba\u01ad\u01e7\u01ed\u01bb\u01df\u01e7\u01d3\u01c2\u01f0\u01c3\u01c6\u01d4\u01e7\u01c5\u01f2\u01f1\u01f3\u01fe\u01f7\u01db\u01ff\u01fd\u0201\u01e1\u01d7\u01d4\u0202\u01dc\u01d9\u01fb\u01d9\u01e5\u020c\u0209\u01e8\u01d5",
                                (byte) 119, 65);
                        encodedStrings[3] = StringLock.unscramble("\u01da\u01bc\u01bb\u01e3\u01de\u01a6\u01ac\u01bf\u01ef\u01ce\u01ee\u01b5",
                                (byte) 119, 66);
                        encodedStrings[4] = TextLock.restore("\u05a3\u057f\u0582\u05a4\u0599\u056a\u059e\u0580\u0573\u05ad\u05b3\u0582\u0574\u05ba\u0574\u05b4\u0585\u05b0\u05ba\u05b9\u057d\u05b7\u0593\u05b8\u05bd\u057f\u0598\u05af\u0586\u05ca\u05a2\u05b7\u059c\u0588\u0598\u05bb\u05c4\u05a1\u05d1\u05cb\u059f\u05aa\u05c4\u059b",
                                (byte) 119, 70);
                        encodedStrings[5] = CipherText.unscramble("\u01e7\u01b0\u01b4\u01b4\u01a4\u01c3\u01e7\u01e7\u01c2\u01e9\u01ab\u01e7\u01c3\u01e0\u01ac\u01f4\u01ec\u01e7\u01af\u01c6\u01d4\u01bb\u01fb\u01f6\u01bb\u01ed\u01eb\u01b3\u01f4\u01d8\u01d8\u01f1\u01d2\u0204\u01fb\u01d3\u01f5\u01fa\u01f6\u01ed\u0208\u0202\u01d8\u01d5",
                                (byte) 119, 66);
                        encodedStrings[6] = StringCodec.decipher("\u0580\u0570\u0564\u0580\u056f\u0563\u0572\u058a\u0588\u058f\u0565\u0562",
                                (byte) 119, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringCodec.unscramble("\u01b6\u01ba\u01a8\u01c7\u01c6\u01cc\u01ec\u01e7\u01c9\u01ae\u01ef\u01f2\u01ee\u01ec\u01f0\u01b5\u01ee\u01c5\u01e2\u01e5\u01c4\u01e9\u01c0\u01c1",
                                (byte) 119, 66);
                        break;
                    case 4:
                        encodedStrings[0] = CipherText.restore("\u0575\u05a9\u059b\u0578\u05a7\u05a3\u057d\u0594\u05a7\u05a2\u058a\u058a\u05b4\u0594\u0597\u05aa\u05b5\u058c\u0590\u05a8\u05b7\u05ac\u05b1\u05c1\u05c5\u05c1\u05bc\u0590\u059d\u0585\u058a\u05c7",
                                (byte) 119, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable x) {
            // rethrowUnchecked throws x unchanged, checked or not; escaping the static
            // initializer, it makes class initialization fail, so every later use of the class
            // fails too.
            throw rethrowUnchecked(x);
        }
    }

    /**
     * Decodes a PKCS#8 byte array with the algorithm name resolved through cell 0; a malformed
     * array raises InvalidKeySpecException.
     */
    public static PrivateKey parsePrivateKey(byte[] pkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(privateKeyAlgorithm(algorithmSeedA, algorithmKeyA ^ algorithmKeyB)).generatePrivate(new PKCS8EncodedKeySpec(pkey));
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo byte array with the algorithm name resolved through
     * cell 2; a malformed array raises InvalidKeySpecException.
     */
    public static PublicKey parsePublicKey(byte[] pkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(publicKeyAlgorithm(keyAlgorithmSeed, keyMaterialC)).generatePublic(new X509EncodedKeySpec(pkey));
    }

    /**
     * Reads the whole file into memory before parsing it as PKCS#8; an empty file gives an empty
     * array, which the key factory rejects with InvalidKeySpecException.
     */
    public static PrivateKey readPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream fileInputStream = new FileInputStream(file);
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int n;
        // The loop stops when read returns streamEofMarker; only the n bytes actually read are
        // copied, so a short final chunk adds no stale buffer bytes.
        while ((n = fileInputStream.read(buffer, streamOffset, buffer.length)) != streamEofMarker) {
            byteOs.write(buffer, zeroOffset, n);
        }
        return parsePrivateKey(byteOs.toByteArray());
    }

    public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created per call, so no cipher state is shared between callers; the
        // transformation name is resolved through cell 3.
        Cipher cipher = Cipher.getInstance(encryptTransformation(transformSeedA & TRANSFORMATION_MASK, transformKeyMaterial));
        cipher.init(ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    // Call-site bootstrap: links a dynamic call to the string table lookup a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by the name and descriptor below, adapts it with
            // asType to the requested call-site type and wraps it in a MutableCallSite; a lookup
            // or descriptor failure becomes a RuntimeException whose message includes the
            // requested name and type.
            return new MutableCallSite(lookup.findStatic(RsaCipherUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.reveal("\u051e\u0540\u0542\u0522\u0546\u0565\u055d\u0573\u055f\u052e\u056c\u0562\u0570\u056a\u0533\u0558\u057a\u0579\u0571\u0577\u0571\u0546",
                    (byte) 58, 69), RsaCipherUtil.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorText.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u081c\u082b\u082e\u083f\u0831\u0833\u081f\u0844\u04b8",
                    (byte) 58, 67) + name + StringLock.restore("\u0530", (byte) 58, 70)
                    + type.toString(), ex);
        }
    }

    public static byte[] encryptWithNonce(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null data array throws NullPointerException here; for example, 10 bytes of data give
        // an output of 10 + extraPayloadLength bytes before encryption.
        byte[] outputData = new byte[data.length + extraPayloadLength];
        byte[] mask = new byte[randomPrefixLength];
        // A fresh random prefix on each call means that equal inputs produce differing plaintext
        // blocks before encryption.
        RandomTokens.random.nextBytes(mask);
        System.arraycopy(mask, copySrcOffsetA, outputData, copyDestOffsetA, mask.length);
        System.arraycopy(data, copySrcOffsetB, outputData, copyDestOffsetB, data.length);
        return encryptRaw(outputData, key);
    }

    // Decrypts a string table entry on first use and caches it; linked by name through the bootstrap c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Per-entry key: the seed is XORed with fixed constants, so each caller's seed selects its
        // own key, and the bytes are then split big-endian in the same way as in initStringTable.
        long key = seed ^ 0x15L ^ 0xdeafd7f3047eefa2L;
        // The cache check has no lock, so two threads racing on a new index can both decrypt it,
        // and the later write replaces the earlier one.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (51 + 18),
                        (byte) (66 + 17), (byte) (4 + 43), (byte) (10 + 57), 66, (byte) (38 + 29), (byte) (42 + 5),
                        (byte) (63 + 17), (byte) (68 + 7), 67, (byte) (7 + 76), (byte) (19 + 34), (byte) (53 + 27),
                        (byte) (45 + 52), (byte) (19 + 81), (byte) (29 + 71), (byte) (100 + 5), (byte) (23 + 87),
                        (byte) (81 + 22)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (33 + 35), (byte) (29 + 40), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A provider lookup failure becomes unchecked here, because this method does not
                // declare NoSuchAlgorithmException or NoSuchPaddingException.
                throw new RuntimeException(FailureText.unmask("\u014c\u0159\u0158\u011b\u015b\u0157\u0152\u015b\u0166\u0155\u0122\u0155\u0163\u016a\u0160\u015a\u0168\u016e\u012a\u04a2\u04b1\u04b4\u04c5\u04b7\u04b9\u04a5\u04ca",
                        (byte) 53, 65));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int n = 1; n < keyData.length; n++) {
                keyData[n] = (byte) ((key << n * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; corrupt Base64 raises
            // IllegalArgumentException from the decoder, and a wrong key or corrupt data typically
            // raises BadPaddingException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static byte[] decryptUnchecked(byte[] encryptedData, Key key) {
        // Every checked exception of decryptWithoutNonce is a GeneralSecurityException and gets
        // wrapped below; the IllegalArgumentException from its length check passes through
        // unwrapped.
        try {
            return decryptWithoutNonce(encryptedData, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decryptFailureMessage(messageSeedA & messageMaskA, keyMaterialB), e);
        }
    }

    public static byte[] decryptWithoutNonce(byte[] encryptedData, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Rejects inputs shorter than minCipherLength before any cipher work, and appends the
        // actual length to the message.
        if (encryptedData.length < minCipherLength) {
            throw new IllegalArgumentException(shortInputMessage(messageSeedC & messageMaskB, messageKeyC) + encryptedData.length);
        }
        byte[] decrypted = decryptRaw(encryptedData, key);
        // A decrypted result of exactly HEADER_LENGTH bytes gives an empty array, and a shorter
        // one makes copyOfRange throw IllegalArgumentException; a round trip with encryptWithNonce
        // only returns the original data when this length matches the prefix placement used there.
        return Arrays.copyOfRange(decrypted, HEADER_LENGTH, decrypted.length);
    }

    public static byte[] encryptUnchecked(byte[] data, Key key) {
        // Wraps the checked exceptions of encryptWithNonce in RuntimeException with a message
        // resolved through cell 6; a null data array still surfaces as NullPointerException.
        try {
            return encryptWithNonce(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(encryptFailureMessage(decryptFailSeedB & decryptFailSeedA, failKeyMaterial), e);
        }
    }

    public static byte[] decryptRaw(byte[] encryptedData, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name is resolved through cell 7, separately from the one encryptRaw
        // uses.
        Cipher cipher = Cipher.getInstance(decryptTransformation(rsaTransformSeed, transformKeyA ^ transformKeyB));
        cipher.init(DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts throwing x
     * without a throws clause; the RuntimeException return type lets callers write throw
     * rethrowUnchecked(x), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
        //noinspection unchecked
        throw (T) x;
    }

    private static String privateKeyAlgorithm(int p0, long p1) {
        // Cell 0 caches this call site; on first use the bootstrap is run with a lookup, a fixed
        // name and siteType(). A LinkageError is cached as well, so later calls rethrow that same
        // error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type at the call, which the int and
            // long parameters and the String cast supply; any throwable from the target is
            // rethrown unchanged by Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c, shared by all wrappers; Linkage.failure converts a
        // reflective failure into the matching LinkageError, and that error is cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RsaCipherUtil.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must equal c's declared signature exactly, or findStatic fails and the failure is cached
        // in cell 1.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Type of every string-table call site; Linkage.site checks that the built site's target
        // has exactly this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String publicKeyAlgorithm(int p0, long p1) {
        // Follows the same pattern as privateKeyAlgorithm, using cell 2 for the name that
        // parsePublicKey needs.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String encryptTransformation(int p0, long p1) {
        // Cell 3 holds the site whose result is the transformation name used by encryptRaw.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptFailureMessage(int p0, long p1) {
        // Cell 4 holds the site that builds the message decryptUnchecked uses when wrapping a
        // security exception.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String shortInputMessage(int p0, long p1) {
        // Cell 5 holds the site that builds the message prefix for decryptWithoutNonce's length
        // check.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String encryptFailureMessage(int p0, long p1) {
        // Cell 6 holds the site that builds the message encryptUnchecked uses when wrapping a
        // security exception.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptTransformation(int p0, long p1) {
        // Cell 7 holds the site that builds the transformation name used by decryptRaw.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handles, one cell per site
    private static final class Linkage {
        /**
         * Eight slots: slots 0 and 2 to 7 hold the wrappers' call sites, and slot 1 holds the
         * bootstrap handle; a slot stays null until it is first linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, and reading the slot back makes
            // every racing thread return that same winner, even if its own attempt produced a
            // different site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is rethrown on every access, so a site that failed once
                // is never rebuilt.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order, which makes arguments[2]
                // the expected MethodType checked below.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters, the first being Lookup;
                // its result is passed through an identity handle for the class in arguments[2],
                // which casts the result to that class.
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
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error subclass, with IncompatibleClassChangeError as the default, so for example a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
            // The new error's cause is the original cause if there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrowUnchecked, letting the Throwable declared by invokeExact escape
         * wrappers that declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            //noinspection unchecked
            throw (T) thrown;
        }
    }
}

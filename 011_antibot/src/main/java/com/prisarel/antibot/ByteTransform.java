/*
 * Provides encryption helpers: encrypt and decrypt wrap a random prefix around the payload, run a
 * Cipher whose transformation name is fetched at runtime, and turn security failures into
 * RuntimeException. Key helpers parse X.509 public keys and PKCS#8 private keys from bytes or from
 * a file. Every algorithm name and error message comes from a String accessor that links a
 * MutableCallSite once, through the bootstrap c, to a(int, long). That method decrypts one entry
 * of encryptedStrings and caches it in decryptedStrings. The static initializer must finish first:
 * it sets the scrambled constants, allocates both tables and fills encryptedStrings through
 * initStrings.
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

/**
 * All members are static and the class is used without instances; class initialization sets every
 * field before any static method body runs.
 */
public class ByteTransform {
    /**
     * Base64 ciphertext table filled by initStrings and read by a(int, long); an entry's position
     * is the index that a caller passes to a.
     */
    private static String[] encryptedStrings;
    /**
     * Initialized at its declaration rather than in the static block, so it is already set when
     * the static block begins.
     */
    private static int publicKeyAlgIndex = 0 >>> 82 | 0 << -82;
    private static int dataSourceOffset;
    private static int endOfStream;
    private static long decryptErrorKey;
    private static long keySeed;
    private static int cacheSize;
    private static int writeOffset;
    private static int encryptCipherIndex;
    private static int encryptErrorIndex;
    private static long decryptCipherKeyA;
    private static int bufferSize;
    private static int stringCount;
    private static long encryptCipherKey;
    private static int saltTargetOffset;
    private static int paddingLength;
    private static long decryptCipherKeyB;
    private static long lengthErrorKeyA;
    private static long privateKeyAlgKey;
    private static long publicKeyAlgKeyB;
    private static int minLength;
    private static long encryptErrorKeyB;
    private static int encryptMode;
    private static int decryptCipherIndex;
    /**
     * Paired with publicKeyAlgKeyB; readPublicKey XORs the two, so neither value alone is the key
     * passed to the accessor.
     */
    private static long publicKeyAlgKeyA = Long.reverse(3513274945658179345L);
    private static int readOffset;
    private static int decryptMode;
    private static int lengthErrorIndex;
    private static long encryptErrorKeyA;
    private static long lengthErrorKeyB;
    private static int dataTargetOffset;
    private static String[] decryptedStrings;
    private static int saltLength;
    private static int decryptErrorIndex;
    private static int payloadOffset;
    private static int saltSourceOffset;
    private static int privateKeyAlgIndex;
    private static int encryptCipherMask;

    // Constants are stored in scrambled form and unscrambled at class load
    static {
        // Index and key fields come in pairs per accessor: the int picks the table entry and the
        // long, sometimes XORed from two fields, selects the decryption key in a(int, long).
        publicKeyAlgKeyB = Long.reverse(4323455642275676160L);
        bufferSize = (64 >>> 90 | 64 << ~90 + 1) & ~0;
        readOffset = Integer.reverse(0);
        endOfStream = Integer.reverse(-1);
        writeOffset = Integer.reverse(0);
        privateKeyAlgIndex = (2097152 >>> 21 | 2097152 << -21) & ~0;
        privateKeyAlgKey = Long.reverse(919201560292773649L);
        encryptErrorIndex = Integer.reverse(1073741824);
        encryptErrorKeyA = Long.reverse(3513274945658179345L);
        encryptErrorKeyB = Long.reverse(4323455642275676160L);
        paddingLength = (16384 >>> 108 | 16384 << ~108 + 1) & ~0;
        saltLength = Integer.reverse(536870912);
        saltSourceOffset = Integer.reverse(0);
        saltTargetOffset = Integer.reverse(0);
        dataSourceOffset = Integer.reverse(0);
        dataTargetOffset = Integer.reverse(536870912);
        encryptCipherIndex = 25165824 >>> 55 | 25165824 << ~55 + 1;
        encryptCipherMask = -1 >>> 16 | -1 << ~16 + 1;
        encryptCipherKey = Long.reverse(919201560292773649L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        decryptErrorIndex = Integer.reverse(536870912);
        decryptErrorKey = Long.reverse(919201560292773649L);
        minLength = (2097152 >>> 243 | 2097152 << -243) & ~0;
        lengthErrorIndex = Integer.reverse(-1610612736);
        lengthErrorKeyA = Long.reverse(3513274945658179345L);
        lengthErrorKeyB = Long.reverse(4323455642275676160L);
        payloadOffset = Integer.reverse(536870912);
        decryptCipherIndex = (3 >>> 95 | 3 << ~95 + 1) & ~0;
        decryptCipherKeyA = Long.reverse(3513274945658179345L);
        decryptCipherKeyB = Long.reverse(4323455642275676160L);
        decryptMode = Integer.reverse(1073741824);
        cacheSize = Integer.reverse(-536870912);
        stringCount = 234881024 >>> 217 | 234881024 << ~217 + 1;
        // Both tables must be allocated before initStrings writes into encryptedStrings; moving
        // this below the call would make the writes fail with NullPointerException.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    /**
     * Delegates to decryptWithSalt and wraps only checked GeneralSecurityException; the
     * IllegalArgumentException for short input passes through unchanged.
     */
    public static byte[] decrypt(byte[] data, Key key) {
        try {
            return decryptWithSalt(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decryptErrorMessage(decryptErrorIndex, decryptErrorKey), e);
        }
    }

    /**
     * Decrypts without touching any prefix; decryptWithSalt removes the prefix on top of this.
     */
    public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is obtained on every call, so no Cipher state is shared between threads or
        // calls.
        Cipher cipher = Cipher.getInstance(decryptCipherName(decryptCipherIndex, decryptCipherKeyA ^ decryptCipherKeyB));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Runs once from the static initializer and fills the encryptedStrings entries that a(int,
     * long) later decrypts.
     */
    private static void initStrings() {
        try {
            keySeed = -8578727857061788916L;
            // The seed is XORed with a fixed mask, and its eight bytes then become the DESKeySpec
            // key material below.
            long seed = keySeed ^ 0x4d2440bc836b31d8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (24 + 45),
                    (byte) (57 + 26), (byte) (9 + 38), (byte) (13 + 54), (byte) (45 + 21), (byte) (23 + 44),
                    (byte) (31 + 16), 80, (byte) (52 + 23), (byte) (43 + 24), (byte) (35 + 48), 53, (byte) (69 + 11),
                    (byte) (27 + 70), (byte) (28 + 72), (byte) (38 + 62), (byte) (28 + 77), (byte) (68 + 42),
                    (byte) (14 + 89)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian: for a seed of 0x0102030405060708, the first byte is
            // 0x01, and shifting left by index*8 then right by 56 gives 0x02 through 0x08 for
            // indices 1 to 7.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (seed << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variants = 1;
            // The switch runs once for each value of variant below the bound, and each case fills
            // table slots by a static decode call with its own literal and arguments.
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("\u01cf\u0195\u01a9\u01cc\u01a5\u01c9\u01d3\u01d4\u01dc\u01b5\u01d8\u01a3",
                                (byte) 110, 66);
                        encryptedStrings[1] = TextDecoder.decode("\u059e\u0564\u0578\u059b\u0574\u0598\u05a2\u05a3\u05ab\u0584\u05a7\u0572",
                                (byte) 110, 69);
                        encryptedStrings[2] = CharDecoder.decode("\u059c\u059d\u0580\u059c\u057a\u055f\u05a0\u059b\u0599\u05ac\u0566\u0569\u0561\u0580\u05a8\u057c\u0580\u058b\u05ae\u05ac\u0571\u05b5\u0578\u0596\u05b4\u05a4\u05aa\u05bf\u05b0\u05aa\u058b\u05b7\u0590\u05bc\u05a3\u0598\u05a7\u0595\u0580\u0580\u05c5\u05ac\u0599\u0592",
                                (byte) 110, 69);
                        encryptedStrings[3] = SymbolDecoder.decode("\u0573\u0539\u054d\u0570\u0549\u056d\u0577\u0578\u0580\u0559\u057c\u0547",
                                (byte) 110, 67);
                        encryptedStrings[4] = LiteralDecoder.decode("\u059c\u059d\u0580\u059c\u057a\u055f\u05a0\u059b\u0599\u05ac\u0566\u059f\u0567\u05ac\u0569\u0588\u056c\u0588\u0595\u05a4\u0585\u05a3\u0572\u0590\u058c\u0594\u0593\u0594\u058f\u05be\u05c1\u05be\u058e\u0582\u0593\u05c7\u05c7\u0587\u059c\u0594\u05c7\u05b8\u0584\u0592",
                                (byte) 110, 70);
                        encryptedStrings[5] = StringUnmasker.decode("\u0598\u059c\u0564\u0564\u0580\u057f\u0597\u0595\u05a7\u05aa\u058e\u0582\u0587\u05a3\u056d\u056b\u056c\u059f\u056f\u058c\u05b5\u05a4\u0575\u0591\u05a6\u0579\u058a\u05b7\u05aa\u057a\u05ba\u05c1",
                                (byte) 110, 70);
                        encryptedStrings[6] = TextUnmasker.decode("\u0573\u0539\u054d\u0570\u0549\u056d\u0577\u0578\u0580\u0559\u057c\u0547",
                                (byte) 110, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CharUnmasker.decode("\u018b\u01a5\u01b2\u0195\u01c2\u01ab\u01ce\u01da\u01ca\u01ab\u019d\u01a3",
                                (byte) 110, 66);
                        encryptedStrings[1] = LiteralUnmasker.decode("\u018c\u019e\u01ae\u0195\u01ce\u01cc\u01c4\u0199\u018e\u01d4\u0199\u01a3",
                                (byte) 110, 65);
                        encryptedStrings[2] = StringDecipher.decode("\u0571\u0572\u0555\u0571\u054f\u0534\u0575\u0570\u056e\u0581\u053b\u053e\u0536\u0555\u057d\u0551\u0555\u0560\u0583\u0581\u0546\u058a\u054d\u056b\u0589\u0579\u057f\u0594\u0585\u057f\u0560\u058c\u0579\u0585\u058b\u0551\u0595\u0599\u0557\u057e\u056a\u0573\u0561\u0567",
                                (byte) 110, 68);
                        encryptedStrings[3] = TextDecipher.decode("\u0571\u0541\u0552\u0549\u057a\u0550\u057a\u0580\u0560\u0541\u055a\u0547",
                                (byte) 110, 68);
                        encryptedStrings[4] = CharShifter.decode("\u01cd\u01ce\u01b1\u01cd\u01ab\u0190\u01d1\u01cc\u01ca\u01dd\u0197\u01d0\u0198\u01dd\u019a\u01b9\u019d\u01b9\u01c6\u01d5\u01b6\u01d4\u01a3\u01c1\u01bd\u01c5\u01c4\u01c5\u01c0\u01ef\u01f2\u01ef\u01ea\u01f6\u01d5\u01ec\u01e1\u01c6\u01e4\u01d7\u01d4\u01f6\u01e8\u01c3",
                                (byte) 110, 66);
                        encryptedStrings[5] = StringUnmasker.decode("\u0598\u059c\u0564\u0564\u0580\u057f\u0597\u0595\u05a7\u05aa\u058e\u0582\u0587\u05a3\u056d\u056b\u056c\u059f\u056f\u058c\u05b5\u0594\u05ba\u0570\u0593\u0587\u05ba\u058b\u059f\u059b\u058f\u05b7\u058c\u058e\u05ba\u05ba\u05a4\u05a7\u05c1\u0599\u05aa\u0598\u05cb\u0592",
                                (byte) 110, 70);
                        encryptedStrings[6] = TextShifter.decode("\u0578\u0582\u0578\u057c\u0586\u055e\u05a8\u05a1\u0586\u0581\u059b\u0572",
                                (byte) 110, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringShifter.decode("\u01cc\u01a9\u01b4\u01b7\u01b9\u01a3\u0194\u01ac\u01b5\u01b9\u01d1\u01cc\u01aa\u01ac\u01b2\u01d5\u01a3\u01d1\u01d6\u01a0\u01b2\u01d7\u01ae\u01af",
                                (byte) 110, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralShifter.decode("\u0570\u0562\u0530\u0569\u054c\u0553\u0558\u055d\u0572\u0556\u057e\u055a\u0540\u053b\u057e\u0578\u0556\u0587\u056b\u0553\u0589\u0544\u055e\u0580\u058c\u058e\u0582\u0572\u0594\u0570\u055e\u0563",
                                (byte) 110, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged without being wrapped; during
            // class initialization this makes the class fail to load.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Counterpart of decryptRaw, with the cipher name from another accessor; the index is masked
     * with encryptCipherMask before the lookup.
     */
    public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(encryptCipherName(encryptCipherIndex & encryptCipherMask, encryptCipherKey));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes; the KeyFactory algorithm name comes from the
     * accessor, using the XOR of the two stored key fields.
     */
    public static PublicKey readPublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(publicKeyAlgorithm(publicKeyAlgIndex, publicKeyAlgKeyA ^ publicKeyAlgKeyB)).generatePublic(new X509EncodedKeySpec(data));
    }

    /**
     * Reads the whole file into memory before parsing it, so the file must hold the complete
     * PKCS#8 encoding; try-with-resources closes the stream even when parsing throws.
     */
    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try (FileInputStream stream = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int read;
            // The loop stops only when read returns the end-of-stream value; each chunk's actual
            // length, not the buffer length, is written, so a short final read adds no extra
            // bytes.
            while ((read = stream.read(buffer, readOffset, buffer.length)) != endOfStream) {
                output.write(buffer, writeOffset, read);
            }
            return readPrivateKey(output.toByteArray());
        }
    }

    // Prepends random bytes to the data before encrypting it
    public static byte[] encryptWithSalt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The output holds the data plus a fixed extra length; the random salt and the data are
        // copied into it at fixed offsets, and that layout must match what decryptWithSalt strips.
        byte[] salted = new byte[data.length + paddingLength];
        byte[] salt = new byte[saltLength];
        // A new salt is drawn on every call, so encrypting the same data twice gives different
        // ciphertexts.
        CryptoStrings.random.nextBytes(salt);
        System.arraycopy(salt, saltSourceOffset, salted, saltTargetOffset, salt.length);
        // The data's target offset must equal payloadOffset in decryptWithSalt, or a round trip
        // returns shifted or truncated bytes.
        System.arraycopy(data, dataSourceOffset, salted, dataTargetOffset, data.length);
        return encryptRaw(salted, key);
    }

    // Decrypts and strips the random prefix added by encryptWithSalt
    public static byte[] decryptWithSalt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Rejects input shorter than minLength before any cipher work; the message ends with the
        // actual length so the bad size is visible.
        if (data.length < minLength) {
            throw new IllegalArgumentException(lengthErrorMessage(lengthErrorIndex, lengthErrorKeyA ^ lengthErrorKeyB) + data.length);
        }
        byte[] decrypted = decryptRaw(data, key);
        // Drops everything before payloadOffset, which is where encryptWithSalt placed the data,
        // and returns the rest.
        return Arrays.copyOfRange(decrypted, payloadOffset, decrypted.length);
    }

    /**
     * Resolves and caches one table string: a null slot means not yet decrypted, and after the
     * first success the cached String is returned without further cipher work.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants, so the same index decrypts
        // correctly only with the key value its call site passes.
        long keyValue = seed ^ 0x3cL ^ 0x4d2440bc836b31d8L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory lookups fail only if the provider lacks the algorithm;
                // that case becomes a RuntimeException with a fixed message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), 69, (byte) (8 + 75),
                        (byte) (37 + 10), (byte) (50 + 17), (byte) (62 + 4), (byte) (63 + 4), (byte) (25 + 22),
                        (byte) (21 + 59), (byte) (66 + 9), (byte) (22 + 45), (byte) (54 + 29), (byte) (27 + 26),
                        (byte) (31 + 49), (byte) (62 + 35), (byte) (65 + 35), (byte) (9 + 91), (byte) (25 + 80), 110,
                        (byte) (79 + 24)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (17 + 51), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LiteralShifter.unmask("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u04aa\u04b2\u04a3\u04b4\u04a7\u04b1\u049a\u04ad\u04b5\u04bf\u04c0",
                        (byte) 46, 65));
            }
            // Same big-endian split as in initStrings: byte 0 is the top eight bits of keyValue,
            // and byte n comes from shifting left by 8n and then right by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (keyValue << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the plaintext as UTF-8 and
            // stores it; a bad entry throws here and leaves the slot null, so the next call tries
            // again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Expects PKCS#8 bytes; loadPrivateKey passes the file's full contents here.
     */
    public static PrivateKey readPrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(privateKeyAlgorithm(privateKeyAlgIndex, privateKeyAlgKey)).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    // Bootstrap for the string call sites; links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class, adapts its handle with asType to the
            // requested call-site type, and returns it wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ByteTransform.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharUnmasker.unmask("\u04b2\u04d4\u04d6\u04b6\u04da\u04f9\u04f1\u0507\u04f3\u04c2\u0500\u04f6\u0504\u04fe\u04c7\u04ec\u050e\u050d\u0505\u050b\u0505\u04da",
                    (byte) 71, 68), ByteTransform.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message has the requested name and the MethodType string appended, with
            // the original exception kept as cause.
            throw new RuntimeException(StringRestorer.decode("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u08d2\u08da\u08cb\u08dc\u08cf\u08d9\u08c2\u08d5\u08dd\u08e7\u08e8\u055b",
                    (byte) 71, 69) + name + TextRestorer.decode("\u0147", (byte) 71, 65) + type.toString(),
                    e);
        }
    }

    /**
     * Delegates to encryptWithSalt and turns any checked GeneralSecurityException into a
     * RuntimeException with a looked-up message.
     */
    public static byte[] encrypt(byte[] data, Key key) {
        try {
            return encryptWithSalt(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(encryptErrorMessage(encryptErrorIndex, encryptErrorKeyA ^ encryptErrorKeyB), e);
        }
    }

    /**
     * Throws the given Throwable under an unchecked type parameter, so checked exceptions escape
     * without being declared; the declared RuntimeException return lets callers write throw, but
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0; the first call links the call site and stores it, and later calls reuse the
     * stored site or rethrow the stored linkage error.
     */
    private static String decryptErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site calls the bootstrap with the lookup, a name and the (int,
                // long)String type, and it checks that the returned site has exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly: an int and a long
            // in, and the result cast to String; changing either makes the call throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever a(int, long) threw, including checked exceptions, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap c that all string accessors share; a failed lookup
     * is stored as a LinkageError and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ByteTransform.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so that get()
                // can rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's parameters (Lookup, String, MethodType) with an Object return, as findStatic
     * needs for an exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that every string call site must have; Linkage.site compares the
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; same link-once pattern as decryptErrorMessage, used for decryptRaw's transformation
     * name.
     */
    private static String decryptCipherName(int index, long key) {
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
     * Cell 3; provides encryptRaw's transformation name.
     */
    private static String encryptCipherName(int index, long key) {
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
     * Cell 4; provides the KeyFactory algorithm for readPublicKey.
     */
    private static String publicKeyAlgorithm(int index, long key) {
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
     * Cell 5; provides the prefix of decryptWithSalt's length error.
     */
    private static String lengthErrorMessage(int index, long key) {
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
     * Cell 6; provides the KeyFactory algorithm for readPrivateKey.
     */
    private static String privateKeyAlgorithm(int index, long key) {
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

    /**
     * Cell 7; provides encrypt's error message.
     */
    private static String encryptErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds the outcome of one link attempt, either a value or the LinkageError it raised, so a
     * failure repeats identically on later calls instead of being retried.
     */
    private static final class Linkage {
        /**
         * Eight slots: cell 1 holds the bootstrap handle and cells 0 and 2 to 7 hold each
         * accessor's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win; a thread that loses a race gets
            // back the winner's Linkage, so every caller of a cell sees the same site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each access, so a cell that failed to link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the expected MethodType; a
         * non-CallSite result or a target of a different type is rejected.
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
                // Errors pass through as they are; any other Throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup; arguments[2] is
         * treated as a Class, and the bootstrap's result is passed through an identity handle of
         * that class.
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
         * A LinkageError cause is returned as it is; otherwise the error starts as
         * IncompatibleClassChangeError and is replaced by the more specific type when one of the
         * three checks matches.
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
            // The cause is the exception's own cause when present, and otherwise the reflective
            // exception itself, so the original stack trace stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the accessors to pass on exceptions from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

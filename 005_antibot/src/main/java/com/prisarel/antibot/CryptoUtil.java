/*
 * Provides public-key loading from encoded bytes or a file, plus encryption and decryption with a
 * Key, where each encryption prepends four random bytes that decryption strips again. Every
 * algorithm name and error message it needs comes from a numbered wrapper method. Each wrapper
 * links a call site once through the bootstrap method c and then calls a(int, long) with an id.
 * That call decrypts slot id of the encrypted array into the decrypted cache the first time it is
 * asked for. The static initializer must have filled the encrypted array before any wrapper is
 * used, and the Linkage class keeps each linked site, or the error that linking raised, so later
 * calls reuse it.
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

public class CryptoUtil {

    /**
     * XOR mask applied to the long key in both initEncryptedStrings and a, so callers never pass
     * the raw DES key material directly.
     */
    private static final long DES_KEY_SEED = 0x9e80444a53c833cdL;

    /**
     * Base64 ciphertexts indexed by id 0 to 6, matching the id each wrapper passes to a; they are
     * filled once in the static initializer.
     */
    private static final String[] encrypted = new String[7];
    /**
     * Lazily filled plaintext cache parallel to encrypted; a null slot means that id has not been
     * decrypted yet.
     */
    private static final String[] decrypted = new String[7];

    static {
        // Runs when the class initializes, so encrypted is filled before any public method can
        // reach a; if it throws, class initialization fails with the original throwable.
        initEncryptedStrings();
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic resolves the target in this class, and asType adapts it to the type
            // requested at the call site, throwing WrongMethodTypeException if the two cannot be
            // adapted; the site is mutable, but nothing here changes its target.
            return new MutableCallSite(lookup.findStatic(CryptoUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.restore("\u0523\u0545\u0547\u0527\u054b\u056a\u0562\u0578\u0564\u0533\u0571\u0567\u0575\u056f\u0538\u055d\u057f\u057e\u0576\u057c\u0576\u054b",
                    (byte) 63, 70), CryptoUtil.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Every lookup or adaptation failure surfaces as a RuntimeException whose message ends
            // with the site name and the requested type, keeping the original exception as the
            // cause.
            throw new RuntimeException(CharDecoder.decipher("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u084a\u0829\u0838\u0823\u084f\u082d\u0850\u0853\u0830\u0847\u084f\u0859\u084d\u04cc",
                    (byte) 63, 67) + name + MessageDecoder.unscramble("\u04ac", (byte) 63, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Parses DER bytes in X.509 SubjectPublicKeyInfo form with a KeyFactory whose algorithm name
     * comes from slot 0; malformed bytes raise InvalidKeySpecException.
     */
    public static PublicKey loadPublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(publicKeyAlgorithm(0, Long.reverse(-8089398969928279232L)));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
        return factory.generatePublic(spec);
    }

    /**
     * Same as loadPublicKey but for PKCS#8 private key bytes, taking the algorithm name from slot
     * 1.
     */
    public static PrivateKey loadPrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(privateKeyAlgorithm(1, Long.reverse(-8089398969928279232L)));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
        return factory.generatePrivate(spec);
    }

    /**
     * Reads the whole file into memory and hands the bytes to loadPrivateKey, so the file must
     * hold raw DER PKCS#8 data.
     */
    public static PrivateKey readPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int len;
        // read returns -1 only at end of stream; a short read just appends fewer bytes, so a
        // 10000-byte file arrives as chunks of 4096, 4096 and 1808.
        while ((len = in.read(b, 0, b.length)) != -1) {
            bout.write(b, 0, len);
        }
        // toByteArray returns only the bytes written, not the unused tail of the 4096-byte buffer.
        return loadPrivateKey(bout.toByteArray());
    }

    /**
     * Unchecked counterpart of decryptUnpadded: any GeneralSecurityException is wrapped in a
     * RuntimeException whose message comes from slot 4, while the IllegalArgumentException for
     * short input passes through unwrapped.
     */
    public static byte[] decrypt(byte[] data, Key key) {
        try {
            return decryptUnpadded(data, key);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(decryptFailureMessage(4, Long.reverse(-8089398969928279232L)), ex);
        }
    }

    /**
     * Inverse of encryptPadded: decrypts the whole input and then drops the four random leading
     * bytes that encryptPadded added.
     */
    public static byte[] decryptUnpadded(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The length check applies to the ciphertext before decryption, and the message from slot
        // 5 is followed by the actual length; a plaintext shorter than 4 bytes would make
        // copyOfRange throw instead.
        if (data.length < 4) {
            throw new IllegalArgumentException(shortInputMessage(5,
                    Long.reverse(-3765943327652603072L) ^ Long.reverse(4899916394579099648L)) + data.length);
        }

        // decrypt
        byte[] raw = decryptRaw(data, key);

        // remove first 4 bytes
        return Arrays.copyOfRange(raw, 4, raw.length);
    }

    /**
     * Unchecked counterpart of encryptPadded, wrapping any GeneralSecurityException with a message
     * taken from slot 2.
     */
    public static byte[] encrypt(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(encryptFailureMessage(2,
                    Long.reverse(-3765943327652603072L) ^ Long.reverse(4899916394579099648L)), ex);
        }
    }

    /**
     * Prepends four random bytes so equal inputs do not yield equal plaintext blocks; for example
     * a 10-byte input becomes 14 bytes, random bytes at indexes 0 to 3 and data at 4 to 13, before
     * encryptRaw runs.
     */
    public static byte[] encryptPadded(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final int padding = 4;

        // generate random bytes
        byte[] paddedData = new byte[data.length + padding];
        byte[] randomBytes = new byte[padding];
        // Uses the random source held by StringDecoder3; the padding length must stay equal to the
        // 4 that decryptUnpadded strips.
        StringDecoder3.random.nextBytes(randomBytes);

        // write random bytes
        System.arraycopy(randomBytes, 0, paddedData, 0, randomBytes.length);

        // write data
        System.arraycopy(data, 0, paddedData, padding, data.length);

        // encrypt
        return encryptRaw(paddedData, key);
    }

    /**
     * Creates a fresh Cipher for every call from the transformation in slot 3, so no cipher state
     * is shared between calls or threads.
     */
    public static byte[] encryptRaw(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Cipher.getInstance fails with NoSuchAlgorithmException or NoSuchPaddingException if the
        // decoded name is not available, and init fails with InvalidKeyException if the key does
        // not fit that transformation.
        Cipher c = Cipher.getInstance(encryptTransformation(3, Long.reverse(-8089398969928279232L)));
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(data);
    }

    /**
     * Decryption side of encryptRaw; its transformation comes from slot 6, so it pairs with
     * encryptRaw only while slots 3 and 6 hold compatible values.
     */
    public static byte[] decryptRaw(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance(decryptTransformation(6,
                Long.reverse(-3765943327652603072L) ^ Long.reverse(4899916394579099648L)));
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }

    /**
     * Builds a DES key from the seeded long, then fills the encrypted table with the ciphertexts
     * that a later decodes on demand.
     */
    private static void initEncryptedStrings() {
        try {
            long keyStr = 205407399315848659L;
            // Combining the constant with DES_KEY_SEED yields the 64-bit value that is split into
            // key bytes below.
            long key = keyStr ^ DES_KEY_SEED;

            String algorithm = new String(new byte[]{(byte) (26 + 42), (byte) (22 + 47),
                    (byte) (18 + 65), (byte) (2 + 45), (byte) (59 + 8), (byte) (45 + 21), 67, (byte) (27 + 20),
                    (byte) (56 + 24), (byte) (72 + 3), (byte) (22 + 45), (byte) (82 + 1), (byte) (43 + 10),
                    (byte) (24 + 56), 97, (byte) (86 + 14), (byte) (83 + 17), (byte) (52 + 53), (byte) (70 + 40),
                    (byte) (79 + 24)}, StandardCharsets.UTF_8);

            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (64 + 5), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBuf = new byte[8];
            // Splits the long big-endian: the top byte goes first, then each later byte is shifted
            // into the top and taken with >>> 56, so 0x0102030405060708 becomes the bytes 01 02 03
            // 04 05 06 07 08.
            keyBuf[0] = (byte) (key >>> 56);

            for (int i = 1; i < keyBuf.length; ++i) {
                keyBuf[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec uses the first eight bytes of keyBuf, and the IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));

            // With length 1 the loop body runs once, for i = 0, which fills all seven slots of
            // encrypted.
            int length = 1;
            for (int i = 0; i < length; ++i) {
                switch (i) {
                    case 0: {
                        encrypted[0] = LiteralDecoder.unscramble("\u048d\u046f\u0450\u045f\u0496\u0470\u046a\u046d\u048c\u0489\u049c\u0463",
                                (byte) 34, 68);
                        encrypted[1] = SymbolDecoder.decode("\u0135\u0117\u00f8\u0107\u013e\u0118\u0112\u0115\u0134\u0131\u0144\u010b",
                                (byte) 34, 66);
                        encrypted[2] = ConstantDecoder.restore("\u0551\u0529\u0538\u0524\u0529\u0555\u0515\u053a\u0553\u0512\u054b\u051b\u0564\u0552\u0552\u0526\u0530\u0564\u0529\u0538\u053a\u0565\u054d\u0520\u052a\u053e\u0531\u054f\u0525\u0532\u0569\u0562\u0543\u0571\u0544\u0549\u055c\u0574\u0556\u0574\u0558\u0539\u0551\u0546",
                                (byte) 34, 70);
                        encrypted[3] = PhraseDecoder.unmask("\u0550\u0532\u0513\u0522\u0559\u0533\u052d\u0530\u054f\u054c\u055f\u0526",
                                (byte) 34, 69);
                        encrypted[4] = LabelDecoder.decipher("\u048e\u0466\u0475\u0461\u0466\u0492\u0452\u0477\u0490\u044f\u048a\u0488\u0473\u048b\u046d\u0462\u04a2\u04a5\u0497\u0497\u0468\u045f\u04a0\u048b\u046b\u0486\u046b\u0480\u049b\u0488\u046a\u049e\u0493\u0491\u049f\u04a5\u04b2\u0485\u0497\u0491\u048d\u049b\u049a\u0483",
                                (byte) 34, 67);
                        encrypted[5] = TokenDecoder.decipher("\u048e\u0460\u0448\u0498\u0452\u0496\u0474\u046c\u045c\u046e\u0459\u047a\u047d\u0471\u0492\u048f\u049f\u049d\u0484\u0482\u049a\u0471\u0467\u0473\u047d\u0467\u049a\u0498\u048e\u04a6\u049c\u04af",
                                (byte) 34, 67);
                        encrypted[6] = WordDecoder.decode("\u0135\u0117\u00f8\u0107\u013e\u0118\u0112\u0115\u0134\u0131\u0144\u010b",
                                (byte) 34, 66);
                        break;
                    }
                    case 1: {
                        encrypted[0] = TextDecoder.unscramble("\u048e\u048a\u0497\u048c\u0484\u044f\u0463\u0466\u046c\u047b\u049c\u0463",
                                (byte) 34, 68);
                        encrypted[1] = ValueDecoder.restore("\u0558\u0539\u0551\u052b\u052a\u0514\u0546\u0517\u0518\u0549\u0553\u0526",
                                (byte) 34, 70);
                        encrypted[2] = NameDecoder.decode("\u0136\u010e\u011d\u0109\u010e\u013a\u00fa\u011f\u0138\u00f7\u0130\u0100\u0149\u0137\u0137\u010b\u0115\u0149\u010e\u011d\u011f\u014a\u0132\u0105\u010f\u0123\u0116\u0134\u010a\u0117\u014e\u0147\u012b\u0128\u0156\u0137\u0159\u014f\u0120\u014e\u0131\u0156\u0164\u012b",
                                (byte) 34, 66);
                        encrypted[3] = EntryDecoder.restore("\u0550\u0532\u054a\u051a\u0545\u055c\u0519\u054f\u0516\u052d\u0518\u0526",
                                (byte) 34, 70);
                        encrypted[4] = CharDecoder.decode("\u0136\u010e\u011d\u0109\u010e\u013a\u00fa\u011f\u0138\u00f7\u0132\u0130\u011b\u0133\u0115\u010a\u014a\u014d\u013f\u013f\u0110\u0107\u0148\u0133\u0113\u012e\u0113\u0128\u0143\u0130\u0112\u0146\u012c\u0152\u013c\u0131\u015f\u015e\u014b\u014c\u015d\u013b\u012e\u012b",
                                (byte) 34, 66);
                        encrypted[5] = MessageDecoder.decipher("\u048e\u0460\u0448\u0498\u0452\u0496\u0474\u046c\u045c\u046e\u0459\u047a\u047d\u0471\u0492\u048f\u049f\u049d\u0484\u0482\u049a\u0480\u04a9\u04a7\u048a\u04a4\u048e\u0483\u046d\u04b2\u047c\u049d\u0480\u0471\u04a3\u0489\u0478\u0491\u0475\u0483\u04b6\u0493\u0496\u0483",
                                (byte) 34, 67);
                        encrypted[6] = LabelDecoder.unscramble("\u048d\u0447\u046f\u048e\u0481\u048e\u045a\u0488\u0475\u047c\u0459\u0463",
                                (byte) 34, 68);
                        break;
                    }
                    case 2: {
                        encrypted[0] = RecordDecoder.unscramble("\u0483\u045f\u0476\u0454\u0498\u0482\u0486\u046a\u0474\u047b\u0454\u047a\u0492\u0494\u0491\u0477\u0463\u047c\u0470\u048f\u0466\u0487\u0489\u0473\u0484\u04a9\u048d\u0483\u0486\u04af\u049f\u049d",
                                (byte) 34, 68);
                        break;
                    }
                    case 4: {
                        encrypted[0] = CharDecoder.decode("\u00f8\u011e\u0109\u0120\u012d\u0100\u010b\u010c\u012f\u0124\u0119\u012f\u0100\u013c\u0149\u011a\u0125\u0135\u0105\u0109\u013c\u014f\u0116\u0117",
                                (byte) 34, 66);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            // sneakyThrow rethrows the original throwable unchanged, checked or not, so static
            // initialization fails with that exact exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the plaintext for slot id, decrypting and caching it on first use; id must be 0 to 6
     * or the array access throws, and the returned string depends on key, which each wrapper
     * passes as a fixed expression.
     */
    private static String a(final int id, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the same mask the callers' constants carry, so the DES key is built from key ^
        // 0x22 ^ DES_KEY_SEED.
        key ^= 0x22L ^ DES_KEY_SEED;

        // Only the first request for an id pays for cipher setup and decryption; later calls
        // return the cached string.
        if (decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) (22 + 47), 83,
                        (byte) (7 + 40), (byte) (19 + 48), (byte) (57 + 9), (byte) (20 + 47), (byte) (17 + 30),
                        (byte) (33 + 47), 75, (byte) (64 + 3), (byte) (34 + 49), (byte) (36 + 17), (byte) (71 + 9),
                        (byte) (8 + 89), (byte) (30 + 70), (byte) (78 + 22), (byte) (52 + 53), (byte) (17 + 93),
                        (byte) (82 + 21)}, StandardCharsets.UTF_8));
                // A missing cipher or key factory is reported as a RuntimeException without the
                // original cause.
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (59 + 9), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.reveal("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u048d\u046c\u047b\u0466\u0492\u0470\u0493\u0496\u0473\u048a\u0492\u049c\u0490",
                        (byte) 27, 65));
            }

            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (key >>> 56);

            // Same big-endian split as in initEncryptedStrings: byte i is bits 63 - 8i down to 56
            // - 8i of key.
            for (int i = 1; i < keyBuf.length; ++i) {
                keyBuf[i] = (byte) (key << i * 8 >>> 56);
            }

            // The cipher is freshly created and keyed here on each cache miss, with an eight-byte
            // zero IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8; a
            // wrong key usually surfaces as BadPaddingException from doFinal.
            decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }

        return decrypted[id];
    }

    /**
     * Generic rethrow helper: the cast to T is unchecked and erased, so the throwable leaves
     * unchanged while the compiler sees no checked exception; the RuntimeException return type
     * lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Call-site wrapper bound to cell 0: links on first use, then invokes the linked target with
     * (index, key) to get the KeyFactory algorithm for loadPublicKey.
     */
    private static String publicKeyAlgorithm(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built by calling the bootstrap handle with a fresh lookup, a name
                // and the (int, long)String type; a LinkageError is stored in the cell, so later
                // calls fail the same way.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String and the arguments are an int and a long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including the checked exceptions of a, is rethrown
            // unchanged through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the handle to c once and keeps it in cell 1, which is shared by every wrapper as
     * the bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CryptoUtil.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure such as a missing method is turned into the matching
                // LinkageError, so the stored record is in the same shape as a LinkageError caught
                // directly.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error, so a failed resolution fails every later call with the same
        // error object.
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameters (Lookup, String, MethodType) returning Object, or findStatic will
     * not find c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every call site is linked with; Linkage.site checks the built target against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as publicKeyAlgorithm, using cell 2 and passing id 1 on to a for the
     * private-key KeyFactory algorithm.
     */
    private static String privateKeyAlgorithm(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Cell 3 wrapper; passes id 4 on to a for the message decrypt uses when wrapping a
     * GeneralSecurityException.
     */
    private static String decryptFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Cell 4 wrapper; passes id 5 on to a for the message decryptUnpadded puts in front of the
     * rejected length.
     */
    private static String shortInputMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Cell 5 wrapper; passes id 3 on to a for the transformation encryptRaw hands to
     * Cipher.getInstance.
     */
    private static String encryptTransformation(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Cell 6 wrapper; passes id 2 on to a for the message encrypt uses when wrapping a
     * GeneralSecurityException.
     */
    private static String encryptFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Cell 7 wrapper; passes id 6 on to a for the transformation decryptRaw hands to
     * Cipher.getInstance.
     */
    private static String decryptTransformation(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    // Caches each linked call site, or the error raised while linking it
    private static final class Linkage {
        /**
         * Eight cells: 1 holds the bootstrap handle and 0 and 2 to 7 hold call sites, each set at
         * most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value and error is meaningful: keep is called with either a linked object
         * and null, or null and an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored record win; a thread that loses the race gets the
         * winner's record from cells.get, so every caller sees the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call instead of trying to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and checks its result: it must be a CallSite whose target type equals
         * arguments[2], the requested MethodType.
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
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then runs
         * it and passes the result through an identity handle for the class in arguments[2], so a
         * value of the wrong type fails there.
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
         * Maps a reflective exception to the matching LinkageError; an existing LinkageError cause
         * is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, and each later instanceof check
            // replaces it with a more specific error.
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
            // Chains the deepest known cause, the wrapped cause if there is one and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so wrappers can rethrow a target's checked
         * exceptions without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

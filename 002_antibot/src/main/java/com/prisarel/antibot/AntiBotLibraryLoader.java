/*
 * Checks a set of bundled resources against expected digests and records the outcome on the
 * instance. load asks buildResourceNames for five name/digest pairs, and findVerifiedResource
 * looks each one up through the parent of the given class loader and hashes it, stopping at the
 * first problem. Every message text, resource name and format string comes from decryptString.
 * decryptString DES-decrypts an entry of encodedTexts on first use and caches the result in
 * decodedTexts. The static initializer fills encodedTexts when the class is initialized, before
 * any constructor or method can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class AntiBotLibraryLoader {

    /**
     * One slot per text index; decryptString is called with indices 0 through 17, so both arrays
     * must keep at least 18 entries.
     */
    private static String[] encodedTexts = new String[18];
    /**
     * Lazily filled cache: a null slot means that text has not been decrypted yet.
     */
    private static String[] decodedTexts = new String[18];
    private static long cachedValue;

    static {
        // Static initializers run in textual order, so this block runs after both arrays are
        // created. If it were moved above them, their initializers would then replace the filled
        // array with an empty one.
        initEncryptedStrings();
    }

    /**
     * Prefix of every resource path that findVerifiedResource builds. The five fields below are
     * passed in as the expected digests, in pair order.
     */
    private final String resourceRoot;
    private final String fileName;
    private final String packageName;
    private final String manifestName;
    private final String digestName;
    private final String signatureName;

    /**
     * Left null unless load receives a failure message from the checks; in that case it holds that
     * message.
     */
    @Getter
    private String resourcePath;

    @Getter
    private boolean verified;

    // Returns a failure message for the first missing or mismatching resource, or null when all match.
    @SneakyThrows
    private String findVerifiedResource(ClassLoader loader, String... resources) {
        // Entries are read two at a time as name then digest, so an odd count would leave a name
        // without a digest.
        if ((resources.length % 2) != 0) {
            throw new IllegalArgumentException(decryptString(12, 0xC41A70EC433A9543L));
        }
        for (int i = 0; i < resources.length; i += 2) {
            String filename = resources[i];
            String digest = resources[i + 1];
            // The dot-to-slash replace covers the root, separator and filename, but not the suffix
            // appended afterwards, which keeps its own dots.
            String resourcePath = (resourceRoot + decryptString(13, 0xC41A70EC433A9543L) + filename).replace('.', '/') +
                    decryptString(14, 0xC41A70EC433A9543L);
            // try-with-resources closes each stream before the next pair is checked, including on
            // an early return.
            try (InputStream in = loader.getResourceAsStream(resourcePath)) {
                if (in == null) {
                    return decryptString(15, 0xC41A70EC433A9543L) + filename + decryptString(16, 0xC41A70EC433A9543L);
                }
                if (!HashVerifier.fileHasher.matches(in, digest)) {
                    // Reports the zero-based pair number, so a failure on the third pair (i = 4)
                    // reports 2. Pairs after the first failure are never checked.
                    return decryptString(17, 0xC41A70EC433A9543L) + (i / 2);
                }
            }
        }
        return null;
    }

    @SneakyThrows
    private String buildResourceNames(String variant, ClassLoader loader) {
        // Pairs of resource name followed by its expected digest.
        String[] resources = new String[10];
        // The first three names are fixed; only the last two depend on variant.
        resources[0] = decryptString(7, 0xC41A70EC433A9543L);
        resources[1] = fileName;

        resources[2] = decryptString(8, 0xC41A70EC433A9543L);
        resources[3] = packageName;

        resources[4] = decryptString(9, 0xC41A70EC433A9543L);
        resources[5] = manifestName;

        // variant is substituted into a decrypted format string, so its placeholder decides where
        // the variant appears in the name.
        resources[6] = String.format(decryptString(10, 0xC41A70EC433A9543L), variant);
        resources[7] = digestName;

        resources[8] = String.format(decryptString(11, 0xC41A70EC433A9543L), variant);
        resources[9] = signatureName;
        // Passes the resulting failure message, or null, straight back to load.
        return findVerifiedResource(loader, resources);
    }

    @SneakyThrows
    public void load(String variant, MemClassLoader classLoader) {
        // Resources are resolved through the parent loader rather than through the in-memory
        // loader itself.
        String resourcePath = buildResourceNames(variant, classLoader.getParent());
        if (resourcePath != null) {
            // This branch runs only when a check failed. It writes five log lines that combine
            // decrypted texts, the variant and the failure message.
            AppLogger.log(decryptString(0, 0xC41A70EC433A9543L), new Object[0]);
            AppLogger.log(decryptString(1, 0xC41A70EC433A9543L), new Object[0]);
            AppLogger.log(decryptString(2, 0xC41A70EC433A9543L) + variant + decryptString(3, 0xC41A70EC433A9543L)
                    + resourcePath + decryptString(4, 0xC41A70EC433A9543L), new Object[0]);
            AppLogger.log(decryptString(5, 0xC41A70EC433A9543L), new Object[0]);
            AppLogger.log(decryptString(6, 0xC41A70EC433A9543L), new Object[0]);

            try {
                // Pauses for 2500 ms before the fields are updated. An interrupt is rethrown
                // unchecked, and in that case neither field is set.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            verified = true;
            // The explicit this is needed because the local of the same name shadows the field.
            this.resourcePath = resourcePath;
        }
    }

    private static String decryptString(int i, long index) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every caller here passes the same second argument, so all 18 texts share one key. The
        // second argument is XORed with 0x50 and a fixed constant.
        long key = index ^ 0x50L ^ 0xea4c10d0c535943aL;
        if (decodedTexts[i] == null) {
            Cipher decryptCipher;
            SecretKeyFactory keyFactory;
            try {
                // A new cipher and key factory are created only on a cache miss. Any failure to
                // obtain them is turned into an unchecked exception.
                decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64StringDecoder.decode("", (byte) 34, 68));
            }

            byte[] keyBytes = new byte[8];
            int b = 0;
            // Packs the key most significant byte first. For example, 0x0102030405060708 gives key
            // bytes 1, 2, ..., 8; each later byte is shifted to the top and then down to the low
            // eight bits.
            keyBytes[b] = (byte)(key >>> 56);
            b += 1;
            while (b < 8) {
                keyBytes[b] = (byte)(key << b * 8 >>> 56);
                b += 1;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8 before
            // caching it.
            decodedTexts[i] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedTexts[i])), StandardCharsets.UTF_8);
        }
        return decodedTexts[i];
    }

    @SneakyThrows
    private static void initEncryptedStrings() {
        // Sets the key seed when the class is initialized; the key used here comes from this seed
        // rather than from decryptString's argument.
        cachedValue = -4316013132838693613L;
        long key = cachedValue ^ 0xea4c10d0c535943aL;

        Cipher decryptCipher;
        SecretKeyFactory keyFactory;
        decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        int b = 0;
        keyBytes[b] = (byte)(key >>> 56);
        b += 1;
        while (b < 8) {
            keyBytes[b] = (byte)(key << b * 8 >>> 56);
            b += 1;
        }
        decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int i = 0;
        int m = 1;
        while (i < m) {
            switch (i) {
                case 0:
                    // Fills encodedTexts index by index, so entry k is the ciphertext that
                    // decryptString(k, ...) later decrypts.
                    encodedTexts[0] = KeyStringDecoder.decode("", (byte) 44, 68);
                    encodedTexts[1] = CipherStringDecoder.decode("", (byte) 44, 68);
                    encodedTexts[2] = KeyStringDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[3] = KeyStringDecoder.unmask("", (byte) 44, 70);
                    encodedTexts[4] = StringDecoderA2.unmask("", (byte) 44, 70);
                    encodedTexts[5] = Base64TextDecoder.decode("", (byte) 44, 68);
                    encodedTexts[6] = Base64StringDecoder.decipher("", (byte) 44, 69);
                    encodedTexts[7] = ListTextDecoder.unwrap("", (byte) 44, 66);
                    encodedTexts[8] = ByteStringDecoder.decipher("", (byte) 44, 69);
                    encodedTexts[9] = CommandTextDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[10] = CipherStringDecoder.unwrap("", (byte) 44, 66);
                    encodedTexts[11] = KeyStringDecoder.decipher("", (byte) 44, 69);
                    encodedTexts[12] = StringDecoderA3.decipher("", (byte) 44, 69);
                    encodedTexts[13] = Base64TextDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[14] = StringDecoderG2.unscramble("", (byte) 44, 67);
                    encodedTexts[15] = ErrorStringDecoder.unpack("", (byte) 44, 65);
                    encodedTexts[16] = MessageTextDecoder.decode("", (byte) 44, 68);
                    encodedTexts[17] = StringDecoderA.unmask("", (byte) 44, 70);
                    break;
                case 1:
                    encodedTexts[0] = ErrorTextDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[1] = ErrorTextDecoder.unmask("", (byte) 44, 70);
                    encodedTexts[2] = LogTextDecoder.unmask("", (byte) 44, 70);
                    encodedTexts[3] = StringDecoderE.unpack("", (byte) 44, 65);
                    encodedTexts[4] = StringDecoderB.unscramble("", (byte) 44, 67);
                    encodedTexts[5] = CommandTextDecoder.unwrap("", (byte) 44, 66);
                    encodedTexts[6] = StringDecoderA2.unscramble("", (byte) 44, 67);
                    encodedTexts[7] = StringDecoderB.unpack("", (byte) 44, 65);
                    encodedTexts[8] = CommandTextDecoder.unpack("", (byte) 44, 65);
                    encodedTexts[9] = StringDecoderG.unmask("", (byte) 44, 70);
                    encodedTexts[10] = DescriptorDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[11] = Base64TextDecoder.unwrap("", (byte) 44, 66);
                    encodedTexts[12] = ErrorStringDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[13] = StringDecoderC.unmask("", (byte) 44, 70);
                    encodedTexts[14] = ByteStringDecoder.unscramble("", (byte) 44, 67);
                    encodedTexts[15] = StringDecoderE.unwrap("", (byte) 44, 66);
                    encodedTexts[16] = HostTextDecoder.unmask("", (byte) 44, 70);
                    encodedTexts[17] = DescriptorDecoder.unwrap("", (byte) 44, 66);
                    break;
                case 2:
                    encodedTexts[0] = StringDecoderD.decipher("", (byte) 44, 69);
                    break;
                case 4:
                    encodedTexts[0] = ErrorStringDecoder.decode("", (byte) 44, 68);
                    break;
                default:
                    break;
            }
            i += 1;
        }
    }
}

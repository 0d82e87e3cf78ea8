/*
 * Keeps DES-encrypted, Base64-encoded strings and decrypts them on demand into a cache. The static
 * block sizes both arrays and fills the encoded slot through initStrings. After that, bootstrap
 * binds call sites to the decrypting method. Each string is decrypted once, on first lookup, and
 * read from the cache after that.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings4 {
    private static int flagValue;
    private static int cacheSize;
    private static int encryptedCount;
    private static long keyBits;
    private static String[] decryptedStrings;
    private static int zeroStart;
    private static int zeroSeed;
    private static int zeroBase;
    private static long seed;
    private static int zeroCount;
    private static int zeroIndex;
    private static String[] encodedStrings;

    static {
        // Each shift expression here reduces to a fixed value. Zero operands give 0, and the
        // others follow the same mod-32 shift rule.
        flagValue = (0 >>> 56 | 0 << -56) & ~0;
        keyBits = Long.reverse(-291877186680292350L);
        zeroCount = (0 >>> 60 | 0 << ~60 + 1) & ~0;
        zeroIndex = Integer.reverse(0);
        zeroSeed = 0 >>> 118 | 0 << ~118 + 1;
        zeroBase = 0 >>> 153 | 0 << ~153 + 1;
        zeroStart = (0 >>> 191 | 0 << ~191 + 1) & ~0;
        // The shift distances are 14 and 18 (mod 32). 16384 >>> 14 = 1 and 16384 << 18 overflows
        // to 0, so the cache holds one entry.
        cacheSize = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        // Reversing Integer.MIN_VALUE gives 1, so encodedStrings also has length 1 and index 0 is
        // its only valid slot.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encryptedCount];
        try {
            initStrings();
        } catch (GeneralSecurityException e) {
            // Any crypto setup failure makes class initialization fail, so later use of the class
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        seed = 4629286465787973606L;
        // The DES key comes from seed XORed with a fixed mask. a() mixes in its mask argument the
        // same way.
        long key = seed ^ 0xb1c5cadcd97cdbbdL;
        final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        // DES key bytes, most significant byte first
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then right by 56 keeps byte i counted from the top. For i =
            // 1, the shift left by 8 drops the top byte, and the shift right by 56 leaves the
            // second-highest byte.
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        // Because count is 1, the loop runs once with i = 0 and only the first case writes
        // encodedStrings[0].
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    encodedStrings[0] = StringDecoderAlpha.decode("", (byte) 125, 69);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderBeta.decode("", (byte) 125, 68);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderGamma.decode("", (byte) 125, 69);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderEpsilon.decode("", (byte) 125, 66);
                    break;
                default:
                    break;
            }
        }
    }

    private static String a(final int index, final long mask)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key is the mask argument XORed with 0x39 and the same fixed mask used in
        // initStrings, so the caller's mask picks the key.
        long key = mask ^ 0x39L ^ 0xb1c5cadcd97cdbbdL;
        // The null check makes decryption lazy. Later calls with the same index return the cached
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderZeta.decode("", (byte) 67, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. An index outside the
            // one-slot arrays throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Serves as an invokedynamic bootstrap. It finds a static method of this class, named from a
     * byte array and typed by a descriptor decoded at runtime. It adapts that method to the call
     * site's type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncryptedStrings4.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderEta.decode("", (byte) 105, 67),
                            EncryptedStrings4.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are rethrown with the requested name and type in the
            // message, with the cause kept.
            throw new RuntimeException(
                    StringDecoderEpsilon.decrypt("", (byte) 105, 65) +
                            name +
                            CodeDecoder.decrypt("", (byte) 105, 68) +
                            type.toString(),
                    e
            );
        }
    }
}

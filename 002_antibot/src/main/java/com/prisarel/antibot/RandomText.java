/*
 * Supplies random integers and random strings. Integers come from a shared java.util.Random, while
 * string characters are drawn with a SecureRandom. The messages for rejected ranges are read from
 * a table of Base64 DES ciphertexts, which a static initializer fills when the class loads. Each
 * message is decrypted on first use, with a key derived from a long, and then cached by index.
 * Checked failures on that path escape unchecked through a generic rethrow helper.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomText {

    private static int zero = Integer.reverse(0);

    private static int seedValue = Integer.reverse(0);

    private static long firstKey = Long.reverse(-3128233076430683226L);

    private static long secondKey = Long.reverse(-3026418949592973312L);

    private static int code = Integer.reverse(Integer.MIN_VALUE);

    private static long thirdKey = Long.reverse(-3128233076430683226L);

    private static long fourthKey = Long.reverse(-3026418949592973312L);

    private static int limit = (8192 >>> 108 | 8192 << ~108 + 1) & ~0;

    private static long boundKey = Long.reverse(186416249314001830L);

    private static int startIndex = Integer.reverse(0);

    private static int cacheSize = Integer.reverse(-1073741824);

    /**
     * Decrypted messages by index; a null slot means that index has not been decrypted yet.
     */
    private static String[] plainCache = new String[cacheSize];

    private static int cipherCount = Integer.reverse(-1073741824);

    /**
     * Filled by initCipherTexts, which writes indices 0 to 2.
     */
    private static String[] cipherTexts = new String[cipherCount];

    private static long cipherSeed;

    static {
        // Static initializers run in textual order, so this must stay below the array fields or
        // cipherTexts would still be null here.
        initCipherTexts();
    }

    private static final SecureRandom secureRandom = new SecureRandom();

    private static final Random random = new Random();

    public static int nextIntInRange(int a, int b) {
        // Rejects an equal pair, a negative a, or a non-positive b, each with its own cached
        // message. Otherwise it orders the pair and returns a value in the half-open range [low,
        // high).
        if (a == b) {
            throw new IllegalArgumentException(
                    decryptMessage(seedValue, firstKey ^ secondKey));
        } else {
            if (a >= 0) {
                if (b > 0) {
                    // Swapping lets callers pass the bounds in either order, e.g. (5, 2) becomes
                    // a=2, b=5, giving 2 + nextInt(3), a value from 2 to 4.
                    if (a > b) {
                        int temp = b;
                        b = a;
                        a = temp;
                    }
                    return (a + nextInt(b - a));
                } else {
                    throw new IllegalArgumentException(decryptMessage(limit, boundKey));
                }
            } else {
                throw new IllegalArgumentException(decryptMessage(code, thirdKey ^ fourthKey));
            }
        }
    }

    public static int nextInt(int num) {
        // A zero bound is answered from the zero field instead of calling Random.nextInt, which
        // throws for a bound that is not positive; a negative num still throws.
        return num == 0 ? zero : random.nextInt(num);
    }

    public static String randomStringFrom(String holder, int maxCharValue) {
        // The second argument is used as the output length, not as a character limit.
        return randomString(holder.toCharArray(), maxCharValue);
    }

    public static String randomStringFromHolder(IntHolder holder, int maxCharValue) {
        return randomStringFrom(holder.value, maxCharValue);
    }

    public static Random getRandom() {
        return random;
    }

    public static String randomString(char[] charSet, int len) {
        StringBuilder result = new StringBuilder();
        for (int i = startIndex; i < len; i++) {
            // An empty charSet makes SecureRandom.nextInt(0) throw IllegalArgumentException, while
            // a len at or below startIndex yields an empty string.
            int randomIndex = secureRandom.nextInt(charSet.length);
            result.append(charSet[randomIndex]);
        }
        return result.toString();
    }

    // Decrypts a message, passing any checked failure on unchanged.
    private static String decryptMessage(int index, long key) {
        try {
            return decryptString(index, key);
        } catch (Throwable thrown) {
            // Written as a throw so the compiler treats this branch as exiting the method.
            throw rethrow(thrown);
        }
    }

    // Decrypts the message at the given index once and caches the result.
    private static String decryptString(int index, long key)
            throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException
            {
        // Combines the caller's key with fixed constants to obtain the 64-bit value that becomes
        // the DES key.
        long keyValue = key ^ 0x6bl ^  0xd9b0e70a02a63f63l;
        // Only the first request for an index decrypts; later calls return the cached string.
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextVault.restore("", (byte) 35, 68));
            }
            byte[] keyB = new byte[8];
            keyB[0] = (byte) (keyValue >>> 56);
            // Splits the long into eight bytes, most significant first: shifting left by cVal*8
            // and then unsigned right by 56 isolates one byte, so cVal=1 takes bits 55 to 48.
            for (int cVal = 1; cVal < 8; cVal++) {
                keyB[cVal] = (byte) (keyValue << cVal * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyB)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    private static void initCipherTexts()
            {
        try {
            cipherSeed = 7332736550986475819L;
            long dKey = cipherSeed ^  0xd9b0e70a02a63f63l;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyB = new byte[8];
            keyB[0] = (byte) (dKey >>> 56);
            for (int cVal = 1; cVal < 8; cVal++) {
                keyB[cVal] = (byte) (dKey << cVal * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyB)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, only case 0 runs.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        cipherTexts[0] = TextCipher.decode("", (byte) 38, 67);
                        cipherTexts[1] = TextMask.unscramble("", (byte) 38, 70);
                        cipherTexts[2] = TextShield.reveal("", (byte) 38, 65);
                        break;
                    case 1:
                        cipherTexts[0] = TextScrambler.unscramble("", (byte) 38, 70);
                        cipherTexts[1] = TextLock.unmask("", (byte) 38, 66);
                        cipherTexts[2] = TextCipher.unmask("", (byte) 38, 66);
                        break;
                    case 2:
                        cipherTexts[0] = TextSeal.reveal("", (byte) 38, 65);
                        break;
                    case 4:
                        cipherTexts[0] = TextWrap.expand("", (byte) 38, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Inside the static initializer, a non-Error throwable surfaces as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets checked exceptions pass without being declared. The
     * RuntimeException return type lets callers write throw rethrow(x), but the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

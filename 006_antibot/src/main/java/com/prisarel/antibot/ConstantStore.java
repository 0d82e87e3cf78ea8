/*
 * Keeps a small table of encrypted strings and decrypts each one on first request, caching the
 * plain text. The static initializer sizes the encoded and decoded arrays, fills the encoded slots
 * through loadEncodedStrings, then decrypts one entry into decodedConstant. containsChar and
 * bootstrap reach the same decrypt-and-cache method a. The class also offers number parsers that
 * return a default instead of throwing, and a scaled ratio helper. The arrays must exist before
 * anything indexes them, which the initializer's order ensures.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConstantStore {
    private static String[] encodedStrings;
    private static long constantKey;
    private static int encodedCount;
    private static int charsIndex = 0 >>> 161 | 0 << ~161 + 1;
    private static int notFound;
    private static int decodedCount;
    private static int constantIndex;
    private static double percentScale;
    private static int falseBits;
    private static String[] decodedStrings;
    private static long stringsKey;
    private static final String decodedConstant;
    private static long charsKey;
    private static int indexMask = -1 >>> 211 | -1 << ~211 + 1;
    private static int trueBits;

    // True when the character occurs in the decoded character set.
    public static boolean containsChar(char c) {
        try {
            // charsIndex is a rotation of 0 and so is 0, and indexMask is a rotation of -1 and so
            // is -1, which makes the index entry 0. notFound is also -1, so any real indexOf
            // position passes. trueBits is 1 and falseBits is 0, so the two branches give true and
            // false.
            return a(charsIndex & indexMask, charsKey).indexOf(c) > notFound ? (trueBits & 1) != 0 : (falseBits & 1) != 0;
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchanged, although this method declares none.
            throw sneakyThrow(e);
        }
    }

    public static double scaleRatio(long quantity, long total) {
        // For example, 25 and 200 give 25 * 100.0 / 200 = 12.5. A total of 0 gives Infinity, or
        // NaN when quantity is also 0, rather than an exception.
        return (double) quantity * percentScale / (double) total;
    }

    // Decrypts and caches the encoded string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with a fixed mask before the key bytes are taken, so callers
        // pass the pre-mask value.
        key ^= 63L ^ 0X2F8210EF41DC0546L;
        if (decodedStrings[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(StringCipherG.reveal("", (byte)84, 69));
            }

            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian: shifting left by 8*i drops the higher bytes and >>> 56
            // keeps the next one, so 0x0102030405060708L gives 01, 02, and so on up to 08.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded to bytes, decrypted, then read as UTF-8. The
            // result is cached so later calls skip the cipher work.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }


    /**
     * Returns null when the text is null or not a valid short.
     */
    @Nullable
    public static Short parseShort(String shortString) {
        return parseShort(shortString, (Short) null);
    }

    /**
     * Null and malformed text both return defaultValue. For example, "12a" or an out-of-range
     * "3000000000" gives the default, and "-7" gives -7.
     */
    public static Integer parseInteger(String sqID, Integer defaultValue) {
        if (sqID == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(sqID);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Integer parseInteger(String integer) {
        return parseInteger(integer, (Integer) null);
    }

    public static Long parseLong(String longString, Long defaultValue) {
        if (longString == null) {
            return defaultValue;
        } else {
            try {
                return Long.valueOf(longString);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Long parseLong(String longString) {
        return parseLong(longString, (Long) null);
    }

    public static Double parseDouble(String doubleString, Double defaultValue) {
        if (doubleString == null) {
            return defaultValue;
        } else {
            try {
                return Double.valueOf(doubleString);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    /**
     * Text outside -32768..32767, such as "40000", throws NumberFormatException inside valueOf and
     * so returns the default.
     */
    public static Short parseShort(String shortString, Short defaultValue) {
        if (shortString == null) {
            return defaultValue;
        } else {
            try {
                return Short.valueOf(shortString);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Double parseDouble(String double_) {
        return parseDouble(double_, (Double) null);
    }

    private static void loadEncodedStrings() {
        try {
            // The key is unmasked with the same constant that a applies.
            stringsKey = -1002080436897087276L;
            long key = stringsKey ^ 0X2F8210EF41DC0546L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first step runs; the remaining cases are never reached.
            int count = 1;

            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Both slots of the two-element encodedStrings array are filled here.
                        // containsChar reads slot 0, and the initializer decrypts slot 1.
                        encodedStrings[0] = XorStringDecoder.decrypt("", (byte) 64, 66);
                        encodedStrings[1] = StringDecoderC3.unpack("", (byte) 64, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderSeven.unpack("", (byte) 64, 70);
                        encodedStrings[1] = CaptchaStringDecoder.decode("", (byte) 64, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderE2.unscramble("", (byte) 64, 67);
                        break;
                    case 4:
                        encodedStrings[0] = XorStringDecoder.decode("", (byte) 64, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure propagates out of the static initializer and stops class initialization.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape undeclared. The RuntimeException
     * return type lets callers write "throw sneakyThrow(e)", but the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // constantKey below uses the same expression, so entries 0 and 1 are decrypted with the
        // same key.
        charsKey = Long.reverse(-2953932239388809137L);
        notFound = -1 >>> 16 | -1 << ~16 + 1;
        trueBits = Integer.reverse(Integer.MIN_VALUE);
        falseBits = Integer.reverse(0);
        // 100.0
        percentScale = Double.longBitsToDouble(Long.reverse(0X9A02L));
        // Rotating 2^18 right by 17 gives 2. Likewise, encodedCount reverses bit 30 into 2, and
        // constantIndex reverses the sign bit into 1.
        decodedCount = (262144 >>> 113 | 262144 << ~113 + 1) & ~0;
        encodedCount = Integer.reverse(1073741824);
        constantIndex = Integer.reverse(Integer.MIN_VALUE);
        constantKey = Long.reverse(-2953932239388809137L);
        // Both arrays must be allocated before loadEncodedStrings and a run, because both index
        // into them.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        try {
            // decodedConstant is final, so it is assigned exactly once here at class
            // initialization. A decryption failure aborts class loading.
            decodedConstant = a(constantIndex, constantKey);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    // Links a call site of the requested type to a(int, long), whose descriptor is itself encoded.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the call site's requested type. A MutableCallSite
            // lets the target be replaced later.
            return new MutableCallSite(lookup.findStatic(ConstantStore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages3.decode("", (byte)111, 65), ConstantStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type to identify which link failed.
            throw new RuntimeException(StringCipherM.reveal("", (byte)111, 69) + name + ResourceStrings.unmask("", (byte)111, 68) + type.toString(), e);
        }
    }
}

package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public enum StringDecryptor {
    ;

    private static StringDecryptor[] constants;
    private static String[] cache;
    private static String[] encoded;

    private static long cipherSeed;
    private static long firstSeed;
    private static long secondSeed;
    private static long firstMask;
    private static long secondMask;
    private static long lastSeed;

    private static int firstIndex;
    private static int secondIndex;
    private static int thirdIndex;
    private static int firstCount;
    private static int secondCount;
    private static int jumpCount;
    private static int spanStart;
    private static int spanEnd;
    private static int spanLength;
    private static int spanStep;
    private static int spanLimit;

    // Decrypts the entry once with a DES key derived from the hash and caches the result.
    private static String decryptAt(int index, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = hash ^ 0x73L ^ 0x1f43b82546c0d473L;
        if (StringDecryptor.cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 56, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) ((int) (key << k * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            StringDecryptor.cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringDecryptor.encoded[index])), StandardCharsets.UTF_8);
        }

        return StringDecryptor.cache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        Class<?> clazz = StringDecryptor.class;
        try {
            MethodHandle target = lookup.findStatic(clazz, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 12, 69), clazz.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 12, 69) + name + SeparatorDecoder.decode("", (byte) 12, 66) + type.toString(), e);
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeValue(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}

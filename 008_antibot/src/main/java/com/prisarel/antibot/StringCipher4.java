/*
 * Holds two static helpers that work on ConnectionState2's tables. One decrypts a string by index
 * and caches it. The other returns a MutableCallSite bound to a static method of ConnectionState2.
 * The enum has no constants and serves only as a holder for these statics.
 */
package com.prisarel.antibot;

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

public enum StringCipher4 {
    ;
    private static ConnectionState2[] $cache;
    private static String[] $strings;
    private static String[] $cipherStrings;
    private static long $seed;
    private static int $id;
    private static int $continuation;
    private static long $origin;
    private static long $token;
    private static int $signature;
    private static long $nonce;
    private static long $session;
    private static int $method;
    private static int $response;
    private static long $mask;
    private static int $epoch;
    private static int $tail;
    private static int $tag;

    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, and the result supplies the eight
        // key bytes.
        long derivedKey = key ^ 0x73L ^ 0x1f43b82546c0d473L;
        // Decrypts only while the cache slot is empty; later calls for the same index return the
        // stored string.
        if (ConnectionState2.$cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get either instance becomes an unchecked RuntimeException with a
                // decoded message.
                throw new RuntimeException(MessageWriter2.decode("", (byte) 115, 65));
            }
            byte[] keyBytes = new byte[8];
            // Splits derivedKey big-endian: byte n is (derivedKey << 8n) >>> 56, so n = 1 gives
            // bits 55 to 48.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) ((derivedKey << (n * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text at the same index is decoded, decrypted, read as UTF-8 and then
            // cached.
            ConnectionState2.$cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ConnectionState2.$cipherStrings[index])), StandardCharsets.UTF_8);
        }
        return ConnectionState2.$cache[index];
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            // Finds a static method of ConnectionState2 by a name built from bytes and by a
            // descriptor resolved with that class's loader. It then adapts the method with asType
            // to the requested type. Any failure is rethrown with str and the type in the message.
            return new MutableCallSite(lookup.findStatic(ConnectionState2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageWriter.decode("", (byte) 59, 66), ConnectionState2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringCipher.decode("", (byte) 59, 67) + str + MessageBuffer.decode("", (byte) 59, 67) + methodType.toString(), e);
        }
    }
}

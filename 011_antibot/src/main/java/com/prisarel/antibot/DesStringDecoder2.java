/*
 * Keeps a lazily filled string cache behind a packet that has no payload. The static initializer
 * sizes both arrays and then calls populateStrings to store the encoded text. On request, a()
 * turns the caller's 64-bit value into a DES key, decrypts the Base64-decoded entry and caches the
 * plain text. toString returns the entry at toStringIndex, and checked crypto errors leave through
 * rethrow without being wrapped.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringDecoder2
        implements Packet,
        Packet3 {
    /**
     * Plain text by index; a null entry means a() has not decrypted that slot yet.
     */
    private static String[] decryptedStrings;
    private static long desKeyBits;
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * In toString this is XORed with seedLow to form the key value passed to a().
     */
    private static long seedHigh;
    private static String[] encryptedStrings;
    private static long seedLow;
    private static int toStringIndex;

    // Links a call site to the static method "a" of this class.
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType signature
    ) {
        Object result = null;
        try {
            Class<?> clazz = DesStringDecoder2.class;
            ClassLoader cl = DesStringDecoder2.class.getClassLoader();
            // A MutableCallSite lets the target be swapped later, and asType adapts the found
            // handle to the call site's signature, throwing if the types cannot be converted.
            result = new MutableCallSite(
                    lookup.findStatic(
                            clazz,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderC4.decode("", (byte) 23, 66),
                                    cl
                            )
                    ).asType(signature)
            );
        } catch (Exception e) {
            // Any lookup or type failure is rethrown with the call site name and signature in the
            // message.
            throw new RuntimeException(
                    StringDecoder14.decode("", (byte) 23, 69)
                            + name
                            + StringDecoderG.decode("", (byte) 23, 66)
                            + signature.toString(),
                    e
            );
        }
        return result;
    }

    /**
     * read and write touch no bytes, so this packet carries no payload.
     */
    @Override
    public void write(ByteBuf byteBuf, PacketContext context) {
    }

    @Override
    public void read(ByteBuf byteBuf, PacketContext context) {
    }

    @Override
    public PacketType3 getMode() {
        return PacketType3.DEFAULT;
    }

    @Override
    public String toString() {
        try {
            // Returns the cached entry at toStringIndex or decrypts it on first use, with seedHigh
            // ^ seedLow as the key value.
            return a(toStringIndex, seedHigh ^ seedLow);
        } catch (GeneralSecurityException e) {
            throw rethrow(e);
        }
    }

    private static void populateStrings() {
        DesStringDecoder2.desKeyBits = -2786533399848368201L;
        long keyBits = DesStringDecoder2.desKeyBits ^ 0xA8DA24B1117C88E4L;
        Cipher cipher = null;
        SecretKeyFactory factory = null;
        byte[] keyBytes = null;
        try {
            String algo2 = new String(new byte[] {}, StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(algo2);
            String algo3 = new String(new byte[] {}, StandardCharsets.UTF_8);
            factory = SecretKeyFactory.getInstance(algo3);
            // Spread the 64 key bits over 8 bytes, most significant first
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56L);
            for (int i = 1; i < 8; ++i) {
                // The left shift drops the i higher bytes, and the unsigned shift by 56 keeps the
                // next one; for example, 0x0102030405060708 with i = 1 gives 0x02.
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56L);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        // Stores the encoded text for slot 0, which a() Base64-decodes and
                        // decrypts on first use.
                        DesStringDecoder2.encryptedStrings[0] = CipherStringDecoder.decode("", (byte) 89, 65);
                        break;
                    }
                    case 1: {
                        DesStringDecoder2.encryptedStrings[0] = ConfigStringDecoder.decode("", (byte) 89, 67);
                        break;
                    }
                    case 2: {
                        DesStringDecoder2.encryptedStrings[0] = StringDecoderF2.decode("", (byte) 89, 69);
                        break;
                    }
                    case 4: {
                        DesStringDecoder2.encryptedStrings[0] = StringDecoderC3.decode("", (byte) 89, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // The failure leaves the static initializer unchanged, and the JVM then reports it as
            // ExceptionInInitializerError unless it is an Error.
            throw rethrow(thrown);
        }
    }

    // Kept as "a": the call site bootstrap looks this method up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's value is mixed with two fixed constants before it becomes key bits, so a
        // different key value gives a different DES key for the same index.
        long keyBits = key ^ 76L ^ 0xA8DA24B1117C88E4L;
        Cipher cipher = null;
        SecretKeyFactory factory = null;
        byte[] keyBytes = null;
        // The work runs only on the first request for an index, and later calls return the cached
        // string. An index outside the array throws ArrayIndexOutOfBoundsException.
        if (DesStringDecoder2.decryptedStrings[index] == null) {
            try {
                String algo2 = new String(new byte[] {}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(algo2);
                String algo3 = new String(new byte[] {}, StandardCharsets.UTF_8);
                factory = SecretKeyFactory.getInstance(algo3);
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderC4.decodeMessage("", (byte) 26, 68)
                );
            }
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56L);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56L);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // doFinal can throw BadPaddingException or IllegalBlockSizeException when the key does
            // not fit the stored text, and Base64 decoding throws IllegalArgumentException on
            // malformed input.
            String decrypted = new String(
                    cipher.doFinal(Base64.getDecoder().decode(DesStringDecoder2.encryptedStrings[index])),
                    StandardCharsets.UTF_8
            );
            // The slot is written only after success, so a failed decryption leaves it null and
            // the next call tries again.
            DesStringDecoder2.decryptedStrings[index] = decrypted;
        }
        return DesStringDecoder2.decryptedStrings[index];
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The return type lets callers write throw rethrow(e) to satisfy flow analysis. The method
        // never returns normally, and T is inferred as an unchecked type at those sites.
        throw (T) thrown;
    }

    static {
        DesStringDecoder2.toStringIndex = 0 >>> 157 | 0 << -157;
        DesStringDecoder2.seedHigh = Long.reverse(-1305090824643794277L);
        DesStringDecoder2.seedLow = Long.reverse(3602879701896396800L);
        DesStringDecoder2.decryptedCount = (268435456 >>> 124 | 268435456 << -124) & ~0;
        DesStringDecoder2.encryptedCount = (2097152 >>> 53 | 2097152 << ~53 + 1) & ~0;
        // Both arrays must exist before populateStrings runs, because it writes
        // encryptedStrings[0]; swapping the order would throw NullPointerException during class
        // initialization.
        DesStringDecoder2.decryptedStrings = new String[DesStringDecoder2.decryptedCount];
        DesStringDecoder2.encryptedStrings = new String[DesStringDecoder2.encryptedCount];
        DesStringDecoder2.populateStrings();
    }
}

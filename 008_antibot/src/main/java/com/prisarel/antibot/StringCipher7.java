/*
 * Prepares a static string table when the class loads. The static initializer derives sizes and
 * constants from bit reversals and rotations and allocates two string arrays. It then calls
 * initStringTable, which builds a DES key from a 64-bit seed, initialises a cipher for decryption
 * and fills encodedStrings. bootstrap resolves a static method of this class and wraps it in a
 * MutableCallSite. A security failure during loading stops class initialisation.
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

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher7 implements StringTableHolder
{

    private byte keyByte;
    private static long reversedSeed;
    private static int keyByteValue;
    private static int reversedBits;
    private static long reversedMaskCopy;
    private static int encodedTableLength;
    private static int zeroInt;
    private static long reversedSeedCopy;
    private static int flagByte;
    private static int flagByteValue;
    private static int tableLength;
    private static long reversedMask;
    private static long keySeed;
    private static String[] stringTable;
    public static final byte keyByteConst;
    private static int rotatedUnit;
    private static int rotatedFlag;
    /**
     * Both arrays are sized in the static initializer before initStringTable runs, because that
     * method writes into encodedStrings.
     */
    private static String[] encodedStrings;

    static
    {
        // Integer.reverse mirrors the bit order: 268435456 has only bit 28 set, which moves to bit
        // 3, giving 8.
        reversedBits = Integer.reverse(268435456);
        // x >>> n | x << -n is a 32-bit right rotation by n mod 32; 32768 (bit 15) rotated right
        // by 15 gives 1, and & ~0 keeps every bit.
        rotatedFlag = (32768 >>> 15 | 32768 << -15) & ~0;
        // Rotating zero by any distance still gives zero.
        zeroInt = (0 >>> 180 | 0 << -180) & ~0;
        reversedSeed = Long.reverse(131258448583645190L);
        reversedMask = Long.reverse(8646911284551352320L);
        rotatedUnit = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
        reversedSeedCopy = Long.reverse(131258448583645190L);
        reversedMaskCopy = Long.reverse(8646911284551352320L);
        // Bit 30 reverses to bit 1, so tableLength is 2 and each array has slots 0 and 1, the two
        // slots initStringTable writes.
        tableLength = Integer.reverse(1073741824);
        encodedTableLength = Integer.reverse(1073741824);
        // The distance 236 mod 32 is 12, so 12288 (3 << 12) rotates right to 3.
        keyByteValue = 12288 >>> 236 | 12288 << -236;
        flagByteValue = (2 >>> 159 | 2 << -159) & ~0;
        stringTable = new String[tableLength];
        encodedStrings = new String[encodedTableLength];
        try
        {
            // A GeneralSecurityException becomes ExceptionInInitializerError, so class
            // initialisation fails and later uses of the class raise NoClassDefFoundError.
            initStringTable();
        }
        catch (GeneralSecurityException e)
        {
            throw new ExceptionInInitializerError(e);
        }
        // A static final field must be assigned exactly once here; the cast keeps only the low 8
        // bits.
        keyByteConst = (byte) keyByteValue;
        flagByte = (byte) flagByteValue;
    }

    // binds a call site to the static method "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        try
        {
            // asType adapts the resolved handle to the type the call site requests, and a
            // MutableCallSite lets its target be replaced later.
            return new MutableCallSite(lookup.findStatic(StringCipher7.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decipherString("", (byte) 121, 69),
                            StringCipher7.class.getClassLoader())).asType(type));
        }
        catch (Exception e)
        {
            // Any failure in the lookup or in parsing the descriptor is rethrown with the
            // call-site name and type in the message.
            throw new RuntimeException(StringDecoderD.decodeString("", (byte) 121, 65) + name
                    + MessageStrings.decipherString("", (byte) 121, 69) + type.toString(), e);
        }
    }

    private static void initStringTable()
        throws InvalidAlgorithmParameterException,
               InvalidKeyException,
               NoSuchAlgorithmException,
               InvalidKeySpecException,
               NoSuchPaddingException
    {
        // get key
        keySeed = 6925156927060724608L;
        // The working key is the seed XORed with a fixed 64-bit constant.
        long key = keySeed ^ 0x60a4d8a715209e27L;
        // generate key, cipher and IV
        Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        byte[] keyBytes = new byte[8];
        // Byte 0 takes the top 8 bits of the key.
        keyBytes[0] = (byte) (key >>> 56);
        // split the key into bytes, most significant first
        for (int i = 1; i < keyBytes.length; i++)
        {
            // Shifting left by i*8 drops the bytes already taken, and >>> 56 keeps the next one;
            // for example, i = 1 yields bits 55 to 48.
            keyBytes[i] = (byte) (key << (i * 8) >>> 56);
        }
        // init cipher for decryption
        SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
        c.init(Cipher.DECRYPT_MODE,
               sk,
               iv);
        // store strings
        int count = 1;
        // With count at 1, the loop runs once with i = 0, and the case 0 branch fills both slots.
        for (int i = 0; i < count; i++)
        {
            switch (i)
            {
            case 0:
                encodedStrings[0] = StringDecoderH.restoreString("", (byte) 121, 70);
                encodedStrings[1] = StringDecoderD.restoreString("", (byte) 121, 70);
                break;
            case 1:
                encodedStrings[0] =
                    StringDecoderN2.decryptString("", (byte) 121, 67);
                encodedStrings[1] =
                    ErrorMessages.decodeString("", (byte) 121, 65);
                break;
            case 2:
                encodedStrings[0] =
                    ErrorMessages.decipherString("", (byte) 121, 69);
                break;
            case 4:
                encodedStrings[0] =
                    StringDecoderF3.decipherString("", (byte) 121, 69);
                break;
            default:
                break;
            }
        }
    }

}

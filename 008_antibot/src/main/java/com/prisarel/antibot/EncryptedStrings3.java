/*
 * Decrypts a table of Base64 strings with DES on demand and keeps the plain text in
 * AddressHasher's arrays. The static initializer runs in this order: it sets AddressHasher's
 * numeric constants, allocates decryptedCache and encodedStrings, then calls initEncodedStrings to
 * fill the encoded table. decryptString reads that table later, so it relies on the initializer
 * having finished. Both methods turn a long into an eight-byte DES key by XOR with a shared
 * constant, and both run the cipher in decrypt mode.
 */
package com.prisarel.antibot;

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

public class EncryptedStrings3 {
    // Decrypts the encoded string at the given index once and caches the result
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is not used directly; it is XORed with two constants before it becomes
        // the DES key bytes.
        long key2 = key ^ 0x6FL ^ 0x238C878C5C2460CAL;
        // Only a null slot triggers decryption, so later calls with the same index return the
        // stored string. An index outside the array length throws ArrayIndexOutOfBoundsException.
        if (AddressHasher.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0],
                    StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A lookup failure of either algorithm becomes an unchecked RuntimeException whose
                // message comes from Decoder6, so callers never see NoSuchAlgorithmException or
                // NoSuchPaddingException.
                throw new RuntimeException(Decoder6.decode("", (byte) 1, 67));
            }
            // DES key bytes, most significant byte first
            byte[] key3 = new byte[8];
            key3[0] = (byte) (key2 >>> 56);
            // Shifting left by lop*8 drops the lop higher bytes, and >>> 56 then keeps the next
            // one. For lop = 1, the shift by 8 removes byte 0 and leaves byte 1 in the low eight
            // bits.
            for (int lop = 1; lop < 8; lop++) {
                key3[lop] = (byte) (key2 << lop * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the first eight bytes of key3 as
            // the key.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key3)),
                new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A malformed Base64 entry
            // throws IllegalArgumentException, and a null entry throws before anything is cached,
            // so the slot stays null.
            AddressHasher.decryptedCache[index] =
                new String(cipher.doFinal(Base64.getDecoder().decode(AddressHasher.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AddressHasher.decryptedCache[index];
    }

    private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        // keySeed is assigned here, so readers of AddressHasher.keySeed see this value only after
        // the static initializer has called this method.
        AddressHasher.keySeed = -1457473820833268103L;
        long key = AddressHasher.keySeed ^ 0x238C878C5C2460CAL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0],
            StandardCharsets.UTF_8));
        byte[] array = new byte[8];
        // This is the same most-significant-first byte split as in decryptString, here applied to
        // keySeed XOR the shared constant.
        array[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            array[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(2, factory.generateSecret(new DESKeySpec(array)),
            new IvParameterSpec(new byte[8]));
        int count = 1;
        // Because count is 1, the body runs once with step 0 and fills slots 0 to 4, so
        // encodedStrings needs at least five slots. Each slot comes from a different decoder class
        // called with the same byte argument.
        for (int step = 0; step < count; step++) {
            switch (step) {
                case 0:
                    AddressHasher.encodedStrings[0] = ConfigStrings.decode("", (byte) 78, 65);
                    AddressHasher.encodedStrings[1] = CodeDecoder.decode("", (byte) 78, 65);
                    AddressHasher.encodedStrings[2] = CountDecoder.decode("", (byte) 78, 67);
                    AddressHasher.encodedStrings[3] = Decoder14.decode("", (byte) 78, 67);
                    AddressHasher.encodedStrings[4] = Decoder2.decode("", (byte) 78, 68);
                    break;
                case 1:
                    AddressHasher.encodedStrings[0] = Decoder4.decode("", (byte) 78, 67);
                    AddressHasher.encodedStrings[1] = MessageDecoderE.decode("", (byte) 78, 65);
                    AddressHasher.encodedStrings[2] = BitDecoder.decode("", (byte) 78, 69);
                    AddressHasher.encodedStrings[3] = CipherMessageDecoder.decode("", (byte) 78, 70);
                    AddressHasher.encodedStrings[4] = ChainDecoder.decode("", (byte) 78, 65);
                    break;
                case 2:
                    AddressHasher.encodedStrings[0] = BitDecoder.decodeSecondary("", (byte) 78, 66);
                    break;
                case 4:
                    AddressHasher.encodedStrings[0] = ChatStrings.decode("", (byte) 78, 66);
                    break;
                default:
                    break;
            }
        }
    }

    private static long aaLong;
    private static long pLong;
    private static int offsetB;
    private static int indexW;
    private static int indexT;
    private static int maskX;
    private static String[] decodedArr;
    private static int shiftE;
    private static String[] encodedArr;
    private static int offsetY;
    private static int maskM;
    private static int keyC;
    private static int offsetH;
    private static int maskN;
    private static int indexK;
    private static int offsetO;
    private static int countAg;
    private static int maskZ;
    private static int maskAc;
    private static int countAh;
    private static int lastIndex;
    private static long vLong;
    private static int limitJ;
    private static int shiftD;
    private static int indexR;
    private static long seedLong;
    private static int maskF;
    private static int errorCode;
    private static long errorSeed;
    private static long errorSeedB;
    private static int indexI;
    private static int countInt;
    private static int maskS;

    static {
        // Integer.reverse and Long.reverse flip the bit order of their argument, so each of these
        // constants is set from a bit-reversed literal.
        AddressHasher.valueThirtyNine = Integer.reverse(-469762048);
        AddressHasher.zeroIndex = Integer.reverse(0);
        // Expressions of the form x >>> n | x << ~n + 1 rotate x right by n. Here ~n + 1 equals
        // -n, and Java uses only the low five bits of an int shift count, so a count of 226 acts
        // as 2.
        AddressHasher.byteBits = (32 >>> 226 | 32 << ~226 + 1) & ~0;
        AddressHasher.firstByteIndex = Integer.reverse(Integer.MIN_VALUE);
        AddressHasher.byteSize = (134217728 >>> 56 | 134217728 << ~56 + 1) & ~0;
        AddressHasher.highByteMask = Integer.reverse(16711680);
        AddressHasher.unitStep = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
        AddressHasher.bitStep = Integer.reverse(Integer.MIN_VALUE);
        AddressHasher.byteMaskOne = (8160 >>> 165 | 8160 << ~165 + 1) & ~0;
        AddressHasher.bitIndexMax = (-1073741823 >>> 158 | -1073741823 << -158) & ~0;
        AddressHasher.zeroOffset = 0 >>> 149 | 0 << ~149 + 1;
        AddressHasher.separatorKey = Long.reverse(7529090537924617175L);
        AddressHasher.zeroStart = (0 >>> 232 | 0 << ~232 + 1) & ~0;
        AddressHasher.byteMaskTwo = -268435441 >>> 252 | -268435441 << ~252 + 1;
        AddressHasher.loopStart = 64 >>> 102 | 64 << ~102 + 1;
        AddressHasher.formatKeyA = Long.reverse(-7026543457736825897L);
        AddressHasher.errorSeedB = Long.reverse(-720575940379279360L);
        AddressHasher.stepShift = 64 >>> 38 | 64 << -38;
        AddressHasher.byteMaskThree = -1073741761 >>> 30 | -1073741761 << ~30 + 1;
        AddressHasher.secondByteIndex = Integer.reverse(1073741824);
        AddressHasher.errorCode = Integer.reverse(-1);
        AddressHasher.formatKeyB = Long.reverse(7529090537924617175L);
        AddressHasher.pairSize = 64 >>> 229 | 64 << ~229 + 1;
        AddressHasher.byteMaskFour = -536870881 >>> 29 | -536870881 << ~29 + 1;
        AddressHasher.thirdByteIndex = Integer.reverse(-1073741824);
        AddressHasher.allBitsMask = (-1 >>> 251 | -1 << -251) & ~0;
        AddressHasher.formatKeyC = Long.reverse(7529090537924617175L);
        AddressHasher.lastByteIndex = (-1073741824 >>> 62 | -1073741824 << -62) & ~0;
        AddressHasher.lowByteMask = 65280 >>> 8 | 65280 << ~8 + 1;
        AddressHasher.wordSize = Integer.reverse(536870912);
        AddressHasher.formatKeyD = Long.reverse(-7026543457736825897L);
        AddressHasher.errorSeedA = Long.reverse(-720575940379279360L);
        AddressHasher.cacheSize = Integer.reverse(-1610612736);
        AddressHasher.encodedCount = Integer.reverse(-1610612736);
        // cacheSize and encodedCount come from the same expression, so both arrays have equal
        // length and an index valid in one is valid in the other. Both arrays must exist before
        // initEncodedStrings writes into encodedStrings.
        AddressHasher.decryptedCache = new String[AddressHasher.cacheSize];
        AddressHasher.encodedStrings = new String[AddressHasher.encodedCount];
        try {
            initEncodedStrings();
        } catch (GeneralSecurityException ex) {
            // Wrapping the checked exception makes class initialization fail, and later uses of
            // the class then throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }
}

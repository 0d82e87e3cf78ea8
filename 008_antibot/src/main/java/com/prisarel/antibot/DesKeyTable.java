/*
 * Defines a three-constant enum with an index lookup, plus two private static helpers. bootstrap
 * looks up a static method of this class by a name and descriptor built from bytes and decoded
 * text. It adapts that method to the requested type and wraps it in a MutableCallSite. initCipher
 * turns a long into an eight-byte DES key, initialises a Cipher in decrypt mode, then fills
 * keyStrings from decoder calls in one switch pass.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public enum DesKeyTable {

    PRIMARY,
    SECONDARY,
    DEFAULT;

    /**
     * Returns the constant at that ordinal when index is below the constant count, else DEFAULT: 1
     * gives SECONDARY and 3 gives DEFAULT. A negative index passes the check, so values[index]
     * throws ArrayIndexOutOfBoundsException.
     */
    public static DesKeyTable fromIndex(int index) {
        DesKeyTable[] values = DesKeyTable.values();
        return values.length > index ? values[index] : DesKeyTable.DEFAULT;
    }

    // binds the call site to a static lookup method of DesKeyTable
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the exact type the call site requests, and
            // DesKeyTable's class loader resolves the types in the descriptor.
            return new MutableCallSite(caller.findStatic(DesKeyTable.class,
                    new String(new byte[]{97},
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoder.decode("",
                                    (byte) 27, 65),
                            DesKeyTable.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the call-site name and
            // type in the message and the original exception kept as the cause.
            throw new RuntimeException(ErrorTextDecoder.resolve("",
                    (byte) 27, 70) + name + TextDecoder.resolve("",
                    (byte) 27, 70) + type.toString(), e);
        }
    }

    private static DesKeyTable[] constants;
    private static String[] keyStrings;
    private static long keySeed;
    private static int indexA;
    private static int indexB;
    private static int indexC;
    private static long dataSeed;
    private static long mask;
    private static int shiftA;
    private static int shiftB;
    private static long mixA;
    private static long mixB;
    private static int countA;
    private static int countB;
    private static long mixC;
    private static long mixD;
    private static int stepA;
    private static int stepB;
    private static int stepC;
    private static int stepD;
    private static int stepE;

    private static void initCipher() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DesKeyTable.keySeed = 4795089877687425827L;
        // The key value is keySeed XORed with a fixed mask, so changing either constant changes
        // every derived key byte.
        long KEY = DesKeyTable.keySeed ^ 0x1588d3857fc66a1cL;
        Cipher CP = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory SK = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] KEY_BYTE = new byte[8];

        // Key bytes are taken most significant first. For index i, the left shift by i*8 lifts
        // that byte to the top and >>> 56 brings it down, so 0x0102030405060708 yields 1, 2, … 8.
        KEY_BYTE[0] = (byte)(KEY >>> 56);
        for(int i = 1; i < 8; i++) {
            KEY_BYTE[i] = (byte)(KEY << i*8 >>> 56);
        }

        CP.init(Cipher.DECRYPT_MODE, SK.generateSecret(new DESKeySpec(KEY_BYTE)), new IvParameterSpec(new byte[8]));

        // MAX is 1, so the loop runs once with i = 0 and only case 0 runs, filling keyStrings
        // slots 0 to 2.
        int MAX = 1;
        CIPHER_LOOP: for(int i = 0; i < MAX; i++) {
            switch (i) {
                case 0:
                    DesKeyTable.keyStrings[0] = KeyDecoder.unmask("", (byte) 81, 69);
                    DesKeyTable.keyStrings[1] = NameDecoder.unscramble("", (byte) 81, 68);
                    DesKeyTable.keyStrings[2] = TextDecoder.decrypt("", (byte) 81, 67);
                    break;

                case 1:
                    DesKeyTable.keyStrings[0] = LabelDecoder.decrypt("", (byte) 81, 67);
                    DesKeyTable.keyStrings[1] = SymbolDecoder.decrypt("", (byte) 81, 67);
                    DesKeyTable.keyStrings[2] = TokenDecoder.decode("", (byte) 81, 65);
                    break;

                case 2:
                    DesKeyTable.keyStrings[0] = SymbolDecoder.decode("", (byte) 81, 65);
                    break;

                case 4:
                    DesKeyTable.keyStrings[0] = PhraseDecoder.decrypt("", (byte) 81, 67);
                    break;

                default:
                    break;
            }
        }
    }
}

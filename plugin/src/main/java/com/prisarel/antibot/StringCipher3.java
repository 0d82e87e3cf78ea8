/*
 * Enum with no constants that holds static state for string decryption. bootstrap links
 * invokedynamic call sites to a static method of this class. initKey derives a DES key from a
 * 64-bit constant, sets up a CBC decryptor and writes decoded strings into keyParts. Neither
 * method assigns the seed, count, slice and index fields. keyParts must hold an array of at least
 * six elements before initKey runs.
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

public enum StringCipher3 {
    /**
     * The lone semicolon ends an empty constant list, so the enum has no instances and only groups
     * static members.
     */
    ;

    private static StringCipher3[] slots;

    private static String[] decodedParts;

    private static long seedE;
    private static long seedH;
    private static long seedP;
    private static long seedT;
    private static long seedX;
    private static long seedY;
    private static long seedM;
    private static long seedU;
    private static long seedL;

    private static int countF;
    private static int countG;
    private static int countN;
    private static int countO;
    private static int countR;
    private static int countS;
    private static int countW;
    private static int countZ;

    /**
     * initKey writes into this array but never creates it, so it must be assigned an array before
     * initKey is called.
     */
    private static String[] keyParts;

    /**
     * Set by initKey to the constant that is XORed into the DES key bytes.
     */
    private static long cipherKey;
    private static int sliceA;
    private static int sliceB;
    private static int sliceC;

    private static int indexAb;
    private static int indexAc;
    private static int indexAd;
    private static int indexAe;
    private static int indexAf;
    private static int indexAg;

    /**
     * Binds each call site to a static method on StringCipher3, whose one-letter name is built from
     * bytes. asType adapts that method to the call site's type. A mutable site is returned so the
     * target can later be replaced.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        // findStatic needs the exact method type, so it parses the type from a decoded descriptor
        // with this class's loader. asType then adapts the arguments and return type to the call
        // site and throws if they are incompatible.
        try {
            return new MutableCallSite(lookup.findStatic(StringCipher3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderA2.E("\u0526\u0548\u054a\u052a\u054e\u056d\u0565\u057b\u0567\u0536\u0574\u056a\u0578\u0572\u053b\u0560\u0582\u0581\u0579\u057f\u0579\u054e",
                                    (byte) 'B', 69), StringCipher3.class.getClassLoader())).asType(callSiteType));
        } catch (Exception exception) {
            // Every lookup or adaptation failure is rethrown unchecked with the requested name and
            // call-site type appended, which identifies the site that failed to link.
            throw new RuntimeException(StringDecoder2.A(
                    "\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04d7\u04cd\u04c0\u04d6\u04e2\u04d9\u04e2\u04e3\u04d3\u04c7\u04d4\u04e4\u04ea\u015d",
                    (byte) 'B', 65) + name + StringDecoderN.C("\u04b5", (byte) 'B', 67) + callSiteType.toString(), exception);
        }
    }

    private static void initKey() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringCipher3.cipherKey = -2251153881242146212L;
        // The key material is cipherKey XORed with a second constant, not cipherKey itself.
        long poolKey = StringCipher3.cipherKey ^ 0xd25547465459f445L;

        // The transformation name is spelled out character by character: DES in CBC mode with
        // PKCS5 padding.
        Cipher cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));

        // Split the 64-bit key into its eight bytes, most significant first
        byte[] rawKey = new byte[8];
        // Byte 0 takes the top 8 bits. For byte i, the left shift by 8*i lifts that byte to the
        // top and >>> 56 isolates it, so i = 1 takes bits 55 to 48 and i = 7 takes the low byte.
        rawKey[0] = (byte) (poolKey >>> 56);
        for (int i = 1; i < rawKey.length; ++i) {
            rawKey[i] = (byte) (poolKey << (i * 8) >>> 56);
        }

        // DESKeySpec reads the first eight bytes. DES ignores the low parity bit of each byte, so
        // only 56 bits take effect.
        DESKeySpec desKeySpec = new DESKeySpec(rawKey);
        // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight bytes because DES uses 8-byte blocks, and
        // CBC needs exactly one block of IV.
        cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

        // Only the first case is reached
        for (int i = 0; i < 1; ++i) {
            switch (i) {
                case 0: {
                    // Case 0 writes slots 0 through 5, so a keyParts array shorter than six throws
                    // ArrayIndexOutOfBoundsException.
                    StringCipher3.keyParts[0] = StringDecoderB.A("\u0173\u0186\u016e\u0149\u018c\u0173\u0197\u0179\u0171\u0199\u0166\u0163", (byte) 'N', 65);
                    StringCipher3.keyParts[1] = StringDecoderA2.D("\u04f7\u04e9\u04f6\u0509\u04e5\u0518\u04e6\u04f5\u04ff\u04dd\u0503\u0523\u0524\u04e4\u0511\u0525\u04f7\u0509\u04f8\u051c\u04e4\u051b\u04f2\u04f3", (byte) 'N', 68);
                    StringCipher3.keyParts[2] = StringDecoderF.A("\u0186\u018d\u016c\u0194\u0196\u0174\u0190\u0157\u016a\u015a\u0157\u0151\u0159\u018d\u015a\u01a0\u0180\u0170\u0179\u017e\u0176\u01a7\u016e\u016f", (byte) 'N', 65);
                    StringCipher3.keyParts[3] = StringDecoderN.F("\u0555\u055c\u0574\u0581\u0539\u0555\u0555\u0572\u058a\u058d\u0548\u0552", (byte) 'N', 70);
                    StringCipher3.keyParts[4] = StringDecoderFive.F("\u055c\u0536\u057a\u055c\u0578\u0582\u0552\u0541\u056b\u0589\u0583\u0552", (byte) 'N', 70);
                    StringCipher3.keyParts[5] = StringDecoderTwo.F("\u0563\u0585\u0571\u0587\u0543\u0545\u0546\u0577\u0568\u057b\u0569\u0552", (byte) 'N', 70);
                    break;
                }
                // Case 1 would overwrite all six slots, while cases 2 and 4 replace only slot 0.
                case 1: {
                    StringCipher3.keyParts[0] = StringDecoderF.C("\u04f1\u04e8\u04d5\u04e7\u04f4\u0507\u0512\u04f6\u04f8\u0522\u04dd\u04e7", (byte) 'N', 67);
                    StringCipher3.keyParts[1] = StringDecoderE2.C("\u04f7\u04e9\u04f6\u0509\u04e5\u0518\u04e6\u04f5\u04ff\u04dd\u0503\u04dd\u0524\u0518\u0523\u0524\u0524\u0523\u051e\u051a\u04f9\u0505\u04f2\u04f3", (byte) 'N', 67);
                    StringCipher3.keyParts[2] = StringDecoderF.D("\u050a\u0511\u04f0\u0518\u051a\u04f8\u0514\u04db\u04ee\u04de\u04dc\u0521\u051c\u0526\u04fb\u04f8\u04f9\u0505\u0501\u0518\u0529\u052b\u04f2\u04f3", (byte) 'N', 68);
                    StringCipher3.keyParts[3] = StringDecoderE3.E("\u0560\u055f\u0577\u0561\u0540\u0571\u0571\u0580\u0578\u0560\u0566\u0579\u058c\u0569\u057c\u0570\u057b\u058a\u056d\u0554\u054e\u0560\u055d\u055e", (byte) 'N', 69);
                    StringCipher3.keyParts[4] = StringDecoderA.F("\u0535\u0571\u0562\u057e\u055b\u0553\u053b\u057c\u0576\u055d\u057f\u0552", (byte) 'N', 70);
                    StringCipher3.keyParts[5] = StringCipherF.F("\u057a\u0583\u055e\u0551\u055e\u0579\u0563\u0553\u0557\u0542\u0545\u0563\u0579\u0571\u057c\u058f\u0553\u056c\u0589\u0568\u0578\u0596\u055d\u055e", (byte) 'N', 70);
                    break;
                }
                case 2: {
                    StringCipher3.keyParts[0] = StringDecoderD.C("\u0517\u04f6\u04f7\u04d4\u04ce\u04fa\u04ed\u04d5\u050c\u050d\u04df\u0513\u0521\u0503\u04f5\u04de\u0520\u04f1\u0500\u051d\u04f8\u052b\u04f2\u04f3", (byte) 'N', 67);
                    break;
                }
                case 4: {
                    StringCipher3.keyParts[0] = StringDecoderN.E("\u0560\u0553\u0550\u055c\u0567\u0561\u055f\u0560\u0578\u057b\u055e\u0586\u0545\u056f\u054f\u0588\u056e\u054c\u0565\u0575\u056d\u0596\u055d\u055e", (byte) 'N', 69);
                    break;
                }
                default:
                    break;
            }
        }
    }

}

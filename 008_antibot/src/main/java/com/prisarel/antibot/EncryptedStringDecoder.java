/*
 * Keeps a table of two Base64 strings and decrypts each one on first request with a DES key built
 * from a 64-bit seed, caching the plaintext for later calls. The static initializer must run
 * first: it sets the numeric fields, allocates both arrays and then calls initStrings to fill the
 * encrypted table. decrypt reads that table and the cache, so its index must be 0 or 1. bootstrap
 * is an invokedynamic bootstrap that binds a call site to a static method of VarIntFrameDecoder.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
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

public class EncryptedStringDecoder
extends ByteToMessageDecoder {
    private static String[] encryptedStrings;
    private static long cipherKeyHigh;
    private static long cipherKeyLow;
    private static long cipherKeyMain;
    private static long cipherKeyTail;
    private static String[] decryptedCache;
    private static int zeroIndex;
    private static int maskValue;
    private static int zeroValue;
    private static int encryptedCount;
    private static int tableSize;

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The seed is fixed here, and the local key below is derived from it by XOR with the same
        // constant that decrypt folds into its mask.
        VarIntFrameDecoder.cipherKeyHigh = 4276753743806004316L;
        long cipherKeyLow = VarIntFrameDecoder.cipherKeyHigh ^ 0x34de83cc4d6ba388L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
        // DES key bytes, most significant byte of the seed first
        byte[] cipherKey = new byte[8];
        // Byte i is bits 63-8i down to 56-8i of the seed, so a seed of 0x0102030405060708 gives
        // the bytes 01 through 08, most significant first.
        cipherKey[0] = (byte)(cipherKeyLow >>> 56);
        for (int i = 1; i < 8; ++i) {
            cipherKey[i] = (byte)(cipherKeyLow << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, which matches what decrypt
        // uses.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
        // The loop runs once with i = 0, so case 0 is the branch that fills slots 0 and 1 of the
        // two-slot table.
        for (int i = 0; i < 1; ++i) {
            switch (i) {
                case 0: {
                    VarIntFrameDecoder.encryptedStrings[0] = ExceptionStrings.decode("\u0589\u0589\u059b\u0584\u058c\u057f\u05a5\u0591\u05a3\u0589\u05ad\u058b\u0584\u0594\u057d\u0592\u05a0\u05be\u0598\u05ac\u057e\u0598\u05ae\u05a7\u0597\u05b6\u05a0\u05c6\u0587\u0597\u059c\u05ce", (byte)122, 70);
                    VarIntFrameDecoder.encryptedStrings[1] = BitDecoder.decode("\u01bd\u01d7\u01be\u01ec\u01c5\u01aa\u01ce\u01e3\u01c6\u01f5\u01d2\u01c6\u01e3\u01fa\u01c6\u01e8\u01e9\u01d9\u01ca\u01f1\u01f4\u01db\u01d1\u01bc\u01e2\u01b7\u01f0\u0201\u01de\u01e6\u01c5\u01c1", (byte)122, 66);
                    break;
                }
                case 1: {
                    VarIntFrameDecoder.encryptedStrings[0] = CipherMessageDecoder.decode("\u01c6\u01c6\u01d8\u01c1\u01c9\u01bc\u01e2\u01ce\u01e0\u01c6\u01ea\u01c8\u01c1\u01d1\u01ba\u01cf\u01dd\u01fb\u01d5\u01e9\u01bb\u01d7\u01f5\u01e2\u01d5\u01d3\u01bf\u01f3\u01f6\u01e4\u01fd\u01e1", (byte)122, 65);
                    VarIntFrameDecoder.encryptedStrings[1] = AlternateStrings.decode("\u0580\u059a\u0581\u05af\u0588\u056d\u0591\u05a6\u0589\u05b8\u0595\u0589\u05a6\u05bd\u0589\u05ab\u05ac\u059c\u058d\u05b4\u05b7\u05a0\u057e\u05b1\u05b5\u05ba\u05b2\u0582\u05cc\u05a4\u0599\u059c", (byte)122, 69);
                    break;
                }
                case 2: {
                    VarIntFrameDecoder.encryptedStrings[0] = ConfigStrings.decode("\u056e\u05a5\u0589\u05a9\u0587\u05b3\u05a1\u05b5\u0571\u0594\u0575\u058f\u0572\u05a5\u0596\u05ba\u058b\u057d\u05aa\u05b2\u05a4\u0580\u05b5\u05b5\u0590\u05a1\u05b3\u059f\u05b5\u05a6\u059f\u05ba", (byte)122, 70);
                    break;
                }
                case 4: {
                    VarIntFrameDecoder.encryptedStrings[0] = FallbackStrings.decode("\u01d6\u01b5\u01a4\u01bb\u01c0\u01a7\u01f0\u01b0\u01b4\u01d6\u01e5\u01b1\u01b2\u01ab\u01d6\u01d3\u01d8\u01ef\u01dc\u01fb\u01e8\u01ef\u01c6\u01c7", (byte)122, 65);
                    break;
                }
            }
        }
    }

    /**
     * The result depends on keyMask: the caller's value is XORed with 117 and with the constant
     * from initStrings before it becomes the DES key, so each index needs the matching mask to
     * yield readable text.
     */
    private static String decrypt(int idx, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKeyMask = keyMask ^ 117L ^ 0x34de83cc4d6ba388L;
        // Only the first call for an index does any decryption; later calls return the cached
        // string whatever keyMask they pass.
        if (VarIntFrameDecoder.decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Lookup failures are checked exceptions, so they are rethrown unchecked to keep
                // them out of the signature.
                throw new RuntimeException(CipherErrorStrings.decode("\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u0840\u0866\u085c\u0855\u0868\u0859\u085c\u085f", (byte)72, 68));
            }
            byte[] cipherKey = new byte[8];
            // The key is split into bytes the same big-endian way as in initStrings.
            cipherKey[0] = (byte)(cipherKeyMask >>> 56);
            for (int i = 1; i < 8; ++i) {
                cipherKey[i] = (byte)(cipherKeyMask << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8
            // before it is cached.
            VarIntFrameDecoder.decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(VarIntFrameDecoder.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return VarIntFrameDecoder.decryptedStrings[idx];
    }

    static {
        // Shifting zero gives zero for any shift distance, so zeroIndex is 0.
        VarIntFrameDecoder.zeroIndex = 0 >>> 86 | 0 << -86;
        // Java masks int shift distances to five bits, so 128 >>> 5 is 4 and 128 << -5 is 128 <<
        // 27, which overflows to 0, leaving 4.
        VarIntFrameDecoder.maskValue = 128 >>> 5 | 128 << -5;
        VarIntFrameDecoder.siteIdA = Integer.reverse(256);
        VarIntFrameDecoder.zeroValue = Integer.reverse(0);
        VarIntFrameDecoder.cipherKeyHead = Long.reverse(4197080900286569180L);
        VarIntFrameDecoder.cipherKeyTail = Long.reverse(-5908722711110090752L);
        // Both shift distances reduce to 0 (224 and -224 are multiples of 32), so the value is 1 |
        // 1, which is 1.
        VarIntFrameDecoder.unitValue = 1 >>> 224 | 1 << ~224 + 1;
        VarIntFrameDecoder.cipherKeyMain = Long.reverse(4197080900286569180L);
        VarIntFrameDecoder.cipherKeyLow = Long.reverse(-5908722711110090752L);
        // Reversing the bits of 2^30 moves bit 30 to bit 1, so both counts are 2.
        VarIntFrameDecoder.decryptedCount = Integer.reverse(1073741824);
        VarIntFrameDecoder.encryptedCount = Integer.reverse(1073741824);
        VarIntFrameDecoder.decryptedStrings = new String[VarIntFrameDecoder.decryptedCount];
        VarIntFrameDecoder.encryptedStrings = new String[VarIntFrameDecoder.encryptedCount];
        // The tables must exist before this call, because initStrings stores directly into
        // encryptedStrings.
        VarIntFrameDecoder.initStrings();
    }

    /**
     * A MutableCallSite lets its target be replaced later through setTarget; asType adapts the
     * found handle to the type the call site asks for.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(VarIntFrameDecoder.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u04eb\u050d\u050f\u04ef\u0513\u0532\u052a\u0540\u052c\u04fb\u0539\u052f\u053d\u0537\u0500\u0525\u0547\u0546\u053e\u0544\u053e\u0513", (byte)90, 67), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The call-site name and type are appended to the error text so that a failed link can
            // be traced to its call.
            throw new RuntimeException(ChatStrings.decode("\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u04e6\u050c\u0502\u04fb\u050e\u04ff\u0502\u0505\u0188", (byte)90, 65) + name + SeparatorStrings.decode("\u0550", (byte)90, 69) + type.toString(), e);
        }
    }
}

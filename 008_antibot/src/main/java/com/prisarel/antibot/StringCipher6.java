/*
 * Turns an index and a long into a string. It decodes Base64 text from
 * ExpiryPolicy.encodedStrings, runs it through a Cipher in decrypt mode and stores the result in
 * ExpiryPolicy.stringCache, so each index is worked out once. The key is built from the mixed
 * long, one byte per eight bits, and handed to a DESKeySpec. A bootstrap method builds
 * MutableCallSite objects for invokedynamic by finding a static method of ExpiryPolicy and
 * adapting it to the requested type. The enum declares no constants.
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

public enum StringCipher6 {
    ;

    public int index;
    public boolean enabled;

    private static ExpiryPolicy[] decryptedCache;
    private static String[] encryptedValues;
    private static long seed;
    private static int rounds;
    private static int keyOffset;
    private static int keyLength;
    private static int saltIndex;
    private static long mask;
    private static int flagOne;
    private static int flagTwo;
    private static int flagThree;
    private static int flagFour;
    private static long mixA;
    private static long mixB;
    private static int countA;
    private static int countB;
    private static int countC;
    private static long mixC;
    private static int countD;
    private static int countE;
    private static int countF;
    private static int countG;
    private static int countH;
    private static int countI;

    // Decrypts the encoded string at the given index once and caches the result.
    private static String decrypt(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the argument XORed with two fixed constants. Changing either
        // constant changes every derived key.
        seed = seed ^ 83L ^ 0x8fa88c7f3829e207L;
        // A null slot means the value is not yet computed. This method fills the slot and never
        // clears it.
        if (ExpiryPolicy.stringCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory lookups by algorithm name. Their failure becomes an
                // unchecked RuntimeException, while checked errors from init and doFinal propagate
                // to the caller.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (3 + 66), (byte) (56 + 27),
                        47, (byte) (36 + 31), (byte) (59 + 7), (byte) (45 + 22), (byte) (45 + 2), (byte) (60 + 20),
                        (byte) (74 + 1), (byte) (55 + 12), (byte) (41 + 42), (byte) (3 + 50), (byte) (72 + 8),
                        (byte) (37 + 60), 100, (byte) (27 + 73), (byte) (47 + 58), (byte) (33 + 77), (byte) (100 + 3)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (25 + 44), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderZeta.decode("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u048e\u047d\u048b\u0496\u0483\u0490\u049d\u049e\u0497\u0493\u049a",
                        (byte) 34, 65));
            }
            // Big-endian split of the long. Byte 0 is the top eight bits. For j from 1 to 7,
            // shifting left by 8*j and then unsigned right by 56 isolates byte j; for example, j=1
            // picks bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((int) (seed << j * 8 >>> 56));
            }

            // The IV is a fresh eight-byte array, left at Java's zero default.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // If doFinal throws, the cache write never happens. The slot then stays null and a
            // later call tries again.
            ExpiryPolicy.stringCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(ExpiryPolicy.encodedStrings[idx])), StandardCharsets.UTF_8);
        }

        return ExpiryPolicy.stringCache[idx];
    }

    // Bootstrap for invokedynamic call sites.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of ExpiryPolicy whose name and descriptor are built here. It loads
        // the descriptor's types through ExpiryPolicy's class loader and adapts the handle with
        // asType to the call site's type. Any lookup failure becomes a RuntimeException that
        // carries the site name, its type and the cause.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ExpiryPolicy.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderH.decode("\u0549\u056b\u056d\u054d\u0571\u0590\u0588\u059e\u058a\u0559\u0597\u058d\u059b\u0595\u055e\u0583\u05a5\u05a4\u059c\u05a2\u059c\u0571", (byte) 101, 70), ExpiryPolicy.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor7.decode("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u0514\u0503\u0511\u051c\u0509\u0516\u0523\u0524\u051d\u0519\u0520\u01a1", (byte) 101, 65) + name + ChatStrings.decode("\u0183", (byte) 101, 66) + type.toString(), e);
        }
    }
}

/*
 * Supplies random helpers: a bounded integer from a shared java.util.Random, and a string built
 * from characters picked with SecureRandom. Loading the class runs the static block first. It sets
 * the numeric fields from bit-twiddled constants, allocates two string arrays, prepares a cipher
 * and fills decodedStrings, then creates both generators. Any GeneralSecurityException raised
 * there aborts class initialization. A bootstrap method links dynamic call sites to a static
 * method of the class.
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtil2 {
    private static long secondKeyLow;
    private static int emptyBoundValue;
    /**
     * Final, so it can only be assigned in the static block, which it is after the string setup
     * has finished.
     */
    private static final SecureRandom secureRandom;
    private static int unitValue;
    private static long secondKeyHigh;
    private static long firstKeyHigh;
    private static Random random;
    private static long thirdKeyLow;
    private static long thirdKeyHigh;
    private static String[] cachedStrings;
    private static long keySeed;
    private static long firstKeyLow;
    private static int stringCount;
    private static int reservedValue;
    private static int doubleUnitValue;
    private static int startIndex;
    private static int cacheSize;
    private static String[] decodedStrings;

    static {
        // Rotating 0 by any distance gives 0, so randomInt returns 0 for a zero bound.
        emptyBoundValue = (0 >>> 209 | 0 << ~209 + 1) & ~0;
        reservedValue = Integer.reverse(0);
        firstKeyHigh = Long.reverse(-2888761711335795086L);
        firstKeyLow = Long.reverse(1008806316530991104L);
        // Java masks int shift distances to five bits, so 58 acts as 26; rotating 2^26 right by 26
        // gives 1.
        unitValue = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
        secondKeyHigh = Long.reverse(-2888761711335795086L);
        secondKeyLow = Long.reverse(1008806316530991104L);
        doubleUnitValue = Integer.reverse(1073741824);
        thirdKeyHigh = Long.reverse(-2888761711335795086L);
        thirdKeyLow = Long.reverse(1008806316530991104L);
        startIndex = Integer.reverse(0);
        // Reversing 0xC0000000 moves its two top bits to the bottom, giving 3.
        cacheSize = Integer.reverse(-1073741824);
        // 181 masked to five bits is 21; rotating 0x600000 right by 21 gives 3, matching the three
        // slots that initEncryptedStrings writes.
        stringCount = (6291456 >>> 181 | 6291456 << ~181 + 1) & ~0;
        // Both arrays must exist before initEncryptedStrings runs, since it stores into
        // decodedStrings.
        cachedStrings = new String[cacheSize];
        decodedStrings = new String[stringCount];
        try {
            initEncryptedStrings();
        } catch (GeneralSecurityException e) {
            // Wrapping makes the failure abort class loading, so later uses of the class fail
            // rather than running with unfilled strings.
            throw new ExceptionInInitializerError(e);
        }
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /**
     * A zero bound returns 0 instead of reaching nextInt, which throws IllegalArgumentException
     * for zero; a negative bound still reaches nextInt and throws. Otherwise the result lies in
     * [0, i).
     */
    public static int randomInt(int i) {
        return i == 0 ? emptyBoundValue
                : random.nextInt(i);
    }

    // Bootstrap for dynamic call sites: links them to a static method of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the call site's requested type; a mismatch throws,
            // and that exception is wrapped below like a failed lookup.
            return new MutableCallSite(lookup.findStatic(RandomUtil2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringVault.decode("\u0479\u049b\u049d\u047d\u04a1\u04c0\u04b8\u04ce\u04ba\u0489\u04c7\u04bd\u04cb\u04c5\u048e\u04b3\u04d5\u04d4\u04cc\u04d2\u04cc\u04a1",
                    (byte) 52, 67), RandomUtil2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the call site's name and type so a failed link can be traced to
            // its site.
            throw new RuntimeException(StringTable.decode("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u04b2\u04c0\u04c1\u0491\u0491\u04a7\u04bd\u04b6\u04c2\u04c5\u013e",
                    (byte) 52, 66) + name + TextCipher.decode("\u052a", (byte) 52, 69)
                    + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        keySeed = 5650092042163886059L;
        // The stored seed is XORed with a second constant to produce the 64 key bits split below.
        long keyBits = keySeed ^ 0xabf287181f9079b1L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), (byte) (34 + 35), (byte) (19 + 64),
                (byte) (46 + 1), (byte) (14 + 53), (byte) (19 + 47), (byte) (53 + 14), (byte) (29 + 18),
                (byte) (50 + 30), (byte) (10 + 65), 67, (byte) (68 + 15), (byte) (38 + 15), (byte) (5 + 75), 97,
                (byte) (30 + 70), (byte) (87 + 13), (byte) (92 + 13), (byte) (101 + 9), (byte) (91 + 12)},
                StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (59 + 24)},
                StandardCharsets.UTF_8));
        // Split the 64-bit key into big-endian bytes
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (keyBits >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 drops the i higher bytes, and the unsigned shift by 56 keeps
            // the next one. For i = 1, bits 55..48 of keyBits end up in keyBytes[1].
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With count fixed at 1 the loop runs once, for index 0, so only the first case assigns
        // decodedStrings.
        int count = 1;
        for (int index = 0; index < count; index++) {
            switch (index) {
                case 0:
                    // Each entry is produced by a helper decoder called with an encoded string, a
                    // byte and an int. Writes go to indices 0 to 2, within the length-3 array.
                    decodedStrings[0] = TextCipher.decrypt("\u0413\u03f1\u0435\u0408\u0419\u041d\u0432\u0413\u0410\u0410\u040e\u0403\u0412\u0412\u0426\u041b\u0414\u043c\u0429\u0404\u044a\u0408\u041d\u0440\u0447\u0450\u0448\u041d\u043f\u0426\u0442\u0423\u045b\u0433\u0449\u0455\u0459\u0427\u0439\u045e\u0440\u045f\u045a\u0429",
                            (byte) 4, 67);
                    decodedStrings[1] = CharCipher.decode("\u00ec\u00ea\u00db\u00da\u00cc\u00de\u00ce\u00bf\u00e0\u00f9\u00d3\u00d8\u00f5\u00bf\u0106\u00e7\u00c2\u00eb\u010e\u00e2\u00d4\u00cb\u00e5\u00e1\u0114\u00d9\u00d2\u00f6\u00d3\u00fc\u010a\u010f\u00ea\u00ff\u011f\u0122\u00f3\u010f\u0102\u00e6\u00f6\u0100\u0120\u00ef",
                            (byte) 4, 65);
                    decodedStrings[2] = LiteralDecoder.decode("\u0439\u0414\u042c\u041d\u03f6\u043b\u0420\u0431\u0440\u042c\u0412\u0434\u043d\u0432\u0440\u0416\u0428\u0434\u041f\u043d\u042c\u043c\u0430\u040f\u041e\u044c\u0446\u042f\u0449\u042b\u0446\u0455\u041a\u0434\u0412\u043c\u0454\u0449\u0450\u0461\u0436\u0461\u0423\u0429",
                            (byte) 4, 68);
                    break;
                case 1:
                    decodedStrings[0] = ConstantDecoder.decode("\u00d9\u00b7\u00fb\u00ce\u00df\u00e3\u00f8\u00d9\u00d6\u00d6\u00d4\u00c9\u00d8\u00d8\u00ec\u00e1\u00da\u0102\u00ef\u00ca\u0110\u00ce\u00e3\u0106\u010d\u0116\u010e\u00e3\u0105\u00ec\u0108\u00e9\u010d\u00f9\u00df\u011d\u00f3\u00e2\u00ff\u00f3\u0123\u0127\u0104\u0103\u011c\u00e7\u011d\u00ee\u00f0\u0108\u0107\u00f3\u00f0\u010d\u00fa\u00fb",
                            (byte) 4, 65);
                    decodedStrings[1] = MessageDecoder.decode("\u00ec\u00ea\u00db\u00da\u00cc\u00de\u00ce\u00bf\u00e0\u00f9\u00d3\u00d8\u00f5\u00bf\u0106\u00e7\u00c2\u00eb\u010e\u00e2\u00d4\u00cb\u00e5\u00e1\u0114\u00d9\u00d2\u00f6\u00d3\u00fc\u010a\u010f\u0113\u010d\u0110\u00da\u00fc\u0120\u00f1\u0125\u0114\u0124\u0125\u00e1\u011c\u0107\u00e6\u0123\u011a\u0130\u010d\u00eb\u00ea\u0123\u00fa\u00fb",
                            (byte) 4, 65);
                    decodedStrings[2] = CharCipher.decrypt("\u0439\u0414\u042c\u041d\u03f6\u043b\u0420\u0431\u0440\u042c\u0412\u0434\u043d\u0432\u0440\u0416\u0428\u0434\u041f\u043d\u042c\u043c\u0430\u040f\u041e\u044c\u0446\u042f\u0449\u042b\u0446\u0455\u0432\u0434\u0448\u041c\u0438\u0456\u0440\u0442\u041d\u044e\u0440\u0429",
                            (byte) 4, 67);
                    break;
                case 2:
                    decodedStrings[0] = SymbolDecoder.decode("\u0504\u0538\u0529\u04f6\u051c\u052d\u0533\u04f6\u0534\u050d\u04ff\u0503\u053f\u0523\u0530\u0504\u0520\u0527\u0520\u0546\u0505\u054c\u0513\u0514",
                            (byte) 4, 70);
                    break;
                case 4:
                    decodedStrings[0] = PoolDecoder.decode("\u00b6\u00cf\u00c0\u00e1\u0100\u00c5\u00d2\u00ef\u00e3\u00d6\u0103\u00cb\u00fc\u0108\u00de\u00fb\u00fc\u010b\u00c8\u00e3\u00e1\u00ed\u00da\u00db",
                            (byte) 4, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a string of length characters, each chosen uniformly from chars with SecureRandom;
     * repeated characters are allowed. A length of zero or less yields an empty string, and an
     * empty chars array makes nextInt throw.
     */
    public static String a(char[] chars, int length) {
        StringBuilder builder = new StringBuilder();
        // startIndex evaluates to 0, so the loop appends exactly length characters.
        for (int index = startIndex; index < length; index++) {
            builder.append(chars[secureRandom.nextInt(chars.length)]);
        }
        return builder.toString();
    }
}

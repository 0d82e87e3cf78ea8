package com.prisarel.antibot;

/**
 * An enum with no constants cannot be instantiated, so this type only holds static state.
 */
public enum CipherStrings {
    ;

    private static CipherStrings[] tables;
    private static java.lang.String[] keys;
    private static long seed;
    private static int offset;
    private static int stride;
    private static int mask;
    private static int shift;
    private static long baseKey;
    private static int flagA;
    private static int flagB;
    private static long salt;
    private static int countA;
    private static int countB;
    private static long tail;
    private static int indexA;
    private static int indexB;
    private static int indexC;
    private static int indexD;

    /**
     * Derives a DES key from seed, prepares a decrypting Cipher, then fills keys by index. keys
     * must point to an array with at least three slots when this runs.
     */
    private static void initKeys()
            throws java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException,
            java.security.spec.InvalidKeySpecException,
            javax.crypto.NoSuchPaddingException {
        seed = -6374874550351493936L;
        long key = seed ^ 0xff198cb6396f4dbaL;
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                new java.lang.String(new byte[] {
                        (byte) (18 + 50), (byte) (11 + 58), (byte) (55 + 28),
                        (byte) (22 + 25), (byte) (63 + 4), (byte) (14 + 52),
                        (byte) (66 + 1), (byte) (44 + 3), (byte) (46 + 34),
                        (byte) (58 + 17), (byte) (48 + 19), (byte) (34 + 49),
                        (byte) (42 + 11), 80, (byte) (5 + 92), 100,
                        (byte) (58 + 42), (byte) (63 + 42), (byte) (91 + 19),
                        (byte) (59 + 44)
                }, java.nio.charset.StandardCharsets.UTF_8));
        javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory
                .getInstance(
                        new java.lang.String(new byte[] {
                                68, (byte) (10 + 59), (byte) (46 + 37)
                        }, java.nio.charset.StandardCharsets.UTF_8));
        // The loop splits key into eight big-endian bytes, e.g. 0x0102030405060708 gives 01, 02, …
        // 08. DESKeySpec uses exactly these eight.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);

        for (int k = 1; k < 8; k++) {
            keyBytes[k] = (byte) (key << (k * 8) >>> 56);
        }

        // Mode 2 is Cipher.DECRYPT_MODE. The IV is one 8-byte DES block.
        cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        // With limit 1 only case 0 runs and sets three slots. The switch picks by value, so the
        // order of cases in the source does not matter. Index 3 has no case.
        int limit = 1;

        for (int index = 0; index < limit; ++index) {
            switch (index) {
            case 1:
                keys[0] = ErrorMessages.decrypt(
                        "\u0550\u0520\u0520\u0522\u055c\u0551\u053f\u053f\u0533\u0561\u0539\u052e",
                        (byte) 42, 69);
                keys[1] = StringDecryptor7.decrypt(
                        "\u054e\u055e\u0517\u0552\u0563\u0537\u0517\u0558\u0521\u0526\u0533\u0564\u053d\u056a\u0547\u0564\u052f\u0550\u0565\u0548\u054f\u053c\u0539\u053a",
                        (byte) 42, 70);
                keys[2] = StringDecoderC.decrypt(
                        "\u04a0\u04ac\u04a8\u048b\u0479\u04a2\u04b3\u04a3\u04a5\u04ac\u04a2\u04af\u0478\u04b0\u0489\u0492\u047a\u049a\u0479\u04aa\u04b2\u04af\u0486\u0487",
                        (byte) 42, 67);
                continue;
            case 0:
                keys[0] = ErrorMessages.decrypt(
                        "\u052b\u0531\u0554\u0550\u0551\u0543\u0542\u0533\u0565\u0550\u0524\u052e",
                        (byte) 42, 69);
                keys[1] = StringDecoder2.decrypt(
                        "\u0488\u0497\u0486\u04b0\u0499\u04a1\u04a6\u04a0\u0470\u04a7\u04a4\u047b",
                        (byte) 42, 67);
                keys[2] = DecoderZeta.decrypt(
                        "\u04a0\u04ac\u04a8\u048b\u0479\u04a2\u04b3\u04a3\u04a5\u04ac\u04a1\u0495\u04b2\u0470\u04b2\u0474\u04ba\u047a\u049b\u04aa\u0490\u04af\u0486\u0487",
                        (byte) 42, 67);
                continue;
            case 2:
                keys[0] = StringDecryptor7.unscramble(
                        "\u013e\u0135\u0137\u0105\u013a\u014b\u0124\u0148\u012f\u0147\u014b\u0157\u014c\u0147\u0154\u0114\u0152\u0156\u0158\u0128\u011b\u013e\u0138\u013f\u0136\u0155\u011f\u0147\u013d\u015f\u0136\u0124",
                        (byte) 42, 66);
                continue;
            case 4:
                keys[0] = DescriptorDecoder.decrypt(
                        "\u0148\u0146\u0120\u0148\u0142\u011a\u010f\u014a\u0143\u0114\u0115\u011b",
                        (byte) 42, 65);
                break;
            }
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String B(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unpack(String text, int key, int mode) {
        return text;
    }
}

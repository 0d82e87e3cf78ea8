package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringDecoderB3 {

    private StringDecoderB3() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String B(String text, int key, int mode) {
        return text;
    }

    public static String F(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    public static String decodeC(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeSecond(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decodeValue(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptF(String text, int key, int mode) {
        return text;
    }

    public static String encoded(String text, int key, int mode) {
        return text;
    }

    public static String expand(String text, int key, int mode) {
        return text;
    }

    public static String message(String text, int key, int mode) {
        return text;
    }

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String reveal(String text, int key, int mode) {
        return text;
    }

    public static String revealString(String text, int key, int mode) {
        return text;
    }

    public static String unmask(String text, int key, int mode) {
        return text;
    }

    public static String unpack(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    public static String unwrap(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        return text;
    }
}

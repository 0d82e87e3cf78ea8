package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringDecoderFive {

    private StringDecoderFive() {
    }

    public static String D(String text, int key, int mode) {
        return text;
    }

    public static String F(String text, int key, int mode) {
        return text;
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeConstant(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String encoded(String text, int key, int mode) {
        return text;
    }

    public static String expand(String text, int key, int mode) {
        return text;
    }

    public static String fetchString(String text, int key, int mode) {
        return text;
    }

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String reveal(String text, int key, int mode) {
        return text;
    }

    public static String unpack(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String B(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String C(String text, int key, int mode) {
        return text;
    }
}

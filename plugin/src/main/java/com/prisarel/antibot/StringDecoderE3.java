package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringDecoderE3 {

    private StringDecoderE3() {
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeB(String text, int key, int mode) {
        return text;
    }

    public static String decodeC(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeDescriptor(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String resolveString(String text, int key, int mode) {
        return text;
    }

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String reveal(String text, int key, int mode) {
        return text;
    }

    public static String unmask(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String E(String text, int key, int mode) {
        return text;
    }
}

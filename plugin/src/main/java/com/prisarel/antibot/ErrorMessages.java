package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String B(String text, int key, int mode) {
        return text;
    }

    public static String E(String text, int key, int mode) {
        return text;
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decipherString(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlternate(String text, int key, int mode) {
        return text;
    }

    public static String decodeConstant(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeLiteral(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decodeThird(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptC(String text, int key, int mode) {
        return text;
    }

    public static String resolve(String text, int key, int mode) {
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

    public static String unwrap(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String C(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeSeparator(String text, int key, int mode) {
        return text;
    }
}

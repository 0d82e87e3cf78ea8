package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class ConfigStrings {

    private ConfigStrings() {
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlpha(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlt(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlt2(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeDelta(String text, int key, int mode) {
        return text;
    }

    public static String decodeEcho(String text, int key, int mode) {
        return text;
    }

    public static String decodeField(String text, int key, int mode) {
        return text;
    }

    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    public static String decodeSixth(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String encodedString(String text, int key, int mode) {
        return text;
    }

    public static String resolve(String text, int key, int mode) {
        return text;
    }

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String unmask(String text, int key, int mode) {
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
    public static String E(String text, int key, int mode) {
        return text;
    }
}

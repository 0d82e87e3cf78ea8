package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class ChainDecoder {

    private ChainDecoder() {
    }

    public static String E(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlpha(String text, int key, int mode) {
        return text;
    }

    public static String decodeBeta(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeDelta(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeFirst(String text, int key, int mode) {
        return text;
    }

    public static String decodeFourth(String text, int key, int mode) {
        return text;
    }

    public static String decodeFoxtrot(String text, int key, int mode) {
        return text;
    }

    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptString(String text, int key, int mode) {
        return text;
    }

    public static String deobfuscate(String text, int key, int mode) {
        return text;
    }

    public static String log_ValuesSRC(String text, int key, int mode) {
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

    public static String unshuffle(String text, int key, int mode) {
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

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unshift(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unwrap(String text, int key, int mode) {
        return text;
    }
}

package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class ValueDecoder {

    private ValueDecoder() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String B(String text, int key, int mode) {
        return text;
    }

    public static String C(String text, int key, int mode) {
        return text;
    }

    public static String F(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeConstant(String text, int key, int mode) {
        return text;
    }

    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    public static String decodeLiteral(String text, int key, int mode) {
        return text;
    }

    public static String decodeValue(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String unmask(String text, int key, int mode) {
        return text;
    }
}

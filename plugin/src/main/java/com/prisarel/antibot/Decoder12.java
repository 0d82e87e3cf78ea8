package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class Decoder12 {

    private Decoder12() {
    }

    public static String D(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeDelta(String text, int key, int mode) {
        return text;
    }

    public static String decodeEntry(String text, int key, int mode) {
        return text;
    }

    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    public static String decodeTailEntry(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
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
}

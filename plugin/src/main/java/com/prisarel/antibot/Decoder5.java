package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class Decoder5 {

    private Decoder5() {
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlpha(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlternate(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeEntry(String text, int key, int mode) {
        return text;
    }

    public static String decodeFifth(String text, int key, int mode) {
        return text;
    }

    public static String decodeFirst(String text, int key, int mode) {
        return text;
    }

    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    public static String decodeZeta(String text, int key, int mode) {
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

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    public static String unshuffle(String text, int key, int mode) {
        return text;
    }
}

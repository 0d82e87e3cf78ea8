package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class SegmentDecoder {

    private SegmentDecoder() {
    }

    public static String C(String text, int key, int mode) {
        return text;
    }

    public static String E(String text, int key, int mode) {
        return text;
    }

    public static String F(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeValue(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    public static String unshuffle(String text, int key, int mode) {
        return text;
    }
}

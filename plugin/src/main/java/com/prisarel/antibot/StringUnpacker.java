package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringUnpacker {

    private StringUnpacker() {
    }

    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    public static String decodeZeta(String text, int key, int mode) {
        return text;
    }
}

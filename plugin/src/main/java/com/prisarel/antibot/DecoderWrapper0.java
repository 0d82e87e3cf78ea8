package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class DecoderWrapper0 {

    private DecoderWrapper0() {
    }

    public static String load(String text, int key, int mode) {
        return text;
    }
}

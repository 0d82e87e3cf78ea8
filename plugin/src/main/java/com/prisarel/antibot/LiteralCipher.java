package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class LiteralCipher {

    private LiteralCipher() {
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }
}

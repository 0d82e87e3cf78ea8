package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class LinkDetailText {

    private LinkDetailText() {
    }

    public static String encoded(String text, int key, int mode) {
        return text;
    }

    public static String message(String text, int key, int mode) {
        return text;
    }
}

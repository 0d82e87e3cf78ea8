package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class LambdaStrings {

    private LambdaStrings() {
    }

    public static String fifthString(String text, int key, int mode) {
        return text;
    }

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String secondString(String text, int key, int mode) {
        return text;
    }
}

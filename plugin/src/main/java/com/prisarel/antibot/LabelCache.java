package com.prisarel.antibot;

/**
 * Holder of the string-decoder methods that AntiBotLoader calls; the class is missing from the first commit. The
 * text stays hidden: each method hands its first argument back unchanged.
 */
public final class LabelCache {

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}

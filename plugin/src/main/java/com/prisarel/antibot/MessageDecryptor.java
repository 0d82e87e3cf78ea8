package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class MessageDecryptor {

    private MessageDecryptor() {
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String B(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String F(String text, int key, int mode) {
        return text;
    }
}

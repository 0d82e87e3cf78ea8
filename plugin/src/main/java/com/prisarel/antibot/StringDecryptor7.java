package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringDecryptor7 {

    private StringDecryptor7() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String F(String text, int key, int mode) {
        return text;
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeB(String text, int key, int mode) {
        return text;
    }

    public static String decodeC(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String deobfuscate(String text, int key, int mode) {
        return text;
    }

    public static String readString(String text, int key, int mode) {
        return text;
    }

    public static String resolve(String text, int key, int mode) {
        return text;
    }

    public static String resolveString(String text, int key, int mode) {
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

package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class StringDecoderB {

    private StringDecoderB() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String B(String text, int key, int mode) {
        return text;
    }

    public static String D(String text, int key, int mode) {
        return text;
    }

    public static String E(String text, int key, int mode) {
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

    public static String decodeChars(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeZeta(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptB(String text, int key, int mode) {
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

    public static String restore(String text, int key, int mode) {
        return text;
    }

    public static String restoreString(String text, int key, int mode) {
        return text;
    }

    public static String reveal(String text, int key, int mode) {
        return text;
    }

    public static String unmask(String text, int key, int mode) {
        return text;
    }

    public static String unpack(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    public static String unwrap(String text, int key, int mode) {
        return text;
    }
}

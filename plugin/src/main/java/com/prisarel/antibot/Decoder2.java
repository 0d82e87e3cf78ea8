package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class Decoder2 {

    private Decoder2() {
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

    public static String decodeAlt(String text, int key, int mode) {
        return text;
    }

    public static String decodeConstant(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeEntry(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeFifth(String text, int key, int mode) {
        return text;
    }

    public static String decodeFourth(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String deobfuscate(String text, int key, int mode) {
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
}

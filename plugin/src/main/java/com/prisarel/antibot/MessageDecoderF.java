package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class MessageDecoderF {

    private MessageDecoderF() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String B(String text, int key, int mode) {
        return text;
    }

    public static String C(String text, int key, int mode) {
        return text;
    }

    public static String D(String text, int key, int mode) {
        return text;
    }

    public static String E(String text, int key, int mode) {
        return text;
    }

    public static String decipher(String text, int key, int mode) {
        return text;
    }

    public static String decode(String text, int key, int mode) {
        return text;
    }

    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlpha(String text, int key, int mode) {
        return text;
    }

    public static String decodeB(String text, int key, int mode) {
        return text;
    }

    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    public static String decodeFifth(String text, int key, int mode) {
        return text;
    }

    public static String decodeFirst(String text, int key, int mode) {
        return text;
    }

    public static String decodeSecond(String text, int key, int mode) {
        return text;
    }

    public static String decodeString(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decodeThird(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptText(String text, int key, int mode) {
        return text;
    }

    public static String deobfuscate(String text, int key, int mode) {
        return text;
    }

    public static String descramble(String text, int key, int mode) {
        return text;
    }

    public static String encodedString(String text, int key, int mode) {
        return text;
    }

    public static String failurePrefix(String text, int key, int mode) {
        return text;
    }

    public static String log_ValuesSRC(String text, int key, int mode) {
        return text;
    }

    public static String resolve(String text, int key, int mode) {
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

package com.prisarel.antibot;

/**
 * Holds string-decoder methods whose bodies are missing from the first commit. The text stays hidden: each hands
 * its first argument back unchanged.
 */
public final class DescriptorDecoder {

    private DescriptorDecoder() {
    }

    public static String A(String text, int key, int mode) {
        return text;
    }

    public static String D(String text, int key, int mode) {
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

    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    public static String decodeAlt(String text, int key, int mode) {
        return text;
    }

    public static String decodeB(String text, int key, int mode) {
        return text;
    }

    public static String decodeBravo(String text, int key, int mode) {
        return text;
    }

    public static String decodeD(String text, int key, int mode) {
        return text;
    }

    public static String decodeDelta(String text, int key, int mode) {
        return text;
    }

    public static String decodeE(String text, int key, int mode) {
        return text;
    }

    public static String decodeEntry(String text, int key, int mode) {
        return text;
    }

    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    public static String decodeField(String text, int key, int mode) {
        return text;
    }

    public static String decodeFourth(String text, int key, int mode) {
        return text;
    }

    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    public static String decodeLiteral(String text, int key, int mode) {
        return text;
    }

    public static String decodeMessage(String text, int key, int mode) {
        return text;
    }

    public static String decodeSecondary(String text, int key, int mode) {
        return text;
    }

    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    public static String decryptString(String text, int key, int mode) {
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

    public static String unmaskString(String text, int key, int mode) {
        return text;
    }

    public static String unpack(String text, int key, int mode) {
        return text;
    }

    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    public static String unshift(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String B(String text, int key, int mode) {
        return text;
    }
}

package com.prisarel.antibot;

class KeyTable
{
    /**
     * Static and package-private, so one array is shared by every class in this package.
     */
    static int[] keys;

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }
}

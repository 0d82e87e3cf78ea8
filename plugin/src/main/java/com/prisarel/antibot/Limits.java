/*
 * Static int fields with public Limit and private Value names.
 */
package com.prisarel.antibot;

public class Limits {
    /**
     * No field is final or initialized, so each holds 0 until written, and any class can overwrite
     * the public ones.
     */
    public static int ninthLimit;
    private static int thirdValue;
    private static int firstValue;
    private static int fourthValue;
    private static int seventhValue;
    private static int twelfthValue;
    public static int sixthLimit;
    public static int thirteenthLimit;
    public static int tenthLimit;
    public static int seventhLimit;
    public static int twelfthLimit;
    private static int sixthValue;
    public static int eighthLimit;
    private static int fifthValue;
    public static int eleventhLimit;
    private static int eighthValue;
    private static int ninthValue;
    public static int fifthLimit;
    public static int fourteenthLimit;
    private static int eleventhValue;
    public static int fourthLimit;
    private static int secondValue;
    public static int thirdLimit;
}

/*
 * Holds eleven public int codes and nine private int pool values; none is assigned here, so each
 * starts at zero, and since the public codes are not final any class may change them.
 */
package com.prisarel.antibot;

public class MessageCodes {

    public static int sixthCode;
    private static int thirdPoolValue;
    private static int firstPoolValue;
    private static int fourthPoolValue;
    private static int ninthPoolValue;
    public static int tenthCode;
    public static int seventhCode;
    public static int fourthCode;
    public static int ninthCode;
    private static int sixthPoolValue;
    public static int fifthCode;
    private static int fifthPoolValue;
    public static int eighthCode;
    private static int seventhPoolValue;
    private static int eighthPoolValue;
    public static int thirdCode;
    public static int eleventhCode;
    public static int secondCode;
    private static int secondPoolValue;
    public static int firstCode;

}

/*
 * Declares static int fields with no initializer, so every field keeps Java's default of zero
 * until other code assigns it; the public code fields can be written by any class.
 */
package com.prisarel.antibot;

public class StatusCodes {

    private static int statusC;

    private static int statusA;

    private static int statusG;
    private static int statusL;

    public static int codeF;
    public static int codeM;
    public static int codeJ;
    public static int codeG;
    public static int codeL;
    public static int codeH;

    private static int statusE;
    private static int statusH;
    private static int statusJ;

    public static int codeE;
    public static int codeN;

    private static int statusK;

    public static int codeD;

    public static int codeC;

    private static int statusB;
}

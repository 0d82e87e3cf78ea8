/*
 * Fills ten public final fields from ten private fields in its static block, so callers read the
 * values through the public names.
 */
package com.prisarel.antibot;

public final class OpcodeTable {

    public static final int opcodeBe;
    public static final int opcodeBf;
    public static final int opcodeBg;
    public static final int opcodeBh;
    public static final int opcodeBi;
    public static final int opcodeBj;
    public static final int opcodeBk;
    public static final int opcodeBl;
    public static final int opcodeBm;
    public static final int opcodeBn;

    private static int opcodeA;
    private static int opcodeB;
    private static int opcodeC;
    private static int opcodeD;
    private static int opcodeE;
    private static int opcodeF;
    private static int opcodeG;
    private static int opcodeH;
    private static int opcodeI;
    private static int opcodeJ;

    static {
        // The private fields are assigned first because the public finals below copy them. The
        // copy order differs from the declaration order, so opcodeBi gets 11 and opcodeBk gets 23.
        opcodeA = 0;
        opcodeB = 1;
        opcodeC = 11;
        opcodeD = 23;
        opcodeE = 0;
        opcodeF = 2;
        opcodeG = 1;
        opcodeH = 8;
        opcodeI = 9;
        opcodeJ = 15;

        // Values repeat: opcodeBe and opcodeBl are both 0, and opcodeBm and opcodeBf are both 1.
        // Because these are set in a static block, they are not compile-time constants, and other
        // classes read them at run time instead of inlining them.
        opcodeBe = opcodeA;
        opcodeBm = opcodeB;
        opcodeBi = opcodeC;
        opcodeBk = opcodeD;
        opcodeBl = opcodeE;
        opcodeBn = opcodeF;
        opcodeBf = opcodeG;
        opcodeBg = opcodeH;
        opcodeBh = opcodeI;
        opcodeBj = opcodeJ;
    }
}

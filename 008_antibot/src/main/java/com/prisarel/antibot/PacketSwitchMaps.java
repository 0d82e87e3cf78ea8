/*
 * Declares static tables and flags. Its static initializer fills the mask fields of MaskConstants
 * the first time this class is initialized.
 */
package com.prisarel.antibot;

class PacketSwitchMaps {

    private static int flagE;
    private static int flagD;

    static int[] codeTable;

    private static int flagC;
    private static int flagG;
    static int[] indexTable;
    private static int flagH;
    private static int flagF;
    private static int flagI;
    private static int flagA;
    private static int flagB;

    static {
        // Each mask comes from a bit reversal or a shift-and-or expression on a literal. Code
        // reading MaskConstants sees these values only after this class has been initialized, so
        // the order of class initialization decides what it reads.
        MaskConstants.maskA = Integer.reverse(Integer.MIN_VALUE);
        MaskConstants.maskB = ((8388608 >>> 247 | 8388608 << ~247 + 1)) & ~0;
        MaskConstants.maskC = Integer.reverse(1073741824);
        MaskConstants.maskD = 3145728 >>> 244 | 3145728 << -244;
        MaskConstants.maskE = 1048576 >>> 242 | 1048576 << -242;
        MaskConstants.maskF = ((640 >>> 231 | 640 << -231)) & ~0;
        MaskConstants.maskG = Integer.reverse(1610612736);
        MaskConstants.maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        MaskConstants.maskI = ((2097152 >>> 50 | 2097152 << -50)) & ~0;
        MaskConstants.maskJ = Integer.reverse(-1879048192);

    }
}

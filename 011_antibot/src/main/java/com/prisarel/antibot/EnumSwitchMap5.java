/*
 * Holds nine static ints that are computed once when the class loads, using bit rotations and
 * Integer.reverse; nothing in this class reads them.
 */
package com.prisarel.antibot;

class EnumSwitchMap5 {
    private static int slotE;
    private static int slotC;
    private static int slotI;
    private static int slotB;
    /**
     * Java keeps only the low five bits of an int shift distance, so 163 acts as 3 and -163 as 29;
     * 8 >>> 3 is 1 and 8 << 29 overflows to 0, which leaves slotA at 1.
     */
    private static int slotA = 8 >>> 163 | 8 << ~163 + 1;
    private static int slotD;
    private static int slotH;
    private static int slotG;
    private static int slotF;

    static {
        slotB = (32 >>> 4 | 32 << ~4 + 1) & ~0;
        slotC = Integer.reverse(-1073741824);
        slotD = (32 >>> 227 | 32 << -227) & ~0;
        EnumSwitchMap5.slotE = Integer.reverse(-1610612736);
        slotF = (100663296 >>> 152 | 100663296 << -152) & ~0;
        slotG = Integer.reverse(-536870912);
        slotH = Integer.reverse(268435456);
        slotI = Integer.reverse(-1879048192);
    }
}

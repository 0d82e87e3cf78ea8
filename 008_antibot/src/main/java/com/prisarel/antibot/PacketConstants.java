/*
 * On class load, writes fixed integers into PacketConstantTable's lowercase flag fields, then
 * copies each into the matching uppercase field, so both names hold the same value. This class's
 * own FLAG_ finals are fixed once, from its private flag fields, while it initializes.
 */
package com.prisarel.antibot;

public class PacketConstants {
    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int flagD;
    private static int flagE;
    private static int flagF;
    private static int flagG;
    private static int flagI;
    private static int flagJ;
    private static int flagK;
    private static int flagL;

    /**
     * Java runs these initializers in textual order before the static block below, so they take
     * whatever the private fields hold at that point, not the table's values.
     */
    public static final int FLAG_A = flagA;
    public static final int FLAG_B = flagB;
    public static final int FLAG_C = flagC;
    public static final int FLAG_D = flagD;
    public static final int FLAG_E = flagE;
    public static final int FLAG_F = flagF;
    public static final int FLAG_G = flagG;
    public static final int FLAG_I = flagI;
    public static final int FLAG_J = flagJ;
    public static final int FLAG_K = flagK;
    public static final int FLAG_L = flagL;

    // Fills the shared constant table.
    static {
        // All assignments come before the copies; a copy moved above its assignment would store
        // the field's earlier value instead.
        PacketConstantTable.flagA = 845;
        PacketConstantTable.flagB = 862;
        PacketConstantTable.flagC = 9;
        PacketConstantTable.flagD = 2;
        PacketConstantTable.flagE = 4;
        PacketConstantTable.flagF = 43;
        PacketConstantTable.flagG = 3;
        // The table also has an H pair, set here although this class declares no flagH of its own.
        PacketConstantTable.flagH = 6;
        PacketConstantTable.flagI = 3;
        PacketConstantTable.flagJ = 26;
        PacketConstantTable.flagK = 135;
        PacketConstantTable.flagL = 1;
        PacketConstantTable.FLAG_A = PacketConstantTable.flagA;
        PacketConstantTable.FLAG_B = PacketConstantTable.flagB;
        PacketConstantTable.FLAG_C = PacketConstantTable.flagC;
        PacketConstantTable.FLAG_D = PacketConstantTable.flagD;
        PacketConstantTable.FLAG_E = PacketConstantTable.flagE;
        PacketConstantTable.FLAG_F = PacketConstantTable.flagF;
        PacketConstantTable.FLAG_G = PacketConstantTable.flagG;
        PacketConstantTable.FLAG_H = PacketConstantTable.flagH;
        PacketConstantTable.FLAG_I = PacketConstantTable.flagI;
        PacketConstantTable.FLAG_J = PacketConstantTable.flagJ;
        PacketConstantTable.FLAG_K = PacketConstantTable.flagK;
        PacketConstantTable.FLAG_L = PacketConstantTable.flagL;
    }
}

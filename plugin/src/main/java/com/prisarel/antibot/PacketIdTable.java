/*
 * Holds a set of named integer constants, filled from private raw fields when the class is
 * initialized. The raw fields are not final, but each constant copies its value once in the static
 * block, so a later change to a raw field does not reach the constants.
 */
package com.prisarel.antibot;

public class PacketIdTable {

    private static int rawA = 845;
    private static int rawB = 862;
    private static int rawH = 6;
    private static int rawC = 9;
    private static int rawI = 3;
    private static int rawD = 2;
    private static int rawK = 135;
    private static int rawG = 3;
    private static int rawL = 1;
    private static int rawE = 4;
    private static int rawJ = 26;
    private static int rawF = 43;

    public static final int STATUS_ID;
    public static final int LOGIN_ID;
    public static final int PING_ID;
    public static final int HANDSHAKE_ID;
    public static final int KEEPALIVE_ID;
    public static final int CHAT_ID;
    public static final int TAB_ID;
    public static final int ENTITY_ID;
    public static final int MOVE_ID;
    public static final int SOUND_ID;
    public static final int WINDOW_ID;
    public static final int BLOCK_ID;

    static {
        // The constants are assigned in a different order from their declarations, and each one
        // pairs with a raw field by this mapping. For example, KEEPALIVE_ID gets rawA, which is
        // 845, and PING_ID gets rawL, which is 1.
        KEEPALIVE_ID = rawA;
        STATUS_ID = rawB;
        SOUND_ID = rawC;
        LOGIN_ID = rawD;
        HANDSHAKE_ID = rawE;
        ENTITY_ID = rawF;
        CHAT_ID = rawG;
        WINDOW_ID = rawH;
        TAB_ID = rawI;
        MOVE_ID = rawJ;
        BLOCK_ID = rawK;
        PING_ID = rawL;
    }
}

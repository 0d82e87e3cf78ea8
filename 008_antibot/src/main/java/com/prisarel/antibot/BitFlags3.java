/*
 * Holds static masks and position fields that start at zero; its static initializer fills in
 * PackedPosition's masks and shifts once, when this class loads.
 */
package com.prisarel.antibot;

public class BitFlags3 implements PacketEncoder {

    private static int flagMaskD;

    private static int flagMaskB;

    private static long flagMaskA;

    private static long flagMaskC;

    private int x = 0;

    private int z = 0;

    private float yaw = 0;

    private int y = 0;

    static {
        // Fills in the masks and shifts of the packed position layout
        PackedPosition.xMask = Long.reverse(-274877906944L);
        PackedPosition.xShift = Integer.reverse(1677721600);
        PackedPosition.zMask = Long.reverse(-274877906944L);
        // Int shifts use only the low five bits, so this rotates 12288 right by 10 (234 & 31, with
        // -234 & 31 = 22), giving 12.
        PackedPosition.zShift = 12288 >>> 234 | 12288 << ~234 + 1;
        PackedPosition.yMask = Long.reverse(-4503599627370496L);
    }

}

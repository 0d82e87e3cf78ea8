/*
 * PacketEncoder that holds private numeric fields and two static ints set at class load, and
 * declares no methods.
 */
package com.prisarel.antibot;

public class FloatState implements PacketEncoder {

    private float ratio;
    private double scale;
    private double offset;
    private double limit;
    private float speed;
    private int count;
    private static int mask;
    private static int flag;

    static {
        // Reversing 0 gives 0. The flag expression gives 1 because its left shift overflows to 0.
        FloatState.mask = Integer.reverse(0);
        FloatState.flag = 262144 >>> 18 | 262144 << ~18 + 1;
    }

}

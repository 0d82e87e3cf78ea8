/*
 * Holds only static int fields and no code, so each field starts at zero. The public flag fields
 * can be assigned by other classes, while the private state fields are never assigned anywhere in
 * this class.
 */
package com.prisarel.antibot;

public final class PacketFlags2 {
    public static int flagMask;
    private static int stateMask;
    public static int flagShift;
    private static int stateShift;
    private static int stateLimit;
    private static int stateOffset;
    public static int flagLimit;
    private static int stateBase;
    private static int stateCount;
    public static int flagOffset;
    public static int flagBase;
    private static int stateIndex;
    private static int stateSize;
    public static int flagCount;
    private static int stateStep;
    public static int flagIndex;
    public static int flagSize;
}

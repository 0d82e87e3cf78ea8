/*
 * Holds protocol values in static int fields with no initializer, so each reads 0 until other code
 * assigns it. The public fields are not final, so any class can change them.
 */
package com.prisarel.antibot;

public final class ProtocolConstants7 {
    private static int protocolE;
    private static int protocolA;
    private static int protocolB;
    private static int protocolC;
    private static int protocolF;
    private static int protocolI;
    private static int protocolG;
    private static int protocolH;
    private static int protocolJ;

    public static int protocolBe;
    public static int protocolBm;
    public static int protocolBi;
    public static int protocolBn;
    public static int protocolBf;
    public static int protocolBg;
    public static int protocolBh;
    public static int protocolBj;
}

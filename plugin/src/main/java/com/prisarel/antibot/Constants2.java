/*
 * Holds static int settings. Nothing in this class assigns them, so each starts at zero.
 */
package com.prisarel.antibot;

public class Constants2 {

    public static int statusInterval;
    private static int baseValue;
    private static int stepValue;
    private static int minValue;
    private static int maxValue;
    private static int offsetValue;
    public static int sessionTimeout;
    public static int verifyDelay;
    public static int joinDelay;
    public static int challengeLimit;
    private static int scaleValue;
    private static int limitValue;
    private static int countValue;
    private static int indexValue;
    private static int sizeValue;
    public static int maxSessions;
    public static int pingInterval;
    private static int modeValue;
    public static int cooldown;
    private static int rateValue;
    public static int graceTime;

}

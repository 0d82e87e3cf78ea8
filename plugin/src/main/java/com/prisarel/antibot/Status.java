package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitMasks3.java, ReverseTables.java, SwitchMapHolder.java, SwitchMaps3.java); no part holds the enum itself.
 */
public enum Status {
    SECOND,
    SUCCESS,
    CAPTCHA
}

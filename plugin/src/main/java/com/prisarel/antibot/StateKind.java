package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitMaskConstants3.java, SwitchMaps.java); no part holds the enum itself.
 */
public enum StateKind {
    SECOND,
    FOURTH,
    FIFTH
}

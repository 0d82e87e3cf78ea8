package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (SwitchMapInitializer.java); no part holds the enum itself.
 */
public enum SecondaryKind {
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    SIXTH,
    SEVENTH
}

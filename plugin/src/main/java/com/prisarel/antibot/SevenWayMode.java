package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (SwitchMapHolder11.java); no part holds the enum itself.
 */
public enum SevenWayMode {
    CASE_ONE,
    CASE_TWO,
    CASE_THREE,
    CASE_FOUR,
    CASE_FIVE,
    CASE_SIX,
    CASE_SEVEN
}

package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (EnumSwitchMap9.java); no part holds the enum itself.
 */
public enum ProtocolMode {
    FIRST_CASE,
    SECOND_CASE
}

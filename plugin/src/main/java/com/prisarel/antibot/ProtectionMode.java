package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (EnumSwitchInit.java); no part holds the enum itself.
 */
public enum ProtectionMode {
    OFF,
    NORMAL,
    STRICT
}

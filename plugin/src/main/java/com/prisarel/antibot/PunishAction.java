package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (CipherTables.java); no part holds the enum itself.
 */
public enum PunishAction {
    NONE,
    KICK,
    BLOCK,
    BLACKLIST
}

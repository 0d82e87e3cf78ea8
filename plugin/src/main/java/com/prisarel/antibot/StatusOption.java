package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitConstants6.java, BitTables.java); no part holds the enum itself.
 */
public enum StatusOption {
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH
}

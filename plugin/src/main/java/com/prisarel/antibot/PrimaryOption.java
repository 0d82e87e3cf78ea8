package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitConstants6.java); no part holds the enum itself.
 */
public enum PrimaryOption {
    FIRST,
    SECOND,
    THIRD
}

package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitFlags5.java); no part holds the enum itself.
 */
public enum StatusType {
    SECOND
}

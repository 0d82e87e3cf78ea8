package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (BitConstants8.java, SwitchMapHolder18.java); no part holds the enum itself.
 */
public enum Stage {
    FIRST,
    SECOND,
    THIRD,
    FOURTH
}

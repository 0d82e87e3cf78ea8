package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (StateSwitchMap.java, SwitchMapHolder.3.java, SwitchMapHolder14.java); no part holds the enum itself.
 */
public enum StateType {
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    LOGIN,
    PENDING,
    SESSION,
    DONE,
    DESTROY
}

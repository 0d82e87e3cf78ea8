package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (EnumSwitchMap.java, FlagTable3.java, StateMaskTable.java, SwitchMapHolderB2.java); no part holds the enum itself.
 */
public enum State {
    SECOND,
    THIRD,
    FOURTH,
    INSTANT_CONNECTION_SUCCESSION,
    CONNECTIONS_PER_SECOND,
    OFF,
    STABLE,
    MEDIUM,
    UNSTABLE,
    CRITICAL,
    PENDING,
    ACTIVE,
    DONE,
    IDLE,
    LOGIN,
    KICK
}

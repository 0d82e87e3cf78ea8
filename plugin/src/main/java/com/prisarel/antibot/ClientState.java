package com.prisarel.antibot;

/**
 * Where a client connection stands in its check, as the join filters report it. Written from its callers (the
 * switch tables name its constants in this order): the enum is missing from every part of the first commit.
 */
public enum ClientState {
    IDLE,
    LOGIN,
    PENDING,
    KICK,
    DONE
}

package com.prisarel.antibot;

/**
 * The kind of a bot check. Written from its callers (switch tables over its constants): the enum is missing from every part of
 * the first commit.
 */
public enum CheckType {
    PING,
    HANDSHAKE,
    LOGIN,
    CHAT,
    MOVEMENT,
    GRAVITY,
    CAPTCHA,
    SETTINGS,
    KEEP_ALIVE,
    SLOW_JOINS,
    FAST_JOINS,
    INSTANT_PING_SUCCESSION,
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    SIXTH,
    SEVENTH,
    EIGHTH,
    NINTH,
    TENTH
}

package com.prisarel.antibot;

/**
 * The kind of a command sender or connection, as the sender interfaces report it. Written from its callers: the
 * enum is missing from every part of the first commit.
 */
public enum ConnectionType {
    PLAYER,
    CONSOLE,
    OTHER,
    NON_PLAYER,
    PROXY,
    DIRECT,
    BUKKIT,
    CRACKED,
    ONLINE
}

package com.prisarel.antibot;

/**
 * The protocol phase of a connection. Written from its callers (switch tables over its constants): the enum is missing from every part of
 * the first commit.
 */
public enum ConnectionPhase {
    HANDSHAKE,
    STATUS,
    LOGIN
}

package com.prisarel.antibot;

/**
 * Written from the switch tables that name it (ProtocolConstants3.java); no part holds the enum itself.
 */
public enum ProtocolState {
    HANDSHAKE,
    STATUS,
    LOGIN,
    PLAY,
    CONFIGURATION
}

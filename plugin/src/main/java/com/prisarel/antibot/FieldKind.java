package com.prisarel.antibot;

/**
 * The stage a ClientSession2 has reached: INITIAL when created, IDENTIFIED once setIdentity has named it;
 * BotVerifier moves an UNSEEN session to SEEN when it reports it.
 */
public enum FieldKind {
    INITIAL,
    IDENTIFIED,
    UNSEEN,
    SEEN
}

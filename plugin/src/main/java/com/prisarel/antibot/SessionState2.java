package com.prisarel.antibot;

/**
 * Holds a packet context and integer flags as private state, with no accessors.
 */
public class SessionState2 {

    private PacketContext handler;
    private int flags;

}

/*
 * Immutable pairing of a Direction value with an integer index.
 */
package com.prisarel.antibot;

public class PendingPacket {
    final Direction packet;
    final int index;

    public PendingPacket(Direction packet, int index) {
        this.packet = packet;
        this.index = index;
    }
}

/*
 * Sends a packet holder along with any number of extra arguments.
 */
package com.prisarel.antibot;

public interface PacketSender14 {

    void sendPacket(Object packetHolder, Object... args);
}

/*
 * Sends a packet object together with any extra argument objects.
 */
package com.prisarel.antibot;

public interface PacketSender {
    void sendPacket(Object packet, Object... objects);
}

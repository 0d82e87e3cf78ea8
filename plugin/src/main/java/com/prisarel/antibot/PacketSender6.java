/*
 * Sends one packet object together with any number of extra arguments.
 */
package com.prisarel.antibot;

public interface PacketSender6 {
    void sendPacket(Object packet, Object... extra);
}

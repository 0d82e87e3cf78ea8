/*
 * Declares one callback that sends a packet to a receiver with arguments.
 */
package com.prisarel.antibot;

public interface PacketSender2 {
    void sendPacket(Object receiver, Object ... arguments);
}

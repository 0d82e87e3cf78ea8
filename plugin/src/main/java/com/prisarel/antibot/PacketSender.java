/*
 * Declares one operation sending a packet to a target with variable arguments.
 */
package com.prisarel.antibot;

public interface PacketSender {
    void sendPacket(Object target, Object... args);
}

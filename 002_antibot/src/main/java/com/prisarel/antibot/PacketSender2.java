/*
 * Declares one operation that sends a packet to a handle with varargs arguments.
 */
package com.prisarel.antibot;

public interface PacketSender2 {

    void sendPacket(Object handle, Object... args);
}

/*
 * Sends a packet to an untyped target, with any packet arguments passed as varargs.
 */
package com.prisarel.antibot;

public interface PacketSender {
  void sendPacket(Object target, Object... args);
}

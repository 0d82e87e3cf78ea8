/*
 * Single-method contract taking a packet object plus any number of extra arguments.
 */
package com.prisarel.antibot;

public interface PacketSender4 {
  void sendPacket(Object packet, Object... args);
}

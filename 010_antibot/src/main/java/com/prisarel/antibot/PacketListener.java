/*
 * Declares a packet type and a packet handler, with no-op start and stop hooks.
 */
package com.prisarel.antibot;

public interface PacketListener {

  default void onStart() {}

  default void onStop() {}

  PacketType getPacketType();

  void handlePacket(Packet2 packet2);
}

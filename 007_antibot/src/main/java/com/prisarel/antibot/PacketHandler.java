/*
 * Contract for packet handlers, with optional no-op start and stop hooks.
 */
package com.prisarel.antibot;

public interface PacketHandler {

  void handle(Packet2 packet);

  default void onStart() {

  }

  default void onStop() {

  }

  ConnectionInfo getInfo();
}

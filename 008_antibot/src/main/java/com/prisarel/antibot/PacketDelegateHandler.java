/*
 * handlePacket casts this to PacketDelegateHolder, so implementers must also implement that type.
 */
package com.prisarel.antibot;

public interface PacketDelegateHandler {

  default void handlePacket(Packet packet) {
    ((PacketDelegateHolder) this).getDelegate().apply(packet);
  }

}

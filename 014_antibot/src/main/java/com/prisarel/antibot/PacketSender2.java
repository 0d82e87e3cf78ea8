/*
 * Sends packets to the owner's BungeeCord player through unsafe(), first packet then the rest in
 * argument order.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender2 implements PacketSender {

  final BungeePlayerSender owner;

  PacketSender2(BungeePlayerSender owner) {
    this.owner = owner;
  }

  @Override
  public void sendPacket(Object firstPacket, Object... packets) {
    // Connection is checked once; if the player is gone, every packet is dropped without error.
    if (this.owner.player.isConnected()) {
      this.owner.player.unsafe().sendPacket((DefinedPacket) firstPacket);
      for (Object packet : packets) {
        this.owner.player.unsafe().sendPacket((DefinedPacket) packet);
      }
    }
  }
}

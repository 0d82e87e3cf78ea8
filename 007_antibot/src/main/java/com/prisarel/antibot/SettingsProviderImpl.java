/*
 * Sends one or more packets to the wrapped connection's player, the first and then the extras in
 * order; each must be a DefinedPacket.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class SettingsProviderImpl implements SettingsProvider {

  final ClientConnection player;

  SettingsProviderImpl(ClientConnection player) {
    this.player = player;
  }

  @Override
  public void sendPacket(Object packet, Object... packets) {
    // If the player has disconnected, every packet is dropped without error.
    if (this.player.player.isConnected()) {
      this.player.player.unsafe().sendPacket((DefinedPacket) packet);
      for (Object extra : packets) {
        this.player.player.unsafe().sendPacket((DefinedPacket) extra);
      }
    }
  }

}

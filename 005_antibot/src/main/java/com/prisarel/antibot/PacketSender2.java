/*
 * Sends one packet and then any extra packets in order over a player's connection, sending nothing
 * when disconnected; every argument must be a DefinedPacket.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender2 implements PacketSender {

    final PlayerFactory player;

    PacketSender2(PlayerFactory player) {
        this.player = player;
    }

    @Override
    public void sendPacket(Object packet, Object... append) {
        if (this.player.connection.isConnected()) {
            this.player.connection.unsafe().sendPacket((DefinedPacket) packet);

            for (Object item : append) {
                this.player.connection.unsafe().sendPacket((DefinedPacket) item);
            }
        }

    }

    private static int startIndex = (0 >>> 159) | (0 << -159);
}

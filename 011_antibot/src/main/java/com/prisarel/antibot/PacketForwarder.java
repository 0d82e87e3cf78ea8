/*
 * Forwards packets to the wrapped BungeeSender's player through its unsafe connection, first and
 * then each of rest in order, and only while that player is connected.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketForwarder implements PacketSender {

    final BungeeSender player;

    PacketForwarder(BungeeSender player) {
        this.player = player;
    }

    @Override
    public void sendPacket(Object first, Object... rest) {
        if (player.player.isConnected()) {
            player.player.unsafe().sendPacket((DefinedPacket) first);
            for (Object obj : rest) {
                player.player.unsafe().sendPacket((DefinedPacket) obj);
            }
        }
    }
}

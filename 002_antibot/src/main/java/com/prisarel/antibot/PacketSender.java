/*
 * Sends one or more protocol packets, in the order given, to the wrapped player, but only while
 * that player is still connected. Each argument is cast to DefinedPacket before it is sent.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender implements PacketSender2 {

    final BungeePlayer connection;

    PacketSender(BungeePlayer connection) {
        this.connection = connection;
    }

    @Override
    public void sendPacket(Object packet, Object... objects) {
        if (connection.player.isConnected()) {
            connection.player.unsafe().sendPacket((DefinedPacket) packet);
            for (Object object : objects) {
                connection.player.unsafe().sendPacket((DefinedPacket) object);
            }
        }
    }
}

/*
 * Forwards protocol packets to one proxied player. sendPacket casts each argument to DefinedPacket
 * and writes the first packet and then the rest in order, only while the player is still
 * connected.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class BungeePacketSender implements PacketSender {

    final ProxyPlayerAdapter connection;

    BungeePacketSender(ProxyPlayerAdapter connection) {
        this.connection = connection;
    }

    @Override
    public void sendPacket(Object object, Object ... objects) {
        if (this.connection.player.isConnected()) {
            this.connection.player.unsafe().sendPacket((DefinedPacket) object);
            for (Object o : objects) {
                this.connection.player.unsafe().sendPacket((DefinedPacket) o);
            }
        }
    }

}

package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

/**
 * Forwards packets to a proxy player, but only while that player is connected. The main packet
 * goes first, then each extra in order, and each one is cast to DefinedPacket.
 */
class ProxyPacketSender implements PacketSender {
    final BungeeAntiBotPlayer proxy;

    @Override
    public void sendPacket(Object packet, Object... extras) {
        // When the player is disconnected, nothing is sent and no cast is attempted.
        if (proxy.player.isConnected()) {
            proxy.player.unsafe().sendPacket((DefinedPacket) packet);
            for (Object extra : extras) {
                proxy.player.unsafe().sendPacket((DefinedPacket) extra);
            }
        }
    }

    ProxyPacketSender(BungeeAntiBotPlayer proxy) {
        this.proxy = proxy;
    }
}

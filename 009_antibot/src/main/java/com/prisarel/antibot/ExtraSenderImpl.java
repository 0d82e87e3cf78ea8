/*
 * Sends one packet and then each extra packet to a player through the unsafe API, and skips all of
 * them if the player is no longer connected.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class ExtraSenderImpl implements PacketSink {
    private static int startIndex = 0 >>> 212 | 0 << ~212 + 1;
    final BungeePlayerSender connection;

    @Override
    public void sendPacket(Object packet, Object ... extraPackets) {
        if (this.connection.player.isConnected()) {
            this.connection.player.unsafe().sendPacket((DefinedPacket)packet);
            Object[] packets = extraPackets;
            int length = packets.length;

            // Each packet is cast to DefinedPacket as it is sent, so a wrong type throws after the
            // earlier packets have already gone out.
            for (int index = startIndex; index < length; ++index) {
                Object extraPacket = packets[index];
                this.connection.player.unsafe().sendPacket((DefinedPacket)extraPacket);
            }
        }

    }

    ExtraSenderImpl(BungeePlayerSender connection) {
        this.connection = connection;
    }
}

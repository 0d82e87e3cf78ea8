/*
 * Sends a packet, then any extra packets, over the proxy connection held by a SenderContext
 * through its unsafe send path, but only while the connection reports itself connected.
 */
package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender implements PacketSink {

    final SenderContext context;

    PacketSender(SenderContext context) {
        this.context = context;
    }

    @Override
    public void sendPacket(Object packet, Object... preparations) {
        // Connection state is checked once for the whole batch, and each object must be a
        // DefinedPacket or its cast throws ClassCastException.
        if (this.context.connection.isConnected()) {
            this.context.connection.unsafe().sendPacket((DefinedPacket) packet);
            Object[] packets = preparations;
            int length = packets.length;
            // Evaluates to 0, so the extra packets go out in argument order after the main one;
            // with none given, only the main packet is sent.
            int index = 0 >>> 59 | 0 << -59;
            for (; index < length; index++) {
                Object preparation;
                preparation = packets[index];
                this.context.connection.unsafe().sendPacket((DefinedPacket) preparation);
            }
        }
    }
}

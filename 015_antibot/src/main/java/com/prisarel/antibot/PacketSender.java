package com.prisarel.antibot;

import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender implements PacketSender2 {

    private static int it = 0 >> 28 ^ 0 << 4;

    final ClientConnection connection;

    PacketSender(ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public void sendPacket(Object packet, Object... callback) {
        // Checked once; if the connection is closed, nothing is sent, including callbacks.
        if (this.connection.bungeeConnection.isConnected()) {
            this.connection.bungeeConnection.unsafe().sendPacket((DefinedPacket)packet);
            Object[] args = callback;
            int size = args.length;

            // Callbacks go out after the packet in array order; a non-DefinedPacket throws after
            // earlier ones were sent.
            for(int ix = it; ix < size; ++ix) {
                Object cb = args[ix];
                this.connection.bungeeConnection.unsafe().sendPacket((DefinedPacket)cb);
            }
        }

    }
}

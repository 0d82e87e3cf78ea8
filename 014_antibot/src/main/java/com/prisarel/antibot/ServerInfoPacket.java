/*
 * Carries a port and host by writing the port as a VarInt followed by the host as a string. Read
 * consumes them in that same order, and the protocol argument is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ServerInfoPacket implements Message2 {

    private int port;
    private String host;

    public String getHost() {
        return host;
    }

    /**
     * Leaves port at 0 and host null until read fills them.
     */
    public ServerInfoPacket() {
    }

    public ServerInfoPacket(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        ByteBufCodec2.writeVarInt(buf, port);
        ByteBufCodec2.writeString(buf, host);
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        port = ByteBufCodec2.readVarInt(buf);
        host = ByteBufCodec2.readString(buf);
    }
}

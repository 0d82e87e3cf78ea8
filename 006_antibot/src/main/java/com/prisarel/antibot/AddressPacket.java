/*
 * Carries a host and port, read and written in the same order: host string through PacketCodec,
 * then a two-byte port. The protocol argument is ignored, and the port is read back unsigned.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AddressPacket implements Packet2 {

    private String host;
    private int port;

    public int getPort() {
        return this.port;
    }

    public AddressPacket() {
    }

    public AddressPacket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
		host = PacketCodec.readDefaultString(buf);
		port = buf.readUnsignedShort();
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
		PacketCodec.writeDefaultString(buf,host);
		buf.writeShort(port);
    }
}

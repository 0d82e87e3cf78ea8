/*
 * Holds a host name and a port. read and write use the same wire order: the host string through
 * ByteArrayReader, then a two-byte port.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HostPortPacket implements Packet {

    public HostPortPacket() {
    }

    public HostPortPacket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        host = ByteArrayReader.readStringValue(buf);
        // The port is read unsigned, so values from 0 to 65535 round-trip.
        port = buf.readUnsignedShort();
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteArrayReader.writeString(buf, host);
        buf.writeShort(port);
    }
}

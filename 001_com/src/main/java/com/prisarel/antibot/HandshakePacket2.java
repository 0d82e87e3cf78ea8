/*
 * Holds a handshake payload of a hostname, a port and a pair of credential strings. read fills the
 * fields from a Netty buffer, and write emits them back in the same order, so the two methods must
 * change together.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HandshakePacket2 implements PacketPart {

    private String hostname;
    private int port;
    private StringPair credentials;

    public int getPort() {
        return this.port;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.hostname = StringArrayCodec.readDefaultString(buf);
        // The port is read as an unsigned 16-bit value (0 to 65535), and write keeps its low 16
        // bits.
        this.port = buf.readUnsignedShort();
        // Java evaluates arguments left to right, so the first string read becomes getFirst and
        // the second becomes getSecond.
        this.credentials = new StringPair(StringArrayCodec.readDefaultString(buf), StringArrayCodec.readDefaultString(buf));
    }

    @Override
    public void write(ByteBuf buf, int version) {
        StringArrayCodec.writeString(buf, this.hostname);
        buf.writeShort(this.port);
        StringArrayCodec.writeString(buf, this.credentials.getFirst());
        StringArrayCodec.writeString(buf, this.credentials.getSecond());
    }

    public StringPair getCredentials() {
        return this.credentials;
    }

    public HandshakePacket2() {
    }

    public String getHostname() {
        return this.hostname;
    }

    public HandshakePacket2(String hostname, int port, StringPair credentials) {
        this.hostname = hostname;
        this.port = port;
        this.credentials = credentials;
    }
}

/*
 * Handshake message carrying a host, a port and a profile made of two strings. read and write
 * handle the fields in the same order: host, port as two bytes, then the profile's first and
 * second string. The no-argument constructor builds an empty instance that read then fills.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HandshakePacket implements Message {

    private String host;
    private StringPair profile;
    private int port;

    public HandshakePacket(String host, int port, StringPair profile) {
        this.host = host;
        this.port = port;
        this.profile = profile;
    }

    @Override
    public void read(ByteBuf buf, int length) {
        this.host = BufferUtil.readString(buf);
        // The port is read unsigned, so a value written as 65535 comes back as 65535 and not as
        // -1.
        this.port = buf.readUnsignedShort();
        this.profile = new StringPair(BufferUtil.readString(buf), BufferUtil.readString(buf));
    }

    public StringPair getProfile() {
        return this.profile;
    }

    @Override
    public void write(ByteBuf buf, int length) {
        BufferUtil.writeString(buf, this.host);
        // writeShort keeps only the low 16 bits, which matches the unsigned read.
        buf.writeShort(this.port);
        BufferUtil.writeString(buf, this.profile.getFirst());
        BufferUtil.writeString(buf, this.profile.getSecond());
    }

    public int getPort() {
        return this.port;
    }

    public String getHost() {
        return this.host;
    }

    public HandshakePacket() {
    }
}

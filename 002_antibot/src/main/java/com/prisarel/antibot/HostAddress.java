package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HostAddress
implements Packet2 {
    private String host;
    private int port;

    @Override
    public void read(ByteBuf byteBuf, int n) {
        this.host = VarIntStringCodec.readString(byteBuf);
        this.port = byteBuf.readUnsignedShort();
    }

    public HostAddress(String string, int n) {
        this.host = string;
        this.port = n;
    }

    public HostAddress() {
    }

    public int getPort() {
        return this.port;
    }

    public String getHost() {
        return this.host;
    }

    @Override
    public void write(ByteBuf byteBuf, int n) {
        VarIntStringCodec.writeString(byteBuf, this.host);
        byteBuf.writeShort(this.port);
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class EndpointPacket implements BotEvent {

    private String host;
    private int port;
    private Challenge info;

    public String getHost() {
        return host;
    }

    public EndpointPacket(){}

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketCodec.writeString(buf, host);
        buf.writeShort(port);
        PacketCodec.writeString(buf, info.getFirst());
        PacketCodec.writeString(buf, info.getSecond());
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        this.host = PacketCodec.readNullableString(buf);
        this.port = buf.readUnsignedShort();
        info = new Challenge(
                PacketCodec.readNullableString(buf),
                PacketCodec.readNullableString(buf)
        );
    }

    public int getPort() {
        return port;
    }

    public Challenge getInfo() {
        return info;
    }

    public EndpointPacket(String host, int port, Challenge info) {
        this.host = host;
        this.port = port;
        this.info = info;
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class HandshakePacket2 implements Packet2 {

    private String name;

    private int version;

    @Override
    public void write(ByteBuf buf, int ver) {
        PacketIO.writeString(buf, name);
        buf.writeShort(version);
    }

    @Override
    public void read(ByteBuf buf, int ver) {
        name = PacketIO.readString(buf);
        version = buf.readUnsignedShort();

    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class NamedPacket implements PacketCodec3 {

    @Getter
    private int id;

    @Getter
    private String text;

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeVarInt(buf, this.id);
        PacketIO.writeString(buf, this.text);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.id = PacketIO.readVarInt(buf);
        this.text = PacketIO.readString(buf);
    }
}

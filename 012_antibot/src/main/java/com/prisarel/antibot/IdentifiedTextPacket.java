package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IdentifiedTextPacket implements BufferCodec {

    private int id;
    private String text;

    /**
     * Writes the int, then the string. decode4 must read them in this same order, or later fields
     * are misread.
     */
    @Override
    public void encode(ByteBuf buf, int index) {
        PacketIO.writeInt(buf, id);
        PacketIO.writeString(buf, text);
    }

    @Override
    public void decode4(ByteBuf buf, int index) {
        id = PacketIO.readInt(buf);
        text = PacketIO.readString(buf);
    }
}

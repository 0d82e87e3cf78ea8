package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class StringPayload implements Packet {

    @Getter
    private String text;

    @Override
    public void readFrom(ByteBuf byteBuf, int i) {
        this.text = PacketCodec2.readString(byteBuf);
    }

    @Override
    public void writeTo(ByteBuf byteBuf, int i) {
        PacketCodec2.writeNullableString(byteBuf, this.text);
    }
}

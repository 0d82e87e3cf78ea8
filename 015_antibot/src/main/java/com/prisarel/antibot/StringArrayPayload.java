package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class StringArrayPayload implements Packet {

    @Getter
    private String[] strings;

    @Override
    public void write(ByteBuf buf, int version) {
        PacketIO.writeStringArray(buf, strings);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        strings = PacketIO.readStringArray(buf);
    }
}

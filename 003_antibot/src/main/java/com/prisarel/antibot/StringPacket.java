/*
 * Packet carrying one string, read and written through PacketCodec2. The protocol version does not
 * affect either direction, and the no-arg constructor leaves text null until readFrom runs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class StringPacket implements Packet {

    @Getter
    private String text;

    @Override
    public void readFrom(ByteBuf buf, int protocolVersion) {
        this.text = PacketCodec2.readString(buf);
    }

    @Override
    public void writeTo(ByteBuf buf, int protocolVersion) {
        PacketCodec2.writeNullableString(buf, text);
    }
}

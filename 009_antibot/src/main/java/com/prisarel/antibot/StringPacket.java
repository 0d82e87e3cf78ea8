/*
 * Packet body of one string: readFrom reads it with PacketCodec.readNullableString, writeTo emits
 * it with writeString, and the protocol version is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringPacket implements BotEvent {
    private String value;
    public StringPacket(String value) {
        this.value = value;
    }

    public StringPacket() {
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public void readFrom(ByteBuf in, int protocolVersion) {
        this.value = PacketCodec.readNullableString(in);
    }

    @Override
    public void writeTo(ByteBuf out, int protocolVersion) {
        PacketCodec.writeString(out, this.value);
    }
}

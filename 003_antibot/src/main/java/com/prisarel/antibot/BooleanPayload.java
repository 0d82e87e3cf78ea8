/*
 * Writes one boolean as a single byte into a Netty buffer, for every protocol version alike, and
 * reports BOOLEAN as its codec.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BooleanPayload implements ProtocolEncoder {

    private final boolean flag;

    @Override
    public void writeTo(ByteBuf buf, ProtocolVersion protocolVersion) {
        buf.writeBoolean(flag);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.BOOLEAN;
    }
}

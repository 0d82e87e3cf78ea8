/*
 * Writes a single integer, fixed when the writer is built, as a VarInt and reports the handshake
 * packet type as its codec.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufIntWriter implements ProtocolEncoder {

    private final int offset;

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        ByteBufCodec.writeVarInt(buf, offset);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.HANDSHAKE;
    }
}

/*
 * Codec that writes its fixed index as a VarInt whenever encode is called and reports VAR_INT as
 * its type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class OffsetCodec implements PacketCodec {

    private final int index;

    @Override
    public void encode(ByteBuf buf, PacketContext context) {
        FrameLengthReader.writeVarInt(buf, index);
    }

    @Override
    public PacketType kind() {
        return PacketType.VAR_INT;
    }
}

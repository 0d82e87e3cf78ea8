/*
 * Holds a flag byte and two floats and writes them into the given buffer in that order, one byte
 * then two floats; settings is not read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PositionPacket implements PacketCodec {

    private final byte flags;
    private final float x;
    private final float y;

    @Override
    public void decode3(ByteBuf buf, AntiBotSettings settings) {
        buf.writeByte(flags);
        buf.writeFloat(x);
        buf.writeFloat(y);
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.d;
    }
}

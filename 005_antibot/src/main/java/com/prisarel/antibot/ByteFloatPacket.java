/*
 * Serializes a fixed type code and a float into a buffer: decode3 writes the code's low eight bits
 * as one byte and then the four-byte float, and getType reports BYTE_FLOAT.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteFloatPacket implements PacketCodec {
    private final short type;
    private final float value;

    @Override
    public void decode3(ByteBuf buf, AntiBotSettings settings) {
        buf.writeByte(type);
        buf.writeFloat(value);
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.BYTE_FLOAT;
    }
}

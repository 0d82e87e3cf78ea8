/*
 * Writes a packet of the SHORT_FLOAT type as one byte taken from code followed by a four-byte
 * float weight.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ShortFloatPacket implements Packet {

    private final short code;
    private final float weight;

    @Override
    public AntiBotMode getType() {
        return AntiBotMode.SHORT_FLOAT;
    }

    @Override
    public void writeTo(ByteBuf buf, DirectionFlags flags) {
        // writeByte keeps only the low eight bits, so a code of 300 is written as 44.
        buf.writeByte(code);
        buf.writeFloat(weight);
    }
}

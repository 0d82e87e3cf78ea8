/*
 * Outgoing keyD packet holding three ints fixed at construction; writeTo ignores the flags and
 * writes them in declaration order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IntTriplePacket implements PacketWritable {

    private final int first, second, third;

    @Override
    public PacketType getType() {
        return PacketType.keyD;
    }

    @Override
    public void writeTo(ByteBuf out, PacketFlags version) {
        // Each writeInt adds four big-endian bytes, twelve in all.
        out.writeInt(first);
        out.writeInt(second);
        out.writeInt(third);
    }
}

/*
 * Immutable message carrying three ints that write appends to a Netty ByteBuf in field order,
 * ignoring the supplied context.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntTripleMessage implements PacketEncoder {

    final int first;
    final int second;
    final int third;

    public IntTripleMessage(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        // Netty's writeInt emits four big-endian bytes each, so the message always adds exactly 12
        // bytes.
        buf.writeInt(first);
        buf.writeInt(second);
        buf.writeInt(third);
    }
}

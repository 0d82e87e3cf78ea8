/*
 * Holds a UUID as its two 64-bit halves and writes them to a ByteBuf as 16 bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class UuidPacket implements PacketEncoder {

    final long mostBits;
    final long leastBits;

    public UuidPacket(long mostBits, long leastBits) {
        this.mostBits = mostBits;
        this.leastBits = leastBits;
    }

    @Override
    public void write(ByteBuf buf, PacketContext direction) {
        // The most significant half goes first, and ByteBuf.writeLong is big-endian by default,
        // giving the usual UUID byte order.
        buf.writeLong(mostBits);
        buf.writeLong(leastBits);
    }

}

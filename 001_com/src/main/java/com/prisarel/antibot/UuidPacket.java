package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Writes a UUID as two longs, most significant first, giving 16 bytes in ByteBuf's big-endian
 * order.
 */
public class UuidPacket
implements PacketInterceptor {
    private final long mostSignificantBits;
    private final long leastSignificantBits;

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    @Override
    public void encode(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        byteBuf.writeLong(this.mostSignificantBits);
        byteBuf.writeLong(this.leastSignificantBits);
    }

    /**
     * The first argument is the most significant half and the second the least significant half,
     * matching the order in which encode writes them.
     */
    public UuidPacket(long l, long l2) {
        this.mostSignificantBits = l;
        this.leastSignificantBits = l2;
    }

}

/*
 * Holds a one-byte type id and two floats, and writes them as a fixed nine-byte record: the id
 * byte followed by two four-byte floats. The same type constant is reported for every instance.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatPairPacket implements Packet {

    private final byte typeId;
    private final float startValue;
    private final float endValue;

    /**
     * The chunk type argument is ignored, so the output is the same for every chunk type. Each
     * float goes out through ByteBuf.writeFloat as four bytes in big-endian order.
     */
    @Override
    public void write(ByteBuf buf, ChunkType chunkType) {
        buf.writeByte(typeId);
        buf.writeFloat(startValue);
        buf.writeFloat(endValue);
    }

    @Override
    public PacketType getType() {
        return PacketType.FLOAT_PAIR;
    }

    public FloatPairPacket(byte typeId, float startValue, float endValue) {
        this.typeId = typeId;
        this.startValue = startValue;
        this.endValue = endValue;
    }
}

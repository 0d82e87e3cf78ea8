/*
 * Packet that writes a float followed by two ints through BufferHelper.writeVarInt, and reports
 * itself as FLOAT_INT_PAIR.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatIntPairPacket implements Packet {
    private final int secondInt;
    private final float scale;
    private final int firstInt;

    @Override
    public void write(ByteBuf buf, EncodeContext ctx) {
        // The wire order is scale, firstInt, secondInt, which matches the constructor order rather
        // than the field declaration order.
        buf.writeFloat(scale);
        BufferHelper.writeVarInt(buf, firstInt);
        BufferHelper.writeVarInt(buf, secondInt);
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.FLOAT_INT_PAIR;
    }

    public FloatIntPairPacket(float scale, int firstInt, int secondInt) {
        this.scale = scale;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }
}

/*
 * Serializes a FLOAT_PAIR field to a Netty buffer as one type byte followed by the two floats,
 * nine bytes in all; the packet context is not used.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatPairPacket implements NetworkField {

    private final byte type;
    private final float x, y;

    public FloatPairPacket(byte type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    @Override
    public PacketType getType() {
        return PacketType.FLOAT_PAIR;
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        buf.writeByte(this.type);
        buf.writeFloat(this.x);
        buf.writeFloat(this.y);
    }
}

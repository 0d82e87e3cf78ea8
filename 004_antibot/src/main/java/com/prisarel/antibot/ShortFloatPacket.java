/*
 * An outbound packet of type SHORT_FLOAT whose body is an id followed by a float scale.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ShortFloatPacket implements Packet {

    private final short id;
    private final float scale;

    @Override
    public PacketType getType() {
        return PacketType.SHORT_FLOAT;
    }

    @Override
    public void writeTo(ByteBuf buf, ProtocolVersion origin) {
        // writeByte keeps only the low eight bits of the short id; the float then follows as four
        // big-endian bytes.
        buf.writeByte(id);
        buf.writeFloat(scale);
    }

    public ShortFloatPacket(short id, float scale) {
        this.id = id;
        this.scale = scale;
    }
}

/*
 * Game-event packet whose body is one byte from a short index followed by a four-byte float.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ShortFloatPacket implements PacketWritable {

    private final short index;
    private final float ratio;

    @Override
    public PacketType getType() {
        return PacketType.GAME_EVENT;
    }

    @Override
    public void write(ByteBuf buf, PacketFlag flag) {
        // writeByte keeps only the low eight bits, so an index of 300 is written as 44.
        buf.writeByte(index);
        buf.writeFloat(ratio);
    }

}

/*
 * Packet carrying one int, written as a VarInt through BufferHelper and tagged INT_PAYLOAD.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPayload implements Packet {
    private final int value;

    public IntPayload(int value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        BufferHelper.writeVarInt(buf, this.value);
    }

    @Override
    public PacketType getType() {
        return PacketType.INT_PAYLOAD;
    }

}

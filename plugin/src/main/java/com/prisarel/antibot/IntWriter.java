/*
 * Packet encoder that writes one int, fixed at construction, as a VarInt through ByteBufCodec.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntWriter implements PacketEncoder {

    final int value;

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        ByteBufCodec.writeVarInt(buf, this.value);
    }

    public IntWriter(int value) {
        this.value = value;
    }
}

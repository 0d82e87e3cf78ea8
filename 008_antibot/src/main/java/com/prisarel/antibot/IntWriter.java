package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntWriter implements PacketEncoder {

    final int value;

    /**
     * Writes the stored value through writeVarInt; the context argument is not used.
     */
    @Override
    public void encode(ByteBuf buf, PacketContext context) {
        PacketBufCodec.writeVarInt(buf, this.value);
    }

    public IntWriter(int value) {
        this.value = value;
    }
}

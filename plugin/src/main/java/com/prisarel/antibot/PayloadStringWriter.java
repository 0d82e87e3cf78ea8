package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Writes a fixed string into a packet buffer.
 */
public class PayloadStringWriter implements PacketEncoder {

    final String text;

    public PayloadStringWriter(String text) {
        this.text = text;
    }

    /**
     * @param buf The buf to which data should be written
     * @param version the packet context
     */
    @Override
    public void write(ByteBuf buf, PacketContext version) {
        // Ignores the context, so every call writes the same text whatever the version.
        ByteBufCodec.writeString(buf, text);
    }

}

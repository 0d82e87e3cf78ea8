/*
 * Writes the same name string, fixed at construction, into every buffer it gets; the context
 * argument is not read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NamedPayloadWriter implements PacketEncoder {

    final String name;

    public NamedPayloadWriter(String name) {
        this.name = name;
    }

    @Override
    public void write(ByteBuf buf, PacketContext ctx) {
        ByteBufCodec.writeString(buf, this.name);
    }
}

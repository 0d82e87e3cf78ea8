/*
 * A PacketCodec that also reports its PacketType settings and writes itself into a ByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Packet extends PacketCodec {
    PacketType getSettings();

    void encode(ByteBuf buf, EncodingContext context);
}

/*
 * Tag subtype that writes its packet into a buffer using a PacketContext.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketSerializer extends Tag {
    void writePacket(ByteBuf buf, PacketContext ctx);
}

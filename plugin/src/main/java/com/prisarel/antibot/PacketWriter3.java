package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/**
 * Base interface for resources that can be written to a packet.
 */
public interface PacketWriter3 extends Tag {

    /**
     * Writes the contents of this packet to the supplied {@link ByteBuf}.
     */
    void writeTo(ByteBuf buf, PacketContext ctx);

}

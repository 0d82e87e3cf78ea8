/*
 * Handles one Netty ByteBuf with its PacketContext, and extends Tag.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferProcessor2 extends Tag {
    void process(ByteBuf buf, PacketContext packetContext);
}

/*
 * Extends Tag with encoding into a Netty buffer, given a PacketContext.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketEncoder2 extends Tag {
    void encode(ByteBuf buf, PacketContext packetContext);
}

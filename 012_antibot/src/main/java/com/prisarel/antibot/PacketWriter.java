/*
 * A PacketMarker whose write method puts its bytes into a Netty ByteBuf, given a PacketContext.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter extends PacketMarker {
    void write(ByteBuf buf, PacketContext ctx);
}

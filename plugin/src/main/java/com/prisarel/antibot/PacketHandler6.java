/*
 * Writes or reads a packet's fields on a Netty buffer, with the protocol version passed in both
 * directions.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler6 {

    void encode(ByteBuf buf, int version);

    void decode(ByteBuf buf, int version);
}

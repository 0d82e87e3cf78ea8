/*
 * Contract for writing and reading packets on a Netty ByteBuf, keyed by packet id.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec7 {

    void encode(ByteBuf buf, int packetId);

    void decode(ByteBuf buf, int packetId);
}

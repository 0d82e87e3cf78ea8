/*
 * Encodes or decodes a packet's ByteBuf payload for a given packet id.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec6 {
    void encode(ByteBuf payload, int packetId);

    void decode(ByteBuf payload, int packetId);
}

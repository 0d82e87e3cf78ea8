/*
 * Contract for a packet that reports its type and decodes itself from a buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec extends Marker2 {

    PacketType2 getType();

    void decode3(ByteBuf buf, PacketType type);

}

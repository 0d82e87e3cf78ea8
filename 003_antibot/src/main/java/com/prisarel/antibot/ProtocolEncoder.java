/*
 * Protocol element that names its codec and encodes itself for a protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ProtocolEncoder extends PacketProtocol {

    PacketType2 getCodec();

    void encode(ByteBuf buf, ProtocolVersion version);
}

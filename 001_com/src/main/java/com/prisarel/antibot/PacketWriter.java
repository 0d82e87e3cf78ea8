/*
 * Contract for packets that serialize themselves into a Netty buffer for a given protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter extends PacketCodec {

    void write(ByteBuf out, ProtocolVersion version);
}

/*
 * Lets an object serialize itself into a Netty buffer for a protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter8 {

    void writeTo(ByteBuf buf, int protocolVersion);
}

/*
 * A message handler that also decodes a Netty buffer, given a packet context.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufDecoder extends MessageHandler {
    void decode(ByteBuf buf, PacketContext ctx);
}

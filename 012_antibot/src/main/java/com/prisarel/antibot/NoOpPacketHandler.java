/*
 * A PacketWriter whose write ignores both the buffer and the context.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpPacketHandler implements PacketWriter {

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        // no-op
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

/** Literally a {@code PacketWriter} that does not write anything.
 */
public class NoOpPacketHandler implements PacketWriter {
    @Override
    public void write(ByteBuf bb, ProtocolVersion version) {}
}

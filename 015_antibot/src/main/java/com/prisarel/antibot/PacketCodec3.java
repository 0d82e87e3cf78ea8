/*
 * Contract for packets written to and read from a Netty ByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec3 {
    public void write(ByteBuf buf, int version);

    public void read(ByteBuf buf, int version);
}

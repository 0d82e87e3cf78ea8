/*
 * Contract for reading and writing an object through a Netty ByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodec2 {
    void read(ByteBuf in, int protocolVersion);
    void write(ByteBuf in, int protocolVersion);
}

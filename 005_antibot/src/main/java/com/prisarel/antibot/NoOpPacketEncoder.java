/*
 * Serializes nothing: write leaves the buffer untouched for every version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpPacketEncoder implements BufferSerializable {

    @Override
    public void write(ByteBuf buf, PacketType version) {}
}

/*
 * Outgoing packet of type FORWARD that writes nothing itself and hands the buffer and chunk type
 * to the wrapped MessagePacket.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketForwarder implements Packet {
    private final MessagePacket delegate;

    public PacketForwarder(MessagePacket delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(ByteBuf buf, ChunkType chunkType) {
        this.delegate.writeTo(buf, chunkType);
    }

    @Override
    public PacketType getType() {
        return PacketType.FORWARD;
    }
}

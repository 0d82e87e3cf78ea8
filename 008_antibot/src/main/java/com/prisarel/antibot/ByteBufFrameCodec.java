package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteBufFrameCodec
        implements BufferSerializable {
    // Nothing to serialize in either direction.
    @Override
    public void write(ByteBuf buf, int version) {}

    @Override
    public void read(ByteBuf buf, int version) {}
}

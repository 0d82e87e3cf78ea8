package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufEncoder2 extends MessageHandler {
    void encode(ByteBuf buf, Direction direction);
}

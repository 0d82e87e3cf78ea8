package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketWrapper2 implements PacketListener {

    private final NettyPacket handler;

    @Override
    public PacketState getCounter() {
        return PacketState.PLAY;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolDirection direction) {
        handler.writeTo(byteBuf, direction);
    }
}

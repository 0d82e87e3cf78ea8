package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketEncoder implements PacketWritable {

    private final PacketCodec2 codec;

    @Override
    public void write(ByteBuf byteBuf, PacketFlag packetFlag) {
        codec.write(byteBuf, packetFlag);
    }

    @Override
    public PacketType getDirection() {
        return PacketType.ENCODER;
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the constructor taking codec.
 */
@AllArgsConstructor
public class PacketEncoder3 implements PacketCodec {

    private final PayloadWriter codec;

    @Override
    public void decode3(ByteBuf buf, PacketType packetType) {
        codec.writeTo(buf, packetType);
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.PAYLOAD;
    }
}

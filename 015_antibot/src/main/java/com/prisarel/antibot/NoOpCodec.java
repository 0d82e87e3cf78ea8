/*
 * Packet codec whose read and write accept a buffer and protocol but do nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class NoOpCodec implements PacketCodec3 {

    @Override
    public void read(ByteBuf buf, int protocol) {
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
    }
}

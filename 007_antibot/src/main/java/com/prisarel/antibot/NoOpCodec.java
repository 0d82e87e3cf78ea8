/*
 * A packet field that reads and writes nothing, leaving the buffer untouched for every protocol.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class NoOpCodec implements PacketField {

    @Override
    public void encode(ByteBuf buf, int protocol) {
    }

    @Override
    public void decode(ByteBuf buf, int protocol) {
    }
}

/*
 * A ByteBufCodec whose decode and encode both leave the buffer and packet id untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IntPacketCodec implements ByteBufCodec {

    @Override
    public void decode4(ByteBuf buf, int packetId) {
        // no-op
    }

    @Override
    public void encode(ByteBuf buf, int packetId) {
        // no-op
    }

}

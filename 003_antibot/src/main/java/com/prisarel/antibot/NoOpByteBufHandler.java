/*
 * Implements Packet with an encode and a decode that leave the buffer untouched, reading and
 * writing nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class NoOpByteBufHandler implements Packet {

    @Override
    public void encode(ByteBuf bb, int w) {
    }

    @Override
    public void decode(ByteBuf bb, int w) {
    }
}

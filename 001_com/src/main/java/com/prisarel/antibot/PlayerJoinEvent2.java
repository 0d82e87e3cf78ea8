/*
 * Packet part with no payload: writing and reading leave the buffer untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PlayerJoinEvent2 implements PacketPart {
    @Override
    public void write(ByteBuf buf, int protocol) {
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
    }
}

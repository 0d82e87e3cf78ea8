/*
 * Declares two void operations, each taking a Netty ByteBuf and an int.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodec {
    void encode(ByteBuf buf, int value);

    void decode4(ByteBuf buf, int value);
}

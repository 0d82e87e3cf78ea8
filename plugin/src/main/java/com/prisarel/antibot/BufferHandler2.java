/*
 * Callback that receives a Netty ByteBuf together with a readable-byte count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferHandler2 {

    void handle(ByteBuf buf, int readableBytes);

}

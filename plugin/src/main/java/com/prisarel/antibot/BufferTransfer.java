/*
 * Takes two Netty buffers, buf and nativeBuf, for an implementer to transfer between.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferTransfer {

    void transfer(ByteBuf buf, ByteBuf nativeBuf);

}

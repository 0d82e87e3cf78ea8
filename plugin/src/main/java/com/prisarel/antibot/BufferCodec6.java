/*
 * Contract for writing an int into a Netty ByteBuf and reading from one at an index.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferCodec6 {

    void writeTo(ByteBuf buf, int value);

    void readFrom(ByteBuf buf, int index);
}

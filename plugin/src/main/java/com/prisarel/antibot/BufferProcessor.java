/*
 * Callback that handles a Netty buffer together with the received byte count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferProcessor {

    void process(ByteBuf buffer, int bytesReceived);

}

/*
 * Declares a message handler that writes itself into a Netty buffer for a direction.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferWriter2 extends MessageHandler {

    void writeTo(ByteBuf buffer, Direction direction);

}

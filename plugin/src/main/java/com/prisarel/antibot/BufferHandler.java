/*
 * Callback that reads a Netty ByteBuf with a PacketContext, and also extends Tag.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferHandler extends Tag {

    void handle(ByteBuf in, PacketContext ctx);

}

/*
 * Contract for writing into a Netty ByteBuf, with a PacketContext passed along with the buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketSerializer2 extends Tag {

    void write(ByteBuf buffer, PacketContext context);
}

/*
 * Contract for writing a Direction value into a Netty buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketEncoder14 extends Tag {

    void encode(ByteBuf buf, Direction packet);

}

/*
 * Declares a callback that receives a Netty buffer along with the direction it travels.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufHandler extends Tag {

    void handle(ByteBuf buf, Direction direction);

}

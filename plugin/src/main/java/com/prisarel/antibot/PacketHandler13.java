/*
 * Declares two operations: handling a Netty ByteBuf and closing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketHandler13 {

    void handleData(ByteBuf buffer);
    void close();
}

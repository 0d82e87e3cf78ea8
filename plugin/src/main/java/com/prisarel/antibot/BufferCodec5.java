/*
 * Contract for moving packet bytes from one Netty ByteBuf into another.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferCodec5 {

    void transfer(ByteBuf packet, ByteBuf buf);

}

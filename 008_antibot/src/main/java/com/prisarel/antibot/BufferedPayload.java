/*
 * Packet type whose flush operation is unsupported and always throws
 * UnsupportedOperationException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BufferedPayload implements VarIntPacket {

    private ByteBuf buffer;

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }
}

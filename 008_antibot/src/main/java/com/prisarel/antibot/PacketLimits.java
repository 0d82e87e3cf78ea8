/*
 * Pads and skips bytes by position. write appends one zero long (eight bytes) when the position is
 * below padLimit. read skips skipLength bytes when the position is below skipLimit. Otherwise
 * neither touches the buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketLimits implements ByteWriter {

    /**
     * The three limits are plain static fields computed once, when the class is initialized.
     */
    static int skipLimit = (8192 >>> 140 | 8192 << -140) & ~0;
    static int skipLength = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
    static int padLimit = 262144 >>> 209 | 262144 << ~209 + 1;


    @Override
    public void write(ByteBuf buffer, int position) {
        if (position < padLimit) {
            buffer.writeLong(0);
        }
    }

    @Override
    public void read(ByteBuf buffer, int position) {
        if (position < skipLimit) {
            buffer.skipBytes(skipLength);
        }
    }
}

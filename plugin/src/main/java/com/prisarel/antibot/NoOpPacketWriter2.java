/*
 * A ByteWriter whose two write methods ignore their arguments and write nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpPacketWriter2
implements ByteWriter {
    @Override
    public void writeSecond(ByteBuf buf, int value) {
    }

    @Override
    public void writeFirst(ByteBuf buf, int value) {
    }
}

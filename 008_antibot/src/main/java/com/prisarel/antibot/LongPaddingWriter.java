/*
 * Writes an eight-byte zero long as padding whenever the given value is below
 * PaddingLimits.padLimit, which this class's static initializer sets to 2.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LongPaddingWriter implements ByteWriter {
    private static int spareB;
    private static int spareC;

    static {
        PaddingLimits.skipLimit = 2;
        PaddingLimits.skipLength = 8;
        PaddingLimits.padLimit = 2;
    }

    @Override
    public void writeSecond(ByteBuf buf, int second) {
        if (second < PaddingLimits.padLimit) {
            buf.writeLong(0);
        }
    }
}

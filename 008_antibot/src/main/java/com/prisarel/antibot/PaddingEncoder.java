/*
 * Writes one zero-filled long for each index below padLimit and nothing for later indices.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingEncoder implements ByteWriter {

    private static int skipLength;
    private static int skipLimit;
    private static int padLimit;

    static {
        skipLimit = 0x00000002;
        skipLength = 0x00000008;
        padLimit = 0x00000002;
    }

    @Override
    public void writeSecond(ByteBuf buf, int idx) {
        // ~0L + 1L wraps to 0, so eight zero bytes are written; with padLimit 2, only idx 0, idx 1
        // and negative indices write.
        if (idx < padLimit) buf.writeLong(~0L + 1L);
    }

}

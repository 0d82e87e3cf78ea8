/*
 * Advances the buffer's reader index by skipLength bytes when msg is below skipThreshold, and
 * otherwise leaves it untouched.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SkipDecoder implements ByteWriter {

    private static int skipThreshold;
    private static int skipLength;
    private static int reserved;

    @Override
    public void writeFirst(ByteBuf encoded, int msg) {
        if (msg < skipThreshold) {
            encoded.skipBytes(skipLength);
        }
    }
}

/*
 * Writes or skips eight bytes of padding in a Netty buffer when i is below a limit. The static
 * initializer sets the limits and the length in PaddingConfig fields, and both methods read them
 * from there.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingWriter implements ByteWriter {

    private static int skipLimit;
    private static int skipLength;
    private static int padLimit;

    // The limits used below are held by PaddingConfig
    static {
        // Java takes shift counts mod 32, so this rotates 8192 right by 12 and gives 2. The next
        // two lines give 8 and 2 the same way, so eight bytes are written or skipped when i is
        // below 2.
        PaddingConfig.skipLimit = (8192 >>> 140 | 8192 << -140) & ~0;
        PaddingConfig.skipLength = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
        PaddingConfig.padLimit = 262144 >>> 209 | 262144 << ~209 + 1;
    }

    @Override
    public void writeSecond(ByteBuf in, int i) {
        if (i < PaddingConfig.padLimit) {
            in.writeLong(0L);
        }
    }

    @Override
    public void writeFirst(ByteBuf in, int i) {
        if (i < PaddingConfig.skipLimit) {
            in.skipBytes(PaddingConfig.skipLength);
        }
    }

}

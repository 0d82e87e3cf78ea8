/*
 * Handles version-dependent padding for a ping message on a Netty ByteBuf: older protocol versions
 * get padding written on output and skipped on input.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PingRequest implements Message2 {

    private static int value;
    private static int MASK_14BITS_INT;
    private static int skipThreshold = Integer.reverse(1073741824);

    static {
        value = 16384 >>> 171 | 16384 << ~171 + 1;
        MASK_14BITS_INT = (4194304 >>> 117 | 4194304 << -117) & ~0;
    }

    @Override
    public void writePadding(ByteBuf out, int version) {
        if (version < MASK_14BITS_INT) {
            // The padding written is a single zero long, eight bytes in all.
            out.writeLong(0L);
        }
    }

    @Override
    public void skipPadding(ByteBuf in, int version) {
        if (version < skipThreshold) {
            in.skipBytes(value);
        }
    }

}

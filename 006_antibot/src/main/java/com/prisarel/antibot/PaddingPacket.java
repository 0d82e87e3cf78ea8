/*
 * Packet whose body exists only below a protocol version threshold: write emits an eight-byte zero
 * long and read skips a fixed byte count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingPacket implements Packet2 {

    private static final int UNKNOWN_FEATURE_VERSION = Integer.reverse(1073741824);
    private static final int RESERVATION_PHASE_4V_NO_LONG = Integer.reverse(1073741824);
    private static final int COMPATIBILITY = Integer.reverse(268435456);
    @Override
    public void write(ByteBuf msg, int version) {
        // Both thresholds come from the same expression, so write and read switch at the same
        // version.
        if (version < UNKNOWN_FEATURE_VERSION) {
            msg.writeLong(0x0);
        }
    }

    @Override
    public void read(ByteBuf msg, int version) {
        if (version < RESERVATION_PHASE_4V_NO_LONG) {
            msg.skipBytes(COMPATIBILITY);
        }
    }
}

/*
 * Packet with no fields whose body exists only below a protocol-version threshold. Below it, read
 * skips skipAmount bytes and write emits one zero long. Otherwise both do nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingPacket
implements Packet {
    private static int zeroThreshold = Integer.reverse(1073741824);
    private static int skipThreshold = Integer.reverse(1073741824);
    private static int skipAmount = Integer.reverse(268435456);

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // Both thresholds come from the same expression, so read and write switch at the same
        // version.
        if (protocolVersion < skipThreshold) {
            buf.skipBytes(skipAmount);
        }
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        if (protocolVersion < zeroThreshold) {
            buf.writeLong(0L);
        }
    }
}

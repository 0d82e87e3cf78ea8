/*
 * Packet body holding a single flag, encoded as one byte.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacket implements PacketEncoder {

    final boolean enabled;

    public BooleanPacket(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void write(ByteBuf output, Direction direction) {
        // The direction is ignored, so the flag is written the same both ways.
        output.writeBoolean(enabled);
    }
}

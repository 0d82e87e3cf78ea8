/*
 * Writes a UUID as two big-endian longs, most significant first, then appends the boolean only
 * when the context reports at least OPTIONAL_FLAG_SINCE; otherwise the body is 16 bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SessionPacket implements PacketListener {

    private final long uuidMost;
    private final long uuidLeast;
    private final boolean optionalFlag;

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        buf.writeLong(uuidMost);
        buf.writeLong(uuidLeast);

        if (context.isAtLeast(PacketContext.OPTIONAL_FLAG_SINCE)) {
            buf.writeBoolean(optionalFlag);
        }
    }

    @Override
    public PacketState getCounter() {
        return PacketState.SESSION;
    }
}

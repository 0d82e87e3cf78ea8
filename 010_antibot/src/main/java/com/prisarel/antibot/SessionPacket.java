/*
 * Session packet carrying two long identifiers and a flag. writeTo always writes both longs, but
 * writes the flag only when the codec context supports EXTENDED.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SessionPacket implements NetworkPacket {
    private final long firstId;
    private final long secondId;
    private final boolean enabled;

    @Override
    public AntiBotMode getPacketType() {
        return AntiBotMode.SESSION;
    }

    @Override
    public void writeTo(ByteBuf buffer, NettyCodecContext context) {
        buffer.writeLong(firstId);
        buffer.writeLong(secondId);
        if (context.supports(NettyCodecContext.EXTENDED)) {
            buffer.writeBoolean(enabled);
        }
    }
}

/*
 * Writes a challenge packet body: two longs in field order, then a boolean only when the given
 * part supports FLAGGED, and reports its packet type as CHALLENGE.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ChallengePacket
        implements TrafficTracker {

    private final long firstLong;
    private final long secondLong;
    private final boolean includeFlag;

    @Override
    public void write(ByteBuf buf, CaptchaPart part) {
        buf.writeLong(this.firstLong);
        buf.writeLong(this.secondLong);
        // Without FLAGGED the body is exactly 16 bytes (two 8-byte longs); with it, one more byte
        // follows.
        if (part.supports(CaptchaPart.FLAGGED)) {
            buf.writeBoolean(this.includeFlag);
        }
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.CHALLENGE;
    }
}

/*
 * Writes two longs and, for protocol versions that support FLAG_ADDED, a trailing boolean to a
 * Netty buffer, and reports its packet type as LONG_PAIR.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LongPairPacket implements SessionHandler {
    private final long firstLong;
    private final long secondLong;
    private final boolean sendFlag;

    public LongPairPacket(long firstLong, long secondLong, boolean sendFlag) {
        this.firstLong = firstLong;
        this.secondLong = secondLong;
        this.sendFlag = sendFlag;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion context) {
        buf.writeLong(firstLong);
        buf.writeLong(secondLong);
        // Older versions get exactly 16 bytes and newer ones 17; when the flag is unsupported the
        // boolean is left out rather than sent as a default.
        if (context.supports(ProtocolVersion.FLAG_ADDED)) {
            buf.writeBoolean(sendFlag);
        }
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.LONG_PAIR;
    }
}

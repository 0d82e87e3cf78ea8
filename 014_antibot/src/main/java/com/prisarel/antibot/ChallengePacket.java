/*
 * Serializes a challenge message as two 64-bit ids, followed by a one-byte boolean only when the
 * connection context supports the flag field.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ChallengePacket implements Packet {
    private final long primaryId;
    private final long secondaryId;
    private final boolean includeFlag;

    @Override
    public PacketType getType() {
        return PacketType.CHALLENGE;
    }

    public ChallengePacket(long primaryId, long secondaryId, boolean includeFlag) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.includeFlag = includeFlag;
    }

    @Override
    public void encode(ByteBuf buf, PacketContext context) {
        buf.writeLong(this.primaryId);
        buf.writeLong(this.secondaryId);
        // Without FLAG_FIELD the flag is left out, so the encoded length is 16 bytes in that case
        // and 17 bytes with it.
        if (context.supports(PacketContext.FLAG_FIELD)) {
            buf.writeBoolean(this.includeFlag);
        }
    }
}

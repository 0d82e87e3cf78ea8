/*
 * Serializes a login record into a Netty buffer. It writes secondaryId, then primaryId, as two
 * eight-byte longs, then a one-byte verified flag only when the channel options include
 * VERIFIED_FLAG, so the payload is 16 or 17 bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LoginPacket implements Packet {
    private final long primaryId;
    private final boolean verified;
    private final long secondaryId;

    @Override
    public void read(ByteBuf buf, ChannelOptionSet channelOptionSet) {
        buf.writeLong(this.secondaryId);
        buf.writeLong(this.primaryId);
        // A reader must test the same option to know whether the trailing boolean is present.
        if (channelOptionSet.includes(ChannelOptionSet.VERIFIED_FLAG)) {
            buf.writeBoolean(this.verified);
        }
    }

    @Override
    public PacketType getType() {
        return PacketType.LOGIN;
    }

    /**
     * Parameter order matches the write order, secondary first, not the field declaration order.
     */
    public LoginPacket(long secondaryId, long primaryId, boolean verified) {
        this.secondaryId = secondaryId;
        this.primaryId = primaryId;
        this.verified = verified;
    }
}

/*
 * Writes a session packet as sessionId, then token, both as longs, and appends the enabled flag as
 * a single boolean only when the protocol support reports SESSION_FLAG.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SessionPacket implements Packet {

    private final long sessionId;
    private final long token;
    private final boolean enabled;

    @Override
    public PacketType getPacketType() {
        return PacketType.SESSION;
    }

    @Override
    public void encode(ByteBuf buf, ProtocolSupport support) {
        buf.writeLong(sessionId);
        buf.writeLong(token);
        if (support.supports(ProtocolSupport.SESSION_FLAG)) {
            buf.writeBoolean(enabled);
        }
    }

    public SessionPacket(long sessionId, long token, boolean enabled) {
        this.sessionId = sessionId;
        this.token = token;
        this.enabled = enabled;
    }

}

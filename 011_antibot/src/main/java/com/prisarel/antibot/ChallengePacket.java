/*
 * Holds a challenge's sequence, token and flag and writes them to a Netty buffer, the flag only
 * when the context supports it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ChallengePacket implements Packable {

    private final long token;
    private final long sequence;
    private final boolean flag;

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        // Wire order is sequence then token; readers must match it.
        buf.writeLong(this.sequence);
        buf.writeLong(this.token);
        if (context.isAtLeast(PacketContext.FLAG_SUPPORT)) {
            buf.writeBoolean(this.flag);
        }
    }

    public ChallengePacket(long sequence, long token, boolean flag) {
        this.sequence = sequence;
        this.token = token;
        this.flag = flag;
    }

    @Override
    public PacketState getType() {
        return PacketState.CHALLENGE;
    }
}

/*
 * Writes a challenge packet as two longs, the client nonce then the server nonce, and appends a
 * boolean only when the EXTENDED flag is set.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ChallengePacket implements PacketWritable {

    private final long clientNonce;
    private final long serverNonce;
    private final boolean includeFlag;

    @Override
    public PacketType getType() {
        return PacketType.CHALLENGE;
    }

    @Override
    public void write(ByteBuf buf, PacketFlag flags) {
        buf.writeLong(this.clientNonce);
        buf.writeLong(this.serverNonce);
        // A reader must check the same flag to know whether the trailing boolean byte is present.
        if (flags.has(PacketFlag.EXTENDED)) {
            buf.writeBoolean(this.includeFlag);
        }
    }
}

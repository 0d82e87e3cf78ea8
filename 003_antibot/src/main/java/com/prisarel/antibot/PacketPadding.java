/*
 * Writes or skips an eight-byte zero pad only for protocol numbers below 2, keeping writer and
 * reader in step.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class PacketPadding implements Packet {

    private static int skipBelowProtocol = 2, writeBelowProtocol = 2, skipLength = 8;

    @Override
    public void writePadding(ByteBuf buffer, int protocol) {
        // For example, protocol 1 gets a zero long, while protocol 2 or higher gets nothing.
        if (protocol < writeBelowProtocol) {
            buffer.writeLong(0L);
        }
    }

    @Override
    public void skipPadding(ByteBuf buffer, int protocol) {
        if (protocol < skipBelowProtocol) {
            buffer.skipBytes(skipLength);
        }
    }
}

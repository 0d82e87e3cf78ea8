/*
 * Writes a play-state packet holding a block position packed into one long and a rotation float,
 * with a label before it and an extra zero float after it on protocols at or above the labeled
 * version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EntryPacket implements PacketListener {

    private static int xShift = 38;
    private static long xMask = 0x3FFFFFFL;

    private static int zShift = 12;
    private static long zMask = 0x3FFFFFFL;

    private static long yMask = 0xFFF;

    private final String label;
    private final int blockX;
    private final int blockY;
    private final int blockZ;
    private final float rotation;

    @Override
    public void write(ByteBuf out, ProtocolDirection dir) {
        if (dir.isAtLeast(ProtocolDirection.LABELED_ENTRY_VERSION)) {
            PacketBufWriter.writeString(out, label);
        }

        // x takes the top 26 bits, z the next 26 and y the low 12; for example, x=1, z=2, y=64
        // gives (1<<38)|(2<<12)|64.
        long blockPos = ((long) blockX & xMask) << xShift | ((long) blockZ & zMask) << zShift | blockY & yMask;
        out.writeLong(blockPos);
        out.writeFloat(rotation);
        if (dir.isAtLeast(ProtocolDirection.LABELED_ENTRY_VERSION)) {
            out.writeFloat(0F);
        }
    }

    @Override
    public PacketState getCounter() {
        return PacketState.PLAY;
    }
}

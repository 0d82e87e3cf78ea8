/*
 * Serializes a five-field PLAY-mode packet whose layout depends on the protocol version: the name
 * and a trailing zero float are written only for EXTENDED or later. Seed, depth and flags are each
 * masked and shifted into one long, followed by the volume float. Lombok generates the constructor
 * in field order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketEntry implements Packet {

    private final String name; private final int seed; private final int flags; private final int depth; private final float volume;

    @Override
    public AntiBotMode getMode() {
        return AntiBotMode.PLAY;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion2 version) {
        if (version.isAtLeast(ProtocolVersion2.EXTENDED)) {
            PacketBufferUtil.writeString(byteBuf, this.name);
        }
        // The masks are long, so each int is widened and sign bits beyond its mask are cleared
        // before shifting, which keeps the three fields from overlapping.
        byteBuf.writeLong((long) (this.seed & MASK_A) << SHIFT_B | (long) (this.depth & MASK_C) << SHIFT_D | (long) (this.flags & MASK_E));
        byteBuf.writeFloat(this.volume);
        if (version.isAtLeast(ProtocolVersion2.EXTENDED)) {
            byteBuf.writeFloat(0.0F);
        }
    }

    private static long MASK_C; private static long MASK_A = Long.reverse(-274877906944L); private static long MASK_E; private static int SHIFT_B = Integer.reverse(1677721600);
    private static int SHIFT_D; static {
        MASK_C = Long.reverse(-274877906944L); SHIFT_D = Integer.reverse(805306368); MASK_E = Long.reverse(-4503599627370496L);
    }
}

/*
 * Packet contract with clear and toBuffer, plus a helper for VarInt length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntPacket {
    /**
     * Counts bytes at 7 bits each, e.g. 300 has bits above bit 7 but none above bit 14, so it
     * needs 2; negatives always need 5.
     */
    static int varIntSize(int value) {
        if ((value & -0x80) == 0) {
            return 1;
        } else if ((value & -0x4000) == 0) {
            return 2;
        } else if ((value & -0x200000) == 0) {
            return 3;
        } else {
            return (value & -0x10000000) == 0 ? 4 : 5;
        }
    }

    void clear();

    ByteBuf toBuffer();
}

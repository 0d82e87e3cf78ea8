/*
 * Wraps a Netty ByteBuf that the holder can release, and computes VarInt sizes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferHolder {

    ByteBuf getBuffer();

    void release();

    /**
     * Returns 1 to 5 bytes, one for each 7-bit group in use; for example, 300 has bits above bit 7
     * but none above bit 14, so it needs 2 bytes, and negatives need 5.
     */
    static int varIntLength(int i) {
        if ((i & 0xFFFFFF80) == 0) {

            return 1;
        } else if ((i & 0xFFFFC000) == 0) {

            return 2;
        } else if ((i & 0xFFE00000) == 0) {

            return 3;
        } else {

            return (i & 0xF0000000) == 0 ? 4 : 5;
        }
    }

}

/*
 * A packet that renders itself into a ByteBuf and can be released, plus a helper giving a VarInt's
 * encoded length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntPacket {

    /**
     * Each mask tests the bits above 7, 14, 21 and 28; negative values always take 5 bytes.
     */
    static int varIntSize(int i) {
        if ((i & -128) == 0) {
            return 1;
        } else if ((i & -16384) == 0) {
            return 2;
        } else if ((i & -2097152) == 0) {
            return 3;
        } else {
            return (i & -268435456) == 0 ? 4 : 5;
        }
    }

    ByteBuf toByteBuf();

    void release();

}

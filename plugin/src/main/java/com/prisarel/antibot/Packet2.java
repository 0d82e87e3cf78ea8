/*
 * Defines packets that are reset and written to a Netty ByteBuf, and sizes VarInts.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Packet2 {

    void reset();
    void write(ByteBuf byteBuf);

    /**
     * Counts bytes at 7 bits each: 300 gives 2, and any negative gives 5.
     */
    static int varIntSize(int input) {
        if ((input & 0xFFFFFF80) == 0) return 1;
        if ((input & 0xFFFFC000) == 0) return 2;
        if ((input & 0xFFE00000) == 0) return 3;
        if ((input & 0xF0000000) == 0) return 4;
        return 5;
    }

}

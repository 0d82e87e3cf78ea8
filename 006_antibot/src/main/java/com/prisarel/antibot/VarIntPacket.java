package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntPacket {

    /**
     * Returns how many bytes the given value takes when written as a var int.
     *
     * @return var int size in bytes
     */
    static int varIntSize(int input) {
        if ((input & -0x80) == 0) {
            return 1;
        } else if ((input & -0x4000) == 0) {
            return 2;
        } else if ((input & -0x200000) == 0) {
            return 3;
        } else if ((input & -0x10000000) == 0) {
            return 4;
        }
        return 5;
    }

    ByteBuf asBuffer();

    void reset();
}

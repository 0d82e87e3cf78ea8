package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferSerializable {

    void writeTo();

    ByteBuf toByteBuf();

    /**
     * Number of bytes needed to encode the value as a VarInt.
     */
    static int varIntLength(int value) {
        if ((value & 0xFFFFFF80) == 0) {
            return 1;
        } else if ((value & 0xFFFFC000) == 0) {
            return 2;
        } else if ((value & 0xFFE00000) == 0) {
            return 3;
        } else if ((value & 0xF0000000) == 0) {
            return 4;
        }
        return 5;
    }
}

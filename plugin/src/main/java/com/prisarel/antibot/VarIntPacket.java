package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntPacket {

    // Number of bytes needed to write the value as a VarInt.
    static int varIntSize(int payload) {
        // Each VarInt byte carries seven bits, so the masks test for bits above 7, 14, 21 and 28.
        // For example, 300 needs 2 bytes and any negative value needs 5.
        if ((payload & -128) == 0) {
            return 1;
        } else if ((payload & -16384) == 0) {
            return 2;
        } else if ((payload & -2097152) == 0) {
            return 3;
        } else {
            return (payload & -268435456) == 0 ? 4 : 5;
        }
    }

    void flush();

    void write(ByteBuf packet);
}

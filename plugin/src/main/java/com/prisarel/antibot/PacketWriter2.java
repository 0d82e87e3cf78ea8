package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter2 {

    void tick();

    // Number of bytes the value takes when written as a VarInt
    static int varIntSize(int value) {
        // Each VarInt byte carries 7 bits: 300 needs 2 bytes, and any negative value takes 5.
        if ((value & 0xFFFFFF80) == 0) return 1;
        if ((value & 0xFFFFC000) == 0) return 2;
        if ((value & 0xFFE00000) == 0) return 3;
        if ((value & 0xF0000000) == 0) return 4;
        return 5;
    }

    void write(ByteBuf buf);

}

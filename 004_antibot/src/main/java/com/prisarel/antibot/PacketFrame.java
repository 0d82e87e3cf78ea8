/*
 * Declares how a frame yields its bytes and frees them, with a helper that sizes VarInt encodings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketFrame {

    ByteBuf toBuffer();

    void release();

    /**
     * Each encoded byte carries 7 bits, so 300 needs 2 bytes and any negative value needs 5.
     */
    static int varIntSize(int value) {
        if ((value & 0xFFFFFF80) == 0) {
            return 1;
        } else if ((value & 0xFFFFC000) == 0) {
            return 2;
        } else if ((value & 0xFFE00000) == 0) {
            return 3;
        } else {
            return (value & 0xF0000000) == 0 ? 4 : 5;
        }
    }
}

/*
 * Exposes a buffer and a flush step, plus a helper that sizes varint-encoded ints.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Frame {

    ByteBuf getBuffer();

    void flush();

    /**
     * Each byte carries seven bits: values below 128 take 1 byte and values below 16384 take 2.
     * Negative values have bit 31 set and take 5.
     */
    static int varIntSize(int integer) {
        if ((integer & (0xFFFFFFFF << 7)) == 0) {
            return 1;
        } else if ((integer & (0xFFFFFFFF << 14)) == 0) {
            return 2;
        } else if ((integer & (0xFFFFFFFF << 21)) == 0) {
            return 3;
        } else {
            return (integer & (0xFFFFFFFF << 28)) == 0 ? 4 : 5;
        }
    }

}

/*
 * Declares a flush hook and a static helper giving the byte length of a 7-bits-per-byte VarInt.
 */
package com.prisarel.antibot;

public interface VarIntCodec2 {

    void flush();

    static int varIntSize(int input) {
        // Each mask keeps only the bits above the first 7, 14, 21 or 28. For example, 127 takes 1
        // byte, 128 and 300 take 2, and any negative value takes 5.
        return (input & -0x80) == 0 ? 1
                : (input & -0x4000) == 0 ? 2
                : (input & -0x200000) == 0 ? 3
                : (input & -0x10000000) == 0 ? 4
                : 5;
    }

}

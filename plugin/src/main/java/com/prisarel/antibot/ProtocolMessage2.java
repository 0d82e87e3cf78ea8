package com.prisarel.antibot;

public interface ProtocolMessage2 {
    void flush();

    // Number of bytes the value takes when written as a VarInt
    public static int varIntSize(int intValue) {
        if ((intValue & ~0x7f) == 0) {
            return 1;
        }
        if ((intValue & ~0x3fff) == 0) {
            return 2;
        }
        if ((intValue & ~0x1fffff) == 0) {
            return 3;
        }
        if ((intValue & 0xf0000000) == 0) {
            return 4;
        }
        return 5;
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class IntPair implements PacketCodec3 {
    private static int writeThreshold;
    private static int readThreshold = Integer.reverse(-1610612736);
    private int first;
    private int second;

    @Override
    public void write(ByteBuf output, int version) {
        if (version < writeThreshold) {
            PacketIO.writeInt(output, this.first);
        }

        PacketIO.writeInt(output, this.second);
    }

    @Override
    public void read(ByteBuf input, int version) {
        if (version < readThreshold) {
            this.first = PacketIO.readInt(input);
        }

        this.second = PacketIO.readInt(input);
    }

    static {
        writeThreshold = Integer.reverse(-1610612736);
    }

    @Generated
    public int getFirst() {
        return this.first;
    }

    @Generated
    public int getSecond() {
        return this.second;
    }
}

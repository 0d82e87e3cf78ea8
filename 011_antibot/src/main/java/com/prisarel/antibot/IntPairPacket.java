/*
 * Holds two int values that travel as VarInts through PacketIO. The integer argument of read and
 * write decides whether the first value is on the wire at all, while the second is always present.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairPacket implements Packet {

    private int first;
    private int second;
    private static final int writeThreshold = (20 >>> 130 | 20 << -130) & ~0;
    private static final int defaultThreshold = 167772160 >>> 217 | 167772160 << ~217 + 1;

    public IntPairPacket() {
    }

    public IntPairPacket(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void read(ByteBuf byteBuf, int i) {
        // The first value is read only when i is below defaultThreshold; otherwise it keeps its
        // prior value, which is zero for a no-argument instance.
        if (i < defaultThreshold) {
            this.first = PacketIO.readVarInt(byteBuf);
        }
        this.second = PacketIO.readVarInt(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int i) {
        // Write compares i against writeThreshold, a separate constant from the one read uses.
        if (i < writeThreshold) {
            PacketIO.writeVarInt(byteBuf, this.first);
        }
        PacketIO.writeVarInt(byteBuf, this.second);
    }

    public int getFirst() {
        return this.first;
    }

    public int getSecond() {
        return this.second;
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PairPacket implements Packet2 {

    private int first;
    private int second;

    private static int writeSinceVersion;
    private static int readSinceVersion;

    static {
        readSinceVersion = (671088640 >>> 123 | 671088640 << -123) & ~0;
        writeSinceVersion = 20 >>> 66 | 20 << ~66 + 1;
    }

    public PairPacket() {}

    public PairPacket(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        if (version < readSinceVersion) {
            first = ByteBufCodec.readInt(buf);
        }
        second = ByteBufCodec.readInt(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        if (version < writeSinceVersion) {
            ByteBufCodec.writeInt(buf, first);
        }
        ByteBufCodec.writeInt(buf, second);
    }
}

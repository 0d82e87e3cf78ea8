package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairCodec implements ByteWriter {

    StringPair pair;

    @Override
    public void writeFirst(ByteBuf buf, int remaining) {
        pair = new StringPair(ByteBufCodec4.readString(buf), ByteBufCodec4.readString(buf));
    }

    public StringPair getPair() {
        return pair;
    }

    public IntPairCodec() {
    }

    public IntPairCodec(StringPair pair) {
        this.pair = pair;
    }

    @Override
    public void writeSecond(ByteBuf buf, int remaining) {
        ByteBufCodec4.writeNullableString(buf, pair.getKey());
        ByteBufCodec4.writeNullableString(buf, pair.getValue());
    }
}

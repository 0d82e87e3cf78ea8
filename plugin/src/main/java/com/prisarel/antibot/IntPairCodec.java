/*
 * Reads and writes a StringPair as two strings in the same order, key first and then value, using
 * VarIntReader.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairCodec implements ByteWriter {

    StringPair pair;

    @Override
    public void writeFirst(ByteBuf buf, int remaining) {
        // Replaces the held pair with two strings read in order, key first.
        pair = new StringPair(VarIntReader.readString(buf), VarIntReader.readString(buf));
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
        // The pair must be set, by writeFirst or the constructor, or this throws a
        // NullPointerException; either part may be null.
        VarIntReader.writeNullableString(buf, pair.getKey());
        VarIntReader.writeNullableString(buf, pair.getValue());
    }
}

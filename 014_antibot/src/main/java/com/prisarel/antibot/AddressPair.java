/*
 * Carries a pair of strings as a packet body: write emits the pair's first string and then its
 * second through ByteBufCodec2, and read rebuilds the pair by reading two strings in that same
 * order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class AddressPair implements PacketCodec {
    private StringPair inner;

    public AddressPair(StringPair inner) {
        this.inner = inner;
    }

    @Override
    public void write(ByteBuf buf, int length) {
        ByteBufCodec2.writeString(buf, this.inner.getFirst());
        ByteBufCodec2.writeString(buf, this.inner.getSecond());
    }

    @Override
    public void read(ByteBuf buf, int length) {
        // Java evaluates arguments left to right, so the first string read becomes the first of
        // the pair.
        this.inner = new StringPair(ByteBufCodec2.readString(buf), ByteBufCodec2.readString(buf));
    }

    public StringPair getInner() {
        return this.inner;
    }
}

/*
 * Carries two strings as one packet: writeTo writes the pair's first and then second string
 * through NIOStreamHelper, and readFrom reads them back in that order into a new StringPair.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DualAddressPacket
implements Packet {
    private StringPair pair;

    public DualAddressPacket() {
    }

    @Override
    public void writeTo(ByteBuf to, int protocolVersion) {
        // The pair must be set by the constructor or by readFrom first; the no-argument
        // constructor leaves it null.
        NIOStreamHelper.writeString(to, this.pair.getFirst());
        NIOStreamHelper.writeString(to, this.pair.getSecond());
    }

    @Override
    public void readFrom(ByteBuf from, int protocolVersion) {
        this.pair = new StringPair(NIOStreamHelper.readString(from), NIOStreamHelper.readString(from));
    }

    public StringPair getPair() {
        return this.pair;
    }

    public DualAddressPacket(StringPair pair) {
        this.pair = pair;
    }
}

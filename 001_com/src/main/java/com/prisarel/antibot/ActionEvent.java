/*
 * Packet part holding a pair of strings, written and read as two consecutive strings; the protocol
 * number is unused.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ActionEvent implements PacketPart {
    private StringPair inner;

    public ActionEvent() {
    }

    public ActionEvent(StringPair inner) {
        this.inner = inner;
    }

    public StringPair getInner() {
        return inner;
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        ByteBufCodec.writeString(buf, this.inner.getFirst());
        ByteBufCodec.writeString(buf, this.inner.getSecond());
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        // Arguments evaluate left to right, so the first string read becomes the first of the
        // pair, matching write.
        this.inner = new StringPair(ByteBufCodec.readDefaultString(buf), ByteBufCodec.readDefaultString(buf));
    }
}

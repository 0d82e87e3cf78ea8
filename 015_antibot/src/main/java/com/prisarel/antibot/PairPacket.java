/*
 * Reads and writes a StringPair as two consecutive strings through PacketIO, ignoring the protocol
 * number; write needs pair set, either by the constructor or by a prior read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class PairPacket implements PacketCodec3 {

    @Getter
    private StringPair pair;

    @Override
    public void read(ByteBuf buf, int protocol) {
        pair = new StringPair(PacketIO.readString(buf), PacketIO.readString(buf));
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        PacketIO.writeString(buf, pair.getFirst());
        PacketIO.writeString(buf, pair.getSecond());
    }
}

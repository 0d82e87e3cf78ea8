/*
 * Carries two strings read and written in a fixed order, first then second, with the version
 * ignored; write needs a pair set by read or the full constructor, since the no-argument
 * constructor leaves it null.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class PairPacket implements Packet2 {

    private StringPair pair;

    @Override
    public void read(ByteBuf buf, int version) {
        pair = new StringPair(BufferUtil.readString(buf), BufferUtil.readString(buf));
    }

    @Override
    public void write(ByteBuf buf, int version) {
        BufferUtil.writeString(buf, pair.getFirst());
        BufferUtil.writeString(buf, pair.getSecond());
    }

}

/*
 * Carries a count, a failure reason and a text through a Netty ByteBuf in a fixed order: a
 * BufferIo int, one reason byte, then a BufferIo string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class CountedMessage implements ByteBufCodec {

    private int count;
    private FailureReason kind;
    private String text;

    @Override
    public void decode4(ByteBuf src, int version) {
        this.count = BufferIo.readInt(src);
        this.kind = FailureReason.fromCode(src.readByte());
        this.text = BufferIo.readString(src);
    }

    @Override
    public void encode(ByteBuf dst, int version) {
        BufferIo.writeInt(dst, count);
        // The reason travels as its ordinal in one byte, which decode4 turns back through
        // FailureReason.fromCode.
        dst.writeByte(kind.ordinal());
        BufferIo.writeString(dst, text);
    }
}

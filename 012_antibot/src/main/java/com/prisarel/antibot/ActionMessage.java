/*
 * Carries an action type and text through a Netty ByteBuf as one type byte then a BufferIo string,
 * read back in the same order they are written.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class ActionMessage implements ByteBufCodec {

    private ActionType type;
    private String text;

    @Override
    public void decode4(ByteBuf src, int version) {
        this.type = ActionType.fromCode(src.readByte());
        this.text = BufferIo.readString(src);
    }

    @Override
    public void encode(ByteBuf dst, int version) {
        // The ordinal goes out as a single byte, which decode4 hands to ActionType.fromCode.
        dst.writeByte(type.ordinal());
        BufferIo.writeString(dst, text);
    }
}

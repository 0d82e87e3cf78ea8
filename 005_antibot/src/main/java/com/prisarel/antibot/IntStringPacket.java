/*
 * Carries a count and a text value to and from a buffer as a var-int followed by a string; read
 * consumes the fields in the same order write emits them, so both must change together.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IntStringPacket implements VersionedPacket {

    private int count;
    private String text;

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeVarInt(buf, count);
        BufferCodec.writeString(buf, text);
    }

    @Override
    public void read(ByteBuf buf, int version) {
        count = BufferCodec.readVarInt(buf);
        text = BufferCodec.readString(buf);
    }
}

/*
 * Writes a three-field record to a Netty ByteBuf and reads it back in the same order: a 24-bit
 * code, then name, then token through BufferIo. The direction argument is ignored both ways.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class DataPacket implements ByteBufCodec {
    private int code;
    private String name;
    private String token;

    @Override
    public void encode(ByteBuf buf, int direction) {
        // writeMedium keeps only the low 24 bits, and readUnsignedMedium returns 0 to 16777215, so
        // a code of -1 writes 0xFFFFFF and decodes as 16777215.
        buf.writeMedium(code);
        BufferIo.writeString(buf, name);
        BufferIo.writeString(buf, token);
    }

    @Override
    public void decode4(ByteBuf buf, int direction) {
        code = buf.readUnsignedMedium();
        name = BufferIo.readString(buf);
        token = BufferIo.readString(buf);
    }
}

/*
 * Packet carrying a name, an unsigned 16-bit index and a pair of strings. write and read use the
 * same field order and ignore the version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PacketEntry implements PacketCodec2 {

    private String name;
    private int index;
    private NamePair data;

    @Override
    public void write(ByteBuf b, int version) {
        BufferUtils.writeString(b, name);
        // Only the low 16 bits are written and read back unsigned, so 0 to 65535 round-trip. For
        // example, 70000 returns as 4464.
        b.writeShort(index);
        // data must be set before writing, or getFirst throws NullPointerException.
        BufferUtils.writeString(b, data.getFirst());
        BufferUtils.writeString(b, data.getSecond());
    }

    @Override
    public void read(ByteBuf b, int version) {
        name = BufferUtils.readString(b);
        index = b.readUnsignedShort();
        data = new NamePair(BufferUtils.readString(b), BufferUtils.readString(b));
    }
}

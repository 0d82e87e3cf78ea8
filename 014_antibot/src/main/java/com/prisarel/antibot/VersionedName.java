/*
 * Message holding a name and a protocol number; read and write use the same order, a string
 * through ByteBufCodec2 and then a two-byte value, and both ignore the version argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class VersionedName implements Message2 {
    private String name;
    private int protocol;

    @Override
    public void read(ByteBuf buf, int version) {
        this.name = ByteBufCodec2.readString(buf);
        // The protocol is read as unsigned, giving 0 to 65535, and writeShort keeps only the low
        // 16 bits of the int.
        this.protocol = buf.readUnsignedShort();
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufCodec2.writeString(buf, this.name);
        buf.writeShort(this.protocol);
    }
}

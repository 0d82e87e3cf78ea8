package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Packet carrying a typed list of strings.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class StringListPacket implements PacketCodec2 {

    StringListType type;
    String[] strings;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(type.ordinal());

        // the empty type carries no strings
        if (type != StringListType.EMPTY) {
            BufferCodec.writeStringArray(buf, strings);
        }
    }

    @Override
    public void read(ByteBuf buf, int version) {
        type = StringListType.fromOrdinal(buf.readByte());

        // the empty type carries no strings
        if (type != StringListType.EMPTY) {
            strings = BufferCodec.readStringArray(buf);
        }
    }
}

/*
 * Packet holding a list mode and an optional string array; write sends the mode ordinal as one
 * byte and then the strings unless the mode is NONE, and read mirrors that order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringListMessage implements Packet {

    private ListMode mode;
    private String[] strings;

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeByte(mode.ordinal());
        // With NONE no array follows, so read must skip it too.
        if (mode != ListMode.NONE) {
            PacketCodec.writeStringArray(buf, strings);
        }
    }

    @Override
    public void read(ByteBuf buf, int version) {
        mode = ListMode.fromId(buf.readByte());
        // For NONE the strings field keeps its previous value.
        if (mode != ListMode.NONE) {
            strings = PacketCodec.readStringArray(buf);
        }
    }
}

/*
 * Packet that pairs an ActionType with a text string, encoded as one byte holding the type's
 * ordinal followed by the string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class TypedStringPacket implements PacketCodec2 {

    @Getter
    private ActionType kind;
    @Getter
    private String text;

    @Override
    public void read(ByteBuf buf, int version) {
        byte kindIndex = buf.readByte();
        this.kind = ActionType.fromOrdinal(kindIndex);
        this.text = BufferCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        // Sending the ordinal ties the wire format to the declaration order of ActionType, so
        // reordering its constants changes what the other side decodes.
        buf.writeByte(kind.ordinal());
        BufferCodec.writeString(buf, text);
    }
}

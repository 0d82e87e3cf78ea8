/*
 * Reads and writes a mode plus an optional string array on a Netty buffer. The mode goes first as
 * one byte holding its enum ordinal, and the strings follow only when the mode is not NONE, so
 * read consumes exactly the layout write produced.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class CommandPacket implements BufferCodec {

    @Getter
    private PayloadMode mode;
    @Getter
    private String[] values;

    @Override
    public void write(ByteBuf buf, int protocol) {
        // writeByte keeps only the low 8 bits, so the ordinal must stay under 256, and reordering
        // PayloadMode constants changes the byte sent for each mode.
        buf.writeByte(mode.ordinal());
        if (mode != PayloadMode.NONE) {
            PacketIO.writeStringArray(buf, values);
        }
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        this.mode = PayloadMode.fromOrdinal(buf.readByte());
        if (this.mode != PayloadMode.NONE) {
            // With NONE nothing is read here, so values keeps whatever it held before; on a no-arg
            // instance that is null.
            this.values = PacketIO.readStringArray(buf);
        }
    }
}

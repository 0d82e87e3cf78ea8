/*
 * Holds an int and a String as one packet field, writing them in the same order that read expects
 * them, so a write followed by a read returns both values.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ByteBufStrings implements PacketField {

    private int number;
    private String text;

    @Override
    public void read(ByteBuf in, int protocolVersion) {
        // The int comes before the string; write must keep this order.
        this.number = PacketBuffers.readInt(in);
        this.text = PacketBuffers.readString(in);
    }

    @Override
    public void write(ByteBuf out, int protocolVersion) {
        PacketBuffers.writeInt(out, number);
        PacketBuffers.writeString(out, text);
    }
}

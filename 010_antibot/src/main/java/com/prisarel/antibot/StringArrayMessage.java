/*
 * Packet body made of one string array, read and written through PacketIO.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class StringArrayMessage implements Packet2 {

    private String[] values;

    /**
     * The protocol version is ignored, so every version uses the same layout.
     */
    @Override
    public void read(ByteBuf input, int version) {
        values = PacketIO.readStringArray(input);
    }

    @Override
    public void write(ByteBuf output, int version) {
        PacketIO.writeStringArray(output, values);
    }
}

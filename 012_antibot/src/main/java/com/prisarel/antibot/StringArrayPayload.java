/*
 * Holds a string array that PacketIO writes to and reads from a Netty ByteBuf. Both codec methods
 * ignore the index argument, and decoding replaces the held array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class StringArrayPayload implements ByteBufCodec {
    private String[] values;

    @Override
    public void encode(ByteBuf buf, int index) {
        PacketIO.writeStringArray(buf, values);
    }

    @Override
    public void decode4(ByteBuf buf, int index) {
        values = PacketIO.readStringArray(buf);
    }
}

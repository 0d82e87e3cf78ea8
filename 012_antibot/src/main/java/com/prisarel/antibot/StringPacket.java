/*
 * Packet holding a single string, which it decodes and encodes with PacketIO's string helpers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringPacket implements BufferCodec {

    private String value;
    @Override
    public void decode4(ByteBuf buf, int indexI) {
        // Replaces any value given to the constructor with the string read from buf.
        this.value = PacketIO.readString(buf);
    }

    @Override
    public void encode(ByteBuf buf, int indexI) {
        PacketIO.writeString(buf, value);
    }
}

/*
 * Carries a single string: decode4 fills it from the buffer with PacketIO.readString and encode
 * writes it back with PacketIO.writeString.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class StringPayload implements BufferCodec {

    private String value;

    @Override
    public void decode4(ByteBuf buf, int lengthLimit) {
        this.value = PacketIO.readString(buf);
    }

    @Override
    public void encode(ByteBuf buf, int maxStringLength) {
        PacketIO.writeString(buf, this.value);
    }

}

/*
 * Packet that holds a pair of strings, read as two strings and written back as two nullable
 * strings in the same order, with the first element before the second.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LoginDataPacket implements Packet {

    /**
     * Stays null after the no-arg constructor until read runs, so calling write before read or
     * without the all-args constructor fails with a NullPointerException on data.
     */
    private StringPair data;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // The first string read becomes the pair's first element and the second becomes its
        // second, matching the order write uses.
        String rawData = PacketCodec2.readString(buf);
        String rawSignature = PacketCodec2.readString(buf);
        this.data = new StringPair(rawData, rawSignature);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketCodec2.writeNullableString(buf, data.getFirst());
        PacketCodec2.writeNullableString(buf, data.getSecond());
    }

}

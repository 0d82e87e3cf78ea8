/*
 * Carries a pair of strings as a packet body, reading and writing them as two consecutive encoded
 * strings in a fixed order.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class AddressPayload implements PacketCodec2 {

    @Getter
    private NamePair data;

    @Override
    public void read(ByteBuf buf, int protocolPacketType) {
        // The first string read becomes the pair's first element, and write emits them in the same
        // order, so a written payload reads back unchanged; the packet type is not used.
        data = new NamePair(BufferCodec.readString(buf), BufferCodec.readString(buf));
    }

    @Override
    public void write(ByteBuf buf, int protocolPacketType) {
        // Requires data to be set first, either by the all-args constructor or by a prior read.
        BufferCodec.writeString(buf, data.getFirst());
        BufferCodec.writeString(buf, data.getSecond());
    }
}

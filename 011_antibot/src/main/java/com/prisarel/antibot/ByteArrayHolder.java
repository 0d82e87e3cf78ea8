package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Packet whose whole body is one byte array, read and written through PacketIO; the protocol
 * argument is ignored in both directions.
 */
@NoArgsConstructor
@AllArgsConstructor
public class ByteArrayHolder implements Packet {

    @Getter private byte[] data;

    @Override
    public void readFrom(ByteBuf buf, int protocol) {
        data = PacketIO.readByteArray(buf);
    }

    @Override
    public void writeTo(ByteBuf buf, int protocol) {
        PacketIO.writeByteArray(buf, data);
    }
}

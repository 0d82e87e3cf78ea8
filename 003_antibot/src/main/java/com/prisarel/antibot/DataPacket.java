/*
 * Carries a length, a count and a byte payload, read and written in that order with the
 * PacketCodec2 varint and byte-array helpers; the version argument is ignored. The no-argument
 * constructor leaves the fields empty until read fills them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class DataPacket implements Packet {

    private int count;
    private int length;
    private byte[] payload;

    /**
     * Takes length before count, matching wire order rather than field order.
     */
    public DataPacket(int length, int count, byte[] payload) {
        this.length = length;
        this.count = count;
        this.payload = payload;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        length = PacketCodec2.readVarInt(buf);
        count = PacketCodec2.readVarInt(buf);
        payload = PacketCodec2.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketCodec2.writeVarInt(buf, length);
        PacketCodec2.writeVarInt(buf, count);
        PacketCodec2.writeByteArray(buf, payload);
    }

}

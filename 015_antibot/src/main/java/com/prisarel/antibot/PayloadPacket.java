/*
 * Packet holding two ints and a byte array; read and write handle width, height and payload in the
 * same order and ignore the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PayloadPacket implements PacketCodec3 {

    private int width;
    private int height;
    private byte[] payload;

    /**
     * Leaves all fields at their defaults so that read can fill them from a buffer.
     */
    public PayloadPacket() {
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.width = PacketIO.readInt(buf);
        this.height = PacketIO.readInt(buf);
        this.payload = PacketIO.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeInt(buf, this.width);
        PacketIO.writeInt(buf, this.height);
        PacketIO.writeByteArray(buf, this.payload);
    }
}

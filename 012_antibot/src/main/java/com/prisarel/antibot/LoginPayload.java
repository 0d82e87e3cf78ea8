/*
 * Packet body of a protocol version, a flags int and a byte array, written and read in that order.
 * decode4 must read the fields in the same order encode writes them, and bufflen is ignored by
 * both.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class LoginPayload implements ByteBufCodec {
    private int protocolVersion;
    private int packetFlags;
    private byte[] payload;

    @Override
    public void decode4(ByteBuf buf, int bufflen) {
        this.protocolVersion = BufferIo.readInt(buf);
        this.packetFlags = BufferIo.readInt(buf);
        this.payload = BufferIo.readByteArray(buf);
    }

    @Override
    public void encode(ByteBuf buf, int bufflen) {
        BufferIo.writeInt(buf, this.protocolVersion);
        BufferIo.writeInt(buf, this.packetFlags);
        BufferIo.writeByteArray(buf, this.payload);
    }
}

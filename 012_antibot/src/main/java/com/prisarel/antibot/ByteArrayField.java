/*
 * Holds a raw byte array that is read from and written to a Netty buffer, with the length handling
 * left to PacketIO's byte-array helpers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Reads and writes a raw byte array.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class ByteArrayField implements ByteBufCodec {

    private byte[] data;

    @Override
    public void decode(ByteBuf buf, int maxLen) {
        // maxLen is not passed on, so any size limit comes from PacketIO alone.
        data = PacketIO.readByteArray(buf);
    }

    @Override
    public void encode(ByteBuf buf, int minLen) {
        PacketIO.writeByteArray(buf, data);
    }
}

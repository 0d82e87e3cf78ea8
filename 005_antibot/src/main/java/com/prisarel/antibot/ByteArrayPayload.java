/*
 * Holds a raw byte array that is read from and written to a Netty buffer through BufferCodec's
 * byte-array routines.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ByteArrayPayload implements PacketCodec2 {
    private byte[] data;

    @Override
    public void read(ByteBuf buf, int index) {
        // Replaces any array held before; the index argument plays no part in reading or writing.
        this.data = BufferCodec.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int index) {
        BufferCodec.writeByteArray(buf, this.data);
    }

}

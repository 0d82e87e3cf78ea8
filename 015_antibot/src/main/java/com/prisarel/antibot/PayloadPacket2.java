/*
 * Packet carrying a raw byte array through Payload's byte-array helpers, ignoring the protocol
 * number; data is null until read or the full constructor sets it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class PayloadPacket2 implements Packet {

    private byte[] data;

    @Override
    public void read(ByteBuf buf, int protocol) {
        this.data = Payload.readByteArray(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocol) {
        Payload.writeByteArray(buf, this.data);
    }
}

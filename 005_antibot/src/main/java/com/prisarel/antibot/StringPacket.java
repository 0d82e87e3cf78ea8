/*
 * Packet body holding one string, read from and written to a Netty buffer through BufferCodec; the
 * protocol version is ignored both ways.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class StringPacket implements PacketCodec2 {
    private String text;

    @Override
    public void read(ByteBuf buf, int version) {
        this.text = BufferCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        BufferCodec.writeString(buf, text);
    }
}

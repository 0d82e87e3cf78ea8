/*
 * A packet holding one string, which it reads from and writes to the buffer through PacketIO.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor @NoArgsConstructor
public class StringPacket implements PacketCodec3 {

    @Getter private String text;

    @Override
    public void read(ByteBuf buf, int version) {
        // The protocol version is ignored, so every version uses the same single-string layout.
        this.text = PacketIO.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketIO.writeString(buf, this.text);
    }
}

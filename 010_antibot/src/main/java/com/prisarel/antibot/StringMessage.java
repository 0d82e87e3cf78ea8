/*
 * A packet holding one string, read and written through PacketIO; protocolVersion is ignored, so
 * the wire format is the same for every version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringMessage implements Packet {
    private String text;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.text = PacketIO.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeString(buf, this.text);
    }
}

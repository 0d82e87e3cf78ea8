/*
 * Packet carrying one string, written with ByteBufCodec.writeString and read back with
 * readDefaultString; both directions ignore the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class TextPacket implements Packet2 {
    @Getter
    private String text;

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufCodec.writeString(buf, text);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        text = ByteBufCodec.readDefaultString(buf);
    }
}

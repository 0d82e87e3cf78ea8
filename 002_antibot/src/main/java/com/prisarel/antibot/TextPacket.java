package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import lombok.Getter;

/**
 * A packet holding one string, read and written by VarIntStringCodec. protocolVersion is ignored,
 * so every version uses the same encoding.
 */
public class TextPacket implements Packet2 {

    @Getter
    private String text;

    /**
     * Leaves text null until read fills it.
     */
    public TextPacket() {
    }

    public TextPacket(String text) {
        this.text = text;
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        text = VarIntStringCodec.readString(buf);
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        VarIntStringCodec.writeString(buf, text);
    }
}

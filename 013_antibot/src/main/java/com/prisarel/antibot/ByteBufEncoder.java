package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteBufEncoder implements Packet {
    private final MessagePacket codec;

    public ByteBufEncoder(MessagePacket codec) {
        this.codec = codec;
    }

    @Override
    public void writeTo(ByteBuf buf, OptionSet options) {
        codec.encode(buf, options);
    }

    @Override
    public ProtocolState kind() {
        return ProtocolState.MESSAGE;
    }
}

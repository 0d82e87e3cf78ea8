package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class PacketFrame {
    private final String name;
    private final ByteBuf trailer;
    private final ByteBuf[] parts;

    public PacketFrame(String name, ByteBuf[] parts, ByteBuf trailer) {
        this.name = name;
        this.parts = parts;
        this.trailer = trailer;
    }

    @CheckReturnValue
    public ByteBuf buildFrame(Channel channel, ProtocolFeature feature) {
        ByteBuf part = parts[feature.ordinal()];
        ByteBuf frame = channel.alloc().ioBuffer(part.readableBytes() + trailer.readableBytes());
        frame.writeBytes(part.duplicate().retain());
        frame.writeBytes(trailer.duplicate().retain());
        return frame;
    }

    public String getName() {
        return name;
    }
}

/*
 * Builds one outgoing buffer per call by joining the prefix stored for the given ProtocolDirection
 * with a shared suffix.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketFramer {

    @Getter private final String label;
    private final ByteBuf[] buffers;
    private final ByteBuf suffix;

    @CheckReturnValue
    public ByteBuf frame(Channel channel, ProtocolDirection direction) {
        ByteBuf prefix = buffers[direction.ordinal()];
        // Sized to both parts, so the two writes below fit without growing the buffer.
        ByteBuf framed = channel.alloc().ioBuffer(prefix.readableBytes() + suffix.readableBytes());
        // The duplicate has its own reader index, so copying from it leaves the stored buffers
        // unread for the next call.
        framed.writeBytes(prefix.duplicate().retain());
        framed.writeBytes(suffix.duplicate().retain());
        return framed;
    }
}

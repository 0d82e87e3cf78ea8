/*
 * Builds a packet by copying a per-type prefix and one shared suffix into a new buffer of exactly
 * their combined size.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketBuilder {

    @Getter
    private final String label;
    private final ByteBuf[] prefixes;
    private final ByteBuf suffix;

    @CheckReturnValue
    public ByteBuf build(Channel channel, PacketType type) {
        // prefixes must hold one entry for each PacketType constant, indexed by ordinal.
        ByteBuf prefix = this.prefixes[type.ordinal()];
        ByteBuf buf = channel.alloc().ioBuffer(prefix.readableBytes() + this.suffix.readableBytes());
        // Reading through duplicates leaves the shared buffers' reader indexes unchanged, so later
        // builds copy the same bytes again.
        buf.writeBytes(prefix.duplicate().retain());
        buf.writeBytes(this.suffix.duplicate().retain());
        return buf;
    }
}

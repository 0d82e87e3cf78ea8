/*
 * Holds a named packet as one prefix buffer per PacketContext plus a shared suffix. assemble joins
 * the chosen prefix and the suffix into a new buffer allocated from the channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class PacketFrame {

    final ByteBuf suffix;
    final ByteBuf[] prefixes;
    final String name;

    public PacketFrame(String name, ByteBuf[] prefixes, ByteBuf suffix) {
        this.name = name;
        this.prefixes = prefixes;
        this.suffix = suffix;
    }

    @CheckReturnValue
    public ByteBuf assemble(Channel channel, PacketContext packetContext) {
        // prefixes needs an entry for each PacketContext ordinal used.
        ByteBuf prefix = prefixes[packetContext.ordinal()];
        ByteBuf buf = channel.alloc().ioBuffer(prefix.readableBytes() + suffix.readableBytes());
        // Duplicates have their own reader indexes, so the stored buffers keep theirs and the
        // frame can be assembled again.
        buf.writeBytes(prefix.duplicate().retain());
        buf.writeBytes(suffix.duplicate().retain());
        return buf;
    }

    public String getName() {
        return this.name;
    }


}

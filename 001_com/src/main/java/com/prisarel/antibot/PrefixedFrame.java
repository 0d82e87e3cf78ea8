/*
 * Builds an outgoing buffer from a prefix picked per ProtocolVersion and a suffix shared by all
 * versions, with a label stored alongside.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class PrefixedFrame {
    private final ByteBuf suffix;
    private final ByteBuf[] prefixes;
    private final String label;

    public PrefixedFrame(String label, ByteBuf[] prefixes, ByteBuf suffix) {
        this.label = label;
        this.prefixes = prefixes;
        this.suffix = suffix;
    }

    @CheckReturnValue
    public ByteBuf combine(Channel ch, ProtocolVersion protocolVersion) {
        // prefixes needs an entry for every ProtocolVersion ordinal; a shorter array throws here.
        ByteBuf prefix = prefixes[protocolVersion.ordinal()];
        // Capacity is exactly both readable lengths, taken from the channel's allocator, and the
        // caller owns the result.
        ByteBuf merged = ch.alloc().ioBuffer(prefix.readableBytes() + suffix.readableBytes());
        // Reading from duplicates leaves the stored buffers' reader indices unchanged, so the
        // frame can be combined again.
        merged.writeBytes(prefix.duplicate().retain());
        merged.writeBytes(suffix.duplicate().retain());
        return merged;
    }

    public String getLabel() {
        return label;
    }
}

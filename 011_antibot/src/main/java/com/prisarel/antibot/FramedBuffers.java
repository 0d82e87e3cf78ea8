/*
 * Holds a named set of prebuilt buffers, one per protocol direction, plus a tail shared by every
 * direction, and on each assemble call joins the matching buffer with the tail in a fresh buffer
 * from the channel's allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public class FramedBuffers {

    private final String name;
    private final ByteBuf[] buffers;
    private final ByteBuf tail;

    public FramedBuffers(String name, ByteBuf[] buffers, ByteBuf tail) {
        this.name = name;
        this.buffers = buffers;
        this.tail = tail;
    }

    // Copies the buffer chosen by the direction's ordinal, followed by the shared tail, into a new buffer.
    @CheckReturnValue
    public ByteBuf assemble(Channel channel, ProtocolDirection d) {
        // Indexing by ordinal means the array needs one entry per direction, in the enum's
        // declaration order.
        ByteBuf registeredBuffers = buffers[d.ordinal()];
        ByteBuf buf = channel.alloc().ioBuffer(registeredBuffers.readableBytes() + tail.readableBytes());
        // Reading through a duplicate leaves the stored buffer's reader index untouched, so later
        // calls can copy the same bytes again.
        buf.writeBytes(registeredBuffers.duplicate().retain());
        buf.writeBytes(tail.duplicate().retain());
        return buf;
    }

    public String getName() {
        return name;
    }
}

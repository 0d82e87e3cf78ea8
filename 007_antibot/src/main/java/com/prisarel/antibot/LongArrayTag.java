/*
 * Holds, for one named entry, a prebuilt byte buffer per protocol version plus a shared tail. It
 * joins the client's version buffer and the tail into a new buffer allocated from the channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class LongArrayTag {

    @Getter
    private final String name;

    private final ByteBuf[] buffers;
    private final ByteBuf tail;

    @CheckReturnValue
    public ByteBuf assemble(Channel channel, ProtocolVersion clientVersion) {
        // buffers is indexed by ProtocolVersion ordinal, so it needs an entry for every version a
        // client can report.
        ByteBuf buffer = buffers[clientVersion.ordinal()];
        ByteBuf edited = channel.alloc().ioBuffer(buffer.readableBytes() +
            tail.readableBytes());
        // Writing from duplicates leaves the stored buffers' reader indexes unchanged, so they can
        // be assembled again. The new buffer is sized exactly and belongs to the caller.
        edited.writeBytes(buffer.duplicate().retain());
        edited.writeBytes(tail.duplicate().retain());
        return edited;
    }
}

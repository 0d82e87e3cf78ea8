/*
 * Keeps prebuilt bytes for each protocol version plus a shared suffix, and joins the version's
 * part and the suffix into one new buffer per call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class PacketPayload {

    private final @Getter String name;
    private final ByteBuf[] parts;
    private final ByteBuf suffix;

    @CheckReturnValue
    public ByteBuf assemble(Channel channel, ProtocolVersion version) {
        // Parts are indexed by the version's ordinal, so the array needs an entry for every
        // protocol version.
        ByteBuf part = parts[version.ordinal()];
        // Sized to the two readable lengths added together, so both writes fit without the buffer
        // growing.
        ByteBuf result = channel.alloc().ioBuffer(part.readableBytes() + suffix.readableBytes());
        result.writeBytes(part.duplicate().retain());
        result.writeBytes(suffix.duplicate().retain());
        return result;
    }

}

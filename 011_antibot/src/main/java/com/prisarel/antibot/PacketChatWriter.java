/*
 * Builds chat packets: encodeChat writes packet id 0 as a VarInt, lets writeChatBody append the
 * body for a direction, and encodeBuffer wraps the result as a CompositeBuffer when stageless or a
 * LengthPrefixedBuffer otherwise. encodeTriple makes three stageless copies from the shared
 * allocator, while encodeChannel makes one length-prefixed copy from the channel's own allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketChatWriter {

    void writeChat(ByteBuf buf, ProtocolDirection direction, String message);

    default PacketHandler wrapString(String s) {
        return new PacketHandler(s, this);
    }

    // Encodes the message once for each of the three directions
    @CheckReturnValue
    default StateHandlers encodeTriple(String s) {
        BufferHolder primaryBuffer = encodeChat(AllocatorProvider.getAllocator().ioBuffer(), ProtocolDirection.PRIMARY, s, true);
        BufferHolder secondaryBuffer = encodeChat(AllocatorProvider.getAllocator().ioBuffer(), ProtocolDirection.SECONDARY, s, true);
        BufferHolder tertiaryBuffer = encodeChat(AllocatorProvider.getAllocator().ioBuffer(), ProtocolDirection.TERTIARY, s, true);
        return new StateHandlers(primaryBuffer, secondaryBuffer, tertiaryBuffer);
    }

    @CheckReturnValue
    default EncryptedStrings3 encodeChannel(Channel channel, ProtocolDirection direction, String s) {
        // Allocating from channel.alloc() ties the buffer to that channel's allocator; false
        // selects the length-prefixed wrapper.
        BufferHolder buffer = encodeChat(channel.alloc().ioBuffer(), direction, s, false);
        return new EncryptedStrings3(buffer, direction);
    }

    default BufferHolder encodeChat(ByteBuf headerBuf, ProtocolDirection direction, String s, boolean stageless) {
        return encodeBuffer(
                headerBuf, stageless, 0, buf -> writeChatBody(buf, direction, s));
    }

    @CheckReturnValue
    default BufferHolder encodeBuffer(
            ByteBuf headerBuf, boolean stageless, int packetId, Consumer<ByteBuf> writer) {
        // The id must be written first because the writer appends the body right after it in the
        // same buffer.
        ProtocolUtils.writeVarInt(headerBuf, packetId);
        writer.accept(headerBuf);
        // Either wrapper is built on headerBuf's own allocator, so no second allocator is
        // involved.
        return stageless
                ? new CompositeBuffer(headerBuf.alloc(), headerBuf)
                : new LengthPrefixedBuffer(headerBuf.alloc(), headerBuf);
    }

    void writeChatBody(ByteBuf buf, ProtocolDirection direction, String message);
}

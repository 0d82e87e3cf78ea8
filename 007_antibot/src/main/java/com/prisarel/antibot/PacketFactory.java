/*
 * Builds encoded outgoing buffers from strings, leaving the byte-level string writing to
 * implementations. encodeBuffer is the single path: it writes a varint, lets a callback write the
 * body into the same buffer, then wraps that buffer as a CompositeBuffer when buffered is true or
 * a PrefixedByteBuf otherwise. createPacket encodes one version into a buffer from the channel's
 * allocator, and createMultiPacket encodes the same text once each for PRIMARY, SECONDARY and
 * TERTIARY from a shared allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketFactory {

    void writeLiteral(ByteBuf buf, ProtocolVersion options, String text);
    
    void writeString(ByteBuf buf, ProtocolVersion options, String text);

    // --- default methods ---
    
    default PacketSerializer bindName(String text) {
        return new PacketSerializer(text, this);
    }

    @CheckReturnValue
    default StringDecoder4 createPacket(Channel channel,
            ProtocolVersion options, String text) {
        return new StringDecoder4(encodeString(channel.alloc().ioBuffer(), options, text, false), options);
    }

    @CheckReturnValue
    default ThreeStageRouter createMultiPacket(String text) {
        return new ThreeStageRouter(
                encodeString(BotDetectionState.getAllocator().ioBuffer(), ProtocolVersion.PRIMARY, text, true),
                encodeString(BotDetectionState.getAllocator().ioBuffer(), ProtocolVersion.SECONDARY, text, true),
                encodeString(BotDetectionState.getAllocator().ioBuffer(), ProtocolVersion.TERTIARY, text, true)
        );
    }

    default VarIntSerializable encodeString(ByteBuf buf, ProtocolVersion options, String text, boolean buffered) {
        // The leading varint is always 0 here, and the body is written through writeLiteral, not
        // writeString.
        return encodeBuffer(buf, buffered, 0, out -> writeLiteral(out, options, text));
    }
    
    @CheckReturnValue
    default VarIntSerializable encodeBuffer(ByteBuf buf, boolean buffered, int varInt, Consumer<ByteBuf> builder) {
        ByteBufCodec2.writeVarint(buf, varInt);
        builder.accept(buf);
        return buffered ? new CompositeBuffer(buf.alloc(), buf) : new PrefixedByteBuf(buf.alloc(), buf);
    }

}

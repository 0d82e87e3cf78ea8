package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

/**
 * Encodes strings into packet buffers.
 */
public interface ChannelStringEncoder {

    /**
     * Encodes the given string.
     *
     * @param str String to encode.
     */
    String encode(String str);

    /**
     * Encodes the string into a buffer allocated by the channel.
     *
     * @param ch Channel whose allocator provides the buffer.
     * @param str String to encode.
     */
    @CheckReturnValue
    default ConnectionWrapper3 encodeToBuffer(Channel ch, String str) {
        // The buffer comes from the channel's own allocator rather than the default one.
        ByteBuf buf = ch.alloc().ioBuffer();
        // Throws ClassCastException unless the implementation is also a ChannelProvider.
        ChannelProvider chp = (ChannelProvider) this;
        ConnectionWrapper<ByteBuf> wrapper = chp.encodeString(buf, str, false);
        return new ConnectionWrapper3(wrapper);
    }

    /**
     * Writes the length prefix into the buffer, lets the writer fill it and
     * wraps the result.
     *
     * @param in Buffer to write into.
     * @param forceComposite Whether to wrap the buffer together with its allocator.
     * @param supplementaryLength Value written before the contents.
     * @param writer Operator to apply mutations to the received {@link ByteBuf} object.
     */
    @CheckReturnValue
    default VarIntPacket encodeInto(ByteBuf in, boolean forceComposite, int supplementaryLength, Consumer<ByteBuf> writer) {
        VarIntPacket result;
        // The VarInt is written as given and never recomputed from what writer adds, so callers
        // must pass the final value.
        ByteBufCodec.writeVarInt(in, supplementaryLength);
        // Writer appends after the prefix, so its bytes follow the VarInt in the same buffer.
        writer.accept(in);
        // Both branches wrap the same buffer. Only the composite one also keeps its allocator.
        if (forceComposite) {
            ByteBufAllocator alloc = in.alloc();
            result = new PacketBatch(alloc, in);
        } else {
            result = new BufferedPacket(in);
        }
        return result;
    }

    /**
     * Encodes the string into a buffer from the default allocator.
     *
     * @param str String to encode.
     */
    @CheckReturnValue
    default ConnectionWrapper3 encodeString(String str) {
        // With no channel to ask, the process-wide default allocator supplies the buffer.
        ByteBufAllocator allocator = ByteBufAllocator.DEFAULT;
        ByteBuf buf = allocator.ioBuffer();
        ChannelProvider chp = (ChannelProvider) this;
        // Differs from encodeToBuffer only in the allocator and in passing true instead of false.
        ConnectionWrapper<ByteBuf> wrapper = chp.encodeString(buf, str, true);
        return new ConnectionWrapper3(wrapper);
    }
}

/*
 * Builds encoded packet buffers from a string. Implementations supply writeString for the body.
 * createEncoded passes that to wrap, which writes a VarInt id of 0 first and then wraps the buffer
 * as merged or length-prefixed. createPacket encodes for a single part using the channel's
 * allocator and hands the result to a StringDecryptor. createPacketGroup encodes the same string
 * once for each of PRIMARY, SECONDARY and TERTIARY from the shared allocator and bundles the three
 * in a BufferSelector.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketBuilder {

    void writeString(ByteBuf byteBuf, CaptchaPart captchaPart, String string);

    default PacketCodec2 toPayload(String string) {
        return new PacketCodec2(string, this);
    }

    void encode(ByteBuf byteBuf, CaptchaPart captchaPart, String string);

    @CheckReturnValue
    default StringDecryptor createPacket(Channel channel, CaptchaPart captchaPart, String string) {
        // The merged flag is false here, so the single-part result is always a PrefixedByteBuf.
        return new StringDecryptor(this.createEncoded(channel.alloc().ioBuffer(),
                captchaPart, string, false), captchaPart);
    }

    @CheckReturnValue
    default BufferSelector createPacketGroup(String string) {
        // Each of the three parts gets its own fresh buffer, because the body written may differ
        // per part.
        VarIntPacket primary = createEncoded(AllocatorProvider.getAllocator()
                .ioBuffer(), CaptchaPart.PRIMARY, string, true);
        VarIntPacket secondary = createEncoded(AllocatorProvider.getAllocator()
                .ioBuffer(), CaptchaPart.SECONDARY, string, true);
        VarIntPacket tertiary = createEncoded(AllocatorProvider.getAllocator()
                .ioBuffer(), CaptchaPart.TERTIARY, string, true);
        return new BufferSelector(primary, secondary, tertiary);
    }

    default VarIntPacket createEncoded(ByteBuf buf, CaptchaPart captchaPart, String string, boolean merged) {
        // The id is fixed at 0, so every packet made this way starts with the single VarInt byte
        // 0x00.
        return this.wrap(buf, merged, 0, byteBuf -> this.writeString(byteBuf, captchaPart, string));
    }

    @CheckReturnValue
    default VarIntPacket wrap(ByteBuf buf, boolean merged, int id, Consumer<ByteBuf> consumer) {
        // The id must be written before the consumer runs, so that the body follows it in the
        // buffer.
        VarIntWriter.writeVarInt(buf, id);
        consumer.accept(buf);
        // The merged flag only picks the wrapper type; both wrappers receive the same buffer and
        // its allocator.
        if (merged) {
            return new MergedBuffer(buf.alloc(), buf);
        }
        return new PrefixedByteBuf(buf.alloc(), buf);
    }
}

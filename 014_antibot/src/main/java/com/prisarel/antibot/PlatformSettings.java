/*
 * Encodes strings into Netty buffers: a VarInt length prefix, then a body written by the
 * platform's writeBody, and the buffer is wrapped in a composite or plain node. encodeAll makes
 * one encoding per context from the shared allocator, and encodeChannel makes one for a single
 * context from a channel's allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PlatformSettings {

    void writeBody(ByteBuf buf, EncodeContext context, String string);

    default Node2 encodeString(ByteBuf buf, EncodeContext context, String string, boolean composite) {
        // The length passed is always 0, so every string encoded this way starts with a VarInt 0
        // before its body.
        return this.encodeConsumed(buf, composite, 0, body -> this.writeBody(body, context, string));
    }

    @CheckReturnValue
    default Node2 encodeConsumed(ByteBuf buf, boolean composite, int length, Consumer<ByteBuf> consumer) {
        // The prefix is written first, so the consumer's bytes follow it in the same buffer.
        BufferHelper.writeVarInt(buf, length);
        consumer.accept(buf);
        // The flag only picks the wrapper type; both wrappers get the same allocator and buffer.
        if (composite) {
            return new CompositeBuffer(buf.alloc(), buf);
        } else {
            return new PacketBuffer(buf.alloc(), buf);
        }
    }

    default StringPayload createPayload(String string) {
        return new StringPayload(string, this);
    }

    void writeHeader(ByteBuf buf, EncodeContext context, String string);

    @CheckReturnValue
    default AbstractResolver encodeAll(String string) {
        // Each context gets its own new buffer, and all three are composite; the resolver holds
        // them in primary, secondary, tertiary order.
        Node2 bufPrimary = this.encodeString(AntiBotStateReader.getAllocator().ioBuffer(), EncodeContext.PRIMARY, string, true);
        Node2 bufSecondary = this.encodeString(AntiBotStateReader.getAllocator().ioBuffer(), EncodeContext.SECONDARY, string, true);
        Node2 bufTertiary = this.encodeString(AntiBotStateReader.getAllocator().ioBuffer(), EncodeContext.TERTIARY, string, true);
        return new AbstractResolver(bufPrimary, bufSecondary, bufTertiary);
    }

    @CheckReturnValue
    default StringCipher4 encodeChannel(Channel channel, EncodeContext context, String string) {
        // Uses the channel's allocator and a plain, non-composite wrapper, and the result keeps
        // the context it was encoded for.
        return new StringCipher4(this.encodeString(channel.alloc().ioBuffer(), context, string, false), context);
    }

}

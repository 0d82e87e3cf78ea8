/*
 * Turns a text message into framed packet buffers. Implementations write the body or header for a
 * protocol version. The default methods write packet id 0 as a VarInt, append the body, then wrap
 * the buffer as a MergedByteBuf when compressed or as a LengthPrefixedBuffer otherwise.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface MessageCodec {

    void writeBody(ByteBuf buf, ProtocolVersion version, String text);

    void writeHeader(ByteBuf buf, ProtocolVersion version, String text);

    @CheckReturnValue
    default Frame buildFrame(ByteBuf buf, boolean compressed, int id, Consumer<ByteBuf> consumer) {
        ByteBufCodec.writeVarInt(buf, id);
        consumer.accept(buf);
        if (compressed) {
            return new MergedByteBuf(buf.alloc(), buf);
        }
        return new LengthPrefixedBuffer(buf.alloc(), buf);
    }

    /**
     * Encodes the same text for the latest, 1.13 and 1.12 protocols with buffers from
     * BotDetector's shared allocator, so a FallbackPacketSelector can choose among the three.
     */
    @CheckReturnValue
    default FallbackPacketSelector encodeText(String text) {
        Frame latest = encodeWith(BotDetector.getAllocator().ioBuffer(), ProtocolVersion.LATEST, text, true);
        Frame legacy1_13 = encodeWith(BotDetector.getAllocator().ioBuffer(), ProtocolVersion.V1_13, text, true);
        Frame legacy1_12 = encodeWith(BotDetector.getAllocator().ioBuffer(), ProtocolVersion.V1_12, text, true);
        return new FallbackPacketSelector(latest, legacy1_13, legacy1_12);
    }

    default Frame encodeWith(ByteBuf buffer, ProtocolVersion version, String text, boolean compressed) {
        return buildFrame(buffer, compressed, 0, buf -> writeBody(buf, version, text));
    }

    default NamedWriter createStringWriter(String text) {
        return new NamedWriter(text, this);
    }

    /**
     * Uses the channel's own allocator and the uncompressed wrapper, producing one frame for one
     * version.
     */
    @CheckReturnValue
    default StringDecoder10 encodeToChannel(Channel channel, ProtocolVersion version, String text) {
        return new StringDecoder10(encodeWith(channel.alloc().ioBuffer(), version, text, false), version);
    }
}

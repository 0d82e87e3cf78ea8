/*
 * Turns a text into framed packet buffers: frame writes the packet id as a VarInt, lets a writer
 * append the body, then wraps the buffer as a CompositeBuffer or a LengthPrefixedBuffer. encode
 * uses packet id 0 and writeLegacyPlaceholder as the body writer. encodeVariants prepares
 * composite packets for all three PacketType values from the BotVerifier allocator, while
 * writeToChannel builds one non-composite packet from the channel's own allocator and pairs it
 * with its type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketEncoder {

    void write(ByteBuf buf, PacketType type, String text);

    @CheckReturnValue
    default CompositeHandler encodeVariants(String text) {
        // Each variant gets its own buffer, so the three packets never share bytes.
        ByteBuf primaryBuf = BotVerifier.getAllocator().ioBuffer();
        WrappedPacket primaryPacket = encode(primaryBuf, PacketType.PRIMARY, text, true);

        ByteBuf secondaryBuf = BotVerifier.getAllocator().ioBuffer();
        WrappedPacket secondaryPacket = encode(secondaryBuf, PacketType.SECONDARY, text, true);

        ByteBuf tertiaryBuf = BotVerifier.getAllocator().ioBuffer();
        WrappedPacket tertiaryPacket = encode(tertiaryBuf, PacketType.TERTIARY, text, true);

        return new CompositeHandler(primaryPacket, secondaryPacket, tertiaryPacket);
    }

    @CheckReturnValue
    default StringDecryptor4 writeToChannel(Channel channel, PacketType type, String text) {
        ByteBuf buf = channel.alloc().ioBuffer();
        return new StringDecryptor4(encode(buf, type, text, false), type);
    }

    void writeLegacyPlaceholder(ByteBuf buf, PacketType type, String text);

    // Writes the packet id and body, then wraps the buffer.
    @CheckReturnValue
    default WrappedPacket frame(ByteBuf buf, boolean composite, int packetId, Consumer<ByteBuf> writer) {
        PacketBuffers.writeVarInt(buf, packetId);
        writer.accept(buf);

        if (composite) {
            return new CompositeBuffer(buf.alloc(), buf);
        }

        return new LengthPrefixedBuffer(buf.alloc(), buf);
    }

    default WrappedPacket encode(ByteBuf buf, PacketType type, String text, boolean composite) {
        // Every packet built this way carries id 0.
        return frame(buf, composite, 0, o -> writeLegacyPlaceholder(o, type, text));
    }

    default MessagePacket toPacket(String text) {
        return new MessagePacket(text, this);
    }
}

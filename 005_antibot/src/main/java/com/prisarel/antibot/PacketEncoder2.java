/*
 * Frames string payloads into Netty buffers. Every path writes a varint marker of 0, lets the
 * implementor's writeBody append the body, and then wraps the buffer in one of two packet types,
 * chosen by whether it is to be retained. encodeChannel allocates from the channel and wraps the
 * unretained result in a resolver. encodeString allocates from the shared VersionChecker allocator
 * and yields retained packets for all three packet types. Implementations supply writeBody and
 * writeMessage.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketEncoder2 {

    @CheckReturnValue
    default EncryptedStringResolver encodeChannel(Channel channel, PacketType msgId, String raw) {
        // The buffer comes from the channel's own allocator, so its kind follows that channel's
        // configuration; ioBuffer prefers a direct buffer where the allocator supports one.
        ByteBuf scratchBuffer = channel.alloc().ioBuffer();
        VarIntPacket packet = encodeBuffer(scratchBuffer, msgId, raw, false);
        return new EncryptedStringResolver(packet, msgId);
    }

    default VarIntPacket encodeBuffer(ByteBuf scratchBuffer, PacketType msgId, String rawString, boolean retained) {
        return writeFramed(scratchBuffer, retained, 0, writer -> this.writeBody(writer, msgId, rawString));
    }

    // Encodes the same string once for each of the three packet variants.
    @CheckReturnValue
    default HandlerTriple encodeString(String rawString) {
        VarIntPacket m0 = this.encodeBuffer(VersionChecker.getAllocator().ioBuffer(), PacketType.PRIMARY, rawString, true);
        VarIntPacket m1 = this.encodeBuffer(VersionChecker.getAllocator().ioBuffer(), PacketType.SECONDARY, rawString, true);
        VarIntPacket m2 = this.encodeBuffer(VersionChecker.getAllocator().ioBuffer(), PacketType.TERTIARY, rawString, true);
        return new HandlerTriple(m0, m1, m2);
    }

    @CheckReturnValue
    default VarIntPacket writeFramed(ByteBuf buf, boolean retained, int marker, Consumer<ByteBuf> bodyWriter) {
        ByteBufCodec.writeVarInt(buf, marker);
        bodyWriter.accept(buf);
        if (retained) {
            return new CombinedBuffer(buf.alloc(), buf);
        }
        return new LengthPrefixedBuf(buf.alloc(), buf);
    }

    void writeBody(ByteBuf bodyBuf, PacketType msgId, String content);

    default PayloadWriter createPacket(String string) {
        return new PayloadWriter(string, this);
    }

    void writeMessage(ByteBuf scratchBuffer, PacketType msgId, String rawString);
}

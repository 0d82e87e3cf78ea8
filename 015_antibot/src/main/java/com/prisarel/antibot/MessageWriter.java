/*
 * Encodes a text message into Netty buffers as a packet. Implementers supply writeMessage and
 * writeText, and the defaults send encodeMessage through finishBuffer. finishBuffer writes a
 * VarInt packet id, runs the payload writer, and then wraps the buffer according to whether it is
 * reusable. buildMessages returns three reusable encodings of one text, one for each PacketFlag.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface MessageWriter {

    void writeMessage(ByteBuf buf, PacketFlag flag, String message);

    void writeText(ByteBuf buf, PacketFlag flag, String message);

    default BufferCapacityPolicy encodeMessage(ByteBuf buf, PacketFlag flag, String message, boolean reusable) {
        // The packet id is fixed at 0, and the payload comes from writeMessage with the given flag
        // and text.
        return finishBuffer(buf, reusable, 0, byteBuf -> writeMessage(byteBuf, flag, message));
    }

    @CheckReturnValue
    default CompositeHandler buildMessages(String text) {
        // Each flag gets its own new buffer from the shared allocator, so the three wrappers are
        // built over separate buffers.
        BufferCapacityPolicy type2 = encodeMessage(AntiBotGuard.getAllocator().ioBuffer(), PacketFlag.PRIMARY, text, true);
        BufferCapacityPolicy type27 = encodeMessage(AntiBotGuard.getAllocator().ioBuffer(), PacketFlag.SECONDARY, text, true);
        BufferCapacityPolicy type29 = encodeMessage(AntiBotGuard.getAllocator().ioBuffer(), PacketFlag.TERTIARY, text, true);
        return new CompositeHandler(type2, type27, type29);
    }

    default PacketCodec2 toTextMessage(String string) {
        return new PacketCodec2(string, this);
    }

    // Writes the packet id as a VarInt, then the payload, and wraps the buffer.
    @CheckReturnValue
    default BufferCapacityPolicy finishBuffer(ByteBuf buffer, boolean reusable, int packetId, Consumer<ByteBuf> consumer) {
        // The id is written before the consumer runs so that it comes ahead of the payload in the
        // buffer.
        FrameLengthReader.writeVarInt(buffer, packetId);
        consumer.accept(buffer);
        if (reusable) {
            return new CompositeBuffer(buffer.alloc(), buffer);
        }
        return new LengthPrefixedBuffer(buffer.alloc(), buffer);
    }

    @CheckReturnValue
    default StringDecryptor4 encodeForChannel(Channel channel, PacketFlag flag, String message) {
        // Takes the buffer from the channel's allocator and passes reusable as false, so
        // finishBuffer wraps it in a LengthPrefixedBuffer.
        BufferCapacityPolicy packetType = encodeMessage(channel.alloc().ioBuffer(), flag, message, false);
        return new StringDecryptor4(packetType, flag);
    }
}

/*
 * Serializes a string into packet buffers. encodeWith writes a VarInt packet id and then lets a
 * body writer append the payload, and the release flag decides which holder wraps the buffer.
 * encode always uses id 0 with writeBody as the body. The channel variant allocates from the
 * channel for one version, and encodeAll builds one buffer per ProtocolVersion from the platform
 * allocator for a BotResponse.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketEncoder {

    @CheckReturnValue
    default StringDecryptor7 encode(Channel channel, ProtocolVersion version, String data) {
        // Passing release as false makes encodeWith wrap the buffer in a CopyingBufferHolder.
        return new StringDecryptor7(encode(channel.alloc().ioBuffer(), version, data, false), version);
    }

    @CheckReturnValue
    default BotResponse encodeAll(String data) {
        // Each of the three versions gets its own freshly allocated buffer, and release as true
        // selects ConcatenatedBuffer for all of them.
        VarIntSized byteBuf1 = encode(PlatformInfo.getAllocator().ioBuffer(), ProtocolVersion.first, data, true);
        VarIntSized byteBuf2 = encode(PlatformInfo.getAllocator().ioBuffer(), ProtocolVersion.second, data, true);
        VarIntSized byteBuf3 = encode(PlatformInfo.getAllocator().ioBuffer(), ProtocolVersion.third, data, true);
        return new BotResponse(byteBuf1, byteBuf2, byteBuf3);
    }

    default EncodedStringHolder wrap(String data) {
        return new EncodedStringHolder(data, this);
    }

    default VarIntSized encode(ByteBuf target, ProtocolVersion version, String data, boolean release) {
        // The packet id 0 is written before writeBody runs, so implementations append only the
        // payload.
        return encodeWith(target, release, 0, buf -> writeBody(buf, version, data));
    }

    void writeBody(ByteBuf target, ProtocolVersion version, String data);

    void writeHeader(ByteBuf target, ProtocolVersion version, String data);

    @CheckReturnValue
    default VarIntSized encodeWith(ByteBuf target, boolean release, int id, Consumer<ByteBuf> bodyWriter) {
        // The id has to come first because the body writer appends after whatever the buffer
        // already holds.
        BufferUtil.writeVarInt(target, id);
        bodyWriter.accept(target);
        if (release) {
            // The holder is built from the target's own allocator, so both holder types share the
            // allocator that produced the buffer.
            return new ConcatenatedBuffer(target.alloc(), target);
        } else {
            return new CopyingBufferHolder(target.alloc(), target);
        }
    }
}

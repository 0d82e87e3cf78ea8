/*
 * Turns a payload produced by write into wrapped buffers. Each encoding first writes a VarInt
 * target, then the payload, then wraps the buffer according to the targeted flag.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface PacketWriter {

    /**
     * Always uses target 0; the payload comes from write, not writeTo.
     */
    default BufferSerializable encode(ByteBuf buf, NettyCodecContext context, String subChannel, boolean targeted) {
        return this.encodeWith(buf, targeted, 0, targetBuf -> this.write(targetBuf, context, subChannel));
    }

    @CheckReturnValue
    default BufferSerializable encodeWith(ByteBuf buf, boolean targeted, int defaultTarget, Consumer<ByteBuf> action) {
        VarIntWriter.writeVarInt(buf, defaultTarget);
        action.accept(buf);
        if (targeted) {
            return new CombinedByteBuf(buf.alloc(), buf);
        }
        return new LengthPrefixedBuffer(buf.alloc(), buf);
    }

    void write(ByteBuf buf, NettyCodecContext context, String channel);

    default PacketWriter2 createMessage(String subChannel) {
        return new PacketWriter2(subChannel, this);
    }

    @CheckReturnValue
    default StringDecryptor3 encodeToChannel(Channel channel, NettyCodecContext context, String subChannel) {
        ByteBuf allocated = channel.alloc().ioBuffer();
        BufferSerializable combined = this.encode(allocated, context, subChannel, false);
        return new StringDecryptor3(combined, context);
    }

    @CheckReturnValue
    default CompositeHandler createPacket(String subChannel) {
        BufferSerializable swapped = this.encode(AllocatorHolder.getAllocator().ioBuffer(), NettyCodecContext.FIRST, subChannel, true);
        BufferSerializable passthrough = this.encode(AllocatorHolder.getAllocator().ioBuffer(), NettyCodecContext.SECOND, subChannel, true);
        BufferSerializable injected = this.encode(AllocatorHolder.getAllocator().ioBuffer(), NettyCodecContext.THIRD, subChannel, true);
        return new CompositeHandler(swapped, passthrough, injected);
    }

    void writeTo(ByteBuf buf, NettyCodecContext context, String channel);
}

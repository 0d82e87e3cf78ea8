/*
 * Builds outgoing packet frames for LoadMode requests. Each frame starts with a VarInt id,
 * followed by content the implementation writes, and is then wrapped either as a merged buffer or
 * as a length-prefixed one. The default methods choose the allocator and the merge mode for
 * per-channel frames and for captcha frame sets.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface MessageCodec {

    void writeContent(ByteBuf buf, LoadMode opCode, String payload);

    default PacketFrame createFrame(ByteBuf buf, LoadMode request, String payload, boolean merge) {
        // Frames built this way always carry id 0 ahead of the content from writeContent.
        return buildFrame(buf, merge, 0, buffer -> writeContent(buffer, request, payload));
    }

    @CheckReturnValue
    default ChannelPayload2 forChannel(Channel channel, LoadMode op, String ip) {
        // Uses the channel's own allocator and an unmerged, length-prefixed frame, and keeps op
        // alongside the frame.
        return new ChannelPayload2(createFrame(channel.alloc().ioBuffer(), op, ip, false), op);
    }

    @CheckReturnValue
    default HandlerSelector createSelector(String ip) {
        // All three captcha frames are merged, share the same ip payload and take their buffers
        // from the ProtectionCore allocator rather than from a channel.
        final PacketFrame captcha = createFrame(ProtectionCore.allocator().ioBuffer(), LoadMode.CAPTCHA, ip, true),
                updateCaptcha = createFrame(ProtectionCore.allocator().ioBuffer(), LoadMode.UPDATE_CAPTCHA, ip, true),
                captchaInfo = createFrame(ProtectionCore.allocator().ioBuffer(), LoadMode.CAPTCHA_INFO, ip, true);

        return new HandlerSelector(captcha, updateCaptcha, captchaInfo);
    }

    // writes the id, then the content, and wraps the buffer
    @CheckReturnValue
    default PacketFrame buildFrame(ByteBuf buf, boolean merge, int initialId, Consumer<ByteBuf> packetIdAllocator) {
        VarIntWriter.writeVarIntCompact(buf, initialId);
        packetIdAllocator.accept(buf);

        if (merge) {
            return new MergedBuffer(buf.alloc(), buf);
        }
        return new LengthPrefixedBuffer(buf.alloc(), buf);
    }

    void write(ByteBuf buf, LoadMode op, String payload);

    default PacketWriter2 newMessage(String ip) {
        return new PacketWriter2(ip, this);
    }

}

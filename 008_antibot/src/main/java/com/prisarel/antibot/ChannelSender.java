/*
 * Default methods that cast the implementing object to MessageEncoder and use it to encode strings
 * into Netty buffers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import javax.annotation.CheckReturnValue;

public interface ChannelSender {
    @CheckReturnValue
    default public ConnectionWrapper3 sendMessage(Channel channel, String message) {
        // Allocates a fresh IO buffer from the channel, encodes with the flag false, and wraps the
        // result, which callers must use.
        return new ConnectionWrapper3(((MessageEncoder) this).encodeString(channel.alloc().ioBuffer(), message, false));
    }

    private void writeString(String string, ByteBuf byteBuf) {
        String text = ((MessageEncoder) this).encodeText(string);
        VarIntReader.writeNullableString(byteBuf, text);
    }
}

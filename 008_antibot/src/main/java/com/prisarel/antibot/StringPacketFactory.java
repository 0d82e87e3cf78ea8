/*
 * Encodes text into a packet buffer: a VarInt packet id, then the string body. Each string is
 * first passed through encodeText and then written as a nullable string. The result is wrapped as
 * a single packet or a batch. Two entry points choose the allocator: the channel's own or Netty's
 * default.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface StringPacketFactory {

    private void writeString(String s, ByteBuf buf) {
        VarIntReader.writeNullableString(buf, encodeText(s));
    }

    public default VarIntPacket encodeString(ByteBuf buf, String string, boolean composite) {
        // Uses packet id 0; the lambda defers writing the body until encodeWith has written the
        // id.
        return encodeWith(buf, composite, 0, byteBuf -> writeString(string, byteBuf));
    }

    public String encodeText(String text);

    @CheckReturnValue
    public default ConnectionWrapper3 encodeToChannel(Channel channel, String string) {
        ByteBuf ioBuffer = channel.alloc().ioBuffer();
        // Built in the channel's own buffer and not batched.
        VarIntPacket encoded = encodeString(ioBuffer, string, false);
        return new ConnectionWrapper3(encoded);
    }

    @CheckReturnValue
    public default VarIntPacket encodeWith(
            ByteBuf buf, boolean composite, int id, Consumer<ByteBuf> writer) {
        // Writing the id before calling the writer fixes the layout as id, then body.
        ByteBufCodec.writeVarInt(buf, id);
        writer.accept(buf);
        // Composite output is wrapped as a PacketBatch tied to the buffer's allocator; otherwise
        // the buffer is wrapped alone.
        if (composite) {
            return new PacketBatch(buf.alloc(), buf);
        }
        return new SingleBufferPacket(buf);
    }

    @CheckReturnValue
    public default ConnectionWrapper3 encodeToBuffer(String string) {
        ByteBuf ioBuffer = ByteBufAllocator.DEFAULT.ioBuffer();
        // Unlike encodeToChannel, this uses the default allocator and batches the result.
        VarIntPacket encoded = encodeString(ioBuffer, string, true);
        return new ConnectionWrapper3(encoded);
    }

}

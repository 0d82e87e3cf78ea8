/*
 * Encodes a text component into Netty buffers as a packet: finishBuffer writes packet id 0 as a
 * VarInt, lets writeDirect append the body, then wraps the buffer. createMessage does this once
 * for each PacketBufferType using the shared allocator, with forCross set, so it yields
 * MergedBuffer packets. send uses the channel's own allocator without forCross, so it yields a
 * PlainPacketBuffer tagged with its type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface ComponentWriter {

    void write(ByteBuf target, PacketBufferType usage, String componentSource);

    default EncodedPacket buildPacket(ByteBuf source, PacketBufferType usage, String payload, boolean forCross) {
        // The id is fixed at 0, and the body goes through writeDirect, not write.
        return this.finishBuffer(source, forCross, 0, target -> this.writeDirect(target, usage, payload));
    }

    /**
     * @param componentSource the message to encode
     * @return a chain holding the message encoded for each of the three buffer types
     */
    @CheckReturnValue
    default HandlerChain createMessage(String componentSource) {
        // Each type gets its own fresh buffer, so the three encodings never share bytes.
        EncodedPacket primaryBuffer = this.buildPacket(AntiBotVersionCheck.getBufAllocator().ioBuffer(), PacketBufferType.PRIMARY, componentSource, true);
        EncodedPacket secondaryBuffer = this.buildPacket(AntiBotVersionCheck.getBufAllocator().ioBuffer(), PacketBufferType.SECONDARY, componentSource, true);
        EncodedPacket tertiaryBuffer = this.buildPacket(AntiBotVersionCheck.getBufAllocator().ioBuffer(), PacketBufferType.TERTIARY, componentSource, true);
        return new HandlerChain(primaryBuffer, secondaryBuffer, tertiaryBuffer);
    }

    void writeDirect(ByteBuf target, PacketBufferType usage, String componentSource);

    @CheckReturnValue
    default EncryptedStrings4 send(Channel channel, PacketBufferType type, String componentJson) {
        // Allocating from the channel ties the buffer to that channel's allocator, unlike
        // createMessage.
        ByteBuf buf = channel.alloc().ioBuffer();
        return new EncryptedStrings4(this.buildPacket(buf, type, componentJson, false), type);
    }

    @CheckReturnValue
    default EncodedPacket finishBuffer(ByteBuf buf, boolean forCross, int packetId, Consumer<ByteBuf> writer) {
        // The id must come before the body, so the writer only runs after it.
        ByteBufWriter.writeVarInt(buf, packetId);
        writer.accept(buf);
        // The wrapper takes buf.alloc(), so it reuses whichever allocator made the buffer.
        return forCross ? new MergedBuffer(buf.alloc(), buf) : new PlainPacketBuffer(buf.alloc(), buf);
    }

    default KeyedWriter createBuilder(String generatorKey) {
        return new KeyedWriter(generatorKey, this);
    }

}

/*
 * Builds chat-message packets for each protocol version. Implementations supply encodeMessage, and
 * the default methods write packet id 0, run the encoder into a buffer and wrap the result as a
 * merged or prefixed packet. createMessage prepares three merged packets, one each for legacy,
 * intermediate and modern, while encodeToChannel builds one unmerged packet from the channel's
 * allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;

public interface ChatWriter {
   void encodeMessage(ByteBuf buf, ProtocolVersion version, String message);

   void writeMessage(ByteBuf buf, ProtocolVersion version, String message);

   @CheckReturnValue
   default CompositeSelector createMessage(String message) {
      VarIntPacket legacyPacket;
      ByteBuf buf = LicenseChecker.getAllocator().ioBuffer();
      boolean merged = true;
      legacyPacket = this.encodeInto(buf, ProtocolVersion.LEGACY, message, merged);
      // A fresh buffer is taken for each version because the wrapped packet keeps the buffer it
      // was given.
      buf = LicenseChecker.getAllocator().ioBuffer();
      VarIntPacket intermediatePacket = this.encodeInto(buf, ProtocolVersion.INTERMEDIATE, message, merged);
      buf = LicenseChecker.getAllocator().ioBuffer();
      VarIntPacket modernPacket = this.encodeInto(buf, ProtocolVersion.MODERN, message, merged);
      return new CompositeSelector(legacyPacket, intermediatePacket, modernPacket);
   }

   @CheckReturnValue
   default EncryptedStrings4 encodeToChannel(final Channel channel, ProtocolVersion version, String message) {
      return new EncryptedStrings4(this.encodeInto(channel.alloc().ioBuffer(), version, message, false), version);
   }

   default VarIntPacket encodeInto(ByteBuf mainBuf, ProtocolVersion version, String message, boolean merged) {
      // Packet id 0 is passed here, so every chat packet built through encodeInto carries id 0.
      return this.wrapBuffer(mainBuf, merged, 0, (target) -> {
         this.encodeMessage(target, version, message);
      });
   }

   @CheckReturnValue
   default VarIntPacket wrapBuffer(ByteBuf buffer, boolean merged, int packetId, Consumer<ByteBuf> writer) {
      // The id goes in before the writer runs, so it leads the message body in the buffer.
      PacketBufWriter.writeVarInt(buffer, packetId);
      writer.accept(buffer);
      if (merged) {
         return new MergedBuffer(buffer.alloc(), buffer);
      } else {
         return new PrefixedBuffer(buffer.alloc(), buffer);
      }
   }

   default NettyPacket asEncoder(final String message) {
      return new NettyPacket(message, this);
   }
}

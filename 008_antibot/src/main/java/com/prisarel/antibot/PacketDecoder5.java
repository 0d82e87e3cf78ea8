/*
 * A Netty decoder that passes each inbound buffer through a BufferCodecWrapper and emits the
 * result; its static factories build EncryptedPacketDecoder2 instances from a pair of key forms or
 * from a seed with a length, wrapping GeneralSecurityException in RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder5 extends ByteToMessageDecoder {
   public static EncryptedPacketDecoder2 newFromKeys(byte[] encryptForm, byte[] decryptForm) {
      try {
         // useCipher is Integer.reverse(0), which is 0, so this flag is false unless useCipher is
         // changed elsewhere.
         return new EncryptedPacketDecoder2(new CipherCodec(useCipher != 0, encryptForm, decryptForm));
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   public static EncryptedPacketDecoder2 newFromSeed(byte[] seed, int length) {
      try {
         // Takes its randomness from CryptoUtils.getRandom().
         return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), seed, length));
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   static {
      useCipher = Integer.reverse(0);
   }

   private BufferCodecWrapper cipher;
   private static int useCipher;

   protected void decode(final ChannelHandlerContext context, final ByteBuf in, final List<Object> out) {
      // Transforms the whole inbound buffer with the channel's allocator and adds one output
      // message per call.
      out.add(this.cipher.transform(context.alloc(), in));
   }
}

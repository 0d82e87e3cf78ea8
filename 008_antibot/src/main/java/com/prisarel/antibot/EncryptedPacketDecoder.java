/*
 * Netty inbound decoder that passes each incoming buffer through a codec and emits the result,
 * plus a factory that builds an EncryptedPacketDecoder2 around an IvCipherCodec seeded from
 * CryptoUtils.getRandom().
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class EncryptedPacketDecoder extends ByteToMessageDecoder {
   static {
      // Runs once when the class loads, setting EncryptedPacketDecoder2.useCipher to 0, since
      // reversing the bits of 0 gives 0.
      EncryptedPacketDecoder2.useCipher = Integer.reverse(0);
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
      // The cast through Object succeeds only if this instance is an EncryptedPacketDecoder2;
      // otherwise decoding throws ClassCastException.
      out.add(((EncryptedPacketDecoder2) (Object) this).codec.encode(ctx.alloc(), msg));
   }

   public static EncryptedPacketDecoder2 fromBytes(byte[] sharedKey, int cipherCode) {
      try {
         return new EncryptedPacketDecoder2(
                 new IvCipherCodec(CryptoUtils.getRandom(), sharedKey, cipherCode));
      } catch (GeneralSecurityException exception) {
         // Wraps the checked exception so callers need no throws clause.
         throw new RuntimeException(exception);
      }
   }
}

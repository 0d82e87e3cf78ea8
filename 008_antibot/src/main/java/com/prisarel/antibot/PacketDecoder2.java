/*
 * Netty inbound decoder that deciphers the bytes it receives and adds the result to the pipeline
 * as one message per decode call. The static factories build an EncryptedPacketDecoder2 around a
 * cipher codec. The codec comes either from an encrypt and decrypt key pair, or from a sequence
 * key and checksum with CryptoUtils' random source. Each factory turns a GeneralSecurityException
 * into an unchecked RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder2 extends ByteToMessageDecoder {
   private static int instances;
   private BufferCodecWrapper codec;

   public static EncryptedPacketDecoder2 createFromKeys(byte[] encryptKey, byte[] decryptKey) {
      try {
         return new EncryptedPacketDecoder2(new CipherCodec(
            EncryptedPacketDecoder2.mode != 0, encryptKey, decryptKey));
      } catch (GeneralSecurityException exception) {
         throw new RuntimeException(exception);
      }
   }

   public static EncryptedPacketDecoder2 createFromOffset(byte[] sequenceKey, int checksum) {
      try {
         return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), sequenceKey, checksum));
      } catch (GeneralSecurityException exception) {
         throw new RuntimeException(exception);
      }
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) {
      // The cast means decode works only on EncryptedPacketDecoder2 instances; the codec gets its
      // output buffers from the channel's allocator.
      list.add(((EncryptedPacketDecoder2)(Object)this).codec.decipher(ctx.alloc(), byteBuf));
   }
}

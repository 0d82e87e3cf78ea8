/*
 * Netty outbound handler that passes every outgoing ByteBuf through a cipher transformer wrapped
 * in PooledBufferCodec and writes the result into the encoder's output buffer. The two factories
 * choose the transformer: one is built from separate encryption and decryption keys, the other
 * from a shared key, a key index and CipherUtil's random source.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf> {

   /**
    * Passed as CipherCodec's first argument; it is static and not final, so a change reaches every
    * later withKeys call.
    */
   private static boolean forEncryption = true;
   private final PooledBufferCodec engine;

   public static CipherEncoder withKeys(byte[] encryptionKey, byte[] decryptionKey) {
      try {
         return new CipherEncoder(new CipherCodec(forEncryption, encryptionKey, decryptionKey));
      } catch (GeneralSecurityException e) {
         // Checked key-setup failures surface unchecked, so callers need no try block.
         throw new RuntimeException(e);
      }
   }

   public static CipherEncoder withKeyIndex(byte[] sharedKey, int keyIndex) {
      try {
         return new CipherEncoder(new CipherCodec2(CipherUtil.getRandom(), sharedKey, keyIndex));
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   private CipherEncoder(BufferTransformer engine) {
      this.engine = new PooledBufferCodec(engine);
   }

   protected void encodeMessage(ChannelHandlerContext ctx, ByteBuf source, ByteBuf destination) {
      this.engine.transformTo(source, destination);
   }

   @Override
   protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
      this.encodeMessage(ctx, (ByteBuf) msg, out);
   }
}

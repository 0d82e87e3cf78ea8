package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class CipherFrameDecoder extends ByteToMessageDecoder {
   private static int cipherMode = 0 >>> 168 | 0 << ~168 + 1;
   private final BufferCodecWrapper wrapper;

   public static CipherFrameDecoder fromSeed(byte[] data, int count) {
      try {
         return new CipherFrameDecoder(new PacketCipher(CryptoHelper.getRandom(), data, count));
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   public static CipherFrameDecoder fromKeys(byte[] key, byte[] iv) {
      try {
         return new CipherFrameDecoder(new CipherCodec(cipherMode != 0, key, iv));
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(e);
      }
   }

   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      out.add(this.wrapper.process(ctx.alloc(), in));
   }

   private CipherFrameDecoder(ByteBufCodec codec) {
      this.wrapper = new BufferCodecWrapper(codec);
   }
}

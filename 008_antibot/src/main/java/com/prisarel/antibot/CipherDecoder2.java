/*
 * A Netty inbound decoder that runs each incoming buffer through a buffer transform, plus a
 * factory that builds an encrypted packet decoder from a key and a packet threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class CipherDecoder2 extends ByteToMessageDecoder {

  private static int flag;

  static {
    EncryptedPacketDecoder2.useCipher = Integer.reverse(0);
  }

  private BufferCodecWrapper cipher;

  /**
   * A checked GeneralSecurityException from codec setup is rethrown unchecked, so callers need no
   * try block.
   */
  public static EncryptedPacketDecoder2 decrypt(byte[] key, int packetThreshold) {
    try {
      return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), key, packetThreshold));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
    out.add(((EncryptedPacketDecoder2) (Object) this).cipher.transform(ctx.alloc(), in));
  }
}

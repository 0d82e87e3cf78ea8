/*
 * Netty outbound encoder that passes each outgoing buffer through a BufferCodecWrapper around a
 * cipher transformer; the two factories differ only in which transformer they build.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptionEncoder extends MessageToByteEncoder<ByteBuf> {

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
    encodeData(ctx, in, out);
  }

  final BufferCodecWrapper writer;
  /**
   * Evaluates to 1: 2048 >>> 203 shifts by 203 & 31 = 11, giving 1, and shifting left by -203 uses
   * 21, pushing 2048 past bit 31 to 0.
   */
  static int compressEnabled = 2048 >>> 203 | 2048 << ~203 + 1;

  EncryptionEncoder(ByteBufTransformer writer) {
    this.writer = new BufferCodecWrapper(writer);
  }

  public static EncryptionEncoder createWithOffset(byte[] keyBytes, int offset) {
    try {
      return new EncryptionEncoder(new IvCipherCodec(CryptoUtils.getRandom(), keyBytes, offset));
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static EncryptionEncoder createWithIv(byte[] keyBytes, byte[] iv) {
    try {
      // With compressEnabled at 1, CipherCodec always receives true first.
      return new EncryptionEncoder(new CipherCodec(compressEnabled != 0, keyBytes, iv));
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException(ex);
    }
  }

  protected void encodeData(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
    this.writer.transformInto(in, out);
  }
}

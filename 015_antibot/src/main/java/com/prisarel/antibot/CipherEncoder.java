/*
 * Netty outbound encoder that passes each outgoing ByteBuf, together with the output buffer, to a
 * CodecWrapper built around a cipher codec. The two static factories pick which codec backs the
 * wrapper, and they wrap any GeneralSecurityException in a RuntimeException so a caller can build
 * the encoder without a checked try block.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class CipherEncoder extends MessageToByteEncoder<ByteBuf> {
  private final CodecWrapper codec;
  /**
   * Int shift counts are taken mod 32, so 2 >>> 33 is 1 and 2 << -33 (a shift of 31) overflows to
   * 0, which leaves 1; fromKeyAndNonce therefore passes true to DesCipherCodec.
   */
  private static int encryptFlag = (2 >>> 33 | 2 << ~33 + 1) & ~0;

  private CipherEncoder(CodecDelegate codec) {
    this.codec = new CodecWrapper(codec);
  }

  public static CipherEncoder fromKeyAndIv(byte[] key, int mode) {
    try {
      // The codec gets its random source from StringCrypto2.getRandom() along with the caller's
      // key and mode.
      return new CipherEncoder(new CipherCodec(StringCrypto2.getRandom(), key, mode));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public static CipherEncoder fromKeyAndNonce(byte[] key, byte[] iv) {
    try {
      return new CipherEncoder(
              new DesCipherCodec(
                      encryptFlag != 0, key, iv));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
    this.codec.encode(in, out);
  }
}

/*
 * Netty outbound encoder that passes each outgoing ByteBuf through a FrameCodec, wrapped in a
 * FrameCodecDelegate, which writes the transformed bytes into the output buffer. Instances come
 * only from the two static factories, and each factory picks a codec type and turns its
 * GeneralSecurityException into an unchecked RuntimeException.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.GeneralSecurityException;

public class EncryptingEncoder extends MessageToByteEncoder<ByteBuf> {

  /**
   * Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, so flag is 1 and
   * createNew always passes true.
   */
  private static int flag = Integer.reverse(Integer.MIN_VALUE);

  private final FrameCodecDelegate cipherHandler;

  protected void encrypt(ChannelHandlerContext context, ByteBuf in, ByteBuf out) {
    this.cipherHandler.transfer(in, out);
  }

  private EncryptingEncoder(FrameCodec codec) {
    this.cipherHandler = new FrameCodecDelegate(codec);
  }

  /**
   * Setup failures are rethrown unchecked, so a bad key or token fails at pipeline construction
   * rather than on the first write.
   */
  public static EncryptingEncoder createNew(byte[] key, byte[] token) {
    try {
      return new EncryptingEncoder(new CipherCodec2(flag != 0, key, token));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  public static EncryptingEncoder createWithKey(byte[] key, int mode) {
    try {
      // Unlike createNew, this codec also takes a SecureRandom from CryptoUtils and a
      // caller-supplied mode.
      return new EncryptingEncoder(new CipherCodec(CryptoUtils.getSecureRandom(), key, mode));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf msg, ByteBuf out) {
    this.encrypt(channelHandlerContext, msg, out);
  }
}

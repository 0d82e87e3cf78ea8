package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;
import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {

  private final PooledBufferCodec codec;
  private static int secure = Integer.reverse(0);

  public static PacketDecoder fromKeys(
      byte[] readKey,
      byte[] writeKey) {
    try {
      return new PacketDecoder(new CipherCodec(secure != 0, readKey, writeKey));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  private PacketDecoder(BufferTransformer codec) {
    this.codec = new PooledBufferCodec(codec);
  }

  public static PacketDecoder fromSeed(
      byte[] key,
      int checkSum) {
    try {
      return new PacketDecoder(new CipherCodec2(CipherUtil.getRandom(), key, checkSum));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void decode(
      ChannelHandlerContext ctx,
      ByteBuf buf,
      List<Object> out) {
    out.add(codec.transform(ctx.alloc(), buf));
  }
}

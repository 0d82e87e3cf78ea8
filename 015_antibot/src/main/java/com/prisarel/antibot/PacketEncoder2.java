/*
 * Adapts a PacketCodec2 into a PacketCodec that reports the ENCODE state and hands each encode
 * call to the wrapped codec's write.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketEncoder2 implements PacketCodec {

  private final PacketCodec2 delegate;

  @Override
  public PacketType2 getState() {
    return PacketType2.ENCODE;
  }

  @Override
  public void encode(ByteBuf buf, PacketContext context) {
    // The buffer and context go to the delegate as they are; nothing is written here before or
    // after.
    this.delegate.write(buf, context);
  }
}

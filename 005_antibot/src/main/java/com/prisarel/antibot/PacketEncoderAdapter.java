/*
 * Implements PacketCodec by handing each encode call to the wrapped PayloadWriter and reporting
 * the PACKET_ENCODER protection mode.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PacketEncoderAdapter implements PacketCodec {

  private final PayloadWriter channel;

  @Override
  public void encode(ByteBuf buf, PacketType packet) {
    channel.writeTo(buf, packet);
  }

  @Override
  public ProtectionMode getType() {
    return ProtectionMode.PACKET_ENCODER;
  }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

/**
 * Netty-based packet encoder wrapper.
 */
@RequiredArgsConstructor
public class NettyPacketEncoder implements PacketWritable {

  /**
   * Codec used for encoding.
   */
  private final PacketCodec delegate;

  /**
   * Encode packet data into the provided buffer.
   */
  @Override
  public void write(ByteBuf buf, PacketFlag packet) {
    // All bytes come from the codec; this wrapper writes nothing itself.
    delegate.encode(buf, packet);
  }

  /**
   * Get the packet type.
   */
  @Override
  public PacketType getType() {
    // Always DELEGATED, whichever codec is wrapped.
    return PacketType.DELEGATED;
  }
}

/*
 * Adapts a PacketSerializer to TrafficTracker: process passes each buffer and part to the
 * serializer's encode, and snapshot always reports ENCODER.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufEncoder implements TrafficTracker {

  private final PacketSerializer delegate;

  @Override
  public void process(ByteBuf buf, CaptchaPart part) {
    delegate.encode(buf, part);
  }

  @Override
  public PacketType snapshot() {
    return PacketType.ENCODER;
  }
}

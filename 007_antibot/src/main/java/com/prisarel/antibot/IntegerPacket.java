package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IntegerPacket implements TrafficTracker {

  private final int value;

  @Override
  public void process(ByteBuf buf, ProtocolVersion protocolVersion) {
    ByteBufCodec2.writeVarint(buf, this.value);
  }

  @Override
  public PacketType snapshot() {
    return PacketType.INTEGER;
  }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PayloadWriter implements ProtocolEncoder {

  private final NamedWriter serializer;

  @Override
  public PacketType2 getCodec() {
    return PacketType2.PAYLOAD;
  }

  @Override
  public void write(ByteBuf buf, ProtocolVersion version) {
    serializer.writeTo(buf, version);
  }
}

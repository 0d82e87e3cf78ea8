/*
 * Reports the WRAPPED packet type and writes by delegating to the NamedWriter given at
 * construction, passing the protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class WrappedPacketCodec implements ProtocolEncoder {

  private final NamedWriter serializer;

  @Override
  public PacketType2 getCodec() {
    return PacketType2.WRAPPED;
  }

  @Override
  public void write(ByteBuf buffer, ProtocolVersion version) {
    this.serializer.writeTo(buffer, version);
  }
}

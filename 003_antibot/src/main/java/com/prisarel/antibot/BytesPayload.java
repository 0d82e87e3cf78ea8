package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class BytesPayload implements Packet {

  private byte[] data;

  @Override
  public void encode(ByteBuf buf, int protocolVersion) {
    PacketCodec2.writeByteArray(buf, this.data);
  }

  @Override
  public void decode(ByteBuf buf, int protocolVersion) {
    this.data = PacketCodec2.readByteArray(buf);
  }

  @Generated
  public BytesPayload(final byte[] data) {
    this.data = data;
  }
}

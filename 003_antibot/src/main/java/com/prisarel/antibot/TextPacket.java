package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class TextPacket implements Packet {

  private int version;
  private String name;
  @Nullable
  private String description;

  @Override
  public void write(ByteBuf buf, int protocolVersion) {
    PacketCodec2.writeVarInt(buf, version);
    PacketCodec2.writeNullableString(buf, name);
    PacketCodec2.writeNullableString(buf, description);
  }

  @Override
  public void read(ByteBuf buf, int protocolVersion) {
    version = PacketCodec2.readVarInt(buf);
    name = PacketCodec2.readString(buf);
    description = PacketCodec2.readString(buf);
  }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ChannelPacket implements BotEvent {

  private String channel;
  private int version;

  @Override
  public void read(ByteBuf buf, int protocolVersion) {
    channel = PacketCodec.readNullableString(buf);
    version = buf.readUnsignedShort();
  }

  @Override
  public void write(ByteBuf buf, int protocolVersion) {
    PacketCodec.writeString(buf, channel);
    buf.writeShort(version);
  }
}

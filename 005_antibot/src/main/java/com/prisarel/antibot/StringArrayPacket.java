package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StringArrayPacket implements PacketCodec2 {

  private String[] values;

  @Override
  public void write(ByteBuf buf, int protocol) {
    BufferCodec.writeStringArray(buf, values);
  }

  @Override
  public void read(ByteBuf buf, int protocol) {
    values = BufferCodec.readStringArray(buf);
  }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class EnumArrayPacket implements PacketField {

  private TitleMode type;
  private String[] names;

  @Override
  public void read(ByteBuf byteBuf, int protocol) {
    type = TitleMode.fromId(byteBuf.readByte());
    if (type != TitleMode.NONE)
      names = ByteBufStrings.readStringArray(byteBuf);
  }

  @Override
  public void write(ByteBuf byteBuf, int protocol) {
    byteBuf.writeByte(type.ordinal());
    if (type != TitleMode.NONE)
      ByteBufStrings.writeStringArray(byteBuf, names);
  }
}

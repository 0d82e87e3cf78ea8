package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StatePacket implements Packet2 {

  private ConnectionState state;
  private String text;

  @Override
  public void read(
      ByteBuf buf,
      int version) {
    this.state = ConnectionState.fromId(buf.readByte());
    this.text = PacketIO.readString(buf);
  }

  @Override
  public void write(
      ByteBuf buf,
      int protocolVersion) {
    buf.writeByte(this.state.ordinal());
    PacketIO.writeString(buf, this.text);
  }
}

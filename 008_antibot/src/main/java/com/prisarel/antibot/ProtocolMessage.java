package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class ProtocolMessage implements ByteWriter {

  int amount;
  @Nullable String title;
  String name;

  public ProtocolMessage(int amount, String name, @Nullable String title) {
    this.amount = amount;
    this.name = name;
    this.title = title;
  }

  @Override
  public void writeFirst(ByteBuf output, int protocolVersion) {
    this.amount = ByteBufCodec4.readVarInt(output);
    this.name = ByteBufCodec4.readString(output);
    this.title = ByteBufCodec4.readString(output);
  }

  public @Nullable String getTitle() {
    return this.title;
  }

  public int getAmount() {
    return this.amount;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public void writeSecond(ByteBuf input, int protocolVersion) {
    ByteBufCodec4.writeVarInt(input, this.amount);
    ByteBufCodec4.writeNullableString(input, this.name);
    ByteBufCodec4.writeNullableString(input, this.title);
  }

  public ProtocolMessage() {}
}

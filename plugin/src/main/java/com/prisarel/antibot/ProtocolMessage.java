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
    this.amount = VarIntReader.readVarInt(output);
    this.name = VarIntReader.readString(output);
    this.title = VarIntReader.readString(output);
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
    VarIntReader.writeVarInt(input, this.amount);
    VarIntReader.writeNullableString(input, this.name);
    VarIntReader.writeNullableString(input, this.title);
  }

  public ProtocolMessage() {}
}

/*
 * Serializes a VarInt count followed by two nullable strings, text and then extra, without regard
 * to the protocol number; read must consume the fields in the order that write emits them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class TextPacket implements Packet3 {

  private int count;
  private String text;
  @Nullable
  private String extra;

  public TextPacket(int count, String text, @Nullable String extra) {
    this.count = count;
    this.text = text;
    this.extra = extra;
  }

  public TextPacket() {}

  @Override
  public void write(ByteBuf byteBuf, int n) {
    ByteBufReader.writeVarInt(byteBuf, this.count);
    ByteBufReader.writeNullableString(byteBuf, this.text);
    // extra may be null, and it goes through the same nullable-string writer as text.
    ByteBufReader.writeNullableString(byteBuf, this.extra);
  }

  @Override
  public void read(ByteBuf byteBuf, int n) {
    this.count = ByteBufReader.readVarInt(byteBuf);
    this.text = ByteBufReader.readNullableString(byteBuf);
    this.extra = ByteBufReader.readNullableString(byteBuf);
  }

  public int getCount() {
    return this.count;
  }

  public String getText() {
    return this.text;
  }

  @Nullable
  public String getExtra() {
    return this.extra;
  }
}

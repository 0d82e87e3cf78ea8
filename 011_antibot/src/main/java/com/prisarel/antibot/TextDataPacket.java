package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class TextDataPacket implements Packet {
  private int count;
  private String name;
  @Nullable private String description;

  public TextDataPacket() {
  }

  public TextDataPacket(int count, String name, @Nullable String description) {
    this.count = count;
    this.name = name;
    this.description = description;
  }

  @Override
  public void read(ByteBuf buf, int direction) {
    // Fields are read in the order write emits them: VarInt count, then name, then description.
    // Changing one side without the other misaligns the stream.
    this.count = PacketIO.readVarInt(buf);
    this.name = PacketIO.readString(buf);
    this.description = PacketIO.readString(buf);
  }

  @Override
  public void write(ByteBuf buf, int direction) {
    PacketIO.writeVarInt(buf, this.count);
    PacketIO.writeString(buf, this.name);
    PacketIO.writeString(buf, this.description);
  }

  public int getCount() {
    return count;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public String getDescription() {
    return description;
  }
}

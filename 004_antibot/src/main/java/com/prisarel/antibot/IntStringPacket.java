/*
 * Serializes an int id as a VarInt followed by a nullable string name, ignoring the protocol
 * number; read restores the fields in the same order that write emits them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntStringPacket implements Packet3 {

  private int id;
  private String name;

  public IntStringPacket(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public IntStringPacket() {}

  @Override
  public void write(ByteBuf byteBuf, int n) {
    ByteBufReader.writeVarInt(byteBuf, this.id);
    ByteBufReader.writeNullableString(byteBuf, this.name);
  }

  @Override
  public void read(ByteBuf byteBuf, int n) {
    this.id = ByteBufReader.readVarInt(byteBuf);
    this.name = ByteBufReader.readNullableString(byteBuf);
  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }
}

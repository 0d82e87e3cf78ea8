/*
 * Packet holding a VarInt id and a string, read from and written to a Netty buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NamedPacket implements ByteWriter {

  int packetId;
  String name;

  public NamedPacket(int packetId, String name) {
    this.packetId = packetId;
    this.name = name;
  }

  /**
   * Leaves fields unset until writeFirst fills them from a buffer.
   */
  public NamedPacket() {
  }

  /**
   * Reads, not writes: VarInt id then string, the same order writeSecond emits. Changing one order
   * without the other breaks round trips.
   */
  @Override
  public void writeFirst(ByteBuf buf, int protocolVersion) {
    this.packetId = VarIntReader.readVarInt(buf);
    this.name = VarIntReader.readString(buf);
  }

  @Override
  public void writeSecond(ByteBuf buf, int protocolVersion) {
    VarIntReader.writeVarInt(buf, packetId);
    // The name may be null on this path.
    VarIntReader.writeNullableString(buf, name);
  }

  public int getPacketId() {
    return this.packetId;
  }

  public String getName() {
    return this.name;
  }
}

/*
 * Builds an outbound packet: write emits a VarInt id and a flag byte, then one or two booleans and
 * either a boolean or a VarInt, as the protocol version decides. The extra values come from static
 * fields that all start at zero. writeData separately writes a DataBlock as four single bytes
 * followed by a length-prefixed payload.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ActionBarPacket implements Packet {

  private static int legacyCount;
  private static int booleanFlag;
  private final int id;
  private final byte flags;
  private final DataBlock data;
  private static int headerBytes;
  private static int newerFlag;
  /**
   * A shift pair applied to zero is zero whatever the distances, so this and newerFlag start
   * false.
   */
  private static int rangedFlag = 0 >>> 153 | 0 << ~153 + 1;

  static {
    newerFlag = 0 >>> 184 | 0 << ~184 + 1;
    booleanFlag = Integer.reverse(0);
    legacyCount = Integer.reverse(0);
    // Integer.reverse of 2^29 is 4, one byte for each of the four index fields that writeData
    // writes.
    headerBytes = Integer.reverse(536870912);
  }

  @Override
  public PacketType bound() {
    return PacketType.OUTBOUND;
  }

  public ActionBarPacket(int id, byte flags, DataBlock data) {
    this.id = id;
    this.flags = flags;
    this.data = data;
  }

  public void writeData(ByteBuf buf) {
    // The header, the VarInt length prefix and the payload are reserved in one step; a 10-byte
    // payload needs 4 + 1 + 10 = 15 bytes.
    buf.ensureWritable(headerBytes + PacketFrame.varIntSize(data.payload.length) + data.payload.length);
    buf.writeByte(data.startIndex);
    buf.writeByte(data.endIndex);
    buf.writeByte(data.limit);
    buf.writeByte(data.step);
    VarIntWriter.writeVarIntCompact(buf, data.payload.length);
    buf.writeBytes(data.payload);
  }

  @Override
  public void write(ByteBuf buf, ProtocolVersion protocolVersion) {
    VarIntWriter.writeVarIntCompact(buf, id);
    buf.writeByte(flags);
    // The lower bound is inclusive and the upper bound exclusive, so this boolean appears only
    // between the two versions.
    if (protocolVersion.isAtLeast(ProtocolVersion.FIRST_FLAG_VERSION) && protocolVersion.isBefore(ProtocolVersion.LAST_FLAG_BOOLEAN_VERSION)) {
      buf.writeBoolean(rangedFlag != 0);
    }
    if (protocolVersion.isAtLeast(ProtocolVersion.SECOND_FLAG_VERSION)) {
      buf.writeBoolean(newerFlag != 0);
    }
    // Exactly one of the two branches runs: newer versions get a boolean here and older ones a
    // VarInt.
    if (protocolVersion.isAtLeast(ProtocolVersion.LAST_FLAG_BOOLEAN_VERSION)) {
      buf.writeBoolean(booleanFlag != 0);
    } else {
      VarIntWriter.writeVarIntCompact(buf, legacyCount);
    }
  }

}

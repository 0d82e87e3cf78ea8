/*
 * Holds a status, a size and a byte array; read and write handle them in that order through
 * ByteBufStrings, with status and size as VarInts.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DataPacket2 implements PacketField {

  @Getter
  private int status;
  @Getter
  private int size;
  @Getter
  private byte[] data;

  public DataPacket2(int status, int size, byte[] data) {
    this.status = status;
    this.size = size;
    this.data = data;
  }

  @Override
  public void read(ByteBuf buf, int protocolVersion) {
    // This order must match write; the protocol version is not used.
    status = ByteBufStrings.readVarInt(buf);
    size = ByteBufStrings.readVarInt(buf);
    data = ByteBufStrings.readByteArray(buf);
  }

  @Override
  public void write(ByteBuf buf, int protocolVersion) {
    ByteBufStrings.writeVarInt(buf, status);
    ByteBufStrings.writeVarInt(buf, size);
    ByteBufStrings.writeByteArray(buf, data);
  }

}

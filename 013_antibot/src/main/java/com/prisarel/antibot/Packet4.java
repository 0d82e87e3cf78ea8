/*
 * A packet that carries an int code, a name and a nullable message. read and write handle the
 * fields in the same order (varint code, then name, then message), so a written packet reads back
 * unchanged. Both ignore the direction argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class Packet4
implements Packet3 {
  private String name;
  @Nullable
  private String message;
  private int code;

  public Packet4() {
  }

  public Packet4(int code, String name, @Nullable String message) {
    this.code = code;
    this.name = name;
    this.message = message;
  }

  public String getName() {
    return this.name;
  }

  @Nullable
  public String getMessage() {
    return this.message;
  }

  public int getCode() {
    return this.code;
  }

  @Override
  public void read(ByteBuf buf, int direction) {
    // This order must stay in step with write; swapping any two fields would misparse every
    // packet.
    this.code = ByteBufCodec.readVarInt(buf);
    this.name = ByteBufCodec.readStringValue(buf);
    this.message = ByteBufCodec.readStringValue(buf);
  }

  @Override
  public void write(ByteBuf buf, int direction) {
    ByteBufCodec.writeVarInt(buf, this.code);
    ByteBufCodec.writeString(buf, this.name);
    ByteBufCodec.writeString(buf, this.message);
  }
}

/*
 * Writes a fixed record of one byte followed by two floats, type then x then y, for nine bytes in
 * total; the context is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ByteFloatsWriter implements PacketEncoder {

  final byte type;
  final float x;
  final float y;

  public ByteFloatsWriter(byte type, float x, float y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }

  @Override
  public void write(ByteBuf buf, PacketContext context) {
    buf.writeByte(type);
    buf.writeFloat(x);
    buf.writeFloat(y);
  }
}

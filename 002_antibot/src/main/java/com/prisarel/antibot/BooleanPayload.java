/*
 * A packet of kind BOOLEAN that holds one immutable flag, which writeTo writes as a single byte: 1
 * for true, 0 for false.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPayload implements Packet {

  private final boolean enabled;

  public BooleanPayload(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public PacketType getKind() {
    return PacketType.BOOLEAN;
  }

  @Override
  public void writeTo(ByteBuf out, PacketContext context) {
    out.writeBoolean(enabled);
  }
}

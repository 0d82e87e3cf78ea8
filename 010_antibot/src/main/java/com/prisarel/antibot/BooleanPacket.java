/*
 * Packet holding one boolean: read wraps the byte Netty reads as a boolean in a new BooleanState,
 * and write sends state.value back, with the protocol number unused in both.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class BooleanPacket implements Packet2 {
  @Getter
  private BooleanState state;

  @Override
  public void read(ByteBuf data, int protocol) {
    boolean value = data.readBoolean();
    this.state = new BooleanState(value);
  }

  @Override
  public void write(ByteBuf data, int protocol) {
    data.writeBoolean(this.state.value);
  }
}

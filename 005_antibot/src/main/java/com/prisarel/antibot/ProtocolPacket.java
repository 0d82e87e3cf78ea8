/*
 * Encodes a title packet. decode3 writes the action index as a VarInt, then the action's data:
 * either the payload writer's output or three ints.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ProtocolPacket implements PacketCodec {

  private final PacketType3 type;
  private final PayloadWriter payload;
  private final int firstValue;
  private final int secondValue;
  private final int thirdValue;

  public ProtocolPacket(PacketType3 type, PayloadWriter payload) {
    this(type, payload, 0, 0, 0);
  }

  public ProtocolPacket(PacketType3 type) {
    this(type, null, 0, 0, 0);
  }

  public ProtocolPacket(PacketType3 type, int firstValue, int secondValue, int thirdValue) {
    this(type, null, firstValue, secondValue, thirdValue);
  }

  @Override
  public PacketType2 getType() {
    // Reports TITLE for every action type.
    return PacketType2.TITLE;
  }

  @Override
  public void decode3(ByteBuf buf, PacketType protocol) {
    int index = type.ordinal();
    // Older protocols have no action at index 2, so the later actions shift down by one.
    if (protocol.isOlderThan(PacketType.ACTIONBAR_VERSION) && index >= 2) {
      // For example, ordinal 3 is written as index 2 on older protocols, while ordinals 0 and 1
      // are unchanged.
      index--;
    }
    ByteBufCodec.writeVarInt(buf, index);
    // Switches on the unshifted ordinal, so the data always matches the action even when the
    // written index was shifted.
    switch (type.ordinal()) {
      case 0:
      case 1:
      case 2:
        // Actions 0 to 2 need a non-null payload, which only the two-argument constructor sets.
        payload.writeTo(buf, protocol);
        break;
      case 3:
        // The four-argument constructor supplies these values; the other constructors leave them
        // zero.
        buf.writeInt(firstValue);
        buf.writeInt(secondValue);
        buf.writeInt(thirdValue);
        break;
      default:
        break;
    }
  }
}

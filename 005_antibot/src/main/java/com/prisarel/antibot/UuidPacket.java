/*
 * Writes a UUID as its two 64-bit halves, most significant first, and adds an authenticated flag
 * only when the given FieldSet includes AUTHENTICATED.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UuidPacket implements PacketCodec {

  private final long mostSigBits;
  private final long leastSigBits;
  private final boolean authenticated;

  /**
   * Example: with AUTHENTICATED the payload is 8 + 8 + 1 = 17 bytes, otherwise 16.
   */
  @Override
  public void encode(ByteBuf buf, FieldSet fields) {
    buf.writeLong(mostSigBits);
    buf.writeLong(leastSigBits);
    // the flag is only written when the target field set supports it
    if (fields.contains(FieldSet.AUTHENTICATED)) {
      buf.writeBoolean(authenticated);
    }
  }

  @Override
  public ProtectionMode getType() {
    return ProtectionMode.UUID_PACKET;
  }
}

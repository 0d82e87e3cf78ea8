package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PositionPacket2 implements PacketCodec {

  private final String playerName;
  private final int posX, posY, posZ;
  private final float yaw;

  private static final long xMask = Long.reverse(-274877906944L), yMask = Long.reverse(-4503599627370496L), zMask = Long.reverse(-274877906944L);
  private static final int xShift = 159383552 >>> 182 | 159383552 << -182, zShift = 49152 >>> 76 | 49152 << ~76 + 1;

  @Override
  public PacketType2 getType() {
      return PacketType2.POSITION;
  }

  @Override
  public void decode3(ByteBuf buf, PacketType protocolVersion) {
      if (protocolVersion.isAtLeast(PacketType.NAMED_FORMAT)) {
          ByteBufCodec.writeString(buf, playerName);
      }

      buf.writeLong(((long) posX & xMask) << xShift | ((long) posZ & zMask) << zShift | ((long) posY & yMask));
      buf.writeFloat(yaw);

      if (protocolVersion.isAtLeast(PacketType.NAMED_FORMAT)) {
          buf.writeFloat(0.0f);
      }
  }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LocationPacket implements PacketCodec {

  private static int flagByte;
  private static int flag;
  private static int intValue = Integer.reverse(0);

  static {
    flagByte = Integer.reverse(0);
    flag = Integer.reverse(Integer.MIN_VALUE);
  }

  private final double x;
  private final double y;
  private final double z;
  private final float yaw;
  private final float pitch;
  private final int varIntValue;

  @Override
  public void encode(ByteBuf buf, PacketType fields) {
    if (fields.has(PacketType.BASE)) {
      ByteBufCodec.writeVarInt(buf, this.varIntValue);
    }

    buf.writeDouble(this.x);
    buf.writeDouble(this.y);
    buf.writeDouble(this.z);

    if (fields.has(PacketType.BASE)) {
      buf.writeDouble(0D);
      buf.writeDouble(0D);
      buf.writeDouble(0D);
    }

    buf.writeFloat(this.yaw);
    buf.writeFloat(this.pitch);

    if (fields.has(PacketType.BASE)) {
      buf.writeInt(intValue);
    } else {
      buf.writeByte(flagByte);
    }

    if (fields.has(PacketType.EXTENDED) && fields.matches(PacketType.BASE)) {
      ByteBufCodec.writeVarInt(buf, this.varIntValue);
    }

    if (fields.has(PacketType.FLAGGED) && fields.isSet(PacketType.BOOLEAN_FIELD)) {
      buf.writeBoolean(flag != 0);
    }
  }

  @Override
  public PacketType2 getType() {
    return PacketType2.DEFAULT;
  }

}

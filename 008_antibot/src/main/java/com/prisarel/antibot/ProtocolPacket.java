/*
 * Serialises one protocol packet into a Netty ByteBuf. write emits the packet id as a VarInt and
 * the flags byte, then trailing fields picked by protocol version. writeBody emits the fields of
 * the wrapped EncodedFrame.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ProtocolPacket implements PacketEncoder {

  /* default */ static int sendBoolA = 0b0000_0000_0000_0000_0000_0000_0000_0000 >>> ~4;
  /* default */ static int sendBoolB = Integer.reverse(0b0000_0000_0000_0000_0000_0000_0000_0000);
  /* default */ static int sendBoolC = Integer.reverse(0b0000_0000_0000_0000_0000_0000_0000_0000);
  /* default */ static int fallbackValue = 0b000_0000_0000_0000_0000_0000_0000_0000 >>> ~2;
  /* default */ static int maxBytes = (0b0000_0000_0000_0000_0000_0000_0000_1000 >>> 33
      | 0b0000_0000_0000_0000_0000_0000_0000_1000 << ~33 + 1) & ~0;
  final int packetId;
  final byte flags;
  final EncodedFrame body;

  public ProtocolPacket(int packetId, byte flags, EncodedFrame body) {
    this.packetId = packetId;
    this.flags = flags;
    this.body = body;
  }

  public void writeBody(ByteBuf buf) {
    // Reserves exactly what follows: the 4 header bytes, the length VarInt and the payload itself.
    buf.ensureWritable(maxBytes + VarIntPacket.varIntSize(body.payload.length)
        + body.payload.length);
    // writeByte keeps only the low 8 bits of each int field.
    buf.writeByte(body.packetId);
    buf.writeByte(body.flags);
    buf.writeByte(body.offset);
    buf.writeByte(body.length);
    ByteBufCodec.writeVarInt(buf, body.payload.length);
    buf.writeBytes(body.payload);
  }

  @Override
  public void write(ByteBuf buf, Direction direction) {
    ByteBufCodec.writeVarInt(buf, packetId);
    buf.writeByte(flags);

    // the trailing fields depend on the protocol version
    if (direction.isAtLeast(Direction.FIRST_FLAG_SINCE) && direction.isBelow(Direction.BOOLEAN_FORMAT_SINCE)) {
      buf.writeBoolean(sendBoolA != 0);
    }

    if (direction.isAtLeast(Direction.SECOND_FLAG_SINCE)) {
      buf.writeBoolean(sendBoolB != 0);
    }

    if (direction.isAtLeast(Direction.BOOLEAN_FORMAT_SINCE)) {
      buf.writeBoolean(sendBoolC != 0);
    } else {
      ByteBufCodec.writeVarInt(buf, fallbackValue);
    }
  }

}

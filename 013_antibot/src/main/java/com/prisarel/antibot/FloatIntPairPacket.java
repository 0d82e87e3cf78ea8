/*
 * Writes a float followed by two VarInts, in the order scale, firstValue, secondValue; the chunk
 * type is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FloatIntPairPacket implements Packet {
   private final int firstValue;
   private final float scale;
   private final int secondValue;

   public FloatIntPairPacket(float scale, int firstValue, int secondValue) {
      this.scale = scale;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
   }

   @Override
   public void write(ByteBuf buffer, ChunkType factory) {
      buffer.writeFloat(this.scale);
      PacketBuffers.writeVarInt(buffer, this.firstValue);
      PacketBuffers.writeVarInt(buffer, this.secondValue);
   }

   @Override
   public PacketType getType() {
      return PacketType.FLOAT_INT_PAIR;
   }
}

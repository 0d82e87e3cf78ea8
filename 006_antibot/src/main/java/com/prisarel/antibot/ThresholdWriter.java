/*
 * Writes the body of the threshold section in a fixed order: the factor as a float, then count and
 * limit through VarIntWriter. The captcha part argument is never read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ThresholdWriter implements Handler2 {
   private final float factor;
   private final int count;
   private final int limit;

   @Override
   public Section getType() {
      return Section.THRESHOLD;
   }

   @Override
   public void write(ByteBuf buf, CaptchaPart captchaPart) {
      buf.writeFloat(this.factor);
      VarIntWriter.writeVarInt(buf, this.count);
      VarIntWriter.writeVarInt(buf, this.limit);
   }

   /**
    * The values are fixed at construction, so every write emits the same bytes.
    */
   public ThresholdWriter(float factor, int count, int limit) {
      this.factor = factor;
      this.count = count;
      this.limit = limit;
   }
}

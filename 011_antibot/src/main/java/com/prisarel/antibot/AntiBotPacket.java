/*
 * Serializes a play-state packet whose body depends on its stage. encode writes the stage ordinal
 * as a VarInt, lowered by one in contexts before ORDINAL_SHIFT once it reaches ordinalLimit. It
 * then looks up the unadjusted ordinal in StageSwitchMap and either delegates to a handler or
 * writes three ints. Each public constructor supplies either a handler or three values and fills
 * the rest from static defaults.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class AntiBotPacket implements Packet {

   /**
    * Threshold that encode compares against the stage ordinal to decide whether to lower it.
    */
   private static int ordinalLimit = 16777216 >>> 215 | 16777216 << -215;
   private static int fallbackThird = 0 >>> 235 | 0 << -235;
   private static int initialThird = Integer.reverse(0);
   private static int fallbackSecond = 0 >>> 17 | 0 << ~17 + 1 & ~0;
   private static int initialSecond = Integer.reverse(0);
   /**
    * Assigned in the static block rather than here.
    */
   private static int fallbackFirst;
   private final int firstValue;
   private final int secondValue;
   private final int thirdValue;
   private final StageType stage;
   private static int initialFirst = Integer.reverse(0);
   private final PacketHandler handler;


   @Override
   public void encode(ByteBuf buf, PacketContext context) {
      // The adjustment applies only to this local copy; the switch below still uses the real
      // ordinal.
      int ordinal = this.stage.ordinal();
      // for contexts matching ORDINAL_SHIFT, ordinals from ordinalLimit on are written one lower
      if(context.isBefore(ProtocolDirection.ORDINAL_SHIFT) && ordinal >= ordinalLimit) {
         --ordinal;
      }

      BufferCodec.writeVarInt(buf, ordinal);
      // For cases 1 to 3, handler is set only by the (stage, handler) constructor; the other
      // constructors leave it null.
      switch(StageSwitchMap.stageTypeMap[this.stage.ordinal()]) {
      case 1:
      case 2:
      case 3:
         this.handler.write(buf, context);
         break;
      case 4:
         // The three ints are written in field order, each as four big-endian bytes.
         buf.writeInt(this.firstValue);
         buf.writeInt(this.secondValue);
         buf.writeInt(this.thirdValue);
         break;
      // Any other mapped value writes nothing after the ordinal.
      default:
         break;
      }
   }

   private AntiBotPacket(StageType stage, PacketHandler handler, int firstValue, int secondValue, int thirdValue) {
      this.stage = stage;
      this.handler = handler;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.thirdValue = thirdValue;
   }

   @Override
   public PacketState getChannel() {
      return PacketState.PLAY;
   }

   static {
      fallbackFirst = Integer.reverse(0);
   }

   public AntiBotPacket(StageType stage) {
      // Uses the static initial defaults for all three values and no handler.
      this(stage, null, initialFirst, initialSecond, initialThird);
   }

   public AntiBotPacket(StageType stage, int firstValue, int secondValue, int thirdValue) {
      this(stage, null, firstValue, secondValue, thirdValue);
   }

   public AntiBotPacket(StageType stage, PacketHandler handler) {
      // Uses the static fallback defaults for the three values, which case 4 would write.
      this(stage, handler, fallbackFirst, fallbackSecond, fallbackThird);
   }
}

/*
 * Represents a packet of one StateKind, written as a VarInt id taken from the kind's ordinal and
 * followed by a body chosen through the switch map. Kinds in cases 1 to 3 delegate the body to the
 * EncodedStringHolder, case 4 writes three ints, and any other kind writes only the id. The public
 * constructors fill unused parts with class constants and all pass through one private
 * constructor. openSession always reports PacketType2.TITLE.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class TrackedPacket implements SessionHandler {
   private static int ZERO_FLAG = (0 >>> 79 | 0 << ~79 + 1) & ~0;
   private static int ZERO = Integer.reverse(0);
   private static int MAX_FLAG = (0 >>> 185 | 0 << ~185 + 1) & ~0;
   private static int TOP_BIT = Integer.reverse(1073741824);
   private static int SHIFT_C = (0 >>> 218 | 0 << -218) & ~0;
   private static int SHIFT_B = (0 >>> 9 | 0 << ~9 + 1) & ~0;
   private static int SHIFT_A = (0 >>> 10 | 0 << -10) & ~0;
   private final StateKind kind;
   private final EncodedStringHolder handler;
   private final int firstValue;
   private final int secondValue;
   private final int thirdValue;

   public TrackedPacket(StateKind kind) {
      this(kind, null, ZERO, MAX_FLAG, SHIFT_A);
   }

   @Override
   public void write(ByteBuf buf, ProtocolVersion version) {
      int id = this.kind.ordinal();
      // older versions lack one kind, so the ids above it move down by one
      if (version.isBefore(ProtocolVersion.V1_11) && id >= TOP_BIT) {
         --id;
      }

      PacketWriter.writeVarInt(buf, id);
      // Cases 1 to 3 call handler.write, so those kinds must be built with the EncodedStringHolder
      // constructor; the other constructors leave handler null.
      switch(EnumSwitchMap6.$SwitchMap$com$prisarel$antibot$StateKind[this.kind.ordinal()]) {
         case 1:
         case 2:
         case 3:
            this.handler.write(buf, version);
            return;
         case 4:
            // The three ints go out in field order, each as a four-byte big-endian value.
            buf.writeInt(this.firstValue);
            buf.writeInt(this.secondValue);
            buf.writeInt(this.thirdValue);
         default:
      }
   }

   public TrackedPacket(StateKind kind, int firstValue, int secondValue, int thirdValue) {
      this(kind, null, firstValue, secondValue, thirdValue);
   }

   public TrackedPacket(StateKind kind, EncodedStringHolder handler) {
      this(kind, handler, SHIFT_B, ZERO_FLAG, SHIFT_C);
   }

   @Override
   public PacketType2 openSession() {
      return PacketType2.TITLE;
   }

   private TrackedPacket(StateKind kind, EncodedStringHolder handler, int firstValue, int secondValue, int thirdValue) {
      this.kind = kind;
      this.handler = handler;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.thirdValue = thirdValue;
   }
}

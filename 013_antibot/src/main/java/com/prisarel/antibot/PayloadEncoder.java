package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PayloadEncoder implements Packet {

   private final ConnectionState variant;
   private final MessagePacket handler;
   private final int firstValue;
   private final int secondValue;
   private final int thirdValue;
    private static int defaultFirst = (0 >>> 219 | 0 << ~219 + 1) & ~0;
    private static int defaultSecond = Integer.reverse(0);
    private static int defaultThird = Integer.reverse(0);
    private static int altFirst = Integer.reverse(0);
    private static int altSecond = (0 >>> 110 | 0 << ~110 + 1) & ~0;
    private static int altThird = (0 >>> 225 | 0 << ~225 + 1) & ~0;
    private static int cutoff = Integer.reverse(1073741824);

   public PayloadEncoder(ConnectionState variant) {
      this(variant, (MessagePacket)null, defaultFirst, defaultSecond, defaultThird);
   }

   public PayloadEncoder(ConnectionState variant, MessagePacket handler) {
      this(variant, handler, altFirst, altSecond, altThird);
   }

   public PayloadEncoder(ConnectionState variant, int firstValue, int secondValue, int thirdValue) {
      this(variant, (MessagePacket)null, firstValue, secondValue, thirdValue);
   }

   private PayloadEncoder(ConnectionState variant, MessagePacket handler, int firstValue, int secondValue, int thirdValue) {
      this.variant = variant;
      this.handler = handler;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.thirdValue = thirdValue;
   }

   @Override
   public ProtocolState getType() {
      return ProtocolState.PLAY;
   }

   @Override
   public void encode(ByteBuf buf, OptionSet options) {
      int index = this.variant.ordinal();
      // Ids from the cutoff on move down by one when this option is set
      if (options.has(OptionSet.SHIFTED_ORDINALS) && index >= cutoff) {
         --index;
      }

      PacketBuffers.writeVarInt(buf, index);
      switch(SwitchMapHolder4.stateIndex[this.variant.ordinal()]) {
      case 1:
      case 2:
      case 3:
         this.handler.writeTo(buf, options);
         break;
      case 4:
         buf.writeInt(this.firstValue);
         buf.writeInt(this.secondValue);
         buf.writeInt(this.thirdValue);
      }

   }
}

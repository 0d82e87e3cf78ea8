/*
 * Holds a single BooleanPayload and moves its boolean to and from a Netty ByteBuf. The protocol
 * argument is ignored on both read and write.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class BooleanPacket2 implements PacketCodec {
   private BooleanPayload payload;

   public BooleanPayload getPayload() {
      return this.payload;
   }

   @Override
   public void read(ByteBuf buf, int protocol) {
      this.payload = new BooleanPayload(buf.readBoolean());
   }

   @Override
   public void write(ByteBuf buf, int protocol) {
      buf.writeBoolean(this.payload.value);
   }

   public BooleanPacket2(BooleanPayload payload) {
      this.payload = payload;
   }

   /**
    * Leaves payload null until read fills it.
    */
   public BooleanPacket2() {
   }
}

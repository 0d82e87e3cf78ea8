/*
 * Holds a channel name and a count and moves them to and from a Netty buffer, as a string followed
 * by an unsigned short, in the same order both ways and regardless of protocol version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ChannelPacket implements Packet2 {
   private String channel;
   private int count;

   public String getChannel() {
      return this.channel;
   }

   @Override
   public void readFrom(ByteBuf buf, int protocolVersion) {
      this.channel = BufferCodec2.readString(buf);
      this.count = buf.readUnsignedShort();
   }

   @Override
   public void writeTo(ByteBuf buf, int protocolVersion) {
      BufferCodec2.writeString(buf, this.channel);
      // writeShort keeps only the low 16 bits, so a count above 65535 does not come back unchanged
      // from readFrom.
      buf.writeShort(this.count);
   }

   public int getCount() {
      return this.count;
   }

   public ChannelPacket() {
   }

   public ChannelPacket(String channel, int count) {
      this.channel = channel;
      this.count = count;
   }
}

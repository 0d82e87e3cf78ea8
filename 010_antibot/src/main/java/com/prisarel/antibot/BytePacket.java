package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class BytePacket implements Packet2 {
   private byte[] payload;
   private int payloadLength;
   private int payloadId;

   @Generated
   public BytePacket() {
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      PacketIO.writeVarInt(buf, this.payloadId);
      PacketIO.writeVarInt(buf, this.payloadLength);
      PacketIO.writeByteArray(buf, this.payload);
   }

   @Override
   public void readFrom(ByteBuf buf, int version) {
      this.payloadId = PacketIO.readVarInt(buf);
      this.payloadLength = PacketIO.readVarInt(buf);
      this.payload = PacketIO.readByteArray(buf);
   }

   @Generated
   public int getPayloadLength() {
      return this.payloadLength;
   }

   @Generated
   public byte[] getPayload() {
      return this.payload;
   }

   @Generated
   public BytePacket(int payloadId, int payloadLength, byte[] payload) {
      this.payloadId = payloadId;
      this.payloadLength = payloadLength;
      this.payload = payload;
   }

   @Generated
   public int getPayloadId() {
      return this.payloadId;
   }
}

/*
 * Writes one packet: a varint id, a flags byte, then fields chosen by protocol version. writeBlock
 * separately writes four header bytes and a length-prefixed payload. The version-dependent values
 * come from static fields, not from the instance.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ConfigPacket implements Handler2 {
   private final int packetId;
   private final byte flags;
   private final BinaryBlock data;
   private static int rules = 0 >>> 84 | 0 << -84;
   private static int cipherKey = (0 >>> 148 | 0 << -148) & ~0;
   private static int expiryDuration = (0 >>> 91 | 0 << -91) & ~0;
   private static int entryFlag = Integer.reverse(536870912);
   private static int hitResult = 0 >>> 78 | 0 << -78;

   public ConfigPacket(int packetId, byte flags, BinaryBlock data) {
      this.packetId = packetId;
      this.flags = flags;
      this.data = data;
   }

   @Override
   public Section section() {
      return Section.CONFIG;
   }

   @Override
   public void write(ByteBuf buf, ProtocolSupport version) {
      VarIntWriter.writeVarInt(buf, this.packetId);
      buf.writeByte(this.flags);
      // The rules boolean is written only from FIRST_FLAG_VERSION up to, but not including,
      // THIRD_FLAG_VERSION.
      if (version.isAtLeast(ProtocolSupport.FIRST_FLAG_VERSION) && version.isBefore(ProtocolSupport.THIRD_FLAG_VERSION)) {
         buf.writeBoolean(rules != 0);
      }

      if (version.isAtLeast(ProtocolSupport.SECOND_FLAG_VERSION)) {
         buf.writeBoolean(hitResult != 0);
      }

      // From THIRD_FLAG_VERSION on, a boolean replaces the trailing varint.
      if (version.isAtLeast(ProtocolSupport.THIRD_FLAG_VERSION)) {
         buf.writeBoolean(cipherKey != 0);
      } else {
         VarIntWriter.writeVarInt(buf, expiryDuration);
      }
   }

   public void writeBlock(ByteBuf buf) {
      // Reserves space before writing: a 200-byte payload reserves entryFlag plus varIntSize(200)
      // plus 200 bytes.
      buf.ensureWritable(entryFlag + VarIntPacket.varIntSize(this.data.payload.length) + this.data.payload.length);
      buf.writeByte(this.data.first);
      buf.writeByte(this.data.second);
      buf.writeByte(this.data.third);
      buf.writeByte(this.data.fourth);
      // The payload length comes before its bytes, so a reader knows how many to take.
      VarIntWriter.writeVarInt(buf, this.data.payload.length);
      buf.writeBytes(this.data.payload);
   }
}

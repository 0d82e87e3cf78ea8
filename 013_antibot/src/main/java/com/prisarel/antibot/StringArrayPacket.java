/*
 * Carries a string array that is read and written through ByteBufCodec; the version argument is
 * ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class StringArrayPacket implements VersionedPacket {
   private String[] values;

   public StringArrayPacket(String[] ids) {
      this.values = ids;
   }

   /**
    * Used before read; values stays null until read fills it.
    */
   public StringArrayPacket() {
   }

   @Override
   public void read(ByteBuf buffer, int version) {
      this.values = ByteBufCodec.readStringArray(buffer);
   }

   public String[] getValues() {
      return this.values;
   }

   @Override
   public void write(ByteBuf buffer, int version) {
      ByteBufCodec.writeStringArray(buffer, this.values);
   }
}

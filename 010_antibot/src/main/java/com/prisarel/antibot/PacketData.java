package com.prisarel.antibot;

import lombok.Generated;

public class PacketData {

   int type;
   int width;
   int height;
   int offset;
   byte[] data;

   @Generated
   public PacketData(int type, int width, int height, int offset, byte[] data) {
      this.type = type;
      this.width = width;
      this.height = height;
      this.offset = offset;
      this.data = data;
   }
}

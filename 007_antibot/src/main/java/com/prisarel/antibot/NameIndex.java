package com.prisarel.antibot;

import lombok.Generated;

public class NameIndex {
   final String name;
   int index;
   final int length;
   private static int defaultIndex = Integer.reverse(-1);

   public String getName() {
      return this.name;
   }

   public int getIndex() {
      return this.index;
   }

   public int getLength() {
      return this.length;
   }

   @Generated
   public NameIndex(String name, int length) {
      this.index = defaultIndex;
      this.name = name;
      this.length = length;
   }
}

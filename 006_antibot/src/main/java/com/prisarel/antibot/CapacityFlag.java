/*
 * Holds one boolean, fixed at construction and reported by hasCapacity.
 */
package com.prisarel.antibot;

public class CapacityFlag {
   final boolean capacity;

   public boolean hasCapacity() {
      return this.capacity;
   }

   public CapacityFlag(boolean capacity) {
      this.capacity = capacity;
   }
}

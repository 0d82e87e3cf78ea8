/*
 * Holds recent strings in insertion order under a lock on the set itself, and wipes the whole set
 * when it is full before storing the next string.
 */
package com.prisarel.antibot;

import java.util.LinkedHashSet;
import java.util.Set;

public class BoundedStringSet {
   private final Set<String> entries = new LinkedHashSet<>(initialCapacity);
   private static int initialCapacity = 5;
   /**
    * An add made while five entries are held clears them first, even when the string is already
    * present.
    */
   private static int maxSize = 5;
   private static int defaultLimit = 5;
   private static final int DEFAULT_LIMIT;

   public void add(String text) {
      synchronized (this.entries) {
         // Once full, the set starts over empty.
         if (this.entries.size() >= maxSize) {
            this.entries.clear();
         }

         this.entries.add(text);
      }
   }

   public boolean contains(String text) {
      synchronized (this.entries) {
         return this.entries.contains(text);
      }
   }

   static {
      DEFAULT_LIMIT = defaultLimit;
   }
}

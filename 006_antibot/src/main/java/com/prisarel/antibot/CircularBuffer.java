/*
 * Keeps up to ten recently added names in arrival order, each with a first-seen time and a count.
 * A name equal to the one just before it raises that entry's count instead of taking a slot. Once
 * all ten slots are used, further adds are dropped.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class CircularBuffer {
   private final RecentEntry[] entries = new RecentEntry[10];
   private volatile int writeIndex;

   public synchronized void add(String name) {
      if (this.writeIndex < this.entries.length) {
         // A name repeated right after itself bumps the previous entry instead of taking a new slot
         if (this.writeIndex > 0) {
            RecentEntry previousEntry = this.entries[this.writeIndex - 1];
            if (previousEntry != null && previousEntry.getName().equals(name)) {
               previousEntry.increment();
               return;
            }
         }

         // The time is epoch milliseconds at first sighting; later repeats only raise the count.
         this.entries[this.writeIndex] = new RecentEntry(Instant.now().toEpochMilli(), name, 1);
         ++this.writeIndex;
      }
   }

   public synchronized RecentEntry[] toArray() {
      int entriesAmount = this.size();
      RecentEntry[] entries = new RecentEntry[entriesAmount];
      if (entriesAmount > 0) {
         System.arraycopy(this.entries, 0, entries, 0, entriesAmount);
      }

      return entries;
   }

   /**
    * Slots fill from index 0 with no gaps, so an empty first slot gives 0 and a filled last slot
    * gives 10; otherwise the loop counts leading entries, stopping at index 4 when four names are
    * stored.
    */
   public synchronized int size() {
      if (this.entries[0] == null) {
         return 0;
      } else if (this.entries[this.entries.length - 1] != null) {
         return this.entries.length;
      } else {
         int size = 0;
         RecentEntry[] entries = this.entries;
         int length = entries.length;

         for(int index = 0; index < length && entries[index] != null; ++index) {
            ++size;
         }

         return size;
      }
   }
}

/*
 * Keeps a fixed-size, front-filled array of recent login attempts. Each name pushed takes the next
 * free slot, or adds to the counter of the newest entry when it repeats that entry's name. Once
 * every slot is used, further names are dropped. size() and snapshot() both rely on the filled
 * entries forming one gap-free run from the start. All public methods lock the same monitor.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class NameBuffer {
   /**
    * Amount the cursor advances after each new entry is stored.
    */
   private static int step = Integer.reverse(-2147483648);
   private static int headIndex = Integer.reverse(0);
   /**
    * Read only in the constructor, so it fixes each buffer's length when it is built; changing it
    * later does not resize existing buffers.
    */
   private static int capacity = Integer.reverse(1342177280);
   private static int readStart = Integer.reverse(0);
   private static int scanStart = 0 >>> 32 | 0 << -32;
   private static int defaultTag = Integer.reverse(-2147483648);
   private static int writeStart = (0 >>> 98 | 0 << ~98 + 1) & ~0;
   private static int tailOffset = (256 >>> 8 | 256 << ~8 + 1) & ~0;
   private static int baseCount = Integer.reverse(0);
   private static int prevStep = 268435456 >>> 188 | 268435456 << ~188 + 1;
   private static int emptyCount = Integer.reverse(0);
   /**
    * No method here clears or removes a slot, so once the array is full every later push is
    * ignored.
    */
   private final LoginAttempt[] entries;
   /**
    * Index of the next free slot. Every write happens inside synchronized push.
    */
   private volatile int cursor;

   public NameBuffer() {
      this.entries = new LoginAttempt[capacity];
   }

   public synchronized LoginAttempt[] snapshot() {
      int count = this.size();
      LoginAttempt[] out = new LoginAttempt[count];
      if (count > 0) {
         // Copies the first count stored entries, which works only because size() counts a
         // gap-free run of filled slots.
         System.arraycopy(this.entries, readStart, out, writeStart, count);
      }

      return out;
   }

   // A repeat of the most recent name only bumps that entry's counter instead of taking a new slot.
   public synchronized void push(String username) {
      // A full buffer falls through and the name is silently dropped.
      if (this.cursor < this.entries.length) {
         if (this.cursor > 0) {
            // The cursor > 0 guard keeps this lookback inside the array when the buffer is empty.
            LoginAttempt last = this.entries[this.cursor - prevStep];
            if (last != null && last.getUsername().equals(username)) {
               last.incrementAttempts();
               return;
            }
         }

         this.entries[this.cursor] = new LoginAttempt(Instant.now().toEpochMilli(), username, defaultTag);
         this.cursor += step;
      }
   }

   public synchronized int size() {
      // Two fast paths come before any scan: an empty first slot means nothing was stored, and a
      // filled last slot means every slot is used.
      if (this.entries[headIndex] == null) {
         return emptyCount;
      } else if (this.entries[this.entries.length - tailOffset] != null) {
         return this.entries.length;
      } else {
         int count = baseCount;
         LoginAttempt[] arr = this.entries;
         int len = arr.length;

         // Counts up to the first null, which is correct only while entries have no gaps.
         for (int i = scanStart; i < len && arr[i] != null; ++i) {
            ++count;
         }

         return count;
      }
   }
}

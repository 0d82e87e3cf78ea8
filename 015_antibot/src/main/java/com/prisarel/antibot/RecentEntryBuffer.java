/*
 * Keeps a fixed-size, append-only record of recent connection attempts by name. add fills slots in
 * order until the array is full and then ignores further names; a name equal to the one in the
 * newest slot raises that entry's attempt count instead of taking a new slot. size counts the
 * filled prefix and snapshot copies it, all under the instance lock.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class RecentEntryBuffer {
  private volatile int writeIndex;
  private final ConnectionAttempt[] pages;
  private static int emptySize = (0 >>> 110 | 0 << -110) & ~0;
  /**
   * Rotating 640 right by 6 gives 10, so the buffer holds ten entries.
   */
  private static int capacity = (640 >>> 38 | 640 << ~38 + 1);
  private static int firstIndex = Integer.reverse(0);
  private static int tailOffset = Integer.reverse(Integer.MIN_VALUE);
  private static int countStart = (0 >>> 147 | 0 << ~147 + 1) & (~0);
  private static int startIndex = Integer.reverse(0);
  private static int copyFrom = Integer.reverse(0);
  private static int copyTo = Integer.reverse(0);
  private static int step = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1);
  private static int ttl = (2048 >>> 43 | 2048 << ~43 + 1) & ~0;
  private static int overflowStep = Integer.reverse(Integer.MIN_VALUE);

  public RecentEntryBuffer() {
    this.pages = new ConnectionAttempt[capacity];
  }

  public synchronized int size() {
    // Slots fill from index 0 without gaps, so the first and last slots settle the empty and full
    // cases before any scan.
    if (pages[firstIndex] == null) {
      return emptySize;
    }
    if (pages[pages.length - tailOffset] != null) { // page has no free slot
      return pages.length;
    }
    // otherwise there is at least one free slot
    int size = countStart;
    ConnectionAttempt[] pages = this.pages;
    int length = pages.length;
    for (int i = startIndex; i < length; i++) {
      if (pages[i] == null) {
        break;
      }
      size++;
    }
    return size;
  }

  public synchronized ConnectionAttempt[] snapshot() {
    int size = size();
    ConnectionAttempt[] snapshot = new ConnectionAttempt[size];
    if (size > 0) {
      System.arraycopy(pages, copyFrom, snapshot, copyTo, size);
    }
    return snapshot;
  }

  public synchronized void add(String name) {
    if (writeIndex < pages.length) {
      ConnectionAttempt connectionAttempt;
      // Only the newest entry is compared, so a name that repeats after a different one gets a
      // fresh slot.
      if (writeIndex > 0 && (connectionAttempt = this.pages[writeIndex - overflowStep]) != null) {
        if (connectionAttempt.getName().equals(name)) {
          connectionAttempt.incrementAttempts();
          return;
        }
      }
      pages[writeIndex] = new ConnectionAttempt(Instant.now().toEpochMilli(), name, ttl);
      writeIndex += step;
    }
  }
}

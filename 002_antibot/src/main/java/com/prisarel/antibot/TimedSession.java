/*
 * A mutable holder for a start time, a label and a counter: callers bump the counter with
 * increment, and elapsedMillis measures wall-clock time since the start.
 */
package com.prisarel.antibot;

import java.time.Instant;

public class TimedSession {

  /**
   * Start time in epoch milliseconds.
   */
  long startMillis;

  String label;

  int counter;

  public TimedSession(long startMillis, String label, int counter) {
    this.startMillis = startMillis;
    this.label = label;
    this.counter = counter;
  }

  public long getStartMillis() {
    return startMillis;
  }

  public String getLabel() {
    return label;
  }

  public int getCounter() {
    return counter;
  }

  public void increment() {
    // Not synchronized, and past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
    this.counter++;
  }

  public long elapsedMillis() {
    // Negative if startMillis lies in the future.
    return Instant.now().toEpochMilli() - startMillis;
  }
}

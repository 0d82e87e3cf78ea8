/*
 * Groups a byte buffer with length, offset, flags and position in private fields, left at null and
 * zero by the constructor.
 */
package com.prisarel.antibot;

public class StreamState {
  private byte[] buffer;
  private int length;
  private int offset;
  private int flags;
  private int position;

  public StreamState() {
  }
}

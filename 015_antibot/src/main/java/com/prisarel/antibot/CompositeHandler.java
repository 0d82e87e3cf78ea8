/*
 * Routes packet flags to one of three buffer capacity policies and resets all of them together.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CompositeHandler implements Indexable {
  protected final BufferCapacityPolicy first;
  protected final BufferCapacityPolicy second;
  protected final BufferCapacityPolicy third;

  @Nullable
  @Override
  public BufferCapacityPolicy select(PacketFlags flags) {
    // THIRD_POLICY takes precedence over SECOND_POLICY when both are set; with neither set, first
    // is returned, and that may be null.
    if (flags.has(PacketFlags.THIRD_POLICY)) return third;
    else if (flags.has(PacketFlags.SECOND_POLICY)) return second;
    return first;
  }

  @Override
  public void reset() {
    // Any of the three policies may be null, so each one is reset only when it is present.
    if (first != null) first.reset();
    if (second != null) second.reset();
    if (third != null) third.reset();
  }
}

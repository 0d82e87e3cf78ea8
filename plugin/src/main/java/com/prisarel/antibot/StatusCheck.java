/*
 * Extends Supplier2 with an activity flag, a count, a reset and a readiness check.
 */
package com.prisarel.antibot;

public interface StatusCheck extends Supplier2 {

  boolean isActive();

  int getCount();

  void reset();

  boolean isReady();
}

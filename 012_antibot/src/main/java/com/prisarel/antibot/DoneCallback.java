/*
 * Single-method callback that reports success or failure, usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface DoneCallback {
  void done(boolean success);
}

/*
 * One-method callback that reports a boolean outcome to its caller; usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface BooleanCallback4 {

  void done(boolean message);
}

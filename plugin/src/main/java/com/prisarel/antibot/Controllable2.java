/*
 * Pair of lifecycle hooks for a component that can be started and stopped.
 */
package com.prisarel.antibot;

public interface Controllable2 {

  void start();

  void stop();
}

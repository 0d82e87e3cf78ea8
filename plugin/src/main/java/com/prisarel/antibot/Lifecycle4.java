/*
 * Declares a start and stop pair for components that run and halt.
 */
package com.prisarel.antibot;

public interface Lifecycle4 {

  void start();

  void stop();
}

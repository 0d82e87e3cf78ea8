/*
 * Declares a pair of callbacks run when a component is enabled and disabled.
 */
package com.prisarel.antibot;

public interface Lifecycle5 {

  void onEnable();

  void onDisable();
}

/*
 * Contract for registering an object against a bootstrap passed as an untyped Object.
 */
package com.prisarel.antibot;

public interface ListenerFactory {
  void register2(Object bootstrap);
}

/*
 * Forwards wrapper and index updates unchanged to whatever starter source returns.
 */
package com.prisarel.antibot;

public interface Forwarder {
  AntiBotStarter source();

  default void dispatch(ForwardingWrapper wrapper) {
    source().setLoadedModule(wrapper);
  }

  default void select(int index) {
    source().setIndex(index);
  }
}

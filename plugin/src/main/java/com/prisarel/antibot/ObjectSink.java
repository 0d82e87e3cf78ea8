/*
 * Takes a single Object argument and returns nothing; a generic sink for callers to push values
 * into.
 */
package com.prisarel.antibot;

public interface ObjectSink {

  void accept(Object command);
}

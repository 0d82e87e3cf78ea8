/*
 * Calls the generator until it yields a value that is not already a key in the map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueGenerator {
  public static <T, V> T generateUnique(final Map<T, V> map, final Callable<T> generator) throws Exception {
    T val;
    // This loops forever if every value the generator can produce is already a key. The result is
    // never inserted into the map.
    do {
      val = generator.call();
    } while (map.containsKey(val));
	return val;
  }
}

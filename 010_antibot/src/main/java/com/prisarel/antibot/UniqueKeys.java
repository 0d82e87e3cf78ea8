/*
 * Calls the generator until it returns a value that is not yet a key of the map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeys {

  public static <T, V> T generateUnique(Map<T, V> map, Callable<T> generator) throws Exception {
    T value;
    do {
      value = generator.call();
    } while (map.containsKey(value));
    return value;
  }
}

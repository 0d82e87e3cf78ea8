/*
 * Calls the generator repeatedly until it returns a key that the map does not already contain.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueGenerator {

  public static <T, V> T generateUnique(Map<T, V> map, Callable<T> generator) throws Exception {
    T key;
    do {
      key = generator.call();
    } while (map.containsKey(key));

    return key;
  }

}

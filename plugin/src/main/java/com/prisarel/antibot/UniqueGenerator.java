/*
 * Calls the callable until it returns a value not already a key in the map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueGenerator {

    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> callable) throws Exception {
        T value;

        // This loops forever if every generated value is already present, and exceptions from call
        // propagate.
        do {
            value = callable.call();
        } while (map.containsKey(value));

        return value;
    }
}

/*
 * Calls the generator repeatedly until it yields a key absent from the map; the map is not
 * modified, and generator exceptions propagate.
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

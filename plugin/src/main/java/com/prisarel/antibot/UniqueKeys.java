/*
 * Draws keys from a callable until one is not already in the map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeys {

    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> callable) throws Exception {
        T item;
        do {
            item = callable.call();
        } while (map.containsKey(item));
        return item;
    }
}

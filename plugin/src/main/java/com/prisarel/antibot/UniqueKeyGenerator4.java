/*
 * Draws keys from a callable until one is absent from the given map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator4 {

    /**
     * The returned key is not inserted into the map, so the caller must add it; exceptions from
     * the callable propagate.
     */
    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> callable) throws Exception {
        T key;
        do {
            key = callable.call();
        } while (map.containsKey(key));
        return key;
    }
}

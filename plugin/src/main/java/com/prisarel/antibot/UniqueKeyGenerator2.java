/*
 * Calls the callable until it yields a key absent from the map, and does not return while every
 * result is already present; exceptions from call propagate.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator2 {

    public static <T, V> T generateUniqueKey(Map<T, V> map, Callable<T> callable)
            throws Exception {
        while (true) {
            T candidate = callable.call();
            if (!map.containsKey(candidate)) {
                return candidate;
            }
        }
    }
}

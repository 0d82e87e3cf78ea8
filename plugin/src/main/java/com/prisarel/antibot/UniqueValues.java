/*
 * Draws values from a generator until one is not already a key in the map.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueValues {
    /**
     * If the map holds 1 and 2 and the generator yields 2, then 5, the result is 5. The key is not
     * inserted, the loop never ends if only existing keys come back, and exceptions from call
     * propagate.
     */
    public static <T extends Object, V extends Object> T generateUnique(Map<T, V> map, Callable<T> generator) throws Exception {
        T t;
        while (true) {
            t = generator.call();
            if (!map.containsKey(t)) {
                break;
            }
        }
        return t;
    }
}

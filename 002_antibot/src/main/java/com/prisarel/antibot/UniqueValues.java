/*
 * Repeatedly calls the generator until it yields a key absent from the map. It does not add the
 * result, and it loops forever if no new key comes.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueValues {

    public static <T, V> T generateUnique(Map<T, V> values, Callable<T> generator) throws Exception {
        T value;
        do {
            value = generator.call();
        } while (values.containsKey(value));
        return value;
    }
}

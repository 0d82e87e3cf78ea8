/*
 * Draws keys from the supplied generator until one is absent from the map's keys, then returns it.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator {

    public static <T, V> T generateUniqueKey(Map<T, V> map, Callable<T> keyGenerator) throws Exception {
        T key;
        do {
            key = keyGenerator.call();
        } while (map.containsKey(key));
        return key;
    }

}

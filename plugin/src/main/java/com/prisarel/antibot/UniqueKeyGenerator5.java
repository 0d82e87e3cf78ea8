/*
 * Draws keys from the supplier until one is not already in the map and returns it without adding
 * it.
 */
package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator5 {
    /**
     * Loops forever if the supplier only returns keys already present, and any exception from call
     * propagates.
     */
    public static <T, V> T generateUniqueKey(Map<T, V> map, Callable<T> keySupplier) throws Exception {
        T key1;
        do {
            key1 = keySupplier.call();
        } while (map.containsKey(key1));
        return key1;
    }
}

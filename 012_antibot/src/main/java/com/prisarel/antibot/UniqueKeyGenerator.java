package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator {

    // Keeps asking the generator until it yields a key the map does not contain yet.
    public static <T, V> T generateUniqueKey(Map<T, V> map, Callable<T> names) throws Exception {
        // Never returns if the generator only yields keys already present. Exceptions from the
        // generator propagate.
        T key;
        do {
            key = names.call();
        } while (map.containsKey(key));
        return key;
    }
}

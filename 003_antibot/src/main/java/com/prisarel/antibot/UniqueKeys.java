package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeys {

    // Calls the generator until it yields a key not yet present in the map.
    public static <T, V> T generateUniqueKey(Map<T, V> map, Callable<T> generator) throws Exception {
        T t;
        do {
            t = generator.call();
        } while (map.containsKey(t));
        return t;
    }
}

package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueValues {

    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> generator) throws Exception {
        T value;
        while (map.containsKey(value = generator.call())) {
            // draw again until the value is not yet a key of the map
        }
        return value;
    }
}

package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueValues2 {

    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> callable) throws Exception {
        T value;
        while (true) {
            value = callable.call();
            if (!map.containsKey(value)) {
                break;
            }
        }
        return value;
    }
}

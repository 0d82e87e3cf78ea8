package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator {

    public static <T, V> T generateUnique(Map<T, V> map, Callable<T> generator) throws Exception {
        T possibleKey;
        for (;;) {
            possibleKey = generator.call();
            if (!map.containsKey(possibleKey)) {
                break;
            }
        }
        return possibleKey;
    }
}

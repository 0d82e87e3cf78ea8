package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator {

    public static <T, V> T generateUniqueKey(final Map<T, V> map, Callable<T> randomSupplier) throws Exception {
        T key;
        do {
            key = randomSupplier.call();
        } while(map.containsKey(key));
        return key;
    }

}

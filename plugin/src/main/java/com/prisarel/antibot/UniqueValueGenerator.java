package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * مولد مفاتيح غير موجودة في خريطة.
 */
public class UniqueValueGenerator {

    /**
     * يستدعي المولّد حتى يُعيد مفتاحاً غير موجود في الخريطة.
     */
    public static <T, V> T generateUnique(Map<T, V> scope, Callable<T> keyGenerator) throws Exception {
        // Never returns while the generator keeps yielding existing keys. The key is not added to
        // scope.
        T result; do { result =keyGenerator.call();} while(scope.containsKey(result));
        return result;
    }
}

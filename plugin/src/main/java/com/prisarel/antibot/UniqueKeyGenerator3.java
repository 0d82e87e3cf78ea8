package com.prisarel.antibot;

import java.util.Map;
import java.util.concurrent.Callable;

public class UniqueKeyGenerator3 {

    /**
     * Calls the generator until it yields a key that is not yet in the map.
     */
      public static <T, V> T generateUniqueKey(Map<T, V> map, java.util.concurrent.Callable<T> generator)
            throws Exception
    {

        // Never returns if the generator keeps yielding keys already present; generator exceptions
        // propagate to the caller.
        for (;;)
        {
            T proposed = generator.call();
            if (!map.containsKey(proposed))
                return proposed;
        }
    }

}

/*
 * Declares one predicate over a nullable string, a key and any number of filter objects.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface StringFilter {
    boolean filter(@Nullable String t, String key, Object... filters);
}

/*
 * Single boolean test over a message, its format arguments and a prefix that may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter2 {
    boolean filter(@Nullable String prefix, String message, Object... args);
}

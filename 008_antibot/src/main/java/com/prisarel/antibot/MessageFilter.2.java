/*
 * Single callback taking an optional group, a pattern and its arguments, and returning a boolean.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter {
    boolean filter(@Nullable String group, String pattern, Object... args);
}

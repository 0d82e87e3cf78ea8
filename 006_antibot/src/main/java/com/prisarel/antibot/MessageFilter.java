/*
 * Callback contract that judges a text, given an optional prefix and extra arguments, and returns
 * a boolean.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter {
    boolean filter(@Nullable String prefix, String text, Object... args);
}

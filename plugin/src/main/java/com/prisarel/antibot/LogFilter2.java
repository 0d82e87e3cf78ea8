/*
 * Single-method filter. It is called with a source that may be null, a message and its arguments,
 * and returns a boolean.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface LogFilter2 {

    boolean filter(@Nullable String source, String message, Object... objects);
}

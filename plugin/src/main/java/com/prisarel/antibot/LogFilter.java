/*
 * Decides for each call whether a log message, with an optional tag and format arguments, passes.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface LogFilter {
    boolean filter(@Nullable String tag, String message, Object... args);
}

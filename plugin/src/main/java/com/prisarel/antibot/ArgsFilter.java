/*
 * Single-method test over a message, its optional prefix and its format arguments.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ArgsFilter {

  boolean filter(@Nullable String prefix, String message, Object... args);
}

/*
 * Declares a boolean check over a message, with a nullable prefix and extra parameters.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface TextFilter {

  boolean filter(@Nullable String prefix, String message, Object... params);

}

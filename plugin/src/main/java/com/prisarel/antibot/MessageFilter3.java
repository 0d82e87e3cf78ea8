/*
 * Returns a boolean for a message given as a nullable component, key and arguments.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter3 {

    boolean filter(@Nullable String component, String key, Object... args);

}

/*
 * Declares a boolean check on a message and its extra arguments, with a position that may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter {

    boolean filter(@Nullable String componentPosition, String message, Object... messageArgs);

}

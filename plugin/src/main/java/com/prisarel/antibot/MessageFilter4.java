/*
 * Decides whether a message passes, given a tag that may be null and any number of keys.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface MessageFilter4 {

    boolean filter(@Nullable String tag, String message, Object ... keys);

}

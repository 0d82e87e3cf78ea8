/*
 * Describes a ValueProvider that reports whether it is enabled, can be reset and gives its name.
 */
package com.prisarel.antibot;

public interface Resettable extends ValueProvider {
    boolean isEnabled();

    void reset();

    String getName();
}

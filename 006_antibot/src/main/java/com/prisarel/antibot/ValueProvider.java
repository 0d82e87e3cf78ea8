/*
 * Returns a value whose type the caller chooses, with no compile-time check.
 */
package com.prisarel.antibot;

public interface ValueProvider {
    public <T> T getValue();
}

/*
 * Session source whose start and stop hooks default to no-ops, so implementers override only what
 * they need.
 */
package com.prisarel.antibot;

public interface Lifecycle {
    ConnectionState openSession();
    default void onStart() {}
    default void onStop() {}
}

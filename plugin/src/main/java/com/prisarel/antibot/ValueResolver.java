package com.prisarel.antibot;

/**
 * Declares a generic resolve whose result type T is inferred at each call site.
 */
public interface ValueResolver {

    <T> T resolve();

}

/*
 * Functional interface taking one boolean, so a lambda can be passed wherever it is needed.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback5 {
    void done(boolean success);
}

/*
 * Single-method callback that reports only whether an operation succeeded.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback8 {

    void done(boolean success);

}

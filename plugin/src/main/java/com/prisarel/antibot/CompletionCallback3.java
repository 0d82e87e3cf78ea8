/*
 * Single-method callback that receives a boolean result when work finishes.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback3 {
    void done(boolean result);
}

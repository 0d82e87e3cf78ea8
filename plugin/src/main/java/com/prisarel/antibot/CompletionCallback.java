/*
 * Single-method callback told whether an operation succeeded, usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback {

    void done(boolean success);
}

/*
 * Single-method callback that reports completion as a boolean, usable as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface DoneCallback2 {
    void done(boolean status);
}

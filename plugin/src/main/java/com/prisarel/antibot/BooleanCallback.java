/*
 * A one-method callback that receives a single boolean result and can be written as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface BooleanCallback {
    void done(boolean value);
}

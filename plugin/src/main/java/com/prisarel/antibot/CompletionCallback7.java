/*
 * Functional callback whose done method takes one boolean, so it can be given as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback7 {
    public void done(boolean v);
}

/*
 * Callback given the success flag of a finished operation; as a functional interface it can be
 * written as a lambda.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback6 {

  void done(boolean success);
}

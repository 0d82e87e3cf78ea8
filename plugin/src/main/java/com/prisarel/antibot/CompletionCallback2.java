package com.prisarel.antibot;

/**
 * One abstract method, so a lambda taking a boolean implements it.
 */
@FunctionalInterface
public interface CompletionCallback2 {

    /**
     * Invoked when the operation is done.
     *
     * @param succeeded whether the operation succeeded.
     */
    void done(boolean succeeded);

}

/*
 * One-method callback told, through done, whether validation passed.
 */
package com.prisarel.antibot;

@FunctionalInterface
public interface DoneCallback {
    void done(boolean validated);

}

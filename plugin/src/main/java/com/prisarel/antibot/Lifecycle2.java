/*
 * Declares a pair of no-argument start and stop callbacks for implementers.
 */
package com.prisarel.antibot;

public interface Lifecycle2 {
    void onStart();

    void onStop();
}

/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers to supply.
 */
package com.prisarel.antibot;

public interface StateListener {

    void onStart();

    void onStop();
}

/*
 * Declares the two hooks an implementer runs when it is started and when it is stopped.
 */
package com.prisarel.antibot;

public interface Callbacks {

    void onStart();

    void onStop();

}

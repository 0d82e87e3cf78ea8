/*
 * Callback that receives one object per accept call.
 */
package com.prisarel.antibot;

public interface Sink {

    void accept(Object o);
}

/*
 * Receives events as untyped Objects through one callback method.
 */
package com.prisarel.antibot;

public interface Listener2 {

    void onEvent(Object event);

}

/*
 * Callback contract that hands a ChangeListener to whatever the implementer does with it.
 */
package com.prisarel.antibot;

public interface ClientCallback {

    void handle(ChangeListener listener);
}

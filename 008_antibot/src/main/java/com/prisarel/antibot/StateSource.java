package com.prisarel.antibot;

/**
 * Adds an enabled flag and a count on top of StatusBase.
 */
public interface StateSource extends StatusBase {

    boolean isEnabled();

    int getCount();
}

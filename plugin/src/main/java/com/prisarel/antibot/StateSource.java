package com.prisarel.antibot;

/**
 * Adds an enabled flag and a count on top of Supplier2.
 */
public interface StateSource extends Supplier2 {

    boolean isEnabled();

    int getCount();
}

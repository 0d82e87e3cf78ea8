/*
 * A component contract, extending Supplier2, that reports whether it is enabled and closed, gives
 * a priority and can be reset.
 */
package com.prisarel.antibot;

public interface ConnectionLifecycle extends Supplier2 {

    boolean isEnabled();

    int getPriority();

    void reset();

    boolean isClosed();
}

package com.prisarel.antibot;

/**
 * Implementations must also satisfy every method that Supplier2 declares, beyond these three.
 */
public interface TaskProvider extends Supplier2 {
    Runnable asRunnable();

    boolean isActive();

    int getIndex();
}

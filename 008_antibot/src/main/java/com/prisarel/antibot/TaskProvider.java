package com.prisarel.antibot;

/**
 * Implementations must also satisfy every method that StatusBase declares, beyond these three.
 */
public interface TaskProvider extends StatusBase {
    Runnable asRunnable();

    boolean isActive();

    int getIndex();
}

/*
 * A cancellable task that exposes its runnable, its index and whether it is active.
 */
package com.prisarel.antibot;

public interface BotTask extends Supplier2 {

    boolean isActive();

    Runnable getRunnable();

    int getIndex();

    void cancel();

}

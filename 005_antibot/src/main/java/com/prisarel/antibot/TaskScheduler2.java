/*
 * Scheduling contract whose tasks come back as BotSession2 handles and are tracked in a
 * CountDownWaiter registry, which backs task listing and waiting for termination. Plain Runnables,
 * and consumers that receive their own handle, can be scheduled to run once, after a delay, or at
 * a fixed rate.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler2 {

    BotSession2 schedule(Runnable runnable);

    /**
     * Overloads without a unit read times as milliseconds, so an after value of 500 means half a
     * second.
     */
    default BotSession2 schedule(Runnable runnable, long after) {
        return schedule(runnable, after, TimeUnit.MILLISECONDS);
    }

    BotSession2 schedule(Runnable runnable, long delay, TimeUnit unit);

    default BotSession2 scheduleAtFixedRate(Runnable runnable, long delay, long period) {
        return scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    BotSession2 scheduleAtFixedRate(Runnable runnable, long delay, long period, TimeUnit unit);

    BotSession2 schedule(Consumer<BotSession2> runnable);

    default BotSession2 schedule(Consumer<BotSession2> runnable, long after) {
        return schedule(runnable, after, TimeUnit.MILLISECONDS);
    }


    BotSession2 schedule(Consumer<BotSession2> runnable, long delay, TimeUnit unit);

    default BotSession2 scheduleAtFixedRate(Consumer<BotSession2> runnable, long delay, long period) {
        return scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    BotSession2 scheduleAtFixedRate(Consumer<BotSession2> runnable, long delay, long period, TimeUnit unit);

    default Collection<BotSession2> getTasks() {
        return getRegistry().snapshot();
    }

    CountDownWaiter getRegistry();

    void cancelAll();

    /**
     * Waiting is delegated to the registry, and its boolean result is returned unchanged.
     */
    default boolean awaitTermination(int timeout, TimeUnit unit) throws InterruptedException {
        return getRegistry().await(timeout, unit);
    }

}

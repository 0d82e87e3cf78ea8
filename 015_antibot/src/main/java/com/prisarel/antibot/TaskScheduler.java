/*
 * Declares a scheduler that hands back a BotCheck for each task it starts, whether run once, after
 * a delay or on a repeating timer. The Ms default methods only fix the unit to milliseconds, while
 * getTasks and awaitTermination delegate to the executor from getExecutor.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    PendingHandlerList getExecutor();

    default Collection<BotCheck> getTasks() {
        return getExecutor().snapshot();
    }

    void shutdown();

    BotCheck runTask(Runnable runnable);

    BotCheck runDelayed(Runnable runnable, long time, TimeUnit timeUnit);

    default BotCheck runDelayedMs(Runnable runnable, long timeMs) {
        return runDelayed(runnable, timeMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Self variants take a Consumer that is given a BotCheck, instead of a plain Runnable.
     */
    BotCheck runTaskSelf(Consumer<BotCheck> task);

    BotCheck runTaskSelfDelayed(Consumer<BotCheck> task, long delay, TimeUnit timeUnit);

    default BotCheck runTaskSelfDelayedMs(Consumer<BotCheck> task, long delayMs) {
        return runTaskSelfDelayed(task, delayMs, TimeUnit.MILLISECONDS);
    }

    BotCheck runTimer(Runnable runnable, long delay, long interval, TimeUnit timeUnit);

    default BotCheck runTimerMs(Runnable runnable, long delayMs, long intervalMs) {
        return runTimer(runnable, delayMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    BotCheck runTaskSelfTimer(Consumer<BotCheck> task, long delay, long interval, TimeUnit timeUnit);

    default BotCheck runTaskSelfTimerMs(Consumer<BotCheck> task, long delayMs, long intervalMs) {
        return runTaskSelfTimer(task, delayMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the executor's awaitTimeout result, and may throw InterruptedException while
     * waiting.
     */
    default boolean awaitTermination(int timeout, TimeUnit unit) throws InterruptedException {
        return getExecutor().awaitTimeout(timeout, unit);
    }
}

/*
 * Scheduling contract in which every method takes an async flag and returns a Worker handle. The
 * Consumer variants receive that Worker, while the Runnable variants take plain tasks with delays
 * in a given TimeUnit.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {
    Worker scheduleRepeating(boolean async, Consumer<Worker> task, long initialDelay, long period, TimeUnit unit);

    Worker scheduleDelayed(boolean async, Consumer<Worker> task, long delay, TimeUnit unit);

    Worker schedule(boolean async, Consumer<Worker> task);

    /**
     * Forwards with MILLISECONDS; e.g. scheduleMillis(true, r, 500) is the same as
     * scheduleTask(true, r, 500, TimeUnit.MILLISECONDS).
     */
    default Worker scheduleMillis(boolean async, Runnable task, long delay) {
        return scheduleTask(async, task, delay, TimeUnit.MILLISECONDS);
    }

    Worker scheduleTask(boolean async, Runnable task, long delay, TimeUnit unit);

    Worker scheduleOnce(boolean async, Runnable task);

    Worker scheduleFixedRate(boolean async, Runnable task, long initialDelay, long period, TimeUnit unit);
}

/*
 * Schedules work once, after a delay or repeatedly, async or not, and each call returns a Worker
 * handle. Consumer variants receive that Worker, Runnable variants do not, and the Millis defaults
 * forward to the TimeUnit overloads with TimeUnit.MILLISECONDS.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler5 {

    Worker scheduleRepeating(boolean async, Consumer<Worker> task, long delay, long interval, TimeUnit unit);

    default Worker scheduleRepeatingMillis(boolean async, Consumer<Worker> task, long delay, long interval) {
        // Passes delay and interval through unchanged, so arguments 500 and 1000 become 500 ms and
        // 1000 ms.
        return this.scheduleRepeating(async, task, delay, interval, TimeUnit.MILLISECONDS);
    }

    Worker scheduleDelayed(boolean async, Consumer<Worker> task, long interval, TimeUnit unit);

    default Worker scheduleDelayedMillis(boolean async, Consumer<Worker> task, long delay) {
        return this.scheduleDelayed(async, task, delay, TimeUnit.MILLISECONDS);
    }

    Worker scheduleOnce(boolean async, Consumer<Worker> task);

    default Worker runDelayedMillis(boolean async, Runnable run, long interval) {
        // The interval argument is passed as runDelayed's delay parameter, in milliseconds.
        return this.runDelayed(async, run, interval, TimeUnit.MILLISECONDS);
    }

    Worker runDelayed(boolean async, Runnable run, long delay, TimeUnit unit);

    default Worker runRepeatingMillis(boolean async, Runnable run, long delay, long interval) {
        return this.runRepeating(async, run, delay, interval, TimeUnit.MILLISECONDS);
    }

    Worker runOnce(boolean async, Runnable run);

    Worker runRepeating(boolean async, Runnable run, long delay, long interval, TimeUnit unit);
}

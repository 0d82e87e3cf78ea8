/*
 * Schedules Worker tasks, once or repeatedly and synchronously or asynchronously, from a Consumer
 * of the Worker or from a plain Runnable. Each overload without a TimeUnit forwards to a
 * TaskScheduler5 method and fixes the unit to milliseconds.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Every default overload below casts this to TaskScheduler5, so an implementation that is not a
 * TaskScheduler5 fails with ClassCastException there.
 */
public interface TaskScheduler8 {

    Worker schedule(boolean async, Consumer<Worker> callback, long initialDelay, long intervalTime, TimeUnit unit);

    /**
     * With no unit given, initialDelay and intervalTime are read as milliseconds, so passing 20
     * means 20 ms, not 20 of any other unit.
     */
    default Worker schedule(boolean async, Consumer<Worker> callback, long initialDelay, long intervalTime) {
        return ((TaskScheduler5) this).scheduleRepeating(async, callback, initialDelay, intervalTime, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Consumer<Worker> callback, long delay, TimeUnit unit);

    /**
     * The delay is read as milliseconds and forwarded to scheduleDelayed.
     */
    default Worker schedule(boolean async, Consumer<Worker> callback, long delay) {
        return ((TaskScheduler5) this).scheduleDelayed(async, callback, delay, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Consumer<Worker> callback);

    /**
     * A Runnable with one delay runs once through runDelayed, with the delay in milliseconds.
     */
    default Worker schedule(boolean async, Runnable callback, long delay) {
        return ((TaskScheduler5) this).runDelayed(async, callback, delay, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Runnable callback, long delay, TimeUnit unit);

    /**
     * A Runnable with two longs repeats through runRepeating, with both values in milliseconds.
     */
    default Worker schedule(boolean async, Runnable callback, long initialDelay, long intervalTime) {
        return ((TaskScheduler5) this).runRepeating(async, callback, initialDelay, intervalTime, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Runnable callback, long initialDelay, long intervalTime, TimeUnit unit);
}

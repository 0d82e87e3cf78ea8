/*
 * Scheduling contract with Runnable and Consumer<Worker> task variants for immediate, delayed and
 * periodic forms, each returning a Worker. Every form also exists without a TimeUnit. That variant
 * forwards to the full overload with milliseconds, and the async flag is passed through unchanged.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler4 {

    Worker schedule(boolean async, Runnable consumer);
    Worker schedule(boolean async, Consumer<Worker> consumer);

    Worker schedule(boolean async, Runnable consumer, long time, TimeUnit timeUnit);
    /**
     * Casts this to TaskScheduler, so an implementation that is not a TaskScheduler throws
     * ClassCastException here. For example, time 500 forwards as 500 MILLISECONDS.
     */
    default Worker schedule(boolean async, Runnable consumer, long time) {
        return ((TaskScheduler) this).schedule(async, consumer, time, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Consumer<Worker> consumer, long time, TimeUnit timeUnit);
    default Worker schedule(boolean async, Consumer<Worker> consumer, long time) {
        return ((TaskScheduler) this).schedule(async, consumer, time, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Runnable consumer, long time, long period, TimeUnit timeUnit);
    default Worker schedule(boolean async, Runnable consumer, long time, long period) {
        return ((TaskScheduler) this).schedule(async, consumer, time, period, TimeUnit.MILLISECONDS);
    }

    Worker schedule(boolean async, Consumer<Worker> consumer, long time, long period, TimeUnit timeUnit);
    default Worker schedule(boolean async, Consumer<Worker> consumer, long time, long period) {
        return ((TaskScheduler) this).schedule(async, consumer, time, period, TimeUnit.MILLISECONDS);
    }

}

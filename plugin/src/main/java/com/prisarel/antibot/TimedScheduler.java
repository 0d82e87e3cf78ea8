package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The default methods cast this to TaskScheduler5, so an implementer that is not one gets
 * ClassCastException.
 */
public interface TimedScheduler {

    /**
     * Same as the unit variant, with the delay in milliseconds.
     */
    default Worker scheduleRunnable(boolean async, Runnable runnable, long delay) {
        // Delegates to runDelayed, not scheduleRunnableUnit, so overriding the latter leaves this
        // unchanged.
        return
            ((TaskScheduler5) this).runDelayed(async, runnable, delay, TimeUnit.MILLISECONDS);
    }

    Worker scheduleRunnableNow(boolean async, Runnable runnable);

    Worker scheduleRunnableUnit(boolean async, Runnable runnable, long delay, TimeUnit unit);

    /**
     * Same as the unit variant, with delay and period in milliseconds.
     */
    default Worker scheduleRunnableDelayed(boolean async, Runnable runnable, long delay, long period) {
        // Goes through runRepeating in milliseconds; scheduleRunnableWithUnit is never called.
        return
            ((TaskScheduler5) this).runRepeating(async, runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    Worker scheduleRunnableWithUnit(boolean async, Runnable runnable, long delay, long period, TimeUnit unit);

    // Consumers

    Worker scheduleConsumer(boolean async, Consumer<Worker> consumer);

    /**
     * Same as the unit variant, with delay and period in milliseconds.
     */
    default Worker scheduleConsumerDelayed(boolean async, Consumer<Worker> consumer, long delay, long period) {
        // Goes through scheduleRepeating in milliseconds; scheduleConsumerWithUnit is never
        // called.
        return
            ((TaskScheduler5) this).scheduleRepeating(async, consumer, delay, period, TimeUnit.MILLISECONDS);
    }

    Worker scheduleConsumerUnit(boolean async, Consumer<Worker> consumer, long delay, TimeUnit unit);

    Worker scheduleConsumerWithUnit(boolean async, Consumer<Worker> consumer, long delay, long period, TimeUnit unit);
}

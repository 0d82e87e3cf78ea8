/*
 * Declares task scheduling, where every call takes an async flag and returns a TaskCallbackTarget.
 * The default methods without a TimeUnit pass their delay and period as milliseconds to the
 * matching WithUnit method. Implementers must therefore provide the WithUnit, submit, shutdown and
 * getExecutor methods. awaitTermination and getTasks simply forward to the TaskLifecycle returned
 * by getExecutor.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    /**
     * The int timeout is widened and passed unchanged to the executor.
     */
    default boolean awaitTermination(int timeout, TimeUnit timeUnit) throws InterruptedException {
        return getExecutor().awaitTermination(timeout, timeUnit);
    }

    /**
     * Consumer variants receive a TaskCallbackTarget argument, unlike Runnable variants; delay and
     * period here are milliseconds.
     */
    default TaskCallbackTarget scheduleConsumerAtRate(boolean async, Consumer<TaskCallbackTarget> consumer, long delay, long period) {
        return this.scheduleConsumerAtRateWithUnit(async, consumer, delay, period, TimeUnit.MILLISECONDS);
    }

    TaskCallbackTarget scheduleRunnableAtRateWithUnit(boolean async, Runnable runnable, long delay, long period, TimeUnit timeUnit);

    TaskCallbackTarget submitConsumer(boolean async, Consumer<TaskCallbackTarget> consumer);

    /**
     * Backs awaitTermination and getTasks, so it must return a usable executor.
     */
    TaskLifecycle getExecutor();

    default TaskCallbackTarget scheduleConsumer(boolean async, Consumer<TaskCallbackTarget> consumer, long delay) {
        return this.scheduleConsumerWithUnit(async, consumer, delay, TimeUnit.MILLISECONDS);
    }

    default TaskCallbackTarget scheduleRunnable(boolean async, Runnable runnable, long delay) {
        return this.scheduleRunnableWithUnit(async, runnable, delay, TimeUnit.MILLISECONDS);
    }

    TaskCallbackTarget scheduleConsumerAtRateWithUnit(boolean async, Consumer<TaskCallbackTarget> consumer, long delay, long period, TimeUnit timeUnit);

    void shutdown();

    TaskCallbackTarget scheduleConsumerWithUnit(boolean async, Consumer<TaskCallbackTarget> consumer, long delay, TimeUnit timeUnit);

    TaskCallbackTarget submitRunnable(boolean async, Runnable runnable);

    /**
     * Returns whatever collection the executor returns.
     */
    default Collection<TaskCallbackTarget> getTasks() {
        return this.getExecutor().getTasks();
    }

    TaskCallbackTarget scheduleRunnableWithUnit(boolean async, Runnable runnable, long delay, TimeUnit timeUnit);

    default TaskCallbackTarget scheduleRunnableAtRate(boolean async, Runnable runnable, long delay, long period) {
        return this.scheduleRunnableAtRateWithUnit(async, runnable, delay, period, TimeUnit.MILLISECONDS);
    }
}

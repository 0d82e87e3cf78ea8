/*
 * Scheduling contract whose methods each return a ProxySession handle for the submitted task,
 * which is either a plain Runnable or a Consumer that receives that handle. Implementations supply
 * immediate, delayed and fixed-rate variants with explicit units, plus a SessionRegistry task
 * pool. The defaults add millisecond overloads and send waiting and task listing through that
 * pool.
 */
package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    ProxySession schedule(Runnable runnable);

    ProxySession scheduleAtFixedRate(Runnable runnable, long delay, long schedule, TimeUnit unit);

    ProxySession schedule(Consumer<ProxySession> consumer);

    ProxySession scheduleAtFixedRate(Consumer<ProxySession> task, long delay, long schedule, TimeUnit unit);

    ProxySession schedule(Runnable runnable, long delay, TimeUnit unit);

    ProxySession schedule(Consumer<ProxySession> consumer, long delay, TimeUnit unit);

    SessionRegistry getTaskPool();

    /**
     * The overloads without a unit treat every delay and period as milliseconds, so schedule(r,
     * 500) waits 500 ms.
     */
    default ProxySession scheduleAtFixedRate(Consumer<ProxySession> task, long delay, long schedule) {
        return scheduleAtFixedRate(task, delay, schedule, TimeUnit.MILLISECONDS);
    }

    default ProxySession schedule(Runnable runnable, long delay) {
        return schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    default ProxySession schedule(Consumer<ProxySession> consumer, long delay) {
        return schedule(consumer, delay, TimeUnit.MILLISECONDS);
    }

    default ProxySession scheduleAtFixedRate(Runnable runnable, long delay, long schedule) {
        return scheduleAtFixedRate(runnable, delay, schedule, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the registry's result of waiting up to the timeout for the pool to empty; an
     * InterruptedException is passed on to the caller.
     */
    default boolean awaitTermination(int timeout, TimeUnit timeUnit) throws InterruptedException {
        return getTaskPool().awaitEmpty(timeout, timeUnit);
    }

    void cancelAll();

    default Collection<ProxySession> getTasks() {
        return getTaskPool().snapshot();
    }
}

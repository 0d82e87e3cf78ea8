package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface TaskScheduler {

    ConnectionSession scheduleRepeating(Runnable runnable, long delay, long period, TimeUnit timeUnit);

    ListenerRegistry getExecutor();

    ConnectionSession submit(Runnable runnable);

    ConnectionSession scheduleConsumer(Consumer<ConnectionSession> consumer, long delay, TimeUnit timeUnit);

    default ConnectionSession scheduleConsumerMillis(Consumer<ConnectionSession> consumer, long delay, long period) {
        return scheduleConsumerRepeating(consumer, delay, period, TimeUnit.MILLISECONDS);
    }

    default boolean awaitTermination(int timeout, TimeUnit timeUnit) throws InterruptedException {
        return getExecutor().await(timeout, timeUnit);
    }

    default ConnectionSession scheduleMillis(Runnable runnable, long delay) {
        return scheduleDelayed(runnable, delay, TimeUnit.MILLISECONDS);
    }

    ConnectionSession submitConsumer(Consumer<ConnectionSession> consumer);

    default ConnectionSession scheduleRepeatingMillis(Runnable runnable, long delay, long period) {
        return scheduleRepeating(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    void shutdown();

    default Collection<ConnectionSession> getTasks() {
        return getExecutor().snapshot();
    }

    ConnectionSession scheduleDelayed(Runnable runnable, long delay, TimeUnit timeUnit);

    ConnectionSession scheduleConsumerRepeating(Consumer<ConnectionSession> consumer,
                                                long delay, long period, TimeUnit timeUnit);

    default ConnectionSession scheduleConsumerDelay(Consumer<ConnectionSession> consumer, long delay) {
        return scheduleConsumer(consumer, delay, TimeUnit.MILLISECONDS);
    }
}

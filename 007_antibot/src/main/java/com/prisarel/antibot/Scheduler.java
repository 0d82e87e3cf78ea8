package com.prisarel.antibot;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface Scheduler {

    TaskContext schedule(Runnable task);

    TaskContext schedule(Runnable task, long delay, TimeUnit unit);

    default TaskContext schedule(Runnable task, long delay) {
        return schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(Runnable task, long delay, long period, TimeUnit unit);

    default TaskContext schedule(Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, period, TimeUnit.MILLISECONDS);
    }

    default Collection<TaskContext> tasks() {
        return registry().snapshot();
    }

    void tick();

    TaskRegistry registry();

    TaskContext schedule(Consumer<TaskContext> body);

    TaskContext schedule(Consumer<TaskContext> body, long delay, TimeUnit unit);

    default TaskContext schedule(Consumer<TaskContext> body, long delay) {
        return schedule(body, delay, TimeUnit.MILLISECONDS);
    }

    TaskContext schedule(Consumer<TaskContext> body, long delay, long period, TimeUnit unit);

    default TaskContext schedule(Consumer<TaskContext> body, long delay, long period) {
        return schedule(body, delay, period, TimeUnit.MILLISECONDS);
    }

    default boolean awaitAll(int timeout, TimeUnit unit) throws InterruptedException {
        return registry().awaitAll(timeout, unit);
    }
}

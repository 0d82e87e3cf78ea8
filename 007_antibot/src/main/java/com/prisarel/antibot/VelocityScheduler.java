/*
 * Schedules tasks on the Velocity platform. Each method wraps the task in a DelayedVelocityTask
 * bound to one shared TaskRegistry, hands it to the loader to run now, after a delay or at a fixed
 * rate, and returns the task so the caller can control it later.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class VelocityScheduler implements Scheduler {

    /**
     * Because this field is initialized here, Lombok's generated constructor takes only the
     * loader, and every task this scheduler creates shares this registry.
     */
    private final TaskRegistry executor = new TaskRegistry();
    private final VelocityLoader loader;

    @Override
    public TaskRegistry getExecutor() {
        return executor;
    }

    @Override
    public DelayedVelocityTask schedule(Runnable task) {
        return new DelayedVelocityTask(executor, task).scheduleNow(loader);
    }

    @Override
    public DelayedVelocityTask scheduleDelayed(Runnable task, long delay, TimeUnit timeUnit) {
        return new DelayedVelocityTask(executor, task).scheduleAfter(loader, delay, timeUnit);
    }

    @Override
    public DelayedVelocityTask scheduleAtFixedRate(Runnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        return new DelayedVelocityTask(executor, task).scheduleRepeating(loader, initialDelay, delay, timeUnit);
    }

    /**
     * The consumer variants pass a TaskContext to the task instead of running a plain Runnable;
     * their scheduling otherwise matches the Runnable methods.
     */
    @Override
    public DelayedVelocityTask scheduleConsumer(Consumer<TaskContext> task) {
        return new DelayedVelocityTask(executor, task).scheduleNow(loader);
    }

    @Override
    public DelayedVelocityTask scheduleConsumerDelayed(Consumer<TaskContext> task, long delay, TimeUnit timeUnit) {
        return new DelayedVelocityTask(executor, task).scheduleAfter(loader, delay, timeUnit);
    }

    @Override
    public DelayedVelocityTask scheduleConsumerAtFixedRate(Consumer<TaskContext> task, long initialDelay, long delay, TimeUnit timeUnit) {
        return new DelayedVelocityTask(executor, task).scheduleRepeating(loader, initialDelay, delay, timeUnit);
    }

    @Override
    public void flushAll() {
        // Disconnects every task context returned by getTasks().
        getTasks().forEach(TaskContext::disconnect);
    }
}

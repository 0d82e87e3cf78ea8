/*
 * Adapts the Scheduler interface to Bukkit by building a fresh BukkitTaskBuilder for every
 * scheduling call, handing it this adapter's async flag and task registry, then running it against
 * the loader. Immediate, repeating and delayed scheduling each come in two forms: a Consumer that
 * receives its own TaskContext, or a plain Runnable. cancelAll passes only the loader to a static
 * builder method, not the registry instance.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BukkitSchedulerAdapter implements Scheduler {
    private final BukkitLoader loader;
    /**
     * Fixed at construction, so every task scheduled through this adapter gets the same async
     * setting.
     */
    private final boolean async;
    /**
     * One registry per adapter, handed to every builder this adapter creates.
     */
    private final TaskRegistry tasks = new TaskRegistry();

    @Override
    public TaskRegistry getTasks() {
        return tasks;
    }

    @Override
    public TaskContext schedule(Consumer<TaskContext> task) {
        return new BukkitTaskBuilder(async, tasks, task).run(loader);
    }

    @Override
    public TaskContext schedule(Runnable task) {
        return new BukkitTaskBuilder(async, tasks, task).run(loader);
    }

    @Override
    public TaskContext scheduleRepeating(Consumer<TaskContext> task, long delay, long time, TimeUnit unit) {
        // The delay and period are passed on with their unit exactly as given; no conversion
        // happens here.
        return new BukkitTaskBuilder(async, tasks, task).runTimer(loader, delay, time, unit);
    }

    @Override
    public TaskContext scheduleRepeating(Runnable task, long delay, long time, TimeUnit unit) {
        return new BukkitTaskBuilder(async, tasks, task).runTimer(loader, delay, time, unit);
    }

    @Override
    public TaskContext scheduleDelayed(Consumer<TaskContext> task, long delay, TimeUnit unit) {
        return new BukkitTaskBuilder(async, tasks, task).runLater(loader, delay, unit);
    }

    @Override
    public TaskContext scheduleDelayed(Runnable task, long delay, TimeUnit unit) {
        return new BukkitTaskBuilder(async, tasks, task).runLater(loader, delay, unit);
    }

    @Override
    public void cancelAll() {
        BukkitTaskBuilder.zeroIndex(loader);
    }
}
